package com.torberel.client.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This extension of java.io.BufferedInputStream reads the long byte count that precedes
 * marked data and reports the end of the stream once that many bytes have been read.
 */
public class MarkedInputStream extends BufferedInputStream
{
	private long maxBytes = -1;
	private long curBytes = 0;
	
	public MarkedInputStream(InputStream in)
	{
		super(in);
	}
	
	public MarkedInputStream(InputStream in, int size)
	{
		super(in, size);
	}
	
	public int read(byte[] data, int off, int len)
	throws IOException
	{
		int result;
		if (maxBytes == -1 || curBytes < maxBytes)
		{
			if (maxBytes == -1)
			{
				DataInputStream dis = new DataInputStream(in);
				maxBytes = dis.readLong();
			}
			result = super.read(data, off, (int) Math.min(len, maxBytes - curBytes));
			curBytes += result;
		}
		else
			result = -1;
		return result;
	}
	
	public int read(byte[] data)
	throws IOException
	{
		return this.read(data, 0, data.length);
	}
	
	public int read()
	throws IOException
	{
		byte[] data = new byte[1];
		return (this.read(data, 0, 1) < 0) ? -1 : (data[0] & 0xFF);
	}
}
