/*
 * Stand-in for Nebula's DefaultGalleryGroupRenderer (org.eclipse.nebula.widgets.gallery), which no
 * registry serves. Written for this project; it is not Nebula's code. Each group gets a title bar
 * with an expand sign and its text; a click on it expands or collapses the group.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class DefaultGalleryGroupRenderer extends AbstractGridGroupRenderer {

	private Color titleBackground;
	private Color titleForeground;

	public void setTitleBackground(Color color) {
		titleBackground = color;
	}

	public void setTitleForeground(Color color) {
		titleForeground = color;
	}

	@Override
	int getTitleHeight(Gallery gallery) {
		return gallery.lineHeight + 8;
	}

	@Override
	void drawTitle(GC gc, GalleryItem group, Rectangle r) {
		Gallery gallery = group.getGallery();
		gc.setBackground(titleBackground != null ? titleBackground : gallery.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.setForeground(titleForeground != null ? titleForeground : gallery.getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		gc.setFont(gallery.getFont());
		gc.fillRectangle(r);
		int s = 4, cx = r.x + 10, cy = r.y + r.height / 2;
		// a triangle pointing right when collapsed, down when expanded
		gc.setBackground(gc.getForeground());
		gc.fillPolygon(group.expanded ? new int[] { cx - s, cy - s / 2, cx + s, cy - s / 2, cx, cy + s / 2 + 1 }
				: new int[] { cx - s / 2, cy - s, cx - s / 2, cy + s, cx + s / 2 + 1, cy });
		gc.drawText(group.getText(), r.x + 20, r.y + 4, true);
		gc.drawLine(r.x, r.y + r.height - 1, r.x + r.width, r.y + r.height - 1);
	}
}
