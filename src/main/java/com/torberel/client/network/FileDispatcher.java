package com.torberel.client.network;

import com.torberel.utils.FileUtils;
import com.torberel.utils.SystemPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * This class provides mechanisms for the local host computer to read and write remote files
 * served by a {@link FileServer}.  TorbeRel clients should apply this class using the following
 * procedure whenever converting data to files or files to objects:
 * 1) Apply the setRemoteHost() method to set the remote server to connect to.
 * 2) Apply the read/writeRemoteFile() methods to initiate file transfer.
 * 3) Apply the setLocalHost() method to revert back to local I/O.
 * RemoteFile methods may be placed within a synchronized block to ensure thread safety.
 */
public class FileDispatcher
{
	private static InetAddress remoteHost = null;
	private static int remotePort = 0;
	
	/**
	 * Shorthand method; returns false if the host name cannot be resolved.
	 */
	public static boolean setRemoteHost(String hostName)
	{
		boolean result = false;
		try
		{
			FileDispatcher.setRemoteHost(InetAddress.getByName(hostName));
			result = true;
		}
		catch(UnknownHostException uhe){}
		return result;
	}
	
	/**
	 * Sets the remote host id for this File dispatch system.  (Must call {@link #setLocalHost()}
	 * method to revert back to local file I/O after done with this method call.)
	 * @param remoteHost this is the host computer that will respond to a call.
	 * @see #setLocalHost
	 */
	public static void setRemoteHost(InetAddress remoteHost)
	{
		FileDispatcher.setRemoteHost(remoteHost, FileServer.DEFAULT_PORT);
	}
	
	/**
	 * Sets the remote host id for this File dispatch system at a custom port.  (Must call 
	 * {@link #setLocalHost()} method to revert back to local file I/O after done with this method call.)
	 * @param remoteHost this is the host computer that will respond to a call.
	 * @param remotePort this is the port to connect to.
	 * @see #setLocalHost
	 */
	public static void setRemoteHost(InetAddress remoteHost, int remotePort)
	{
		FileDispatcher.remoteHost = remoteHost;
		FileDispatcher.remotePort = remotePort;
	}
	
	/**
	 * This method sets the File dispatch system back to the default (local host) file path
	 * namespace.  Any path passed to this system is a local path unless otherwise set
	 * through the setRemoteHost() methods.
	 */
	public static void setLocalHost()
	{
		remoteHost = null;
		remotePort = 0;
	}
	
	public static boolean readRemoteFile(File remoteFrom, File localTo)
	{
		if (remoteHost == null) return false;
		Socket socket = null;
		FileOutputStream fout = null;
		try
		{
			socket = new Socket(remoteHost, remotePort);
			
			FileDispatcher.sendFileInfo(socket, FileServer.READ_FILE, remoteFrom);
			
			FileDispatcher.checkStatus(socket);
				
			byte[] buffer = new byte[FileServer.BUFFER_SIZE];
			int len;
			File parentDir = localTo.getParentFile();
			if (parentDir != null) parentDir.mkdirs();
			fout = new FileOutputStream(localTo);
			BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), FileServer.BUFFER_SIZE);
			while((len = in.read(buffer)) >= 0)
				fout.write(buffer, 0, len);
			fout.flush();
			fout.close();
			socket.close();
			return true;
		}
		catch(IOException ioe)
		{
			System.err.println(ioe);
		}
		finally
		{
			try { if (fout != null) fout.close(); } catch(IOException e) {}
			try { if (socket != null) socket.close(); } catch(IOException e) {}
		}
		return false;
	}
	
	public static boolean writeRemoteFile(File localFrom, File remoteTo)
	{
		return FileDispatcher.writeRemoteFile(localFrom, remoteTo, false);
	}
	
	public static boolean writeRemoteFile(File localFrom, File remoteTo, boolean append)
	{
		if (remoteHost == null) return false;
		Socket socket = null;
		FileInputStream fin = null;
		try
		{
			socket = new Socket(remoteHost, remotePort);
			
			FileDispatcher.sendFileInfo(socket, FileServer.WRITE_FILE, remoteTo, append);
			
			FileDispatcher.checkStatus(socket);
			
			byte[] buffer = new byte[FileServer.BUFFER_SIZE];
			int len;
			fin = new FileInputStream(localFrom);
			BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream(), FileServer.BUFFER_SIZE);
			while((len = fin.read(buffer)) >= 0)
				out.write(buffer, 0, len);
			out.flush();
			fin.close();
			socket.close();
			return true;
		}
		catch(IOException ioe)
		{
			System.err.println(ioe);
			return false;
		}
		finally
		{
			try { if (fin != null) fin.close(); } catch(IOException e) {}
			try { if (socket != null) socket.close(); } catch(IOException e) {}
		}
	}

	/**
	 * Replaces the user home or settings folder part of the path with the
	 * USER_HOME_SYMBOL or INSTALL_SYMBOL prefix; other files are returned unchanged.
	 */
	public static File resolveSystemDependency(File file)
	{
		File result = null;
		String path = file.getAbsolutePath();
		File userHomeDir = FileUtils.getUserHomeDir();
		File installDir = SystemPreferences.getLabSettingsFolder();
		String userHomePath = null, installPath = null;
		if (userHomeDir != null) userHomePath = userHomeDir.getAbsolutePath();
		if (installDir != null) installPath = installDir.getAbsolutePath();
		if (userHomePath != null)
			if (isInDirectory(path, userHomePath))
				result = new File(new StringBuffer().append(FileServer.USER_HOME_SYMBOL)
				.append(path.substring(userHomePath.length(), path.length())).toString());
		if (result == null && installPath != null)
			if (isInDirectory(path, installPath))
				result = new File(new StringBuffer().append(FileServer.INSTALL_SYMBOL)
				.append(path.substring(installPath.length(), path.length())).toString());
		return result == null? file : result;
	}
	
	/**
	 * This method determines if a filepath directory is equal to or in a root directory path.
	 * It does this by checking to see that all of the folder names in the root path are
	 * contained in the file path.
	 */
	private static boolean isInDirectory(String filePath, String dirPath)
	{
		StringTokenizer fileTok = new StringTokenizer(filePath, File.separator);
		StringTokenizer dirTok = new StringTokenizer(dirPath, File.separator);
		boolean isInDir = true;
		while (fileTok.hasMoreTokens() && dirTok.hasMoreTokens())
			if (!fileTok.nextToken().equals(dirTok.nextToken()))
			{
				isInDir = false;
				break;
			}
		return isInDir && !dirTok.hasMoreTokens();
	}
	
	private static void checkStatus(Socket socket) throws IOException
	{
		ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
		if (!ois.readBoolean())
			try
			{
				throw (IOException)ois.readObject();
			}
			catch(ClassCastException cce)
			{
				throw new IOException("Remote file I/O error occurred");
			}
			catch(ClassNotFoundException cnfe)
			{
				throw new IOException("Remote file I/O error occurred");
			}
	}
	
	private static void sendFileInfo(Socket socket, int type, File file)
	throws IOException
	{
		sendFileInfo(socket, type, file, false);
	}
	
	private static void sendFileInfo(Socket socket, int type, File file, boolean append)
	throws IOException
	{
		ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
		oos.writeInt(type);	//query type
		oos.writeObject(file);			//file path
		if (type == FileServer.WRITE_FILE) oos.writeBoolean(append);	//append? (write type only)
		oos.flush();
	}
}
