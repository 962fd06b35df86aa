/*
 * Runs the multi-rename path end to end: three files are written to a temp folder,
 * FileActionCoordinator.completeMultirenameAction opens the rename dialog, and a repeating display
 * timer finds that dialog by its title and fills it in before pressing Rename. The timer runs
 * inside the dialog's own event loop, so the coordinator call returns only after Rename has closed
 * the dialog. The asserts then read the folder.
 */
package com.calnovia.filefreak.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.filemng.LestFile;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Multi-rename as the File menu starts it: the coordinator opens the dialog and renames with the
 * names it previews.
 */
class FileMultiRenameDialogTest {

	@TempDir
	Path dir;

	/**
	 * Walks depth-first, adding each parent before its children, so the list follows the widget
	 * tree; the test relies on this order to take the first Text as the mask and the second as the
	 * digit count.
	 */
	static void collect(Composite parent, List<Control> found) {
		for (Control c : parent.getChildren()) {
			found.add(c);
			if (c instanceof Composite)
				collect((Composite) c, found);
		}
	}

	/**
	 * Returns the first Button whose text equals the label, or null when none matches.
	 */
	static Button button(List<Control> all, String label) {
		for (Control c : all)
			if (c instanceof Button && label.equals(((Button) c).getText()))
				return (Button) c;
		return null;
	}

	@BeforeAll
	static void setUp(@TempDir Path home) {
		// Points user.home at a per-class temp folder before any singleton reads it, so settings
		// written during the test stay out of the real home folder.
		System.setProperty("user.home", home.toString());
	}

	@Test
	void leadingZeroesSetAfterTheMaskReachTheNewNames() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		FileFreakConfigurer.getInstance().setShell(shell);
		// Both singletons get the same shell before the coordinator opens the dialog.
		FileActionCoordinator.getInstance().shell = shell;
		Files.writeString(dir.resolve("a.txt"), "a");
		Files.writeString(dir.resolve("b.txt"), "b");
		Files.writeString(dir.resolve("notes"), "c");
		// Polls every 100 ms; while no visible shell titled Multi-Rename Tool exists the runnable
		// re-arms itself, and once one is found it returns without re-arming, so the dialog is
		// filled only once.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.isVisible() && "Multi-Rename Tool".equals(s.getText())) {
						display.asyncExec(() -> {
							List<Control> all = new ArrayList<Control>();
							collect(s, all);
							List<Text> texts = new ArrayList<Text>();
							for (Control c : all)
								if (c instanceof Text)
									texts.add((Text) c);
							// mask first, then the zeroes, as a user fills the dialog top down
							texts.get(0).setText("[N]_[C]");
							Button zeroes = button(all, "Add Leading Zeroes");
							zeroes.setSelection(true);
							zeroes.notifyListeners(SWT.Selection, new Event());
							texts.get(1).setText("3");
							button(all, "Rename").notifyListeners(SWT.Selection, new Event());
						});
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// Every call on this proxy view returns null; the rename only needs some IUpdateInterface
		// to report to.
		IUpdateInterface view = (IUpdateInterface) Proxy.newProxyInstance(IUpdateInterface.class.getClassLoader(),
				new Class<?>[] { IUpdateInterface.class }, (p, m, a) -> null);
		FileActionCoordinator.getInstance().completeMultirenameAction(
				new ArrayList<>(List.of(LestFile.getInstance().getLestFileForPath(dir.resolve("a.txt"), true),
						LestFile.getInstance().getLestFileForPath(dir.resolve("b.txt"), true),
						LestFile.getInstance().getLestFileForPath(dir.resolve("notes"), true))),
				view);
		// With the mask [N]_[C] and three zeroes, a.txt, b.txt and notes are expected to become
		// a_001.txt, b_002.txt and notes_003: name, underscore, a counter padded to three digits,
		// and the extension kept. Each message lists the folder so a failure shows what the files
		// are called.
		assertTrue(Files.exists(dir.resolve("a_001.txt")), String.join(",", dir.toFile().list()));
		assertTrue(Files.exists(dir.resolve("b_002.txt")), String.join(",", dir.toFile().list()));
		// a file without extension gets no trailing dot
		assertTrue(Files.exists(dir.resolve("notes_003")), String.join(",", dir.toFile().list()));
	}
}
