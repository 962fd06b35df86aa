/*
 * Provides the Windows side of the native-support contract by launching external programs and
 * building per-user folders. The folder getters build a chain of folders under the AppData
 * environment variable one level at a time through checkDirectory; on other systems they fall back
 * to a fixed path under the home folder. The context-menu methods run runmenu.exe with the /list
 * switch, parse its output rows into LestMenuItem trees, and cache raw rows per extension in the
 * static menuMap. The constructor loads that map from menuMap.json in the application folder, and
 * saveConfig writes it back. The command methods start runmenu.exe, cmd.exe, Notepad or
 * FFNativeHelper.exe; before the helper is started with a new task, it is told to quit by writing
 * EXIT into a transfer file.
 */
package com.calnovia.filefreak.nativecall;

import com.google.gson.Gson;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.utils.LestLogger;
import com.calnovia.filefreak.utils.LestRestClient;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.ShellAPI;
import com.sun.jna.platform.win32.WinUser;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.filechooser.FileSystemView;

import org.eclipse.swt.widgets.Display;

/**
 * menuMap is static, so all instances share one cache, and each construction may replace it with
 * the contents of the JSON file.
 */
public class NativeSupportWinImpl implements INativeSupport {

	/**
	 * Holds substrings that isOsSystemPath matches case-insensitively; the list is filled once, in
	 * initNativeSupport.
	 */
	private List<String> osPathList;
	/**
	 * Returned by getCommandPromtString; the launch methods below build their own command strings
	 * from literals.
	 */
	private String commandString = "cmd.exe";
	/**
	 * Name of the file inside the getApplicationFolderTransferNew folder that stopNativeHelper
	 * writes EXIT into.
	 */
	private String transferFileName = "propdialog.txt"; 
	/**
	 * Folder segment placed in every AppData path built by the folder getters, except
	 * getApplicationFolderTransferNew.
	 */
	public static final String databaseName = "DefaultDB";
	/**
	 * Maps an extension, including its dot, to cached runmenu output rows. The key is an empty
	 * string when no extension was found. The map is loaded with the raw HashMap type, so generic
	 * types are not checked when the JSON is read.
	 */
	private static HashMap<String, List<String>> menuMap = new HashMap<String, List<String>>();
	
	public NativeSupportWinImpl(){
		initNativeSupport();
	}
	
	private void initNativeSupport(){
		osPathList = new ArrayList<String>();
		osPathList.add(System.getenv("SystemRoot"));
		// Forward slashes in user.home become backslashes so the entry matches Windows-style
		// paths, e.g. C:/Users/x becomes C:\Users\x\AppData.
		osPathList.add(System.getProperty("user.home").replace("/", "\\") + "\\AppData");
		// Matches any path under the home folder whose next segment begins with a dot.
		osPathList.add(System.getProperty("user.home").replace("/", "\\") + "\\.");
		// Has no drive letter, so it matches Program Files on any drive, e.g. D:\Program
		// Files\Tool.
		osPathList.add( ":\\Program Files");
		try {
			// On Windows, getApplicationFolder creates the TempDir chain if it is missing, so the
			// folder exists before the file check.
			String filePath = getApplicationFolder() + "/" + "menuMap.json";
			Gson gson = new Gson();
			File fil = new File(filePath);
			// A missing or empty file leaves the current static map in place. Any read or parse
			// exception is caught without logging and leaves the map unchanged.
			if(fil.exists()){
				byte[] encoded = Files.readAllBytes(Paths.get(filePath));
				// Decodes with the platform default charset, which is also what the FileWriter in
				// saveConfig uses.
				String str = new String(encoded);
				if(str!=null && str.length()>0){
					menuMap = gson.fromJson(str, HashMap.class);
				}
			}
		}catch(Exception e){

		}
	}

