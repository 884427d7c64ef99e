package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SystemUtilsTest {

	/**
	 * PrintWorkorder dates its page with getMonthDescription(Calendar.MONTH + 1); the order forms
	 * use the same list, where index 0 is the unset "Month".
	 */
	@Test
	public void monthNumbersCountFromJanuary() {
		assertEquals("January", SystemUtils.getMonthDescription(Calendar.JANUARY + 1));
		assertEquals("December", SystemUtils.getMonthDescription(Calendar.DECEMBER + 1));
		assertEquals("Month", SystemUtils.getMonthsOfYear()[0]);
		assertEquals("Month", SystemUtils.getMonthDescription(0));
	}

	/**
	 * Orders keep their lab services joined by "--"; explodeString takes them apart again.
	 */
	@Test
	public void explodeStringSplitsOnTheLiteralToken() {
		assertEquals(Arrays.asList(new String[] {"12", "34", "56"}), SystemUtils.explodeString("12--34--56", "--"));
		assertEquals(Arrays.asList(new String[] {"7"}), SystemUtils.explodeString("7", "--"));
		assertEquals(Arrays.asList(new String[] {"a", "b"}), SystemUtils.explodeString("a.b", "."));
		assertTrue(SystemUtils.explodeString("", "--").isEmpty());
	}

	@Test
	public void roundDoubleKeepsTheGivenDecimals() {
		assertEquals(2.35, SystemUtils.roundDouble(2.3456, 2), 0.0);
		assertEquals(1.333, SystemUtils.roundDouble(4.0 / 3.0, 3.0), 0.0);
		assertEquals(13.0, SystemUtils.roundDouble(12.5, 0), 0.0);
	}

	/**
	 * The image-name sort ignores case.
	 */
	@Test
	public void compareStringsIgnoresCase() {
		List names = new ArrayList(Arrays.asList(new String[] {"b.jpg", "C.jpg", "a.jpg"}));
		Collections.sort(names, new SystemUtils.CompareStrings());
		assertEquals(Arrays.asList(new String[] {"a.jpg", "b.jpg", "C.jpg"}), names);
	}

	/**
	 * Any answer from the host means the connection is up, an error page included; a host that
	 * can't be reached gives false instead of an exception.
	 */
	@Test
	public void connectionCheckAsksTheGivenHost() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			assertTrue(SystemUtils.checkInternetConnection("http://127.0.0.1:" + server.getAddress().getPort()));
		}
		finally {
			server.stop(0);
		}

		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertFalse(SystemUtils.checkInternetConnection("http://127.0.0.1:" + closedPort));
		assertFalse(SystemUtils.checkInternetConnection("not a url"));
	}
}
