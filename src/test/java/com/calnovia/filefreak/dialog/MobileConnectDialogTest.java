/*
 * Drives MobileConnectDialog and MobileUtil's transfers against PhoneCompanionStub, which runs on
 * a daemon thread and serves the temp served folder under a fixed name and password; the temp pc
 * folder is the local side. The display and shell belong to the test thread and are shared by all
 * tests, and the shell is handed to FileActionCoordinator. inConnectedDialog queues its work with
 * asyncExec and then opens the dialog, so the work runs inside the dialog's event loop. Prompts
 * are answered by a repeating timer armed before the action that opens them and cancelled after
 * each test. Dialog widgets are reached through their private fields by reflection.
 */
package com.calnovia.filefreak.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.FileActionCoordinator;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestClipboardSupport;
import com.calnovia.filefreak.utils.MobileUtil;
import com.calnovia.filefreak.utils.PhoneCompanionStub;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives MobileConnectDialog and the paste path against the phone stand-in (PhoneCompanionStub) on a
 * free loopback port.
 */
class MobileConnectDialogTest {
	private static final String NAME = "Phone";
	private static final String PASSWORD = "secret";

	@TempDir
	static Path tmp;
	private static Path served;
	private static Path pc;
	private static String port;
	private static Display display;
	private static Shell shell;
	private static Runnable answer;

