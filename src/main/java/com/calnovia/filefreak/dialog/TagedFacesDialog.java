/*
 * Builds a resizable modal dialog whose table is filled from FileFreakConfigurer.tagedFaces, each
 * row getting a thumbnail cut from the face rectangle of its source image. getImage crops the
 * rectangle with ImageJ, passes it through a temporary JPEG to obtain an SWT Image and scales it
 * with resize. The results are cached in imageMap under a key built by getImageKey.
 * removeSelectedTag deletes the selected entry from the shared list, saves the list and rebuilds
 * the rows, relying on row order matching list order.
 */
package com.calnovia.filefreak.dialog;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestImageFace;
import com.calnovia.filefreak.utils.LestLogger;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Lists tagged faces with a cropped thumbnail, label, path and a 1-based row number, and lets one
 * tag be removed. Thumbnails are cached in imageMap and released when the dialog closes.
 */
public class TagedFacesDialog extends Dialog {

	protected Object result;
	protected Shell shlFileList;
	private Table table;

	/**
	 * The dialog owns these images: each Image stored here is disposed when the shell is disposed,
	 * so no reference should be kept after closing.
	 */
	private Map<String, Image> imageMap;
	
	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public TagedFacesDialog(Shell parent, int style) {
		super(parent, style);
		setText("SWT Dialog");
		imageMap = new HashMap<String, Image>();
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		createContents();
		setupPosition();
		
		shlFileList.open();
		shlFileList.layout();
		Display display = getParent().getDisplay();
		while (!shlFileList.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
	
	/*
	 * setup position of dialog
	 */
	private void setupPosition() {
		try {
			Shell parentShell = Display.getDefault().getActiveShell();
			Rectangle pl = parentShell.getBounds();
			Rectangle ml = shlFileList.getBounds();
			int x = pl.x + (pl.width - ml.width) / 2;
			int y = pl.y + (pl.height - ml.height) / 2;
			shlFileList.setLocation(x, y);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Create contents of the dialog.
	 */
	private void createContents() {
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		shlFileList = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MAX | SWT.PRIMARY_MODAL);
		shlFileList.setSize(730, 500);
		shlFileList.setText("Taged Faces");
		shlFileList.setLayout(new GridLayout(1, false));
		// Runs on any disposal of the shell, including the window close box, which does not go
		// through the Close button handler.
		shlFileList.addDisposeListener(ev -> imageMap.values().forEach((img) -> {
			if (img != null)
				img.dispose();
		}));
		shlFileList.setImage(SWTResourceManager.getImage(FileFreakApplication.class,
				"/images_toolbar/toolicon_multi_rename.png"));
		
		table = new Table(shlFileList, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		
		Composite composite_1 = new Composite(shlFileList, SWT.NONE);
		composite_1.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Button btnRemove = new Button(composite_1, SWT.NONE);
		btnRemove.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				removeSelectedTag();
			}
		});
		btnRemove.setText("Remove");
		
		Composite composite = new Composite(shlFileList, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));
		
		Button btnCancel = new Button(composite, SWT.NONE);
		btnCancel.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e) 
			{
				// dispose images
				imageMap.values().forEach((img) -> {
					if (img != null)
						img.dispose();
				});
				shlFileList.close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd_btnCancel.minimumWidth = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Close");
		
		// Pressing Enter activates Close.
		shlFileList.setDefaultButton(btnCancel);
		
		setupTable();
	}
	
