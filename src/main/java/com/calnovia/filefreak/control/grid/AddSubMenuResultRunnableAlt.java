/*
 * Same wrapper as its sibling: a Runnable that carries a menu, its native entries and their paths
 * into one addSubMenuForResult call.
 */
package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.widgets.Menu;

class AddSubMenuResultRunnableAlt implements Runnable {
	
	final CalnoviaContentMenuAction action;
	private final Menu menu;
	private final List menuItems;
	private final String[] paths;
	AddSubMenuResultRunnableAlt(CalnoviaContentMenuAction action, Menu menu, List list, String[] paths){
		this.action = action;
		this.menu = menu;
		this.menuItems = list;
		this.paths = paths;
	}
	public void run() {
		try {
			  action.addSubMenuForResult(this.menu, this.menuItems, this.paths);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}					
	}}
