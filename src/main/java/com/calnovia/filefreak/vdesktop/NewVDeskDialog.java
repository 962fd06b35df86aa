/*
 * Modal SWT dialog that collects the settings for one virtual desktop: a name, two background
 * colours with a gradient flag, a text colour, a wallpaper file, an initial icon size and two icon
 * flags. open builds the widgets, centres the shell over the active shell, copies in values from a
 * LestRootFigure if setupRootFigure was called beforehand, then blocks in the event loop until the
 * shell is disposed. Colours and the wallpaper path are written to the public fields as soon as
 * they are picked. Name, icon size and the check-box flags are copied from the widgets only in
 * checkInputs when OK is pressed. Callers read the public fields after open returns, and result is
 * SWT.OK only when OK passed validation.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class NewVDeskDialog extends Dialog {
	/**
	 * Stays null unless OK passes checkInputs, so Cancel or the title-bar close makes open return
	 * null.
	 */
	protected Object result;
	protected Shell shlVirtualDesktopDialog;
	private Text textName;
	private Text textWallpaperPath;
	private Button btnBackgroundColor;
	private Label lblColor;
	private Label lblColor2;
	private Label lblForeColor;
	private Button btnx60x100;
	private Button btnx100x60;
	private Button btnx120x200;
	private Button btnx200x120;
	private Button btnCheckIconResize;
	private Button btnAllignToGrid;
	private Button btnGradientButton;
	/**
	 * Set only by setupRootFigure; it switches checkInputs to the rule that lets an edited desktop
	 * keep its own name.
	 */
	private boolean isEditMode = false;
	/**
	 * Figure being edited, or null for a new desktop, in which case setupData changes nothing.
	 */
	private LestRootFigure lrf;

	public String vdeskName;
	/**
	 * These defaults match the initial backgrounds of the preview labels, dark gray at lblColor
	 * and white at lblForeColor.
	 */
	public Color backgroundColor = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
	public Color backgroundColor2 = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
	public Color foregroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
	public String wallpaperPath;
	/**
	 * 60 by 100 matches the radio button that createContents preselects.
	 */
	public int sizeX = 60;
	public int sizeY = 100;
	public boolean enableIconResize = true;
	public boolean allignIconToGrid = false;
	public boolean gradientBackColor = false;
	public boolean showGrid = false;
	/**
	 * Path that was active before Remove was pressed; checkInputs may delete this file on OK.
	 */
	public String recentWallPaper;

	/**
	 * Create the dialog.
	 */
	public NewVDeskDialog(Shell parent, int style) {
		super(parent, style);
		// The visible window title comes from the shell built in createContents, not from this
		// text.
		setText("SWT Dialog");
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must run first, because setupPosition needs the shell's size and
		// setupData writes into its widgets.
		createContents();
		setupPosition();
		setupData(lrf);
		shlVirtualDesktopDialog.open();
		shlVirtualDesktopDialog.layout();
		Display display = getParent().getDisplay();
		// Blocks the caller; Shell.close from OK or Cancel disposes the shell, which ends the
		// loop.
		while (!shlVirtualDesktopDialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Centres the dialog on the active shell, e.g. active x=100, width=1000 and dialog width 455
	 * give x = 100 + (1000-455)/2 = 372. If there is no active shell, getActiveShell returns null;
	 * the exception is logged and the default position is kept.
	 */
	private void setupPosition() {
		try {
			Shell primary = Display.getDefault().getActiveShell();
			Rectangle bounds = primary.getBounds();
			Rectangle rect = shlVirtualDesktopDialog.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			shlVirtualDesktopDialog.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Must be called before open, since open passes this figure to setupData.
	 */
	public void setupRootFigure(LestRootFigure lrf) {
		this.lrf = lrf;
		isEditMode = true;
	}

	/**
	 * Copies the figure's values into both the public fields and the widgets, so an unchanged
	 * dialog reports the figure's current settings.
	 */
	private void setupData(LestRootFigure lrf) {
		try {
			if (lrf != null) {
				vdeskName = lrf.vdeskName;
				textName.setText(vdeskName);
				backgroundColor = lrf.getBackgroundColorCustom();
				backgroundColor2 = lrf.getBackgroundColorCustom2();
				lblColor.setBackground(backgroundColor);
				lblColor2.setBackground(backgroundColor2);
				foregroundColor = lrf.getForegroundColorCustom();
				lblForeColor.setBackground(foregroundColor);
				sizeX = lrf.iconWidth;
				sizeY = lrf.iconHeigh;
				// SWT does not deselect sibling radio buttons on a programmatic setSelection, so
				// the preselected default is cleared by hand. Only the width picks the button,
				// e.g. 120 selects 120x200. A width matching none leaves no button selected, and
				// checkInputs then keeps the figure's sizeX and sizeY.
				btnx60x100.setSelection(false);
				if (sizeX == 60)
					btnx60x100.setSelection(true);
				else if (sizeX == 100)
					btnx100x60.setSelection(true);
				else if (sizeX == 120)
					btnx120x200.setSelection(true);
				else if (sizeX == 200)
					btnx200x120.setSelection(true);
				wallpaperPath = lrf.getWallpaperPath();
				if (wallpaperPath != null) {
					// Backslashes become slashes so lastIndexOf finds the last separator in either
					// style. The kept part includes the leading slash, e.g. "C:\img\sky.jpg" shows
					// "/sky.jpg". A path with no separator makes substring(-1) throw; the outer
					// catch logs it, and the steps after it are not reached.
					String forLabel = wallpaperPath.replace("\\", "/");
					forLabel = forLabel.substring(forLabel.lastIndexOf("/"));
					textWallpaperPath.setText(forLabel);
				}
				enableIconResize = lrf.enableIconResize;
				btnCheckIconResize.setSelection(enableIconResize);
				allignIconToGrid = lrf.allignIconToGrid;
				btnAllignToGrid.setSelection(allignIconToGrid);
				// Only the check box is set here; gradientBackColor is taken from the check box in
				// checkInputs.
				btnGradientButton.setSelection(lrf.gradientBackColor);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		shlVirtualDesktopDialog = new Shell(getParent(), SWT.TITLE | SWT.CLOSE | SWT.PRIMARY_MODAL);
		shlVirtualDesktopDialog.setSize(455, 442);
		shlVirtualDesktopDialog.setText("Virtual Desktop Dialog");
		// Three-column grid; the bare new Label calls below are empty fillers that pad rows so the
		// next widget starts in the right column.
		shlVirtualDesktopDialog.setLayout(new GridLayout(3, false));
		
		Label lblVirtualDesktopName = new Label(shlVirtualDesktopDialog, SWT.NONE);
		GridData gdLblVirtualDesktopName = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gdLblVirtualDesktopName.heightHint = 22;
		lblVirtualDesktopName.setLayoutData(gdLblVirtualDesktopName);
		lblVirtualDesktopName.setText("Virtual Desktop Name:");
		
		textName = new Text(shlVirtualDesktopDialog, SWT.FLAT);
		textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		Label lblBackgroundColor = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblBackgroundColor.setText("Background Color:");
		
		btnBackgroundColor = new Button(shlVirtualDesktopDialog, SWT.FLAT);
		// Each colour button opens a ColorDialog and updates both its field and its preview label.
		btnBackgroundColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openBackgroundColorDialog();
			}
		});
		GridData gdBtnBackgroundColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnBackgroundColor.widthHint = 120;
		btnBackgroundColor.setLayoutData(gdBtnBackgroundColor);
		btnBackgroundColor.setText("Choose Color");
		
		lblColor = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		GridData gdLblColor = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gdLblColor.widthHint = 100;
		lblColor.setLayoutData(gdLblColor);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		Button btnBackgroundColor2 = new Button(shlVirtualDesktopDialog, SWT.FLAT);
		btnBackgroundColor2.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openBackgroundColorDialog2();
			}
		});
		GridData gdBtnBackgroundColor2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnBackgroundColor2.widthHint = 120;
		btnBackgroundColor2.setLayoutData(gdBtnBackgroundColor2);
		btnBackgroundColor2.setText("Choose Color 2");
		
		lblColor2 = new Label(shlVirtualDesktopDialog, SWT.NONE);
		GridData gdLblColor2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdLblColor2.widthHint = 100;
		lblColor2.setLayoutData(gdLblColor2);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		btnGradientButton = new Button(shlVirtualDesktopDialog, SWT.CHECK);
		GridData gdBtnGradientButton = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnGradientButton.heightHint = 25;
		btnGradientButton.setLayoutData(gdBtnGradientButton);
		btnGradientButton.setText("Gradient background color");
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		Label lblTextColor = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblTextColor.setText("Text Color:");
		
		Button btnChooseColor = new Button(shlVirtualDesktopDialog, SWT.FLAT);
		btnChooseColor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openForegroundColorDialog();
			}
		});
		GridData gdBtnChooseColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnChooseColor.widthHint = 120;
		btnChooseColor.setLayoutData(gdBtnChooseColor);
		btnChooseColor.setText("Choose Color");
		
		lblForeColor = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblForeColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridData gdLblForeColor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdLblForeColor.widthHint = 100;
		lblForeColor.setLayoutData(gdLblForeColor);
		
		Label lblWallpaper = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblWallpaper.setText("Wallpaper:");
		
		Button btnChooseWallpaper = new Button(shlVirtualDesktopDialog, SWT.FLAT);
		btnChooseWallpaper.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openWallpaperFileDialog();
			}
		});
		GridData gdBtnChooseWallpaper = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnChooseWallpaper.widthHint = 120;
		btnChooseWallpaper.setLayoutData(gdBtnChooseWallpaper);
		btnChooseWallpaper.setText("Choose Wallpaper");
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		textWallpaperPath = new Text(shlVirtualDesktopDialog, SWT.NONE);
		// Read-only; it shows only the file-name part derived from wallpaperPath.
		textWallpaperPath.setEditable(false);
		GridData gdTextWallpaperPath = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gdTextWallpaperPath.widthHint = 300;
		textWallpaperPath.setLayoutData(gdTextWallpaperPath);
		
		Button btnRemoveWallpaper = new Button(shlVirtualDesktopDialog, SWT.NONE);
		btnRemoveWallpaper.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Sets wallpaperPath to "" rather than null; checkInputs treats "" plus a non-null
				// recentWallPaper as a removal. The file itself is only deleted on OK.
				recentWallPaper = wallpaperPath;
				wallpaperPath = "";
				textWallpaperPath.setText("");
			}
		});
		btnRemoveWallpaper.setImage(SWTResourceManager.getImage(FileFreakApplication.class, "/images_toolbar/toolicon_remove.png"));
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		Label lblIconSize = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblIconSize.setText("Icon Initial Size:");
		
		Composite compIconSize = new Composite(shlVirtualDesktopDialog, SWT.NONE);
		compIconSize.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gdCompIconSize = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gdCompIconSize.heightHint = 22;
		compIconSize.setLayoutData(gdCompIconSize);
		
		btnx60x100 = new Button(compIconSize, SWT.RADIO);
		btnx60x100.setSelection(true);
		btnx60x100.setText("60x100");
		
		btnx100x60 = new Button(compIconSize, SWT.RADIO);
		btnx100x60.setText("100x60");
		
		btnx120x200 = new Button(compIconSize, SWT.RADIO);
		btnx120x200.setText("120x200");
		
		btnx200x120 = new Button(compIconSize, SWT.RADIO);
		btnx200x120.setText("200x120");
		
		Label lblSettings = new Label(shlVirtualDesktopDialog, SWT.NONE);
		lblSettings.setText("Icon Settings:");
		
		// This composite has no layout manager, so its two check boxes are placed by the absolute
		// setBounds calls.
		Composite compIconSettings = new Composite(shlVirtualDesktopDialog, SWT.NONE);
		GridData gdCompIconSettings = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gdCompIconSettings.heightHint = 22;
		compIconSettings.setLayoutData(gdCompIconSettings);
		
		btnCheckIconResize = new Button(compIconSettings, SWT.CHECK);
		btnCheckIconResize.setSelection(true);
		btnCheckIconResize.setBounds(0, 0, 117, 16);
		btnCheckIconResize.setText("Enable Icon Resize");
		
		btnAllignToGrid = new Button(compIconSettings, SWT.CHECK);
		btnAllignToGrid.setBounds(124, 0, 131, 16);
		btnAllignToGrid.setText("Allign Icons to a Grid");
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		// Row of four preset swatches spanning all three columns, each drawn in the colours it
		// applies when clicked.
		Composite compThemes = new Composite(shlVirtualDesktopDialog, SWT.NONE);
		compThemes.setLayout(new GridLayout(4, false));
		compThemes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label lblTheme1 = new Label(compThemes, SWT.NONE);
		lblTheme1.setAlignment(SWT.CENTER);
		GridData gdLblTheme1 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gdLblTheme1.widthHint = 100;
		lblTheme1.setLayoutData(gdLblTheme1);
		// Themes 1 to 3 set the background and text colours, clear the gradient check box and
		// blank the second preview. The backgroundColor2 field keeps its previous value.
		lblTheme1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				lblColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
				lblForeColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				btnGradientButton.setSelection(false);
				lblColor2.setBackground(null);
			}
		});
		lblTheme1.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblTheme1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
		lblTheme1.setText("Theme 1");
		
		Label lblTheme2 = new Label(compThemes, SWT.NONE);
		lblTheme2.setAlignment(SWT.CENTER);
		GridData gdLblTheme2 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gdLblTheme2.widthHint = 100;
		lblTheme2.setLayoutData(gdLblTheme2);
		lblTheme2.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		lblTheme2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				lblColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_LIST_SELECTION));
				lblForeColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_LIST_SELECTION);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				btnGradientButton.setSelection(false);
				lblColor2.setBackground(null);
			}
		});
		lblTheme2.setBackground(SWTResourceManager.getColor(SWT.COLOR_LIST_SELECTION));
		lblTheme2.setText("Theme 2");
		
		Label lblTheme3 = new Label(compThemes, SWT.NONE);
		lblTheme3.setAlignment(SWT.CENTER);
		GridData gdLblTheme3 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gdLblTheme3.widthHint = 100;
		lblTheme3.setLayoutData(gdLblTheme3);
		lblTheme3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				lblColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
				lblForeColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				btnGradientButton.setSelection(false);
				lblColor2.setBackground(null);
			}
		});
		lblTheme3.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		lblTheme3.setBackground(SWTResourceManager.getColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		lblTheme3.setText("Theme 3");
		
		Label lblTheme4 = new Label(compThemes, SWT.NONE);
		// Only Theme 4 sets both background colours and turns the gradient check box on.
		lblTheme4.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				lblColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
				lblColor2.setBackground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
				lblForeColor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
				backgroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
				backgroundColor2 = SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
				foregroundColor = SWTResourceManager.getColor(SWT.COLOR_WHITE);
				btnGradientButton.setSelection(true);
			}
		});
		lblTheme4.setAlignment(SWT.CENTER);
		GridData gdLblTheme4 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gdLblTheme4.widthHint = 100;
		lblTheme4.setLayoutData(gdLblTheme4);
		lblTheme4.setText("Theme 4");
		lblTheme4.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLACK));
		lblTheme4.setBackground(SWTResourceManager.getColor(SWT.COLOR_GRAY));
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		new Label(shlVirtualDesktopDialog, SWT.NONE);
		
		Composite compButtons = new Composite(shlVirtualDesktopDialog, SWT.NONE);
		compButtons.setLayout(new GridLayout(2, false));
		// Right-aligned and spanning all three columns, so OK and Cancel sit together at the
		// bottom right.
		compButtons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
		
		Button btnOk = new Button(compButtons, SWT.NONE);
		btnOk.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A failed check leaves the dialog open with its message shown. An exception
				// inside checkInputs is logged, and the true already held in res is returned.
				if (checkInputs()) {
					result = SWT.OK;
					shlVirtualDesktopDialog.close();
				}
			}
		});
		GridData gdBtnOk = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnOk.widthHint = 100;
		btnOk.setLayoutData(gdBtnOk);
		btnOk.setText("OK");
		
		Button btnCancel = new Button(compButtons, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Closes without setting result. Colours and the wallpaper path chosen during the
				// session are still in the public fields, because those are written at pick time.
				shlVirtualDesktopDialog.close();
			}
		});
		GridData gdBtnCancel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gdBtnCancel.widthHint = 100;
		btnCancel.setLayoutData(gdBtnCancel);
		btnCancel.setText("Cancel");
	}
	
	/**
	 * Validates the name and copies the widget state into the public fields. A new desktop is
	 * rejected if the name is already a map key. In edit mode a name is rejected only if it
	 * differs from the figure's current name and is a key. For example, editing "Work" and keeping
	 * "Work" passes, while renaming it to "Home" fails when "Home" exists.
	 */
	protected boolean checkInputs() {
		boolean res = true;
		try {
			// The emptiness test, the name stored and the name compared all use the trimmed
			// text.
			if (textName.getText() != null && !textName.getText().trim().equals("")) {
				// The map is looked up by the trimmed desktop name to detect duplicates.
				HashMap<String, LestRootFigure> vdeskMap = FileFreakConfigurer.getInstance().componentVDeskMap;

				if ((!isEditMode && vdeskMap.containsKey(textName.getText().trim())) || 
						(isEditMode && !textName.getText().trim().equals(lrf.vdeskName) && vdeskMap.containsKey(textName.getText().trim()))) {
					MessageBox message = new MessageBox(shlVirtualDesktopDialog, SWT.ICON_WARNING | SWT.YES);
					message.setMessage("Virtual Desktop name already exist!");
					message.open();
					res = false;
				} else {
					vdeskName = textName.getText().trim();
					// Maps the chosen radio to its width and height pair; if none is selected,
					// sizeX and sizeY keep their previous values.
					if (btnx60x100.getSelection()) {
						sizeX = 60;
						sizeY = 100;
					} else if (btnx100x60.getSelection()) {
						sizeX = 100;
						sizeY = 60;
					} else if (btnx120x200.getSelection()) {
						sizeX = 120;
						sizeY = 200;
					} else if (btnx200x120.getSelection()) {
						sizeX = 200;
						sizeY = 120;
					}
					if (btnCheckIconResize.getSelection())
						enableIconResize = true;
					else
						enableIconResize = false;
					if (btnAllignToGrid.getSelection())
						allignIconToGrid = true;
					else
						allignIconToGrid = false;
					if (btnGradientButton.getSelection())
						gradientBackColor = true;
					else
						gradientBackColor = false;
					// Runs only after Remove was pressed and no new wallpaper was chosen since.
					// Choosing a new file makes wallpaperPath non-empty, so the old file is not
					// deleted. An existing regular file at the previous path is deleted from disk.
					if (wallpaperPath != null && wallpaperPath.equals("") && recentWallPaper != null) {
						File f = new File(recentWallPaper);
						if (f.exists() && !f.isDirectory()) { 
							f.delete();
						}
					}
				}
			} else {
				MessageBox message = new MessageBox(shlVirtualDesktopDialog, SWT.ICON_WARNING | SWT.YES);
				message.setMessage("Name is mandatory field!");
				message.open();
				res = false;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return res;
	}
	
	/**
	 * FileDialog.open returns null when the user cancels, so the previous wallpaper and label stay
	 * as they were.
	 */
	protected void openWallpaperFileDialog() {
		try {
			FileDialog fd = new FileDialog(shlVirtualDesktopDialog, SWT.OPEN);
			fd.setText("Choose Wallpaper Image");
			String[] filterExt = { "*.jpg", "*.png", "*.bmp", "*.tif" };
			fd.setFilterExtensions(filterExt);
			String selected = fd.open();
			if (selected != null) {
				wallpaperPath = selected;
				String forLabel = selected.replace("\\", "/");
				// Same label derivation as in setupData: the separator-normalised path from its
				// last slash onward.
				forLabel = forLabel.substring(forLabel.lastIndexOf("/"));
				textWallpaperPath.setText(forLabel);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The dialog always starts at white rather than the current colour; a null result from
	 * cancelling keeps the previous colour.
	 */
	private void openBackgroundColorDialog() {
		try {
            ColorDialog cd = new ColorDialog(shlVirtualDesktopDialog);
            cd.setText("Choose Background Color");
            cd.setRGB(new RGB(255, 255, 255));
            RGB newColor = cd.open();
            if (newColor != null) {
            	backgroundColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
            	lblColor.setBackground(backgroundColor);
            }
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Same flow as openBackgroundColorDialog, writing the second gradient colour and its preview.
	 */
	private void openBackgroundColorDialog2() {
		try {
            ColorDialog cd = new ColorDialog(shlVirtualDesktopDialog);
            cd.setText("Choose Background Color 2");
            cd.setRGB(new RGB(255, 255, 255));
            RGB newColor = cd.open();
            if (newColor != null) {
            	backgroundColor2 = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
            	lblColor2.setBackground(backgroundColor2);
            }
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Same flow again for the text colour; its preview label shows the colour as a background.
	 */
	private void openForegroundColorDialog() {
		try {
            ColorDialog cd = new ColorDialog(shlVirtualDesktopDialog);
            cd.setText("Choose Text Color");
            cd.setRGB(new RGB(255, 255, 255));
            RGB newColor = cd.open();
            if (newColor != null) {
            	foregroundColor = SWTResourceManager.getColor(newColor.red, newColor.green, newColor.blue);
            	lblForeColor.setBackground(foregroundColor);
            }
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
}
