/*
 * Implements the INativeSupport operations for a Mac-style environment. It resolves per-user data
 * folders under Library/Application Support, or under AppData when os.name contains WIN, and
 * creates any missing levels on every call. It turns the text listing printed by an external
 * runmenu.exe helper into a tree of LestMenuItem objects. It also launches outside tools such as
 * Terminal, TextEdit, FFNativeHelper.exe and a getinfo.sh script. The constructor loads a static
 * cache of menu lines, keyed by file extension, from menuMap.json in the application folder. Menu
 * lookups read and fill that cache, and saveConfig writes it back, so saveConfig must run after
 * lookups for new entries to last across runs.
 */
package com.calnovia.filefreak.nativecall;

import com.google.gson.Gson;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.swt.widgets.Display;

public class NativeSupportMacImpl implements INativeSupport {
	/**
	 * Path fragments that mark a path as a system path; isOsSystemPath matches them anywhere in
	 * the path, not only at its start.
	 */
	private List<String> osPathList;
	/**
	 * Shell name handed out by getCommandPromtString; nothing else in this class reads it.
	 */
	private String commandString="sh";
	/**
	 * Name of the file, inside the getApplicationFolderTransferNew folder, that stopNativeHelper
	 * overwrites with EXIT.
	 */
	private String transferFileName="propdialog.txt";
	
	public static final String databaseName = "DefaultDB";
	
	/**
	 * Static, so every instance shares one cache. Keys are extensions including the dot, such as
	 * ".txt", and values are the raw lines runmenu printed for that extension.
	 */
	private static HashMap<String,List<String>> menuMap = new HashMap<String, List<String>>();
	
	public NativeSupportMacImpl() {
		initNativeSupport();
	}
	
	
	private void initNativeSupport() {
		osPathList = new ArrayList<String>();
		System.getenv();
		// Appending "/." to the home folder makes the fragment match hidden entries directly under
		// home: with home "/Users/u" it matches "/Users/u/.ssh/config" but not
		// "/Users/u/Documents".
		osPathList.add(System.getProperty("user.home")+"/.");
		osPathList.add("/Program Files");
		
		// Any failure to read or parse the file is dropped silently, so the cache keeps whatever
		// it held before.
		try {
			// Calling getApplicationFolder here also creates the TempDir chain before the file is
			// looked for.
			String filePath = getApplicationFolder()+"/menuMap.json";
			Gson gson = new Gson();

			File file = new File(filePath);
			if (file.exists()) {
				byte[] encoded = Files.readAllBytes(Paths.get(filePath));
				String json = new String(encoded);
				if (json!=null && json.length()>0) {
					// Gson with a raw HashMap.class turns each JSON array into a list of strings,
					// which matches the List<String> values that getMenuItems stores. The
					// assignment replaces the shared static map for all instances.
					menuMap = gson.fromJson(json, HashMap.class);
				}
			}
		} catch(Exception err) { }
	}
	
