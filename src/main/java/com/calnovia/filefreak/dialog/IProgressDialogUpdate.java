/*
 * Callback that lets work report progress and messages to a dialog.
 */
package com.calnovia.filefreak.dialog;

public interface IProgressDialogUpdate {

	void updateProgres(int progress, int total, String title, String subtitle, String info, String status);
	
	void updateDialog(String message);

}
