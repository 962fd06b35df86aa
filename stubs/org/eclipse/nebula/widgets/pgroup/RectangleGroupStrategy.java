/*
 * Stand-in for Nebula's RectangleGroupStrategy (org.eclipse.nebula.widgets.pgroup), which no
 * registry serves. Written for this project; it is not Nebula's code. It fills a PGroup's title
 * bar with the colours given to setBackground, or the group's own background without them.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class RectangleGroupStrategy {

	private Color[] colors;
	private int[] percents;
	private boolean vertical;

	/** colors[i] runs into colors[i + 1] up to percents[i] of the bar's height (or width if not vertical). */
	public void setBackground(Color[] colors, int[] percents, boolean vertical) {
		this.colors = colors;
		this.percents = percents;
		this.vertical = vertical;
	}

	void paintBackground(GC gc, Rectangle r) {
		if (colors == null || colors.length == 0) {
			return;
		}
		int size = vertical ? r.height : r.width, from = 0;
		for (int i = 0; i < percents.length && i + 1 < colors.length; i++) {
			int to = size * percents[i] / 100;
			gc.setForeground(colors[i]);
			gc.setBackground(colors[i + 1]);
			if (vertical) {
				gc.fillGradientRectangle(r.x, r.y + from, r.width, to - from, true);
			} else {
				gc.fillGradientRectangle(r.x + from, r.y, to - from, r.height, false);
			}
			from = to;
		}
		if (from < size) {
			gc.setBackground(colors[colors.length - 1]);
			gc.fillRectangle(vertical ? new Rectangle(r.x, r.y + from, r.width, size - from) : new Rectangle(r.x + from, r.y, size - from, r.height));
		}
	}
}