	/**
	 * Serializes the whole shared menuMap to JSON and replaces the file that initNativeSupport
	 * reads. Exceptions are logged.
	 */
	@Override
	public void saveConfig() {
		try{
			String filePath = getApplicationFolder() + "/" + "menuMap.json";
			Gson gson = new Gson();
			String str = gson.toJson(menuMap);
			FileWriter fw = new FileWriter(new File(filePath));
			fw.write(str);
			fw.flush();
			fw.close();
		}catch(Exception e){
			LestLogger.getInstance().writeLog(e);
		}
		
	}
	
	/**
	 * Creates each folder parent-first, because checkDirectory creates only one level and needs an
	 * existing parent. On Windows the result is AppData followed by four segments ending in
	 * DefaultDB/LestDbRepo. Other systems get the home folder plus /Library/Application Support,
	 * and nothing is created. Any exception returns null.
	 */
	@Override
	public String getDatabaseFolder(){
		String workingDirectory = null;
		try{
			// Upper-casing os.name lets the WIN test match values such as Windows 10.
			String OS = (System.getProperty("os.name")).toUpperCase();
			if (OS.contains("WIN")){
				String appData = System.getenv("AppData");
				checkDirectory(appData + "/Acmesoft");
				checkDirectory(appData + "/Acmesoft/Datoteka");
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName);
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "LestDbRepo");
				workingDirectory = appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "LestDbRepo";
			}
			else{
				workingDirectory = System.getProperty("user.home");
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return workingDirectory;
	}

	/**
	 * Same chain as getDatabaseFolder, but ending in TempDir; initNativeSupport, saveConfig and
	 * getShareFoldersForHost keep their files here.
	 */
	@Override
	public String getApplicationFolder(){
		String workingDirectory = null;
		try{
			String OS = (System.getProperty("os.name")).toUpperCase();
			if (OS.contains("WIN")){
				String appData = System.getenv("AppData");
				checkDirectory(appData + "/Acmesoft");
				checkDirectory(appData + "/Acmesoft/Datoteka");
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName);
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "TempDir");
				workingDirectory = appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "TempDir";
			}
			else{
				workingDirectory = System.getProperty("user.home");
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return workingDirectory;
	}
	
