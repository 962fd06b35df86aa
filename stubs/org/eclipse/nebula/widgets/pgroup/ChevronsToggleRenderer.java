/*
 * Stand-in for Nebula's ChevronsToggleRenderer (org.eclipse.nebula.widgets.pgroup), which no
 * registry serves. Written for this project; it is not Nebula's code. It draws a double chevron
 * in a PGroup's title bar: pointing up when expanded, down when collapsed.
 */
package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.graphics.GC;

public class ChevronsToggleRenderer {

	void paint(GC gc, int x, int y, int size, boolean expanded) {
		int cx = x + size / 2, cy = y + size / 2, s = 3;
		for (int d = -s; d <= s; d += 2 * s) {
			int tip = expanded ? cy + d - s / 2 : cy + d + s / 2;
			int base = expanded ? tip + s : tip - s;
			gc.drawPolyline(new int[] { cx - s, base, cx, tip, cx + s, base });
		}
	}
}
