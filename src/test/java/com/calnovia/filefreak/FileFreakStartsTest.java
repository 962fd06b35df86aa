/*
 * Starts each window as the program does and drives it through its widgets while it runs.
 * whileOpen schedules a poll on the UI timer, then calls the window's blocking open(). Once the
 * shell has been visible for three polls, the test steps run inside that event loop and the shell
 * is disposed, which ends open(). The helpers find tool items by tooltip, menu items and buttons
 * by text, and other controls by type, then fire synthetic SWT events at them. State lives in the
 * FileFreakConfigurer singleton and in the index under a temporary home that all tests share, so a
 * test that changes a shared list undoes the change in finally.
 */
package com.calnovia.filefreak;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.component.FolderUniqueComponent;
import com.calnovia.filefreak.component.SearchCriteriaComponent;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestJsonUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The three starts: the main window, the agent search window and the back-worker console, each
 * run through its own open() and event loop as main() runs it.
 */
public class FileFreakStartsTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		// Set once, before any test starts a window, so paths built from user.home point into the
		// temporary folder.
		System.setProperty("user.home", home.toString());
	}

	@Test
	void mainWindowSwitchesBetweenItsThreeViews() {
		FileFreakApplication app = new FileFreakApplication();
		List<String> shown = new ArrayList<String>();
		// The shell comes through a Supplier that is read on every poll, so a field that is still
		// null here is seen once the window sets it.
		whileOpen(() -> app.shlFileFalcon, () -> {
			assertEquals("Application", app.shlFileFalcon.getMenuBar().getItem(0).getText());
			tool(app, "Explore").notifyListeners(SWT.Selection, new Event());
			shown.add(topView());
			tool(app, "Search").notifyListeners(SWT.Selection, new Event());
			shown.add(topView());
			tool(app, "Two Sides").notifyListeners(SWT.Selection, new Event());
			shown.add(topView());
			menu(app, "View", "Tree Explorer").notifyListeners(SWT.Selection, new Event());
			shown.add(topView());
		}, app::open);

		// Each entry is whichever of the three composites was visible after one action; the last
		// action, the View menu item, returns to the explorer.
		assertEquals(List.of("Explorer", "Search", "Two Sides", "Explorer"), shown);
	}

	@Test
	void explorerTabIsRestoredAfterExitAndNewStart(@TempDir Path folder) throws Exception {
		String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
		// Both files are removed so the first start begins with no saved tabs and no saved
		// desktop.
		Files.deleteIfExists(Paths.get(appFolder, "FFAppConfig.json"));
		Files.deleteIfExists(Paths.get(appFolder, "virtualDesktop.json"));
		List<String> names = List.of("One", "Two", "Three");
		for (String name : names) {
			Files.createDirectory(folder.resolve(name));
		}
		FileFreakApplication first = new FileFreakApplication();
		List<String> atExit = new ArrayList<String>();
		whileOpen(() -> first.shlFileFalcon, () -> {
			tool(first, "Explore").notifyListeners(SWT.Selection, new Event());
			// what the file list's "Open folder in new tab" runs
			for (String name : names) {
				first.executeToolbarAction(folder.resolve(name).toString());
			}
			// Index 2 is "Two": the explorer starts with one tab, and the three new ones follow
			// it.
			FileFreakConfigurer.getInstance().activeWC.tabFolderFilesView.setSelection(2);
			first.shlFileFalcon.setSize(600, 400);
			// atExit ends as [first tab, One, Two, Three, size], which is four tabs and then the
			// window size.
			atExit.addAll(explorerTabs());
			atExit.add(first.shlFileFalcon.getSize().toString());
			// what Application > Exit runs before System.exit
			first.shellCloseAction();
		}, first::open);
		assertTrue(Files.exists(Paths.get(appFolder, "virtualDesktop.json")));
		// Removed after the first exit, so the second start must restore a tab whose folder no
		// longer exists.
		Files.delete(folder.resolve("Three"));

		// a new start reads the configuration as the configurer does
		FileFreakConfigurer.getInstance().configParamDb = new LestJsonUtil()
				.ReadConfigParams(appFolder + "/FFAppConfig.json");
		FileFreakApplication second = new FileFreakApplication();
		List<String> restored = new ArrayList<String>();
		// These are arrays because the lambda can't assign to local variables.
		String[] view = new String[2];
		whileOpen(() -> second.shlFileFalcon, () -> {
			view[0] = topView();
			view[1] = FileFreakConfigurer.getInstance().activeFolderView.tabName;
			restored.addAll(explorerTabs());
			restored.add(second.shlFileFalcon.getSize().toString());
			// Documents, missing in this home, picked in the left side's disk combo
			CCombo disks = find(FileFreakConfigurer.getInstance().activeTC.tabFolderLeft, CCombo.class);
			disks.notifyListeners(SWT.MouseDown, new Event());
			disks.select(disks.indexOf("Documents"));
			disks.notifyListeners(SWT.Selection, new Event());
			second.shellCloseAction();
		}, second::open);
		FFConfigParamDb saved = new LestJsonUtil().ReadConfigParams(appFolder + "/FFAppConfig.json");

		assertTrue(atExit.contains("Two=" + folder.resolve("Two")));
		// Three's folder is gone, so it opens the first root
		atExit.set(3, "Three=" + LestFile.getInstance().getRootDirectories().get(0).getPath());
		// Same tab names and folders in the same order, and the same 600x400 size, as before the
		// exit.
		assertEquals(atExit, restored);
		// The tab selected before the exit, Two, is the active folder view again after the
		// restart.
		assertEquals(List.of("Explorer", "Two"), List.of(view));
		// At the second exit, four entries are saved in openTabTreeFolder, matching the four
		// restored explorer tabs, and one is saved in openTabLeftSide.
		assertEquals(List.of(4, 1), List.of(saved.openTabTreeFolder.size(), saved.openTabLeftSide.size()));
	}

	@Test
	void agentSearchFindsIndexedFileByName() throws Exception {
		Path file = indexed("quokka_agent.txt");
		// The second indexed file shows that only the matching name is listed, not every indexed
		// file.
		indexed("wombat_agent.txt");
		FileFreakAgent agent = new FileFreakAgent();
		List<String> found = new ArrayList<String>();
		whileOpen(() -> agent.shlFileFalconAgent, () -> {
			// The agent window's first Text is its search field; Enter runs the search, and the
			// grid is read right after.
			enter(find(agent.shlFileFalconAgent, Text.class), "quokka_agent");
			for (LestFileAdapter lfa : FileFreakConfigurer.getInstance().activeAgentSearchView.getGrid()
					.getAllObjects()) {
				found.add(lfa.getPath());
			}
		}, agent::open);

		assertEquals(List.of(file.toString()), found);
	}

	@Test
	void pathBarKeepsFolderWhenTypedFolderIsMissing() {
		FileFreakApplication app = new FileFreakApplication();
		String[] shown = new String[2];
		whileOpen(() -> app.shlFileFalcon, () -> {
			tool(app, "Explore").notifyListeners(SWT.Selection, new Event());
			FileFreakConfigurer c = FileFreakConfigurer.getInstance();
			// componentFolderMap, keyed by the selected tab's data, gives that tab's explorer
			// component; its first Text in depth-first order is the path bar.
			Text path = find(c.componentFolderMap.get(c.activeWC.tabFolderFilesView.getSelection().getData()), Text.class);
			shown[0] = path.getText();
			// A folder that doesn't exist, typed in and confirmed with Enter.
			enter(path, home.resolve("no such folder").toString());
			// what a click on the file list sends the path bar
			path.notifyListeners(SWT.FocusOut, new Event());
			shown[1] = path.getText();
		}, app::open);

		// The path bar must show the same text as before the missing folder was typed.
		assertEquals(shown[0], shown[1]);
	}

	// with File Name, Tags and Description unticked the search mode falls back to names
	@Test
	void searchModeWithNoFieldTickedSearchesNames() throws Exception {
		Path kiwi = indexed("kiwi_mode.txt");
		indexed("plum_mode.txt");
		FileFreakApplication app = new FileFreakApplication();
		List<String> found = new ArrayList<String>();
		whileOpen(() -> app.shlFileFalcon, () -> {
			tool(app, "Search").notifyListeners(SWT.Selection, new Event());
			SearchCriteriaComponent criteria = find(FileFreakConfigurer.getInstance().activeGC, SearchCriteriaComponent.class);
			for (String box : List.of("File Name", "Tags", "Description")) {
				// setSelection sends no Selection event, so only the boxes' checked state changes.
				button(criteria, box).setSelection(false);
			}
			enter(find(criteria, Text.class), "kiwi");
			for (LestFileAdapter lfa : FileFreakConfigurer.getInstance().activeSearchView.getGrid().getAllObjects()) {
				found.add(lfa.getPath());
			}
		}, app::open);

		// Only kiwi's file is listed, so with no box ticked the text was still matched against
		// file names.
		assertEquals(List.of(kiwi.toString()), found);
	}

	@Test
	void backWorkerScansConfiguredFolder(@TempDir Path folder) throws Exception {
		Path file = Files.write(folder.resolve("scanned.txt"), new byte[] { 1 });
		FolderScanData fsd = new FolderScanData();
		fsd.folderPath = folder.toString();
		fsd.scanAll = true;
		fsd.faceDetectionEnabled = false;
		// This is the configurer's own list, so the worker sees the new entry; the finally block
		// below removes it again so later tests don't scan this folder.
		List<FolderScanData> scanList = FileFreakConfigurer.getInstance().configParamDb.folderScanList;
		scanList.add(fsd);
		FileFreakBackWorker worker = new FileFreakBackWorker();
		try {
			whileOpen(() -> worker.shell, () -> {
				button(worker.shell, "Start scan").notifyListeners(SWT.Selection, new Event());
				// waitFor dispatches events itself, nested inside open()'s loop, until
				// lastFullScan is set, and it fails after ten seconds.
				waitFor(() -> fsd.lastFullScan > 0);
				// The leading space is part of that button's text, which button() matches exactly.
				button(worker.shell, " Stop scan").notifyListeners(SWT.Selection, new Event());
			}, worker::open);
		} finally {
			scanList.remove(fsd);
		}

		// After the scan, the file is in the index under its full path.
		assertNotNull(LestEntityDb.getInstance().getEntity(file.toString(), LestFileAdapter.class));
	}

	// open() runs the event loop until its shell is disposed; the steps run from that loop once
	// the shell has shown for a while (Shell.open dispatches events itself), then it is disposed
	private static void whileOpen(Supplier<Shell> shell, Runnable steps, Runnable open) {
		Display display = Display.getDefault();
		// Counts consecutive polls that see the shell visible; it is an array so the lambda can
		// change it.
		int[] shown = new int[1];
		// Holds the poll so it can schedule itself again.
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			Shell s = shell.get();
			// Any poll that sees no shell, a disposed shell or a hidden shell resets the count to
			// 0.
			shown[0] = s == null || s.isDisposed() || !s.isVisible() ? 0 : shown[0] + 1;
			// The steps run on the third visible poll in a row, about 300 ms after the shell was
			// first seen visible.
			if (shown[0] < 3) {
				display.timerExec(100, poll[0]);
				return;
			}
			try {
				steps.run();
			} finally {
				// Disposed in finally, so open() can return even when a step throws.
				s.dispose();
			}
		};
		// Scheduled before open() because open() doesn't return until the shell is disposed.
		display.timerExec(100, poll[0]);
		open.run();
	}

	// a file in the home folder, in the index
	private static Path indexed(String name) throws Exception {
		Path file = Files.write(home.resolve(name), new byte[] { 1 });
		// The file is indexed by inserting the adapter built for its path into the entity db.
		LestEntityDb.getInstance().insertEntity(LestFile.getInstance().getLestFileForPath(file, true));
		return file;
	}

	// types the text into the field and presses Enter
	private static void enter(Text field, String text) {
		field.setText(text);
		Event enter = new Event();
		// Only KeyDown with keyCode CR is sent; no KeyUp or traverse event follows.
		enter.keyCode = SWT.CR;
		field.notifyListeners(SWT.KeyDown, enter);
	}

	// "name=folder" of each explorer tab
	private static List<String> explorerTabs() {
		List<String> tabs = new ArrayList<String>();
		for (CTabItem tab : FileFreakConfigurer.getInstance().activeWC.tabFolderFilesView.getItems()) {
			tabs.add(tab.getText() + "=" + FileFreakConfigurer.getInstance().componentFolderMap.get(tab.getData())
					.getOpenFolder().getPath());
		}
		return tabs;
	}

	private static String topView() {
		FileFreakConfigurer c = FileFreakConfigurer.getInstance();
		// Checked in this order, giving "none" when none of the three is visible.
		return c.activeTC.isVisible() ? "Two Sides" : c.activeWC.isVisible() ? "Explorer"
				: c.activeGC.isVisible() ? "Search" : "none";
	}

	private static ToolItem tool(FileFreakApplication app, String tip) {
		for (ToolItem item : find(app.shlFileFalcon, ToolBar.class).getItems()) {
			if (tip.equals(item.getToolTipText())) {
				return item;
			}
		}
		// A missing tool fails the test and names the tooltip that was looked for.
		throw new AssertionError("no tool " + tip);
	}

	private static MenuItem menu(FileFreakApplication app, String menu, String text) {
		for (MenuItem bar : app.shlFileFalcon.getMenuBar().getItems()) {
			if (bar.getText().equals(menu)) {
				for (MenuItem item : bar.getMenu().getItems()) {
					if (text.equals(item.getText())) {
						return item;
					}
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			// Searches depth-first by exact text, and the first match wins; it returns null when
			// no button has that text.
			if (c instanceof Button && ((Button) c).getText().equals(text)) {
				return (Button) c;
			}
			Button inner = c instanceof Composite ? button((Composite) c, text) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static <T extends Control> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			// Depth-first: a child composite that holds a match is searched again, and its first
			// match is returned.
			if (c instanceof Composite && find((Composite) c, type) != null) {
				return find((Composite) c, type);
			}
		}
		return null;
	}

}
