package com.torberel.client.network;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This thread starts a file server in the current host computer that listens to connections
 * and handles file read/write queries (default port: 16752).  Clients may connect to this 
 * service thread in order to read/write files to/from server-client host computers.
 */
public class FileServer extends Thread
{
	public static final int BUFFER_SIZE = 4*1024;
	/** This is the default port used for TorbeRel file serving. */
	public static final int DEFAULT_PORT = 16752;
	
	public static final int XMIT_OK = 0;
	public static final int XMIT_ERROR = 1;
	
	public static final int READ_FILE = 1;
	public static final int WRITE_FILE = 2;
	
	public static final String USER_HOME_SYMBOL = ":";
	public static final String INSTALL_SYMBOL = "::";
	
	private ServerSocket serverSock = null;
	private int port = 0;
	private boolean isRunning = true;
	
	public FileServer(int port)
	throws IOException
	{
		this.port = port;
		serverSock = new ServerSocket(port);
	}
	
	public void run()
	{
		try
		{
			InetAddress.getLocalHost();
			while (isRunning)
			{
				try
				{
					this.waitForConnection();
				}
				catch(IOException | RuntimeException e)
				{
					System.err.println(e);
				}
			}
		}
		catch(IOException ioe)
		{
			System.err.println(ioe);
		}
	}
	
	public void stopServer()
	throws IOException
	{
		this.isRunning = false;
		serverSock.close();
	}
	
	protected void finalize()
	{
		try
		{
			if (serverSock != null && !serverSock.isClosed())
				serverSock.close();
		}
		catch(IOException ioe)
		{}
	}
	
	/**
	 * Maps a path made by FileDispatcher.resolveSystemDependency back to this computer: a leading
	 * "::" stands for the lab settings folder and a leading ":" for the user's home.
	 */
	static File resolveSymbols(File file)
	{
		String path = file.getPath();
		if (path.startsWith(INSTALL_SYMBOL))
			return new File(SystemPreferences.getLabSettingsFolder(), path.substring(INSTALL_SYMBOL.length()));
		if (path.startsWith(USER_HOME_SYMBOL))
			return new File(FileUtils.getUserHomeDir(), path.substring(USER_HOME_SYMBOL.length()));
		return file;
	}
	
	public void waitForConnection()
	throws IOException
	{
		Socket clientSock = serverSock.accept();
		
		ObjectInputStream ois = new ObjectInputStream(clientSock.getInputStream());
		// A request names its path as a File, the one object FileDispatcher sends; nothing else is built.
		ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.io.File;!*"));
		ObjectOutputStream oos = new ObjectOutputStream(clientSock.getOutputStream());
		int requestType = ois.readInt();
		
		Throwable exception = null;
		try
		{
			FileInputStream fin;
			BufferedOutputStream out;
			byte[] buffer;
			int len;
			switch (requestType)
			{
				case READ_FILE:
					File file = resolveSymbols((File)ois.readObject());
					fin = new FileInputStream(file);
					out = new BufferedOutputStream(clientSock.getOutputStream(), BUFFER_SIZE);
					
					oos.writeBoolean(true);
					oos.flush();
					
					buffer = new byte[BUFFER_SIZE];
					while((len = fin.read(buffer)) >= 0)
						out.write(buffer, 0, len);
					out.flush();
					fin.close();
					break;
				case WRITE_FILE:
					file = resolveSymbols((File)ois.readObject());
					boolean append = ois.readBoolean();
					FileOutputStream fout = new FileOutputStream(file, append);
					BufferedInputStream in = new BufferedInputStream(clientSock.getInputStream(), BUFFER_SIZE);
					
					oos.writeBoolean(true);
					oos.flush();
					
					buffer = new byte[BUFFER_SIZE];
					while((len = in.read(buffer)) >= 0)
						fout.write(buffer, 0, len);
					fout.flush();
					fout.close();
					break;
			}
		}
		catch(Throwable t)
		{
			oos.writeBoolean(false);
			oos.writeObject(t);
			oos.flush();
			if (t instanceof Error)
				throw (Error)t;
			else if (t instanceof RuntimeException)
				throw (RuntimeException)t;
			else
				System.err.println(t);
			
		}
		finally
		{
			clientSock.close();
		}
	}
}
