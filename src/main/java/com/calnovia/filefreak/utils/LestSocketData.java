package com.calnovia.filefreak.utils;

import com.google.gson.Gson;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Klasa danych wysyłanych między klientem a serwerem
 */
public class LestSocketData {
			
	// TYPY WIADOMOŚCI
	public static final String MESSAGE_IDENTITY = "IDENTITY";									// Pytanie do hosta o nazwę udostępnionego folderu
	public static final String MESSAGE_IDENTITY_RESPONSE = "IDENTITY_RESPONSE";					// Odpowiedź hosta z nazwą udostępnionego folderu	
	public static final String MESSAGE_GETDISKS = "GETDISKS";									// Pobieranie listy dysków na danym komputerze
	public static final String MESSAGE_GETDISKS_RESPONSE = "GETDISKS_RESPONSE";					// Odpowiedz z listą dysków na komputerze
	public static final String MESSAGE_GETFILELIST = "GETFILELIST";								// Pobieranie listy plików dla danej ścieżki
	public static final String MESSAGE_GETFILELIST_RESPONSE = "GETFILELIST_RESPONSE";			// Odpowiedz z listą plików dla danej ścieżki
	public static final String MESSAGE_GETFILE = "GETFILE";										// Pobieranie danego pliku
	public static final String MESSAGE_GETFILE_RESPONSE = "GETFILE_RESPONSE";					// Odpowiedz z pobranym plikiem
	public static final String MESSAGE_PUTFILE = "PUTFILE";										// Wysłanie danego pliku
	public static final String MESSAGE_PUTFILE_RESPONSE = "PUTFILE_RESPONSE";					// Odpowiedz po wysłaniu pliku
	public static final String MESSAGE_DELETEFILE = "DELETEFILE";								// Usunięcie pliku na komputerze
	public static final String MESSAGE_DELETEFILE_RESPONSE = "DELETEFILE_RESPONSE";				// Odpowiedz po usunięciu pliku
	public static final String MESSAGE_FAILED = "FAILED";

	public String user;
	public String password;
	public String messageType;
	public String fileName;
	public String folderName;
	public String fileList;		// zmienna uzywana w celu przekazywania listy plikow w danym katalogu
	public byte[] fileData;
	public long offset;
	public long length;
	
	private static Gson gson = new Gson();
	
		
    /**
     * This field order is the wire format, and read must take the fields in exactly this order.
     * Both methods synchronize on the class.
     */
    public static synchronized void write(LestSocketData lsd, ByteBuffer byteBuffer) {
    	putString(lsd.user, byteBuffer);
    	putString(lsd.password, byteBuffer);
    	putString(lsd.messageType, byteBuffer);
    	putString(lsd.fileName, byteBuffer);
    	putString(lsd.folderName, byteBuffer);
    	putString(lsd.fileList, byteBuffer);
    	byteBuffer.putLong(lsd.offset);
    	byteBuffer.putLong(lsd.length);
    	putByteArray(lsd.fileData, byteBuffer);
    }
    
    public static synchronized LestSocketData read(ByteBuffer byteBuffer) {
    	LestSocketData lsd = new LestSocketData();
    	lsd.user = getString(byteBuffer);
    	lsd.password = getString(byteBuffer);
    	lsd.messageType = getString(byteBuffer);
    	lsd.fileName = getString(byteBuffer);
    	lsd.folderName = getString(byteBuffer);
    	lsd.fileList = getString(byteBuffer);
    	lsd.offset = byteBuffer.getLong();
    	lsd.length = byteBuffer.getLong();
    	lsd.fileData = getByteArray(byteBuffer);
    	return lsd;
    }
    
    /**
     * Writes a 4-byte length in UTF-8 bytes, not chars, then the bytes. Null is written as -1, so
     * "" (length 0) and null stay distinct. E.g. "ab" takes 6 bytes: 00 00 00 02 61 62, in
     * ByteBuffer's default big-endian order.
     */
    public static void putString(String value, ByteBuffer byteBuffer) {
    	try {
	    	if (value != null) {
		    	// pobieram tablicę znaków dla podanego wejsciowego stringa
		    	byte[] b = value.getBytes(StandardCharsets.UTF_8);
		    	
		    	// pobieram liczbe znakow z tablicy
		    	int charLen = b.length;
		    	
		    	// pierwsza wartoscia zapisuje liczbe bytow przechowujacych tekst
		    	byteBuffer.putInt(charLen);
		    	
		    	// zapisuje poszczegolne bajty w buforze
		    	for (int i=0; i<charLen; i++) {
		    		byteBuffer.put(b[i]);
		    	}
	    	}
	    	else {
	    		byteBuffer.putInt(-1);
	    	}
    	} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
    }
    
    /**
     * Returns null for -1, and also for short data or a negative length, since those exceptions
     * are logged here. The length int is consumed either way.
     */
    public static String getString(ByteBuffer byteBuffer) {
    	String res = null;
    	try {
	    	int charLen = byteBuffer.getInt();
	    	if (charLen == -1) {
	    		return res;
	    	}
	    	if (charLen > byteBuffer.remaining()) {
	    		throw new BufferUnderflowException();
	    	}
	    	byte[] b = new byte[charLen];
	    	for (int i=0; i<charLen; i++) {
	    		b[i] = byteBuffer.get();
	    	}
	    	
	    	res = new String(b, StandardCharsets.UTF_8);
	    	
    	} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
    	return res;
    }
    
	/**
	 * Same length-prefixed layout as putString, with -1 for null. Unlike putString, overflow
	 * propagates to the caller.
	 */
	public static void putByteArray(byte[] values, ByteBuffer byteBuffer) {
		if (values != null) {
			byteBuffer.putInt(values.length);
	    	for (int i=0; i<values.length; i++) {
	    		byteBuffer.put(values[i]);
	    	}
		} else {
			byteBuffer.putInt(-1);
		}
    }
    
	/**
	 * Unlike getString, a short buffer or a negative length other than -1 throws to the caller.
	 */
	public static byte[] getByteArray(ByteBuffer byteBuffer) {
    	byte[] values = null;
    	int arraySize = byteBuffer.getInt();
    	if (arraySize != -1) {
    		if (arraySize > byteBuffer.remaining()) {
    			throw new BufferUnderflowException();
    		}
    		values = new byte[arraySize];
    		for (int i=0; i<arraySize; i++) {
    			values[i] = byteBuffer.get();
    		}
    	} else {
    		return values;
    	}
    	return values;
    }

}
