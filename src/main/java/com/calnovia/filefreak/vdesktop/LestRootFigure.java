/*
 * Acts as the root draw2d figure of a virtual desktop. It paints a flat or gradient background,
 * then an optional wallpaper scaled to fit, then a rubber-band selection box, and finally its
 * child figures. Mouse press, drag and release drive the selection: press records the start point
 * and clears every child's selected and focused flags, drag marks the children the box overlaps,
 * and release ends the box. Wallpaper files are copied into the application folder, and the scaled
 * copy is cached until the figure's size changes. Child figures are iterated as LestDragFigure
 * throughout.
 */
package com.calnovia.filefreak.vdesktop;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class LestRootFigure extends Figure {
	/**
	 * True between press and release; paint draws the selection box only while it is set.
	 */
	private boolean mouseDown;
	private Point startLocation;
	private Point currentLocation;
	private Rectangle bounds;
	/**
	 * Rebuilt on every paint while the mouse is down and read by selectChildFigures; its width or
	 * height is negative when the drag goes left or up.
	 */
	private Rectangle rect;//current selection box
	public boolean ctrlDown;
	private Image backgroundImage;
	/**
	 * Scaled copy of backgroundImage; bcWidth and bcHeight hold the figure size it was made for.
	 */
	private Image bcimage;
	private int bcWidth;
	private int bcHeight;
	/**
	 * Grid cell size used by alignFiguresToGrid.
	 */
	public int iconWidth=60;
	public int iconHeigh=100;
	
	private int[] backgroundColorRGB= new int[] {191, 205, 219};
	private int[] backgroundColorRGB2= new int[] {191, 205, 219};
	private int[] foregroundColorRGB=new int[3];
	private Color backgroundColor=SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
	private Color backgroundColor2=SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY);
	private Color foregroundColor=SWTResourceManager.getColor(SWT.COLOR_WHITE);
	private String backgroundImagePath;
	public String vdeskName;
	public boolean enableIconResize=true;
	public boolean allignIconToGrid=false;
	public boolean gradientBackColor=false;
	public boolean showGrid=false;//not implemented
	
	public List<Figure> getSubFigures(){
		return getChildren();
	}

	/**
	 * The array is stored before the Color is built. An array that is too short, or a component
	 * outside 0 to 255, still replaces backgroundColorRGB while the Color stays as it was, and the
	 * error is only logged.
	 */
	public void setBackgroundColorRGB(int[] backColor){
		try{
			backgroundColorRGB=backColor;
			RGB rgb=new RGB(backgroundColorRGB[0], backgroundColorRGB[1], backgroundColorRGB[2]);
			backgroundColor=new Color(Display.getDefault(),rgb);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void setBackgroundColorRGB2(int[] backColor){
		try{
			backgroundColorRGB2=backColor;
			RGB rgb=new RGB(backgroundColorRGB2[0], backgroundColorRGB2[1], backgroundColorRGB2[2]);
			backgroundColor2=new Color(Display.getDefault(),rgb);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}	
		
	/**
	 * Returns the stored array itself, so later changes made by the caller show up here.
	 */
	public int[] getBackgroundColorRGB(){
		return backgroundColorRGB;
	}
	
	public Color getBackgroundColorCustom(){
		return backgroundColor;
	}
	
	public int[] getBackgroundColorRGB2(){
		return backgroundColorRGB2;
	}
	
	public Color getBackgroundColorCustom2(){
		return backgroundColor2;
	}	

	
	public void setForegroundColorRGB(int[] foreColor){
		try{
			foregroundColorRGB=foreColor;
			RGB rgb=new RGB(foregroundColorRGB[0], foregroundColorRGB[1], foregroundColorRGB[2]);
			foregroundColor=new Color(Display.getDefault(),rgb);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public int[] getForegroundColorRGB(){
		return foregroundColorRGB;
	}
	
	public Color getForegroundColorCustom(){
		return foregroundColor;
	}	

	/**
	 * Copies the wallpaper into the application folder, adding vdeskName and an underscore in
	 * front of the file name unless the name already contains it. For wallPath "C:\pics\sea.jpg"
	 * and vdeskName "work" the copy is appFolder\work_sea.jpg. A null or blank path clears the
	 * wallpaper.
	 */
	public void setWallpaperPath(String wallPath,String vdeskName){
		try{
			this.vdeskName=vdeskName;
			if(wallPath!=null&&!wallPath.trim().equals("")){
				//save this file on the design location
				String appFolder=FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolderBack();
				//check the name to see if the virtual desktop name is there inside
				String fileName=wallPath.substring(wallPath.lastIndexOf("\\")+1);
				//destination file
				String destPath=appFolder+"\\"+fileName;
				//if the virtual desktop name is not inside add it to destination path
				if(fileName.indexOf(vdeskName)==-1){
					destPath=appFolder+"\\"+vdeskName+"_"+fileName;
				}
				//copy to destination
				Path copyFrom=Paths.get(wallPath);
				Path copyTo=Paths.get(destPath);
				// An existing copy with the same name is overwritten.
				Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				backgroundImagePath=destPath;
				//set the image
				Image newImage=new Image(null, backgroundImagePath);
				disposeWallpaperImages();
				backgroundImage=newImage;
			}else{
				backgroundImagePath=null;
				disposeWallpaperImages();
				backgroundImage=null;
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public String getWallpaperPath(){
		return backgroundImagePath;
	}
	
	/**
	 * Disposes the wallpaper and its scaled copy and nulls both, so paint either skips the
	 * wallpaper or rebuilds the copy.
	 */
	private void disposeWallpaperImages(){
		if(backgroundImage!=null&&!backgroundImage.isDisposed()){
			backgroundImage.dispose();
		}
		if(bcimage!=null&&!bcimage.isDisposed()){
			bcimage.dispose();
		}
		backgroundImage=null;
		bcimage=null;
	}
	
	public LestRootFigure() {
		addMouseListener(new MouseListener.Stub() {
			public void mouseDoubleClicked(MouseEvent me) {				
			}
			public void mousePressed(MouseEvent event) {
				// Marks the press consumed, then starts a new selection with nothing selected.
				event.consume();
				//get the location
				startLocation = event.getLocation();
				mouseDown = true;
				//dump all selected
				deselectChildFigures();
				//remove focus on any selection
				defocusChildFigures();
			}
			public void mouseReleased(MouseEvent event) {
				// Clearing mouseDown makes the next paint skip the box; the children keep the
				// selected flags set during the drag.
				mouseDown = false;
				startLocation=null;
				getParent().repaint();
			}
		});

		addMouseMotionListener(new MouseMotionListener.Stub() {
			// selectChildFigures reads the rect built by the previous paint, so the selection lags
			// the pointer by one repaint.
			public void mouseDragged(MouseEvent event) {
				currentLocation = event.getLocation();
				selectChildFigures();
				getParent().repaint();
			}			
			public void mouseMoved(MouseEvent me) {
				currentLocation = me.getLocation();
				getParent().repaint();
			}
		});
	}
	
	/**
	 * Hovering exited
	 */
	public void mouseExited(MouseEvent me) {
		// Set mouse cursor to normal
		setCursor(null);
	}	
	

	
	@Override //draw the actual content of the object
	public void paint(Graphics graphics) {
		// The fills below are drawn over whatever super.paint produced.
		super.paint(graphics);
		//draw the background first
		graphics.setBackgroundColor(backgroundColor);
		graphics.setForegroundColor(backgroundColor2);
		if(gradientBackColor){
			// With vertical set to true, the gradient runs from backgroundColor2 (the foreground
			// color) at the top to backgroundColor at the bottom.
			graphics.fillGradient(0, 0, getBounds().width, getBounds().height, true);
		}else{
			graphics.fillRectangle(0, 0, getBounds().width, getBounds().height);
		}
		//check if the background image needs to be painted
		if(backgroundImage!=null){
			//check if the scale goes out of the screen size if yes we need to resize
			//and maintain proportion
			if(bcimage==null||bcWidth!=getBounds().width||bcHeight!=getBounds().height){
				if(bcimage!=null&&!bcimage.isDisposed()){
					bcimage.dispose();
				}
				bcWidth=getBounds().width;
				bcHeight=getBounds().height;
				bcimage=resize(backgroundImage, getBounds().width,getBounds().height);
			}
			graphics.drawImage(bcimage, 0, 0);
		}
		if(mouseDown){
			// Width and height go negative when dragging left or up; selectChildFigures normalizes
			// this.
			rect = new Rectangle(startLocation.x, startLocation.y,
					currentLocation.x - startLocation.x,
					currentLocation.y - startLocation.y);
			// Draw the selection box
			graphics.setLineWidth(2);
			graphics.setBackgroundColor(ColorConstants.lightGray);
			graphics.setForegroundColor(ColorConstants.darkGray);
			// Alpha 40 keeps the box mostly transparent; resetting it to 255 lets the children
			// paint opaque.
			graphics.setAlpha(40);//transparency
			graphics.fillRoundRectangle(rect,10,10);
			graphics.drawRoundRectangle(rect,10,10);
			graphics.setAlpha(255);
		}
		//Repaint the children
		List<LestDragFigure> childList = getChildren();
		for (LestDragFigure ldf : childList) {
			ldf.paint(graphics);
		}
	}

	/**
	 * Percentage set by the last resize; for example, it becomes 50 when a 2000-pixel-wide image
	 * is fitted to 1000.
	 */
	private double tempScale=100;
	/**
	 * Scales image to fit inside width by height while keeping its aspect ratio, dividing both
	 * sides by the larger of the two ratios. A 2000x1000 image in a 1000x800 area gives ratios 2
	 * and 1.25, so the result is 1000x500. Returns null if an exception was logged, and the caller
	 * disposes the result.
	 */
	private Image resize(Image image, int width, int height) {
		Image scaled = null;
		try{
		//get the original image size
		double img_x=image.getImageData().width;
		double img_y=image.getImageData().height;
		
		//check if the width and size are larger than the image
		if(img_x<width&&img_y<height){
			width= (int)img_x;
			height=(int)img_y;
		}
		//get the divisor
		if((img_x/width)>(img_y/height)){
			double scale=img_x/width;
			tempScale=((width*100)/img_x);
			double heightScaled=(img_y/scale);
			//new height scaled
			scaled = new Image(Display.getDefault(),width,(int)heightScaled);
			GC gc = new GC(scaled);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, (int)heightScaled);
			gc.dispose();
		}//this is the case image height is larger
		else{
			double scale=img_y/height;
			tempScale=((height*100)/img_y);
			double widthScaled=img_x/scale;
			//new width scaled
			scaled = new Image(Display.getDefault(),(int)widthScaled,height);
			GC gc = new GC(scaled);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, (int)widthScaled, height);
			gc.dispose();
		}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return scaled;
	}
	
	

	/**
	 * Clears selected on every child; the mouse press calls this.
	 */
	public void deselectChildFigures(){
		try{
			List<LestDragFigure> childList = getChildren();
			for (LestDragFigure ldf : childList) {
					ldf.selected=false;
					ldf.repaint();
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Clears focused on every child; the mouse press calls this right after deselecting.
	 */
	public void defocusChildFigures(){
		try{
			List<LestDragFigure> childList = getChildren();
			for (LestDragFigure ldf : childList) {
					ldf.focused=false;
					ldf.repaint();
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	
	}
	
	/**
	 * When allignIconToGrid is set, moves each child's top-left corner to the nearest multiple of
	 * iconWidth and iconHeigh, with halves rounding up. With iconWidth 60, x 70 becomes 60 and x
	 * 95 becomes 120; with iconHeigh 100, y 149 becomes 100.
	 */
	public void alignFiguresToGrid(){
		try{
			if(allignIconToGrid){
				List<LestDragFigure> childList = getChildren();
				for (LestDragFigure ldf : childList) {
					// A copy is edited so the child's bounds change only through setBounds.
					Rectangle bounds=ldf.getBounds().getCopy();
						//move the start x and the tart y
						int restX=bounds.x%iconWidth;
						int restY=bounds.y%iconHeigh;
						//check the mod
						if(restX<(iconWidth/2)){
							bounds.x=bounds.x-restX;
						}else{
							bounds.x=bounds.x+(iconWidth-restX);
						}
						
						if(restY<(iconHeigh/2)){
							bounds.y=bounds.y-restY;
						}else{
							bounds.y=bounds.y+(iconHeigh-restY);
						}
					//set the new bounds
					ldf.setBounds(bounds);
					ldf.repaint();
					//repaint all
					repaint();
				}
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	
	}
	
	/**
	 * Turns rect into a rectangle with positive size by moving its origin to the opposite corner,
	 * then marks each child selected if its bounds overlap that rectangle and unselected
	 * otherwise. Dragging from (100,100) to (40,150) gives x 100 and width -60, normalized to x 40
	 * and width 60. If either side is zero, the empty rectangle at the origin is used and every
	 * child ends up unselected.
	 */
	private void selectChildFigures() {
		try {
			Rectangle rectNew = new Rectangle(0, 0, 0, 0);
			if (rect.width > 0 && rect.height > 0) {
				rectNew = rect;
			}else if(rect.width<0&&rect.height>0){
				// move the start x and the tart y
				rectNew.x = rect.x + rect.width;
				rectNew.y = rect.y;
				rectNew.width = -rect.width;
				rectNew.height = rect.height;
			}else if(rect.width>0&&rect.height<0){
				//move the start x and the tart y
				rectNew.y = rect.y + rect.height;
				rectNew.x= rect.x;
				rectNew.height = -rect.height;
				rectNew.width = rect.width;
			}else if(rect.width<0&&rect.height<0){
				//move the start x and the tart y
				rectNew.x = rect.x + rect.width;
				rectNew.y = rect.y + rect.height;
				rectNew.width = -rect.width;
				rectNew.height = -rect.height;
			}
			List<LestDragFigure> childList = getChildren();
			for (LestDragFigure ldf : childList) {
				// compare if the selection rectangle intersects the figure
				final Rectangle interRect = ldf.getBounds().getIntersection(
						rectNew);
				if (!(interRect == null || interRect.isEmpty())) {
					ldf.selected=true;
					ldf.repaint();
				}else{
					ldf.selected=false;
					ldf.repaint();
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}	
	

	/**
	 * Shifts every selected child other than mover by the same offset so the group follows the
	 * dragged figure; mover itself is not moved here.
	 */
	public void moveOtherSelectedFigures(LestDragFigure mover,int xoffset, int yoffset) {
		try{
			List<LestDragFigure> childList = getChildren();
			for (LestDragFigure ldf : childList) {
				if(!ldf.equals(mover)){
					if(ldf.selected){
						final Rectangle moBound=ldf.getBounds().getCopy();
						//offsets
						moBound.x=moBound.x+xoffset;
						moBound.y=moBound.y+yoffset;
						//set the figure new bounds
						ldf.setBounds(moBound);
						ldf.repaint();
					}
				}
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
}
