package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.io.ByteArrayOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Loads a web page in a browser window and turns it into the icon of a web-link figure. Both
 * public methods are called from a worker thread, so all widget work goes through the UI thread.
 */
public class CreateWebsiteThumbnail {

	private LestDragFigure figure;
	private String url;
	private Shell shell;
	private Browser browser;

	/**
	 * Set once the page was captured, so the caller may close the window. If the page never
	 * finishes loading, the window stays open for the user.
	 */
	public volatile boolean autoCaptur = false;

	public CreateWebsiteThumbnail(LestDragFigure figure, String url) {
		this.figure = figure;
		this.url = url;
	}

	public void createContent() {
		Display.getDefault().syncExec(() -> {
			try {
				shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
				shell.setText(url);
				shell.setSize(1024, 768);
				shell.setLayout(new FillLayout());
				browser = new Browser(shell, SWT.NONE);
				// Pages keep drawing after the load completes, so the capture waits a little.
				browser.addProgressListener(ProgressListener.completedAdapter(e -> Display.getDefault().timerExec(1500, () -> capture())));
				shell.open();
				browser.setUrl(url);
			} catch (SWTError | RuntimeException err) {
				// SWTError when no browser engine is installed
				LestLogger.getInstance().writeLog(err.toString());
				if (shell != null && !shell.isDisposed()) {
					shell.dispose();
				}
			}
		});
	}

	private void capture() {
		try {
			if (browser == null || browser.isDisposed()) {
				return;
			}
			Display display = Display.getDefault();
			Point size = browser.getSize();
			Image page = new Image(display, size.x, size.y);
			GC gc = new GC(browser);
			gc.copyArea(page, 0, 0);
			gc.dispose();
			// Preview icons on the desktop are 240x200.
			ImageData thumbData = page.getImageData().scaledTo(240, 200);
			page.dispose();

			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { thumbData };
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			loader.save(baos, SWT.IMAGE_JPEG);
			byte[] imageInByte = baos.toByteArray();

			// Stored under the URL, where LestDragFigure looks it up. Small images only, like the
			// other thumbnails, since a record holds at most 64 KB.
			if (imageInByte.length < 25000) {
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(url, LestImageAdapter.class);
				if (lia == null) {
					lia = new LestImageAdapter();
					lia.setPath(url);
					lia.setImageBytes(imageInByte);
					LestEntityDb.getInstance().insertEntity(lia);
				} else {
					lia.setImageBytes(imageInByte);
					LestEntityDb.getInstance().updateEntity(lia);
				}
			}

			figure.setupWebsiteImage(new Image(display, thumbData));
			figure.repaint();
			autoCaptur = true;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public void closeWindow() {
		Display.getDefault().asyncExec(() -> {
			if (shell != null && !shell.isDisposed()) {
				shell.dispose();
			}
		});
	}
}
