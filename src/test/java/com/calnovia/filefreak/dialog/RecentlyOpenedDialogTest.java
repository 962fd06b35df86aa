/*
 * Checks that a picture opened from the recently opened list responds to the keyboard. The test
 * writes a PNG into a temporary home folder, adds it to the configurer's recently opened list and
 * opens the dialog modally. Nested timers, queued before open() blocks, run inside the dialog's
 * event loop: they double-click the first row, press Escape on the preview window and then dispose
 * both windows. Disposing the list window lets open() return, so the captured flag can be
 * asserted.
 */
package com.calnovia.filefreak.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.FileFreakConfigurer;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RecentlyOpenedDialogTest {

	@TempDir
	static Path home;

	private final Display display = Display.getDefault();
	private Shell main;

	@BeforeAll
	static void setHome() {
		// The home folder is redirected before any test runs, so whatever the application writes
		// under user.home goes into the temporary directory.
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void closeMain() {
		main.dispose();
	}

	@Test
	void aPictureOpenedFromTheListTakesKeys() {
		Path picture = home.resolve("p.png");
		Image image = new Image(display, 40, 30);
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(picture.toString(), SWT.IMAGE_PNG);
		image.dispose();
		main = new Shell(display);
		main.setSize(1000, 800);
		main.open();
		FileFreakConfigurer.getInstance().setShell(main);
		FileFreakConfigurer.getInstance().configParamDb.recentlyOpened.add(picture.toString());
		// A one-element array lets the timer lambda write a result that the test reads after
		// open() returns; lambdas may only capture effectively final locals.
		boolean[] previewClosedByEscape = new boolean[1];

		// Scheduled before open() because open() runs its own event loop until the list window is
		// disposed; the 500 ms delay lets that window appear first.
		display.timerExec(500, () -> {
			Shell list = shell("Recently Opened");
			// The table is taken as the shell's first child, so the test depends on the dialog's
			// widget order.
			Table table = (Table) list.getChildren()[0];
			table.setSelection(0);
			table.notifyListeners(SWT.MouseDoubleClick, new Event());
			display.timerExec(1500, () -> {
				Shell preview = shell("Preview Dialog");
				// key() posts real OS events, which go to the focused window, so the preview must
				// be made active first.
				preview.forceActive();
				key(SWT.ESC);
				display.timerExec(1000, () -> {
					previewClosedByEscape[0] = preview.isDisposed();
					// If Escape left the preview open, it is disposed here anyway so that
					// disposing the list still ends open() and the assertion can fail cleanly.
					if (!preview.isDisposed()) {
						preview.dispose();
					}
					list.dispose();
				});
			});
		});
		new RecentlyOpenedDialog(main, SWT.TITLE).open();

		assertTrue(previewClosedByEscape[0]);
	}

	private Shell shell(String title) {
		for (Shell s : display.getShells()) {
			// Disposed shells are skipped, and titles are compared after trimming.
			if (!s.isDisposed() && s.getText().trim().equals(title)) {
				return s;
			}
		}
		throw new AssertionError("no window " + title);
	}

	private void key(int keyCode) {
		Event e = new Event();
		e.type = SWT.KeyDown;
		e.keyCode = keyCode;
		// Display.post reads the event's fields at the moment of the call, so the same Event
		// object is reused for the key-up that follows.
		display.post(e);
		e.type = SWT.KeyUp;
		display.post(e);
	}
}
