/*
 * Runs file actions through the FileActionCoordinator singleton with real SWT dialogs on the
 * default display. Each UI test calls pressWhenShown before the blocking complete... call, so a
 * polling timer finds the dialog's button inside that dialog's event loop and presses it. setUp
 * redirects user.home and gives the configurer and the coordinator one shared, never-opened shell.
 * The search tests either run the dialog's FileSearchWorker directly on the test thread, or open
 * the dialog and send a synthetic Enter key. Either way, results are collected by overriding
 * updateResult.
 */
package com.calnovia.filefreak.filemng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.control.IUpdateInterface;
import com.calnovia.filefreak.dialog.EFileOption;
import com.calnovia.filefreak.dialog.FileActionSearchDialog;
import com.calnovia.filefreak.dialog.FileActionSearchMetaDialog;
import com.calnovia.filefreak.dialog.IProgressUpdate;
import com.calnovia.filefreak.lestdb.LestCriteria;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File actions as the grid's keys start them: the coordinator opens its dialogs, and the tests
 * press their buttons as a user would.
 */
class FileActionCoordinatorTest {

	static Display display;
	/** A view that ignores the refresh calls the actions make. */
	static IUpdateInterface view = (IUpdateInterface) Proxy.newProxyInstance(IUpdateInterface.class.getClassLoader(),
			new Class<?>[] { IUpdateInterface.class }, (p, m, a) -> null);
	/**
	 * A fresh temporary folder is created for each test, so the actions never see files from
	 * another test.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void setUp(@TempDir Path home) {
		System.setProperty("user.home", home.toString());
		display = Display.getDefault();
		Shell shell = new Shell(display);
		FileFreakConfigurer.getInstance().setShell(shell);
		// Assigned directly, so the coordinator's dialogs open on the same shell that the
		// configurer uses.
		FileActionCoordinator.getInstance().shell = shell;
	}

	static LestFileAdapter lfa(Path path) {
		return LestFile.getInstance().getLestFileForPath(path, true);
	}

	/**
	 * Depth-first search that returns the first control of the given type whose button text equals
	 * label; a null label matches any control of that type. A non-null label may only be used with
	 * Button types, because the text is read through a Button cast.
	 */
	static Control find(Composite parent, Class<?> type, String label) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (label == null || label.equals(((Button) c).getText())))
				return c;
			if (c instanceof Composite) {
				Control found = find((Composite) c, type, label);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Once a dialog shows the button, types text into its field (if given) and presses it. */
	static void pressWhenShown(String label, String text) {
		// Polls every 100 ms and reschedules itself until some visible shell holds the button;
		// each press needs its own call.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					// Invisible shells are skipped, so the shared hidden shell from setUp is never
					// searched.
					Button b = s.isVisible() ? (Button) find(s, Button.class, label) : null;
					if (b != null) {
						// run from the dialog's own event loop, once Shell.open has returned
						display.asyncExec(() -> {
							// The first Text found in that dialog takes the typed text before the
							// button is pressed.
							if (text != null)
								((Text) find(s, Text.class, null)).setText(text);
							b.notifyListeners(SWT.Selection, new Event());
						});
						// Stops polling after the first press.
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	@Test
	void newFolderCreatesTheTypedName() {
		// Queued before the call because completeNewFolderAction blocks in the dialog until it is
		// closed.
		pressWhenShown("OK", "Reports");
		FileActionCoordinator.getInstance().completeNewFolderAction(lfa(dir), "New Folder", view);
		assertTrue(Files.isDirectory(dir.resolve("Reports")));
	}

	@Test
	void copyCountsTheTotalAndCopiesTheTree() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(src.resolve("a.txt"), "hello");
		Files.writeString(dir.resolve("src/b.txt"), "world!");
		Path dest = Files.createDirectory(dir.resolve("dest"));
		List<String> labels = new ArrayList<String>();
		// Labels are read as they are disposed, so the list holds each label's last text after the
		// progress dialog closes.
		Listener keepLabels = e -> {
			if (e.widget instanceof Label)
				labels.add(((Label) e.widget).getText());
		};
		display.addFilter(SWT.Dispose, keepLabels);
		pressWhenShown("Copy", null);
		FileActionCoordinator.getInstance().completePasteActionCustom(List.of(lfa(dir.resolve("src"))), lfa(dest),
				EFileAction.ACTION_COPY, view);
		display.removeFilter(SWT.Dispose, keepLabels);
		assertEquals("hello", Files.readString(dest.resolve("src/sub/a.txt")));
		assertEquals("world!", Files.readString(dest.resolve("src/b.txt")));
		// the progress dialog closes showing the files and bytes that LestVisitCount counted
		assertTrue(labels.contains("2 / 2"), labels.toString());
		// 11 bytes is "hello" (5) plus "world!" (6), and 2 / 2 counts a.txt and b.txt.
		assertTrue(labels.contains("11 / 11"), labels.toString());
	}

	@Test
	void moveLeavesNothingBehind() throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "hello");
		Path dest = Files.createDirectory(dir.resolve("dest"));
		pressWhenShown("Move", null);
		FileActionCoordinator.getInstance().completePasteActionCustom(List.of(lfa(file)), lfa(dest),
				EFileAction.ACTION_CUT, view);
		assertFalse(Files.exists(file));
		assertEquals("hello", Files.readString(dest.resolve("a.txt")));
	}

	/** The move walk the progress dialog runs when the target folder already exists. */
	@Test
	void moveIntoAnExistingFolderOfTheSameNameMergesThem() throws Exception {
		Path src = Files.createDirectory(dir.resolve("src"));
		Files.writeString(src.resolve("a.txt"), "hello");
		Path target = Files.createDirectories(dir.resolve("dest/src"));
		Files.writeString(target.resolve("b.txt"), "world");
		IProgressUpdate progress = (IProgressUpdate) Proxy.newProxyInstance(IProgressUpdate.class.getClassLoader(),
				new Class<?>[] { IProgressUpdate.class }, (p, m, a) -> null);
		// The visitor is driven directly, with the source and an already existing target of the
		// same name.
		Files.walkFileTree(src, new LestVisitMove(src, target, progress, EFileOption.NONE));
		assertFalse(Files.exists(src));
		assertEquals("hello", Files.readString(target.resolve("a.txt")));
		assertEquals("world", Files.readString(target.resolve("b.txt")));
	}

	@Test
	void permanentDeleteRemovesTheTree() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("old/sub"));
		Files.writeString(folder.resolve("a.txt"), "hello");
		pressWhenShown("OK", null);
		FileActionCoordinator.getInstance().completeDeleteAction(List.of(lfa(dir.resolve("old"))), view);
		assertFalse(Files.exists(dir.resolve("old")));
	}

	@Test
	void permanentDeleteKeepsTheTargetOfALinkInside() throws Exception {
		Path kept = Files.writeString(Files.createDirectory(dir.resolve("kept")).resolve("a.txt"), "hello");
		Path folder = Files.createDirectory(dir.resolve("old"));
		// The link inside the deleted folder points at kept; the last assertion proves the delete
		// removed the link and did not follow it.
		Files.createSymbolicLink(folder.resolve("link"), dir.resolve("kept"));
		pressWhenShown("OK", null);
		FileActionCoordinator.getInstance().completeDeleteAction(List.of(lfa(folder)), view);
		assertFalse(Files.exists(folder));
		assertEquals("hello", Files.readString(kept));
	}

	@Test
	void permanentDeleteWithTheParentRowSelectedRemovesTheFile() throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "hello");
		pressWhenShown("OK", null);
		FileActionCoordinator.getInstance().completeDeleteAction(
				List.of(FileFreakConfigurer.getInstance().getParentRow(), lfa(file)), view);
		assertFalse(Files.exists(file));
	}

	@Test
	void renameUsesTheTypedName() throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "hello");
		pressWhenShown("OK", "b.txt");
		// completeRenameAction returns the new name typed into the dialog.
		String result = FileActionCoordinator.getInstance().completeRenameAction(lfa(file), view);
		assertEquals("b.txt", result);
		assertFalse(Files.exists(file));
		assertEquals("hello", Files.readString(dir.resolve("b.txt")));
	}

	/** The search dialog's worker, with the criteria its search panel builds; results are kept. */
	static List<String> search(Path root, String keyword, Path... more) {
		LestCriteria lc = criteria(keyword);
		String[] paths = Stream.concat(Stream.of(root), Arrays.stream(more)).map(Path::toString).toArray(String[]::new);
		List<String> found = new ArrayList<String>();
		// An anonymous subclass captures results; its initializer block stores the subclass in the
		// dialog's instance field before the worker runs.
		FileActionSearchDialog dialog = new FileActionSearchDialog(FileActionCoordinator.getInstance().shell,
				SWT.ICON_QUESTION, paths, view) {
			{
				instance = this;
			}

			@Override
			public void updateResult(List<String> foundFiles) {
				found.addAll(foundFiles);
			}

			@Override
			public void updateResult2(List<String> foundFiles) {
			}
		};
		// The worker's run is called on the test thread, so found is complete when this returns;
		// the dialog itself is never opened.
		dialog.new FileSearchWorker(paths, lc).run();
		return found;
	}

	private static LestCriteria criteria(String keyword) {
		LestCriteria lc = new LestCriteria();
		// Only the name item carries the keyword; the type, time and size items are given ALL
		// values.
		lc.addCriteriaItem("name", keyword, LestCriteria.OPERATION_LIKE);
		lc.addCriteriaItem("type", Map.of("ALL", "ALL"), LestCriteria.OPERATION_CONTAINS);
		lc.addCriteriaItem("time", "ALL", LestCriteria.OPERATION_LESS);
		lc.addCriteriaItem("size", "ALL", LestCriteria.OPERATION_LESS);
		return lc;
	}

	/** The meta search dialog opens, and a search it runs shows the progress box. */
	@Test
	void metaSearchDialogOpensAndShowsTheProgressOfItsSearch() throws Exception {
		Files.writeString(dir.resolve("report.txt"), "a");
		List<String> shown = new ArrayList<String>();
		// The Show filter records the title of every shell shown on the display while the dialog
		// is open.
		Listener onShow = e -> shown.add(e.widget instanceof Shell ? ((Shell) e.widget).getText() : "");
		display.addFilter(SWT.Show, onShow);
		FileActionSearchMetaDialog dialog = new FileActionSearchMetaDialog(FileActionCoordinator.getInstance().shell,
				SWT.NONE, new String[] { dir.toString() }, view);
		// Both timers run inside dialog.open()'s loop: the search starts at 500 ms, and at 2000 ms
		// the search dialog is closed so open() returns.
		display.timerExec(500, () -> dialog.executeSearch(criteria("report")));
		display.timerExec(2000, () -> Arrays.stream(display.getShells())
				.filter(s -> !s.isDisposed() && s.getText().equals("File Search Dialog")).forEach(Shell::close));
		dialog.open();
		display.removeFilter(SWT.Show, onShow);
		assertTrue(shown.contains("Progress Dialog"), shown.toString());
	}

	@Test
	void searchByNameFindsMatchingNames() throws Exception {
		Files.writeString(Files.createDirectory(dir.resolve("docs")).resolve("Report 2023.txt"), "budget");
		Files.writeString(dir.resolve("notes.txt"), "report");
		// "Report 2023.txt" matches "report" by name despite the case; notes.txt holds the word
		// only in its content and is not expected. Expected paths are compared in their real-path
		// form.
		assertEquals(List.of(dir.resolve("docs/Report 2023.txt").toRealPath().toString()), search(dir, "report"));
	}

	/** A walk that fails on a later root (a matching link to a deleted file) still delivers the finds. */
	@Test
	void searchDeliversTheFindsWhenAWalkFails() throws Exception {
		Path first = Files.createDirectory(dir.resolve("first"));
		Files.writeString(first.resolve("report.txt"), "a");
		Path second = Files.createDirectory(dir.resolve("second"));
		// A dangling link whose name matches the keyword is placed in the second root.
		Files.createSymbolicLink(second.resolve("old report.txt"), second.resolve("deleted.txt"));
		// The second root is passed as an extra path after first.
		assertEquals(List.of(first.resolve("report.txt").toRealPath().toString()), search(first, "report", second));
	}

	/** The search dialog as Search opens it: Search inside files ticked, the words typed, Enter. */
	@Test
	void searchByContentFindsTextInDocuments() throws Exception {
		Files.writeString(Files.createDirectory(dir.resolve("docs")).resolve("a.txt"), "Quarterly Budget\nplan");
		Files.writeString(dir.resolve("budget.txt"), "nothing here");
		// Only docs/a.txt, which holds both words in another case and order, is expected.
		// budget.txt has the word only in its name, and the .jpg contains both words.
		Files.write(dir.resolve("b.jpg"), "budget plan".getBytes());
		assertEquals(List.of(dir.resolve("docs/a.txt").toRealPath().toString()), searchInDialog("plan budget",
				shell -> ((Button) find(shell, Button.class, "Search inside files")).setSelection(true)));
	}

	/** With subdirectories unticked, ">1M" and "Year+" chosen, only old big files of the folder itself. */
	@Test
	void searchKeepsToTheFolderAndTheChosenSizeAndAge() throws Exception {
		// 1,100,000 bytes, above one megabyte whichever way a megabyte is counted.
		byte[] big = new byte[1100000];
		// Two years back is 2 × 365 × 86,400,000 = 63,072,000,000 ms; the long suffix keeps the
		// product from overflowing an int.
		FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 2 * 365 * 86400000L);
		Path wanted = Files.setLastModifiedTime(Files.write(dir.resolve("old big.bin"), big), old);
		Files.setLastModifiedTime(Files.write(dir.resolve("old small.bin"), new byte[1]), old);
		Files.write(dir.resolve("new big.bin"), big);
		// Same age and size as the wanted file, but inside sub, so it must be excluded once the
		// subdirectory option is off.
		Files.setLastModifiedTime(Files.write(Files.createDirectory(dir.resolve("sub")).resolve("old big.bin"), big), old);
		assertEquals(List.of(wanted.toRealPath().toString()), searchInDialog("bin", shell -> {
			((Button) find(shell, Button.class, "Search in subdirectories, unlimited depth")).setSelection(false);
			for (String radio : new String[] { "Year+", ">1M" }) {
				Button choice = (Button) find(shell, Button.class, radio);
				// The ALL radio is taken from the same group as the chosen one; it is deselected
				// and given a Selection event so its listener runs. After that, the radio states
				// are set so only the chosen one is selected.
				Button all = (Button) find(choice.getParent(), Button.class, "ALL");
				all.setSelection(false);
				all.notifyListeners(SWT.Selection, new Event());
				for (Control other : choice.getParent().getChildren()) {
					if (other instanceof Button) {
						((Button) other).setSelection(other == choice);
					}
				}
			}
		}));
	}

	/** Opens the search dialog on dir, lets setup set its panel, types the words and presses Enter. */
	private List<String> searchInDialog(String text, Consumer<Shell> setup) {
		String[] paths = { dir.toString() };
		List<String> found = new ArrayList<String>();
		// Results are kept only once Enter has been sent.
		boolean[] searching = new boolean[1];
		// Looks the dialog up by its title on each call; get() throws if no such shell exists.
		Supplier<Shell> shown = () -> Arrays.stream(display.getShells())
				.filter(s -> s.getText().equals("File Search Dialog")).findFirst().get();
		FileActionSearchDialog dialog = new FileActionSearchDialog(FileActionCoordinator.getInstance().shell,
				SWT.ICON_QUESTION, paths, view) {
			@Override
			public void updateResult(List<String> foundFiles) {
				super.updateResult(foundFiles);
				if (searching[0]) {
					found.addAll(foundFiles);
					// The close is posted so it runs after the current handler returns, which ends
					// dialog.open().
					display.asyncExec(() -> shown.get().close());
				}
			}
		};
		display.timerExec(500, () -> {
			setup.accept(shown.get());
			Text words = (Text) find(shown.get(), Text.class, null);
			words.setText(text);
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			// The flag is set before the key event is sent, so results delivered while that call
			// is running are kept.
			searching[0] = true;
			words.notifyListeners(SWT.KeyDown, enter);
		});
		// Blocks until updateResult closes the dialog; found is filled by then.
		dialog.open();
		return found;
	}
}
