/*
 * Sends one framed request over a TCP socket and reads back one framed reply, where each frame is
 * a 0xFF marker byte, a four-byte big-endian payload length and then the payload. startClient must
 * succeed first, because it opens the socket s that sendMessage and stopClient use. sendMessage
 * serializes a LestSocketData, frames it with prepareMessageForSent and sends it in chunks,
 * waiting for an acknowledgement after each chunk. It then reassembles the reply using
 * getMessageLength and decodes it with LestSocketData.read.
 */
package com.calnovia.filefreak.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class GenericSocketClient {
	private String serverAddress;
    private int serverPort;
    private BufferedReader in = null;
    private PrintWriter out = null;
    private Socket s = null;
    protected int bufferSize = 48000;

    public GenericSocketClient(String address, int port) {
        this.serverAddress = address;
        this.serverPort = port;
    }

    /**
     * Start the client
     * 
     * @return - null on error or LestSocketData (response message to be more 
     * precise)
     */
    public LestSocketData startClient()
    {
    	// On a successful connect this returns a fresh, empty LestSocketData and not data read
    	// from the server; on any failure s is left null and null is returned.
    	LestSocketData responseMessage = null;
        try {
            s = new Socket(serverAddress, serverPort);
            responseMessage = new LestSocketData();
        } catch (UnknownHostException uhe) {
            LestLogger.getInstance().writeLog("Unknown Host :"+serverAddress);
            s = null;
        } catch (IOException ioe) {
            LestLogger.getInstance().writeLog("Can't connect to server at " +serverPort+". Make sure it is running.");
            s = null;
        } catch (Exception err) {
        	s = null;
        }
        if(s != null) {
        }
        return responseMessage;
    }

    public LestSocketData sendMessage(LestSocketData message) {
        LestSocketData res = null;
       
        try {
        	byte[] requestBytes = new byte[bufferSize];
        	int readBytes = 0;
        	// The write buffer holds 1024 bytes, plus the file data length, plus three bytes per
        	// fileList character, and LestSocketData.write must fit inside it.
        	int buf = 1024;
        	if(message.fileData != null)
        	{
        		buf += message.fileData.length;
        	}
        	if(message.fileList != null)
        	{
        		buf += message.fileList.length() * 3;
        	}
        	ByteBuffer byteBuffer = ByteBuffer.allocate(buf);
    		LestSocketData.write(message, byteBuffer);
    		// array() returns the whole backing array, so the payload is always buf bytes long,
    		// including any capacity that write left unfilled.
    		byte[] responseBytes = byteBuffer.array();
    		byte[] fullMessage = prepareMessageForSent(responseBytes);
    		
    		byteBuffer.clear();
    		byteBuffer = null;
    		int count = 0;
    		// Example: a 50005-byte frame goes out as chunks of 24000, 24000 and 2005 bytes; the
    		// loop stops at count 3 because 72000 is not below 50005.
    		int len = 24000;
    		s.setSendBufferSize(24000);
    		if(fullMessage.length < len)
    		{
    			len = fullMessage.length;
    		}
    		byte[] buffer1 = new byte[len];
    		while(count * len < fullMessage.length)
    		{
    			if(fullMessage.length > (count * len + len))
    			{
    				System.arraycopy(fullMessage, count * len, buffer1, 0, len);
    			}
    			else
    			{
    				buffer1 = new byte[fullMessage.length - (count * len)];
    				System.arraycopy(fullMessage, count * len, buffer1, 0, fullMessage.length - (count * len));
    			}
    			s.getOutputStream().write(buffer1);
    			s.getOutputStream().flush();
    			// wait for the server's acknowledgement before sending the next chunk
    			if(fullMessage.length > (count * len + len))
    			{
    				// Only the arrival of the acknowledgement matters, and its bytes are
    				// discarded. Nothing is read after the final chunk, so the next read on the
    				// stream is the reply itself.
    				readBytes = s.getInputStream().read(requestBytes);
    			}
	    		count++;
    		}
    		LestLogger.getInstance().writeLog("CLIENT: message sent - time: " + Calendar.getInstance().getTime());
    		fullMessage = null;
    		System.gc();
	    	
    		//read response data
    		//wait for server response and get it
    		boolean end = false;
    		responseBytes = new byte[bufferSize];
    		readBytes = 0;
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		// messageLength includes the 5-byte header, and packageSize counts every byte received
    		// including that header, so the two compare directly. fullMessageFlag stays true until
    		// the header has been seen.
    		int messageLength = 0;
			int packageSize = 0;
			boolean fullMessageFlag = true;
    		while (end == false)
    		{
    			readBytes = s.getInputStream().read(responseBytes);
    			// The 5-byte header may arrive split across reads; collect it whole first.
    			while(readBytes >= 0 && readBytes < 5 && fullMessageFlag == true)
    			{
    				// Fills the rest of responseBytes; a -1 from the stream turns readBytes into
    				// -1, which the check below rejects.
    				int more = s.getInputStream().read(responseBytes, readBytes, responseBytes.length - readBytes);
    				readBytes = (more < 0) ? -1 : readBytes + more;
    			}
    			if(readBytes < 0)
    			{
    				throw new IOException("Connection closed before the full response arrived");
    			}
    			if(responseBytes[0] == (byte)0xFF && fullMessageFlag == true)
    			{
    				// Example: a 30000-byte payload gives messageLength 30005; reads of 24000 and
    				// then 6005 bytes bring packageSize to 30005 and end the loop, with one "a"
    				// acknowledgement sent between them.
    				messageLength = getMessageLength(responseBytes) + 5;
    				fullMessageFlag = false;
    				baos.write(responseBytes, 5, readBytes - 5);
    				packageSize += readBytes;
    	    		if(packageSize >= messageLength)
    	    		{
    	    			fullMessageFlag = true;
    	    			end = true;
    	    			continue;
    	    		}
    	    		s.getOutputStream().write(("a").getBytes());
    			}
    			else
    			{
    				// If the first read lacks the 0xFF marker, messageLength is still 0, so this
    				// branch ends the loop after that single read and keeps all of its bytes as
    				// payload.
    				baos.write(responseBytes, 0, readBytes);
    				packageSize += readBytes;
    	    		if(packageSize >= messageLength)
    	    		{
    	    			fullMessageFlag = true;
    	    			end = true;
    	    			continue;
    	    		}
    	    		s.getOutputStream().write(("a").getBytes());
    			}
    		}
        	byte[] resb = baos.toByteArray();
        	try
        	{
	        	ByteBuffer byteBuffer2 = ByteBuffer.wrap(resb);
	    		res = LestSocketData.read(byteBuffer2);
	    		byteBuffer2.clear();
	    		byteBuffer2 = null;
	    		baos.close();
	    		message = null;
	    		System.gc();
        	}
        	catch(Exception err)
        	{
        		LestLogger.getInstance().writeLog(err);
        	}
        } catch (IOException ioe) {
        	ioe.printStackTrace();
            LestLogger.getInstance().writeLog(ioe.getMessage());
            res = null;
        } catch (SecurityException e) {
			e.printStackTrace();
		}

        return res; 
    }
    
    /**
     * Any exception while closing is logged and not thrown, including the one raised when
     * startClient never connected.
     */
    public void stopClient() {
        try {
        	if(out != null)
        	{
        		out.println("Quit");
        		out.flush();
        		out.close();
        	}
        	if(in != null)
        	{
        		in.close();
        	}
            s.close();
        } catch (Exception ioe) {
            LestLogger.getInstance().writeLog(ioe.getMessage());
        }
    }
    
    /**
     * Reads bytes 1 to 4 of a received frame as a big-endian int, which is the payload length that
     * prepareMessageForSent writes.
     */
    private int getMessageLength(byte[] data)
    {
    	byte[] length = new byte[4];
    	length[0] = data[1];
    	length[1] = data[2];
    	length[2] = data[3];
    	length[3] = data[4];
    	ByteBuffer wrapped = ByteBuffer.wrap(length); // big-endian by default
    	return wrapped.getInt();
    }
    
    private byte[] prepareMessageForSent(byte[] data)
    {
    	// Example: a 300-byte payload yields a 305-byte frame that starts FF 00 00 01 2C.
    	byte[] fullMessage = new byte[data.length + 5];
    	fullMessage[0] = (byte)0xFF;
    	ByteBuffer b = ByteBuffer.allocate(4);
    	b.putInt(data.length);
    	byte[] byteLength = b.array();
    	fullMessage[1] = byteLength[0];
    	fullMessage[2] = byteLength[1];
    	fullMessage[3] = byteLength[2];
    	fullMessage[4] = byteLength[3];
    	for(int i = 0; i < data.length; i++)
    	{
    		fullMessage[i + 5] = data[i];
    	}
    	return fullMessage;
    }
}
