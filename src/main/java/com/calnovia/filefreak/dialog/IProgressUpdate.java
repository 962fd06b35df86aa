/*
 * Callback that reports per-thread progress by id and shows message boxes.
 */
package com.calnovia.filefreak.dialog;

public interface IProgressUpdate {

	void updateThreadProgres(long id, String title, String subtitle, int progress, int total);
	void showMessageBox(String title, String message);

}
