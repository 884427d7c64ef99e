/*
 * Tests WebAlbumUtils calls, each run inside a temporary home by handing a task class to
 * TempHome.run. Tests that need a server subclass ServerTask: its call opens a loopback socket
 * server on a spare port, points the web-services address at it, answers on a background thread,
 * and then runs the subclass's run. Each step sets a canned reply for a function name, makes the
 * call, and checks both the parsed result and the recorded request targets. The crop-set and
 * query-string tasks implement Callable directly and use no server.
 */
package com.torberel.client.webalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.client.group.LPGroup;
import com.torberel.client.registration.TempHome;
import com.torberel.utils.ImageData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The calls run in a temporary home (see TempHome), against a server on 127.0.0.1 that the
 * web-services-address preference points at.
 */
public class WebAlbumUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uploading groups to an event: the album's groups go to the configured server, and the
	 * images it still needs come back.
	 */
	@Test
	public void updateAlbumSendsTheGroupsToTheConfiguredServer() throws Exception {
		TempHome.run(tmp.newFolder("home"), UpdateAlbum.class);
	}

	public static class UpdateAlbum extends ServerTask {
		void run() throws Exception {
			// The reply's first line is the status; the expected list below holds only the two
			// names after it.
			reply("update_album", "accept\nIMG 1.jpg\nIMG_2.jpg\n");
			assertEquals(root, WebAlbumUtils.BASE_WEB_ADDRESS);

			LPGroup group = new LPGroup() {
				public String getGroupName() {
					return "Vows|*|Rings & Cake";
				}
			};
			ArrayList images = WebAlbumUtils.updateAlbum("E 7", new ArrayList(Collections.singletonList(group)));

			assertEquals(Arrays.asList("IMG 1.jpg", "IMG_2.jpg"), images);
			// The expected target for event "E 7" and group "Vows|*|Rings & Cake" is E+7, then a
			// raw |*|, then the group name with its own pipes as %7C and " & " as +%26+.
			assertEquals(Collections.singletonList(
					"/dslp_api.php?function=update_album&parameters=E+7|*|Vows%7C*%7CRings+%26+Cake"), requests);
		}
	}

	/**
	 * The status line decides: a refusal gives null, -1 or an IOException as each caller expects;
	 * lists that callers read the status from keep it.
	 */
	@Test
	public void repliesFollowTheStatusLine() throws Exception {
		TempHome.run(tmp.newFolder("home"), StatusRules.class);
	}

	public static class StatusRules extends ServerTask {
		void run() throws Exception {
			reply("get_album_groups", "accept\nCeremony\nReception\n");
			assertEquals(Arrays.asList("Ceremony", "Reception"), WebAlbumUtils.getAlbumGroups("9"));
			reply("get_album_groups", "refused\n");
			assertNull(WebAlbumUtils.getAlbumGroups("9"));

			reply("get_num_ordered_images", "accept\n12\n");
			// The second line is read as the count: "12" gives 12, while a "refused" status or a
			// non-numeric "many" both give -1.
			assertEquals(12, WebAlbumUtils.getNumOrderedImages("O1", true));
			reply("get_num_ordered_images", "refused\n");
			assertEquals(-1, WebAlbumUtils.getNumOrderedImages("O1", true));
			reply("get_num_ordered_images", "accept\nmany\n");
			assertEquals(-1, WebAlbumUtils.getNumOrderedImages("O1", true));

			reply("get_registered_components", "accept\n14,1\n");
			// This caller gets the status line back as the list's first element.
			assertEquals(Arrays.asList("accept", "14,1"), WebAlbumUtils.getRegisteredComponents("4321"));

			reply("set_order_processed", "refused\n");
			try {
				WebAlbumUtils.setOrderToProcessed("O1");
				fail("a refused order was taken as processed");
			}
			catch (IOException expected) {
			}
			// The address holds only first and last name lines, so the call throws an IOException
			// instead of returning a short list.
			reply("get_order_shipping_and_billing_info", "accept\nfirst=Ann\nlast=Lee\n");
			try {
				WebAlbumUtils.getOrderShippingAndBillingInfo("O1");
				fail("an incomplete address was accepted");
			}
			catch (IOException expected) {
			}

			// An empty body gives null; any other body comes back as its bytes.
			reply("download_private_key", "");
			assertNull(WebAlbumUtils.downloadPrivateKey("4321", "abc"));
			reply("download_private_key", "KEYDATA");
			assertArrayEquals("KEYDATA".getBytes("UTF-8"), WebAlbumUtils.downloadPrivateKey("4321", "abc"));
		}
	}

	/**
	 * A crop set saved at upload is read back when the event's orders come in.
	 */
	@Test
	public void webCropSetsReadBackAsSaved() throws Exception {
		TempHome.run(tmp.newFolder("home"), CropSets.class);
	}

	public static class CropSets implements Callable {
		public Object call() throws Exception {
			File projectDir = new File(System.getProperty("user.home"), "project");
			ImageData iData = new ImageData(projectDir, "IMG 1.jpg", 1L, null);
			String token = "1234 0.1 0.2 0.5 0.6 1 4 0.0 3 null 2";
			// The token is saved under event E7 and must read back unchanged through toSaveToken.
			WebAlbumUtils.saveWebCropSet("E7", iData, token, projectDir);
			assertEquals(token, WebAlbumUtils.getWebCropSet("E7", iData, projectDir).toSaveToken());
			try {
				// The set was saved only for E7, so reading it for E8 throws.
				WebAlbumUtils.getWebCropSet("E8", iData, projectDir);
				fail("a crop set of another event");
			}
			catch (IOException expected) {
			}
			return null;
		}
	}

	/**
	 * Browser links are taken apart and put together without changing what the page sent.
	 */
	@Test
	public void queryStringsKeepOrderAndText() throws Exception {
		TempHome.run(tmp.newFolder("home"), QueryStrings.class);
	}

	public static class QueryStrings implements Callable {
		public Object call() throws Exception {
			// The query has an encoded space and a key with no value; the map keeps the key order
			// and the undecoded values, so rebuilding it gives the same string.
			String query = "id=24&wedding_id=7&name=A%20B&flag&preload_actions=0-1";
			Map map = WebAlbumUtils.queryStringToMap(query);
			assertEquals(Arrays.asList("id", "wedding_id", "name", "flag", "preload_actions"), new ArrayList(map.keySet()));
			assertEquals("A%20B", map.get("name"));
			assertEquals(query, WebAlbumUtils.mapToQueryString(map));
			assertEquals("24", WebAlbumUtils.getQueryValues(query).get("id"));
			assertTrue(WebAlbumUtils.getQueryValues(null).isEmpty());
			assertTrue(WebAlbumUtils.getLoginPath().startsWith(WebAlbumUtils.BASE_WEB_ADDRESS));
			assertTrue(WebAlbumUtils.getLoginPath().indexOf('?') > 0);
			return null;
		}
	}

	/**
	 * Starts the server, points the preference at it, runs the test's calls and records each
	 * request's path and raw query. Functions without a set reply are refused. The server is a
	 * plain socket: com.sun.net.httpserver answers 400 to the raw "|*|" separators.
	 */
	public abstract static class ServerTask implements Callable {
		/**
		 * Set in call before run, with a trailing slash, so tests can compare it with
		 * BASE_WEB_ADDRESS.
		 */
		String root;
		/**
		 * Synchronized because the serving thread adds targets while the test thread reads and
		 * clears them.
		 */
		final List requests = Collections.synchronizedList(new ArrayList());
		private final Map replies = new HashMap();

		/**
		 * Clearing here means the next assertion on requests sees only the calls made after this
		 * reply was set.
		 */
		void reply(String function, String text) {
			replies.put(function, text);
			requests.clear();
		}

		abstract void run() throws Exception;

		public Object call() throws Exception {
			// Port 0 lets the system pick a free port, and binding to loopback keeps the server
			// local.
			final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			Thread serving = new Thread() {
				public void run() {
					try {
						// The loop ends only when server.close() in call's finally makes accept
						// throw.
						while (true)
							answer(server.accept());
					}
					catch (IOException closed) {
					}
				}
			};
			serving.start();
			try {
				root = "http://127.0.0.1:" + server.getLocalPort() + "/";
				// without the slash, which the program adds
				TempHome.setWebServicesAddress(root.substring(0, root.length() - 1));
				run();
			}
			finally {
				server.close();
			}
			return null;
		}

		private void answer(Socket socket) throws IOException {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				// The request line has the form "GET target HTTP/1.x", so token 1 is the path with
				// its raw query.
				String target = in.readLine().split(" ")[1];
				// The headers are skipped up to the blank line that ends them; no request body is
				// read.
				while (!"".equals(in.readLine()))
					;
				requests.add(target);
				String query = target.substring(target.indexOf('?') + 1);
				// The function name runs from "function=" to the first '&'; for
				// "function=update_album&parameters=..." it is update_album.
				String function = query.substring("function=".length(), query.indexOf('&'));
				String text = replies.containsKey(function) ? (String) replies.get(function) : "refused\n";
				byte[] body = text.getBytes("UTF-8");
				OutputStream out = socket.getOutputStream();
				// One reply per connection: a Content-Length header and then closing the socket
				// end each exchange.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
				out.write(body);
				out.flush();
			}
			finally {
				socket.close();
			}
		}
	}
}
