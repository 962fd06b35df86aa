/*
 * Reads a licence file named Datoteka.license, decodes it by XOR with the bytes of keyb repeated
 * in a cycle, and splits the decoded text into lines. checkLicence reads the copy in the
 * application folder. If only the working directory has the file, it copies it there and checks
 * again, returning true when the first line is exactly "1". readLicenceString returns the decoded
 * lines, or null when there are none. readLicence2 decodes the working-directory copy and only
 * logs when it has at least eight lines. Every method swallows exceptions, so a missing or
 * unreadable file gives false or null.
 */
package com.calnovia.filefreak;

import com.calnovia.filefreak.utils.LestLogger;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class LicenceReader {

	private byte[] keyb = "REPLACE_WITH_32_BYTE_LICENCE_KEY".getBytes(Charset.forName("UTF-8"));
	
	public void readLicence2() {
		try {
			String fileName = "Datoteka.license";
			Path path = Paths.get(fileName);
	    
	    	byte[] licenseBytes = Files.readAllBytes(path);
	    	int checksum = 0;
	    	
	    	byte[] resultBytes = new byte[licenseBytes.length];
	    	// The loop stops four bytes before the end, so those bytes stay zero and decode as NUL
	    	// characters in the last line. For a 10-byte file, bytes 0 to 5 are decoded; a file of
	    	// four bytes or fewer decodes to zeros only.
	    	for (int i = 0; i < licenseBytes.length-4; i++) {
	    		resultBytes[i] = (byte) (licenseBytes[i]^keyb[i%keyb.length]);
	    	}
	    	String licenceStr = new String(resultBytes, Charset.forName("UTF-8"));
	    	String[] licenceParts = licenceStr.split("\n");
	    	if (licenceParts.length >= 8) {
	    		LestLogger.getInstance().writeLog("lic");
	    	}
	    	
		}
		catch (Exception err) { }
	}
	
	public boolean checkLicence() {
		boolean res = false;
		try {
			
			String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
			Path path = Paths.get(appFolder + "/Datoteka.license");
			
			if (new File(appFolder + "/Datoteka.license").exists()) {
	
	    	byte[] licenseBytes = Files.readAllBytes(path);
	    	int checksum = 0;
	    	
	    	byte[] resultBytes = new byte[licenseBytes.length];
	    	for (int i = 0; i < licenseBytes.length-4; i++) {
	    		resultBytes[i] = (byte) (licenseBytes[i]^keyb[i%keyb.length]);
	    	}
	    	String licenceStr = new String(resultBytes, Charset.forName("UTF-8"));
	    	String[] licenceParts = licenceStr.split("\n");
	    	// Decoded text such as "1" followed by a newline gives a first line equal to "1" and
	    	// returns true; any other first line returns false.
	    	if (licenceParts.length >= 1 && licenceParts[0].equals("1")) {
	    		res = true;
	    	}
			}
			else {
				//copy the licence from the working directory into the application folder
				if (new File("Datoteka.license").exists()) {
					Files.copy(Paths.get("Datoteka.license"), path, StandardCopyOption.REPLACE_EXISTING);
					// The second call finds the copied file in the application folder and takes
					// the decoding branch, so the recursion goes one level deep.
					res = this.checkLicence();
				}
				
			}
	    	
		}
		catch (Exception err) { }
		return res;
	}
	
	public String[] readLicenceString() {
		String[] res = null;
		try {
			
			String appFolder = FileFreakConfigurer.getInstance().getNativeSupport().getApplicationFolder();
			Path path = Paths.get(appFolder + "/Datoteka.license");
			
			if (new File(appFolder + "/Datoteka.license").exists()) {
	
	    	byte[] licenseBytes = Files.readAllBytes(path);
	    	int checksum = 0;
	    	
	    	byte[] resultBytes = new byte[licenseBytes.length];
	    	for (int i = 0; i < licenseBytes.length-4; i++) {
	    		resultBytes[i] = (byte) (licenseBytes[i]^keyb[i%keyb.length]);
	    	}
	    	String licenceStr = new String(resultBytes, Charset.forName("UTF-8"));
	    	String[] licenceParts = licenceStr.split("\n");
	    	// split drops trailing empty strings, so text made only of newlines yields an empty
	    	// array and the method returns null.
	    	if (licenceParts.length >= 1) {
	    		res = licenceParts;
	    	}
			}
	    	
		}
		catch (Exception err) { }
		return res;
	}
	
}
