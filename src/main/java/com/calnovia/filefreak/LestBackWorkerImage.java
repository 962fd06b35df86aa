/*
 * Builds thumbnails for picture files under every root directory, with one ImageWorker thread per
 * root. Each thread lists its root with LestFile.getFilesFull, recurses into subfolders through
 * getFilesForFolder, and skips paths that the native support reports as OS system paths. For each
 * picture with no LestImageAdapter stored under its code, createTumbImgscalrWorker makes a
 * thumbnail. A result under 25000 bytes is stored, linked to the file's LestFileAdapter id when
 * one exists. A volatile flag cleared by stopWorkers ends the walk early, and doPersist runs when
 * the top-level walk ends.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.control.LestPreviewUtils;
import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.lestdb.LestEntityDb;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.model.LestImageAdapter;
import com.calnovia.filefreak.utils.LestImageHelper;
import com.calnovia.filefreak.utils.LestLogger;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

public class LestBackWorkerImage {
	
	private ArrayList<ImageWorker> activeImgThreads;
	
	public final static int resolution = 300;
	
	public void startScan() {

		activeImgThreads = new ArrayList<ImageWorker>(); 
		List<LestFileAdapter> roots = LestFile.getInstance().getRootDirectories();
		
		for (int n = 0; n < roots.size(); n++) {
			ImageWorker iw = new ImageWorker(roots.get(n));
			iw.start();
			activeImgThreads.add(iw);
		}
		
	}
	
	/**
	 * Requires startScan to have run first, because the thread list is created there.
	 */
	public void stopWorkers() {
		for (ImageWorker iw : activeImgThreads) {
			iw.setThreadActive(false);
		}
	}

public class ImageWorker extends Thread {
	
  private volatile boolean threadActive = true;
  private LestFileAdapter parentPath;	

  public ImageWorker(LestFileAdapter path) {
	  this.parentPath = path;
  }
	
  public void setThreadActive(boolean b) {
	  this.threadActive = b;
  }
  
