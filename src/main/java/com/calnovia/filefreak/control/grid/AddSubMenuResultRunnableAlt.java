package com.calnovia.filefreak.control.grid;

import com.calnovia.filefreak.utils.LestLogger;

import java.util.List;

import org.eclipse.swt.widgets.Menu;

/**
 * Does the same as AddSubMenuResultRunnable: adds native entries to a menu and logs any exception.
 */
class AddSubMenuResultRunnableAlt implements Runnable {
	
	final CalnoviaContentMenuAction action;
	private final Menu menu1;
	private final List list1;
	private final String[] paths3;
	AddSubMenuResultRunnableAlt(CalnoviaContentMenuAction action, Menu menu, List list, String[] ss){
		this.action = action;
		this.menu1 = menu;
		this.list1 = list;
		this.paths3 = ss;
	}
	public void run() {
		try {
			  action.addSubMenuForResult(this.menu1, this.list1, this.paths3);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}					
	}}
