/*
 * Holds scan and search settings as public fields with defaults. On creation it seeds systemFiles
 * with common Windows system folder paths, each entry mapping a path to itself.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.utils.LestLogger;

import java.util.HashMap;

public class FFAgentConfigDb {

	public boolean runFileScan=true;
	public long lastFileScan=0;
	public boolean runMediaScan=true;
	public long lastMediaScan=0;
	public boolean runDiskWatch=true;
	public boolean scanHiddenFiles=false;
	public boolean scanSystemFiles=false;
	public HashMap<String, String> systemFiles=new HashMap<String, String>();

	public boolean openFolderInDefaultApplication=true;
	public boolean searchInName=true;
	public boolean searchInPath=true;
	public boolean searchInDescription=true;
	public boolean searchInTags=true;
	public boolean searchInCategory=true;
	public int noOfRecord=10000;
	public long size;
	public int sizeOperation;
	public long fromDate;
	public long toDate;

	public FFAgentConfigDb() {

		try{
			//common ms win folders
			String systemPath=System.getenv("SystemRoot"); //$NON-NLS-1$

			systemFiles.put(systemPath,systemPath);
			systemPath=System.getProperty("user.home").replace("/","\\")+"\\AppData"; //$NON-NLS-1$ //$NON-NLS-2$
			systemFiles.put(systemPath,systemPath);
			// Adds the home path followed by \. , the prefix shared by dot-named entries directly
			// under the home folder.
			systemPath=System.getProperty("user.home").replace("/","\\")+"\\."; //$NON-NLS-1$ //$NON-NLS-2$
			systemFiles.put(systemPath,systemPath);

		}catch(Exception err){
			LestLogger.getInstance().writeLog(err);
		}
	}

}
