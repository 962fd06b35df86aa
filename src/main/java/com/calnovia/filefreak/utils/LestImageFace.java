/*
 * Plain data holder pairing an image path and region x1,y1 to x2,y2 with a label, vector and
 * shape.
 */
package com.calnovia.filefreak.utils;

public class LestImageFace {
	public String path;
	public float[] valuesVector;
	public long[] shapeInfo;
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public String label;
	public boolean isCompressed;
	public int sourceWidth;
	public int sourceHeight;
}
