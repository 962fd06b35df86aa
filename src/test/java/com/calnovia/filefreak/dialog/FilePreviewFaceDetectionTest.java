/*
 * Tests the picture preview dialog and the face-detection client against a FaceDetectionServer
 * started in this JVM on a free loopback port. Each UI test opens FilePreviewNewDialog modally
 * through previewDialog, which polls the dialog's shells every 100 ms and hands them to a
 * test-supplied predicate that clicks widgets and reports when it is done. The predicates read
 * stored file metadata from LestEntityDb and the dialog's info bar to decide their next step.
 * State shared between tests includes the static temp folder, the user.home and service URL
 * properties, and the application singletons; the face test depends on its steps running in order.
 */
package com.calnovia.filefreak.dialog;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static com.calnovia.filefreak.component.FolderTreeMenuTest.answerNativeDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;
import com.calnovia.filefreak.LestBackWorkerFile;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestFileAdapterFull;
import com.calnovia.filefreak.utils.LestImageFace;
import com.calnovia.filefreak.utils.LestRestClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import facedetection.FaceDetectionServer;

class FilePreviewFaceDetectionTest {

	@TempDir
	static Path dir;

	/**
	 * Gson cannot see a generic element type at run time, so this TypeToken carries
	 * ArrayList<LestImageFace> for decoding the stored face JSON.
	 */
	private static final Type FACES = new TypeToken<ArrayList<LestImageFace>>() {
	}.getType();

	@BeforeAll
	static void startFaceService() throws Exception {
		System.setProperty("user.home", dir.resolve("home").toString());
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed at once so the server
		// can bind that number itself.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// Set before the first LestRestClient call so the client talks to this server.
		System.setProperty(LestRestClient.URL_PROPERTY, "http://127.0.0.1:" + port);
		// main returns, since the test goes on, so the server keeps serving on its own threads.
		FaceDetectionServer.main(new String[] { String.valueOf(port) });
		FileFreakConfigurer.getInstance().configParamDb.enableFaceDetection = true;
	}

	@AfterAll
	static void stopFaceService() {
		// Shuts the shared client down once after all tests.
		LestRestClient.getInstance().shutdown();
	}

	@Test
	void previewStoresFaceTagsItAndRecognisesItInAnotherFile() throws Exception {
		Path first = picture("first.png");
		Path second = Files.copy(first, dir.resolve("second.png"));
		Path third = Files.copy(first, dir.resolve("third.png"));

		// The second picture's face is stored before anyone is named.
		preview(second, label -> meta(second) != null && meta(second).getFaceDetection() != null);

		// Opening the first picture stores its detected face; a click in it names the face "Ann".
		preview(first, label -> {
			LestFileAdapterFull meta = meta(first);
			if (meta == null || meta.getFaceDetection() == null) {
				return false;
			}
			if (!meta.getTagList().contains("Ann")) {
				nameFaceInTheMiddle(label, "Ann");
				return false;
			}
			return true;
		});
		List<LestImageFace> faces = new Gson().fromJson(meta(first).getFaceDetection(), FACES);
		assertEquals(1, faces.size());
		// One face with a 64-value vector and the label Ann is expected in the stored JSON.
		assertEquals(64, faces.get(0).valuesVector.length);
		assertEquals("Ann", faces.get(0).label);
		assertTrue(meta(first).getTagList().contains("Ann"));

		// The service has learnt the face once the preview's executor sent it.
		String taught = new Gson().toJson(FileFreakConfigurer.getInstance().tagedFaces.get(FileFreakConfigurer.getInstance().tagedFaces.size() - 1));
		for (int i = 0; i < 50 && LestRestClient.getInstance().getLabel(taught) == null; i++) {
			Thread.sleep(100);
		}

		// The second file's stored face is recognised through getLabel on its next preview.
		preview(second, label -> meta(second).getFaceDetection().contains("Ann"));
		assertEquals("Ann", new Gson().<List<LestImageFace>>fromJson(meta(second).getFaceDetection(), FACES).get(0).label);
		assertTrue(meta(second).getTagList().contains("Ann"));
		// A new file's face is recognised as it is detected, and the file gets the tag.
		preview(third, label -> meta(third) != null && meta(third).getFaceDetection() != null);
		assertTrue(meta(third).getTagList().contains("Ann"));
	}

