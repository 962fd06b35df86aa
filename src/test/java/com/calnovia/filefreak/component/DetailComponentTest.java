/*
 * Builds a DetailComponent on a throwaway shell and shows a real 644-byte file, then the
 * configurer's parent row. It checks through the component's text fields that the file's size no
 * longer shows after the second update. The file is created in the per-test temporary folder, and
 * the shell is disposed in finally.
 */
package com.calnovia.filefreak.component;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DetailComponentTest {

	@TempDir
	static Path home;

	@TempDir
	Path folder;

	@BeforeAll
	static void setHome() {
		// Set before any test runs, so paths built from user.home fall in the temporary folder.
		System.setProperty("user.home", home.toString());
	}

	// the parent row "[..]" has no creation date; its details must not keep the previous file's values
	@Test
	void parentRowAfterFileShowsNoValuesOfThatFile() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			DetailComponent details = new DetailComponent(shell, SWT.NONE);
			LestFileAdapter file = LestFile.getInstance()
					.getLestFileForPath(Files.write(folder.resolve("red.jpg"), new byte[644]), true);
			details.updateDetails(List.of(file), file);
			assertTrue(shows(details, "644"));

			LestFileAdapter parent = FileFreakConfigurer.getInstance().getParentRow();
			details.updateDetails(List.of(parent), parent);

			assertFalse(shows(details, "644"));
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Searches depth-first for a Text whose whole text equals the value; partial matches don't
	 * count.
	 */
	private static boolean shows(Composite parent, String value) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Text && value.equals(((Text) c).getText()))
				return true;
			if (c instanceof Composite && shows((Composite) c, value))
				return true;
		}
		return false;
	}
}
