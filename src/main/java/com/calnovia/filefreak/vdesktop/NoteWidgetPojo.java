/*
 * Holds a widget's notes as a growing list plus three display flags; addNote wraps its four
 * arguments in a NoteItem and appends it, keeping insertion order and duplicates.
 */
package com.calnovia.filefreak.vdesktop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoteWidgetPojo {

	public List<NoteItem> noteItemList = new ArrayList<>();
	
	public boolean showDates;
	public boolean showNumbers;
	public boolean showOverdue;
		
	public void addNote(String text, Date start, Date end, String status) {
		
		NoteItem ni = new NoteItem();
		
		ni.noteText = text;
		ni.startDate = start;
		ni.endDate = end;
		ni.status = status;
		
		noteItemList.add(ni);
		
	}
	
	/**
	 * Inner (non-static) class, so each instance is tied to an enclosing NoteWidgetPojo and is
	 * created through one.
	 */
	public class NoteItem {
		
		public String noteText;
		public Date startDate;
		public Date endDate;
		public String status;
		
	}
}