	/*
	 * Setup table data
	 */
	private void setupTable() {
		try
		{
			// Columns are indexed in creation order, so Label is 0, Path is 1 and Num is 2, even
			// though Num is configured first; the String arrays passed to setText below follow
			// that order.
			TableColumn tc1 = new TableColumn(table, SWT.LEFT);
			TableColumn tc2 = new TableColumn(table, SWT.LEFT);
			TableColumn tc3 = new TableColumn(table, SWT.LEFT);
			tc3.setText("Num");
			tc1.setText("Label");
			tc2.setText("Path");
			tc3.setWidth(45);
			tc1.setWidth(250);
			tc2.setWidth(350);
			table.setHeaderVisible(true);
	 
			int counter = 1;
			// loadTagedFaces is called before tagedFaces is read. The loop then adds rows in list
			// order, so row index i matches list index i, which removeSelectedTag relies on.
			FileFreakConfigurer.getInstance().loadTagedFaces();
			for (LestImageFace lif : FileFreakConfigurer.getInstance().tagedFaces)
			{
				TableItem item1 = new TableItem(table, SWT.NONE);
				item1.setText(new String[]{lif.label, lif.path, new StringBuilder().append(counter).toString()});
				Image image = getImage(lif);
				// The thumbnail goes into the Label column; getImage returns null when loading
				// fails.
				item1.setImage(0, image);
				imageMap.put(getImageKey(lif), image);
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/*
	 * Get image map key
	 */
	private String getImageKey(LestImageFace lif) 
	{
		// Concatenates the path, the label and the four coordinates without separators, so the
		// same face on the same image gives the same key across table rebuilds.
		StringBuilder sb = new StringBuilder(lif.path)
		.append(lif.label).append(lif.x1).append(lif.x2)
		.append(lif.y1).append(lif.y2);
		return sb.toString();
	}
	
	/*
	 * Gets image of thumbnail size for table preview
	 */
	private Image getImage(LestImageFace lif) 
	{
		try
		{
			// A key that is already present returns its stored value, even a null from an earlier
			// failure, so that image is not loaded again.
			if (imageMap.containsKey(getImageKey(lif)))
				return imageMap.get(getImageKey(lif));
			ImagePlus imgPlus = new ImagePlus(lif.path);
			ImageProcessor imgProcessor = imgPlus.getProcessor();

			// The crop rectangle runs from (x1, y1) to (x2, y2): x1=10, x2=110, y1=20, y2=80 gives
			// a 100x60 region.
			int width = lif.x2 - lif.x1;
			int height = lif.y2 - lif.y1;
			imgProcessor.setRoi(lif.x1, lif.y1, width, height);
			imgPlus = new ImagePlus("Result", imgProcessor.crop());

			// The crop is written as a JPEG in the application folder, named with the current
			// milliseconds, loaded back as an SWT Image, and the file is deleted once the scaled
			// copy is made.
			String newPath = new StringBuilder(String.valueOf(FileFreakConfigurer.getInstance().
					getNativeSupport().getApplicationFolder()))
					.append("/edit-image-temp_").append(System.currentTimeMillis()).append(".jpg")
					.toString();

			FileSaver fs = new FileSaver(imgPlus);
			fs.saveAsJpeg(newPath);
			
			// The full-size crop is disposed once the scaled copy exists; only the result that
			// fits in 150x150 is returned and cached.
			Image full = new Image(null, newPath);
			Image image = resize(full, 150, 150);
			full.dispose();
			File file = new File(newPath);
			file.delete();
			return image;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return null;
	}
	
	/*
	 * Resize image with keeping aspect ratio
	 */
	private Image resize(Image image, int width, int height) 
	{
		Image scaled = null;
		try
		{
			double img_x = image.getImageData().width; 
			double img_y = image.getImageData().height;
	 
			// Images smaller than the box in both dimensions keep their own size: a 100x80 image
			// sets the box to 100x80, both ratios become 1, and the else branch draws it at
			// 100x80.
			if(img_x < width && img_y < height){
				width = (int)img_x;
				height = (int)img_y;
			}
			// The larger ratio decides which side limits the size: 300x200 into 150x150 gives 2 >
			// 1.33, so scale is 2 and the result is 150x100.
			if(img_x/width>img_y/height){
				double scale = img_x/width;
				// img_y is cut to an int before the division and the quotient is cut again, so
				// fractional pixels are dropped.
				int heightScaled = (int)((int)img_y/scale);
				scaled = new Image(Display.getDefault(), 
						width , heightScaled);
				
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0,
						image.getBounds().width, image.getBounds().height,0,0,width,heightScaled);
				gc.dispose();
			} else{
				double scale = img_y/height;
				int widthScaled = (int)((int)img_x/scale);
				scaled = new Image(Display.getDefault(),
						widthScaled, height);
				
				GC gc = new GC(scaled);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
				gc.drawImage(image, 0, 0,
						image.getBounds().width, image.getBounds().height,0,0,widthScaled,height);
				gc.dispose();
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		// Returns null if any step throws; otherwise the caller owns the returned Image.
		return scaled;
	}
	
	/*
	 * Remove selected label
	 */
	private void removeSelectedTag()
	{
		// The selection index is used directly as the list index, which holds because the rows are
		// built in list order.
		int selIndex = table.getSelectionIndex();
		if (selIndex >= 0)
		{
			MessageBox messageBox = new MessageBox(shlFileList, SWT.ICON_QUESTION | SWT.YES
					| SWT.NO);
			// Column 1 is Path, so the confirmation shows the image path.
			messageBox.setMessage("Remove tag: " + table.getItem(selIndex).getText(1) + 
					", rollback is not possible !");
			messageBox.setText("Confirmation dialog");
			int response = messageBox.open();
			if (response == SWT.YES)
			{
				// The change is saved at once. Choosing No skips the removal, but the table is
				// still rebuilt below.
				FileFreakConfigurer.getInstance().tagedFaces.remove(selIndex);
				FileFreakConfigurer.getInstance().saveTagedFaces();
			}
			// setup table again
			table.removeAll();
			int counter = 1;
			for (LestImageFace lif : FileFreakConfigurer.getInstance().tagedFaces)
			{
				TableItem item1 = new TableItem(table, SWT.NONE);
				item1.setText(new String[]{lif.label, lif.path, new StringBuilder().append(counter).toString()});
				// Most thumbnails come from imageMap here, so rebuilding does not reload them; the
				// removed face's image stays cached until the shell is disposed.
				Image image = getImage(lif);
				item1.setImage(0, image);
				imageMap.put(getImageKey(lif), image);
				counter++;
			}
		}
	}
}
