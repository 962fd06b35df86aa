/*
 * Stand-in for the Nebula Gallery widget (org.eclipse.nebula.widgets.gallery), which no registry
 * serves. Written for this project from the calls it makes; it is not Nebula's code.
 * A canvas holding groups (top-level GalleryItems) of thumbnail items, laid out in cells of the
 * group renderer's item size: V_SCROLL wraps them into rows that scroll down, H_SCROLL puts them
 * in one row that scrolls across. SWT.VIRTUAL is accepted and ignored (items are made eagerly).
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;

public class Gallery extends Canvas {

	final List<GalleryItem> groups = new ArrayList<GalleryItem>();
	private final List<GalleryItem> selection = new ArrayList<GalleryItem>();
	private GalleryItem anchor;
	private final boolean vertical;
	private DefaultGalleryItemRenderer itemRenderer = new DefaultGalleryItemRenderer();
	private AbstractGridGroupRenderer groupRenderer = new NoGroupRenderer();
	final int lineHeight;

	public Gallery(Composite parent, int style) {
		// Only the scroll-bar and border bits reach the Canvas, and no other style bit is kept, so
		// flags such as SWT.MULTI change nothing in this stub.
		super(parent, (style & (SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER)) | SWT.DOUBLE_BUFFERED);
		vertical = (style & SWT.H_SCROLL) == 0;
		GC gc = new GC(this);
		lineHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		ScrollBar bar = getBar();
		if (bar != null) {
			bar.addListener(SWT.Selection, e -> redraw());
		}
		addListener(SWT.Resize, e -> {
			updateLayout();
			redraw();
		});
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Dispose, e -> removeAll());
		addListener(SWT.MouseDown, this::onMouseDown);
		addListener(SWT.MouseDoubleClick, e -> {
			GalleryItem item = getItem(new Point(e.x, e.y));
			if (item != null) {
				fire(SWT.DefaultSelection, item);
			}
		});
		addListener(SWT.KeyDown, this::onKeyDown);
		// arrow keys move the selection instead of traversing focus
		addListener(SWT.Traverse, e -> {
			if (e.detail == SWT.TRAVERSE_ARROW_NEXT || e.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
				e.doit = false;
			}
		});
	}

	public void setItemRenderer(DefaultGalleryItemRenderer renderer) {
		itemRenderer = renderer;
		redraw();
	}

	public void setGroupRenderer(AbstractGridGroupRenderer renderer) {
		groupRenderer = renderer;
		redraw();
	}

	public void addSelectionListener(SelectionListener listener) {
		addTypedListener(listener, SWT.Selection, SWT.DefaultSelection);
	}

	public GalleryItem[] getSelection() {
		return selection.toArray(new GalleryItem[0]);
	}

	/** Replaces the selection without firing an event and scrolls its last item into view. */
	public void setSelection(GalleryItem[] items) {
		selection.clear();
		for (GalleryItem item : items) {
			if (item != null && !item.isDisposed()) {
				selection.add(item);
			}
		}
		anchor = selection.isEmpty() ? null : selection.get(selection.size() - 1);
		showItem(anchor);
		redraw();
	}

	public GalleryItem getItem(int index) {
		return groups.get(index);
	}

	public GalleryItem[] getItems() {
		return groups.toArray(new GalleryItem[0]);
	}

	public int getItemCount() {
		return groups.size();
	}

	/** The thumbnail item under a point in widget coordinates, or null. */
	public GalleryItem getItem(Point point) {
		updateLayout();
		int x = point.x + offset(true), y = point.y + offset(false);
		for (GalleryItem group : groups) {
			for (GalleryItem item : group.items) {
				if (item.bounds != null && item.bounds.contains(x, y)) {
					return item;
				}
			}
		}
		return null;
	}

	/** Disposes every group and item; their images belong to the caller and are left alone. */
	public void removeAll() {
		for (GalleryItem group : groups) {
			for (GalleryItem item : group.items) {
				item.dispose();
			}
			group.dispose();
		}
		groups.clear();
		selection.clear();
		anchor = null;
		ScrollBar bar = getBar();
		if (bar != null) {
			bar.setSelection(0);
		}
		redraw();
	}

	void redrawItem(GalleryItem item) {
		if (item.bounds == null) {
			redraw();
		} else {
			redraw(item.bounds.x - offset(true), item.bounds.y - offset(false), item.bounds.width, item.bounds.height, false);
		}
	}

	private ScrollBar getBar() {
		return vertical ? getVerticalBar() : getHorizontalBar();
	}

	private int offset(boolean horizontal) {
		ScrollBar bar = getBar();
		return (bar == null || horizontal == vertical) ? 0 : bar.getSelection();
	}

	/** Gives every group its title bounds and every shown item its cell, then sizes the scroll bar. */
	private void updateLayout() {
		Rectangle area = getClientArea();
		int w = groupRenderer.itemWidth, h = groupRenderer.itemHeight, m = groupRenderer.minMargin;
		int title = groupRenderer.getTitleHeight(this);
		int cols = vertical ? Math.max(1, (area.width - m) / (w + m)) : Integer.MAX_VALUE;
		int gap = vertical ? Math.max(m, (area.width - cols * w) / (cols + 1)) : m;
		int pos = 0;
		for (GalleryItem group : groups) {
			boolean show = title == 0 || group.expanded;
			int n = 0;
			for (GalleryItem item : group.items) {
				if (!show) {
					item.bounds = null;
				} else if (vertical) {
					item.bounds = new Rectangle(gap + (n % cols) * (w + gap), pos + title + m + (n / cols) * (h + m), w, h);
				} else {
					item.bounds = new Rectangle(pos + m + n * (w + m), title + m, w, h);
				}
				n += show ? 1 : 0;
			}
			if (vertical) {
				group.bounds = new Rectangle(0, pos, area.width, title);
				pos += title + (n > 0 ? m + ((n + cols - 1) / cols) * (h + m) : 0);
			} else {
				int span = n > 0 ? m + n * (w + m) : w + 2 * m;
				group.bounds = new Rectangle(pos, 0, span, title);
				pos += span;
			}
		}
		ScrollBar bar = getBar();
		if (bar != null) {
			int page = Math.max(1, vertical ? area.height : area.width);
			bar.setValues(Math.min(bar.getSelection(), Math.max(0, pos - page)), 0, Math.max(pos, page), page, Math.max(1, (vertical ? h : w) / 4), page);
		}
	}

	private void showItem(GalleryItem item) {
		ScrollBar bar = getBar();
		if (item == null || bar == null) {
			return;
		}
		updateLayout();
		if (item.bounds != null) {
			int start = vertical ? item.bounds.y : item.bounds.x;
			int size = vertical ? item.bounds.height : item.bounds.width;
			if (start < bar.getSelection()) {
				bar.setSelection(start);
			} else if (start + size > bar.getSelection() + bar.getThumb()) {
				bar.setSelection(start + size - bar.getThumb());
			}
		}
	}

	private void paint(GC gc) {
		updateLayout();
		int dx = offset(true), dy = offset(false);
		Rectangle view = getClientArea();
		view.x += dx;
		view.y += dy;
		for (GalleryItem group : groups) {
			if (group.bounds.height > 0 && group.bounds.intersects(view)) {
				groupRenderer.drawTitle(gc, group, new Rectangle(group.bounds.x - dx, group.bounds.y - dy, group.bounds.width, group.bounds.height));
			}
			for (GalleryItem item : group.items) {
				if (item.bounds != null && item.bounds.intersects(view)) {
					itemRenderer.draw(gc, item, selection.contains(item), item.bounds.x - dx, item.bounds.y - dy, item.bounds.width, item.bounds.height);
				}
			}
		}
	}

	private void onMouseDown(Event e) {
		setFocus();
		GalleryItem item = getItem(new Point(e.x, e.y));
		if (item == null) {
			// a click on a group title expands or collapses the group
			for (GalleryItem group : groups) {
				if (group.bounds != null && group.bounds.height > 0 && group.bounds.contains(e.x + offset(true), e.y + offset(false))) {
					group.setExpanded(!group.expanded);
				}
			}
			return;
		}
		// Ctrl-click toggles and Shift-click selects a range in every gallery here, unlike
		// Nebula's Gallery, which keeps a single selection unless it is made with SWT.MULTI.
		if ((e.stateMask & SWT.MOD1) != 0) {
			if (!selection.remove(item)) {
				selection.add(item);
			}
			anchor = item;
		} else if ((e.stateMask & SWT.SHIFT) != 0 && anchor != null && !anchor.isDisposed()) {
			List<GalleryItem> shown = shownItems();
			int a = shown.indexOf(anchor), b = shown.indexOf(item);
			selection.clear();
			selection.addAll(shown.subList(Math.min(a, b) < 0 ? b : Math.min(a, b), Math.max(a, b) + 1));
		} else if (e.button == 1 || !selection.contains(item)) {
			selection.clear();
			selection.add(item);
			anchor = item;
		}
		redraw();
		fire(SWT.Selection, item);
	}

	/** Plain arrow keys move the selection to the neighbouring item; Ctrl+arrow is left to the key listeners. */
	private void onKeyDown(Event e) {
		// Only the four arrow keys move the selection in this stub; Home, End, Page Up and Page
		// Down are ignored, where Nebula's Gallery also navigates with them.
		if ((e.stateMask & SWT.MOD1) != 0 || (e.keyCode != SWT.ARROW_LEFT && e.keyCode != SWT.ARROW_RIGHT && e.keyCode != SWT.ARROW_UP && e.keyCode != SWT.ARROW_DOWN)) {
			return;
		}
		List<GalleryItem> shown = shownItems();
		if (shown.isEmpty()) {
			return;
		}
		GalleryItem current = selection.isEmpty() ? null : selection.get(selection.size() - 1);
		int index = shown.indexOf(current);
		GalleryItem next = null;
		if (index < 0) {
			next = shown.get(0);
		} else if (e.keyCode == SWT.ARROW_LEFT || e.keyCode == SWT.ARROW_RIGHT) {
			index += e.keyCode == SWT.ARROW_LEFT ? -1 : 1;
			next = index >= 0 && index < shown.size() ? shown.get(index) : null;
		} else {
			// the item in the nearest row above or below with the closest column
			boolean down = e.keyCode == SWT.ARROW_DOWN;
			Rectangle cur = current.bounds;
			for (GalleryItem item : shown) {
				Rectangle b = item.bounds;
				if (down ? b.y > cur.y : b.y < cur.y) {
					if (next == null || b.y != next.bounds.y && (down ? b.y < next.bounds.y : b.y > next.bounds.y)
							|| b.y == next.bounds.y && Math.abs(b.x - cur.x) < Math.abs(next.bounds.x - cur.x)) {
						next = item;
					}
				}
			}
		}
		if (next != null) {
			setSelection(new GalleryItem[] { next });
			fire(SWT.Selection, next);
		}
	}

	private List<GalleryItem> shownItems() {
		updateLayout();
		List<GalleryItem> shown = new ArrayList<GalleryItem>();
		for (GalleryItem group : groups) {
			for (GalleryItem item : group.items) {
				if (item.bounds != null) {
					shown.add(item);
				}
			}
		}
		return shown;
	}

	private void fire(int type, GalleryItem item) {
		Event event = new Event();
		event.item = item;
		notifyListeners(type, event);
	}
}
