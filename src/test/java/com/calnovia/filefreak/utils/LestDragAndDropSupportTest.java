/*
 * Drives the folder tree's drop target without a real drag. Each test opens a shell with a
 * CompositeWC as the active component, obtains the tree through the FolderTreeComponentTest
 * helpers and takes the first DropTargetListener registered on it. It then calls dragEnter or drop
 * with a DropTargetEvent built by reflection. The drop test pairs this with a polling timer that
 * presses Copy in the file action dialog, and waits for the copied file to appear.
 */
package com.calnovia.filefreak.utils;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.child;
import static com.calnovia.filefreak.component.FolderTreeComponentTest.tree;
import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnovia.filefreak.CompositeWC;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionCoordinator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LestDragAndDropSupportTest {

	@TempDir
	static Path home;

	private Shell shell;
	private Tree tree;

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@BeforeEach
	void openExplorer() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		FileFreakConfigurer.getInstance().setShell(shell);
		FileActionCoordinator.getInstance().shell = shell;
		// The CompositeWC is created on the shell before it opens and becomes the configurer's
		// active component.
		FileFreakConfigurer.getInstance().activeWC = new CompositeWC(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
		tree = tree();
	}

	@AfterEach
	void closeExplorer() {
		shell.dispose();
	}

	// SWT reports DROP_NONE on entering a copy-only drop target when no key is held
	@Test
	void enteringTheTreeWithoutAKeyOffersACopy() throws Exception {
		DropTargetEvent e = event(DND.DROP_NONE);

		listener().dragEnter(e);

		// With copy as the only allowed operation, dragEnter must turn DROP_NONE into DROP_COPY.
		assertEquals(DND.DROP_COPY, e.detail);
	}

	@Test
	void aFileDroppedOnAFolderNodeIsCopiedThereWhateverTheTreeSelection() throws Exception {
		Path file = Files.writeString(Files.createDirectory(home.resolve("src")).resolve("a.txt"), "a");
		TreeItem libraries = child(tree.getItem(0), "Libraries");
		// Libraries and Computer are expanded so that the Home node has a row on screen with real
		// bounds.
		libraries.setExpanded(true);
		child(libraries, "Computer").setExpanded(true);
		TreeItem folder = child(child(libraries, "Computer"), "Home");
		// No row is selected, so the target folder can only come from the drop point.
		tree.deselectAll();
		// Pending events are drained so layout is finished before the row bounds are read.
		while (Display.getDefault().readAndDispatch()) {
		}
		Rectangle r = folder.getBounds();
		DropTargetEvent e = event(DND.DROP_COPY);
		// A point 5 px into the row at half its height, converted to display coordinates; for
		// example, a row at y 40 with height 20 gives tree y 50 before conversion.
		e.x = tree.toDisplay(r.x + 5, r.y + r.height / 2).x;
		e.y = tree.toDisplay(r.x + 5, r.y + r.height / 2).y;
		// The dropped data is an array of file path strings.
		e.data = new String[] { file.toString() };
		// Armed before drop because the drop may open a modal dialog that blocks until Copy is
		// pressed.
		pressCopyWhenAsked();

		listener().drop(e);

		// The file lands directly under home, which is the folder the Home node was expected to
		// show.
		waitFor(() -> Files.exists(home.resolve("a.txt")));
	}

	private DropTargetListener listener() {
		// The tree's DropTarget is stored under DND.DROP_TARGET_KEY; the first of its listeners is
		// used.
		return ((DropTarget) tree.getData(DND.DROP_TARGET_KEY)).getDropListeners()[0];
	}

	// DropTargetEvent is built from SWT's package-private DNDEvent
	private DropTargetEvent event(int detail) throws Exception {
		// The no-argument constructor is made accessible, and the event's widget is set to the
		// DropTarget before the public DropTargetEvent constructor wraps it.
		Class<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent");
		java.lang.reflect.Constructor<?> c = dndEvent.getDeclaredConstructor();
		c.setAccessible(true);
		Event base = (Event) c.newInstance();
		base.widget = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		DropTargetEvent e = DropTargetEvent.class.getConstructor(dndEvent).newInstance(base);
		e.detail = detail;
		// Copy is the only allowed operation, as with a copy-only drop target.
		e.operations = DND.DROP_COPY;
		return e;
	}

	private void pressCopyWhenAsked() {
		Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					// Polling continues while the dialog is missing, hidden or does not yet
					// contain a Copy button.
					if (!s.isDisposed() && s.isVisible() && "File Action Dialog".equals(s.getText()) && press(s)) {
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/**
	 * Depth-first search that presses the first Copy button found and returns true; it returns
	 * false if none is found.
	 */
	private static boolean press(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && "Copy".equals(((Button) c).getText())) {
				c.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (c instanceof Composite && press((Composite) c)) {
				return true;
			}
		}
		return false;
	}
}
