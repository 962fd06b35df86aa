/*
 * Callbacks for network discovery: hosts and devices found or removed, plus search completion.
 */
package com.calnovia.filefreak.utils;

public interface ILestNetObserver {
	void hostFound(LestHostData message);
	void removeHost(LestHostData message);
	void searchNetworkFinished();
	void deviceFound(LestHostData message);
	void removeDevice(LestHostData message);
}
