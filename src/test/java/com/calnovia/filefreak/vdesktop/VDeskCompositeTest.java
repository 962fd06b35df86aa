/*
 * Tests the virtual desktop: saving and reloading a desktop's figures through a newly constructed
 * configurer, zoom mapping, saving a tab whose desktop is missing from the map, mouse handling on
 * figures and the root, and the note search and task list dialogs. Dialogs are driven by asyncExec
 * runnables queued before the blocking call that opens them, and these pick widgets by child
 * index. Draw2d MouseEvents are built through their non-public constructor so that handlers can be
 * called directly.
 */
package com.calnovia.filefreak.vdesktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VDeskCompositeTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void setHome() {
		System.setProperty("user.home", home.toString());
	}

	@Test
	void desktopItemsAreSavedAndReadBack() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		FileFreakConfigurer conf = FileFreakConfigurer.getInstance();
		conf.setShell(shell);
		LestRootFigure desk = new LestRootFigure();
		desk.vdeskName = "Work";
		// The figure is registered in the map under the same name that the VDeskComposite is
		// given.
		conf.componentVDeskMap.put("Work", desk);
		VDeskComposite vdesk = new VDeskComposite(shell, SWT.NONE, "Work");

		// a file icon, as a paste adds it
		Path file = Files.writeString(Paths.get(conf.getNativeSupport().getApplicationFolder(), "todo.txt"), "x");
		LestDragFigure icon = new LestDragFigure(LestFile.getInstance().getLestFileForPath(file, true), EDragFigureType.FILE_TYPE);
		icon.setBounds(new Rectangle(100, 100, 60, 100));
		desk.add(icon);
		// a note, as addNote makes it
		LestFileAdapter noteFile = new LestFileAdapter();
		noteFile.setPath("Shopping");
		LestDragFigure note = new LestDragFigure(noteFile, EDragFigureType.NOTE_TYPE);
		// Both the figure type and the note text are set on the figure itself; items() reads both
		// from there.
		note.figureType = EDragFigureType.NOTE_TYPE;
		note.noteUrl = "milk\nbread";
		note.setBounds(new Rectangle(200, 100, 120, 70));
		desk.add(note);
		// a web link through the link dialog: URL without scheme, no caption, no preview
		display.asyncExec(() -> {
			Shell dialog = display.getShells()[display.getShells().length - 1];
			((Text) dialog.getChildren()[1]).setText("example.org");
			((Button) dialog.getChildren()[4]).setSelection(false);
			((Button) ((Composite) dialog.getChildren()[5]).getChildren()[0]).notifyListeners(SWT.Selection, null);
		});
		vdesk.addLink();

		// A second configurer reads back what was saved, while the first one stays in use.
		FileFreakConfigurer restarted = newConfigurer();
		restarted.initVDesk();

		// Compares type, path, note text and bounds of every figure, in order, before and after
		// the reload.
		assertEquals(items(desk), items(restarted.componentVDeskMap.get("Work")));
		assertEquals("[FILE_TYPE " + file.toRealPath() + " null 100,100,60,100, NOTE_TYPE Shopping milk\nbread 200,100,120,70, "
				+ "WEB_LINK_TYPE https://example.org https://example.org 100,100,60,100]", items(desk).toString());
		shell.dispose();
	}

	// icons are dragged in desktop units, so a mouse point on a half-size desktop maps to twice its value
	@Test
	void zoomedOutDesktopMapsMousePointsToDesktopUnits() {
		Shell shell = new Shell(Display.getDefault());
		VDeskComposite vdesk = new VDeskComposite(shell, SWT.NONE, "Zoom");

		// At scale 0.5, translateToRelative divides by the scale: 100 becomes 200 and 40 becomes
		// 80.
		vdesk.scaleDiagram(0.5f, false);

		Point onCanvas = new Point(100, 40);
		vdesk.getRoot().translateToRelative(onCanvas);
		assertEquals(new Point(200, 80), onCanvas);
		shell.dispose();
	}

	// a tab left open under a desktop's old name (Edit renames it) must not be saved without a name
	@Test
	void tabOfUnknownDesktopIsSavedUnderItsName() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		// The composite's name is not a key in componentVDeskMap, as happens after a rename.
		new VDeskComposite(shell, SWT.NONE, "Renamed away");
		FileFreakConfigurer.getInstance().saveVirtualDesktopObject();

		FileFreakConfigurer restarted = newConfigurer();
		restarted.initVDesk();

		assertTrue(restarted.componentVDeskMap.containsKey("Renamed away"));
		// No null key may come back from the reload.
		assertFalse(restarted.componentVDeskMap.containsKey(null));
		shell.dispose();
	}

	// moving the mouse over an icon with a button held that was not pressed on it (as after a
	// popup menu closes) must not throw out of the event loop
	@Test
	void dragWithoutPressOnIconIsIgnored() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		VDeskComposite vdesk = new VDeskComposite(shell, SWT.NONE, "Drag");
		LestFileAdapter lfa = new LestFileAdapter();
		lfa.setPath("a.txt");
		LestDragFigure icon = new LestDragFigure(lfa, EDragFigureType.FILE_TYPE);
		icon.setBounds(new Rectangle(100, 100, 60, 100));
		vdesk.getRoot().add(icon);
		// The constructor takes x, y, dispatcher, source figure, button and state mask.
		Constructor<org.eclipse.draw2d.MouseEvent> c = org.eclipse.draw2d.MouseEvent.class.getDeclaredConstructor(
				int.class, int.class, org.eclipse.draw2d.EventDispatcher.class, org.eclipse.draw2d.IFigure.class, int.class, int.class);
		c.setAccessible(true);

		// A plain move, then a drag with BUTTON1 in the state mask but no press before it.
		icon.handleMouseMoved(c.newInstance(130, 150, null, icon, 0, 0));
		icon.handleMouseDragged(c.newInstance(140, 160, null, icon, 0, SWT.BUTTON1));

		// The bounds stay unchanged, and no exception escapes the handlers.
		assertEquals(new Rectangle(100, 100, 60, 100), icon.getBounds());
		shell.dispose();
	}

	// a file icon has no noteUrl; the search goes past it to the note
	@Test
	void searchFindsNoteBehindFileIcon() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		FileFreakConfigurer.getInstance().setShell(shell);
		VDeskComposite vdesk = new VDeskComposite(shell, SWT.NONE, "Find");
		LestFileAdapter file = new LestFileAdapter();
		file.setPath("a.txt");
		vdesk.getRoot().add(new LestDragFigure(file, EDragFigureType.FILE_TYPE));
		LestFileAdapter noteFile = new LestFileAdapter();
		noteFile.setPath("Shopping");
		LestDragFigure note = new LestDragFigure(noteFile, EDragFigureType.NOTE_TYPE);
		note.figureType = EDragFigureType.NOTE_TYPE;
		note.noteUrl = "milk\nbread";
		vdesk.getRoot().add(note);
		int[] rows = new int[1];
		display.asyncExec(() -> {
			// The newest shell is taken as the search dialog.
			Shell dialog = display.getShells()[display.getShells().length - 1];
			((Text) dialog.getChildren()[0]).setText("MILK");
			((Button) dialog.getChildren()[1]).notifyListeners(SWT.Selection, null);
			// The upper-case query still has to match the note's "milk", and the row count is read
			// before the dialog is closed.
			rows[0] = ((Table) dialog.getChildren()[2]).getItemCount();
			dialog.close();
		});

		vdesk.openSearchDialog();

		// the note's row and the blank row after the results
		assertEquals(2, rows[0]);
		shell.dispose();
	}

	// deleting the middle task and pressing OK keeps the tasks after it
	@Test
	void taskListKeepsTasksAfterDeletedRow() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		VDeskTaskListDialog dialog = new VDeskTaskListDialog(shell, SWT.NONE);
		// A fresh pojo holding the three tasks a, b and c.
		dialog.nwp = new NoteWidgetPojo();
		for (String task : new String[] {"a", "b", "c"}) {
			dialog.nwp.addNote(task, new Date(), new Date(), "Not started");
		}
		display.asyncExec(() -> {
			// The task list shell is found by its title.
			Shell taskShell = Arrays.stream(display.getShells()).filter(s -> "Task list".equals(s.getText())).findFirst().get();
			// the second row's delete button, then OK
			Arrays.stream(((Table) taskShell.getChildren()[0]).getChildren()).filter(w -> w instanceof Button)
					.skip(1).findFirst().get().notifyListeners(SWT.Selection, null);
			((Composite) taskShell.getChildren()[2]).getChildren()[0].notifyListeners(SWT.Selection, null);
		});

		// open() returns SWT.OK once the queued runnable has pressed OK.
		assertEquals(SWT.OK, dialog.open());
		List<String> tasks = new ArrayList<>();
		dialog.nwp.noteItemList.forEach(ni -> tasks.add(ni.noteText));
		assertEquals(List.of("a", "c"), tasks);
		shell.dispose();
	}

	// a selection box dragged up and to the left selects only the icons it covers
	@Test
	void selectionBoxDraggedUpLeftSelectsCoveredIconsOnly() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		VDeskComposite vdesk = new VDeskComposite(shell, SWT.NONE, "Box");
		LestRootFigure root = vdesk.getRoot();
		LestFileAdapter lfa = new LestFileAdapter();
		lfa.setPath("a.txt");
		LestDragFigure inside = new LestDragFigure(lfa, EDragFigureType.FILE_TYPE);
		inside.setBounds(new Rectangle(100, 100, 60, 100));
		root.add(inside);
		LestDragFigure outside = new LestDragFigure(lfa, EDragFigureType.FILE_TYPE);
		outside.setBounds(new Rectangle(500, 500, 60, 100));
		root.add(outside);
		Constructor<org.eclipse.draw2d.MouseEvent> c = org.eclipse.draw2d.MouseEvent.class.getDeclaredConstructor(
				int.class, int.class, org.eclipse.draw2d.EventDispatcher.class, org.eclipse.draw2d.IFigure.class, int.class, int.class);
		c.setAccessible(true);

		// Press at 300,300 and drag to 50,50: the box spans 50..300 on both axes. It covers the
		// icon at 100..160 × 100..200, but not the one at 500..560 × 500..600.
		root.handleMousePressed(c.newInstance(300, 300, null, root, 1, SWT.BUTTON1));
		root.handleMouseDragged(c.newInstance(50, 50, null, root, 0, SWT.BUTTON1));
		// the box is taken from the last paint
		Image image = new Image(Display.getDefault(), 700, 700);
		GC gc = new GC(image);
		// Painting into an off-screen 700×700 image stands in for a screen paint, so the second
		// drag sees the box.
		root.paint(new SWTGraphics(gc));
		gc.dispose();
		image.dispose();
		root.handleMouseDragged(c.newInstance(50, 50, null, root, 0, SWT.BUTTON1));

		assertTrue(inside.selected);
		assertFalse(outside.selected);
		shell.dispose();
	}

	private static List<String> items(LestRootFigure root) {
		List<String> res = new ArrayList<>();
		for (Object child : root.getChildren()) {
			// Every child of the root must be a LestDragFigure, or the cast throws.
			LestDragFigure f = (LestDragFigure) child;
			Rectangle b = f.getBounds();
			res.add(f.figureType + " " + f.lfa.getPath() + " " + f.noteUrl + " " + b.x + "," + b.y + "," + b.width + "," + b.height);
		}
		return res;
	}

	// a configurer as at the next start, reading the saved files again
	private static FileFreakConfigurer newConfigurer() throws Exception {
		Constructor<FileFreakConfigurer> c = FileFreakConfigurer.class.getDeclaredConstructor();
		// The constructor is not public, so it is made accessible through reflection.
		c.setAccessible(true);
		return c.newInstance();
	}
}