	// a PDF opened straight in the preview: its page count, Export of pages 2 to 3 as one file,
	// and Save of page 2 as a picture under the name chosen for it
	@Test
	void pdfOpenedDirectlyCountsPagesSplitsPageRangeAndCapturesPage() throws Exception {
		Path pdf = dir.resolve("three.pdf");
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 3; i++) {
			doc.addPage(new PDPage());
		}
		doc.save(pdf.toString());
		doc.close();
		Path part = dir.resolve("three (2).pdf");
		Path picture = dir.resolve("three (2).jpg");
		// One-element arrays let the lambda keep state across polls, since captured locals must be
		// effectively final.
		String[] info = new String[1];
		int[] step = new int[1];

		previewDialog(pdf, shell -> {
			info[0] = infoBar(shell, "three.pdf");
			Spinner from = (Spinner) find(shell, c -> c instanceof Spinner);
			// Step 0 waits until the info bar names the file, sets the first Spinner to 2 and its
			// sibling Spinner to 3, arms the file-chooser answer, then presses Export.
			if (step[0] == 0 && !info[0].isEmpty()) {
				step[0] = 1;
				from.setSelection(2);
				((Spinner) find(from.getParent(), c -> c instanceof Spinner && c != from)).setSelection(3);
				// The native chooser is armed before the press that opens it, since the press does
				// not return while the chooser is open.
				answerNativeDialog("GtkFileChooserDialog", GTK.GTK_RESPONSE_ACCEPT, dir.toUri().toString());
				find(from.getParent(), c -> c instanceof Button && "Export".equals(((Button) c).getText())).notifyListeners(SWT.Selection, new Event());
			} else if (step[0] == 1 && part.toFile().length() > 0) {
				step[0] = 2;
				Spinner page = (Spinner) find(shell, c -> c instanceof Spinner && c.getParent() != from.getParent());
				page.setSelection(2);
				answerNativeDialog("GtkFileChooserDialog", GTK.GTK_RESPONSE_ACCEPT, dir.toUri().toString());
				find(page.getParent(), c -> c instanceof Button && "Save".equals(((Button) c).getText())).notifyListeners(SWT.Selection, new Event());
			}
			// The preview closes once the saved picture has bytes, or after the 20 s deadline.
			return picture.toFile().length() > 0;
		});

