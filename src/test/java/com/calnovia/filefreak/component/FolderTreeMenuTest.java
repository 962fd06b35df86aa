/*
 * Drives the explorer's folder tree through its context menus, clicks and double-clicks, then
 * checks the entity database, the saved desktop file and the tree nodes that result. Each test
 * builds the explorer in a fresh shell via openExplorer, stores its fixtures with indexFile or
 * direct inserts, and fires SWT events straight at widgets instead of using real input. Dialogs
 * that a menu action opens are answered by runnables that answerDialog or answerNativeDialog queue
 * before the action fires; these retry until the dialog is visible or ten seconds pass. user.home
 * points at one temporary folder for the whole class, and settle drains pending UI work around
 * each test.
 */
package com.calnovia.filefreak.component;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.child;
import static com.calnovia.filefreak.component.FolderTreeComponentTest.click;
import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.CompositeWC;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestCategory;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.internal.Converter;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FolderTreeMenuTest {

	/**
	 * Static, so it is shared by every test of the class: files written by indexFile in one test
	 * are still there for later tests.
	 */
	@TempDir
	static Path home;

	/**
	 * Set by openExplorer and disposed after each test; it stays null when a test fails before
	 * opening the explorer.
	 */
	private Shell shell;

	@BeforeAll
	static void setHome() {
		// Set once, before any test opens the explorer, so code that reads user.home during the
		// tests sees the temporary folder.
		System.setProperty("user.home", home.toString());
	}

	@AfterEach
	void closeExplorer() {
		// Drains pending events first, so queued updates run while the shell still exists rather
		// than against disposed widgets.
		settle();
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	void categoryMenuOffersAddRenameDeleteAndAddStoresChildCategory() {
		// A top-level category (parent id 0), inserted before the explorer opens so that the tree
		// can list it.
		LestCategory photos = new LestCategory();
		photos.setParentId(0);
		photos.setName("Photos");
		LestEntityDb.getInstance().insertEntity(photos);
		TreeItem root = openExplorer();

		Menu menu = showMenu(child(child(child(root, "Libraries"), "Categories"), "Photos"));

		// The exact order of the three items is part of the check.
		assertEquals(Arrays.asList("Add new", "Rename", "Delete"), texts(menu));
		// Queued before the menu action fires, so it is already pending when the action's dialog
		// opens; it types Trips and presses OK.
		answerDialog("File Action Dialog", "Trips");
		select(menu, "Add new");
		boolean stored = false;
		// Any stored category named Trips whose parent id equals the id Photos holds counts; the
		// loop does not stop at the first match.
		for (Object o : LestEntityDb.getInstance().getAllEntities(LestCategory.class)) {
			LestCategory lc = (LestCategory) o;
			stored |= "Trips".equals(lc.getName()) && lc.getParentId() == photos.getId();
		}
		assertTrue(stored);
	}

	@Test
	void newOnVirtualDesktopsSavesDesktop() throws Exception {
		TreeItem root = openExplorer();

		Menu menu = showMenu(child(root, "Virtual Desktops"));
		answerDialog("Virtual Desktop Dialog", "Work desk");
		select(menu, "New Virtual Desktop");

		// The returned item is discarded; finding the new node under Virtual Desktops is the
		// check.
		child(child(root, "Virtual Desktops"), "Work desk");
		// virtualDesktop.json in the folder the native support reports; the check is a plain
		// substring match, so it relies on the JSON having no space around the colon.
		Path saved = Paths.get(FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder(), "virtualDesktop.json");
		assertTrue(new String(Files.readAllBytes(saved)).contains("\"vdeskName\":\"Work desk\""));
	}

	// a restored backup brings back the desktops it holds, the tree lists them and the program goes on
	@Test
	void restoreOfBackupListsRestoredDesktops() {
		TreeItem root = openExplorer();
		// Saves Kept desk, backs it up under the name before, then adds Later desk after the
		// backup, so a restore must drop Later desk and keep Kept desk.
		answerDialog("Virtual Desktop Dialog", "Kept desk");
		select(showMenu(child(root, "Virtual Desktops")), "New Virtual Desktop");
		answerDialog("File Action Dialog", "before");
		select(showMenu(child(root, "Virtual Desktops")), "Backup virtual desktop");
		answerDialog("Virtual Desktop Dialog", "Later desk");
		select(showMenu(child(root, "Virtual Desktops")), "New Virtual Desktop");

		Display display = Display.getDefault();
		// Queued before the Restore menu item fires and run once when the event loop next
		// dispatches; it takes the newest shell as the restore window, picks the first backup row,
		// arms an OK answer for the GTK message box, and presses Restore, then Close.
		display.asyncExec(() -> {
			Shell restore = display.getShells()[display.getShells().length - 1];
			firstOf(restore, Table.class).select(0);
			// Armed before Restore is pressed, so its 300 ms timer is already polling when the
			// message box appears.
			answerNativeDialog("GtkMessageDialog", SWT.OK, null);
			button(restore, "Restore").notifyListeners(SWT.Selection, new Event());
			button(restore, "Close").notifyListeners(SWT.Selection, new Event());
		});
		select(showMenu(child(root, "Virtual Desktops")), "Restore virtual desktop");
		// Lets the tree apply the updates the restore queued before its nodes are read.
		settle();

		List<String> desks = new ArrayList<String>();
		for (TreeItem ti : child(root, "Virtual Desktops").getItems()) {
			desks.add(ti.getText());
		}
		assertTrue(desks.contains("Kept desk") && !desks.contains("Later desk"), desks.toString());
	}

	@Test
	void clickOnTagListsFilesWithThatTag() throws Exception {
		// Both files are indexed before the explorer opens; only sea.jpg carries the tag seaside.
		String tagged = indexFile("sea.jpg", "seaside");
		String other = indexFile("notes.txt", "work");
		TreeItem root = openExplorer();

		click(child(child(child(root, "Libraries"), "Tags"), "seaside"));

		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		// The grid fills asynchronously, so the test polls for the tagged file before checking
		// that the other file is absent.
		waitFor(() -> view.getGrid() != null && paths(view.getGrid().getAllObjects()).contains(tagged));
		assertFalse(paths(view.getGrid().getAllObjects()).contains(other));
	}

	// delete on a tag strips it from a file that has another tag too, and the tree drops it
	@Test
	void deleteOnTagRemovesItFromFileWithTwoTags() throws Exception {
		// Splitting on the comma gives the tag list [harbour, boats].
		String file = indexFile("pier.jpg", "harbour,boats");
		TreeItem root = openExplorer();
		TreeItem tags = child(child(root, "Libraries"), "Tags");

		Menu menu = showMenu(child(tags, "harbour"));
		// The dialog is answered with the tag's own name.
		answerDialog("File Action Dialog", "harbour");
		select(menu, "Delete");

		LestFileAdapterFull stored = (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(file, LestFileAdapterFull.class);
		// The entity is read back from the database by its path; only boats may remain.
		assertEquals(Arrays.asList("boats"), stored.getTagList());
		for (TreeItem item : tags.getItems()) {
			assertFalse(item.getText().equals("harbour"));
		}
	}

	// a tag under a file type lists only files of that type
	@Test
	void clickOnTagUnderFileTypeListsOnlyThatType() throws Exception {
		// Both files carry the tag green; only hill.jpg has an image extension.
		String image = indexFile("hill.jpg", "green");
		String text = indexFile("green.txt", "green");
		TreeItem root = openExplorer();

		click(child(child(child(child(child(root, "Libraries"), "File Types"), "Images"), "Tags"), "green"));

		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		waitFor(() -> view.getGrid() != null && paths(view.getGrid().getAllObjects()).contains(image));
		assertFalse(paths(view.getGrid().getAllObjects()).contains(text));
	}

	// double-click on Archives > Tags rebuilds its tags from the archive files
	@Test
	void doubleClickOnArchiveTagsListsArchiveTags() throws Exception {
		indexFile("backup.zip", "yearly");
		TreeItem root = openExplorer();
		TreeItem tags = child(child(child(child(root, "Libraries"), "File Types"), "Archives"), "Tags");

		// The event carries no item or position, so Tags is made the tree's selection before the
		// double-click is sent.
		tags.getParent().setSelection(tags);
		tags.getParent().notifyListeners(SWT.MouseDoubleClick, new Event());

		// Finding yearly under Tags is the check.
		child(tags, "yearly");
	}

	// a category of an image shows under Images > Categories even when an image tag has its name
	@Test
	void categoryNamedLikeTagShowsUnderFileType() throws Exception {
		LestCategory sunset = new LestCategory();
		sunset.setParentId(0);
		sunset.setName("sunset");
		LestEntityDb.getInstance().insertEntity(sunset);
		// The image carries a tag and a category that are both named sunset.
		indexFile("dusk.jpg", "sunset", sunset);
		TreeItem root = openExplorer();

		child(child(child(child(child(root, "Libraries"), "File Types"), "Images"), "Categories"), "sunset");
	}

	// the explorer panel as the main window builds it
	private TreeItem openExplorer() {
		// Flushes what earlier tests left queued before a new shell is made.
		settle();
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		FileFreakConfigurer.getInstance().setShell(shell);
		// Building CompositeWC in the registered shell creates the explorer panel; activeTreeView
		// is read from the configurer only afterwards.
		FileFreakConfigurer.getInstance().activeWC = new CompositeWC(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
		// The first Tree found depth-first inside the tree view; its first top item is the root
		// the tests navigate from.
		return find((Composite) FileFreakConfigurer.getInstance().activeTreeView).getItem(0);
	}

	private static String indexFile(String name, String tag, LestCategory... categories) throws Exception {
		// A one-byte file in the temporary home; a file with the same name is overwritten.
		Path file = Files.write(home.resolve(name), new byte[] { 1 });
		LestFileAdapterFull lfaf = new LestFileAdapterFull(LestFile.getInstance().getLestFileForPath(file, false));
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size; for example,
		// harbour,boats becomes [harbour, boats].
		lfaf.setTagList(new ArrayList<String>(Arrays.asList(tag.split(","))));
		for (LestCategory lc : categories) {
			lfaf.addCategory(lc);
		}
		LestEntityDb.getInstance().insertEntity(lfaf);
		// The path string is what the tests compare with grid entries and use as the database key.
		return file.toString();
	}

	// a right-click as SWT delivers it: select the node, the menu shows
	private static Menu showMenu(TreeItem item) {
		item.getParent().setSelection(item);
		Menu menu = item.getParent().getMenu();
		// Only the Show listeners run; the menu never becomes visible, so select fires its items
		// directly.
		menu.notifyListeners(SWT.Show, new Event());
		return menu;
	}

	private static void select(Menu menu, String text) {
		// Takes the first item whose text matches exactly; a missing item fails the test instead
		// of doing nothing.
		for (MenuItem mi : menu.getItems()) {
			if (mi.getText().equals(text)) {
				mi.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static List<String> texts(Menu menu) {
		List<String> res = new ArrayList<String>();
		for (MenuItem mi : menu.getItems()) {
			res.add(mi.getText());
		}
		return res;
	}

	// types the answer into the dialog's first text field and presses OK, once the dialog is up
	private static void answerDialog(String title, String answer) {
		Display display = Display.getDefault();
		// Retry deadline: after ten seconds the runnable stops re-posting itself and the dialog
		// stays open.
		long end = System.currentTimeMillis() + 10000;
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					// Only a visible shell with that exact title is answered; hidden shells with
					// the same title are skipped.
					if (title.equals(s.getText()) && s.isVisible()) {
						firstOf(s, Text.class).setText(answer);
						for (Control c : all(s)) {
							if (c instanceof Button && "OK".equals(((Button) c).getText())) {
								c.notifyListeners(SWT.Selection, new Event());
								return;
							}
						}
					}
				}
				if (System.currentTimeMillis() < end) {
					// Re-posts itself, so the search runs again on each later pass of the event
					// loop until the dialog shows or the deadline passes.
					display.asyncExec(this);
				}
			}
		});
	}

	/**
	 * Answers the GTK dialog of that type (GtkMessageDialog, GtkFileChooserDialog) once it shows,
	 * as its button with that response would; a file chooser is first pointed at folderUri.
	 */
	public static void answerNativeDialog(String type, int response, String folderUri) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + 10000;
		// Uses a timer rather than an asyncExec re-post, so the check runs about every 300 ms
		// until the ten-second deadline.
		display.timerExec(300, new Runnable() {
			public void run() {
				// Walks GTK's own list of top-level windows, because a native dialog is not an SWT
				// shell.
				for (long l = GTK.gtk_window_list_toplevels(); l != 0; l = OS.g_list_next(l)) {
					long w = OS.g_list_data(l);
					// Matches on the GObject type name, for example GtkMessageDialog, and only
					// when the window is visible.
					if (type.equals(Converter.cCharPtrToJavaString(OS.G_OBJECT_TYPE_NAME(w), false)) && GTK.gtk_widget_get_visible(w)) {
						if (folderUri != null) {
							GTK3.gtk_file_chooser_set_current_folder_uri(w, Converter.javaStringToCString(folderUri));
						}
						OS.g_signal_emit_by_name(w, Converter.javaStringToCString("response"), response);
						return;
					}
				}
				if (System.currentTimeMillis() < end) {
					display.timerExec(300, this);
				}
			}
		});
	}

	private static Button button(Composite parent, String text) {
		for (Control c : all(parent)) {
			if (c instanceof Button && text.equals(((Button) c).getText())) {
				return (Button) c;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Returns null when no control of that type exists; otherwise it returns the first match in
	 * the depth-first order of all.
	 */
	private static <T> T firstOf(Composite parent, Class<T> type) {
		for (Control c : all(parent)) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	/**
	 * Depth-first: each control is listed before its own descendants.
	 */
	private static List<Control> all(Composite parent) {
		List<Control> res = new ArrayList<Control>();
		for (Control c : parent.getChildren()) {
			res.add(c);
			if (c instanceof Composite) {
				res.addAll(all((Composite) c));
			}
		}
		return res;
	}

	private static Tree find(Composite parent) {
		return firstOf(parent, Tree.class);
	}

	private static List<String> paths(List<LestFileAdapter> files) {
		List<String> res = new ArrayList<String>();
		for (LestFileAdapter lfa : files) {
			res.add(lfa.getPath());
		}
		return res;
	}

	// runs what is pending; updates left by windows of earlier test classes fail on their disposed widgets
	private static void settle() {
		Display display = Display.getDefault();
		boolean more = true;
		while (more) {
			try {
				// readAndDispatch returns false once nothing is left to dispatch; an SWTException
				// from a stale update counts as work done, so the loop keeps draining.
				more = display.readAndDispatch();
			} catch (SWTException e) {
				more = true;
			}
		}
	}

}
