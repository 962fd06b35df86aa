/*
 * Opens the two-sides view in a fresh shell and sends SWT events straight to its grid and tab
 * folder, to check that F3 hides the filter row and that selecting a tab leaves that side's grid
 * focused. openTwoSides waits until the active control is a CalnoviaUniqueGrid before a test casts
 * it. Each test drains pending events before disposing its shell.
 */
package com.calnovia.filefreak.control.grid;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.CompositeTC;
import com.calnovia.filefreak.FileFreakConfigurer;

import java.nio.file.Path;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CalnoviaKeyListenerTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void f3HidesTheFilterRowOfTheTwoSidesGrid() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		CompositeTC tc = openTwoSides(shell);
		NatTable table = ((CalnoviaUniqueGrid) tc.getActiveControl()).getNatTable();
		// The row count before F3, filter row included.
		int rows = table.getRowCount();

		Event f3 = new Event();
		f3.keyCode = SWT.F3;
		table.notifyListeners(SWT.KeyDown, f3);

		// One row fewer means the filter row is gone.
		assertEquals(rows - 1, table.getRowCount());
		// the preview that F3 also opens is closed as soon as it shows
		display.asyncExec(() -> {
			for (Shell s : display.getShells()) {
				if (s != shell) {
					s.close();
				}
			}
		});
		while (display.readAndDispatch()) {
		}
		shell.dispose();
	}

	// the grid of the tab just selected is the focused one, so keys and selection go to it
	@Test
	void selectedTabKeepsItsGridFocused() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		CompositeTC tc = openTwoSides(shell);

		Event select = new Event();
		select.item = tc.tabFolderLeft.getItem(0);
		tc.tabFolderLeft.notifyListeners(SWT.Selection, select);
		// Read right after the event, before draining; the shell is disposed before the assert, so
		// a failing assert does not leave it open.
		boolean focused = FileFreakConfigurer.getInstance().activeLeftView.getGrid().isFocused;
		while (display.readAndDispatch()) {
		}
		shell.dispose();

		assertTrue(focused);
	}

	// the two-sides view, open in the shell with its grid built
	private static CompositeTC openTwoSides(Shell shell) {
		shell.setLayout(new FillLayout());
		FileFreakConfigurer.getInstance().setShell(shell);
		CompositeTC tc = new CompositeTC(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
		waitFor(() -> tc.getActiveControl() instanceof CalnoviaUniqueGrid);
		return tc;
	}
}
