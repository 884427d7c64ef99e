/*
 * The stand-in's lab side: the lab directory and lab API (lab_api.php, get_lab_ip.php,
 * lab_upload.php, get_config_file.php), the upload statistics (dslp_stats_api.php), the order
 * socket that UploadOrder, DigitalUpload and UploadMarketOrder send to, Miller's pages and upload
 * socket, and the update files. Received orders are written to the data folder.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import standin.StandIn.Request;
import standin.StandIn.Response;

class Labs {

	/** The commands that open an upload on the order socket, as UploadOrder writes them. */
	static final long NEW_UPLOAD_WITH_ID = 323478995L;
	static final long NEW_UPLOAD = 323478994L;
	static final long RESUME_UPLOAD = 323478996L;

	private final StandIn standIn;
	private final File labs, labOrders, millers, labKeys, updates;

	Labs(StandIn standIn) {
		this.standIn = standIn;
		File d = standIn.data;
		labs = new File(d, "labs");
		labOrders = new File(d, "lab-orders");
		millers = new File(d, "millers");
		labKeys = new File(new File(d, "keys"), "labs");
		updates = new File(d, "updates");
		updates.mkdirs();
	}

	// ------------------------------------------------------------------ HTTP

	/** The answer to a lab page, or null if the request is not one. */
	synchronized Response call(Request r) throws Exception {
		String page = r.page().toLowerCase();
		String f = r.get("function");
		String[] v = r.values();
		if ("dslp_stats_api.php".equals(page)) {
			if ("set_upload_started".equals(f)) {
				String id = standIn.next("upload", 1);
				log("uploads.log", "started " + id + " photographer=" + v[0] + " size=" + v[1] + " lab=" + v[2]);
				return StandIn.lines(new String[] { id });
			}
			if ("set_upload_completed".equals(f)) {
				log("uploads.log", "completed " + v[0]);
				return StandIn.lines(new String[] { Api.ACCEPT });
			}
			return StandIn.lines(new String[] { Api.REFUSED });
		}
		if ("lab_api.php".equals(page))
			return labApi(f, v);
		if ("get_lab_ip.php".equals(page))
			return StandIn.lines(new String[] { "127.0.0.1_" + standIn.orders.getLocalPort() + "_1" });
		if ("lab_upload.php".equals(page))
			// No lab accounts are kept, so no lab can put its own server online here.
			return StandIn.lines(new String[] { "bad-user" });
		if ("get_config_file.php".equals(page)) {
			File zip = StandIn.child(labs, r.get("lid") + ".zip");
			return zip.exists() ? new Response(200, "application/zip", StandIn.read(zip)) : StandIn.notFound(r);
		}
		if ("torberelget.aspx".equals(page) || "labprintsproofget.aspx".equals(page))
			return millersOrder(r.get("CustomerID"), page.startsWith("labprintsproof"));
		if ("labprintscomplete.aspx".equals(page) || "labprintsproofcomplete.aspx".equals(page))
			return millersComplete(r.get("UniqueID"));
		if ("login.asp".equals(page)) {
			String id = r.get("CustomerID"), pw = r.get("Password");
			return StandIn.lines(new String[] { id != null && id.length() > 0 && pw != null && pw.length() > 0
					? "Success" : "Error: a customer ID and password are needed" });
		}
		return null;
	}

	private Response labApi(String f, String[] v) throws Exception {
		if ("get_labs".equals(f) || "get_lite_labs".equals(f)) {
			List lines = new ArrayList();
			File[] files = labs.listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					String name = files[i].getName();
					if (name.endsWith(".txt")) {
						List lab = labLines(name.substring(0, name.length() - 4));
						lines.add(name.substring(0, name.length() - 4) + StandIn.SEP + lab.get(0) + StandIn.SEP
								+ (lab.size() > 1 ? lab.get(1) : ""));
					}
				}
			}
			return StandIn.lines((String[]) lines.toArray(new String[lines.size()]));
		}
		if ("get_lab_name_by_id".equals(f) || "get_lab_contact_info".equals(f)) {
			List lab = labLines(v[0]);
			if (lab == null)
				return StandIn.lines(new String[] { Api.REFUSED });
			if ("get_lab_name_by_id".equals(f))
				return StandIn.lines(new String[] { Api.ACCEPT, (String) lab.get(0) });
			lab.remove(1);
			return StandIn.lines((String[]) lab.toArray(new String[lab.size()]));
		}
		if ("check_user_password_required".equals(f))
			// The lab's own password decides, as photographer_login answers.
			return StandIn.lines(new String[] { "decline" });
		if ("photographer_login".equals(f))
			return StandIn.lines(new String[] { v.length > 1 && v[1].length() > 0 ? Api.ACCEPT : Api.REFUSED });
		if ("set_order_processed".equals(f)) {
			log("processed.log", "account=" + v[0] + " order=" + v[1] + " lab=" + v[2] + " photographer=" + v[3]
					+ " prints=" + v[4] + " sizes=" + (v.length > 5 ? v[5] : ""));
			return StandIn.lines(new String[] { Api.ACCEPT });
		}
		if ("download_public_key".equals(f))
			return new Response(200, "application/octet-stream", labPublicKey(v[0]));
		return StandIn.lines(new String[] { Api.REFUSED });
	}

	/** labs/ID.txt: the name, the state, then the contact lines; null if there is no such lab. */
	private List labLines(String id) throws IOException {
		File f = StandIn.child(labs, id + ".txt");
		if (!f.exists())
			return null;
		List l = StandIn.split(new String(StandIn.read(f), "UTF-8").trim(), "\n");
		while (l.size() < 2)
			l.add("");
		return l;
	}

	/** The lab's RSA public key (X.509), made once per lab with its private key beside it. */
	private byte[] labPublicKey(String labID) throws Exception {
		File pub = StandIn.child(labKeys, labID + ".public");
		if (!pub.exists()) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048);
			KeyPair pair = g.generateKeyPair();
			StandIn.write(StandIn.child(labKeys, labID + ".private"), pair.getPrivate().getEncoded(), false);
			StandIn.write(pub, pair.getPublic().getEncoded(), false);
		}
		return StandIn.read(pub);
	}

	private void log(String file, String line) throws IOException {
		StandIn.write(new File(labOrders, file), StandIn.utf8(new java.util.Date() + " " + line + "\n"), true);
	}

	// ------------------------------------------------------------------ the order socket

	/**
	 * One connection of UploadOrder's protocol: a command long; for NEW_UPLOAD_WITH_ID the upload
	 * ID is answered (writeUTF), for RESUME_UPLOAD the ID is read and the bytes already held are
	 * answered (writeLong); then the file length (long) and the file's bytes follow.
	 */
	void receiveOrder(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		long command = in.readLong();
		String id;
		File part;
		if (command == NEW_UPLOAD_WITH_ID || command == NEW_UPLOAD) {
			id = standIn.next("lab-order", 1);
			part = new File(StandIn.child(labOrders, id), "order.part");
			part.getParentFile().mkdirs();
			part.delete();
			if (command == NEW_UPLOAD_WITH_ID) {
				out.writeUTF(id);
				out.flush();
			}
		}
		else if (command == RESUME_UPLOAD) {
			id = in.readUTF();
			part = new File(StandIn.child(labOrders, id), "order.part");
			out.writeLong(part.exists() ? part.length() : 0);
			out.flush();
		}
		else
			return;
		long length = in.readLong();
		OutputStream file = new FileOutputStream(part, true);
		try {
			StandIn.copy(in, file, length - part.length());
		}
		finally {
			file.close();
		}
		if (part.length() == length) {
			// the program's orders are zip files
			File order = new File(part.getParentFile(), "order.zip");
			order.delete();
			part.renameTo(order);
			System.out.println("Lab order received: " + order);
		}
	}

	// ------------------------------------------------------------------ Miller's

	/** TorberelGet.aspx: a new order for the customer, with the upload address. */
	private Response millersOrder(String customer, boolean proof) throws IOException {
		if (customer == null || customer.length() == 0)
			return StandIn.lines(new String[] { "Error: no CustomerID" });
		String orderID = standIn.next("millers-order", 5001);
		byte[] r = new byte[6];
		new SecureRandom().nextBytes(r);
		StringBuffer unique = new StringBuffer();
		for (int i = 0; i < r.length; i++)
			unique.append(Integer.toHexString((r[i] & 0xff) | 0x100).substring(1));
		Properties p = new Properties();
		p.setProperty("customer", customer);
		p.setProperty("unique-id", unique.toString());
		p.setProperty("order-id", orderID);
		p.setProperty("proof", String.valueOf(proof));
		p.setProperty("state", "open");
		StandIn.save(p, new File(StandIn.child(millers, orderID), "order.properties"));
		return StandIn.lines(new String[] { "Success UniqueID=" + unique + "&OrderID=" + orderID
				+ "&address=127.0.0.1:" + standIn.millers.getLocalPort() });
	}

	private Properties millersByUniqueID(String unique) throws IOException {
		File[] dirs = millers.listFiles();
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			Properties p = StandIn.load(new File(dirs[i], "order.properties"));
			if (unique != null && unique.equals(p.getProperty("unique-id")))
				return p;
		}
		return null;
	}

	private Response millersComplete(String unique) throws IOException {
		Properties p = millersByUniqueID(unique);
		if (p == null)
			return StandIn.lines(new String[] { "Error: unknown UniqueID" });
		p.setProperty("state", "complete");
		StandIn.save(p, new File(StandIn.child(millers, p.getProperty("order-id")), "order.properties"));
		return StandIn.lines(new String[] { "1" });
	}

	/**
	 * One file on Miller's upload socket: "TorbeRel\ORDER\NAME\n", "LENGTH\n", an answer line,
	 * the bytes, then the result line.
	 */
	void receiveMillersFile(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		String path = StandIn.readLine(in);
		String length = StandIn.readLine(in);
		List parts = StandIn.split(path, "\\");
		File orderDir = parts.size() == 3 ? StandIn.child(millers, (String) parts.get(1)) : null;
		long size;
		try {
			size = Long.parseLong(length.trim());
		}
		catch (Exception e) {
			size = -1;
		}
		if (orderDir == null || !new File(orderDir, "order.properties").exists() || size < 0) {
			out.write(StandIn.utf8("Error: unknown order or bad header\n"));
			return;
		}
		File target = StandIn.child(new File(orderDir, "files"), (String) parts.get(2));
		target.getParentFile().mkdirs();
		out.write(StandIn.utf8("Ready\n"));
		out.flush();
		long have;
		OutputStream file = new FileOutputStream(target);
		try {
			have = StandIn.copy(in, file, size);
		}
		finally {
			file.close();
		}
		out.write(StandIn.utf8(have == size ? "Success\n" : "Error: the file was cut short\n"));
		out.flush();
	}

	// ------------------------------------------------------------------ updates

	/** Any other GET is answered from updates/, by the path the program asks for. */
	Response updateFile(Request r) throws IOException {
		File f = new File(updates, StandIn.decode(r.path));
		if (!"GET".equals(r.method) || !f.isFile()
				|| !f.getCanonicalPath().startsWith(updates.getCanonicalPath() + File.separator))
			return StandIn.notFound(r);
		return new Response(200, f.getName().endsWith(".xml") || f.getName().endsWith(".php")
				? "text/xml; charset=UTF-8" : "application/octet-stream", StandIn.read(f));
	}
}
