/*
 * Stand-in for the Nebula GalleryItem (org.eclipse.nebula.widgets.gallery), which no registry
 * serves. Written for this project from the calls it makes; it is not Nebula's code.
 * Made with a Gallery as parent it is a group; made with a group as parent it is a thumbnail.
 */
package org.eclipse.nebula.widgets.gallery;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Item;

public class GalleryItem extends Item {

	private final Gallery gallery;
	final List<GalleryItem> items = new ArrayList<GalleryItem>();
	boolean expanded;
	Color background;
	Color foreground;
	Font font;
	/** Title bounds of a group, or the cell of a shown item, in unscrolled gallery coordinates. */
	Rectangle bounds;

	public GalleryItem(Gallery parent, int style) {
		super(parent, style);
		gallery = parent;
		parent.groups.add(this);
		parent.redraw();
	}

	public GalleryItem(GalleryItem parent, int style) {
		super(parent, style);
		gallery = parent.gallery;
		parent.items.add(this);
		gallery.redraw();
	}

	@Override
	protected void checkSubclass() {
		// subclassing Item is allowed here
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		gallery.redrawItem(this);
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		gallery.redraw();
	}

	public void setBackground(Color color) {
		background = color;
		gallery.redrawItem(this);
	}

	public void setForeground(Color color) {
		foreground = color;
		gallery.redrawItem(this);
	}

	public void setFont(Font font) {
		this.font = font;
		gallery.redrawItem(this);
	}

	Gallery getGallery() {
		return gallery;
	}

	public GalleryItem getItem(int index) {
		return items.get(index);
	}

	public GalleryItem[] getItems() {
		return items.toArray(new GalleryItem[0]);
	}

	public int getItemCount() {
		return items.size();
	}
}
