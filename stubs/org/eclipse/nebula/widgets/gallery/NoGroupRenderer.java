/*
 * Stand-in for Nebula's NoGroupRenderer (org.eclipse.nebula.widgets.gallery), which no registry
 * serves. Written for this project; it is not Nebula's code. Groups get no title and their items
 * show whatever the group's expanded flag.
 */
package org.eclipse.nebula.widgets.gallery;

public class NoGroupRenderer extends AbstractGridGroupRenderer {

	@Override
	int getTitleHeight(Gallery gallery) {
		return 0;
	}
}