  public void run() {
	  
	  // Every path through the body ends in a break, so this loop makes a single pass and is not a
	  // retry loop.
	  while (threadActive) {
	  
	  try {
		  	List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(parentPath, FileFreakConfigurer.getInstance().agentConfigDb.scanHiddenFiles);
		  
			for (int i = 0; i < fileList.size(); i++) {
				
				if (!FileFreakConfigurer.getInstance().getNativeSupport().isOsSystemPath(fileList.get(i).getPath())) {
				
					if (LestImageHelper.getInstance().isPicture(fileList.get(i))) {
						
						String code = fileList.get(i).getCode();
						Object entity = LestEntityDb.getInstance().getEntity(code, LestImageAdapter.class);
						if (entity == null) {
							byte[] imageBytes = createTumbImgscalrWorker(code, fileList.get(i).getExtension());
							// Thumbnails of 25000 bytes or more are not stored. Because nothing is
							// saved for that code, the same picture is tried again on the next
							// scan: a 30000-byte result is dropped every time, while a 24000-byte
							// one is kept.
							if (imageBytes != null && imageBytes.length < 25000) {
								LestImageAdapter lia = new LestImageAdapter();
								lia.setPath(code);
								LestFileAdapter lfa = (LestFileAdapter)LestEntityDb.getInstance().getEntity(code, LestFileAdapter.class);
								if (lfa != null) {
									lia.setFileId(lfa.getId());
								}
								lia.setImageBytes(imageBytes);
								LestEntityDb.getInstance().insertEntity(lia);
							}
						}
						
					}
					
					// Recursion is depth-first, so each subfolder is finished before the next
					// entry at this level.
					if (fileList.get(i).isDirectory()) {
						getFilesForFolder(fileList.get(i));
					}
				}
				
				// Persists before leaving, so entities inserted before the stop request are kept.
				if (!threadActive) {
					LestEntityDb.getInstance().doPersist();
					break;
				}
				
			}
			
			
			LestEntityDb.getInstance().doPersist();
			// Marks the worker as finished once the whole root has been walked.
			threadActive = false;
			
			
		} 
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			break;
		}
	  break;
	}
	  LestLogger.getInstance().writeLog("*** THUMB THREAD STOP");
  }
  
  /**
   * Runs the same per-file steps as run for one folder and calls itself for each subfolder. The
   * while loop runs at most once because both paths return. An exception ends only this folder's
   * listing: the caller continues with its next entry. A stop request breaks out of this level,
   * and each caller then sees the cleared flag and breaks as well.
   */
  private void getFilesForFolder(LestFileAdapter folder) {
	  
	  while (threadActive) {
			  
		  try {
			   	List<LestFileAdapter> fileList = LestFile.getInstance().getFilesFull(folder, FileFreakConfigurer.getInstance().agentConfigDb.scanHiddenFiles);
		  
				for (int i = 0; i < fileList.size(); i++) {
				
					if (!FileFreakConfigurer.getInstance().getNativeSupport().isOsSystemPath(fileList.get(i).getPath())) {
				
						if (LestImageHelper.getInstance().isPicture(fileList.get(i))) {
						
							String code = fileList.get(i).getCode();
							Object entity = LestEntityDb.getInstance().getEntity(code, LestImageAdapter.class);
							if (entity == null) {
								byte[] imageBytes = createTumbImgscalrWorker(code, fileList.get(i).getExtension());
								if (imageBytes != null && imageBytes.length < 25000) {
									LestImageAdapter lia = new LestImageAdapter();
									lia.setPath(code);
									LestFileAdapter lfa = (LestFileAdapter)LestEntityDb.getInstance().getEntity(code, LestFileAdapter.class);
									if (lfa != null) {
										lia.setFileId(lfa.getId());
									}
									lia.setImageBytes(imageBytes);
									LestEntityDb.getInstance().insertEntity(lia);
								}
							}
						
						}
				
						if (fileList.get(i).isDirectory()) {
							getFilesForFolder(fileList.get(i));
						}
					}
				
					if (!threadActive) {
						break;
					}
				
				}
				return;
			
			} 
			catch (Exception err) {
				LestLogger.getInstance().writeLog(err);
				return;
			}
	  }
  }
  
  /**
   * Returns encoded thumbnail bytes, or null if any step throws. For example, ImageIO.read returns
   * null for a format it cannot read, and the getHeight call then throws. Images under 200 pixels
   * high are used as they are, without rotation. Taller images are fitted by Scalr within 300
   * pixels on both sides, keeping their proportions, and then rotated by the orientation that
   * LestPreviewUtils reports.
   */
  private byte[] createTumbImgscalrWorker(String path, String ext) {
		
		byte[] imageInByte = null;
		
		try {
			
			BufferedImage img = ImageIO.read(new File(path));
			BufferedImage scaledImg = null;
			
			if (img.getHeight() < 200) {
				scaledImg = img; 
			}
			else {
				scaledImg = Scalr.resize(img, resolution);	
				int orientation = LestPreviewUtils.getInstance().getImageOrientation(path);
				scaledImg = LestPreviewUtils.getInstance().rotateImage(scaledImg, orientation);
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Encodes in the format named by the lower-cased file extension.
			ImageIO.write(scaledImg, ext.toLowerCase(), baos);
			baos.flush();
			imageInByte = baos.toByteArray();
			baos.close();
			
			//png fix
			if (path.indexOf(".png") != -1) {
				// Applies whenever the path contains ".png" anywhere. The thumbnail is redrawn
				// onto an RGB image with no alpha, so transparent pixels are filled with white,
				// and then re-encoded as JPEG, replacing the bytes produced above.
				BufferedImage resultJpg = new BufferedImage(scaledImg.getWidth(), scaledImg.getHeight(), BufferedImage.TYPE_INT_RGB);
				resultJpg.createGraphics().drawImage(scaledImg, 0, 0, Color.WHITE, null);
				
				ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
				 ImageIO.write(resultJpg, "jpg", byteArrayOut);
				 imageInByte = byteArrayOut.toByteArray();
			}
			
			img.flush();
			img.getGraphics().dispose();
			img.flush();
			img = null;
			
			scaledImg.flush();
			scaledImg.getGraphics().dispose();
			scaledImg.flush();
			scaledImg = null;
			
			System.gc();
			
		}
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		

		
		return imageInByte; 
	}
  
}

}
