/*
 * Shows a modal licence window that reports whether a valid licence is present and lets the user
 * import a licence file. createContents builds every widget and then calls readLicense. That call
 * fills the message, holder and number labels from the reader's fields, or, when no valid licence
 * is found, shows a no-licence message and an order link. Importing a file copies it into the
 * application folder and calls readLicense again, so the labels update in place while the window
 * stays open.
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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class LicenseDialog extends Dialog {
	
	protected Object result;
	protected Shell shlAbout;
	
	/**
	 * Held as fields because readLicense rewrites their text after createContents has built them.
	 */
	private Label lblMainMessage;
	private Label lblLicName;
	private Label lblLicCompany;
	private Label lblLicNum;
	/**
	 * Its text stays empty unless readLicense finds no valid licence, so in the licensed state no
	 * link is visible; clicking it opens the product page.
	 */
	private Link link;
	
	public static final int DPI_CURRENT = Display.getDefault().getDPI().x;
	public static final float DPI_DEFAULT = FileFreakConfigurer.getInstance().getNativeSupport().getDefaultDpi();
	/**
	 * Evaluated once at class load, e.g. 120 DPI over a default of 96 gives 1.25, turning 526 by
	 * 508 into 657 by 635 after the int casts.
	 */
	public static final float DPI_SCALE = (float)DPI_CURRENT/DPI_DEFAULT;
	
	public LicenseDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
    }

    /**
     * Blocks until the shell is disposed; createContents runs first because centring reads the
     * shell size and readLicense needs the labels.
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
	 * Centres on the active shell by half the size difference per axis; with no active shell the
	 * exception is logged and SWT's default placement stays.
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
        shlAbout.setSize((int)(526*DPI_SCALE), (int)(508*DPI_SCALE));
        shlAbout.setText("License Dialog");
        shlAbout.setLayout(new GridLayout(1, false));

        shlAbout.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/appicon_file_falcon.png"));

        Label lblNewLabel = new Label(shlAbout, SWT.NONE);
        lblNewLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblNewLabel.setText("New Label");
        lblNewLabel.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/ff-about.png"));
        new Label(shlAbout, SWT.NONE);

        Button btnChooseLicenseFile = new Button(shlAbout, SWT.NONE);
        btnChooseLicenseFile.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		// copy the chosen licence into the application folder, then check it
        		try {
					// Only the first selected path is returned; null on cancel skips the copy.
					FileDialog dlg = new FileDialog(shlAbout, SWT.MULTI);
					String[] FILTER_EXTS = { "*.license" };
					dlg.setFilterExtensions(FILTER_EXTS);
					String fn = dlg.open();
					if (fn != null) {
						Path src = Paths.get(fn);
						String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
						// Stored under a fixed name in the application folder, replacing any
						// earlier copy.
						Path dst = Paths.get(appFolder+"/"+"Datoteka.license");
						Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
						// Re-reads right after the copy so the labels show the new licence without
						// reopening the dialog; any failure here or in the copy is dropped and the
						// old text stays.
						readLicense();
					}
				} catch (Exception e1) {
				}
        	}
        });
        btnChooseLicenseFile.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        btnChooseLicenseFile.setText("Choose a License File");
        
        new Label(shlAbout, SWT.NONE);
        
        lblMainMessage = new Label(shlAbout, SWT.NONE);
        lblMainMessage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblMainMessage.setText("Sample Datoteka" + " (" + "1.2.0.1" + ")");
        
        new Label(shlAbout, SWT.NONE);
        
        Label lblLicence = new Label(shlAbout, SWT.NONE);
        lblLicence.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        lblLicence.setText("Licensed:");
        
        lblLicName = new Label(shlAbout, SWT.NONE);
        lblLicName.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        
        lblLicCompany = new Label(shlAbout, SWT.NONE);
        lblLicCompany.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        
        lblLicNum = new Label(shlAbout, SWT.NONE);
        lblLicNum.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        
        link = new Link(shlAbout, SWT.NONE);
        link.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
        
        link.addSelectionListener(new SelectionAdapter() {
        	@Override
        	public void widgetSelected(SelectionEvent e) {
        		try {
					if(Desktop.isDesktopSupported())
					    Desktop.getDesktop().browse(new URI("https://sample-company.example/products/datoteka/"));
				}catch(Exception e1) {}
        	}
        });
        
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

        // Must come last, after every label and the link exist, because readLicense writes to all
        // of them.
        readLicense();
        
    }

    /**
     * Field positions: 0 must equal "1" for a valid licence, 4 and 5 are joined with a space, 6
     * fills the company label, and 3 is shown with 2 in square brackets, e.g. field 3 "A1" and
     * field 2 "X" give "A1 [X]". Any exception is swallowed, leaving the labels as they were.
     */
    private void readLicense() {
        try {
        	LicenceReader lr = new LicenceReader();
        	String[] licStr = lr.readLicenceString();
        	if(licStr != null && licStr.length>5 && licStr[0].equals("1")) {
        		lblMainMessage.setText("Application has a valid license");
        		lblLicName.setText(licStr[4]+" "+licStr[5]);
        		lblLicCompany.setText(licStr[6]);
        		lblLicNum.setText(licStr[3]+" ["+licStr[2]+"]");
        		// Re-lays out the shell because the new texts can be wider than the sizes computed
        		// for the empty labels.
        		shlAbout.layout();
        	}else {
        		// Reached for a null result, an array of five or fewer fields, or a first field
        		// other than "1".
        		lblMainMessage.setText("Application has no license");
        		lblLicName.setText("License can be ordered on");
        		link.setText("<a>https://sample-company.example/products/datoteka/</a>");
        	}
        }catch(Exception e) {
        }
    }

}
