package com.torberel.client.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a MarkedOutputStream that collects all written data in a list of fixed size
 * buffers (a write larger than the buffer size gets a buffer of its own).  On flush, the
 * total byte count is written as a long, followed by the contents of every buffer, and
 * the buffers are then released.
 */
class FullOutputStream extends MarkedOutputStream
{
	private List bufList = null;
	private long totalBytes = 0;
	private int bufSize = 0;
	
	public FullOutputStream(OutputStream out)
	{
		this(out, 512);
	}
	
	public FullOutputStream(OutputStream out, int size)
	{
		super(out, size);
		bufSize = size;
		this.resetBuffers();
	}
	
	private void resetBuffers()
	{
		totalBytes = 0;
		bufList = new ArrayList();
		this.addBuffer(new Buffer(new byte[bufSize]));
	}
	
	private void addBuffer(Buffer buffer)
	{
		bufList.add(buffer);
	}
	
	private void deleteCurrentBuffer()
	{
		bufList.remove(bufList.size() - 1);
	}
	
	private Buffer getCurrentBuffer()
	{
		return (Buffer)bufList.get(bufList.size() - 1);
	}
	
	private class Buffer
	{
		private byte[] buffer = null;
		private int count = 0;
		
		public Buffer(byte[] data)
		{
			this(data, 0);
		}
		
		public Buffer(byte[] data, int used)
		{
			buffer = data;
			count = used;
		}
		
		public void addToBuffer(byte[] data, int off, int len)
		{
			System.arraycopy(data, off, buffer, count, len);
			count += len;
		}
		
		public byte[] getBytes()
		{
			return buffer;
		}
		
		public int getBytesUsed()
		{
			return count;
		}
		
		public int getBytesAvailable()
		{
			return buffer.length - count;
		}
		
		public int getBytesMax()
		{
			return buffer.length;
		}
	}
	
	public void write(byte data[], int off, int len) 
	throws IOException
	{
		if (len > buf.length)
		{
			if (this.getCurrentBuffer().getBytesUsed() == 0) deleteCurrentBuffer();
			byte[] copy = new byte[len];
			System.arraycopy(data, off, copy, 0, len);
			this.addBuffer(new Buffer(copy, len));
			this.addBuffer(new Buffer(new byte[bufSize]));
		}
        else
        {
        	if (len > this.getCurrentBuffer().getBytesAvailable()) addBuffer(new Buffer(new byte[bufSize]));
		   	this.getCurrentBuffer().addToBuffer(data, off, len);
        }
        totalBytes += len;
	}
	
	public void flush() throws IOException
	{
		if (totalBytes > 0)
		{
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeLong(totalBytes);
			dos.flush();
			for (int i = 0; i < bufList.size(); i++)
			{
				Buffer buffer = (Buffer)bufList.get(i);
				out.write(buffer.getBytes(), 0, buffer.getBytesUsed());
				out.flush();
			}
			this.resetBuffers();
		}
	}
}