	@BeforeAll
	static void startPhone() throws Exception {
		System.setProperty("user.home", Files.createDirectories(tmp.resolve("home")).toString());
		// Real paths, with any symbolic links resolved, so paths compared with what the dialog
		// shows are in one form.
		served = Files.createDirectories(tmp.resolve("served")).toRealPath();
		pc = Files.createDirectories(tmp.resolve("pc")).toRealPath();
		Files.writeString(served.resolve("a.txt"), "from the phone");
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = String.valueOf(free.getLocalPort());
		}
		// the display belongs to this thread, not to the stand-in's
		display = Display.getDefault();
		shell = new Shell(display);
		FileActionCoordinator.getInstance().shell = shell;
		// The configurer singleton is created here on the test thread before the phone thread
		// starts.
		FileFreakConfigurer.getInstance();
		Thread phone = new Thread(() -> {
			try {
				PhoneCompanionStub.main(new String[] {served.toString(), NAME, PASSWORD, port});
			} catch (Exception err) {
				// The stub's checked exceptions are rethrown unchecked, as a Runnable cannot throw
				// them; daemon status lets the JVM exit while the stub still runs.
				throw new IllegalStateException(err);
			}
		});
		phone.setDaemon(true);
		phone.start();
		waitUntilListening();
	}

	@AfterAll
	static void closeShell() {
		shell.dispose();
	}

	@AfterEach
	void stopAnswering() {
		if (answer != null) {
			// A negative delay cancels the pending timer for that runnable, so an answerer left
			// waiting by one test does not press buttons in the next. Only the most recently armed
			// answerer is cancelled.
			display.timerExec(-1, answer);
		}
	}

	@Test
	void connectingListsTheServedFolder() throws Exception {
		List<String> rows = new ArrayList<String>();
		inConnectedDialog(PASSWORD, dialog -> {
			Tree tree = field(dialog, "tree");
			// The tree's first item is the served folder's path.
			assertEquals(served.toString(), tree.getItem(0).getText());
			for (TableItem ti : ((Table) field(dialog, "table")).getItems()) {
				// Column 1 of the table holds the file name.
				rows.add(ti.getText(1));
			}
		});
		List<String> files = new ArrayList<String>();
		Files.list(served).forEach(p -> files.add(p.getFileName().toString()));
		// Both sides are sorted, so only the set of names counts and not the order the dialog
		// lists them in.
		assertEquals(files.stream().sorted().toList(), rows.stream().sorted().toList());
	}

	@Test
	void aFileCopiedFromThePhoneArrivesInAPcFolder() throws Exception {
		inConnectedDialog(PASSWORD, dialog -> {
			select(dialog, "a.txt");
			((Table) field(dialog, "table")).notifyListeners(SWT.KeyDown, ctrl('c'));
		});
		LestFileAdapter pcFolder = new LestFileAdapter();
		pcFolder.setPath(pc.toString());
		pcFolder.setDirectory(true);
		// Armed before the paste, since the paste does not return while the Copy prompt is open.
		answerFileActionDialog("Copy", new ArrayList<String>());
		FileActionCoordinator.getInstance().completePasteAction(pcFolder, null);
		assertEquals("from the phone", Files.readString(pc.resolve("a.txt")));
	}

	@Test
	void shiftDeleteRemovesTheFileOnThePhone() throws Exception {
		Files.writeString(served.resolve("gone.txt"), "x");
		List<String> rows = new ArrayList<String>();
		inConnectedDialog(PASSWORD, dialog -> {
			select(dialog, "gone.txt");
			// The confirmation answer is armed before the Shift+Del that opens it.
			answerFileActionDialog("OK", new ArrayList<String>());
			Event e = new Event();
			e.stateMask = SWT.SHIFT;
			e.keyCode = SWT.DEL;
			Table table = field(dialog, "table");
			table.notifyListeners(SWT.KeyDown, e);
			// Rows are read after the key handler has returned, so they show the table as
			// refreshed after the delete.
			for (TableItem ti : table.getItems()) {
				rows.add(ti.getText(1));
			}
		});
		assertTrue(Files.notExists(served.resolve("gone.txt")));
		assertTrue(rows.contains("a.txt") && !rows.contains("gone.txt"), rows.toString());
	}

	@Test
	void aPcFilePastedIntoThePhoneArrivesInTheServedFolder() throws Exception {
		Path pcFile = Files.writeString(pc.resolve("b.txt"), "from the pc");
		inConnectedDialog(PASSWORD, dialog -> {
			LestFileAdapter lfa = new LestFileAdapter();
			lfa.setPath(pcFile.toString());
			// A PC file is put on the clipboard with the copy action, then Ctrl+V on the phone
			// table pastes it into the served folder.
			LestClipboardSupport.getInstance().saveObjectToClipboard(List.of(lfa));
			FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
			answerFileActionDialog("Copy", new ArrayList<String>());
			((Table) field(dialog, "table")).notifyListeners(SWT.KeyDown, ctrl('v'));
		});
		assertEquals("from the pc", Files.readString(served.resolve("b.txt")));
	}

	@Test
	void aWrongPasswordShowsThePhonesRefusal() {
		List<String> texts = new ArrayList<String>();
		// Armed before the dialog opens; the Text contents of the refusal prompt are kept in texts
		// for the assert.
		answerFileActionDialog("Cancel", texts);
		// With the password refused, no folder is listed.
		inConnectedDialog("wrong", dialog -> assertEquals(0, ((Tree) field(dialog, "tree")).getItemCount()));
		assertTrue(texts.contains("You are not authorized. Provided password is wrong !"), texts.toString());
	}

	// a refused password does not replace the saved one that copies to the phone use
	@Test
	void aWrongPasswordKeepsTheSavedUser() throws Exception {
		// The right password is saved first; the wrong one is then tried, and the copy below must
		// still succeed with the saved user.
		MobileUtil.getInstance().addUser("localhost", port, NAME, PASSWORD);
		answerFileActionDialog("Cancel", new ArrayList<String>());
		inConnectedDialog("wrong", dialog -> {
		});
		Path pcFile = Files.writeString(pc.resolve("kept.txt"), "still allowed");
		MobileUtil.getInstance().copyFileToMobile(pcFile.toString(), "MOB:" + NAME + "localhost<>" + served, new IProgressUpdate() {
			public void updateThreadProgres(long id, String title, String subtitle, int done, int total) {
			}

			public void showMessageBox(String title, String message) {
			}
		});
		assertEquals("still allowed", Files.readString(served.resolve("kept.txt")));
	}

	@Test
	void aPcFileWhoseRequestEndsOneBytePastAChunkGetsThePhonesReply() throws Exception {
		// 1029 bytes of framing and fields + 22972 data bytes = 24001: sent as 24000 + 1 bytes
		byte[] data = new byte[22972];
		// A non-zero final byte, so content that loses or zeroes its last byte fails the array
		// compare.
		data[data.length - 1] = 7;
		Path pcFile = Files.write(pc.resolve("edge.bin"), data);
		List<Integer> progress = new ArrayList<Integer>();
		MobileUtil.getInstance().addUser("localhost", port, NAME, PASSWORD);
		MobileUtil.getInstance().copyFileToMobile(pcFile.toString(), "MOB:" + NAME + "localhost<>" + served, new IProgressUpdate() {
			public void updateThreadProgres(long id, String title, String subtitle, int done, int total) {
				// Collects the total of each progress callback; exactly one call is expected.
				progress.add(total);
			}

			public void showMessageBox(String title, String message) {
			}
		});
		assertEquals(List.of(90), progress);
		assertArrayEquals(data, Files.readAllBytes(served.resolve("edge.bin")));
	}

	@Test
	void aFileCopiedFromThePhoneReplacesALongerFileOfTheSameName() throws Exception {
		Path dest = Files.createDirectories(pc.resolve("again"));
		// The destination already holds a longer text, so the copy passes only if the old tail is
		// gone and the file holds exactly the phone's text.
		Files.writeString(dest.resolve("a.txt"), "an older and much longer text");
		MobileUtil.getInstance().addUser("localhost", port, NAME, PASSWORD);
		MobileUtil.getInstance().copyFileFromMobile("MOB:" + NAME + "localhost:14:txt<>" + served.resolve("a.txt"), dest.toString(), new IProgressUpdate() {
			public void updateThreadProgres(long id, String title, String subtitle, int done, int total) {
			}

			public void showMessageBox(String title, String message) {
			}
		});
		assertEquals("from the phone", Files.readString(dest.resolve("a.txt")));
	}

	@Test
	void aPcFileAddedToACopiedPhoneFileIsPastedWithIt() throws Exception {
		Path pcFile = Files.writeString(pc.resolve("c.txt"), "from the pc too");
		Path dest = Files.createDirectories(pc.resolve("both"));
		inConnectedDialog(PASSWORD, dialog -> {
			select(dialog, "a.txt");
			((Table) field(dialog, "table")).notifyListeners(SWT.KeyDown, ctrl('c'));
			LestFileAdapter lfa = new LestFileAdapter();
			lfa.setPath(pcFile.toString());
			// appendObjectToClipboard adds the PC file beside the phone file copied just before,
			// so one paste must bring both.
			LestClipboardSupport.getInstance().appendObjectToClipboard(List.of(lfa));
		});
		LestFileAdapter pcFolder = new LestFileAdapter();
		pcFolder.setPath(dest.toString());
		pcFolder.setDirectory(true);
		FileFreakConfigurer.getInstance().selectedAction = EFileAction.ACTION_COPY;
		answerFileActionDialog("Copy", new ArrayList<String>());
		FileActionCoordinator.getInstance().completePasteAction(pcFolder, null);
		assertEquals("from the phone", Files.readString(dest.resolve("a.txt")));
		assertEquals("from the pc too", Files.readString(dest.resolve("c.txt")));
	}

	private static void waitUntilListening() throws InterruptedException {
		// Probes up to 100 times at 100 ms, about 10 s; if the stub never listens the method
		// returns anyway and the connect in the tests fails.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
				return;
			} catch (IOException err) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Opens the dialog on its default address "localhost", connects with the password, opens the
	 * first disk, runs the action and closes the dialog.
	 */
	private static void inConnectedDialog(String password, Consumer<MobileConnectDialog> action) {
		MobileConnectDialog dialog = new MobileConnectDialog(shell, SWT.NONE);
		// Queued before open(), so it runs once the dialog's event loop is running; open returns
		// after the finally block closes the shell, even if the action throws.
		display.asyncExec(() -> {
			try {
				((Text) field(dialog, "textPort")).setText(port);
				((Text) field(dialog, "textPassword")).setText(password);
				((Button) field(dialog, "btnConnect")).notifyListeners(SWT.Selection, new Event());
				Tree tree = field(dialog, "tree");
				// Selecting the first tree item fills the table; with a refused password the tree
				// is empty and no item is selected.
				if (tree.getItemCount() > 0) {
					tree.setSelection(tree.getItem(0));
					tree.notifyListeners(SWT.Selection, new Event());
				}
				action.accept(dialog);
			} finally {
				((Shell) field(dialog, "shlFileList")).close();
			}
		});
		dialog.open();
	}

	/**
	 * Once a "File Action Dialog" opens, keeps the texts it shows and presses the named button.
	 */
	private static void answerFileActionDialog(String button, List<String> texts) {
		// Re-arms itself every 100 ms until a visible shell titled File Action Dialog exists, then
		// presses the button once and stops; cancelled by stopAnswering if no such dialog appears.
		answer = new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (!s.isDisposed() && s.isVisible() && "File Action Dialog".equals(s.getText())) {
						press(s, button, texts);
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, answer);
	}

	private static boolean press(Composite parent, String button, List<String> texts) {
		// Depth-first; Text contents met before the button are added to texts, and true is
		// returned once the button is pressed so the search stops.
		for (Control c : parent.getChildren()) {
			if (c instanceof Text) {
				texts.add(((Text) c).getText());
			} else if (c instanceof Button && button.equals(((Button) c).getText())) {
				c.notifyListeners(SWT.Selection, new Event());
				return true;
			} else if (c instanceof Composite && press((Composite) c, button, texts)) {
				return true;
			}
		}
		return false;
	}

	private static void select(MobileConnectDialog dialog, String name) {
		Table table = field(dialog, "table");
		// Every row whose name matches is selected in turn, so the last match wins; with no match
		// the selection stays unchanged.
		for (TableItem item : table.getItems()) {
			if (item.getText(1).equals(name)) {
				table.setSelection(item);
			}
		}
	}

	private static Event ctrl(char key) {
		Event e = new Event();
		e.stateMask = SWT.CTRL;
		// The key code is the character itself, held with the CTRL state mask, as a Ctrl+letter
		// key press.
		e.keyCode = key;
		return e;
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(MobileConnectDialog dialog, String name) {
		try {
			// Looks the private field up by its declared name; a renamed field surfaces as
			// IllegalStateException, and a wrong type as ClassCastException at the caller.
			Field f = MobileConnectDialog.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(dialog);
		} catch (ReflectiveOperationException err) {
			throw new IllegalStateException(err);
		}
	}
}
