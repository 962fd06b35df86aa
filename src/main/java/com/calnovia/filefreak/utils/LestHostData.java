/*
 * Holds one host's name, address, subnet, share name and availability flag, and toString shows
 * only the name.
 */
package com.calnovia.filefreak.utils;

public class LestHostData {
	    public String hostName;
	    public String hostAddressString;
	    public byte[] hostAddress;
	    public byte[] hostSubnet;
	    public boolean lestAvailable;
	    public String shareName;
	    
	    @Override
		public String toString() {
			return hostName;
		}

}
