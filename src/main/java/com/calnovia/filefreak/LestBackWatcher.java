/*
 * Watches each root directory for file changes by starting one FileNotify thread per root returned
 * by LestFile.getRootDirectories. Each thread registers a JNotify watch on its whole subtree for
 * create, delete, modify and rename events. It then sleeps until stopWorkers clears its flag, and
 * removes the watch afterwards. The inner Listener only prints each event to standard error.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.filemng.LestFile;
import com.calnovia.filefreak.model.LestFileAdapter;
import com.calnovia.filefreak.utils.LestLogger;

import java.util.ArrayList;
import java.util.List;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;

public class LestBackWatcher {

	private ArrayList<FileNotify> activeThreads;
	
	public final static int resolution = 200;
	
	public void startScan() {
		
		activeThreads = new ArrayList<FileNotify>(); 
		List<LestFileAdapter> roots = LestFile.getInstance().getRootDirectories();
		
		for (int n = 0; n < roots.size(); n++) {
			FileNotify fw = new FileNotify(roots.get(n));
			fw.start();
			activeThreads.add(fw);
		}
	
	}
	
	/**
	 * Does nothing when startScan has not run. It only clears each thread's flag and does not wait
	 * for the threads to end.
	 */
	public void stopWorkers() {
		if (activeThreads != null) {
			for (FileNotify fw : activeThreads) {
				fw.setThreadActive(false);
			}
		}
	}
 
public class FileNotify  extends Thread {
	
  /**
   * Volatile because the UI thread writes it through setThreadActive while the watch thread reads
   * it in run.
   */
  private volatile boolean threadActive = true;
  private LestFileAdapter parentPath;	
  private int watchID;
  
  public FileNotify(LestFileAdapter path) {
	  this.parentPath = path;
  }
	
  public void setThreadActive(boolean b) {
	  this.threadActive = b;
  }
  
  public void run() {
	  
	  try {
		  	String path = parentPath.getPath();
			int mask = JNotify.FILE_CREATED  | 
	                   JNotify.FILE_DELETED  | 
	                   JNotify.FILE_MODIFIED | 
	                   JNotify.FILE_RENAMED;
			
			boolean watchSubtree = true;
			
			// Watching the subtree means one watch per root covers every nested folder, and the
			// returned id is kept so the same watch can be removed later.
			this.watchID = JNotify.addWatch(path, mask, watchSubtree, new Listener());

			//keep the watch alive until the worker is stopped
			while (threadActive) {
		        // A thread notices a stop request only after waking, so stopping can take up to 10
		        // seconds per thread.
		        Thread.sleep(10000);
		        if (!threadActive) break;
			}
			
            JNotify.removeWatch(watchID);
               
		} 
		catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}	
	  // Logged on every exit path, including after an exception, in which case the watch is not
	  // removed first.
	  LestLogger.getInstance().writeLog("*** THREAD STOP");
  }
  
  
  /**
   * Each callback receives the watch id and the watched root, and only prints a line to standard
   * error.
   */
  class Listener implements JNotifyListener {
	   public void fileRenamed(int wd, String rootPath, String oldName,
	         String newName) {
	      print("renamed " + rootPath + " : " + oldName + " -> " + newName);
	      
	   }
	   public void fileModified(int wd, String rootPath, String name) {
	      print("modified " + rootPath + " : " + name);
	      
	   }
	   public void fileDeleted(int wd, String rootPath, String name) {
	      print("deleted " + rootPath + " : " + name);
	      
	   }
	   public void fileCreated(int wd, String rootPath, String name) {
	      print("created " + rootPath + " : " + name);
	      
	   }
	   void print(String msg) {
	      System.err.println(msg);
	   }
	}
}

}
