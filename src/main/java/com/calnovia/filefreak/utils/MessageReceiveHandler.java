/*
 * Callback contract: turns one received socket message into the reply to send.
 */
package com.calnovia.filefreak.utils;

public interface MessageReceiveHandler {

	public LestSocketData handleReceivedMessage(LestSocketData message);
}
