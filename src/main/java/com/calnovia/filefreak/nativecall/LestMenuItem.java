/*
 * One menu entry, with its caption, verb and parent, plus a list of child entries that forms a
 * tree.
 */
package com.calnovia.filefreak.nativecall;

import java.util.ArrayList;
import java.util.List;

public class LestMenuItem {
	public List <LestMenuItem> subMenuItems = new ArrayList<>();
	public String parent;
	public String verb;
	public String caption;
	
}
