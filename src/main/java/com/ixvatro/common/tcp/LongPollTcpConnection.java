/*
 * Keeps a TCP connection to one host and port on a background thread. The thread sends queued
 * messages one at a time, and when the queue is empty it blocks reading single bytes from the
 * socket as a long poll. Callers pass messages to sendMessage, which stages them in newMessages;
 * before each pass, the worker's run loop merges them into messages through addQueuedMessages, so
 * both lists are shared between caller threads and the worker. The listener of each sent message
 * reads the reply from the input stream and returns a code that decides whether the message is
 * dropped, requeued or sent again. While the queue is empty, interruptListening wakes a blocked
 * read by shutting down socket input, and the next pass reconnects.
 */
package com.ixvatro.common.tcp;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.log.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class LongPollTcpConnection implements Runnable
{
	/**
	 * Optional hooks: called after the old socket is closed in openConnection, after a successful
	 * connect, and just before interruptListening shuts down input.
	 */
	public static interface DebugListener {
		public void onClose();
		public void onConnected();
		public void onShutdownStream();
	}
	public DebugListener debugListener=null;

	/**
	 * Values stored in lastErrorCode by openConnection; an unknown host stops the retries at once,
	 * while an IO exception allows further attempts.
	 */
	public static final int ERROR_OK = 0;
	public static final int ERROR_UNKNOWN_HOST = 1;
	public static final int ERROR_IO_EXCEPTION = 2;
	/**
	 * While true, the worker spins at the top of its loop and does no work; start and resume clear
	 * it.
	 */
	private boolean isPaused = false;
	/**
	 * Set at the start of every loop pass, so a long-poll read that stays blocked leaves it
	 * unchanged.
	 */
	private long lastTimeAlive;
	private int lastErrorCode = ERROR_OK;
	/**
	 * Set only by failed connect attempts and never reset on success, so it describes the latest
	 * failure.
	 */
	private String lastError;
	private final String targetHostname;
	private final int targetPort;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	private Thread myThread;
	private boolean isAlive;
	private boolean isConnected;
	private ByteArrayBuffer readBuffer;
	private ILongPollTcpListener listener = null;
	/**
	 * messages is the send queue the worker reads; sendMessage fills the newMessages staging list
	 * instead, and it is drained into messages on each pass.
	 */
	private final ArrayList<TcpMessage> messages = new ArrayList<TcpMessage>();
	private final ArrayList<TcpMessage> newMessages = new ArrayList<TcpMessage>();
	/**
	 * Run on the worker thread when a long-poll read returns -1 or throws.
	 */
	private Runnable onConnectionLost = null;
	/**
	 * Raised on each successful connect and lowered on each socket close; it is only logged.
	 */
	private int openConnections=0;

	public LongPollTcpConnection(String targetHostname, int targetPort)
	{
		this.targetHostname = targetHostname;
		this.targetPort = targetPort;
	}

	/**
	 * Merges staged messages into the send queue and skips any that equal a queued one (same
	 * listener, same data text). Try-once messages go to the front and secured-delivery ones to
	 * the back.
	 */
	private synchronized void addQueuedMessages()
	{
		for(int j=0;j<newMessages.size();j++)
		{
			TcpMessage msg = newMessages.get(j);
			if (msg.getListener() == null)
			{
				// Runs on the worker inside run, whose catch-all calls stop; messages merged
				// before this point stay queued until stop aborts them.
				throw new IllegalArgumentException("Listener may not be null");
			}
			// Check if this message is already in the queue.
			boolean exists = false;
			for (int i = 0; i < messages.size(); i++)
			{
				TcpMessage m = messages.get(i);
				if (m.equals(msg))
				{
					exists = true;
					break;
				}
			}
			if (!exists)
			{
				// Append zero byte if necessary
				if (msg.data[msg.data.length - 1] != 0)
				{
					byte[] newData = new byte[msg.data.length + 1];
					System.arraycopy(msg.data, 0, newData, 0, msg.data.length);
					newData[msg.data.length] = 0;
					msg.data = newData;
				}
				// Add to final array if not already in array.
				if (!messages.contains(msg))
				{
					if (msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE)
					{
						messages.add(0, msg);
					}
					else
					{
						messages.add(msg);
					}
				}
			}
		}
		newMessages.clear();
	}
	
	/**
	 * Sees staged messages too, so a message counts from the moment sendMessage accepts it; every
	 * message in both lists needs a non-null type.
	 */
	public synchronized boolean isMessageInQueue(String type)
	{
		for(int i=0;i<newMessages.size();i++)
		{
			TcpMessage msg = newMessages.get(i);
			if(msg.getType().equals(type))
			{
				return true;
			}
		}
		for(int j=0;j<messages.size();j++)
		{
			TcpMessage msg = messages.get(j);
			if(msg.getType().equals(type))
			{
				return true;
			}
		}
		return false;
	}

	public long getLastTimeAlive()
	{
		return lastTimeAlive;
	}

	public ILongPollTcpListener getListener()
	{
		return listener;
	}

	public Runnable getOnConnectionLost()
	{
		return onConnectionLost;
	}

	/**
	 * Returns -1 rather than 0 while no read buffer exists.
	 */
	public int getReadBufferLength()
	{
		return readBuffer != null ? readBuffer.length() : -1;
	}

	/**
	 * Starts the worker if it isn't running. Otherwise shutting down input makes the blocked
	 * long-poll read return -1. Clearing isConnected makes the next pass open a new socket.
	 */
	public void interruptListening()
	{
		MDVLogger.d("TCP", "Interrupting...");
		FileLogger.logToFile("TCP Interrupting...");
		if (!this.isAlive())
		{
			this.start();
		}
		else
		{
			try
			{
				if (socket != null){
					if(debugListener!=null) debugListener.onShutdownStream();
					socket.shutdownInput();
				}
			}
			catch (Exception e)
			{
	        	MDVLogger.i("TCP",e.toString());
			}
		}
		isConnected = false;
	}

	public boolean isAlive()
	{
		return isAlive;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * Closes any old socket, then makes up to three connect attempts with a 100 ms pause after
	 * each failure. Three IO failures take i from 0 to 3, and the method returns false after the
	 * listener's onTcpAborted(null).
	 */
	protected boolean openConnection()
	{
		boolean success = false;
        try
        {
        	if (socket != null)
        	{
            	openConnections--;
        		socket.close();
        		MDVLogger.d("TCP", "Disconnected");
        		FileLogger.logToFile("TCP Disconnected");
        		if(this.debugListener!=null)debugListener.onClose();
        	}
		}
        catch (IOException e)
        {
			e.printStackTrace();
		}
        finally
        {
        	// Cleared even when close throws, so a fresh socket is always attempted.
        	socket = null;
        }
        int i = 0;
        while (!success && i < 3)
        {
            try
            {
				socket = new Socket(targetHostname, targetPort);
				socket.setTcpNoDelay(true);
				in = socket.getInputStream();
				out = socket.getOutputStream();
	            success = true;
	            openConnections++;
	    		MDVLogger.d("TCP", "Successfully connected to '" + targetHostname + ":" + targetPort + "'");
	    		FileLogger.logToFile("TCP successfully connected to '" + targetHostname + ":" + targetPort + "'");
	    	}
	    	catch (UnknownHostException e)
	    	{
	    		lastError = "Unknown hostname '" + targetHostname + "'.";
	    		lastErrorCode = ERROR_UNKNOWN_HOST;
				// Retrying can't resolve the name; the i++ below makes this 4, which ends the
				// loop.
				i = 3;
	    	}
	    	catch (IOException e)
	    	{
				lastError = "IO exception: " + e.toString();
				lastErrorCode = ERROR_IO_EXCEPTION;
			}
			if (!success)
			{
				i++;
	            try
	            {
					Thread.sleep(100);
				}
	            catch (InterruptedException e)
	            {
					// Nothing to do here...
				}
			}
		}
        if (!success)
        {
        	MDVLogger.e("TCP", lastError);
    		FileLogger.logToFile("TCP Error " + lastError);
            if (listener != null)
            {
            	listener.onTcpAborted(null);
            }
        }
		else
		{
            if(this.debugListener!=null)debugListener.onConnected();
		}
        return success;
	}

	public void pause()
	{
		isPaused = true;
	}

	/**
	 * Clears only the main queue without telling listeners; staged messages are still merged on
	 * the next pass.
	 */
	public void removeAllMessages()
	{
		messages.clear();
	}

	/**
	 * remove uses equals, so it drops the first entry with the same listener and data text.
	 */
	private synchronized void removeCurrentMessage(TcpMessage msg)
	{
		messages.remove(msg);
        MDVLogger.d("TCP", "Handled " + msg.getType() + ": " + new String(msg.data));
	}

	public void resume()
	{
		isPaused = false;
	}

	/**
	 * Worker loop: each pass waits while paused, reconnects if needed, merges staged messages,
	 * then either sends one message or blocks in a one-byte long-poll read. After the loop ends,
	 * it closes the streams and socket and clears isAlive.
	 */
	public void run()
	{
    	socket = null;
    	in = null;
    	out = null;
    	isConnected = false;
    	// The long poll only detects that a read returned; the byte it reads is discarded.
    	byte[] buffer = new byte[1];
        try
        {
			while (isAlive)
			{
				MDVLogger.v("TCP", "Possible open connections: "+openConnections);
				lastTimeAlive = System.currentTimeMillis();
				while(isPaused);
				if (!isConnected)
				{
					isConnected = openConnection();
				}
				addQueuedMessages();
				if (isConnected)
				{
					if (messages.size() > 0)
					{
						// Takes the first try-once message, or the queue head if there is none.
						TcpMessage msg = messages.get(0);
						// Find the top priority message.
						for (int i = 0; i < messages.size(); i++)
						{
							TcpMessage m = messages.get(i);
							if (m.getPriority() == TcpMessage.PRIORITY_TRY_ONCE)
							{
								msg = m;
								break;
							}
						}
						// Logs at most the first 100 bytes; a 250-byte message logs bytes 0 to 99.
						String s = new String(msg.data, 0, msg.data.length > 100 ? 100 : msg.data.length);
		        		MDVLogger.d("TCP", "Sending " + msg.getType() + ": " + s);
		        		boolean success = false;
	                    try{
	                    	out.write(msg.data);
	    					out.flush();
	    					FileLogger.logToFile("MESSAGE SENT: "+msg.toString());
	    					if (msg.getListener() != null)
	    					{
	    						if (in != null)
	    						{
	    							// The listener consumes the reply from the shared stream on
	    							// this thread. Any result other than 0 or 2 leaves the message
	    							// queued, so it is sent again on the next pass.
	    							int result = msg.getListener().onTcpMessageReceived(msg, in);
	    							// 0: message is done, 2: message has to be sent again
	    							if (result == 0)
	    							{
	    								removeCurrentMessage(msg);
	    							}
	    							else if (result == 2)
	    		        			{
	    		        				removeCurrentMessage(msg);
	    			                    // If the queue is now empty, this calls
	    			                    // interruptListening, which shuts down input and clears
	    			                    // isConnected, so the resend uses a new connection.
	    			                    sendMessage(msg);
	    		        			}
	    							success = true;
	    						}
	    						else
	    						{
	    							success = false;
	    						}
	    					}
	    					else
	    					{
	    						removeCurrentMessage(msg);
	    						success = true;
	    					}
	        			} catch (IOException e)
	        			{
	        				e.printStackTrace();
	        			}
						// Also reached on an IOException. A secured-delivery message stays queued
						// for the reconnect after one second; a try-once message is aborted.
						if (!success)
						{
							isConnected = false;
							if (msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE)
							{
								msg.getListener().onTcpAborted(msg);
								removeCurrentMessage(msg);
							}
							try
							{
								Thread.sleep(1000);
							}
			            	catch (InterruptedException e)
							{
								// Nothing to do here...
							}
						}
					}
					else // no more messages to send => long polling
					{
						int bytesRead = -1;
						try
						{
							// Blocks until the server sends a byte, the stream ends, or input is
							// shut down; an IOException leaves bytesRead at -1.
							bytesRead = in.read(buffer);
						}
						catch (IOException e)
						{
							// Nothing to do here...
						}
						// A byte that does arrive just ends this pass so the queue is checked
						// again.
						if (bytesRead == -1)
						{
			        		MDVLogger.d("TCP", "Long poll interrupted!");
			        		FileLogger.logToFile("TCP Long poll interrupted!");
							isConnected = false;
							if (onConnectionLost != null)
							{
								onConnectionLost.run();
							}
						}
					}
				}
				else // no connection
				{
					// Notify about message that's in timeout.
	        		MDVLogger.e("TCP", "No connection could be established with '" + targetHostname + ":" + targetPort + "' at the moment.");
		    		FileLogger.logToFile("TCP No connection could be established with '" + targetHostname + ":" + targetPort + "' at the moment.");
					// Only the queue head is checked. A try-once message there is aborted without
					// sleeping, so such messages are drained one per pass, each after a new
					// connect attempt; otherwise wait ten seconds.
					boolean sleep = true;
					if (messages.size() > 0)
					{
						TcpMessage msg = messages.get(0);
						if (msg.getPriority() == TcpMessage.PRIORITY_TRY_ONCE)
						{
							msg.getListener().onTcpAborted(msg);
							removeCurrentMessage(msg);
							sleep = false;
						}
					}
					if (sleep)
					{
						try
						{
							Thread.sleep(10000);
						}
		            	catch (InterruptedException e)
						{
							// Nothing to do here...
						}
					}
				}
			}
		}
        catch (Exception e)
        {
        	MDVLogger.e("TCP", e.toString());
        	FileLogger.logToFile("TCP Error " + e.toString());
        	// Aborts pending messages and clears isAlive; the cleanup below still runs.
        	stop();
        }
        if (in != null)
        {
	    	try
			{
				in.close();
			}
	    	catch (IOException e)
			{
				// Nothing to do here...
			}
        }
        if (out != null)
        {
        	try
			{
				out.close();
			}
        	catch (IOException e)
			{
				// Nothing to do here...
			}
        }
        if (socket != null)
        {
        	try
			{
        		openConnections--;
		    	socket.close();
			}
        	catch (IOException e)
			{
				// Nothing to do here...
			}
        	finally
        	{
        		socket = null;
        	}
        }
        // Cleared only after cleanup, so start can then launch a new worker.
        isAlive = false;
	}

	/**
	 * Stages msg for the worker; null is ignored and a null listener throws on the caller's
	 * thread. If both lists were empty, the worker may be blocked in a read or not running, so
	 * interruptListening wakes or starts it.
	 */
	public synchronized void sendMessage(TcpMessage msg)
	{
    	if (msg != null)
    	{
    		if (msg.getListener() == null)
    		{
    			throw new IllegalArgumentException("Listener may not be null");
    		}
        	boolean interrupt = messages.size() == 0 && newMessages.size() == 0;
            newMessages.add(msg);
    		String s = new String(msg.data, 0, msg.data.length > 100 ? 100 : msg.data.length);
    		if(interrupt)interruptListening();
    	}
	}

	public void setListener(ILongPollTcpListener listener)
	{
		this.listener = listener;
	}

	public void setOnConnectionLost(Runnable onConnectionLost)
	{
		this.onConnectionLost = onConnectionLost;
	}

	/**
	 * Launches a thread only when none is marked alive, so repeated calls add no threads.
	 */
	public synchronized void start()
	{
		isPaused=false;
		if (!isAlive)
		{
			isAlive = true;
			myThread = new Thread(this);
			myThread.start();
		}
	}

	/**
	 * A worker blocked in a read or sleep notices the cleared flag only after that call returns.
	 * Staged messages are dropped without notifying their listeners.
	 */
	public synchronized void stop()
	{
		isAlive = false;
		// Tell the listeners of all pending messages that they were aborted.
		for (TcpMessage msg : messages)
		{
			if (msg.getListener() != null)
			{
				msg.getListener().onTcpAborted(msg);
			}
		}
		messages.clear();
		newMessages.clear();
	}
}
