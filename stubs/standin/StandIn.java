/*
 * A stand-in for the servers the program talks to, for runs on a machine with no network: the
 * vendor's web API and storefront pages, the update server, the lab directory and lab upload
 * sockets, and Miller's lab pages and upload socket. JDK only.
 *
 * The program reaches it through one setting: its own proxy preferences (proxy-server-address and
 * proxy-server-port in Preferences.xml, which become http.proxyHost/http.proxyPort), so every
 * plain-HTTP request arrives here with its full URL, whatever host the code names. The vendor API
 * root (web-services-address) is set to its http form so the proxy sees it too. At start the
 * stand-in merges those three keys into ~/TorbeRel/System Preferences/Preferences.xml.
 *
 * Lab IP lookups answer 127.0.0.1 and the stand-in's order socket; Miller's order lookups answer
 * 127.0.0.1 and its Miller's socket. Everything it is sent is kept in the data folder, and later
 * calls are answered from there (see the README section "Stand-in servers"). A data folder that
 * does not exist yet or is empty is first filled from the starting data, stubs/standin/data (the
 * update server's content), read from the folder the stand-in is started in.
 *
 *   java -cp target/classes standin.StandIn [--data DIR] [--port N] [--order-port N]
 *        [--millers-port N]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandIn {

	static final String SEP = "|*|";

	final File data;
	private final ServerSocket http;
	final ServerSocket orders;
	final ServerSocket millers;
	final Api api;
	final Labs labs;
	final Pages pages;

	public StandIn(File data, int httpPort, int orderPort, int millersPort) throws IOException {
		this.data = data;
		String[] had = data.list();
		if (had == null || had.length == 0)
			fill(new File("stubs/standin/data"), data);
		data.mkdirs();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		http = new ServerSocket(httpPort, 50, loopback);
		orders = new ServerSocket(orderPort, 50, loopback);
		millers = new ServerSocket(millersPort, 50, loopback);
		api = new Api(this);
		labs = new Labs(this);
		pages = new Pages(this);
	}

	public int getPort() {
		return http.getLocalPort();
	}

	public void start() {
		serve(http, new Handler() {
			public void handle(Socket s) throws IOException {
				answer(s);
			}
		});
		serve(orders, new Handler() {
			public void handle(Socket s) throws IOException {
				labs.receiveOrder(s);
			}
		});
		serve(millers, new Handler() {
			public void handle(Socket s) throws IOException {
				labs.receiveMillersFile(s);
			}
		});
	}

	public void stop() throws IOException {
		http.close();
		orders.close();
		millers.close();
	}

	interface Handler {
		void handle(Socket s) throws IOException;
	}

	private static void serve(final ServerSocket server, final Handler handler) {
		Thread t = new Thread("stand-in " + server.getLocalPort()) {
			public void run() {
				while (!server.isClosed()) {
					final Socket s;
					try {
						s = server.accept();
					}
					catch (IOException closed) {
						return;
					}
					new Thread("stand-in connection") {
						public void run() {
							try {
								handler.handle(s);
							}
							catch (Exception e) {
								System.err.println("stand-in: " + e);
							}
							finally {
								try {
									s.close();
								}
								catch (IOException ignored) {
								}
							}
						}
					}.start();
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------------ HTTP

	/** One HTTP request as the proxy receives it: the full URL, or a path when asked directly. */
	static class Request {
		String method;
		String host = "";
		String path;
		String query = "";
		Map headers = new HashMap();
		Map params = new LinkedHashMap();
		byte[] body = new byte[0];

		/** The last value of the parameter, decoded, or null: a repeated key reads as PHP reads it. */
		String get(String name) {
			List l = (List) params.get(name);
			return l == null ? null : decode((String) l.get(l.size() - 1));
		}

		/** Every value of the parameter, decoded. */
		List all(String name) {
			List result = new ArrayList();
			List l = (List) params.get(name);
			if (l != null)
				for (int i = 0; i < l.size(); i++)
					result.add(decode((String) l.get(i)));
			return result;
		}

		/** The "|*|"-separated values of "parameters", each decoded. */
		String[] values() {
			return list("parameters");
		}

		/** The "|*|"-separated values of a parameter's last value, each decoded. */
		String[] list(String name) {
			List l = (List) params.get(name);
			if (l == null)
				return new String[0];
			List parts = split((String) l.get(l.size() - 1), SEP);
			if (parts.isEmpty())
				parts.add("");
			String[] v = new String[parts.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = decode((String) parts.get(i));
			return v;
		}

		/** The page name, e.g. "dslp_api.php". */
		String page() {
			return path.substring(path.lastIndexOf('/') + 1);
		}

		/** The root the program used, e.g. "http://www.brightframe.example/". */
		String root() {
			return "http://" + host + "/";
		}
	}

	static class Response {
		int status = 200;
		String type = "text/plain; charset=UTF-8";
		byte[] body;

		Response(String text) {
			body = utf8(text);
		}

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	static Response lines(String[] lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
			sb.append(lines[i]).append('\n');
		return new Response(sb.toString());
	}

	static Response notFound(Request r) {
		return new Response(404, "text/plain; charset=UTF-8", utf8("Not served by the stand-in: " + r.path + "\n"));
	}

	private void answer(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		Request r = readRequest(in);
		if (r == null)
			return;
		Response resp;
		try {
			resp = route(r);
		}
		catch (Exception e) {
			e.printStackTrace();
			resp = new Response(500, "text/plain; charset=UTF-8", utf8("stand-in error: " + e + "\n"));
		}
		System.out.println(resp.status + " " + r.method + " " + r.host + r.path
				+ (r.query.length() > 0 ? "?" + r.query : ""));
		OutputStream out = s.getOutputStream();
		out.write(utf8("HTTP/1.1 " + resp.status + (resp.status == 200 ? " OK" : " Error")
				+ "\r\nContent-Type: " + resp.type + "\r\nContent-Length: " + resp.body.length
				+ "\r\nConnection: close\r\n\r\n"));
		out.write(resp.body);
		out.flush();
	}

	private Response route(Request r) throws Exception {
		String page = r.page();
		if ("dslp_api.php".equals(page))
			return api.call(r);
		if ("dslp_upload.php".equals(page))
			return api.upload(r);
		if ("dslp_login.php".equals(page) || "dslp_page.php".equals(page) || "dslp_preview.php".equals(page))
			return pages.page(r);
		Response lab = labs.call(r);
		if (lab != null)
			return lab;
		return labs.updateFile(r);
	}

	static Request readRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null || line.trim().length() == 0)
			return null;
		Request r = new Request();
		int a = line.indexOf(' ');
		int b = line.lastIndexOf(' ');
		r.method = line.substring(0, a);
		String target = b > a ? line.substring(a + 1, b) : line.substring(a + 1);
		for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in)) {
			int c = h.indexOf(':');
			if (c > 0)
				r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
		}
		if (target.startsWith("http://")) {
			int slash = target.indexOf('/', 7);
			r.host = slash < 0 ? target.substring(7) : target.substring(7, slash);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		else if (r.headers.get("host") != null)
			r.host = (String) r.headers.get("host");
		int q = target.indexOf('?');
		r.path = q < 0 ? target : target.substring(0, q);
		r.query = q < 0 ? "" : target.substring(q + 1);
		String length = (String) r.headers.get("content-length");
		if (length != null) {
			byte[] body = new byte[Integer.parseInt(length.trim())];
			readFully(in, body);
			r.body = body;
		}
		addParams(r.params, r.query);
		String type = (String) r.headers.get("content-type");
		if ("POST".equals(r.method) && type != null && type.indexOf("x-www-form-urlencoded") >= 0)
			addParams(r.params, new String(r.body, "ISO-8859-1"));
		return r;
	}

	private static void addParams(Map params, String query) {
		List pairs = split(query, "&");
		for (int i = 0; i < pairs.size(); i++) {
			String pair = (String) pairs.get(i);
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			List l = (List) params.get(name);
			if (l == null)
				params.put(name, l = new ArrayList());
			l.add(eq < 0 ? "" : pair.substring(eq + 1));
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			line.write(c);
		if (c == -1 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), "UTF-8");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	static void readFully(InputStream in, byte[] b) throws IOException {
		int off = 0;
		while (off < b.length) {
			int n = in.read(b, off, b.length - off);
			if (n < 0)
				throw new IOException("request body cut short");
			off += n;
		}
	}

	// ------------------------------------------------------------------ small helpers

	/** Splits at every occurrence of the separator, keeping empty pieces; "" gives no piece. */
	static List split(String s, String sep) {
		List l = new ArrayList();
		if (s == null || s.length() == 0)
			return l;
		int from = 0;
		for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, from)) {
			l.add(s.substring(from, i));
			from = i + sep.length();
		}
		l.add(s.substring(from));
		return l;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		}
		catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The file for a name the program sent, kept inside dir: separators and ".." are refused. */
	static File child(File dir, String name) throws IOException {
		if (name == null || name.length() == 0 || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
				|| name.equals(".") || name.equals(".."))
			throw new IOException("bad name: " + name);
		return new File(dir, name);
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.exists()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			}
			finally {
				in.close();
			}
		}
		return p;
	}

	static void save(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		}
		finally {
			out.close();
		}
	}

	static byte[] read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return in.readAllBytes();
		}
		finally {
			in.close();
		}
	}

	static void write(File f, byte[] b, boolean append) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f, append);
		try {
			out.write(b);
		}
		finally {
			out.close();
		}
	}

	/** Copies at most n bytes; returns how many came before the stream ended. */
	static long copy(InputStream in, OutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		long have = 0;
		while (have < n) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n - have));
			if (r < 0)
				break;
			out.write(buf, 0, r);
			have += r;
		}
		return have;
	}

	/**
	 * Fills a data folder from the starting data: each file is copied, and each folder named
	 * NAME.zip becomes the zip file NAME.zip of what it holds.
	 */
	private static void fill(File from, File to) throws IOException {
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File f = new File(to, files[i].getName());
			if (files[i].isDirectory() && f.getName().endsWith(".zip")) {
				to.mkdirs();
				ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
				try {
					zip(files[i], "", zip);
				}
				finally {
					zip.close();
				}
			}
			else if (files[i].isDirectory())
				fill(files[i], f);
			else
				write(f, read(files[i]), false);
		}
	}

	private static void zip(File dir, String prefix, ZipOutputStream zip) throws IOException {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			String name = prefix + files[i].getName();
			if (files[i].isDirectory())
				zip(files[i], name + "/", zip);
			else {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(read(files[i]));
				zip.closeEntry();
			}
		}
	}

	/** The next number of a counter kept in the data folder, starting at first. */
	synchronized String next(String counter, int first) throws IOException {
		File f = new File(data, "counters.properties");
		Properties p = load(f);
		int n = Integer.parseInt(p.getProperty(counter, String.valueOf(first)));
		p.setProperty(counter, String.valueOf(n + 1));
		save(p, f);
		return String.valueOf(n);
	}

	// ------------------------------------------------------------------ pointing the program here

	/**
	 * Merges the proxy address and port and the http form of the vendor API root into the
	 * program's Preferences.xml, creating it when it does not exist.
	 */
	public static void writePreferences(File prefs, int port) throws Exception {
		Document doc;
		if (prefs.exists() && prefs.length() > 0)
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(prefs);
		else {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(doc.createElement("System-Preference"));
		}
		Element root = doc.getDocumentElement();
		String api = text(root, "web-services-address");
		if (api == null || api.length() == 0)
			api = "https://www.brightframe.example/";
		if (api.startsWith("https://"))
			api = "http://" + api.substring("https://".length());
		setText(doc, root, "proxy-server-address", "127.0.0.1");
		setText(doc, root, "proxy-server-port", String.valueOf(port));
		setText(doc, root, "web-services-address", api);
		prefs.getParentFile().mkdirs();
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.transform(new DOMSource(doc), new StreamResult(prefs));
	}

	private static String text(Element root, String tag) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName()))
				return n.getTextContent().trim();
		return null;
	}

	private static void setText(Document doc, Element root, String tag, String value) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				n.setTextContent(value);
				return;
			}
		Element e = doc.createElement(tag);
		e.setTextContent(value);
		root.appendChild(e);
	}

	public static void main(String[] args) throws Exception {
		File data = new File("standin-data");
		int port = 18080, orderPort = 18081, millersPort = 18082;
		File prefs = new File(System.getProperty("user.home"),
				"TorbeRel" + File.separator + "System Preferences" + File.separator + "Preferences.xml");
		for (int i = 0; i < args.length; i++) {
			if ("--data".equals(args[i]))
				data = new File(args[++i]);
			else if ("--port".equals(args[i]))
				port = Integer.parseInt(args[++i]);
			else if ("--order-port".equals(args[i]))
				orderPort = Integer.parseInt(args[++i]);
			else if ("--millers-port".equals(args[i]))
				millersPort = Integer.parseInt(args[++i]);
			else {
				System.err.println("usage: standin.StandIn [--data DIR] [--port N] [--order-port N] [--millers-port N]");
				System.exit(2);
			}
		}
		StandIn standIn = new StandIn(data, port, orderPort, millersPort);
		writePreferences(prefs, standIn.getPort());
		System.out.println("Pointed the program at 127.0.0.1:" + standIn.getPort() + " in " + prefs);
		standIn.start();
		System.out.println("Stand-in serving HTTP on 127.0.0.1:" + standIn.getPort() + ", lab orders on "
				+ standIn.orders.getLocalPort() + ", Miller's uploads on " + standIn.millers.getLocalPort()
				+ "; data in " + data.getAbsolutePath());
		Thread.currentThread().join();
	}
}
