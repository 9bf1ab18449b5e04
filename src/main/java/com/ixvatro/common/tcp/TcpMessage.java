/*
 * Holds one outgoing request: raw bytes, an optional type label, the listener that handles the
 * reply, and a priority that defaults to secured delivery. Two messages are equal when they share
 * the same listener object and their data decode to the same text.
 */
package com.ixvatro.common.tcp;

public class TcpMessage
{

	private String type = null;
	public static final int PRIORITY_TRY_ONCE = 1;
	public static final int PRIORITY_SECURED_DELIVERY = 2;

	private int priority = PRIORITY_SECURED_DELIVERY;
	private ILongPollTcpListener listener;

	@Override
	public boolean equals(Object o)
	{
		boolean isEqual = false;
		TcpMessage m2=(TcpMessage)o;
		if(m2.getListener() == this.getListener()){
			String sOld=new String(m2.data);
			String sNew=new String(this.data);
			if(sOld.equals(sNew))isEqual=true;
		}
		
		return isEqual;
	}

	public TcpMessage(ILongPollTcpListener listener)
	{
		this.listener = listener;
	}

	public TcpMessage(ILongPollTcpListener listener, String type)
	{
		this.listener = listener;
		this.type = type;
	}

	public byte[] getData()
	{
		return data;
	}

	public ILongPollTcpListener getListener()
	{
		return listener;
	}

	public int getPriority()
	{
		return priority;
	}

	public String getType()
	{
		return type;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public void setListener(ILongPollTcpListener listener)
	{
		this.listener = listener;
	}

	public void setPriority(int priority)
	{
		this.priority = priority;
	}

	@Override
	public String toString()
	{
		return new String(data);
	}
	/**
	 * The connection replaces this array when it appends a zero terminator, so getData after
	 * queuing may return a longer array.
	 */
	public byte[] data;
}
