/*
 * Runs a TCP server that gives each accepted connection its own ClientServiceThread and exchanges
 * framed messages: a 0xFF marker byte, a 4-byte big-endian payload length, then the payload. A
 * client thread reads a request in chunks and acknowledges each chunk except the last with "a". It
 * then decodes the payload into a LestSocketData, passes it to handleReceivedMessage (the server
 * itself), encodes the reply and sends it back in 24000-byte chunks, reading from the client
 * between chunks. The handler answers identity, share-list, directory-list, file-read and
 * file-write requests; all but IDENTITY check the configured password, and file access is limited
 * to configured share folders through isInShare and the shareRead/shareWrite flags. startServer
 * blocks in its accept loop until stopServer clears ServerOn and closes the sockets.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GenericSocketServer implements MessageReceiveHandler{    
	  private ServerSocket myServerSocket;
	  /**
	   * Volatile because the accept loop reads it while stopServer clears it from another thread;
	   * it also keeps startServer from binding twice.
	   */
	  public volatile boolean ServerOn = false;
	  private int port;
	  private MessageReceiveHandler messageHandler;
	  /**
	   * A copy-on-write list lets stopServer iterate over the threads while the accept loop keeps
	   * adding new ones.
	   */
	  private List<ClientServiceThread> clientServiceThreadList = new CopyOnWriteArrayList<ClientServiceThread>();
	  /**
	   * Sent back as fileName in IDENTITY and GETDISKS replies.
	   */
	  private String identityName;
	  /**
	   * Compared with each request's password after both are trimmed.
	   */
	  private String identityPassword;
	  /** The Read and Write rights chosen for the shared folders. */
	  public boolean shareRead = true;
	  /**
	   * When false, every PUTFILE is rejected before the share check is made.
	   */
	  public boolean shareWrite = true;
	  private static final int INCREMENT = 15000000;
	  /**
	   * Size of the per-message read buffer; no single socket read returns more than this, so a
	   * larger request arrives over several reads.
	   */
	  protected int bufferSize = 48000;
	  
	  /**
	   * Only stores settings; no socket is opened until startServer.
	   */
	  public GenericSocketServer(int port,String identity,String password) {
		  this.port=port;
		  this.messageHandler = this;
		  this.identityName = identity;
		  this.identityPassword = password;
	  }
	  	  
	  /**
	   * Blocks the caller: binds the port, then accepts connections until ServerOn turns false. A
	   * failed bind is logged and rethrown as a RuntimeException.
	   */
	  public void startServer() {
		if(ServerOn){
			return;
		}
		try {
			myServerSocket = new ServerSocket(port);
			// Set only after the bind succeeds, so a failed bind leaves the server marked off.
			ServerOn = true;
		} catch (IOException ioe) {
			LestLogger.getInstance().writeLog(ioe.getMessage());
			LestLogger.getInstance().writeLog("Could not create server socket on port " + port + ". Quitting.");
			throw new RuntimeException("Could not create server socket on port " + port + ". Quitting.");
		}
		
		Calendar now = Calendar.getInstance();
		
		SimpleDateFormat formatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a zzz");
		LestLogger.getInstance().writeLog("SERVER SIDE : Server is started : " + formatter.format(now.getTime()));
		                
		// stopServer clears ServerOn and then closes the listening socket, so the blocked accept
		// throws, the catch logs it and the loop ends on the next check.
		while (ServerOn) {
			try {
				Socket clientSocket = myServerSocket.accept();
				ClientServiceThread cliThread = new ClientServiceThread(clientSocket);
				cliThread.start();
				clientServiceThreadList.add(cliThread);
			} catch (IOException ioe) {
				LestLogger.getInstance().writeLog("Exception encountered on accept. Ignoring. Stack Trace :");
			}
		}
		
		try {
			myServerSocket.close();
			LestLogger.getInstance().writeLog("Server Stopped");
		} catch (Exception ioe) {
			LestLogger.getInstance().writeLog("Problem stopping server socket");
			throw new RuntimeException ("Problem stopping server socket.");
		}
	  }
	  
	  /**
	   * Closing each client socket unblocks that thread's pending read with an exception, which
	   * ends its run loop. Close errors are logged, not thrown.
	   */
	  public void stopServer(){
		  for (ClientServiceThread cliThread : clientServiceThreadList){
			  cliThread.m_bRunThread = false;
			  try {
				  cliThread.myClientSocket.close();
			  } catch (IOException e) {
				  LestLogger.getInstance().writeLog(e.getMessage());
			  }
		  }
		  ServerOn=false;
		  try {
			if (!myServerSocket.isClosed()){
				myServerSocket.close();
			}			
		} catch (IOException e) {
			LestLogger.getInstance().writeLog(e.getMessage());
		}
		LestLogger.getInstance().writeLog("Server Stopped");		
	  }
	  
	  /**
	   * Inner class, so it reads the enclosing server's bufferSize and messageHandler. Each
	   * instance handles one connection, one request and one response at a time, until
	   * m_bRunThread is cleared or an exception escapes the loop.
	   */
	  class ClientServiceThread extends Thread {
			  Socket myClientSocket;
			  /**
			   * Volatile because stopServer clears it from another thread.
			   */
			  volatile boolean m_bRunThread = true;
			  public ClientServiceThread() {
			  }
			  ClientServiceThread(Socket s) {
			    myClientSocket = s;
			  }
			  
			  public void run() {
			    BufferedReader in = null;
			    PrintWriter out = null;
			    LestLogger.getInstance().writeLog("Accepted Client Address - " + myClientSocket.getInetAddress().getHostName());
			    
			    try {
			    	boolean end;
			    	byte[] requestBytes;
			    	int readBytes;
			    	ByteArrayOutputStream baos;
			    	int messageLength;
			    	int packageSize;
			    	byte[] fullMessage;
			    	boolean cont;
			    	LestSocketData requestData;
			    	LestSocketData responseData;
			    	
			      in = new BufferedReader(new InputStreamReader(myClientSocket.getInputStream()));
			      // All traffic uses the socket's raw streams directly; these wrappers are only
			      // closed in finally.
			      out = new PrintWriter(new OutputStreamWriter(myClientSocket.getOutputStream()));
			      
			      while (m_bRunThread) {
			    	  // Per-message state is reset so that nothing from the previous request
			    	  // carries over.
			    	  end = false;
			    	  requestBytes = new byte[bufferSize];
			    	  readBytes = 0;
			    	  baos = new ByteArrayOutputStream();
			    	  messageLength = 0;
			    	  packageSize = 0;
			    	  fullMessage = null;
			    	  cont = false;
			    	  requestData = null;
			    	  responseData = null;
			          try{
				              	 // True while the next read is expected to begin a new frame with
				              	 // its header.
				              	 boolean fullMessageFlag = true;
			            		 // Each received chunk except the last is acknowledged with "a"
			            		 while(!end){
			            			 readBytes = myClientSocket.getInputStream().read(requestBytes);
			            			 // The 5-byte header may arrive split across reads; collect it whole first.
			            			 while(readBytes >= 0 && readBytes < 5 && fullMessageFlag){
			            				 // Further reads append after the bytes already held; end
			            				 // of stream makes readBytes -1.
			            				 int more = myClientSocket.getInputStream().read(requestBytes, readBytes, requestBytes.length - readBytes);
			            				 readBytes = (more < 0) ? -1 : readBytes + more;
			            			 }
			            			 // A frame start is recognised only by the marker while a new
			            			 // frame is expected. Example: header FF 00 00 00 64 gives
			            			 // payload 100 and messageLength 105; a first read of 60 bytes
			            			 // keeps 55 payload bytes, and since packageSize 60 < 105 "a"
			            			 // is sent; a next read of 45 bytes takes the else branch,
			            			 // reaches 105 and ends the frame.
			            			 if(requestBytes[0] == (byte) 0xFF && fullMessageFlag)
			            			 {
			            				 messageLength = getMessageLength(requestBytes);
			            				 messageLength += 5;
			            				 fullMessageFlag = false;
			            				 // Only the payload is kept; the 5 header bytes are
			            				 // dropped.
			            				 baos.write(requestBytes, 5, readBytes-5);
			            				 packageSize += readBytes;
			            				 // packageSize counts header bytes as well, which is why 5
			            				 // was added to messageLength.
			            				 if(packageSize >= messageLength){
			            					 fullMessageFlag = true;
			            					 end = true;
			            				 }
			            				 else {
			            					 // Tells the client to send its next chunk; the final
			            					 // chunk gets no "a", because the response follows
			            					 // instead.
			            					 myClientSocket.getOutputStream().write("a".getBytes());
			            				 }
			            			 }
			            			 else{
			            				 // Continuation chunk. A first chunk without the marker
			            				 // also lands here with messageLength still 0, so it alone
			            				 // is taken as the whole message.
			            				 baos.write(requestBytes,0,readBytes);
			            				 packageSize += readBytes;
			            				 if(packageSize >= messageLength){
			            					 fullMessageFlag = true;
			            					 end = true;
			            				 }
			            				 else {
			            					 myClientSocket.getOutputStream().write("a".getBytes());
			            				 }
			            			 }
			            		 }
			            		 if(cont){
			            			 continue;
			            		 }
			            		 byte[] res = baos.toByteArray();
								 try
			            		 {
				            		 ByteBuffer byteBuffer2 = ByteBuffer.wrap(res);
				            		 // Decodes the collected payload; a decode failure is logged
				            		 // and fullMessage is set from getFailedResponse.
				            		 requestData = LestSocketData.read(byteBuffer2);
				            		 byteBuffer2.clear();
				            		 byteBuffer2 = null;
				            		 baos.close();
				            		 res = null;
			            		 }
			            		 catch (Exception e)
			            		 {
			            			 LestLogger.getInstance().writeLog(e.getMessage());
			            			 fullMessage = getFailedResponse(e);
			            		 }
			            		 LestLogger.getInstance().writeLog("SERVER: message received - time: " +  Calendar.getInstance().getTime());
			          }
			          catch(Exception err)
			          {
			        	  LestLogger.getInstance().writeLog(err.getMessage());
			        	  fullMessage = getFailedResponse(err);
			          }
			          
			          // Dispatches only when decoding produced a request.
			          if(requestData != null && messageHandler!=null){
			        	  try
			        	  {
			        		  responseData=messageHandler.handleReceivedMessage(requestData);
			        		  // Capacity is 1024 bytes plus the file bytes plus three bytes per
			        		  // fileList character; e.g. 2000 file bytes and a 100-character list
			        		  // give 3324.
			        		  int buf = 1024;
			        		  if(responseData.fileData != null)
			        		  {
			        			  buf += responseData.fileData.length; 
			        		  }
			        		  if(responseData.fileList != null)
			        		  {
			        			  buf += responseData.fileList.length() * 3;
			        		  }
			        		  ByteBuffer byteBuffer = ByteBuffer.allocate(buf);
			        		  LestSocketData.write(responseData, byteBuffer);
			        		  // array() returns the whole backing array, so the payload sent is
			        		  // always buf bytes long, whatever write filled.
			        		  byte[] responseBytes = byteBuffer.array();
			        		  fullMessage = prepareMessageForSent(responseBytes);
			        		  
			        		  responseBytes = null;
			        		  byteBuffer.clear();
			        		  byteBuffer = null;
			        		  responseData = null;
			        	  }
			        	  catch(Exception err)
			        	  {
			        		  LestLogger.getInstance().writeLog(err.getMessage());
			        		  fullMessage = getFailedResponse(err);
			        	  }
			          }
			          
			          // Send in chunks; wait for the client's acknowledgement between chunks
			          int count = 0;
			          // Also used as the socket's send buffer size; a shorter message goes out as
			          // a single chunk of its own length.
			          int len = 24000;
			          myClientSocket.setSendBufferSize(len);
			          if (fullMessage.length < len){
			        	  len = fullMessage.length;
			          }					              
			          byte[] buffer = new byte[len];
			          // Example: a 50000-byte message goes out as 24000, 24000, then a freshly
			          // sized 2000-byte chunk, with a client read after the first two chunks only.
			          while (count*len < fullMessage.length) {			            			      
			        	  if(fullMessage.length > count*len + len)
			        	  {
			        		  System.arraycopy(fullMessage, count*len, buffer, 0, len);
			        	  }
			        	  else
			        	  {
			        		  buffer = new byte[fullMessage.length - count*len];
			        		  System.arraycopy(fullMessage, count*len, buffer, 0, fullMessage.length - count*len);
			        	  }
			        	  myClientSocket.getOutputStream().write(buffer);
			        	  myClientSocket.getOutputStream().flush();
			        	  if(fullMessage.length > count*len + len){
			        		  // The bytes read are ignored; this only waits until the client
			        		  // answers before the next chunk is sent.
			        		  readBytes = myClientSocket.getInputStream().read(requestBytes);
			        	  }
			        	  count++;
			          }
			          LestLogger.getInstance().writeLog("SERVER: message sent - time: " +  Calendar.getInstance().getTime());
			          fullMessage = null;
			          // Requests a collection after the reference to the possibly large frame has
			          // been dropped.
			          System.gc();
			      }
			    } catch (Exception e ) {
			    	LestLogger.getInstance().writeLog(e.getMessage());
			    } finally {
			      // Runs however the loop ends, so the socket is closed on stop, on disconnect or
			      // on error.
			      try {
			        in.close();
			        out.close();
			        myClientSocket.close();
			        LestLogger.getInstance().writeLog("...Stopped");
			      } catch (IOException ioe) {
			    	  LestLogger.getInstance().writeLog(ioe.getMessage());
			      }
			    }
			    
			  }

			private byte[] getFailedResponse(Exception err) {
				return null;
			}

			  /**
			   * Reads bytes 1 to 4 as a big-endian int (ByteBuffer's default order); e.g. 00 00 01
			   * 00 gives 256.
			   */
			  private int getMessageLength(byte[] data) {
				  byte[] length = new byte[4];
				  length[0] = data[1];
				  length[1] = data[2];
				  length[2] = data[3];
				  length[3] = data[4];
				  ByteBuffer wrapped = ByteBuffer.wrap(length);
				  return wrapped.getInt();
			  }
			  
			  // Frame layout: 0xFF marker, 4-byte big-endian payload length, payload
			  private byte[] prepareMessageForSent(byte[] data)
			  {	  
				  byte[] fullMessage = null;
				  int prefixSize = 5;	  
				  fullMessage = new byte[data.length + prefixSize];
				  fullMessage[0] = (byte) 0xFF;	
				  ByteBuffer b = ByteBuffer.allocate(4);
				  // The length written excludes the 5 header bytes; e.g. a 3324-byte payload gives
				  // header FF 00 00 0C FC and a 3329-byte frame.
				  b.putInt(data.length);
				  byte[] byteLength = b.array();
				  fullMessage[1] = byteLength[0];
				  fullMessage[2] = byteLength[1];
				  fullMessage[3] = byteLength[2];
				  fullMessage[4] = byteLength[3];	  
				  for (int i = 0;i<data.length;i++){
					  fullMessage[i+prefixSize] = data[i];
				  }
				  
				  return fullMessage;
			  }
	 }
		
	@Override
	public LestSocketData handleReceivedMessage(LestSocketData message) {
		LestSocketData res = null;
		try
		{
			if(message!=null){
				// The only request answered without a password.
				if(message.messageType.equals("IDENTITY")){
					LestLogger.getInstance().writeLog("### Message received: " + message.messageType);
					res = new LestSocketData();
					res.messageType = "IDENTITY_RESPONSE";
					res.fileName = identityName;
				}
				else if(message.messageType.equals("GETDISKS")){
					LestLogger.getInstance().writeLog("### Message received: " + message.messageType);
					// Both sides are trimmed, so surrounding whitespace is ignored; a null
					// password throws and becomes a FAILED reply.
					if (message.password.trim().equals(identityPassword.trim())){
						res = new LestSocketData();
						res.messageType = "GETDISKS_RESPONSE";
						// Configured share paths, each followed by "<>".
						res.fileList = getRootsShare();
						res.fileName = identityName;
					}
					else{
						res = new LestSocketData();
						res.messageType = "FAILED";
						res.fileName = "You are not authorized. Provided password is wrong !";
					}
				}
				else if(message.messageType.equals("GETFILELIST")){
					LestLogger.getInstance().writeLog("### Message received: " + message.messageType);
					if (message.password.trim().equals(identityPassword.trim())){
						String homePath;
						// A null, empty or "root" folder falls back to the user's home directory.
						// fileName "PARENT" moves up one level, e.g. /data/docs to /data, but
						// stays put at a filesystem root.
						if(message.folderName!=null && !message.folderName.equals("") && !message.folderName.equals("root")){
							if (message.fileName!=null && message.fileName.equals("PARENT")){
								File current = new File(message.folderName);
								if (current.getParent()!=null){
									homePath = current.getParentFile().getAbsolutePath();
								}
								else {
									homePath = message.folderName;
								}
							}
							else{
								homePath = message.folderName;
							}
						}
						else{
							homePath = System.getProperty("user.home");
						}
						res = new LestSocketData();
						// Read access is refused outright when shareRead is off; otherwise the
						// resolved folder, including the home fallback, must lie inside a share.
						if (!shareRead || !isInShare(new File(homePath))){
							res.messageType = "FAILED";
							res.fileName = shareRead ? "Requested folder is not in a shared folder !" : "Shared folders can not be read !";
							return res;
						}
						res.messageType = "GETFILELIST_RESPONSE";
						File dir = new File(homePath);
						File [] files = dir.listFiles();
						StringBuilder sb = new StringBuilder();
						// Each entry is "dir:name:0:mtime" or "file:name:size:mtime", with mtime
						// in epoch milliseconds, then "<>". If the path is not a listable
						// directory, listFiles yields null and the loop's exception becomes a
						// FAILED reply.
						for(File fl:files){
							long size = 0;
							BasicFileAttributes attr = Files.readAttributes(Paths.get(fl.getAbsolutePath()), BasicFileAttributes.class);
							long changeTime = attr.lastModifiedTime().toMillis();
							if(fl.isDirectory()){
								sb.append("dir:"+fl.getName()+":"+size+":"+changeTime);
							}
							else {
								size = fl.length();
								sb.append("file:"+fl.getName()+":"+size+":"+changeTime);
							}
							sb.append("<>");
						}
						res.fileList = sb.toString();
						// Carries the resolved folder so the client learns where a PARENT request
						// led.
						res.fileName = homePath;
						return res;
					}
					else{
						res = new LestSocketData();
						res.messageType = "FAILED";
						res.fileName = "You are not authorized. Provided password is wrong !";
					}
				}
				else if(message.messageType.equals("GETFILE")){
					LestLogger.getInstance().writeLog("### Message received: " + message.messageType+" : "+ message.fileName);
					if (message.password.trim().equals(identityPassword.trim())){
						String path;
						if(message.folderName!=null && !message.folderName.equals("")){
							path = message.folderName;
						}
						else{
							path = System.getProperty("user.home");
						}
						res = new LestSocketData();
						res.messageType = "GETFILE_RESPONSE";
						res.fileName = message.fileName;
						// The folder defaults to the home directory and is joined to fileName with
						// "/".
						String filePath=path+"/"+message.fileName;
						if (!shareRead || !isInShare(new File(filePath))){
							res.messageType = "FAILED";
							res.fileName = shareRead ? "Requested file is not in a shared folder !" : "Shared folders can not be read !";
							return res;
						}
						Path p = Paths.get(filePath);
						// Checks the path itself without following a link; when nothing is there,
						// the reply stays GETFILE_RESPONSE with no fileData.
						boolean exists = Files.exists(p, LinkOption.NOFOLLOW_LINKS);
						if(exists){
							File f = new File(filePath);
							long offset = message.offset;
							long length = message.length;
							// A length of -1 asks for the whole file.
							if (length == -1){
								byte[] data = new byte[(int)f.length()];
								data = Files.readAllBytes(p);
								res.fileData = data;
							}
							else {
								// Skips to offset and reads until length bytes are filled or the
								// file ends, then trims to what was read. Example: a 10-byte file
								// with offset 8 and length 5 gives 2 bytes; an offset at or past
								// the end gives an empty array.
								byte[] data = new byte[(int)length]; 
								InputStream is = new FileInputStream(f);
								long skipped = 0;
								while (skipped < offset) {
									long s = is.skip(offset - skipped);
									if (s <= 0) break;
									skipped += s;
								}
								int total = 0;
								if (skipped == offset) {
									int r;
									while (total < data.length && (r = is.read(data, total, data.length - total)) != -1) {
										total += r;
									}
								}
								is.close();
								if (total < data.length) {
									data = Arrays.copyOf(data, total);
								}
								res.fileData = data;
							}
						}
					}
					else{
						res = new LestSocketData();
						res.messageType = "FAILED";
						res.fileName = "You are not authorized. Provided password is wrong !";
					}
				}
				else if(message.messageType.equals("PUTFILE")){
					if (message.password.trim().equals(identityPassword.trim())){
						String folder = message.folderName;
						String file = message.fileName;
						byte[] data = message.fileData;
						long length = message.length;
						File of = new File(folder,file);
						if (!shareWrite || !isInShare(of)){
							res = new LestSocketData();
							res.messageType = "FAILED";
							res.fileName = shareWrite ? "Target folder is not shared !" : "Shared folders can not be written !";
							return res;
						}
						// -1 creates or truncates the file before writing; any other value appends
						// data, so the length serves only as a flag here.
						if (length == -1){
							FileOutputStream output = new FileOutputStream(of.getAbsoluteFile());
		                    try {
		                    	output.write(data);
		                    } finally {
		                        output.close();
		                    }
						}
	                    else {
	                    	FileOutputStream output = new FileOutputStream(of.getAbsoluteFile(),true);
	                    	try {
		                    	output.write(data);
		                    } finally {
		                        output.close();
		                    }
						}
						res = new LestSocketData();
						res.messageType = "PUTFILE_RESPONSE";
					}
					else{
						res = new LestSocketData();
						res.messageType = "FAILED";
						res.fileName = "You are not authorized. Provided password is wrong !";
					}
				}
			}
		}
		catch (Exception err)
		{
			LestLogger.getInstance().writeLog(err.getMessage());
			res = new LestSocketData();
			res.messageType = "FAILED";
			res.fileName = err.toString();
		}
		return res;
	}

	/**
	 * Canonical paths resolve "." and ".." (and, where the platform does so, links) before the
	 * comparison, so /share/../etc is tested as /etc. Adding the separator keeps a share
	 * /data/share from matching /data/share2. A getCanonicalPath failure throws IOException, which
	 * callers turn into a FAILED reply.
	 */
	private boolean isInShare(File f) throws IOException {
		String target = f.getCanonicalPath();
		for (FolderScanData share : FileFreakConfigurer.getInstance().configParamDb.folderShareList) {
			String root = new File(String.valueOf(share.folderPath)).getCanonicalPath();
			String prefix = root.endsWith(File.separator) ? root : root + File.separator;
			if (target.equals(root) || target.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Joins File.listRoots() entries, each followed by "<>"; any exception leaves the result
	 * empty.
	 */
	private String getRootsPc2() {
		String roots = "";
		try
		{
			File[] paths = File.listRoots();
			
		    StringBuilder sb = new StringBuilder();
		    for(File path:paths)
		    {
		    	sb.append(path);
		    	sb.append("<>");
		    }
		    roots = sb.toString();
		} catch (Exception e) {
		}
		return roots;
	}

	/**
	 * Two shares /a and /b give "/a<>/b<>". The result is assigned only after the loop, so an
	 * exception part-way through returns "".
	 */
	private String getRootsShare() {
		String roots = "";
		try
		{
			List <FolderScanData> paths = FileFreakConfigurer.getInstance().configParamDb.folderShareList;
			
		    StringBuilder sb = new StringBuilder();
		    for(FolderScanData path:paths)
		    {
		    	sb.append(path.folderPath);
		    	sb.append("<>");
		    }
		    roots = sb.toString();
		} catch (Exception e) {
		}
		return roots;
	}

	/**
	 * Joins File.listRoots() entries, each followed by "<>"; any exception leaves the result
	 * empty.
	 */
	private String getRootsAndroid() {
		String roots = "";
		try
		{
			File[] paths = File.listRoots();
			
		    StringBuilder sb = new StringBuilder();
		    for(File path:paths)
		    {
		    	sb.append(path);
		    	sb.append("<>");
		    }
		    roots = sb.toString();
		} catch (Exception e) {
		}
		return roots;
	}	
}
