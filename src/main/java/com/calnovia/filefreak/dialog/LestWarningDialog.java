/*
 * Shows a modal notice that the trial period has expired, with a link for ordering a licence, a
 * button for importing a licence file, and Yes and Exit buttons. The caller sets tutoKompleto
 * before open, which builds the widgets according to it, and reads yesClick after open returns.
 * yesClick becomes true when the user presses Yes or when an imported licence file passes the
 * check in readLicense; both paths close the shell and end the blocking loop in open. Exit closes
 * without setting it.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.LicenceReader;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class LestWarningDialog extends Dialog {

	protected Object result;
	protected Shell shlAbout;
	
	/**
	 * Read only while createContents runs, so it must be set before open; when true, the question
	 * label and the Yes button are left out and only Exit remains.
	 */
	public boolean tutoKompleto = false;
	/**
	 * Result for the caller: stays false when the window is closed by Exit or by the close box.
	 */
	public boolean yesClick = false;

	public LestWarningDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Blocks until the shell is disposed, pumping events meanwhile; createContents runs first
	 * because setupPosition needs the shell size.
	 */
	public Object open() {
		createContents();
		setupPosition();
		shlAbout.open();
		shlAbout.layout();
		Display display = getParent().getDisplay();
		while (!shlAbout.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Centres the dialog over the active shell by half the size difference on each axis; with no
	 * active shell the resulting exception is logged and SWT's default placement stays.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds =primary.getBounds();
	        Rectangle rect = shlAbout.getBounds();
	        
	        int x = bounds.x + (bounds.width - rect.width) /2;	
	        int y = bounds.y + (bounds.height - rect.height) /2;
	        
	        shlAbout.setLocation(x, y);
		}catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	private void createContents() {
		shlAbout = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		// Fixed pixel size, not scaled by DPI as the About and licence dialogs are.
		shlAbout.setSize(458, 441);
		shlAbout.setText("Warning");
		shlAbout.setLayout(new GridLayout(1, false));
		
		shlAbout.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/appicon_file_falcon.png"));
		
		Label lblNewLabel = new Label(shlAbout, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("New Label");
		lblNewLabel.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/ff-about.png"));

		Label lblFileFalconV = new Label(shlAbout, SWT.NONE);
		lblFileFalconV.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblFileFalconV.setText("Datoteka (2.0.0)");
		
		Label lblCalnovia = new Label(shlAbout, SWT.NONE);
		lblCalnovia.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblCalnovia.setText("Copyright Sample Company");
		
		new Label(shlAbout, SWT.NONE);
		
		Label lblTrialPeriodExpired = new Label(shlAbout, SWT.NONE);
		lblTrialPeriodExpired.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		lblTrialPeriodExpired.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblTrialPeriodExpired.setText("Trial period expired !");
		
		Label lblNewLabel_1 = new Label(shlAbout, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_1.setText("Please order a license on");
		
		Link link = new Link(shlAbout, SWT.NONE);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if(Desktop.isDesktopSupported())
						Desktop.getDesktop().browse(new URI("https://sample-company.example")); 
				}catch(Exception e1) {}
			}
		});
		link.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		link.setText("<a>https://sample-company.example</a>");
		
		new Label(shlAbout, SWT.NONE);
		
		Label lblIfAlreadyHave = new Label(shlAbout, SWT.NONE);
		lblIfAlreadyHave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		lblIfAlreadyHave.setText("If already have a license");
		
		Button btnO = new Button(shlAbout, SWT.NONE);
		btnO.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// copy the chosen licence into the application folder, then check it
				try {
					// With SWT.MULTI several files may be picked, but open returns only the first
					// path, or null when the user cancels, in which case nothing is copied.
					FileDialog dlg = new FileDialog(shlAbout, SWT.MULTI);
					String[] FILTER_EXTS = { "*.license" };
					dlg.setFilterExtensions(FILTER_EXTS);
					String fn = dlg.open();
					if (fn != null) {
						Path src = Paths.get(fn);
						String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
						// The chosen file is stored under a fixed name in the application folder,
						// overwriting any earlier copy, before readLicense checks it.
						Path dst = Paths.get(appFolder+"/Datoteka.license");
						Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
						// Only a licence that passes this check closes the dialog; otherwise the
						// user can still press Yes or Exit.
						readLicense();
					}
				} catch (Exception e1) {
				}
			}
		});
		btnO.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		btnO.setText("Choose License File");
		
		new Label(shlAbout, SWT.NONE);
		
		if(!tutoKompleto) {
			Label lblNewLabel_2 = new Label(shlAbout, SWT.NONE);
			lblNewLabel_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			lblNewLabel_2.setText("Continue using Datoteka ?");
		}
		
		Composite composite = new Composite(shlAbout, SWT.NONE);
		// Two columns put Yes and Exit side by side; when Yes is left out, Exit and the trailing
		// empty label share the row instead.
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		if(!tutoKompleto) {
			Button btnClose = new Button(composite, SWT.NONE);
			GridData gd_btnClose = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			gd_btnClose.widthHint = 100;
			btnClose.setLayoutData(gd_btnClose);
			btnClose.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					yesClick = true;
					shlAbout.close();
				}
			});
			btnClose.setText("Yes");
			// Enter triggers Yes only when that button exists; when tutoKompleto is true, no
			// default button is set.
			shlAbout.setDefaultButton(btnClose);
		}
		
		Button btnNewButton = new Button(composite, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlAbout.close();
			}
		});
		GridData gd_btnNewButton = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnNewButton.widthHint = 100;
		btnNewButton.setLayoutData(gd_btnNewButton);
		btnNewButton.setText("Exit");
		new Label(composite, SWT.NONE);

	}

	/**
	 * Accepts the licence when the reader returns more than five fields and the first is "1", then
	 * marks the outcome as Yes and closes the shell. A null result, an array of five or fewer
	 * fields, another first field, or an exception leaves the dialog open and yesClick unchanged.
	 */
	private void readLicense() {
		try {
			LicenceReader lr = new LicenceReader();
			String[] licStr = lr.readLicenceString();
			if(licStr != null && licStr.length>5 && licStr[0].equals("1")) {
				yesClick = true; 
				shlAbout.close();
			}
		}catch(Exception e) {
		}
	}
}
