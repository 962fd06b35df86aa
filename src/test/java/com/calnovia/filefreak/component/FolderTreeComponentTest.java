/*
 * Tests the explorer panel's navigation tree by finding nodes by their text and faking clicks on
 * them. One shell holding a CompositeWC is built before all tests and disposed after them, with
 * user.home pointed at a temporary folder. Every test therefore works on the same tree and reads
 * FileFreakConfigurer.activeFolderView again to see what a click opened. Results are awaited with
 * waitFor, which pumps the event loop for up to ten seconds. waitFor, tree, child and click are
 * public static so other test classes can use them.
 */
package com.calnovia.filefreak.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.CompositeWC;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FolderTreeComponentTest {

	@TempDir
	static Path home;

	private static Shell shell;

	// the explorer panel as the main window builds it, once, as the program does: navigation tree beside a folder tab
	@BeforeAll
	static void openExplorer() {
		System.setProperty("user.home", home.toString());
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// The shell is registered with the configurer before CompositeWC is built inside it, and
		// the panel is then stored as activeWC.
		FileFreakConfigurer.getInstance().setShell(shell);
		FileFreakConfigurer.getInstance().activeWC = new CompositeWC(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
	}

	@AfterAll
	static void closeExplorer() {
		shell.dispose();
	}

	@Test
	void treeShowsDisksAndLibraries() {
		// The single root node; Disks and Libraries are looked up by text beneath it.
		TreeItem root = tree().getItem(0);

		assertTrue(child(root, "Disks").getItemCount() > 0);
		assertNotNull(child(child(root, "Libraries"), "File Types"));
	}

	@Test
	void clickOnHomeOpensHomeFolderInExplorerView() {
		click(child(child(child(tree().getItem(0), "Libraries"), "Computer"), "Home"));

		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		// Polled while events are dispatched, since the click's result may only appear after later
		// events; the open folder must equal user.home, which is the temporary folder.
		waitFor(() -> view.getGrid().getOpenFolder() != null
				&& System.getProperty("user.home").equals(view.getGrid().getOpenFolder().getPath()));
	}

	// the folder icon is part of the item: a click on it opens the folder as well
	@Test
	void clickOnFolderIconOpensTheFolder() {
		TreeItem disks = child(tree().getItem(0), "Disks");
		// Expands Disks and then its first disk, so the first folder of that disk exists as an
		// item; the folder's path comes from the item's data.
		disks.setExpanded(true);
		disks.getItem(0).setExpanded(true);
		TreeItem folder = disks.getItem(0).getItem(0);
		String path = ((LestFileAdapter) ((LestTreeItemData) folder.getData()).itemData).getPath();
		// Waits until the item reports a non-empty icon area before clicking inside it.
		waitFor(() -> folder.getImageBounds(0).width > 0);
		Rectangle icon = folder.getImageBounds(0);
		// Clicks at the icon centre: an icon at x 20 with width 16 is clicked at x 28.
		click(folder, icon.x + icon.width / 2, icon.y + icon.height / 2);

		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		waitFor(() -> view.getGrid().getOpenFolder() != null && path.equals(view.getGrid().getOpenFolder().getPath()));
	}

	@Test
	void enterWithNothingSelectedIsIgnored() {
		tree().deselectAll();
		Event enter = new Event();
		enter.keyCode = SWT.CR;
		// The test passes as long as handling Enter with an empty selection throws nothing.
		tree().notifyListeners(SWT.KeyDown, enter);
	}

	@Test
	void clickOnImagesListsIndexedImage() throws Exception {
		// A one-byte file; the check relies only on its .jpg name and on the index entry inserted
		// next.
		Path image = Files.write(home.resolve("beach.jpg"), new byte[] { 1 });
		LestEntityDb.getInstance().insertEntity(LestFile.getInstance().getLestFileForPath(image, true));

		click(child(child(child(tree().getItem(0), "Libraries"), "File Types"), "Images"));

		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		// The grid may still be null right after the click, so it is checked first.
		waitFor(() -> view.getGrid() != null && lists(view.getGrid().getAllObjects(), image.toString()));
	}

	public static Tree tree() {
		// The first Tree found depth-first under the active tree view.
		return find((Composite) FileFreakConfigurer.getInstance().activeTreeView);
	}

	private static Tree find(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Tree) {
				return (Tree) c;
			}
			if (c instanceof Composite && find((Composite) c) != null) {
				return find((Composite) c);
			}
		}
		return null;
	}

	public static TreeItem child(TreeItem parent, String text) {
		for (TreeItem ti : parent.getItems()) {
			if (ti.getText().equals(text)) {
				return ti;
			}
		}
		// Names the missing node and its parent, so a failed walk through the tree shows where it
		// stopped.
		throw new AssertionError("no node " + text + " under " + parent.getText());
	}

	// a left click as SWT delivers it: select, press, release
	public static void click(TreeItem item) {
		click(item, 0, 0);
	}

	/**
	 * The item is selected first, and only MouseDown carries the coordinates.
	 */
	private static void click(TreeItem item, int x, int y) {
		Tree tree = item.getParent();
		tree.setSelection(item);
		Event down = new Event();
		down.button = 1;
		down.x = x;
		down.y = y;
		tree.notifyListeners(SWT.MouseDown, down);
		Event up = new Event();
		up.button = 1;
		tree.notifyListeners(SWT.MouseUp, up);
	}

	private static boolean lists(List<LestFileAdapter> files, String path) {
		for (LestFileAdapter lfa : files) {
			if (path.equals(lfa.getPath())) {
				return true;
			}
		}
		return false;
	}

	public static void waitFor(BooleanSupplier condition) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			// Fails after ten seconds if the condition still doesn't hold.
			assertTrue(System.currentTimeMillis() < end, "timed out");
			// Sleeps 20 ms only when no event was waiting, so pending events are handled without
			// delay.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and keeps polling until the condition holds or
					// the deadline passes.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

}
