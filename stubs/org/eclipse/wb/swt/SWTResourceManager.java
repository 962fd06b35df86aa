/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager, which no registry serves.
 * Only the members that the file manager calls: cached images from the classpath, system and
 * RGB colours, and fonts. Written for this project; it is not WindowBuilder's code.
 */
package org.eclipse.wb.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<String, Image> images = new HashMap<>();
	private static final Map<RGB, Color> colors = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();

	/** An image loaded from the classpath resource path, shared; a missing one gives a small blank image. */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			try (InputStream in = clazz.getResourceAsStream(path)) {
				image = in != null ? new Image(display, in) : null;
			} catch (Exception e) {
				image = null;
			}
			if (image == null) {
				image = new Image(display, 16, 16);
				GC gc = new GC(image);
				gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
				gc.fillRectangle(0, 0, 16, 16);
				gc.dispose();
			}
			images.put(key, image);
		}
		return image;
	}

	/** The system colour with the given SWT id. */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent() != null ? Display.getCurrent().getSystemColor(systemColorID)
				: Display.getDefault().getSystemColor(systemColorID);
	}

	/** A shared colour of the given red, green and blue. */
	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colors.get(rgb);
		if (color == null || color.isDisposed()) {
			color = new Color(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	/** A shared font of the given name, height and style. */
	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault(),
					new FontData(name, height, style));
			fonts.put(key, font);
		}
		return font;
	}
}
