package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Desktop;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class LestAboutDialog extends Dialog {

	protected Object result;
	protected Shell shlAbout;
	
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * Computed once when the class loads, e.g. a 144 DPI screen against a default of 96 gives 1.5,
	 * so the 458 by 385 shell becomes 687 by 577 after the int casts.
	 */
	public static final float DPI_SCALE = (float)DPI_CURRENT/DPI_DEFAULT;

	public LestAboutDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
	}

	/**
	 * Blocks the caller, dispatching events until OK or the close box disposes the shell;
	 * createContents must run before setupPosition because centring reads the size set there.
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
	 * Centres the dialog on the active shell, e.g. an active shell at x 100 with width 1000 and a
	 * dialog 458 wide give x = 100 + 542/2 = 371. With no active shell, getBounds on null throws,
	 * the error is logged and SWT's default placement stays.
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
		// Application-modal, so the application's other windows take no input until this shell
		// closes.
		shlAbout = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shlAbout.setSize((int)(458*DPI_SCALE), (int)(385*DPI_SCALE));
		shlAbout.setText("About");
		shlAbout.setLayout(new GridLayout(1, false));
		
		shlAbout.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/appicon_file_falcon.png"));
		
		Label lblNewLabel = new Label(shlAbout, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText("New Label");
		lblNewLabel.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/ff-about.png"));
		// Empty labels act as vertical spacers, each taking one row of the single-column grid.
		new Label(shlAbout, SWT.NONE);
		new Label(shlAbout, SWT.NONE);
		
		Label lblFileFalconV = new Label(shlAbout, SWT.NONE);
		lblFileFalconV.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblFileFalconV.setText("Datoteka (2.2.1)");
		
		new Label(shlAbout, SWT.NONE);
		new Label(shlAbout, SWT.NONE);
		
		Label lblCalnovia = new Label(shlAbout, SWT.NONE);
		lblCalnovia.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		lblCalnovia.setText("Copyright Sample Company");
		
		Link link = new Link(shlAbout, SWT.NONE);
		// Opens the site in the system browser only where java.awt.Desktop is supported;
		// otherwise, or if browsing throws, the click does nothing.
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
		link.setText("<a>sample-company.example</a>");
		new Label(shlAbout, SWT.NONE);
		
		Button btnClose = new Button(shlAbout, SWT.NONE);
		btnClose.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shlAbout.close();
			}
		});
		GridData gd_btnClose = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_btnClose.widthHint = 120;
		btnClose.setLayoutData(gd_btnClose);
		btnClose.setText("OK");
		
		// Pressing Enter activates OK and closes the dialog.
		shlAbout.setDefaultButton(btnClose);

	}

}
