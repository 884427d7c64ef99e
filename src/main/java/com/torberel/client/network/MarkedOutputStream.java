package com.torberel.client.network;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This extension of java.io.BufferedOutputStream will record the amount of data written
 * to an output stream.  When the stream is flushed, a long value is written to the stream
 * to indicate how much output was written.  Writes larger than the buffer are sent directly,
 * preceded by their length as a long.  This functionality is useful for reading incoming 
 * streams of unknown data contents.
 */
class MarkedOutputStream extends BufferedOutputStream
{
	public MarkedOutputStream(OutputStream out)
	{
		super(out);
	}
	
	public MarkedOutputStream(OutputStream out, int size)
	{
		super(out, size);
	}

  	public void write(byte data[], int off, int len) 
  	throws IOException
  	{
		if (len > buf.length)
		{
			this.flush();
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeLong(len);
			dos.flush();
			
			out.write(data, off, len);
			out.flush();
		}
        else
        {
           	if ((count + len) > buf.length)
           	    this.flush();

           	System.arraycopy(data, off, buf, count, len);
           	count += len;
        }
	}
	
	public void write(byte data[])
	throws IOException
	{
		this.write(data, 0, data.length);
	}
	
	public void write(int oneByte)
	throws IOException
	{
		byte[] i = new byte[1];
		i[0] = (byte)oneByte;
		this.write(i, 0, 1);
	}
	
	public void flush() throws IOException
	{
		if (count > 0)
		{
			DataOutputStream dos = new DataOutputStream(out);
			dos.writeLong(count);
			dos.flush();
			
			out.write(buf, 0, count);
			out.flush();
			count = 0;
		}
	}
}
