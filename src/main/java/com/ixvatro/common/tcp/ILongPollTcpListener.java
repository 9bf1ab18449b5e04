package com.ixvatro.common.tcp;

import java.io.InputStream;

/**
 * Receives the replies of a LongPollTcpConnection's messages.
 */
public interface ILongPollTcpListener {

	/**
	 * Reads the reply to msg from the connection's stream. Returns 0 when the message is done,
	 * 2 when it has to be sent again; anything else leaves it queued.
	 */
	int onTcpMessageReceived(TcpMessage msg, InputStream in);

	/**
	 * The message could not be sent or answered; null when the connection itself failed.
	 */
	void onTcpAborted(TcpMessage msg);
}
