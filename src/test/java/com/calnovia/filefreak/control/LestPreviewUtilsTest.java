/*
 * Checks the preview helpers on files built in a temporary folder: a source viewer that shows Java
 * text read-only, JPEG and TIFF orientation read from their tags and applied to the image, and a
 * PDF page rendered along with its page count. Display.getDefault() is called before SWT images
 * are made, so a display exists.
 */
package com.calnovia.filefreak.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LestPreviewUtilsTest {

	@TempDir
	Path dir;

	// a source file shown as the preview pane does: keywords for its extension, then its text
	@Test
	void sourceFilePreviewsItsText() throws Exception {
		Path file = dir.resolve("Hello.java");
		String source = "public class Hello {\n\tint count = 1;\n}\n";
		Files.writeString(file, source);
		Shell shell = new Shell(Display.getDefault());
		Composite pane = new Composite(shell, SWT.NONE);
		GenericSourceViewer viewer = new GenericSourceViewer();
		// Built with the keyword int and false, then given the keywords the preview uses for the
		// java extension; the layout is set on the pane afterwards.
		viewer.BuildViewer(pane, new String[] { "int" }, false);
		pane.setLayout(new FillLayout());

		viewer.setKeywords(LestPreviewUtils.getInstance().getKeywordsForFile("java"));
		viewer.setText(Files.readString(file));

		// The text comes back exactly as written, tabs and newlines included.
		assertEquals(source, viewer.getText());
		// the preview pane is read-only
		StyledText text = (StyledText) ((Composite) pane.getChildren()[0]).getChildren()[0];
		assertFalse(text.getEditable());
		shell.dispose();
	}

	@Test
	void jpegWithExifOrientation6IsShownUpright() throws Exception {
		// 40x20, left half red, right half blue, stored sideways (orientation 6)
		BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 20);
		g.setColor(Color.BLUE);
		g.fillRect(20, 0, 20, 20);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		byte[] b = jpeg.toByteArray();
		// APP1 "Exif", big-endian TIFF header, IFD0 with one SHORT entry: Orientation (0x0112) = 6
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0,
				0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
		// Bytes 4 and 5 hold the big-endian APP0 length, which counts its own two length bytes,
		// and the 4 covers the SOI and APP0 markers; with a length of 16, at is 20.
		int at = 4 + ((b[4] & 0xFF) << 8 | (b[5] & 0xFF)); // after SOI and the JFIF APP0 segment
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(b, 0, at);
		// The Exif segment is spliced in right after APP0, ahead of the rest of the JPEG.
		out.write(app1);
		out.write(b, at, b.length - at);
		Path file = dir.resolve("sideways.jpg");
		Files.write(file, out.toByteArray());
		String path = file.toString();

		Display.getDefault();
		Image shown = LestPreviewUtils.getInstance().getImageRotated(path);
		ImageData data = shown.getImageData();
		// Orientation 6 turns the 40x20 picture into one 20 wide and 40 tall, with the red left
		// half on top.
		assertEquals(20, data.width);
		assertEquals(40, data.height);
		// One sample from the top half and one from the bottom; the thresholds allow for JPEG
		// colour loss.
		RGB top = data.palette.getRGB(data.getPixel(10, 5));
		RGB bottom = data.palette.getRGB(data.getPixel(10, 35));
		assertTrue(top.red > 200 && top.blue < 80, "top " + top);
		assertTrue(bottom.blue > 200 && bottom.red < 80, "bottom " + bottom);
		shown.dispose();

		// the thumbnail workers' path: rotate, then write as JPEG again
		BufferedImage thumb = LestPreviewUtils.getInstance().rotateImage(ImageIO.read(file.toFile()),
				LestPreviewUtils.getInstance().getImageOrientation(path));
		assertEquals(20, thumb.getWidth());
		assertTrue(ImageIO.write(thumb, "jpg", new ByteArrayOutputStream()));
	}

	// a TIFF keeps its first directory after the image data, here well past the first 128 KiB
	@Test
	void tiffWithItsDirectoryAfterTheImageDataReadsItsOrientation() throws Exception {
		int data = 200_000;
		// An 8-byte header, 200000 bytes of filler and an 18-byte directory: a 2-byte entry count,
		// one 12-byte entry and a 4-byte next offset.
		ByteBuffer tiff = ByteBuffer.allocate(8 + data + 18).order(ByteOrder.LITTLE_ENDIAN);
		// The header's directory offset is 8 + 200000 = 200008, beyond the first 131072 bytes.
		tiff.put(new byte[] { 'I', 'I', 42, 0 }).putInt(8 + data).position(8 + data);
		// IFD0 with one SHORT entry: Orientation (0x0112) = 6, then no next IFD
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) 6).putShort((short) 0).putInt(0);
		Path file = dir.resolve("scan.tif");
		Files.write(file, tiff.array());

		assertEquals(6, LestPreviewUtils.getInstance().getImageOrientation(file.toString()));
	}

	@Test
	void pdfFirstPageRendersWithPageCount() throws Exception {
		Path file = dir.resolve("two.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		doc.addPage(new PDPage());
		doc.save(file.toString());
		doc.close();
		// A one-element array that getImageForPdf fills with the page count.
		int[] noPages = new int[1];

		Display.getDefault();
		Image page = LestPreviewUtils.getInstance().getImageForPdf(file.toString(), 1, noPages);

		assertNotNull(page);
		assertEquals(2, noPages[0]);
		// US Letter, 612 x 792 points, at 96 dpi
		assertEquals(816, page.getImageData().width);
		page.dispose();
	}
}
