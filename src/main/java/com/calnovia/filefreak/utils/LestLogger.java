/*
 * Lazily creates one shared logger on first getInstance; writeLog takes a message or an exception.
 */
package com.calnovia.filefreak.utils;

public class LestLogger {

	private static LestLogger instance;
	
	public static LestLogger getInstance() {
		if (instance == null) {
			instance = new LestLogger();
		}
		return instance;
	}
	
	public void writeLog(String message) {
		
	}
	
	public void writeLog(Exception err) {
		
	}
}
