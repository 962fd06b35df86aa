/*
 * Keeps a table of registered mobile endpoints and runs downloads, uploads and deletes against
 * them through a GenericSocketClient. addUser stores each entry under the key name+address. Each
 * transfer method pulls that key out of an encoded path string, opens a new client, sends
 * LestSocketData requests and stops the client afterwards. Files larger than INCREMENT bytes are
 * moved in fixed-size chunks, with progress reported through the supplied IProgressUpdate. Errors
 * are written to LestLogger instead of being thrown, and a FAILED reply opens a single confirm
 * dialog.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.EFileAction;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.dialog.FileActionConfirmSingleDialog;
import com.calnovia.filefreak.dialog.IProgressDialogUpdate;
import com.calnovia.filefreak.dialog.IProgressUpdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

public class MobileUtil {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static MobileUtil instance;
	/**
	 * Registered endpoints keyed by name followed by address; adding the same pair again replaces
	 * the earlier entry.
	 */
	private HashMap<String,MobileConfig> mobileUserMap=new HashMap<String,MobileConfig>();
	//for progress
	private IProgressDialogUpdate progressDialog;
	/**
	 * Chunk size in bytes for split transfers; a file is split only when it is strictly larger
	 * than this.
	 */
	private final static int INCREMENT=15000000;
	/**
	 * Same value as INCREMENT, used as the divisor when counting chunks so the division happens in
	 * floating point.
	 */
	private final static int INCREMENT_DOUBLE=15000000;
	
	public static MobileUtil getInstance(){
		if(instance==null){
			instance=new MobileUtil();
		}
		return instance;
	}

	public void addUser(String address,String port,String name, String password){
		MobileConfig mc=new MobileConfig();
		mc.address=address;
		mc.port=port;
		mc.name=name;
		mc.password=password;
		// The copy and delete methods must supply this same concatenation as the key field of
		// their path strings.
		String key=name+address;
		mobileUserMap.put(key, mc);
	}
	
	/**
	 * Expects source as "<prefix>:<key>:<size>:<ext><>path", with at least four colon-separated
	 * fields before "<>". An unknown key does nothing, and any parse or I/O failure is logged
	 * after the client is stopped.
	 */
	public void copyFileFromMobile(String source,String destination,IProgressUpdate progressupdate){
		GenericSocketClient socClient=null;
		try{
			//get the target user
			String[] sourceArray=source.split("<>");
			String[] keyParam=sourceArray[0].split(":");
			String key=keyParam[1];
			String sizeStr=keyParam[2];
			String ext=keyParam[3];
			// The size decides between a chunked and a single download in sendFile; a non-numeric
			// value throws and is logged.
			long size=Long.parseLong(sizeStr);
			String sourcePath=sourceArray[1];
			
			if(mobileUserMap.containsKey(key)){
				//get the client configuration
				MobileConfig mc=mobileUserMap.get(key);
				
				//all right now start the copy
				socClient=new GenericSocketClient(mc.address, Integer.parseInt(mc.port));
				socClient.startClient();
				//prepare message
				LestSocketData request=new LestSocketData();
				// Backslashes count as slashes only to find the split point, and the substrings
				// keep their original separators: "docs\a.txt" gives folderName "docs" and
				// fileName "a.txt". A path with no separator makes substring(0,-1) throw.
				request.folderName=sourcePath.substring(0, sourcePath.replace("\\", "/").lastIndexOf("/"));//target folder
				request.fileName=sourcePath.substring(sourcePath.replace("\\", "/").lastIndexOf("/")+1);
				request.password=mc.password;
				//if this is the folder we got only one message
				if(destination.startsWith("MOB:")){
					//skip
				}else{
					// For a "[dir]" entry only the message type is set, and no request is sent
					// here.
					if(ext.equals("[dir]")){
						request.messageType="GETFILELIST";
					}else{
						request.messageType="GETFILE";
						sendFile(request, socClient, size,destination,progressupdate);
					}
					
				}
				socClient.stopClient();
				System.gc();
			}
		}catch(Exception err){
			if(socClient!=null){
				socClient.stopClient();
			}
			
			LestLogger.getInstance().writeLog(err);
		}
	}

	/**
	 * Downloads into destination using a client that has already been started. For size
	 * 40,000,000, round is 3, the offsets are 0, 15,000,000 and 30,000,000, and the lengths are
	 * 15,000,000, 15,000,000 and 10,000,000. Chunk 0 creates or truncates the target and later
	 * chunks append, so the chunks must be handled in order; progress reports 0, 33 and 66
	 * percent.
	 */
	private void sendFile(LestSocketData request, GenericSocketClient socClient,
			long size,String destination,IProgressUpdate progressupdate) throws IOException {
		//based on the size
		//check if we need partial download
		if(size>INCREMENT){
			//split the file
			double div=((double)size/(double)INCREMENT_DOUBLE);
			int round=(int) Math.ceil(div);
			for(int n=0;n<round;n++){
				request.offset=(long)n*INCREMENT;
				//last increment
				if(n<round-1){
					request.length=INCREMENT;
				}else{
					// The last chunk takes the remainder; the long arithmetic keeps offsets beyond
					// the int range from overflowing.
					request.length=(size-((long)(round-1)*INCREMENT));
				}
				LestSocketData lsd=socClient.sendMessage(request);
				if(lsd.messageType.equals("FAILED")){
					showFailedMessage(lsd.fileName);
					return;
				}
				//got data continue
				String destinationPath=destination+"/"+lsd.fileName;
				//write the new data
				Path toSave=Paths.get(destinationPath);
				// A name whose normalized path leaves destination, such as one containing "../",
				// is refused before anything is written.
				checkInsideDestination(destination, toSave);
				byte[] fileBytes=lsd.fileData;
				//save file
				if(n==0){
					Files.write(toSave, fileBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
				}else{
					Files.write(toSave, fileBytes, StandardOpenOption.APPEND);
				}
				lsd=null;
				progressupdate.updateThreadProgres(request.length, request.fileName, toSave.toAbsolutePath().toString(), 1, ((100*(n))/round));
			}
		}
		//download the file at once
		else{
			request.offset=0;
			// Length -1 is the value this class uses for a single, unsplit request.
			request.length=-1;
			LestSocketData lsd=socClient.sendMessage(request);
			if(lsd.messageType.equals("FAILED")){
				showFailedMessage(lsd.fileName);
				return;
			}
			//got data continue
			String destinationPath=destination+"/"+lsd.fileName;
			//write the new data
			Path toSave=Paths.get(destinationPath);
			checkInsideDestination(destination, toSave);
			byte[] fileBytes=lsd.fileData;
			//save file
			Files.write(toSave, fileBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			lsd=null;
			// A single-request download always reports a fixed 90 percent.
			progressupdate.updateThreadProgres(request.length, request.fileName, toSave.toAbsolutePath().toString(), 1, 90);
		}
	}

	/**
	 * Both paths are made absolute and normalized before the comparison, so "dest/sub/../x" counts
	 * as inside, while "dest/../x" and destination itself throw an IOException.
	 */
	private void checkInsideDestination(String destination, Path toSave) throws IOException {
		Path base=Paths.get(destination).toAbsolutePath().normalize();
		Path target=toSave.toAbsolutePath().normalize();
		if(!target.startsWith(base)||target.equals(base)){
			throw new IOException("Invalid file name: "+toSave);
		}
	}
	
	/**
	 * A null message falls back to a default text, and any failure while building or opening the
	 * dialog is swallowed so the caller can still return.
	 */
	private void showFailedMessage(String message) {
		try{
		if(message==null){
			message="Failed message !";
		}
		FileActionConfirmSingleDialog facsid=new FileActionConfirmSingleDialog(FileFreakConfigurer.getInstance().getShell(), 
				257,message,null,EFileAction.ACTION_DELETE);
		facsid.open();
		}catch(Exception err){
		}
	}

	/**
	 * Uploads a local file to a registered endpoint; destination has the form
	 * "<prefix>:<key><>folder". Sources starting with "MOB:", missing paths and directories send
	 * nothing.
	 */
	public void copyFileToMobile(String source,String destination,IProgressUpdate progressupdate){
		GenericSocketClient socClient=null;
		try{
			//get the target user
			String[] destArray=destination.split("<>");
			String[] keyArray=destArray[0].split(":");
			String key=keyArray[1];
			String destPath=destArray[1];
			
			if(mobileUserMap.containsKey(key)){
				//get the client configuration
				MobileConfig mc=mobileUserMap.get(key);
				
				//all right now start the copy
				socClient=new GenericSocketClient(mc.address, Integer.parseInt(mc.port));
				socClient.startClient();
				//prepare message
				LestSocketData request=new LestSocketData();
				request.folderName=destPath;//target folder
				if(source.startsWith("MOB:")){
					//skip
				}else{
					Path path=Paths.get(source);  
					// With NOFOLLOW_LINKS a symbolic link counts as existing even when its target
					// is missing.
					if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
						File f=new File(source);
						if(f.isDirectory()){
							//skip
						}else{
							//fill the file message
							request.fileName=f.getName();
							long size=f.length();
							long length=-1;
							//if the files too large split the content
							if(size>INCREMENT){
								//split the file
								double div=((double)size/(double)INCREMENT_DOUBLE);
								int round=(int) Math.ceil(div);
								for(int n=0;n<round;n++){
									request.messageType="PUTFILE";
									request.password=mc.password;
									//the offset within the file
									request.offset=(long)n*INCREMENT;
									//last increment
									if(n<round-1){
										length=INCREMENT;
									}else{
										length=(size-((long)(round-1)*INCREMENT));
									}
									// Each chunk reopens the file and skips to its offset, so only
									// one chunk is held in memory at a time; the int cast holds
									// because a chunk length never exceeds INCREMENT.
									byte[] data1=new byte[(int)length];
									//read the size
									InputStream is = new FileInputStream(f);  
									is.skip(request.offset);
									is.read(data1,0,(int)length);  
									is.close();
									//add the new data to the structure
									request.fileData=data1;
									// The first chunk carries length -1 and each later chunk its
									// byte count.
									if(n==0){
										request.length=-1;
									}else{
										request.length=length;
									}
									//send the content
									LestSocketData lsd=socClient.sendMessage(request);
									// A null reply to a chunk is passed over and the loop
									// continues.
									if(lsd!=null){
										if(lsd.messageType.equals("FAILED")){
											showFailedMessage(lsd.fileName);
											return;
										}
									}
									progressupdate.updateThreadProgres(request.length, source, request.fileName, 1, ((100*(n))/round));
								}
							}
							//upload the file at once
							else{
								//fill all the rest of the info
								request.messageType="PUTFILE";
								request.password=mc.password;
								//the offset within the file
								request.offset=0;
								request.length=-1;
								// Reading the whole file is bounded by INCREMENT, because this
								// branch runs only for sizes up to that value.
								byte[] data1=Files.readAllBytes(path);//get all bytes
								//add the new data to the structure
								request.fileData=data1;
								LestSocketData lsd=socClient.sendMessage(request);
								if(lsd.messageType.equals("FAILED")){
									showFailedMessage(lsd.fileName);
									return;
								}
								progressupdate.updateThreadProgres(request.length, source, request.fileName, 1, 90);
							}
						}//else directory
					}//if exists
				}//else not starting with mob
				socClient.stopClient();
				System.gc();
			}//if contains key
		}catch(Exception err){
			if(socClient!=null){
				socClient.stopClient();
			}
			LestLogger.getInstance().writeLog(err);
		}
		
	}


	/**
	 * Sends one DELETEFILE request for a non-directory entry. The size field is parsed only to
	 * validate it: a non-numeric value throws before any connection is made and is logged.
	 */
	public void deleteFileOnMobile(String source,IProgressUpdate progressupdate){
		GenericSocketClient socClient=null;
		try{
			//get the target user
			String[] sourceArray=source.split("<>");
			String[] keyParam=sourceArray[0].split(":");
			String key=keyParam[1];
			String sizeStr=keyParam[2];
			String ext=keyParam[3];
			Long.parseLong(sizeStr);
			String sourcePath=sourceArray[1];
			
			if(mobileUserMap.containsKey(key)){
				//get the client configuration
				MobileConfig mc=mobileUserMap.get(key);
				
				//start the client
				socClient=new GenericSocketClient(mc.address, Integer.parseInt(mc.port));
				socClient.startClient();
				//prepare message
				LestSocketData request=new LestSocketData();
				request.folderName=sourcePath.substring(0, sourcePath.replace("\\", "/").lastIndexOf("/"));//target folder
				request.fileName=sourcePath.substring(sourcePath.replace("\\", "/").lastIndexOf("/")+1);
				request.messageType="DELETEFILE";
				request.password=mc.password;
				//folders are not deleted
				if(ext.equals("[dir]")){
				}else{
					request.offset=0;
					request.length=-1;
					socClient.sendMessage(request);
				}
				socClient.stopClient();
				System.gc();
			}
		}catch(Exception err){
			if(socClient!=null){
				socClient.stopClient();
			}
			
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Connection details for one endpoint; the port is kept as text and parsed when a client is
	 * created.
	 */
	public class MobileConfig {
		public String address;
		public String port;
		public String name;
		public String password;
	}
}
