/*
 * Stand-in for the phone companion app that MobileConnectDialog, MobileUtil and FileActionCoordinator
 * talk to on port 12345. It serves one folder through the program's own GenericSocketServer,
 * on the loopback address only, and also answers DELETEFILE for files under that folder.
 * It sits in GenericSocketServer's package because the server's client loop (ClientServiceThread)
 * is package-private and its own startServer() listens on every interface.
 *
 * Run: java -cp <classes and dependencies> com.calnovia.filefreak.utils.PhoneCompanionStub FOLDER NAME PASSWORD [PORT]
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.FolderScanData;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class PhoneCompanionStub extends GenericSocketServer {
	private String password;
	private File folder;

	public PhoneCompanionStub(int port, String name, String password, File folder) {
		super(port, name, password);
		this.password = password;
		this.folder = folder;
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]).getCanonicalFile();
		int port = args.length > 3 ? Integer.parseInt(args[3]) : 12345;
		// GETDISKS answers with the shared folders, so the served folder is the only one
		FolderScanData fsd = new FolderScanData();
		fsd.folderPath = folder.getPath();
		FileFreakConfigurer.getInstance().configParamDb.folderShareList.clear();
		FileFreakConfigurer.getInstance().configParamDb.folderShareList.add(fsd);
		PhoneCompanionStub stub = new PhoneCompanionStub(port, args[1], args[2], folder);
		ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Serving " + folder + " as " + args[1] + " on " + serverSocket.getLocalSocketAddress());
		while (true) {
			stub.new ClientServiceThread(serverSocket.accept()).start();
		}
	}

	@Override
	public LestSocketData handleReceivedMessage(LestSocketData message) {
		if (message == null || !LestSocketData.MESSAGE_DELETEFILE.equals(message.messageType)) {
			return super.handleReceivedMessage(message);
		}
		LestSocketData res = new LestSocketData();
		res.messageType = LestSocketData.MESSAGE_FAILED;
		try {
			File file = new File(message.folderName, message.fileName).getCanonicalFile();
			if (message.password == null || !message.password.trim().equals(password.trim())) {
				res.fileName = "You are not authorized. Provided password is wrong !";
			} else if (file.isFile() && file.toPath().startsWith(folder.toPath()) && file.delete()) {
				res.messageType = LestSocketData.MESSAGE_DELETEFILE_RESPONSE;
				res.fileName = message.fileName;
			} else {
				res.fileName = "Could not delete " + message.fileName;
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
			res.fileName = "Could not delete " + message.fileName;
		}
		return res;
	}
}