	/**
	 * Extends the TempDir chain with BackgroundImages, creating TempDir first because each step
	 * needs its parent.
	 */
	@Override
	public String getApplicationFolderBack(){
		String workingDirectory = null;
		try{
			String OS = (System.getProperty("os.name")).toUpperCase();
			if (OS.contains("WIN")){
				String appData = System.getenv("AppData");
				checkDirectory(appData + "/Acmesoft");
				checkDirectory(appData + "/Acmesoft/Datoteka");
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName);
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "TempDir");
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "TempDir" + "/" + "BackgroundImages");
				workingDirectory = appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "TempDir"+ "/" + "BackgroundImages";
			}
			else{
				workingDirectory = System.getProperty("user.home");
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return workingDirectory;
	}
	
	/**
	 * Same chain, ending in InteropTransfer under the DefaultDB folder.
	 */
	@Override
	public String getApplicationFolderTransfer(){
		String workingDirectory = null;
		try{
			String OS = (System.getProperty("os.name")).toUpperCase();
			if (OS.contains("WIN")){
				String appData = System.getenv("AppData");
				checkDirectory(appData + "/Acmesoft");
				checkDirectory(appData + "/Acmesoft/Datoteka");
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName);
				checkDirectory(appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "InteropTransfer");
				workingDirectory = appData + "/Acmesoft/Datoteka/" +  databaseName + "/" + "InteropTransfer";
			}
			else{
				workingDirectory = System.getProperty("user.home");
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return workingDirectory;
	}
	
	/**
	 * Unlike getApplicationFolderTransfer, skips the DefaultDB level and places InteropTransfer
	 * directly under the second folder of the chain; stopNativeHelper uses this path.
	 */
	public String getApplicationFolderTransferNew(){
		String workingDirectory = null;
		try{
			String OS = (System.getProperty("os.name")).toUpperCase();
			if (OS.contains("WIN")){
				String appData = System.getenv("AppData");
				checkDirectory(appData + "/Acmesoft");
				checkDirectory(appData + "/Acmesoft/Datoteka");
				checkDirectory(appData + "/Acmesoft/Datoteka/" + "/InteropTransfer");
				workingDirectory = appData + "/Acmesoft/Datoteka/" + "/InteropTransfer";
			}
			else{
				workingDirectory = System.getProperty("user.home");
				workingDirectory = workingDirectory + "/Library/Application Support";
			}
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return workingDirectory;
	}
	
	/**
	 * Creates one level only. If a plain file sits at the path, createDirectory throws
	 * FileAlreadyExistsException; it is logged, and the caller still uses the path.
	 */
	private void checkDirectory(String pathString){
		try{
			Path path = Paths.get(pathString);
			if(!Files.exists(path) || !Files.isDirectory(path))
				Files.createDirectory(path);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public boolean hasDosAttributes(){
		return true;
	}

	/**
	 * This is a substring test, not a prefix test. For example, D:\Program Files\Tool\a.txt
	 * lowercases to d:\program files\tool\a.txt, which contains :\program files, so the result is
	 * true. A null path throws NullPointerException.
	 */
	@Override
	public boolean isOsSystemPath(String path){
		boolean res = false;
		for (String osPath : osPathList) {
			if(path.toLowerCase().indexOf(osPath.toLowerCase())!=-1){
				res = true;
				break;
			}
		}
		return res;
	}

	@Override
	public void getMenuItems(String filePath) {
		try{
			ProcessBuilder pb = new ProcessBuilder("runmenu.exe", "/list", filePath);
			Process process = pb.start();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			br.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Turns all paths into one argument and runs runmenu.exe /list. It converts the output rows
	 * into menu items, reading from and filling menuMap under the extension of the last path.
	 */
	@Override
	public List<LestMenuItem> getMenuItems(String[] filePaths) {
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		try{
			StringBuilder sb = new StringBuilder();
			// A single path without spaces is passed bare. Otherwise every path is quoted and
			// followed by a space, e.g. {x.txt, y.doc} gives "x.txt" "y.doc"; trim then removes
			// the trailing space. The result is still a single ProcessBuilder argument.
			if(filePaths.length != 1 || filePaths[0].indexOf(" ") != -1){
				for(String file : filePaths){
					sb.append("\"" + file + "\" ");
				}
			}else{
				sb.append(filePaths[0]);
			}
			String paramPath = sb.toString().trim();

				ProcessBuilder pb = new ProcessBuilder("runmenu.exe", "/list", paramPath);
				Process process = pb.start();
				InputStream is = process.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				List<String> textLines = new ArrayList<String>();
				String line;
				// Blocks until runmenu closes its standard output; each output line becomes one
				// row.
				while((line = br.readLine()) != null){
					textLines.add(line);    	 
				}
				br.close();
			
				// Menu lines are cached per extension and reused when runmenu returns nothing
				String keyExt = "";
				// Dropping a trailing quote lets the extension come from the last path, e.g. "C:\a
				// b\x.txt" gives .txt. A dot counts only if it comes after the last backslash, so
				// C:\v1.2\file gives the empty key.
				String keyPath = paramPath.endsWith("\"") ? paramPath.substring(0, paramPath.length()-1) : paramPath;
				if(keyPath.lastIndexOf(".") > keyPath.lastIndexOf("\\")){
					int ind1 = keyPath.lastIndexOf(".");
					int len1 = keyPath.length();
					keyExt = keyPath.substring(ind1, len1);
				}
				// Empty output falls back to cached rows. Rows are cached only when more than one
				// came back and the key is new, so the first such listing for an extension is
				// kept.
				if(textLines.size() == 0){
					if (menuMap.containsKey(keyExt)) {
						textLines = menuMap.get(keyExt);
					}
				}
				else{
					if(textLines.size() > 1 && !menuMap.containsKey(keyExt))
						menuMap.put(keyExt, textLines);
				}
			
				menuItems = getMenuItems(textLines);
				// If nothing parsed, retries with the first path cut at its first dot, e.g.
				// C:\dir\report.final.pdf becomes C:\dir\report. This overwrites the element in
				// the caller's array.
				if(menuItems.size() == 0 && filePaths.length > 0 && filePaths[0].indexOf(".") != -1){
					filePaths[0] = filePaths[0].substring(0, filePaths[0].indexOf("."));
					menuItems = getMenuItemsSecond(filePaths);
				}
			return menuItems;
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return menuItems;
	}
	
	/**
	 * Does the same listing and caching as the array overload, with no further retry, and derives
	 * the cache key differently.
	 */
	public List<LestMenuItem> getMenuItemsSecond(String[] filePaths) {
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		try{
			StringBuilder sb = new StringBuilder();
			if(filePaths.length != 1 || filePaths[0].indexOf(" ") != -1){
				for(String file : filePaths){
					sb.append("\"" + file + "\" ");
				}
			}else{
				sb.append(filePaths[0]);
			}
			String paramPath = sb.toString().trim();

			ProcessBuilder pb = new ProcessBuilder("runmenu.exe", "/list", paramPath);
			Process process = pb.start();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			
			List<String> textLines = new ArrayList<String>();
			String line;
			while((line = br.readLine()) != null){
				textLines.add(line);    	 
			}
			br.close();
			
			String keyExt = "";
			// Takes the text from the last dot to one character before the end, which drops a
			// closing quote: "C:\a b\f.txt" gives .txt. Any dot in the whole string counts, not
			// only one in the last segment.
			if(paramPath.indexOf(".")!=-1){
				int ind1 = paramPath.lastIndexOf(".");
				int len1 = paramPath.length();
				keyExt = paramPath.substring(ind1, len1-1);
			}
			if(textLines.size() == 0){
				if (menuMap.containsKey(keyExt)) {
					textLines = menuMap.get(keyExt);
				}
			}
			else{
				if(textLines.size() > 1 && !menuMap.containsKey(keyExt))
					menuMap.put(keyExt, textLines);
			}
		
			menuItems = getMenuItems(textLines);
			return menuItems;
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return menuItems;
	}

	// Parses runmenu output rows: captions, '\' separating submenu levels, and "(Verb:...)" ending a row
	private List<LestMenuItem> getMenuItems(List<String> textList){
		// itemMap keys items by caption, so a parent caption is added once and later rows can
		// attach children to it. Example row Send to\Mail(Verb:mail): "Send to" is built up to the
		// backslash and added at top level. Mail is then created as its child, "(Verb:" switches
		// to verb mode, "mail" becomes the verb, and ")" ends the row.
		List<LestMenuItem> menuItems = new ArrayList<LestMenuItem>();
		HashMap<String, LestMenuItem> itemMap = new HashMap<String, LestMenuItem>(); 
		for(String textRow : textList){
			// Slot 0 holds the current character; slots 1 to 5 are filled only while checking a
			// '(' for the Verb: marker.
			char[] src = new char[6];
			StringReader buffer = new StringReader(textRow);
			boolean done = false; 
			LestMenuItem lmItem = null;
			// Mode 1 starts a new item at the next character, mode 2 appends to its caption, and
			// mode 3 appends to its verb.
			int mode = 1;
			String parent = null;
			try{
				while(!done){
					int ch = buffer.read(src, 0, 1);
					if (ch == -1) 
						break;
					// A backslash closes the current caption and makes it the parent of whatever
					// follows; a leading backslash, with no item yet, is skipped.
					if(src[0] == '\\'){
						if (lmItem != null){
							if(!itemMap.containsKey(lmItem.caption)){
								itemMap.put(lmItem.caption, lmItem);
								menuItems.add(lmItem);
							}
							mode = 1;
							parent = lmItem.caption;
						}
						continue;
					}
					if(src[0] == '('){
						// mark and reset rewind a '(' that is not followed by Verb:, so the next
						// five characters are read again as caption text. For example, Open (new)
						// keeps the whole text, including the ')', in its caption.
						buffer.mark(5);
						ch = buffer.read(src, 1, 1);
						ch = buffer.read(src, 2, 1);
						ch = buffer.read(src, 3, 1);
						ch = buffer.read(src, 4, 1);
						ch = buffer.read(src, 5, 1);
						String verb = String.valueOf(src);
						if(verb.equals("(Verb:")){
							mode = 3;
							lmItem.verb = "";
							continue;
						}
						buffer.reset();
						lmItem.caption += String.valueOf(src[0]);
						continue;
					}
					// ')' ends the row only in verb mode, and anything after it is ignored. In
					// caption mode, ')' is appended like any other character.
					if(src[0] == ')' && mode == 3){
						// Child items are not added at top level because they are already linked
						// in their parent's subMenuItems.
						if( !(itemMap.containsKey(lmItem.caption)) && lmItem.parent == null){
							itemMap.put(lmItem.caption, lmItem);
							menuItems.add(lmItem);
						}
						done = true;
						continue;
					}
					if(mode == 1){
						lmItem = new LestMenuItem();
						if(parent != null){
							lmItem.parent = parent;
							LestMenuItem subItem = itemMap.get(parent);
							subItem.subMenuItems.add(lmItem);
						}
						lmItem.caption = String.valueOf(src[0]);
						mode = 2;
						continue;
					}
					if(mode == 2){
						lmItem.caption += String.valueOf(src[0]);
						continue;
					}
					if(mode == 3){
						lmItem.verb += String.valueOf(src[0]);
						continue;
					}
				}
			}catch(Exception err){
				// An exception abandons only the current row; items from earlier rows remain.
				LestLogger.getInstance().writeLog(err);
			}
		}
		return menuItems;
	}

	/**
	 * Quotes paths the same way as the listing methods and cuts the verb at its first colon, e.g.
	 * open:1 becomes /verb:open. The process is started and not waited on.
	 */
	@Override
	public void executeMenuCommand(String verb, String[] filePaths){
		try{
			StringBuilder sb = new StringBuilder();
			if(filePaths.length != 1 || filePaths[0].indexOf(" ") != -1){
				for(String file : filePaths){
					sb.append("\"" + file + "\" ");
				}
			}else{
				sb.append(filePaths[0]);
			}
			String paramPath = sb.toString().trim();
			if(verb.indexOf(":")!=-1){
				verb = verb.substring(0, verb.indexOf(":"));
			}
			String verbo = "/verb:" + verb;
			ProcessBuilder pb = new ProcessBuilder("runmenu.exe", verbo, paramPath);
			Process process = pb.start();
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}

	}

	/**
	 * Unlike executeMenuCommand, builds one command-line string for Runtime.exec and keeps any
	 * colon in the verb, passing it as /exec: followed by the verb.
	 */
	@Override
	public void executeSubMenuCommand(String verb, String[] filePaths) {
		try{
			StringBuilder sb = new StringBuilder();
			if(filePaths.length != 1 || filePaths[0].indexOf(" ") != -1){
				for(String file : filePaths){
					sb.append("\"" + file + "\" ");
				}
			}else{
				sb.append(filePaths[0]);
			}
			String paramPath = sb.toString().trim();
			
			String verbo = "/exec:" + verb;
			Runtime rt = Runtime.getRuntime();
			rt.exec("runmenu.exe " + verbo + " " + paramPath, null, null);

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Always quotes every path, even a single path without spaces, and requests the copy verb.
	 */
	@Override
	public void copyFilesToClipboard(String[] filePaths){
		try{
			StringBuilder sb = new StringBuilder();
			for(String file : filePaths){
				sb.append("\"" + file + "\" ");
			}
			String paramPath = sb.toString().trim();
			String verbo = "/verb:copy";
			ProcessBuilder pb = new ProcessBuilder("runmenu.exe", verbo, paramPath);
			Process process = pb.start();

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	@Override
	public String getCommandPromtString(){
		return commandString;
	}
	
	/**
	 * The launch is queued on the SWT display thread with asyncExec, so the method returns before
	 * cmd runs. A null or empty currentPath makes the first file-system root the working
	 * directory, and start opens commandText in a new window.
	 */
	@Override
	public void openComandWindow(final String commandText, final String currentPath){
		try{
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try{
						Runtime rt = Runtime.getRuntime();
						String path = "";
						if(currentPath == null || currentPath.equals(""))
							path = FileSystemView.getFileSystemView().getRoots()[0].getAbsolutePath().toString();
						else
							path = currentPath;
						rt.exec("cmd.exe /c start " + commandText, null, new File(path));
					}catch(Exception err){
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * The launch is queued on the SWT display thread, and the method returns at once; failures
	 * inside the runnable are logged there.
	 */
	@Override
	public void openNotepad(){
		try{
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try{
						Runtime rt = Runtime.getRuntime();
						rt.exec("Notepad.exe");
					}catch(Exception err){
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}	
	
	/**
	 * Queued the same way as openNotepad, with the path appended to the Notepad command.
	 */
	@Override
	public void editFile(final String path){
		try{
			FileFreakConfigurer.getInstance().getNativeSupport().getCommandPromtString();
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					try{
						Runtime rt = Runtime.getRuntime();
						rt.exec("Notepad.exe " + path);
					}catch(Exception err){
						LestLogger.getInstance().writeLog(err);
					}
				}
			});
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}		
	
	/**
	 * Runs net view for the host, with its output redirected to sh.txt in the application folder,
	 * waits for it to exit, then scans the file.
	 */
	@Override
	public List<String> getShareFoldersForHost(String hostName){
		List<String> shareFolders = new ArrayList<String>();
		try{
			FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();

			String tempResultFile =  FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder() + "/" + "sh.txt";            
			ProcessBuilder pb = new ProcessBuilder("net", "view", hostName);
			pb.directory(new File(FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder()));
			pb.redirectOutput(new File(tempResultFile));
			pb.start().waitFor();

			Thread.sleep(500);
			String line;
			// -1 means the file had no lines, 1 means a System error 5 line appeared, and 2 means
			// other lines were read. Both -1 and 1 open the network login.
			int loginRequired = -1;
			boolean addString = false;
			BufferedReader br = new BufferedReader(new FileReader(tempResultFile));
			try {
				line = br.readLine();
				while (line != null) {
					{
						if(line.indexOf("System error 5") != -1){
							loginRequired = 1;
							break;
						}
						else{
						    // Share rows are the lines between the dashed separator and The
						    // command completed. Each row containing Disk contributes the trimmed
						    // text before Disk, e.g. "Users   Disk" gives Users. The separator
						    // line itself is not added because the flag is set after the check.
						    if(line.indexOf("The command completed") !=-1){
						    	addString = false;
						    }
							if(addString && line.indexOf("Disk") != -1)
								shareFolders.add(line.substring(0, line.indexOf("Disk")).trim());
							if(line.indexOf("------------------") !=-1)
								addString = true;
							// An error line that comes after other lines still sets 1 and stops
							// the scan.
							loginRequired = 2;
						}
						line = br.readLine();
					}
				}
			} finally {
				br.close();
			}
			if(loginRequired == 1 || loginRequired == -1)
				openNetworkLogin(hostName);
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
		return shareFolders;
	}

	@Override
	public void startNativeHelper() {
		try{
			Runtime rt = Runtime.getRuntime();
			rt.exec("FFNativeHelper.exe");
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Signals the helper by overwriting the transfer file with the single line EXIT in UTF-8, and
	 * does not wait for the helper to quit.
	 */
	@Override
	public void stopNativeHelper() {
		try{
			String tempTransFile =  getApplicationFolderTransferNew() + "/" + transferFileName;
			PrintWriter writer = new PrintWriter(tempTransFile, "UTF-8");
			writer.println("EXIT");
			writer.close();
		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	@Override
	public void openPropertyDialog(String path){
		try{
			// Sends EXIT to a running helper before starting it with PROPERTY. A trailing
			// backslash is removed so the closing quote does not follow a backslash, which Windows
			// argument parsing reads as an escaped quote; e.g. C:\ becomes C:.
			stopNativeHelper();
			if(path.endsWith("\\"))
                path = path.substring(0, path.length()-1); 
			Runtime rt = Runtime.getRuntime();
			rt.exec("FFNativeHelper.exe PROPERTY \"" + path + "\"");

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Asks the Windows shell, through JNA, to run the properties verb on the path. On success the
	 * calling thread sleeps three seconds before returning.
	 */
	@Override
	public void openPropertyDialog2(String path){
		try{
			ShellAPI.SHELLEXECUTEINFO shellExecuteInfo = new ShellAPI.SHELLEXECUTEINFO();
			shellExecuteInfo.lpFile = path; 
			shellExecuteInfo.nShow = WinUser.SW_SHOW;
		    shellExecuteInfo.fMask = 12;
		    shellExecuteInfo.lpVerb = "properties";
			if(Shell32.INSTANCE.ShellExecuteEx(shellExecuteInfo)){
				Thread.sleep(3000);
			}

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
 
	/**
	 * Stops a running helper, then starts it with AUTH and the host as a quoted UNC path, e.g.
	 * fileserver becomes "\\fileserver".
	 */
	@Override
	public void openNetworkLogin(String path) {
		try{
			stopNativeHelper();
			Runtime rt = Runtime.getRuntime();
			rt.exec("FFNativeHelper.exe AUTH " + "\"" + "\\\\" + path + "\"");

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	@Override
	public void runFaceDetectionApp() {
		// The single-thread pool is shut down right after submit, so the method returns at once
		// and the thread ends when the task finishes.
		ExecutorService service = Executors.newFixedThreadPool(1);
		service.submit(()->{
			try {
				String javaPath = System.getProperty("java.home");
				
				// The code-source location is a URL path. The leading slash before the drive
				// letter is dropped, a jar name is cut back to its folder, %20 becomes a space and
				// slashes become backslashes; e.g. /C:/My%20App/app.jar becomes C:\My App\.
				String exePath = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
				if(exePath.startsWith("/")) {
					exePath = exePath.substring(1);
				}
				if (exePath.endsWith(".jar")) {
					exePath = exePath.substring(0,exePath.lastIndexOf("/") + 1);
				}
				exePath = exePath.replace("%20", " ");
				exePath = exePath.replace("/", "\\");
		        // Starts a second JVM from this runtime's java.exe, with module opens and exports,
		        // on a jar in the same folder.
		        String command = "\"" + javaPath + "\\bin\\java.exe\" --add-exports=java.base/sun.nio.ch=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED --add-opens=java.base/java.lang.reflect=ALL-UNNAMED --add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.math=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED --add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.text=ALL-UNNAMED --add-exports=jdk.unsupported/sun.misc=ALL-UNNAMED"
		        				+ " -jar \"" + exePath + "acmesoft-face-detection.jar\"";
		        command = command.replace("%20", " ");
				Runtime.getRuntime().exec(command);
				
				// This two-second pause is the only delay between starting the process and
				// initializing and loading the REST client.
				Thread.sleep(2000);
				LestRestClient.getInstance().initService();
				LestRestClient.getInstance().loadDataService();
			}catch(Exception err) {
		    	LestLogger.getInstance().writeLog(err);
		    }
		});
		service.shutdown();
	}

	@Override
	public float getDefaultDpi() {
		return 96F;
	}

	@Override
	public String getFilePathSeparator() {
		return "\\";
	}

	@Override
	public double getVirtualDesktopScale() {
		return 1.0;
	}

}
