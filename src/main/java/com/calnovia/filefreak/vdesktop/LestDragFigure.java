/*
 * Renders one item on a draw2d virtual desktop (a file, web link, note, code snippet or task) and
 * lets the user select, drag, resize and open it. The constructor picks an icon by type and
 * registers mouse listeners. These listeners share drag state (press point, bounds snapshot, edge
 * position and move flag) across press, hover, drag and release. Selection, grid alignment and
 * group moves are handed to the parent, which is cast to LestRootFigure. paint dispatches on
 * figureType to a per-type painter that keeps a 20-pixel strip at the bottom for a label. noteUrl
 * carries each type's payload, which double-click dialogs edit, and web-link thumbnails come from
 * the entity database or a background capture thread.
 */
package com.calnovia.filefreak.vdesktop;

import com.google.gson.Gson;
import com.calnovia.filefreak.FFStyleParams;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.FilePreviewDialog;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class LestDragFigure extends Figure implements Serializable {
	
	/**
	 * Static and shared by every instance; each constructor takes the current value as its
	 * figureId and then increments it, so figures built in one run get distinct ids unless this
	 * public field is reset.
	 */
	public static int counter = 0;
	public int figureId;
	/**
	 * Lets the anonymous listeners and the inner worker thread reach this figure, since inside
	 * them "this" names the inner object.
	 */
	private LestDragFigure thisFigure;
	public LestFileAdapter lfa;
	/**
	 * Type-specific payload: the URL for web links, the note text for notes, the code text for
	 * snippets and a JSON NoteWidgetPojo for tasks; the file-type paths never read it.
	 */
	public String noteUrl;
	
	/**
	 * Distance from the figure's top-left corner to the press point, so a move keeps the pointer
	 * on the same spot of the figure; release sets it back to zero.
	 */
	private Dimension offset = new Dimension();
	/**
	 * True when the last hover landed inside the 4-pixel border band's interior, meaning the next
	 * drag moves the figure instead of resizing it.
	 */
	private boolean move;
	/**
	 * startLocation and bounds are taken at press and stay fixed for the whole drag, so each
	 * resize step is computed from the original geometry; previousLocation advances with every
	 * drag event and gives the per-event delta for group moves.
	 */
	private Point startLocation ;
	private Point previousLocation;
	private Rectangle bounds;
	/**
	 * PositionConstants value of the edge or corner under the pointer, written by mouseMoved and
	 * read by mouseDragged to choose the resize direction; NONE means the interior.
	 */
	private int position = 0;
	/**
	 * A resize step applies only while the resulting width or height stays strictly above this
	 * many pixels.
	 */
	private int minSize = 30;
	public boolean selected;
	public boolean focused;
	private Image iconImage;
	/**
	 * Full source rectangle of iconImage; it must be replaced whenever the image is, because every
	 * painter scales exactly this region into the figure.
	 */
	private Rectangle iconImageRect;
	public boolean enableIconResize = true;
	public boolean allignIconToGrid = true;
	public boolean ctrlDown = false;
	public Color foregroundColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
	public boolean showText = true;
	public boolean showPreview = true;
	/**
	 * The RGB array and the Color below are two views of one setting, and the setters keep them in
	 * step.
	 */
	private int backgroundColorRGB[] = {255,255,200};
	private int textColorRGB[] = new int[3];
	private Color backgroundColor = SWTResourceManager.getColor(SWT.COLOR_INFO_BACKGROUND);
	private Color textColor = SWTResourceManager.getColor(SWT.COLOR_BLACK);
	public EDragFigureType figureType = EDragFigureType.FILE_TYPE;
	private Image doneImage = LestImageHelper.getInstance().doneImage;
	private Image inProgressImage = LestImageHelper.getInstance().inProgressImage;
	private Image overdueImage = LestImageHelper.getInstance().overdueImage;
	private Image removeImage = LestImageHelper.getInstance().removeImage;
	private Image notStartedImage = LestImageHelper.getInstance().notStartedImage;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The array is stored before the Color is built, so if it has fewer than three entries or a
	 * value outside 0 to 255 the exception is logged and the stored array no longer matches
	 * backgroundColor.
	 */
	public void setBackgroundColorRGB(int[] backgroundColorRGB) {
		try {
			this.backgroundColorRGB = backgroundColorRGB;
			RGB rgb = new RGB(this.backgroundColorRGB[0], this.backgroundColorRGB[1], this.backgroundColorRGB[2]);
			this.backgroundColor = new Color(Display.getDefault(), rgb);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	public int[] getBackgroundColorRGB() {
		return backgroundColorRGB;
	}

	public org.eclipse.swt.graphics.Color getBackgroundColorCustom() {
		return backgroundColor;
	}
	
	/**
	 * Derives the RGB array from the Color so getBackgroundColorRGB reports the same value; a null
	 * color throws outside any catch.
	 */
	public void setBackgroundColorCustom(Color color) {
		this.backgroundColor = color;
		backgroundColorRGB = new int[] {color.getRed(), color.getGreen(), color.getBlue()};
	}
	
	/**
	 * Same pattern as setBackgroundColorRGB: on a short or out-of-range array the error is logged
	 * and textColorRGB is left out of step with textColor.
	 */
	public void setTextColorRGB(int[] foregroundColorRGB) {
		try {
			this.textColorRGB = foregroundColorRGB;
			RGB rgb = new RGB(this.textColorRGB[0], this.textColorRGB[1], this.textColorRGB[2]);
			this.textColor = new Color(Display.getDefault(), rgb);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	

	public void setTextColorCustom(org.eclipse.swt.graphics.Color color) {
		this.textColor = color;
		textColorRGB = new int[] {color.getRed(), color.getGreen(), color.getBlue()};
	}
	
	public int[] getTextColorRGB() {
		return textColorRGB;
	}

	public org.eclipse.swt.graphics.Color getTextColorCustom() {
		return textColor;
	}
	
	/**
	 * When type is null, figureType keeps its FILE_TYPE default. Every non-file type writes
	 * figureId into the adapter as its id and dereferences lfa here, so lfa must not be null for
	 * those types.
	 */
	public LestDragFigure(LestFileAdapter lfa, EDragFigureType type) 
	{
		if (type != null)
			this.figureType = type;
		else
			type = EDragFigureType.FILE_TYPE;
		
		this.figureId = counter++;
        thisFigure = this;
        this.lfa = lfa;
        
        if (type == EDragFigureType.FILE_TYPE) {
        
        	iconImage = LestImageHelper.getInstance().getImageForGallery(lfa);
        	
        	// Falls back to the generic gallery image when none is found for this file, so the
        	// size read on the next line has an image to measure.
        	if (iconImage == null) {
        		iconImage = LestImageHelper.getInstance().galImage;
        	} 
        	iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
        } else if (type == EDragFigureType.WEB_LINK_TYPE) {
        	this.lfa.setId(figureId);
        	iconImage = LestImageHelper.getInstance().galWebLink;
        	iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
        } else if (type == EDragFigureType.NOTE_TYPE) {
        	this.lfa.setId(figureId);
        	iconImage = LestImageHelper.getInstance().galNote;
        	iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
        } else if (type == EDragFigureType.TASK) {
        	this.lfa.setId(figureId);
        	// Task figures share the note icon, but paintTask draws a box and never this icon.
        	iconImage = LestImageHelper.getInstance().galNote;
        	iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
        } else if (type == EDragFigureType.CODE_SNIPPET) {
        	this.lfa.setId(figureId);
        	iconImage = LestImageHelper.getInstance().galSource;
        	iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
        }
		

        // Press, drag and release form one sequence. mouseMoved must have run first so position
        // and move describe the spot pressed. mousePressed snapshots the geometry, mouseDragged
        // moves or resizes relative to that snapshot, and mouseReleased clears it.
        addMouseListener(new MouseListener.Stub() {
        	
        	public void mouseDoubleClicked(MouseEvent me) {
        		handleDoubleClickCustom();
        	}
        	
            public void mousePressed(MouseEvent event) {
                event.consume(); // Stop propagation
                // Get position of press
                startLocation = event.getLocation();
                previousLocation = event.getLocation();
                // A copy, because draw2d returns the live bounds object and the setBounds calls
                // during the drag would otherwise shift the base the resize arithmetic uses.
                bounds = getBounds().getCopy();
                // Example: a figure at x 100 pressed at x 130 gives offset.width 30, so a later
                // drag to x 150 places the figure at x 120.
                offset.width = event.x - getLocation().x;
                offset.height = event.y - getLocation().y;
                
                // Without Ctrl, pressing an unselected figure clears the other selections first,
                // while pressing an already selected one keeps the group so it can be dragged
                // together. With Ctrl held, the current selection is kept and this figure joins
                // it.
                if (!((LestRootFigure)getParent()).ctrlDown) {
                    if (!selected) {
                        ((LestRootFigure)getParent()).deselectChildFigures();
                    }
                }
                
                // Set selected flag
                selected = true;
                focused = true;
                getParent().repaint(); // So border is painted
            }

            public void mouseReleased(MouseEvent event) {
            	offset.width = 0;
            	offset.height = 0;
                // Without Ctrl, a selected figure asks the parent to deselect all children, and
                // then every child is defocused. The flags are set after those calls, so whatever
                // they clear, this figure ends up selected and focused.
                if (!((LestRootFigure)getParent()).ctrlDown) {
                	
                	if (selected) { 
                		((LestRootFigure)getParent()).deselectChildFigures();	
                	}
                }
                
                ((LestRootFigure)getParent()).defocusChildFigures();
   
                selected = true;
                focused = true;
                // Clearing previousLocation makes later drag events return early until a new
                // press. position and move are reset until mouseMoved computes them again.
                startLocation = null;
                previousLocation = null;
           		position = PositionConstants.NONE;
           		move = false;
           		((LestRootFigure)thisFigure.getParent()).alignFiguresToGrid();
            }
        });
        
        addMouseMotionListener(new MouseMotionListener.Stub() {
        	
            public void mouseDragged(MouseEvent event) {
            	if (previousLocation == null) return; // no press reached this figure
            	Rectangle rect = getBounds().getCopy();
            	
            	if (move) {
            		// The moved figure follows the absolute pointer minus the press offset, while
            		// the other selected figures get only the delta since the previous drag event.
            		rect.x = event.x - offset.width;
            		rect.y = event.y - offset.height;
            		
            		Point currenLocation = event.getLocation();
            		// Example: a previous pointer at (200, 80) and a current one at (205, 78) move
            		// the other selected figures by (5, -2).
            		int offsetX = (currenLocation.x - previousLocation.x);
            		int offsetY = (currenLocation.y - previousLocation.y);
            		((LestRootFigure)getParent()).moveOtherSelectedFigures(thisFigure, offsetX, offsetY);
                    previousLocation = currenLocation;
            		
            		
  
            		setBounds(rect);
            		getParent().repaint();
            	} else {
            		// Disables resizing only; moves in the interior still work.
            		if (!enableIconResize) {
            			return;
            		}
            		// Each case grows or shrinks the snapshot bounds by the pointer travel since
            		// press. A dimension changes only when its new size stays above minSize,
            		// otherwise rect keeps the current bounds.
            		switch (position) {
                        case PositionConstants.NORTH:
                        	// North example: snapshot height 100, press at y 50, pointer now at y
                        	// 40 gives height 110, and rect.y becomes the pointer's y, 40.
                        	// Dragging down to y 130 instead would give 20, which fails the check.
                        	if ((bounds.height-(event.y-startLocation.y))>minSize) {
                                rect.y = startLocation.y-(startLocation.y-event.y);
                                rect.height = bounds.height+(startLocation.y-event.y);
                        	}
                            break;
                        case PositionConstants.SOUTH:
                        	if ((bounds.height+(event.y-startLocation.y))>minSize)
                            rect.height = bounds.height+(event.y-startLocation.y);
                            break;
                        case PositionConstants.WEST:
                        	if ((bounds.width-(event.x-startLocation.x))>minSize) {
                                // As on the north edge, the left side jumps to the pointer's x and
                                // the width grows by the leftward travel.
                                rect.x = startLocation.x-(startLocation.x-event.x);
                                rect.width = bounds.width+(startLocation.x-event.x);
                        	}
                            break;
                        case PositionConstants.NORTH_WEST:
                        	if ((bounds.height-(event.y-startLocation.y))>minSize && (bounds.width-(event.x-startLocation.x))>minSize) {
                                rect.x = startLocation.x-(startLocation.x-event.x);
                                rect.width = bounds.width+(startLocation.x-event.x);
                                rect.y = startLocation.y-(startLocation.y-event.y);
                                rect.height = bounds.height+(startLocation.y-event.y);
                        	}
                            break;
                        case PositionConstants.SOUTH_WEST:
                        	// South-west combines the south height rule with the west x and width
                        	// rule; both checks must pass or neither dimension changes.
                        	if ((bounds.height+(event.y-startLocation.y))>minSize && (bounds.width-(event.x-startLocation.x))>minSize) {
                                rect.height = bounds.height+(event.y-startLocation.y);
                                rect.x = startLocation.x-(startLocation.x-event.x);
                                rect.width = bounds.width+(startLocation.x-event.x);
                        	}
                            break;
                        case PositionConstants.EAST:
                        	if ((bounds.width+(event.x-startLocation.x))>minSize)
                            rect.width = bounds.width+(event.x-startLocation.x);
                            break;
                        case PositionConstants.NORTH_EAST:
                        	if ((bounds.height-(event.y-startLocation.y))>minSize && (bounds.width+(event.x-startLocation.x))>minSize) {
                        		rect.width = bounds.width+(event.x-startLocation.x);
                                rect.y = startLocation.y-(startLocation.y-event.y);
                                rect.height = bounds.height+(startLocation.y-event.y);
                        	}
                            break;
                        case PositionConstants.SOUTH_EAST:
                        	if ((bounds.width+(event.x-startLocation.x))>minSize && (bounds.height+(event.y-startLocation.y))>minSize) {
                        		rect.width = bounds.width+(event.x-startLocation.x);
                                rect.height = bounds.height+(event.y-startLocation.y);
                        	}
                            break;
                        // For NONE or any other value the copied bounds are set back unchanged.
                        default:
                    }
            		setBounds(rect);
            		getParent().repaint();
            	}
            }

            // Runs while hovering with no button held, so it decides before a press whether the
            // coming drag moves or resizes.
            public void mouseMoved(MouseEvent me) {
                Rectangle figBounds = getBounds();
                Point mouseLocation = me.getLocation();
                if (getBounds().contains(mouseLocation) || figBounds.contains(mouseLocation)) {
                    Cursor newCursor = null;
                    // Shrinking the client area by 4 pixels per side makes getPosition return NONE
                    // for the interior and a compass value for the outer 4-pixel band, so only
                    // that band starts a resize. Example: a pointer within the leftmost 4 pixels,
                    // away from the corners, gives WEST.
                    position = getClientArea().getCopy().shrink(4, 4).getPosition(mouseLocation);
                    move = false;
                    switch (position) {
                        case PositionConstants.NONE:
                            move = true;
                            break;
                        case PositionConstants.NORTH:
                            newCursor = Cursors.SIZEN;
                            break;
                        case PositionConstants.SOUTH:
                            newCursor = Cursors.SIZES;
                            break;
                        case PositionConstants.WEST:
                            newCursor = Cursors.SIZEW;
                            break;
                        case PositionConstants.NORTH_WEST:
                            newCursor = Cursors.SIZENW;
                            break;
                        case PositionConstants.SOUTH_WEST:
                            newCursor = Cursors.SIZESW;
                            break;
                        case PositionConstants.EAST:
                            newCursor = Cursors.SIZEE;
                            break;
                        case PositionConstants.NORTH_EAST:
                            newCursor = Cursors.SIZENE;
                            break;
                        case PositionConstants.SOUTH_EAST:
                            newCursor = Cursors.SIZESE;
                            break;
                        default:
                    }
                    // newCursor stays null for the interior, which restores the default cursor.
                    setCursor(newCursor);
                }
            }
        });
    }
	
	/**
	 * Clears any resize cursor the motion listener set.
	 */
	public void mouseExited(MouseEvent me) {

		setCursor(null);
	}
	
	/**
	 * Dispatches on figureType. Every failure, including a failed open, browse or JSON parse, is
	 * caught and logged here.
	 */
	private void handleDoubleClickCustom() {

	    try {
	    	if (figureType == EDragFigureType.FILE_TYPE) {
	    		// Directories open in the active folder view, not in a desktop application.
	    		if (lfa.isDirectory()) {
	    			FileFreakConfigurer.getInstance().activeFolderView.setupFolderRefresh(lfa);
	    			FileFreakConfigurer.getInstance().activeWC.focusActiveFolderView();
	    		} else {
	    	    	if (LestImageHelper.getInstance().isPicture(lfa)) {
	    	    		// Pictures go to the built-in preview unless the configuration asks for
	    	    		// the system viewer. Other files always go to the system application
	    	    		// through java.awt.Desktop.
	    	    		if (!FileFreakConfigurer.getInstance().configParamDb.openImagesInDefault) {
	    	    			openPreviewDialog(lfa);
	    	    		} else {
	    	        		Desktop.getDesktop().open(new File(lfa.getPath()));
	    	    		}
	    	    	} else {
	            		Desktop.getDesktop().open(new File(lfa.getPath()));
	    	    	}
	    		}
	    	} else if (figureType == EDragFigureType.WEB_LINK_TYPE) {
	    		
	    		// Without desktop support, double-clicking a web link does nothing.
	    		if(Desktop.isDesktopSupported() ){
	                Desktop.getDesktop().browse(new URI(noteUrl));
	            }
	    		
	    	} else if (figureType == EDragFigureType.NOTE_TYPE) {
	    		
	    		// The dialog gets the note text, the caption stored in the adapter's path and both
	    		// colors. Nothing is written back unless it closes with SWT.OK.
	    		VDeskNoteDialog noteDialog = new VDeskNoteDialog(
					   	FileFreakConfigurer.getInstance().getShell(), 
					   	SWT.NONE
					   );
	    		   noteDialog.noteString = noteUrl;
	    		   noteDialog.noteCaption = lfa.getPath();
	    		   noteDialog.backgroundColor = backgroundColor;
	    		   noteDialog.textColor = textColor;
	    		   
	    		if ((Integer)noteDialog.open() == SWT.OK) {
	    			// When the text changed, the figure is resized to fit it. The height is 14
	    			// pixels per line plus 40, the width is 9 per character of the longest line
	    			// plus 10, and each is capped at 200. Example: three lines with the longest at
	    			// 12 characters give 118 wide by 82 high.
	    			if (!noteUrl.equals(noteDialog.noteString)) {
	    			
	    				String rows[] = noteDialog.noteString.split("\n");
	    				int height = (rows.length*14)+40;
	    				int maxRow = 0;
	    				for (String row : rows) {
	    					
	    					if (row.length() > maxRow) {
	    						maxRow = row.length();
	    					}
	    				}
	    				
	    				int weight = (maxRow*9)+10;
	    				
	    				if (weight > 200) {
	    					weight = 200;
	    				}
	    				
	    				if (height > 200) {
	    					height = 200;
	    				}
	    				
	    				setBounds(
	    						new Rectangle(
	    								getBounds().x, 
	    								getBounds().y, 
	    								weight, 
	    								height
	    						)
	    				);
	    			}

	    			noteUrl = noteDialog.noteString;
	    			lfa.setPath(noteDialog.noteCaption);
	    			backgroundColor = noteDialog.backgroundColor;
	    			textColor = noteDialog.textColor;
	    		}
	    		
	    	} else if (figureType == EDragFigureType.CODE_SNIPPET) {
	    		
	    		VDeskCodeEditorDialog codeDialog = new VDeskCodeEditorDialog(
					   	FileFreakConfigurer.getInstance().getShell(), 
					   	SWT.NONE
					   );
	    		// The code text lives in noteUrl and the dialog's settings string in the adapter's
	    		// path. On OK the settings also become the name, which paintCodeSnippet splits for
	    		// its caption.
	    		codeDialog.codeText = noteUrl;
	    		codeDialog.codeSettings = lfa.getPath();
	    		
	    		if ((Integer)codeDialog.open() == SWT.OK) {
	    			lfa.setPath(codeDialog.codeSettings);
	    			lfa.setName(codeDialog.codeSettings);
	    			lfa.setDescription(EDragFigureType.CODE_SNIPPET.toString());
	    			noteUrl = codeDialog.codeText;
	    		}	
	    		
	    	} else if (figureType == EDragFigureType.TASK) {
	    		
	    		VDeskTaskListDialog taskDialog = new VDeskTaskListDialog(
					   	FileFreakConfigurer.getInstance().getShell(), 
					   	SWT.NONE
					   );
	    		Gson gson = new Gson();
	    		// Task state is kept as JSON in noteUrl and parsed into a fresh NoteWidgetPojo for
	    		// the dialog. On OK it is serialized back, replacing noteUrl.
	    		taskDialog.nwp = gson.fromJson(noteUrl, NoteWidgetPojo.class);
	    		taskDialog.caption = lfa.getPath();
	    		taskDialog.backgroungColor = backgroundColor;
	    		taskDialog.foregroundColor = textColor;
	    		if ((Integer)taskDialog.open() == SWT.OK) {

	    			lfa.setPath(taskDialog.caption);
	    			lfa.setDescription(EDragFigureType.TASK.toString());
	    			noteUrl = gson.toJson(taskDialog.nwp);
	    			backgroundColor = taskDialog.backgroungColor;
	    			textColor = taskDialog.foregroundColor;
	    			figureType = EDragFigureType.TASK;
	    		}	
	    	}
	    } catch (Exception err) {
	    	LestLogger.getInstance().writeLog(err);
	    }
	}
	
	/**
	 * asyncExec defers the preview until the current event handling ends; the selection list holds
	 * only this adapter.
	 */
	private void openPreviewDialog(final LestFileAdapter lfa) {
		try {
			Display.getDefault().asyncExec(new Runnable() {
	
				public void run() {
					ArrayList<LestFileAdapter> selList = new ArrayList<LestFileAdapter>();
					selList.add(lfa);
					FilePreviewDialog fpd = new FilePreviewDialog(FileFreakConfigurer.getInstance().getShell(),
							2, selList, lfa);
					fpd.open();
				}
			});
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void paint(Graphics graphics) {
		try {
			super.paint(graphics); // Let figure paint itself
			
			// super.paint runs first so the per-type drawing lands on top; a type not listed here
			// draws nothing extra.
			switch (figureType) {
			
				case FILE_TYPE:
					paintFile(graphics);
					break;
				
				case WEB_LINK_TYPE:
					paintWebLink(graphics);
					break;
					
				case NOTE_TYPE:
					paintNote(graphics);
					break;
					
				case CODE_SNIPPET:
					paintCodeSnippet(graphics);
					break;
					
				case TASK:
					paintTask(graphics);
					break;
			}

		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	public void paintFile(Graphics graphics) {
		try {
			// b is the bounds minus a 20-pixel bottom strip. The icon is fitted inside b, and
			// label rows are placed from b's bottom edge.
			Rectangle b = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height-20);

			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.setForegroundColor(ColorConstants.darkBlue);
			
			// Selection shows as a translucent (alpha 60) light-blue rounded fill and outline over
			// the full bounds. Alpha goes back to 250 before the icon so the icon stays nearly
			// opaque.
			if (selected) {
				graphics.setLineWidth(2);
				graphics.setAlpha(60);
						
				graphics.fillRoundRectangle(getBounds(), 10, 10);
				graphics.drawRoundRectangle(getBounds(), 10, 10);
			} 
			
			graphics.setAlpha(250);
			if (iconImage != null) {
				graphics.drawImage(iconImage, iconImageRect, getImageCanvasRect(iconImageRect,b));
			}
			
			if (lfa != null) {
				
	    		drawTextCustom(graphics, b, lfa.getName());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void paintCodeSnippet(Graphics graphics) {
		
		try {

			Rectangle b = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height-20);

			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.setForegroundColor(ColorConstants.darkBlue);
			
			if (selected) {
				graphics.setLineWidth(2);
				graphics.setAlpha(60);
						
				graphics.fillRoundRectangle(getBounds(), 10, 10);
				graphics.drawRoundRectangle(getBounds(), 10, 10);
			} 
			
			graphics.setAlpha(250);
			if (iconImage != null) {
				graphics.drawImage(iconImage, iconImageRect, getImageCanvasRect(iconImageRect,b));
			}
			if (lfa != null && lfa.getName() != null) {
				
				// The name holds fields separated by "%22%" and only the first is shown, with the
				// literal NONE giving an empty caption. Example: "Build%22%x" shows Build and
				// "NONE%22%x" shows nothing.
				String strArr[] =lfa.getName().split("%22%");
				String caption = strArr[0].equals("NONE")?"":strArr[0];
				
	    		drawTextCaption(graphics, b, 
	    				caption);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	
	}
	
	
	/**
	 * Fits the image inside bound inset by 5 pixels per side, keeping its aspect ratio and
	 * anchoring it at the inset top-left rather than centring it. The larger of the width and
	 * height ratios sets the scale. Example: a 200 by 100 image in a 110 by 110 bound gives ratios
	 * 2.0 and 1.0, so scale 2 and a 100 by 50 target.
	 */
	private Rectangle getImageCanvasRect(Rectangle origin, Rectangle bound) {
		Rectangle res = new Rectangle();
		res.x = bound.x + 5;
		res.y = bound.y + 5;
		
		try {
			double img_x = origin.width;
			double img_y = origin.height;
			
			int width = bound.width - 10;
			int height = bound.height -10;
			
			if ((img_x / width) > (img_y / height)) {
		
				double scale = img_x / width;
			
				int heightScaled = (int)(img_y / scale);
				res.width = width;
				res.height = heightScaled;
			} else {
				
				double scale = img_y / height;
				
				int widthScaled = (int)(img_x / scale);
				res.width = widthScaled;
				res.height = height;
			}
		} catch (Exception err) {
			// After an exception the result keeps its inset position and a zero size.
			LestLogger.getInstance().writeLog(err);
		}

		return res;
	}

	/**
	 * Wraps a label into up to three rows of limit characters, assuming about 6 pixels per
	 * character. Rows that fit are centred by shifting them 3 pixels per unused character. Rows
	 * are drawn at 15 above, 2 above and 15 below b's bottom edge.
	 */
	private void drawTextCustom(Graphics graphics, Rectangle b, String name) {
		
		try {
			// Example: b 60 wide gives limit 10, so a 4-character word is shifted (10-4)*3 = 18
			// pixels.
			int limit = b.width / 6;
			double offset1 = 0;
			double offset2 = 0;
			double offset3 = 0;
			String row1 = "";
			String row2 = "";
			String row3 = "";
			
			if (name == null) {
				return;
			}
			
			String nameArray[] = name.split(" ");

			// A single word is cut rather than wrapped at spaces. Up to limit characters it fills
			// one centred row, and up to twice limit it splits after limit-1 characters. Longer
			// names fill three rows and get "..." past three times limit. Example with limit 10: a
			// 16-character name gives a 9-character row1 and a 7-character row2.
			if (nameArray.length == 1) {
				
				if (name.length() <= limit) {
					row1 = name;
					offset1 = (limit - row1.length()) * 3; 
				} else if (name.length() <= 2*limit) {
					// Wrapped rows keep offset 0 and start at b's left edge.
					row1 = name.substring(0, limit-1);
					row2 = name.substring(limit-1);
				} else {
					row1 = name.substring(0, limit-1);
					row2 = name.substring(limit-1, 2*limit-1);
					if (name.length() > 3*limit) {

						row3 = name.substring(2*limit-1, 3*limit);
						row3 = row3 + "...";
					} else {
						
						row3 = name.substring(2*limit-1, name.length());
					}
				}
			} else if (nameArray.length == 2) {
	
				// With two words each gets its own row, cut to limit characters plus "..." when
				// longer, otherwise centred.
				if (nameArray[0].length()>limit) {
					row1 = nameArray[0].substring(0, limit)+"...";
				} else {
					row1 = nameArray[0];
					offset1 = (limit - row1.length()) * 3; 
				}
				
				if (nameArray[1].length()>limit) {
					row2 = nameArray[1].substring(0, limit)+"...";
				} else {
					row2 = nameArray[1];
					offset2 = (limit - row2.length()) * 3;  
				}
			} else if (nameArray.length >= 3) {
				
				if (nameArray[0].length()>limit) {
					row1 = nameArray[0].substring(0, limit)+"...";
				} else {
					row1 = nameArray[0];
					offset1 = (limit - row1.length()) * 3; 
				}
				
				if (nameArray[1].length()>limit) {
					row2 = nameArray[1].substring(0, limit)+"...";
				} else {
					row2 = nameArray[1];
					offset2 = (limit - row2.length()) * 3; 
				}
				
				// From the third word on, the words are joined without spaces into row3 before the
				// same cut or centring.
				for (int n = 2; n < nameArray.length; n++) {
					row3 = row3 + nameArray[n];
				}
				
				if (row3.length()>limit) {
					row3 = row3.substring(0, limit)+"...";
				} else {
					offset3 = (limit - row3.length()) * 3; 
				}
			}
			
			graphics.setForegroundColor(foregroundColor);
			// A focused figure shows every row. Otherwise a multi-word name shows only its first
			// two rows, and a wrapped single word shows only row1 followed by "...".
			if (focused) { 
				if (!row1.equals("")) {
					graphics.drawText(row1, new Point(b.x+offset1, b.y+b.height-15));
				} 
				
				if (!row2.equals("")) {
					graphics.drawText(row2, new Point(b.x+offset2, b.y+b.height-2));
				}
				
				if (!row3.equals("")) {
					graphics.drawText(row3, new Point(b.x+offset3, b.y+b.height+15));
				}
			} else {
				
				if (nameArray.length >= 2) {
					
					if (!row1.equals("")) {
						graphics.drawText(row1, new Point(b.x+offset1, b.y+b.height-15));
					} 
					
					if (!row2.equals("")) {
						graphics.drawText(row2, new Point(b.x+offset2, b.y+b.height-2));
					}
				} else {
					if (!row1.equals("") && !row2.equals("")) {
						graphics.drawText(row1+"...", new Point(b.x+offset1, b.y+b.height-15));
						
					} else {
						if (!row1.equals("")) {
							graphics.drawText(row1, new Point(b.x+offset1, b.y+b.height-15));
						} 
					}
				}
				
				
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	public void paintWebLink(Graphics graphics) {
		
		try {

			// Web links take their label from the adapter's path, falling back to noteUrl when
			// there is no adapter.
			Rectangle b = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height-20);

			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.setForegroundColor(ColorConstants.darkBlue);
			
			if (selected) {
				graphics.setLineWidth(2);
				graphics.setAlpha(60);
						
				graphics.fillRoundRectangle(getBounds(), 10, 10);
				graphics.drawRoundRectangle(getBounds(), 10, 10);
			} 
			
			graphics.setAlpha(250);
			if (iconImage != null) {
				graphics.drawImage(iconImage, iconImageRect, getImageCanvasRect(iconImageRect,b));
			}
			
			if (lfa != null) {
	    		drawTextCustom(graphics, b, 
	    				lfa.getPath());
	    	} else {
	    		drawTextCustom(graphics, b, 
	    				noteUrl);
	    	}
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	
	}

	
	public void paintNote(Graphics graphics) {
		
		try {
			
			Rectangle b = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height-20);
		
			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.setForegroundColor(ColorConstants.darkBlue);
			
			if (selected) {
				graphics.setLineWidth(2);
				graphics.setAlpha(60);
						
				graphics.fillRoundRectangle(getBounds(), 10, 10);
				graphics.drawRoundRectangle(getBounds(), 10, 10);
			} 
			
			graphics.setAlpha(250);
			
			// The note box is inset 5 pixels on the left, top and right and is as tall as b, so it
			// ends 15 pixels above the figure's bottom. The caption is drawn in the strip below
			// it.
			Rectangle noteRect = new Rectangle(getBounds().x+5
					, getBounds().y+5
					, getBounds().width-10
					, getBounds().height-20);

			graphics.setBackgroundColor(backgroundColor);
			graphics.setForegroundColor(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			graphics.setLineWidth(2);
			
			graphics.fillRoundRectangle(noteRect, 10, 10);
			graphics.drawRoundRectangle(noteRect, 10, 10);
			
    		drawTextNote(graphics, b, 
    				noteUrl);
			
    		// The caption is the adapter's path, drawn only when the adapter and its name are
    		// non-null.
    		if (lfa != null && lfa.getName() != null) {
	    		drawTextCaption(graphics, b, 
	    				lfa.getPath());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	public void paintTask(Graphics graphics) {
		
		try {
			
			Rectangle b = new Rectangle(getBounds().x, getBounds().y, getBounds().width, getBounds().height-20);
		
			graphics.setBackgroundColor(ColorConstants.lightBlue);
			graphics.setForegroundColor(ColorConstants.darkBlue);
			
			if (selected) {
				graphics.setLineWidth(2);
				graphics.setAlpha(60);
						
				graphics.fillRoundRectangle(getBounds(), 10, 10);
				graphics.drawRoundRectangle(getBounds(), 10, 10);
			} 
			
			graphics.setAlpha(250);
			
			Rectangle noteRect = new Rectangle(getBounds().x+5
					, getBounds().y+5
					, getBounds().width-10
					, getBounds().height-20);

			graphics.setBackgroundColor(backgroundColor);
			graphics.setForegroundColor(SWTResourceManager.getColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			graphics.setLineWidth(2);
			
			graphics.fillRoundRectangle(noteRect, 10, 10);
			graphics.drawRoundRectangle(noteRect, 10, 10);
			
    		// Only the content differs from paintNote: drawTask renders it from the task JSON in
    		// noteUrl.
    		drawTask(graphics, b, 
    				noteUrl);
			
    		if (lfa != null && lfa.getName() != null) {
	    		drawTextCaption(graphics, b, 
	    				lfa.getPath());
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Parses the task JSON on every paint and draws one row per item: a status icon, an optional
	 * number, the bold item text and an optional end date. Rows sit 15 pixels apart starting 10
	 * pixels down, and drawing stops once the next row would start at or below b's bottom.
	 */
	private void drawTask(Graphics graphics, Rectangle b, String text) {
		
		try {
		
			Gson gson = new Gson();
			NoteWidgetPojo nwp = gson.fromJson(text, NoteWidgetPojo.class);
			
			graphics.setForegroundColor(textColor);

			// num reserves width for the icon, plus the number column when numbers are shown.
			// limit is the remaining width at about 7 pixels per character, minus one. Example: b
			// 200 wide with numbers gives (200-40)/7-1 = 21 characters.
			int num = 20;
			if (nwp.showNumbers)
				num = num + 20;
			
			// Longest item text, used to line the dates up in one column.
			int maxText = 0;
			for (NoteWidgetPojo.NoteItem ni : nwp.noteItemList) {
				if (ni.noteText.length() > maxText)
					maxText = ni.noteText.length();
			}
			
			int limit = ((b.width - num) / 7)-1;
	
			int hOffset = 10;
			// Local row number, separate from the static figure counter.
			int counter = 1;
			for (NoteWidgetPojo.NoteItem ni : nwp.noteItemList) {
			
				String rowRep = "";
				int xOffset = 12;
				// Longer texts keep limit-1 characters plus "..".
				if (ni.noteText.length() <= limit) {
					rowRep = ni.noteText;
				} else {
					rowRep = ni.noteText.substring(0, limit-1)+"..";
				} 
				
				// Icon priority: Done wins, then overdue when showOverdue is on and the end date
				// has passed, then Not started, then In progress. Any other status gets no icon
				// but keeps its space.
				if (ni.status.equals("Done")) {
					graphics.drawImage(doneImage, new Point(b.x+xOffset, b.y+hOffset));
				} else if (nwp.showOverdue && Calendar.getInstance().getTimeInMillis() > ni.endDate.getTime()) {
					graphics.drawImage(overdueImage, new Point(b.x+xOffset, b.y+hOffset));
				} else if (ni.status.equals("Not started")) {
					graphics.drawImage(notStartedImage, new Point(b.x+xOffset, b.y+hOffset));
				} else if (ni.status.equals("In progress")) { 
					graphics.drawImage(inProgressImage, new Point(b.x+xOffset, b.y+hOffset));
				}
				
				xOffset += 22;
				if (nwp.showNumbers) {
					graphics.drawText(counter+"", new Point(b.x+xOffset, b.y+hOffset));
					xOffset += 20;
				}
				
				// Item text is bold; the font is reset to the side-table default afterwards so the
				// date and later numbers use it.
				graphics.setFont(FFStyleParams.getInstance().getSystemBoldFont());
				graphics.drawText(rowRep, new Point(b.x+xOffset, b.y+hOffset));
				graphics.setFont(FFStyleParams.getInstance().tableFontSideDefault);
				if (nwp.showDates) {
					// Dates appear only when limit exceeds the longest text by more than 10
					// characters, placed 8 pixels per character of that longest text after the
					// text start. Example: limit 40 and a longest text of 20 put the date 160
					// pixels further right.
					if (limit > maxText+10) {
						xOffset += 8 * maxText; 
						graphics.drawText(dateFormat.format(ni.endDate), new Point(b.x+xOffset, b.y+hOffset));
					}
				}
					
				hOffset += 15;
				if (hOffset >= b.height) {
					return;
				}
				counter++;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Draws note text one line per row at 12 pixels in. Lines longer than limit are cut to limit-1
	 * characters plus "..", and drawing stops when the next row would start at or below b's
	 * bottom. Example: b 120 wide gives limit 19.
	 */
	private void drawTextNote(Graphics graphics, Rectangle b, String text) {
		try {
			
			graphics.setForegroundColor(textColor);
			
			int limit = b.width / 6-1;
			String rows[] = text.split("\n");
			int hOffset = 10;
			for (String row : rows) {
			
				String rowRep = "";
				if (row.length() <= limit) {
					rowRep = row;
				} else {
					rowRep = row.substring(0, limit-1)+"..";
				} 
				
				graphics.drawText(rowRep, new Point(b.x+12, b.y+hOffset));
				hOffset += 15;
				if (hOffset >= b.height) {
					return;
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	private void drawTextCaption(Graphics graphics, Rectangle b, String text) {
		
		try {
			
			graphics.setForegroundColor(foregroundColor);
			
			int limit = b.width / 6-3;
			int hOffset = 0;

			String rowRep = "";
			if (text.length() <= limit) {
				rowRep = text;
				hOffset = (limit - rowRep.length()) * 3;
			} else {
				rowRep = text.substring(0, limit-1)+"..";
			} 
			
			graphics.drawText(rowRep, new Point(b.x+10+hOffset, b.y+b.height+6));	
			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}

	/**
	 * Swaps in a captured thumbnail and recomputes its source rectangle; it does not repaint,
	 * which the worker's runnable does right after calling it.
	 */
	public void setupWebsiteImage(Image image) {
		
		try {
			this.iconImage = image;
			iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Starts a worker that reuses the stored thumbnail for noteUrl when one exists and captures a
	 * new one otherwise.
	 */
	public void getWebsiteThumbnail() {
		
		try {
			WebCaptureWorker wcw = new WebCaptureWorker(noteUrl, false);
			wcw.start();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}
	
	/**
	 * Loads the stored thumbnail on the calling thread; when none is stored, the current icon is
	 * kept.
	 */
	public void getWebsiteThumbnailInit() {
		
		try {
			LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(noteUrl, LestImageAdapter.class);
			
			if (lia != null) {
				
				byte[] imageInByte = lia.getImageBytes();
				InputStream is = new ByteArrayInputStream(imageInByte);
				this.iconImage = new Image(Display.getDefault(), new ImageData(is));
				is.close();
				imageInByte = null;
				iconImageRect = new Rectangle(0, 0, iconImage.getImageData().width, iconImage.getImageData().height);
			} 
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Like getWebsiteThumbnail, but forces a new capture even when a stored thumbnail exists.
	 */
	public void refreshWebsiteThumbnail() {
		
		try {
			WebCaptureWorker wcw = new WebCaptureWorker(noteUrl, true);
			wcw.start();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}

	}
	
	public class WebCaptureWorker extends Thread {
		
		private String url;
		private boolean refresh;
		public boolean threadActive = true;
		
		public WebCaptureWorker(final String url, final boolean refresh) {
			this.url = url;
			this.refresh = refresh;
		}
		
		public void run() {
			try {
				// The lookup is keyed by the figure's noteUrl while the capture uses the url given
				// to the constructor; both starters above pass noteUrl.
				LestImageAdapter lia = (LestImageAdapter) LestEntityDb.getInstance().getEntity(noteUrl, LestImageAdapter.class);
				if (refresh || lia == null) {
					
					// Capture path: after createContent the thread waits a fixed 6 seconds, then
					// closes the capture window when autoCaptur is set.
					CreateWebsiteThumbnail cwt = new CreateWebsiteThumbnail(thisFigure, url);
					cwt.createContent();
					
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if (cwt != null) {
						if (cwt.autoCaptur) {
							cwt.closeWindow();
						}
					}
				} else {
					
					byte[] imageInByte = lia.getImageBytes();
					InputStream is = new ByteArrayInputStream(imageInByte);
					// Stored path: the bytes are decoded into ImageData on this thread. Only the
					// Image creation, the icon swap and the repaint are posted to the UI thread
					// with asyncExec, since the figure is painted there.
					final ImageData imageData = new ImageData(is);
					is.close();
					imageInByte = null;
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							thisFigure.setupWebsiteImage(new Image(Display.getDefault(), imageData));
							thisFigure.repaint();
						}
					});
				}
			} catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
			}
		}
		
		public void stopAction() {
			threadActive = false;
		}
	}
}
