/*
 * Checks FileServer and FileDispatcher over the loopback interface, plus the MarkedOutputStream
 * and MarkedInputStream block format in memory. Each network scenario finds a free port by opening
 * and closing a ServerSocket on port 0, then starts a FileServer thread there. In a finally block
 * it points FileDispatcher back at the local host and stops the server. The scenarios are public
 * static Callable classes that the test methods simply call. They write real files under
 * user.home.
 */
package com.torberel.client.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

public class FileServerTest {

	/**
	 * Another studio computer writes and reads a file under this computer's home, naming it with
	 * the ":" prefix FileDispatcher.resolveSystemDependency gives such paths.
	 */
	@Test
	public void pathsUnderTheHomeSymbolAreServedFromThisHome() throws Exception {
		new ShareHomeFile().call();
	}

	public static class ShareHomeFile implements Callable {
		public Object call() throws Exception {
			// Files go in the real user.home, since that is where the server maps the home symbol.
			File home = new File(System.getProperty("user.home"));
			File local = new File(home, "local.txt");
			Files.write(local.toPath(), "shared text".getBytes("UTF-8"));
			// Created beforehand, so the remote write lands in an existing folder.
			new File(home, "TorbeRel").mkdirs();

			// Port 0 makes the system pick a free port; closing the probe frees that port for the
			// server.
			ServerSocket probe = new ServerSocket(0);
			int port = probe.getLocalPort();
			probe.close();
			FileServer server = new FileServer(port);
			server.start();
			try {
				FileDispatcher.setRemoteHost(InetAddress.getLoopbackAddress(), port);
				File remote = new File(FileServer.USER_HOME_SYMBOL + File.separator + "TorbeRel" + File.separator + "note.txt");
				assertTrue(FileDispatcher.writeRemoteFile(local, remote));
				File served = new File(home, "TorbeRel" + File.separator + "note.txt");
				long end = System.currentTimeMillis() + 5000;
				// Waits up to 5 seconds for the 11 bytes of "shared text", because the served file
				// can still be growing after writeRemoteFile returns.
				while (served.length() < 11 && System.currentTimeMillis() < end)
					Thread.sleep(50);
				assertEquals("shared text", new String(Files.readAllBytes(served.toPath()), "UTF-8"));

				File back = new File(home, "back.txt");
				// Reads the same symbol path back through the server into a local copy.
				assertTrue(FileDispatcher.readRemoteFile(remote, back));
				assertEquals("shared text", new String(Files.readAllBytes(back.toPath()), "UTF-8"));
			}
			finally {
				// Resets the dispatcher so later code in this JVM no longer targets the server
				// being stopped.
				FileDispatcher.setLocalHost();
				server.stopServer();
			}
			return null;
		}
	}

	/**
	 * A client that names the path as a String, not a File, is answered with a failure, and the
	 * server goes on serving the next request.
	 */
	@Test
	public void aPathSentAsAStringIsRefusedAndServingGoesOn() throws Exception {
		new PathAsString().call();
	}

	public static class PathAsString implements Callable {
		public Object call() throws Exception {
			File home = new File(System.getProperty("user.home"));
			File local = new File(home, "kept.txt");
			Files.write(local.toPath(), "kept text".getBytes("UTF-8"));

			ServerSocket probe = new ServerSocket(0);
			int port = probe.getLocalPort();
			probe.close();
			FileServer server = new FileServer(port);
			server.start();
			try {
				Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
				ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
				// Sends a READ_FILE request whose path is a String where a File is expected.
				oos.writeInt(FileServer.READ_FILE);
				oos.writeObject(local.getPath());
				oos.flush();
				ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
				// The reply starts with false; the next object is read only to consume the rest of
				// the reply.
				assertFalse(ois.readBoolean());
				ois.readObject();
				socket.close();

				// Waits up to one second. If the server thread had died on the bad request, join
				// would return early and isAlive would be false.
				server.join(1000);
				assertTrue("the server thread ended", server.isAlive());
				File back = new File(home, "kept-back.txt");
				FileDispatcher.setRemoteHost(InetAddress.getLoopbackAddress(), port);
				// A correct request after the refused one must still succeed.
				assertTrue(FileDispatcher.readRemoteFile(local, back));
				assertEquals("kept text", new String(Files.readAllBytes(back.toPath()), "UTF-8"));
			}
			finally {
				FileDispatcher.setLocalHost();
				server.stopServer();
			}
			return null;
		}
	}

	/**
	 * A block larger than the buffer goes out of a MarkedOutputStream with the long byte count
	 * MarkedInputStream reads, and comes back whole.
	 */
	@Test
	public void aBlockLargerThanTheBufferReadsBackWhole() throws Exception {
		byte[] block = new byte[40];
		for (int i = 0; i < block.length; i++)
			block[i] = (byte)('a' + i % 26);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		MarkedOutputStream out = new MarkedOutputStream(sent, 16);
		out.write(block);
		out.flush();

		MarkedInputStream in = new MarkedInputStream(new ByteArrayInputStream(sent.toByteArray()));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[64];
		int len;
		// Reads until a negative count marks the end, joining the pieces into one array.
		while ((len = in.read(buffer)) >= 0)
			read.write(buffer, 0, len);
		assertArrayEquals(block, read.toByteArray());
	}
}
