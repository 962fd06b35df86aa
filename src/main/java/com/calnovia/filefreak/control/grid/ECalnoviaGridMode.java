/*
 * Enumerates five grid modes: file, network, network host, host shared folder and package.
 */
package com.calnovia.filefreak.control.grid;

public enum ECalnoviaGridMode {
	FILE_MODE,
	NETWORK_MODE,
	NETWORK_HOST_MODE,
	NETWORK_HOST_SHARED_FOLDER_MODE,
	PACKAGE_MODE
}
