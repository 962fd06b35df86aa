package com.calnovia.filefreak.vdesktop;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ScaledGraphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;

/**
 * Holds the root figure of a virtual desktop and draws it scaled. Children keep unscaled
 * coordinates; mouse points reach them divided by the scale through translateFromParent.
 */
public class LestZoomFigure extends Figure {

	private double scale = 1.0;

	public void setScale(double newScale) {
		if (scale == newScale) {
			return;
		}
		scale = newScale;
		revalidate();
		repaint();
	}

	public boolean isCoordinateSystem() {
		return true;
	}

	/**
	 * The area the children are laid out in, in unscaled units. At 0.5 the root gets twice the size.
	 */
	public Rectangle getClientArea(Rectangle rect) {
		super.getClientArea(rect);
		rect.scale(1 / scale);
		return rect;
	}

	public void translateToParent(Translatable t) {
		t.performScale(scale);
		super.translateToParent(t);
	}

	public void translateFromParent(Translatable t) {
		super.translateFromParent(t);
		t.performScale(1 / scale);
	}

	protected void paintClientArea(Graphics graphics) {
		if (scale == 1.0) {
			super.paintClientArea(graphics);
			return;
		}
		ScaledGraphics g = new ScaledGraphics(graphics);
		g.scale(scale);
		g.pushState();
		paintChildren(g);
		g.popState();
		g.dispose();
		graphics.restoreState();
	}
}