	@Override
	public void saveConfig() {
		try {
			// Writes the whole shared cache over menuMap.json, at the same location that
			// initNativeSupport reads it from.
			String filePath = getApplicationFolder()+"/menuMap.json";
			Gson gson = new Gson();
			String json = gson.toJson(menuMap);
			
			FileWriter fw = new FileWriter(new File(filePath));
			fw.write(json);
			fw.flush();
			fw.close();
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}	
	
	@Override
	public String getDatabaseFolder() {
		String workingDirectory = null;
		  
		try {
		     // Example: "Mac OS X" upper-cases to "MAC OS X", which has no WIN, so the else branch
		     // builds the path under the home folder.
		     String OS = (System.getProperty("os.name")).toUpperCase();
	      if (OS.contains("WIN"))
         {// it is simply the location of the "AppData" folder
	      	 String appData = System.getenv("AppData");
	      	 // Levels are ensured from the outermost inward, so each one's parent already exists
	      	 // when it is checked.
	      	 checkDirectory(appData+"/Calnovia");
	      	 checkDirectory(appData+"/Calnovia/Datoteka");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName);
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName+"/LestDbRepo");
	         workingDirectory = appData+"/Calnovia/Datoteka/"+databaseName+"/LestDbRepo";
         }
         else
         {
             workingDirectory = System.getProperty("user.home");
             // With home "/Users/u" the result is "/Users/u/Library/Application
             // Support/Calnovia/Datoteka/DefaultDB/LestDbRepo".
             workingDirectory = workingDirectory+"/Library/Application Support";

     	      	 checkDirectory(workingDirectory+"/Calnovia");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName);
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/LestDbRepo");
     	         workingDirectory = workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/LestDbRepo";
         }
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}

	  return workingDirectory;
	}
	
	@Override
	public String getApplicationFolder() {
		// Same layout as getDatabaseFolder but ending in TempDir. This is the folder used for
		// menuMap.json and for the sh.txt share listing.
		String workingDirectory = null;
		  
		try {
		     String OS = (System.getProperty("os.name")).toUpperCase();
	      if (OS.contains("WIN"))
         {// it is simply the location of the "AppData" folder
	      	 String appData = System.getenv("AppData");
	      	 checkDirectory(appData+"/Calnovia");
	      	 checkDirectory(appData+"/Calnovia/Datoteka");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName);
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName+"/TempDir");
	         workingDirectory = appData+"/Calnovia/Datoteka/"+databaseName+"/TempDir";
         }
         else
         {
             workingDirectory = System.getProperty("user.home");
             workingDirectory = workingDirectory+"/Library/Application Support";

     	      	 checkDirectory(workingDirectory+"/Calnovia");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName);
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/TempDir");
     	         workingDirectory = workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/TempDir";
         }
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}

	  return workingDirectory;
	}

	@Override
	public String getApplicationFolderBack() {
		// BackgroundImages sits inside TempDir, so calling this also creates the TempDir folder
		// that getApplicationFolder returns.
		String workingDirectory = null;
		  
		try {
		     String OS = (System.getProperty("os.name")).toUpperCase();
	      if (OS.contains("WIN"))
         {// it is simply the location of the "AppData" folder
	      	 String appData = System.getenv("AppData");
	      	 checkDirectory(appData+"/Calnovia");
	      	 checkDirectory(appData+"/Calnovia/Datoteka");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName);
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName+"/TempDir");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName+"/TempDir/BackgroundImages");
	         workingDirectory = appData+"/Calnovia/Datoteka/"+databaseName+"/TempDir/BackgroundImages";
         }
         else
         {
             workingDirectory = System.getProperty("user.home");
             workingDirectory = workingDirectory+"/Library/Application Support";

     	      	 checkDirectory(workingDirectory+"/Calnovia");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName);
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/TempDir");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/TempDir/BackgroundImages");
     	         workingDirectory = workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/TempDir/BackgroundImages";
         }
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}

	  return workingDirectory;
	}

	@Override
	public String getApplicationFolderTransfer() {
		// Ends in InteropTransfer under the DefaultDB level, unlike
		// getApplicationFolderTransferNew, which skips that level.
		String workingDirectory = null;
		  
		try {
		     String OS = (System.getProperty("os.name")).toUpperCase();
	      if (OS.contains("WIN"))
         {// it is simply the location of the "AppData" folder
	      	 String appData = System.getenv("AppData");
	      	 checkDirectory(appData+"/Calnovia");
	      	 checkDirectory(appData+"/Calnovia/Datoteka");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName);
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+databaseName+"/InteropTransfer");
	         workingDirectory = appData+"/Calnovia/Datoteka/"+databaseName+"/InteropTransfer";
         }
         else
         {
             workingDirectory = System.getProperty("user.home");
             workingDirectory = workingDirectory+"/Library/Application Support";

     	      	 checkDirectory(workingDirectory+"/Calnovia");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName);
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/InteropTransfer");
     	         workingDirectory = workingDirectory+"/Calnovia/Datoteka/"+databaseName+"/InteropTransfer";
         }
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}

	  return workingDirectory;
	}

    /**
     * Builds its path without databaseName. Joining "Datoteka/" and "/InteropTransfer" gives
     * ".../Datoteka//InteropTransfer"; the returned string keeps the doubled slash, which the file
     * system reads as a single separator.
     */
    public String getApplicationFolderTransferNew() {
    	String workingDirectory = null;
		  
		try {
		     String OS = (System.getProperty("os.name")).toUpperCase();
	      if (OS.contains("WIN"))
         {// it is simply the location of the "AppData" folder
	      	 String appData = System.getenv("AppData");
	      	 checkDirectory(appData+"/Calnovia");
	      	 checkDirectory(appData+"/Calnovia/Datoteka");
	      	 checkDirectory(appData+"/Calnovia/Datoteka/"+"/InteropTransfer");
	         workingDirectory = appData+"/Calnovia/Datoteka/"+"/InteropTransfer";
         }
         else
         {
             workingDirectory = System.getProperty("user.home");
             workingDirectory = workingDirectory+"/Library/Application Support";

     	      	 checkDirectory(workingDirectory+"/Calnovia");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka");
     	      	 checkDirectory(workingDirectory+"/Calnovia/Datoteka/"+"/InteropTransfer");
     	         workingDirectory = workingDirectory+"/Calnovia/Datoteka/"+"/InteropTransfer";
         }
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}

	  return workingDirectory;
	}
	
	/**
	 * Creates the folder and any missing parents when nothing exists at the path or the path is
	 * not a directory. If a regular file already sits there, createDirectories throws
	 * FileAlreadyExistsException, which is logged and not rethrown, so callers still return the
	 * path.
	 */
	private void checkDirectory(String pathString) {
		try {
			Path path = Paths.get(pathString);
			//if directory exists?
			if (!Files.exists(path) || !Files.isDirectory(path)) {
			    Files.createDirectories(path);
			}		
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public boolean hasDosAttributes() {
		return false;
	}
	@Override
	public boolean isOsSystemPath(String path) {
		boolean res = false;
		for (String osPath: osPathList) {
			if ((osPath!=null) && (path.indexOf(osPath)!=-1)) {
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public void getMenuItems(String filePath) {
		try {
			Process process = new ProcessBuilder("runmenu.exe", "/list", filePath).start();
			
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			br.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	@Override
	public List<LestMenuItem> getMenuItems(String[] filePaths) {
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		try {
			StringBuilder sb = new StringBuilder();
			// A single path with no spaces is passed bare. Otherwise each path is quoted and the
			// quoted paths are joined by spaces into one argument: {"/a","/b"} becomes "\"/a\"
			// \"/b\"".
			if ((filePaths.length==1) && (filePaths[0].indexOf(" ")==-1)) {
				sb.append(filePaths[0]);
			} else {
				for(String file : filePaths) {
					sb.append("\""+file+"\" ");
				}
			}
			String paramPath = sb.toString().trim();
			Process process = new ProcessBuilder("runmenu.exe", "/list", paramPath).start();
			
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			
			List<String> textLines = new ArrayList<String>();
			// Reads standard output until the helper closes it; each line describes one menu entry
			// in the form that the List<String> overload parses.
			while ((line = br.readLine()) != null) {
			   textLines.add(line);
			}
			String keyExt = "";
			// The key is taken only when the last dot comes after the last slash, and a closing
			// quote is dropped. "\"/tmp/a b.txt\"" gives ".txt", while "/tmp/v1.2/readme" gives
			// "". With several files, the last file decides the key.
			if (paramPath.lastIndexOf(".") > paramPath.lastIndexOf("/")) {
				int ind1 = paramPath.lastIndexOf(".");
				int len1 = paramPath.length();
				keyExt = paramPath.substring(ind1, paramPath.endsWith("\"") ? len1-1 : len1);
			} 
			br.close();
			
			// Empty output falls back to the cached lines for the extension. Output of two or more
			// lines is stored only when the key is new, so the first such listing per extension
			// stays. Single-line output is never cached.
			if ((textLines.size()==0) && (menuMap.containsKey(keyExt))) {
				textLines = menuMap.get(keyExt);
			} else if ((textLines.size()>1) && !menuMap.containsKey(keyExt)) {
				menuMap.put(keyExt, textLines);
			}
			menuItems = getMenuItems(textLines);
			
			// When nothing parses, the caller's array is changed in place: the first path is cut
			// at its first dot and the lookup is retried. "/tmp/report.final.pdf" becomes
			// "/tmp/report".
			if ((menuItems.size()==0) && (filePaths.length>0) && (filePaths[0].indexOf(".")!=-1)) {
				filePaths[0] = filePaths[0].substring(0, filePaths[0].indexOf("."));
				menuItems = getMenuItemsSecond(filePaths);
			}
			return menuItems;
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
		return menuItems;
	}


	/**
	 * Same steps as the array overload of getMenuItems, without the retry. Here the key runs from
	 * the last dot to one character before the end, which removes the closing quote of a quoted
	 * path: "\"/a b.c\"" gives ".c".
	 */
	public List<LestMenuItem> getMenuItemsSecond(String[] filePaths) {
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		try {
			StringBuilder sb = new StringBuilder();
			if ((filePaths.length==1) && (filePaths[0].indexOf(" ")==-1)) {
				sb.append(filePaths[0]);
			} else {
				for(String file : filePaths) {
					sb.append("\""+file+"\" ");
				}
			}
			String paramPath = sb.toString().trim();
			Process process = new ProcessBuilder("runmenu.exe", "/list", paramPath).start();
			
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			
			List<String> textLines = new ArrayList<String>();
			while ((line = br.readLine()) != null) {
			   textLines.add(line);
			}
			String keyExt = "";
			if (paramPath.indexOf(".")!=-1) {
				int ind1 = paramPath.lastIndexOf(".");
				int len1 = paramPath.length();
				keyExt = paramPath.substring(ind1, len1-1);
			} 
			br.close();
			
			if ((textLines.size()==0) && (menuMap.containsKey(keyExt))) {
				textLines = menuMap.get(keyExt);
			} else if ((textLines.size()>1) && !menuMap.containsKey(keyExt)) {
				menuMap.put(keyExt, textLines);
			}
			menuItems = getMenuItems(textLines);
			return menuItems;
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
		return menuItems;		
	}
	
	/**
	 * Parses each row character by character. Mode 1 waits for a new caption, mode 2 extends the
	 * caption, and mode 3 collects the verb. A backslash ends a caption and makes it the parent of
	 * the next one, and ")" in mode 3 ends the row.
	 */
	private List<LestMenuItem> getMenuItems(List<String> textList) {
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		// Keyed by caption across all rows. A repeated top-level caption is added only once, and
		// children from later rows attach to the first item stored under that caption.
		HashMap<String,LestMenuItem> itemMap = new HashMap<String, LestMenuItem>();
		
		for (String textRow: textList) {
			// Six slots hold the "(Verb:" lookahead; only slot 0 is used for ordinary
			// one-character reads.
			char[] src = new char[6];
			StringReader buffer = new StringReader(textRow);
			int ch;
			boolean done = false;
			LestMenuItem lmItem = null;
			int mode = 1;
			// Mode and parent reset for each row, so nesting never carries over from one row to
			// the next.
			String parent = null;
			try {
				while(!done)
				{
					ch = buffer.read(src, 0, 1);
					if (ch == -1) break;
					// Trace of "Open\Send To(Verb:sendto)": "Open" is registered at top level and
					// becomes the parent. "Send To" is created, linked into Open's subMenuItems,
					// and gets verb "sendto". It is not added to the top level because its parent
					// is set.
					if (src[0]=='\\') {
						if (lmItem!=null) {
							if (!itemMap.containsKey(lmItem.caption)) {
								itemMap.put(lmItem.caption, lmItem);
								menuItems.add(lmItem);
							}
							mode = 1;
							parent = lmItem.caption;
						}
					} else if (src[0]=='(') {
						// The mark lets reset return to just after "(" when the next five
						// characters are not "Verb:", so they are read again as caption text.
						buffer.mark(5);
						ch = buffer.read(src, 1, 1);
						ch = buffer.read(src, 2, 1);
						ch = buffer.read(src, 3, 1);
						ch = buffer.read(src, 4, 1);
						ch = buffer.read(src, 5, 1);
						String verb = String.valueOf(src);
						if (verb.equals("(Verb:")) {
							mode = 3;
							lmItem.verb = "";
						} else {
							buffer.reset();
							lmItem.caption = lmItem.caption+String.valueOf(src[0]);
						}
					} else if (src[0]==')' && mode==3) {
						if (!itemMap.containsKey(lmItem.caption) && (lmItem.parent==null)) {
							itemMap.put(lmItem.caption, lmItem);
							menuItems.add(lmItem);
						}
						done = true;
					} else {
						if (mode==1) {
							lmItem = new LestMenuItem();
							
							if (parent!=null) {
								lmItem.parent = parent;
								itemMap.get(parent).subMenuItems.add(lmItem);
							}
							
							lmItem.caption = String.valueOf(src[0]);
							mode = 2;
						} else if (mode==2) {
							lmItem.caption = lmItem.caption+String.valueOf(src[0]);		
						} else if (mode==3) {
							lmItem.verb = lmItem.verb+String.valueOf(src[0]);							
						}
					}
				}
			} catch(Exception err) {
			   // A failure in one row is logged and the loop moves on to the next row, keeping the
			   // items gathered so far.
			   LestLogger.getInstance().writeLog(err);
			}
			
		}
		return menuItems;
	}
	@Override
	public void executeMenuCommand(String verb, String[] filePaths) {
		try {
			StringBuilder sb = new StringBuilder();
			if ((filePaths.length==1) && (filePaths[0].indexOf(" ")==-1)) {
				sb.append(filePaths[0]);
			} else {
				for(String file : filePaths) {
					sb.append("\""+file+"\" ");
				}
			}
			String paramPath = sb.toString().trim();
			
			if (verb.indexOf(":")!=-1) {
				verb = verb.substring(0, verb.indexOf(":"));
			}
			
			String verbo = "/verb:"+verb;
			new ProcessBuilder("runmenu.exe", verbo, paramPath).start();
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void executeSubMenuCommand(String verb, String[] filePaths) {
		try {
			StringBuilder sb = new StringBuilder();
			if ((filePaths.length==1) && (filePaths[0].indexOf(" ")==-1)) {
				sb.append(filePaths[0]);
			} else {
				for(String file : filePaths) {
					sb.append("\""+file+"\" ");
				}
			}
			String paramPath = sb.toString().trim();
			
			String verbo = "/exec:"+verb; 
			Runtime rt = Runtime.getRuntime();
			
			rt.exec(new String[]{"runmenu.exe", verbo, paramPath}, null, null);
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}

	@Override
	public void copyFilesToClipboard(String[] filePaths) {
		try {
			StringBuilder sb = new StringBuilder();
			for(String file : filePaths) {
				sb.append("\""+file+"\" ");
			}
			String paramPath = sb.toString().trim();
			
			String verbo = "/verb:copy"; 
			new ProcessBuilder("runmenu.exe", verbo, paramPath).start();
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}				
	}



	@Override
	public String getCommandPromtString() {
		return commandString;
	}
	@Override
	public void openComandWindow(final String commandText, final String currentPath) {
		try {
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			// The launch is queued on the SWT UI thread, so this method returns before Terminal is
			// opened.
			Display.getDefault().asyncExec(
				  new Runnable() {
				    @Override
				    public void run() {
				      try {
				    	  Runtime rt = Runtime.getRuntime();
				    	  String path = "";
				    	  if ((currentPath==null) || (currentPath.equals(""))) {
				    		  // A null or empty path falls back to the first root reported by
				    		  // Swing's FileSystemView, such as "/" on Unix-like systems.
				    		  path = FileSystemView.getFileSystemView().getRoots()[0].getAbsolutePath().toString();
				    	  } else {
				    		  path = currentPath;
				    	  }
				    	  // Terminal is opened on the folder, and the child's working directory is
				    	  // set to that same folder.
				    	  rt.exec(new String[]{"open", "-a", "Terminal", path}, null, new File(path));
				      } catch(Exception err) {
						   LestLogger.getInstance().writeLog(err);
						}
				    }
				  }
				);
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}	

	@Override
	public void openNotepad() {
		try {
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			Display.getDefault().asyncExec(
				  new Runnable() {
				    @Override
				    public void run() {
				      try {
				    	  Runtime rt = Runtime.getRuntime();
				    	  // The single-string form splits the command on whitespace into open, -a
				    	  // and TextEdit.
				    	  rt.exec("open -a TextEdit");
				      } catch(Exception err) {
						   LestLogger.getInstance().writeLog(err);
						}
				    }
				  }
				);
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void editFile(final String path) {
		try {
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			Display.getDefault().asyncExec(
				  new Runnable() {
				    @Override
				    public void run() {
				      try {
				    	  Runtime rt = Runtime.getRuntime();
				    	  // The array form keeps a path that contains spaces as one argument.
				    	  rt.exec(new String[]{"open", "-a", "TextEdit", path});
				         
				      } catch(Exception err) {
						   LestLogger.getInstance().writeLog(err);
						}
				    }
				  }
				);
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public List<String> getShareFoldersForHost(String hostName) {
		List<String> shareFolders = new ArrayList<String>();
		try {
			FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
			
			String tempResultFile = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder()+"/sh.txt";
			
			// Run "net view" for the host and store its share list in sh.txt
			new ProcessBuilder("net", "view", hostName)
					.directory(new File(FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder()))
					.redirectOutput(new File(tempResultFile))
					.start().waitFor();
			Thread.sleep(500);
			 int loginRequired = -1;
			 // Collection starts after a dashed separator line and stops at "The command
			 // completed". From each line containing "Disk" in between, the trimmed text before it
			 // is kept: "Public      Disk" gives "Public".
			 boolean addString = false;
	         BufferedReader br = new BufferedReader(new FileReader(tempResultFile));
	         try {
	             String line = br.readLine();
	             while (line != null) {
	            	 if (line.indexOf("System error 5")!=-1) {
	            		 loginRequired = 1;
	            		 break;
	            	 }
	            	 if (line.indexOf("The command completed")!=-1) {
	            		 addString = false;
	            	 }
	            	 if (addString && line.indexOf("Disk")!=-1) {
	            		 shareFolders.add(line.substring(0, line.indexOf("Disk")).trim()); 
	            	 }
	            	 
	            	 if (line.indexOf("------------------")!=-1) {
	            		 addString = true;
	            	 }
        			 // Every line read without hitting "System error 5" sets this to 2. It stays
        			 // -1 only when the file is empty and becomes 1 on error 5; the login dialog
        			 // opens in those two cases.
        			 loginRequired = 2;
	                 line = br.readLine();
	             }
	         } finally {
	             br.close();
	         }
	         

	         if ((loginRequired==1) || (loginRequired==-1)) {
	        	 openNetworkLogin(hostName);
	         }
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		return shareFolders;
	}
	@Override
	public void startNativeHelper() {
		try {
			  Runtime rt = Runtime.getRuntime();
			  rt.exec("FFNativeHelper.exe");
				
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}
	@Override
	public void stopNativeHelper() {
		try {
			// PrintWriter replaces any earlier content, so the transfer file holds only the single
			// EXIT line, in UTF-8.
			String tempTransFile = getApplicationFolderTransferNew()+"/"+transferFileName;
			
			// Signal the native helper to exit via the transfer file
			PrintWriter writer = new PrintWriter(tempTransFile, "UTF-8");
			writer.println("EXIT");
			writer.close();
				
		} catch(Exception err) {
		   LestLogger.getInstance().writeLog(err);
		}
	}
	@Override
	public void openPropertyDialog(String path) {
		try {
			stopNativeHelper();
			// A single trailing backslash is removed: "C:\dir\" becomes "C:\dir".
			if (path.endsWith("\\")) {
				path = path.substring(0, path.length()-1);
			}
			Runtime rt = Runtime.getRuntime();
			
			rt.exec("FFNativeHelper.exe PROPERTY \""+path+"\"");
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}
	
	@Override
	public void openPropertyDialog2(String path) {
		try {
			// getinfo.sh is resolved against the JVM's canonical working directory; from
			// /Applications/X the script is /Applications/X/getinfo.sh.
			File f1 = new File(".");
			String pathApp = f1.getCanonicalPath();
			
			Runtime rt = Runtime.getRuntime();
			// Reading until end of stream keeps this call blocked until the script closes its
			// output.
			String[] command = new String[]{"sh", pathApp+"/getinfo.sh", path};
			Process proc = rt.exec(command);
			
			InputStream is = proc.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			
			// Drain the script output
			while ((line = br.readLine()) != null) {
			}
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}		
	}
	@Override
	public void openNetworkLogin(String path) {
		try {
			stopNativeHelper();
			  Runtime rt = Runtime.getRuntime();
			  
			rt.exec("FFNativeHelper.exe AUTH \"\\\\"+path+"\"");
		} catch(Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	@Override
	public void runFaceDetectionApp() {
		// Runs initService and then loadDataService, in that order, on a new thread, and returns
		// at once.
		new Thread(() -> {
			LestRestClient.getInstance().initService();
			LestRestClient.getInstance().loadDataService();
		}).start();
	}
	@Override
	public float getDefaultDpi() {
		// Fixed at 72 dots per inch for this platform, whatever the display reports.
		return 72;
	}
	@Override
	public String getFilePathSeparator() {
		return "/";
	}
	@Override
	public double getVirtualDesktopScale() {
		return 1.0d;
	}
	
}
