/*
 * Stand-in for Nebula's AbstractGridGroupRenderer (org.eclipse.nebula.widgets.gallery), which no
 * registry serves. Written for this project; it is not Nebula's code. It holds the cell size and
 * minimum margin that the Gallery lays items out with.
 */
package org.eclipse.nebula.widgets.gallery;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public abstract class AbstractGridGroupRenderer {

	int itemWidth = 64;
	int itemHeight = 64;
	int minMargin = 5;

	public void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	public void setMinMargin(int minMargin) {
		this.minMargin = minMargin;
	}

	/** Height of a group's title bar; 0 means no title and the group's items always show. */
	abstract int getTitleHeight(Gallery gallery);

	void drawTitle(GC gc, GalleryItem group, Rectangle bounds) {
	}
}
