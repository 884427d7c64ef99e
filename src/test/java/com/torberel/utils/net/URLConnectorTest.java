/*
 * Posts a non-ASCII text body through URLConnector to a local HttpServer and checks that the
 * handler, decoding the bytes as UTF-8, reads back the same string.
 */
package com.torberel.utils.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

public class URLConnectorTest {

	/** A text body posted as a String reaches the server as the UTF-8 the program's servers read. */
	@Test
	public void postedTextContentArrivesWhole() throws Exception {
		// One-slot array, so the handler's anonymous class can hand the body back to the test
		// thread.
		final String[] received = new String[1];
		// Port 0 takes any free port, and the URL is built from the one actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int c = in.read(); c != -1; c = in.read())
					body.write(c);
				received[0] = body.toString("UTF-8");
				// A length of -1 sends no response body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			URLConnector uc = new URLConnector();
			uc.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			uc.setMethod("POST");
			uc.setContentType("text/plain; charset=UTF-8");
			uc.setContent("Łódź wedding – Zoë");
			uc.connect();
			// Opening and closing the response lets the exchange finish before the server stops.
			uc.getInputStream().close();
		}
		finally {
			server.stop(0);
		}
		assertEquals("Łódź wedding – Zoë", received[0]);
	}
}