		assertTrue(info[0].endsWith("[3 pages]"), info[0]);
		PDDocument split = PDDocument.load(part.toFile());
		assertEquals(2, split.getNumberOfPages());
		split.close();
		// A default PDPage is Letter size, 612 points wide, and the saved picture is expected to
		// be that many pixels wide.
		assertEquals(612, ImageIO.read(picture.toFile()).getWidth());
	}

	// Resize works on the image as edited: 400x300 turned right, then 50%, gives 150x200
	@Test
	void resizeAfterRotateHalvesTheRotatedImage() throws Exception {
		Path photo = dir.resolve("photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo.toFile());
		String[] info = new String[1];
		int[] step = new int[1];

		previewDialog(photo, shell -> {
			info[0] = infoBar(shell, "photo.png");
			// Steps advance on the info bar's size: 400 x 300 triggers Rotate right, 300 x 400
			// confirms it and triggers the resize, and any later size ends the poll.
			if (step[0] == 0 && info[0].endsWith("[400 x 300]")) {
				find(shell, c -> c instanceof Button && "Rotate right".equals(((Button) c).getText())).notifyListeners(SWT.Selection, new Event());
				step[0] = 1;
			} else if (step[0] == 1 && info[0].endsWith("[300 x 400]")) {
				Combo resize = (Combo) find(shell, c -> c instanceof Combo);
				// The asserted result is 300 x 400 halved, which is 150 x 200.
				resize.select(5);
				resize.notifyListeners(SWT.Selection, new Event());
				step[0] = 2;
			}
			return step[0] == 2 && !info[0].endsWith("[300 x 400]");
		});

		assertTrue(info[0].endsWith("[150 x 200]"), info[0]);
	}

	// an edit still running when the preview moves on does not end up on the next picture
	@Test
	void editStillRunningWhenMovingOnStaysOffTheNextPicture() throws Exception {
		// A 4000 x 3000 picture so the filter is still at work when Next is pressed.
		Path big = plain("big.png", 4000, 3000, java.awt.Color.GRAY);
		Path next = plain("next.png", 200, 100, java.awt.Color.WHITE);
		long[] moved = new long[1];
		String[] info = new String[1];

		previewDialog(List.of(big, next), shell -> {
			if (moved[0] == 0 && infoBar(shell, "big.png").endsWith("[4000 x 3000]")) {
				Control invert = find(shell, c -> c instanceof Label && "Invert".equals(((Label) c).getText()));
				List<Control> filters = List.of(invert.getParent().getChildren());
				// The sibling two places before the Invert label gets the MouseUp that starts the
				// edit.
				filters.get(filters.indexOf(invert) - 2).notifyListeners(SWT.MouseUp, new Event());
				find(shell, c -> c instanceof Label && "Next".equals(((Label) c).getToolTipText())).notifyListeners(SWT.MouseDown, new Event());
				moved[0] = System.currentTimeMillis();
			}
			info[0] = infoBar(shell, "next.png");
			// Keeps reading next.png's info bar for 4 s after the move so a late edit result has
			// time to show up.
			return moved[0] > 0 && System.currentTimeMillis() - moved[0] > 4000;
		});

		assertFalse(info[0].contains("EDITED"), info[0]);
	}

	// expanding Metadata reads the shown picture's metadata into its table
	@Test
	void expandingMetadataListsThePicturesMetadata() throws Exception {
		Path photo = dir.resolve("tagged.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo.toFile());
		int[] rows = new int[1];
		boolean[] expanded = new boolean[1];

		previewDialog(photo, shell -> {
			// Matches the three-column table whose second column is headed Tag name.
			Table table = (Table) find(shell, c -> c instanceof Table && ((Table) c).getColumnCount() == 3
					&& "Tag name".equals(((Table) c).getColumn(1).getText()));
			if (!expanded[0] && !infoBar(shell, "tagged.png").isEmpty()) {
				expanded[0] = true;
				Event click = new Event();
				click.button = 1;
				// A left-button MouseDown on the table's grandparent expands the section; it is
				// sent once, after the info bar shows the picture.
				table.getParent().getParent().notifyListeners(SWT.MouseDown, click);
			}
			rows[0] = table.getItemCount();
			return rows[0] > 0;
		});

		assertTrue(rows[0] > 0);
	}

	// an interval that is not a number is refused with a message, and the settings stay open
	@Test
	void previewSettingsRefuseAnIntervalThatIsNotANumber() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		boolean[] openAfterRefusal = new boolean[1];
		// after open() has shown the settings and gone on to wait for them
		display.timerExec(3000, () -> {
			Shell settings = parent.getShells()[0];
			Text interval = (Text) find(settings, c -> c instanceof Text);
			Control ok = find(settings, c -> c instanceof Button && "OK".equals(((Button) c).getText()));
			interval.setText("two");
			// The refusal message is answered with Cancel before OK is pressed, since the press
			// does not return while the message is open.
			answerNativeDialog("GtkMessageDialog", GTK.GTK_RESPONSE_CANCEL, null);
			ok.notifyListeners(SWT.Selection, new Event());
			// Checked right after the refused OK: the settings shell must still be there.
			openAfterRefusal[0] = !settings.isDisposed();
			interval.setText("7");
			ok.notifyListeners(SWT.Selection, new Event());
		});
		// open() blocks until the second OK with 7 closes the settings, then returns SWT.OK.
		Object result = new PreviewSettingsDialog(parent, SWT.TITLE).open();
		parent.dispose();

		assertTrue(openAfterRefusal[0]);
		assertEquals(SWT.OK, result);
		assertEquals(7, FileFreakConfigurer.getInstance().configParamDb.previewSlideShowInterval);
	}

	// the back-worker's two face workers share out the pictures of a subfolder, so each gets a face
	@Test
	void backWorkerDetectsFacesOfEveryPictureInSubfolder() throws Exception {
		Path sub = Files.createDirectories(dir.resolve("scan/sub"));
		Path a = Files.move(picture("sub_a.png"), sub.resolve("a.png"));
		Path b = Files.move(picture("sub_b.png"), sub.resolve("b.png"));
		FolderScanData fsd = new FolderScanData();
		// The scan starts at the parent folder, so the pictures are reached only by going into
		// sub.
		fsd.folderPath = sub.getParent().toString();
		fsd.scanImages = true;
		new LestBackWorkerFile(fsd).startScan();

		// Waits until both pictures have stored face data.
		waitFor(() -> meta(a) != null && meta(a).getFaceDetection() != null && meta(b) != null
				&& meta(b).getFaceDetection() != null);
	}

	// A click on a face hits it on the shown picture while a wider next one is prefetched, and on
	// that next picture once it is shown from the cache
	@Test
	void faceClicksHitTheShownPictureBeforeAndAfterMovingToThePrefetchedNext() throws Exception {
		Path small = plain("small.png", 200, 120, java.awt.Color.WHITE);
		Path wide = plain("wide.png", 3000, 600, java.awt.Color.GRAY);
		String[] names = { "Cid", "Dan" };
		int[] step = new int[1];

		previewDialog(List.of(small, wide), shell -> {
			Control label = find(shell, c -> c instanceof Label && ((Label) c).getImage() != null && c.getSize().x > 200);
			// step selects both the file and the name: 0 is small.png with Cid, 1 is wide.png with
			// Dan.
			LestFileAdapterFull meta = meta(step[0] == 0 ? small : wide);
			if (label == null || meta == null || meta.getFaceDetection() == null) {
				return false;
			}
			// Once the current name is in the tags, step moves on; moving to 1 also presses Next,
			// and reaching 2 ends the poll.
			if (meta.getTagList().contains(names[step[0]])) {
				if (++step[0] == 1) {
					find(shell, c -> c instanceof Label && "Next".equals(((Label) c).getToolTipText())).notifyListeners(SWT.MouseDown, new Event());
				}
				return step[0] == 2;
			}
			String name = names[step[0]];
			nameFaceInTheMiddle(label, name);
			return false;
		});

		assertEquals(2, step[0]);
	}

	@Test
	void serviceDownAnswersNoFacesAndNoLabel() {
		String url = System.getProperty(LestRestClient.URL_PROPERTY);
		// Points the client at a loopback port where no service is expected; the finally block
		// restores the real URL so later tests still reach the server.
		System.setProperty(LestRestClient.URL_PROPERTY, "http://127.0.0.1:1");
		try {
			// With no service, detectFace is expected to answer an empty JSON list and getLabel
			// null.
			assertEquals("[]", LestRestClient.getInstance().detectFace(dir.toString()));
			assertNull(LestRestClient.getInstance().getLabel("{}"));
		} finally {
			System.setProperty(LestRestClient.URL_PROPERTY, url);
		}
	}

	private static Path picture(String name) throws Exception {
		BufferedImage img = new BufferedImage(1600, 1000, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 1600; x++) {
			for (int y = 0; y < 1000; y++) {
				// Each channel is a coordinate divided and wrapped to 0..255; at pixel (14, 8) red
				// is 14/7=2, green 8/4=2 and blue 22/11=2.
				img.setRGB(x, y, (x / 7 % 256) << 16 | (y / 4 % 256) << 8 | ((x + y) / 11 % 256));
			}
		}
		Path p = dir.resolve(name);
		// Only the 200 x 120 top-left corner is written, where every channel stays below 30.
		img = img.getSubimage(0, 0, 200, 120);
		ImageIO.write(img, "png", p.toFile());
		return p;
	}

	// one colour, far from the dark picture() above, so no face of one is recognised as the other's
	private static Path plain(String name, int width, int height, java.awt.Color color) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		Path p = dir.resolve(name);
		ImageIO.write(img, "png", p.toFile());
		return p;
	}

	private static LestFileAdapterFull meta(Path p) {
		// Reads the stored metadata of the file, keyed by its path string.
		return (LestFileAdapterFull) LestEntityDb.getInstance().getEntity(p.toString(), LestFileAdapterFull.class);
	}

	private static void preview(Path file, Predicate<Label> step) {
		previewDialog(file, shell -> {
			// The picture is taken to be the first Label holding an image and wider than 200
			// pixels; the predicate gets it only once such a label exists.
			Control label = find(shell, c -> c instanceof Label && ((Label) c).getImage() != null && c.getSize().x > 200);
			return label != null && step.test((Label) label);
		});
	}

	/**
	 * Opens the preview on one file and, every 100 ms, gives step its shell (preview above: the
	 * image label) until it answers true or 20 s pass, then closes the preview.
	 */
	private static void previewDialog(Path file, Predicate<Shell> step) {
		previewDialog(List.of(file), step);
	}

	/**
	 * Builds one LestFileAdapter per path; the first path is the file shown at first.
	 */
	private static void previewDialog(List<Path> files, Predicate<Shell> step) {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		List<LestFileAdapter> list = new ArrayList<>();
		for (Path file : files) {
			list.add(LestFile.getInstance().getLestFileForPath(file, true));
		}
		FilePreviewNewDialog dialog = new FilePreviewNewDialog(parent, SWT.NONE, list, list.get(0), false, false, null);
		// Deadline 20 s from now; after it every open shell is closed whatever the predicate says,
		// so a stuck test ends and its asserts report.
		long end = System.currentTimeMillis() + 20000;
		Runnable[] poll = new Runnable[1];
		// Each tick tests every child shell of parent and closes the ones whose predicate answers
		// true; it re-arms only while child shells remain.
		poll[0] = () -> {
			boolean late = System.currentTimeMillis() > end;
			for (Shell shell : parent.getShells()) {
				if (late || step.test(shell)) {
					shell.close();
				}
			}
			if (parent.getShells().length > 0) {
				display.timerExec(100, poll[0]);
			}
		};
		display.timerExec(100, poll[0]);
		// open() runs the dialog's event loop, so the poll runs inside it and open returns once
		// the poll has closed the shells.
		dialog.open();
		parent.dispose();
	}

	private static String infoBar(Shell shell, String name) {
		// Returns the text of the first Label containing the file name, or an empty string while
		// there is none, so callers can test it without a null check.
		Control bar = find(shell, c -> c instanceof Label && ((Label) c).getText().contains(name));
		return bar == null ? "" : ((Label) bar).getText();
	}

	// a click in the middle of the shown picture, and the name typed into the prompt it opens
	private static void nameFaceInTheMiddle(Control label, String name) {
		// The prompt answer is armed before the click, since a prompt opened modally by the click
		// keeps notifyListeners from returning until it closes. It runs once after 300 ms and
		// fills every shell titled File Action Dialog that has a Text and an OK button.
		Display.getDefault().timerExec(300, () -> {
			for (Shell shell : Display.getDefault().getShells()) {
				Control text = find(shell, c -> c instanceof Text);
				Control ok = find(shell, c -> c instanceof Button && "OK".equals(((Button) c).getText()));
				if ("File Action Dialog".equals(shell.getText()) && text != null && ok != null) {
					((Text) text).setText(name);
					ok.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		Event click = new Event();
		click.button = 1;
		// The click lands at the centre of the label, where the test pictures place the face.
		click.x = label.getSize().x / 2;
		click.y = label.getSize().y / 2;
		label.notifyListeners(SWT.MouseDown, click);
	}

	private static Control find(Composite parent, Predicate<Control> match) {
		// Depth-first search that tests each child before its descendants and returns the first
		// match, or null when nothing matches.
		for (Control child : parent.getChildren()) {
			if (match.test(child)) {
				return child;
			}
			Control found = child instanceof Composite ? find((Composite) child, match) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
