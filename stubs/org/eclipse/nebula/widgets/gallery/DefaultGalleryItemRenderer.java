/*
 * Stand-in for Nebula's DefaultGalleryItemRenderer (org.eclipse.nebula.widgets.gallery), which no
 * registry serves. Written for this project; it is not Nebula's code. It paints a thumbnail cell:
 * the image shrunk to fit with its aspect kept, the label below it, the item's or the selection's
 * colours, and the overlay images set with GalleryItem.setData(OVERLAY_..., Image[]) in the corners.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class DefaultGalleryItemRenderer {

	private static final String OVERLAY = "org.eclipse.nebula.widget.gallery.";
	private Color selectionBackground;
	private Color selectionForeground;
	private boolean dropShadows;
	private boolean roundedSelectionCorners;

	public void setSelectionBackgroundColor(Color color) {
		selectionBackground = color;
	}

	public void setSelectionForegroundColor(Color color) {
		selectionForeground = color;
	}

	public void setDropShadows(boolean dropShadows) {
		this.dropShadows = dropShadows;
	}

	public void setShowRoundedSelectionCorners(boolean rounded) {
		roundedSelectionCorners = rounded;
	}

	void draw(GC gc, GalleryItem item, boolean selected, int x, int y, int w, int h) {
		Gallery gallery = item.getGallery();
		Color back = selected ? (selectionBackground != null ? selectionBackground : gallery.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION)) : item.background;
		if (back != null) {
			gc.setBackground(back);
			if (roundedSelectionCorners) {
				gc.fillRoundRectangle(x, y, w, h, 12, 12);
			} else {
				gc.fillRectangle(x, y, w, h);
			}
		}
		gc.setFont(item.font != null ? item.font : gallery.getFont());
		int label = gc.getFontMetrics().getHeight() + 2;
		Rectangle area = new Rectangle(x + 2, y + 2, w - 4, h - label - 4);
		Image image = item.getImage();
		if (image != null && !image.isDisposed() && area.width > 0 && area.height > 0) {
			Rectangle ib = image.getBounds();
			double scale = Math.min(1, Math.min((double) area.width / ib.width, (double) area.height / ib.height));
			int iw = Math.max(1, (int) (ib.width * scale)), ih = Math.max(1, (int) (ib.height * scale));
			area = new Rectangle(area.x + (area.width - iw) / 2, area.y + (area.height - ih) / 2, iw, ih);
			// The shadow is one opaque block offset by 3 pixels, and its size cannot be set;
			// Nebula's renderer has setDropShadowsSize for that.
			if (dropShadows) {
				gc.setBackground(gallery.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				gc.fillRectangle(area.x + 3, area.y + 3, iw, ih);
			}
			gc.drawImage(image, 0, 0, ib.width, ib.height, area.x, area.y, iw, ih);
		}
		drawOverlay(gc, item.getData(OVERLAY + "topLeftOverlay"), area, true, true);
		drawOverlay(gc, item.getData(OVERLAY + "topRightOverlay"), area, false, true);
		drawOverlay(gc, item.getData(OVERLAY + "bottomLeftOverlay"), area, true, false);
		drawOverlay(gc, item.getData(OVERLAY + "bottomRightOverlay"), area, false, false);
		Color fore = selected && selectionForeground != null ? selectionForeground : item.foreground;
		gc.setForeground(fore != null ? fore : gallery.getForeground());
		// The label is always drawn and its line height always kept below the image, since this
		// stub lacks the setShowLabels that Nebula's renderer offers.
		String text = item.getText();
		// long labels are cut and end in "..."
		for (int n = text.length(); n > 0 && gc.textExtent(text).x > w - 4; n--) {
			text = item.getText().substring(0, n - 1) + "...";
		}
		gc.drawText(text, x + (w - gc.textExtent(text).x) / 2, y + h - label, true);
	}

	/** Draws the overlay images side by side in one corner of the image area. */
	private void drawOverlay(GC gc, Object value, Rectangle r, boolean left, boolean top) {
		if (!(value instanceof Image[])) {
			return;
		}
		int total = 0, height = 0;
		for (Image image : (Image[]) value) {
			if (image != null && !image.isDisposed()) {
				total += image.getBounds().width;
				height = Math.max(height, image.getBounds().height);
			}
		}
		int x = left ? r.x : r.x + r.width - total;
		for (Image image : (Image[]) value) {
			if (image != null && !image.isDisposed()) {
				Rectangle b = image.getBounds();
				gc.drawImage(image, x, top ? r.y : r.y + r.height - b.height);
				x += b.width;
			}
		}
	}
}
