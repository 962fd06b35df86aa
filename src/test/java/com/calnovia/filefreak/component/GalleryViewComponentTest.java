/*
 * Opens the explorer's folder view on a temporary folder, switches it to the gallery, and checks
 * thumbnails, grouping, mouse selection, paged refresh and key handling through events sent
 * straight to the Nebula Gallery. openExplorer builds a fresh shell before every test and saves
 * the gallery grouping settings that some tests change; closeExplorer puts them back, drains
 * pending UI work and disposes the shell. showInGallery returns the gallery component found inside
 * the folder view, and tests poll with waitFor because the gallery fills asynchronously.
 * fileItems, pointOf and click read the gallery's two levels, groups and their items, and skip the
 * parent-folder row.
 */
package com.calnovia.filefreak.component;

import static com.calnovia.filefreak.component.FolderTreeComponentTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.CompositeWC;
import com.calnovia.filefreak.FFConfigParamDb;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.eclipse.nebula.widgets.gallery.Gallery;
import org.eclipse.nebula.widgets.gallery.GalleryItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GalleryViewComponentTest {

	/**
	 * Shared by the class and set as user.home once; folder, below it, is a fresh temporary folder
	 * for each test.
	 */
	@TempDir
	static Path home;

	@TempDir
	Path folder;

	private Shell shell;
	/**
	 * The grouping settings as they were before the test; they are restored afterwards because the
	 * settings object is shared across tests.
	 */
	private boolean grouped;
	private String groupMode;

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	// the explorer panel as the main window builds it, with its folder view
	@BeforeEach
	void openExplorer() {
		FFConfigParamDb config = FileFreakConfigurer.getInstance().configParamDb;
		grouped = config.groupGalleryEnabled;
		groupMode = config.groupGalleryMode;
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		FileFreakConfigurer.getInstance().setShell(shell);
		FileFreakConfigurer.getInstance().activeWC = new CompositeWC(shell, SWT.NONE);
		shell.setSize(1000, 700);
		shell.open();
		// runs what windows closed before this test left queued; their failures are not this test's
		boolean more = true;
		while (more) {
			try {
				more = Display.getDefault().readAndDispatch();
			} catch (SWTException e) {
				more = true;
			}
		}
	}

	@AfterEach
	void closeExplorer() {
		FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = grouped;
		FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = groupMode;
		// Settings are restored first; queued work is then drained while the shell still exists.
		settle();
		shell.dispose();
	}

	@Test
	void folderOfThreeImagesShowsThreeThumbnails() throws Exception {
		GalleryViewComponent gvc = showInGallery(image("a.png"), image("b.jpg"), image("c.png"));
		// The generic icon for images, compared by identity: an item that still shows it has no
		// thumbnail yet.
		Image typeIcon = LestImageHelper.getInstance().getImageForExtension("image");

		waitFor(() -> {
			List<GalleryItem> items = fileItems(gvc.getGallery());
			return items.size() == 3 && items.stream().allMatch(gi -> gi.getImage() != null && gi.getImage() != typeIcon);
		});
	}

	@Test
	void groupingByTypeGivesOneGroupPerType() throws Exception {
		FileFreakConfigurer.getInstance().configParamDb.groupGalleryEnabled = true;
		FileFreakConfigurer.getInstance().configParamDb.groupGalleryMode = "TYPE";
		// Two images and one text file, so TYPE grouping should give an Image group of two and a
		// separate group for notes.txt.
		GalleryViewComponent gvc = showInGallery(image("a.png"), image("b.jpg"), Files.writeString(folder.resolve("notes.txt"), "x"));
		waitFor(() -> fileItems(gvc.getGallery()).size() == 3);

		Set<String> titles = new HashSet<String>();
		for (GalleryItem group : gvc.getGallery().getItems()) {
			// Set.add returns false for a title seen before, so a type split across two groups
			// fails here.
			assertTrue(titles.add(group.getText()), "second group for " + group.getText());
			for (GalleryItem gi : group.getItems()) {
				LestFileAdapter lfa = (LestFileAdapter) gi.getData();
				// The parent-folder row is exempt from the type check.
				if (!lfa.isParent()) {
					assertEquals(group.getText(), lfa.getType());
				}
			}
			if (group.getText().equals("Image")) {
				// The two items are a.png and b.jpg.
				assertEquals(2, group.getItemCount());
			}
		}
		assertTrue(titles.contains("Image"));
	}

	@Test
	void clickOnItemSelectsItsFile() throws Exception {
		Path b = image("b.png");
		GalleryViewComponent gvc = showInGallery(image("a.png"), b, image("c.png"));
		waitFor(() -> fileItems(gvc.getGallery()).size() == 3);

		// A point inside b's thumbnail, found by scanning the client area.
		Point p = pointOf(gvc.getGallery(), b.toString());
		Event down = new Event();
		down.x = p.x;
		down.y = p.y;
		down.button = 1;
		// Down and up share one event: a left-button press and release at the same spot.
		gvc.getGallery().notifyListeners(SWT.MouseDown, down);
		gvc.getGallery().notifyListeners(SWT.MouseUp, down);

		assertEquals(b.toString(), gvc.getSelectedObject().getPath());
	}

	// a shift-click on the item that is already current marks none of the items after it
	@Test
	void shiftClickOnCurrentItemMarksNoOtherItem() throws Exception {
		Path a = image("a.png");
		GalleryViewComponent gvc = showInGallery(a, image("b.png"), image("c.png"));
		waitFor(() -> fileItems(gvc.getGallery()).size() == 3);

		click(gvc.getGallery(), a.toString());
		// Shift state is set on the component directly, not through a key event; the first plain
		// click made a the current item.
		gvc.setShiftPressed(true);
		click(gvc.getGallery(), a.toString());

		for (GalleryItem gi : fileItems(gvc.getGallery())) {
			LestFileAdapter lfa = (LestFileAdapter) gi.getData();
			if (!lfa.getPath().equals(a.toString())) {
				assertFalse(lfa.isSelected(), lfa.getName() + " is marked");
			}
		}
	}

	// a refresh after a listing of over 1000 files shows the folder shown now as it is on disk
	@Test
	void refreshAfterPagedListingShowsNewFile() throws Exception {
		// 1001 files, one more than 1000, so the listing arrives in more than one page.
		for (int i = 0; i < 1001; i++) {
			Files.createFile(folder.resolve(i + ".txt"));
		}
		Path small = Files.createDirectory(folder.resolve("small"));
		Files.writeString(small.resolve("a.txt"), "x");
		GalleryViewComponent gvc = showInGallery();
		// pageNum above 1 shows that paging has started before the view moves to the small folder.
		waitFor(() -> gvc.pageNum > 1);
		FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(LestFile.getInstance().getLestFileForPath(small, true));
		waitFor(() -> fileItems(gvc.getGallery()).size() == 1);

		Files.writeString(small.resolve("b.txt"), "x");
		// The small folder now holds two files; the refresh must list both, not the pages of the
		// large folder.
		gvc.refreshData(true, null);

		waitFor(() -> fileItems(gvc.getGallery()).size() == 2);
	}

	@Test
	void rankKeyWithNothingSelectedIsIgnored() throws Exception {
		GalleryViewComponent gvc = showInGallery(image("a.png"));
		waitFor(() -> fileItems(gvc.getGallery()).size() == 1);
		assertNull(gvc.getSelectedObject());

		Event one = new Event();
		// The key 1 with no item selected; the test passes if dispatching returns without an
		// exception.
		one.keyCode = '1';
		// ranking a missing selection would throw out of the event loop
		gvc.getGallery().notifyListeners(SWT.KeyDown, one);
	}

	// opens the folder in the folder view and switches that view to the gallery
	private GalleryViewComponent showInGallery(Path... files) {
		FolderUniqueComponent view = FileFreakConfigurer.getInstance().activeFolderView;
		// The files were already written when the arguments were evaluated, so the listing sees
		// them.
		view.setupFolder(LestFile.getInstance().getLestFileForPath(folder, true));
		view.switchViewGallery();
		GalleryViewComponent gvc = find(view);
		assertNotNull(gvc);
		return gvc;
	}

	private Path image(String name) throws Exception {
		Path path = folder.resolve(name);
		// A blank 40x30 RGB image in the format named after the first dot; for example, b.jpg
		// gives jpg.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), name.substring(name.indexOf('.') + 1), path.toFile());
		return path;
	}

	private static GalleryViewComponent find(Composite parent) {
		// Depth-first; returns the first GalleryViewComponent it meets, or null.
		for (Control c : parent.getChildren()) {
			if (c instanceof GalleryViewComponent) {
				return (GalleryViewComponent) c;
			}
			if (c instanceof Composite && find((Composite) c) != null) {
				return find((Composite) c);
			}
		}
		return null;
	}

	// the thumbnails of files, leaving out the row that leads up to the parent folder
	private static List<GalleryItem> fileItems(Gallery gallery) {
		List<GalleryItem> items = new ArrayList<GalleryItem>();
		// Top-level gallery items are groups, and files are their children.
		for (GalleryItem group : gallery.getItems()) {
			for (GalleryItem gi : group.getItems()) {
				if (!((LestFileAdapter) gi.getData()).isParent()) {
					items.add(gi);
				}
			}
		}
		return items;
	}

	private static void click(Gallery gallery, String path) {
		Point p = pointOf(gallery, path);
		Event down = new Event();
		down.x = p.x;
		down.y = p.y;
		down.button = 1;
		gallery.notifyListeners(SWT.MouseDown, down);
		gallery.notifyListeners(SWT.MouseUp, down);
	}

	private static Point pointOf(Gallery gallery, String path) {
		Rectangle area = gallery.getClientArea();
		// Scans in 4-pixel steps, row by row ((0,0), (4,0) and on, then (0,4)), so the point
		// returned is the first sampled point that lies on the item.
		for (int y = 0; y < area.height; y += 4) {
			for (int x = 0; x < area.width; x += 4) {
				GalleryItem gi = gallery.getItem(new Point(x, y));
				if (gi != null && path.equals(((LestFileAdapter) gi.getData()).getPath())) {
					return new Point(x, y);
				}
			}
		}
		// No sampled point hits the item, for example when the item lies outside the client area.
		throw new AssertionError("no item shown for " + path);
	}

	// lets the explorer finish the work it has queued on the UI thread
	private static void settle() {
		// Unlike the loop in openExplorer, this one does not catch SWTException, so such an
		// exception fails the test.
		while (Display.getDefault().readAndDispatch()) {
		}
	}

}
