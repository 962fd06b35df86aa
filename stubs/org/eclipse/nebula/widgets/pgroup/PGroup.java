/*
 * Stand-in for the Nebula PGroup widget (org.eclipse.nebula.widgets.pgroup), which no registry
 * serves. Written for this project from the calls it makes; it is not Nebula's code.
 * A composite with a title bar (image and text) above its children. A click on the title bar
 * collapses or expands it and fires SWT.Collapse / SWT.Expand to the ExpandListeners; collapsed,
 * the children are hidden and the preferred height is the title bar's.
 */
package org.eclipse.nebula.widgets.pgroup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ExpandListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

public class PGroup extends Composite {

	private static final int MARGIN = 4;
	private Image image;
	private String text = "";
	private RectangleGroupStrategy strategy = new RectangleGroupStrategy();
	private ChevronsToggleRenderer toggleRenderer;
	private Color titleForeground;
	private boolean expanded = true;
	private final List<Control> hidden = new ArrayList<Control>();
	private final int lineHeight;

	public PGroup(Composite parent, int style) {
		super(parent, style);
		GC gc = new GC(this);
		lineHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		addListener(SWT.Paint, e -> paintTitle(e.gc));
		addListener(SWT.MouseDown, e -> {
			if (e.button == 1 && e.y < getTitleHeight()) {
				setExpanded(!expanded);
				notifyListeners(expanded ? SWT.Expand : SWT.Collapse, new Event());
			}
		});
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	/** The title's text colour; the children keep their own colours. */
	@Override
	public void setForeground(Color color) {
		titleForeground = color;
		redraw();
	}

	public void setStrategy(RectangleGroupStrategy strategy) {
		this.strategy = strategy;
		redraw();
	}

	public void setToggleRenderer(ChevronsToggleRenderer toggleRenderer) {
		this.toggleRenderer = toggleRenderer;
		redraw();
	}

	public void addExpandListener(ExpandListener listener) {
		addTypedListener(listener, SWT.Expand, SWT.Collapse);
	}

	/** Hides or shows the children and re-lays out the parent; fires no event. */
	public void setExpanded(boolean expanded) {
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		if (!expanded) {
			for (Control child : getChildren()) {
				if (child.getVisible()) {
					child.setVisible(false);
					hidden.add(child);
				}
			}
		} else {
			for (Control child : hidden) {
				if (!child.isDisposed()) {
					child.setVisible(true);
				}
			}
			hidden.clear();
		}
		getParent().layout(new Control[] { this });
		redraw();
	}

	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		int title = getTitleHeight();
		return new Rectangle(area.x, area.y + title, area.width, Math.max(0, area.height - title));
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		int title = getTitleHeight();
		return super.computeTrim(x, y - title, width, height + title);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		if (expanded) {
			return super.computeSize(wHint, hHint, changed);
		}
		Point size = super.computeSize(wHint, SWT.DEFAULT, changed);
		return new Point(size.x, getTitleHeight());
	}

	private int getTitleHeight() {
		int height = lineHeight;
		if (image != null && !image.isDisposed()) {
			height = Math.max(height, image.getBounds().height);
		}
		return height + 2 * MARGIN;
	}

	private void paintTitle(GC gc) {
		Rectangle r = super.getClientArea();
		r.height = getTitleHeight();
		strategy.paintBackground(gc, r);
		int x = MARGIN;
		if (image != null && !image.isDisposed()) {
			gc.drawImage(image, x, (r.height - image.getBounds().height) / 2);
			x += image.getBounds().width + MARGIN;
		}
		gc.setForeground(titleForeground != null ? titleForeground : getForeground());
		gc.drawText(text, x, (r.height - gc.getFontMetrics().getHeight()) / 2, true);
		if (toggleRenderer != null) {
			toggleRenderer.paint(gc, r.x + r.width - r.height, r.y, r.height, expanded);
		}
	}
}
