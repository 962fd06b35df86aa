/*
 * Starts the share point server on a free loopback port with one shared folder and queries it
 * through GenericSocketClient. A listing of the shared folder must succeed, and a listing of
 * another folder must fail. A PUTFILE into the shared folder must also fail and leave no file
 * behind.
 */
package com.calnovia.filefreak.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calnovia.filefreak.FileFreakApplication;
import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The share point server as startSharePoint runs it, asked through the client that the phone
 * dialog uses.
 */
class GenericSocketServerTest {

	@TempDir
	static Path tmp;

	@Test
	void sharedFolderListsButOtherFoldersAndWritesWithoutTheRightAreRefused() throws Exception {
		System.setProperty("user.home", tmp.toString());
		// Real paths are used both for the share entry and in the requests, so the folder strings
		// match exactly.
		Path shared = Files.createDirectories(tmp.resolve("shared")).toRealPath();
		Path other = Files.createDirectories(tmp.resolve("other")).toRealPath();
		FolderScanData share = new FolderScanData();
		share.folderPath = shared.toString();
		FileFreakConfigurer.getInstance().configParamDb.folderShareList.add(share);
		int port;
		// Port 0 asks the system for a free port; the probe socket is closed when the try block
		// ends, before the server binds that number.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		FileFreakApplication app = new FileFreakApplication();
		app.startSharePoint(port, "PC", "secret", true, false);
		GenericSocketClient client = new GenericSocketClient("localhost", port);
		// Retries up to 50 times at 100 ms intervals, about five seconds, while startClient
		// returns null and the server is still starting.
		for (int i = 0; i < 50 && client.startClient() == null; i++) {
			Thread.sleep(100);
		}

		assertEquals("GETFILELIST_RESPONSE", client.sendMessage(request("GETFILELIST", shared)).messageType);
		assertEquals("FAILED", client.sendMessage(request("GETFILELIST", other)).messageType);
		LestSocketData put = request("PUTFILE", shared);
		put.fileName = "new.txt";
		put.length = -1;
		put.fileData = new byte[] { 1 };
		assertEquals("FAILED", client.sendMessage(put).messageType);
		// The refused write must not leave the file behind.
		assertFalse(Files.exists(shared.resolve("new.txt")));
		client.stopClient();
		app.stopSharePoint();
	}

	private static LestSocketData request(String type, Path folder) {
		LestSocketData request = new LestSocketData();
		request.messageType = type;
		// The same password that was passed to startSharePoint.
		request.password = "secret";
		request.folderName = folder.toString();
		return request;
	}
}
