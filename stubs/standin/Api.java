/*
 * The stand-in's answers to the vendor web API, dslp_api.php and dslp_upload.php: accounts and
 * sign-in, keys, storefront events and their images, price lists, album reviews and storefront
 * orders, kept in the data folder. Licence calls always refuse and list no registered product;
 * billing calls answer unpaid or invalid.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.StandIn.Request;
import standin.StandIn.Response;

class Api {

	static final String ACCEPT = "accept";
	static final String REFUSED = "refused";
	static final String[] IMAGE_KINDS = { "zoom", "low_res", "thumb" };

	private final StandIn standIn;
	private final File accounts, events, priceLists, keys, cards, orders, mail;

	Api(StandIn standIn) {
		this.standIn = standIn;
		File d = standIn.data;
		accounts = new File(d, "accounts");
		events = new File(d, "events");
		priceLists = new File(d, "pricelists");
		keys = new File(d, "keys");
		cards = new File(d, "cards");
		orders = new File(d, "orders");
		mail = new File(d, "mail");
	}

	// ------------------------------------------------------------------ replies

	private static Response accept(String[] lines) {
		String[] all = new String[lines.length + 1];
		all[0] = ACCEPT;
		System.arraycopy(lines, 0, all, 1, lines.length);
		return StandIn.lines(all);
	}

	private static Response accept(List lines) {
		return accept((String[]) lines.toArray(new String[lines.size()]));
	}

	private static Response answer(boolean yes) {
		return StandIn.lines(new String[] { yes ? ACCEPT : REFUSED });
	}

	private static Response refuse(String why) {
		return StandIn.lines(new String[] { REFUSED, why });
	}

	private static Response bytes(byte[] b) {
		return new Response(200, "application/octet-stream", b);
	}

	/** An XML reply whose root holds one element per key, the form WebServices maps. */
	private static Response xml(String root, String[][] properties) {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
		for (int i = 0; i < properties.length; i++)
			sb.append("  <").append(properties[i][0]).append('>').append(escape(properties[i][1]))
					.append("</").append(properties[i][0]).append(">\n");
		sb.append("</").append(root).append(">\n");
		return new Response(200, "text/xml; charset=UTF-8", StandIn.utf8(sb.toString()));
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ dispatch

	synchronized Response call(Request r) throws Exception {
		String f = r.get("function");
		String[] v = r.values();
		if (f == null)
			return StandIn.notFound(r);

		// Licence: no trial period is granted online, no product is registered, no Image Aligner
		// licence is issued. Each refusal is noted in licence.log.
		if (f.equals("check_online_product_trial_periods") || f.equals("get_registered_components")
				|| f.equals("get_image_aligner_license"))
			StandIn.write(new File(standIn.data, "licence.log"), StandIn.utf8(new java.util.Date() + " refused " + f
					+ (v.length > 0 ? " " + Arrays.asList(v) : "") + "\n"), true);
		if ("check_online_product_trial_periods".equals(f))
			return xml("response", new String[][] { { "status", REFUSED },
					{ "message", "The stand-in grants no trial period and registers no product." } });
		if ("get_registered_components".equals(f))
			return StandIn.lines(new String[] { REFUSED });
		if ("get_image_aligner_license".equals(f))
			return xml("license", new String[][] { { "statuscode", "1" },
					{ "message", "The stand-in issues no licence." } });

		// Billing: nothing is paid, no plan is offered, no coupon is valid.
		if ("get_all_storefront_pricing_plans".equals(f))
			return xml("response", new String[][] { { "success", "false" } });
		if ("setup_initial_storefront_billing_plan".equals(f)) {
			// Plan 4 is "Skip storefront for now", which costs nothing; every other plan is unpaid.
			Map data = attributes(r.body, "CustomerAttribute");
			if ("4".equals(data.get("ChosenBillingPlan")))
				return xml("response", new String[][] { { "success", "true" } });
			return xml("response", new String[][] { { "success", "false" },
					{ "errormessage", "No payment was received: the stand-in takes no payments." } });
		}
		if ("validate_coupon_code".equals(f))
			return xml("response", new String[][] { { "success", "false" },
					{ "message", "<html>This coupon code is not valid." } });
		if ("market_order_query".equals(f))
			return marketOrders(v);

		Response resp = account(f, v);
		if (resp == null)
			resp = order(f, v);
		if (resp == null)
			resp = storefront(f, v, r);
		return resp != null ? resp : refuse("Unknown function " + f);
	}

	/** The key attributes and texts of the posted document's elements of this tag. */
	private static Map attributes(byte[] body, String tag) {
		Map m = new LinkedHashMap();
		try {
			org.w3c.dom.NodeList l = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(body)).getElementsByTagName(tag);
			for (int i = 0; i < l.getLength(); i++) {
				org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
				m.put(e.getAttribute("key"), e.getTextContent().trim());
			}
		}
		catch (Exception e) {
			System.err.println("stand-in: unreadable XML post: " + e);
		}
		return m;
	}

	// ------------------------------------------------------------------ accounts and keys

	File accountFile(String id) throws IOException {
		return StandIn.child(accounts, id + ".properties");
	}

	Properties account(String id) throws IOException {
		if (id == null || id.length() == 0)
			return null;
		File f = accountFile(id);
		return f.exists() ? StandIn.load(f) : null;
	}

	Properties accountByEmail(String email) throws IOException {
		File[] files = accounts.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Properties p = StandIn.load(files[i]);
			if (p.getProperty("email", "").equalsIgnoreCase(email))
				return p;
		}
		return null;
	}

	boolean login(String id, String pw) throws IOException {
		Properties a = account(id);
		return a != null && pw != null && pw.length() > 0 && pw.equals(a.getProperty("password"));
	}

	private static final String[] ACCOUNT_FIELDS = { "first-name", "last-name", "email", "studio", "phone",
			"address", "city", "state", "zip", "web-site" };

	private Response account(String f, String[] v) throws Exception {
		if ("check_login".equals(f))
			return answer(login(v[0], v[1]));
		if ("get_user_id".equals(f) || "is_existing_user".equals(f)) {
			Properties a = accountByEmail(v[0]);
			if ("is_existing_user".equals(f))
				return answer(a != null);
			return a == null ? refuse("No account uses " + v[0]) : accept(new String[] { a.getProperty("id") });
		}
		if ("get_user_name".equals(f)) {
			Properties a = account(v[0]);
			return a == null ? refuse("No account " + v[0]) : accept(new String[] { a.getProperty("email") });
		}
		if ("create_photographer_account".equals(f)) {
			if (accountByEmail(v[3]) != null)
				return StandIn.lines(new String[] { "user_exists" });
			Properties a = new Properties();
			String id = standIn.next("photographer", 1001);
			a.setProperty("id", id);
			for (int i = 0; i < ACCOUNT_FIELDS.length; i++)
				a.setProperty(ACCOUNT_FIELDS[i], v[i + 1]);
			StandIn.save(a, accountFile(id));
			return accept(new String[] { id });
		}
		if ("update_photographer_account".equals(f)) {
			Properties a = account(v[0]);
			if (a == null)
				return refuse("No account " + v[0]);
			Properties other = accountByEmail(v[3]);
			if (other != null && !v[0].equals(other.getProperty("id")))
				return StandIn.lines(new String[] { "user_exists" });
			for (int i = 0; i < ACCOUNT_FIELDS.length; i++)
				a.setProperty(ACCOUNT_FIELDS[i], v[i + 1]);
			StandIn.save(a, accountFile(v[0]));
			return accept(new String[0]);
		}
		if ("update_photographer_password".equals(f) || "change_password".equals(f)) {
			Properties a = "change_password".equals(f) ? account(v[0]) : accountByEmail(v[0]);
			if (a == null || v[1].length() == 0)
				return refuse("No such account");
			a.setProperty("password", v[1]);
			StandIn.save(a, accountFile(a.getProperty("id")));
			return accept(new String[0]);
		}
		if ("reset_account_password".equals(f)) {
			Properties a = accountByEmail(v[0]);
			if (a == null)
				return StandIn.lines(new String[] { "error", "No account uses " + v[0] });
			// No mail goes out: the new password is left in the data folder's mail folder.
			String pw = newPassword();
			a.setProperty("password", md5(pw));
			StandIn.save(a, accountFile(a.getProperty("id")));
			StandIn.write(StandIn.child(mail, a.getProperty("email") + ".txt"),
					StandIn.utf8("Your new password is " + pw + "\n"), true);
			return StandIn.lines(new String[] { "success", a.getProperty("email") });
		}
		if ("reset_session_password".equals(f))
			return accept(new String[0]);

		if ("check_reset_keys".equals(f))
			return answer(account(v[0]) != null && !keyFile(v[0], "private.key").exists());
		if ("upload_private_key".equals(f)) {
			if (!login(v[0], v[1]))
				return refuse("Login incorrect");
			StandIn.write(keyFile(v[0], "private.key"), StandIn.utf8(v[2]), false);
			return accept(new String[0]);
		}
		if ("upload_public_key".equals(f)) {
			if (account(v[0]) == null)
				return refuse("No account " + v[0]);
			StandIn.write(keyFile(v[0], "public.key"), StandIn.utf8(v[1]), false);
			return accept(new String[0]);
		}
		if ("download_private_key".equals(f)) {
			File k = keyFile(v[0], "private.key");
			return bytes(login(v[0], v[1]) && k.exists() ? StandIn.read(k) : new byte[0]);
		}
		if ("clear_cyphertext".equals(f) || "remove_order_cyphertext".equals(f)) {
			if (!login(v[0], v[1]))
				return refuse("Login incorrect");
			File[] files = StandIn.child(cards, v[0]).listFiles();
			for (int i = 0; files != null && i < files.length; i++)
				if (v.length < 3 || files[i].getName().startsWith(v[2] + "."))
					files[i].delete();
			return accept(new String[0]);
		}
		if ("download_cc_file".equals(f)) {
			File c = StandIn.child(StandIn.child(cards, v[0]), v[1]);
			return bytes(c.exists() ? StandIn.read(c) : new byte[0]);
		}
		return null;
	}

	private File keyFile(String id, String name) throws IOException {
		return new File(StandIn.child(keys, id), name);
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(StandIn.utf8(s));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++)
			sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
		return sb.toString();
	}

	private static String newPassword() {
		SecureRandom random = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++)
			sb.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		return sb.toString();
	}

	// ------------------------------------------------------------------ storefront

	File eventDir(String id) throws IOException {
		return StandIn.child(events, id);
	}

	Properties event(String id) throws IOException {
		if (id == null || id.length() == 0)
			return null;
		File f = new File(eventDir(id), "event.properties");
		return f.exists() ? StandIn.load(f) : null;
	}

	void saveEvent(Properties e) throws IOException {
		StandIn.save(e, new File(eventDir(e.getProperty("id")), "event.properties"));
	}

	/** The events of a photographer, or every event when id is null. */
	List events(String id) throws IOException {
		List l = new ArrayList();
		File[] dirs = events.listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (int i = 0; i < dirs.length; i++) {
				Properties e = event(dirs[i].getName());
				if (e != null && (id == null || id.equals(e.getProperty("photographer"))))
					l.add(e);
			}
		}
		return l;
	}

	Properties createEvent(String photographer, String kind, String name) throws IOException {
		Properties e = new Properties();
		String id = standIn.next("event", 1);
		e.setProperty("id", id);
		e.setProperty("photographer", photographer);
		e.setProperty("kind", kind);
		e.setProperty("name", name);
		saveEvent(e);
		return e;
	}

	boolean isNameFree(String name) throws IOException {
		List all = events(null);
		for (int i = 0; i < all.size(); i++)
			if (((Properties) all.get(i)).getProperty("name", "").equalsIgnoreCase(name))
				return false;
		File[] files = accounts.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (StandIn.load(files[i]).getProperty("storefront-homepage", "").equalsIgnoreCase(name))
				return false;
		return true;
	}

	/** The groups of an event: group name, then its images. */
	Map groups(String id) throws IOException {
		Map groups = new LinkedHashMap();
		File f = new File(eventDir(id), "groups.txt");
		if (f.exists()) {
			List lines = StandIn.split(new String(StandIn.read(f), "UTF-8"), "\n");
			for (int i = 0; i < lines.size(); i++) {
				List parts = StandIn.split((String) lines.get(i), "|-|");
				if (parts.size() > 0 && ((String) parts.get(0)).length() > 0)
					groups.put(parts.get(0), new ArrayList(parts.subList(1, parts.size())));
			}
		}
		return groups;
	}

	File imageFile(String id, String kind, String name) throws IOException {
		return StandIn.child(new File(new File(eventDir(id), "images"), kind), name);
	}

	/** The images the event's groups name that have not all three sizes uploaded yet. */
	private List neededImages(String id) throws IOException {
		LinkedHashSet needed = new LinkedHashSet();
		for (java.util.Iterator g = groups(id).values().iterator(); g.hasNext();) {
			List images = (List) g.next();
			for (int i = 0; i < images.size(); i++)
				for (int k = 0; k < IMAGE_KINDS.length; k++)
					if (!imageFile(id, IMAGE_KINDS[k], (String) images.get(i)).exists())
						needed.add(images.get(i));
		}
		return new ArrayList(needed);
	}

	private Response storefront(String f, String[] v, Request r) throws Exception {
		if ("get_number_current_events".equals(f)) {
			List l = events(v[0]);
			int n = 0;
			for (int i = 0; i < l.size(); i++)
				if (!"review".equals(((Properties) l.get(i)).getProperty("kind")))
					n++;
			return accept(new String[] { String.valueOf(n) });
		}
		if ("is_demo_allowed".equals(f)) {
			Properties a = account(v[0]);
			return answer(a != null && a.getProperty("demo-event") == null);
		}
		if ("create_quick_event".equals(f)) {
			Properties a = account(v[0]);
			if (!login(v[0], v[1]) || a.getProperty("demo-event") != null)
				return refuse("No demo event allowed");
			Properties e = createEvent(v[0], "demo", "preview");
			e.setProperty("name", "preview" + e.getProperty("id"));
			e.setProperty("project-name", v[2]);
			e.setProperty("project-id", v[3]);
			e.setProperty("lab-id", v[4]);
			saveEvent(e);
			a.setProperty("demo-event", e.getProperty("id"));
			StandIn.save(a, accountFile(v[0]));
			return accept(new String[] { e.getProperty("id") });
		}
		if ("create_album_review".equals(f)) {
			if (!login(v[0], v[1]))
				return refuse("Login incorrect");
			Properties e = createEvent(v[0], "review", v[2]);
			e.setProperty("album-type", v[3]);
			saveEvent(e);
			return accept(new String[] { e.getProperty("id") });
		}
		if ("is_event_name_valid".equals(f))
			return answer(v[0].length() > 0 && isNameFree(v[0]));
		if ("get_storefront_homepage_address".equals(f)) {
			Properties a = account(v[0]);
			String home = a == null ? null : a.getProperty("storefront-homepage");
			return home == null ? refuse("No storefront homepage") : accept(new String[] { home });
		}
		if ("create_storefront_homepage".equals(f)) {
			Properties a = account(v[0]);
			if (a == null)
				return refuse("No account " + v[0]);
			if (!v[1].equalsIgnoreCase(a.getProperty("storefront-homepage", "")) && !isNameFree(v[1]))
				return refuse("The address " + v[1] + " is already used.");
			a.setProperty("storefront-homepage", v[1]);
			StandIn.save(a, accountFile(v[0]));
			return accept(new String[] { "Your storefront homepage is " + v[1] });
		}
		if ("upload_price_list".equals(f)) {
			if (account(v[3]) == null)
				return refuse("No account " + v[3]);
			Properties p = new Properties();
			p.setProperty("id", v[0]);
			p.setProperty("name", v[1]);
			p.setProperty("lab-id", v[2]);
			p.setProperty("products", v[4]);
			StandIn.save(p, StandIn.child(StandIn.child(priceLists, v[3]), v[0] + ".properties"));
			return accept(new String[0]);
		}

		// The rest name an event: first, or as set_project_id and increment_album_uploads do.
		String id = "set_project_id".equals(f) ? v[2] : "increment_album_uploads".equals(f) ? v[1] : v[0];
		Properties e = event(id);
		if (e == null)
			return refuse("No event " + id);

		if ("add_quick_event_products".equals(f)) {
			// The event offers the photographer's uploaded price lists.
			File[] lists = StandIn.child(priceLists, e.getProperty("photographer")).listFiles();
			StringBuffer ids = new StringBuffer();
			for (int i = 0; lists != null && i < lists.length; i++)
				ids.append(ids.length() > 0 ? "," : "").append(StandIn.load(lists[i]).getProperty("id"));
			e.setProperty("price-lists", ids.toString());
			saveEvent(e);
			return accept(new String[0]);
		}
		if ("get_event_name".equals(f))
			return accept(new String[] { e.getProperty("name") });
		if ("get_album_preview_domains".equals(f))
			return accept(new String[] { r.root() + "dslp_preview.php?album_id=" + id });
		if ("get_album_groups".equals(f))
			return accept(new ArrayList(groups(id).keySet()));
		if ("get_groups_images".equals(f)) {
			List images = (List) groups(id).get(v[1]);
			return images == null ? refuse("No group " + v[1]) : accept(images);
		}
		if ("set_project_id".equals(f)) {
			e.setProperty("project-id", v[0]);
			e.setProperty("project-name", v[1]);
			e.setProperty("lab-id", v[3]);
			saveEvent(e);
			return accept(new String[0]);
		}
		if ("update_album".equals(f) || "update_quick_album".equals(f)) {
			StringBuffer sb = new StringBuffer();
			for (int i = 1; i < v.length; i++)
				sb.append(v[i].replace('\n', ' ')).append('\n');
			StandIn.write(new File(eventDir(id), "groups.txt"), StandIn.utf8(sb.toString()), false);
			return accept(neededImages(id));
		}
		if ("set_image_upload_status".equals(f)) {
			e.setProperty("upload-complete", String.valueOf("1".equals(v[1])));
			saveEvent(e);
			return accept(new String[0]);
		}
		if ("get_max_num_album_images".equals(f))
			return accept(new String[] { "demo".equals(e.getProperty("kind")) ? "100" : "2000" });
		if ("get_upload_url".equals(f)) {
			if (!login(v[1], v[2]) || !v[1].equals(e.getProperty("photographer")))
				return refuse("Login incorrect");
			return accept(new String[] { r.root() + "dslp_upload.php" });
		}
		if ("increment_album_uploads".equals(f)) {
			String key = "set".equals(v[2]) ? "uploads-set" : "uploads-notset";
			e.setProperty(key, String.valueOf(Integer.parseInt(e.getProperty(key, "0")) + 1));
			saveEvent(e);
			return accept(new String[0]);
		}
		return null;
	}

	/** dslp_upload.php: one size of one image of an event, posted as JPEG bytes. */
	synchronized Response upload(Request r) throws IOException {
		String id = r.get("album_id");
		String kind = r.get("size_type");
		Properties e = event(id);
		if (e == null || !e.getProperty("photographer").equals(r.get("photographer_id"))
				|| !Arrays.asList(IMAGE_KINDS).contains(kind) || r.body.length == 0)
			return StandIn.lines(new String[] { REFUSED });
		StandIn.write(imageFile(id, kind, r.get("image_upload_name")), r.body, false);
		return StandIn.lines(new String[] { ACCEPT });
	}

	// ------------------------------------------------------------------ storefront orders

	/**
	 * A storefront order as its file in orders/ describes it, one "keyword|value|..." line each
	 * (see the README): event, lab, last-name, billing (8), shipping (7), print and album-print
	 * ("image|size=qty=crop=modified[=service...]"), album ("album id|image|sequence[|service]").
	 */
	static class Order {
		String id;
		Properties values = new Properties();
		List billing = new ArrayList(), shipping = new ArrayList();
		List prints = new ArrayList(); // String[] { kind, image, sizes }
		List albums = new ArrayList(); // String[] { album, image, sequence, service }
		boolean processed;
	}

	File orderFile(String id) throws IOException {
		return StandIn.child(orders, id + ".order");
	}

	Order loadOrder(String id) throws IOException {
		File f = orderFile(id);
		if (!f.exists())
			return null;
		Order o = new Order();
		o.id = id;
		o.processed = StandIn.child(orders, id + ".processed").exists();
		List lines = StandIn.split(new String(StandIn.read(f), "UTF-8"), "\n");
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.get(i)).trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			List p = StandIn.split(line, "|");
			String key = (String) p.get(0);
			String rest = line.substring(key.length() + (p.size() > 1 ? 1 : 0));
			if ("billing".equals(key))
				o.billing.add(rest);
			else if ("shipping".equals(key))
				o.shipping.add(rest);
			else if (("print".equals(key) || "album-print".equals(key)) && p.size() == 3)
				o.prints.add(new String[] { key, (String) p.get(1), (String) p.get(2) });
			else if ("album".equals(key) && p.size() >= 4)
				o.albums.add(new String[] { (String) p.get(1), (String) p.get(2), (String) p.get(3),
						p.size() > 4 ? (String) p.get(4) : "" });
			else
				o.values.setProperty(key, rest);
		}
		return o;
	}

	/** The orders of an event not yet processed. */
	List openOrders(String eventID) throws IOException {
		List l = new ArrayList();
		File[] files = orders.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				if (!name.endsWith(".order"))
					continue;
				Order o = loadOrder(name.substring(0, name.length() - ".order".length()));
				if (!o.processed && (eventID == null || eventID.equals(o.values.getProperty("event"))))
					l.add(o);
			}
		}
		return l;
	}

	/** Print lines of the order, with the photo album prints when albumPrints. */
	private static List prints(Order o, boolean albumPrints, String image) {
		List l = new ArrayList();
		for (int i = 0; i < o.prints.size(); i++) {
			String[] p = (String[]) o.prints.get(i);
			if ((albumPrints || "print".equals(p[0])) && (image == null || image.equals(p[1])))
				l.add(p);
		}
		return l;
	}

	private static final String[] ADDRESS_KEYS = { "fname", "lname", "address", "city", "state", "zip", "phone", "email" };

	/**
	 * market_order_query (photographer, password, lab): the photographer's open orders placed with
	 * that lab, as the market-order-list Order Management reads; names and sizes URL-encoded. Each
	 * print costs its size's price in the photographer's price list uploaded for the lab times its
	 * quantity, a package and the subtotal the sum of theirs; no sales tax or shipping.
	 */
	private Response marketOrders(String[] v) throws IOException {
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<market-order-list>\n");
		List l = v.length > 2 && login(v[0], v[1]) ? openOrders(null) : new ArrayList();
		for (int i = 0; i < l.size(); i++) {
			Order o = (Order) l.get(i);
			Properties e = event(o.values.getProperty("event"));
			if (e == null || !v[0].equals(e.getProperty("photographer"))
					|| !v[2].equals(o.values.getProperty("lab", e.getProperty("lab-id", ""))))
				continue;
			sb.append("<market-order-item order-iden=\"").append(escape(o.id)).append("\" project-iden=\"")
					.append(escape(e.getProperty("project-id", ""))).append("\" catalog-iden=\"").append(escape(v[2]))
					.append("\" order-date=\"").append(orderFile(o.id).lastModified() / 1000).append("\" event-iden=\"")
					.append(escape(e.getProperty("id"))).append("\" event-home=\"")
					.append(escape(account(v[0]).getProperty("storefront-homepage", ""))).append("\" event-name=\"")
					.append(escape(e.getProperty("name", ""))).append("\" subtotal=\"");
			Properties prices = prices(v[0], v[2]);
			double[] cost = new double[2]; // the prints', the album package's
			List albumPrints = new ArrayList();
			StringBuffer prints = new StringBuffer();
			for (int k = 0; k < o.prints.size(); k++) {
				String[] p = (String[]) o.prints.get(k);
				if (p[0].equals("print"))
					prints.append(print("print", p, prices, cost, 0));
				else
					albumPrints.add(print("packageprint", p, prices, cost, 1));
			}
			sb.append(money(cost[0] + cost[1])).append("\" salestax=\"0.00\" shipping=\"0.00\">\n");
			sb.append(address("bill-info", o.billing)).append(address("ship-info", o.shipping)).append("<prints>\n");
			sb.append(prints).append("</prints>\n");
			if (!albumPrints.isEmpty()) {
				sb.append("<packages><package name=\"album\" qty=\"1\" cost=\"").append(money(cost[1])).append("\" type=\"photoalbum\">\n");
				for (int k = 0; k < albumPrints.size(); k++)
					sb.append(albumPrints.get(k));
				sb.append("</package></packages>\n");
			}
			sb.append("</market-order-item>\n");
		}
		return new Response(200, "text/xml; charset=UTF-8", StandIn.utf8(sb.append("</market-order-list>\n").toString()));
	}

	/** The order's billing or shipping lines, "key=value" each in README order, as attributes. */
	private static String address(String tag, List lines) {
		StringBuffer sb = new StringBuffer("<").append(tag);
		for (int i = 0; i < lines.size() && i < ADDRESS_KEYS.length; i++) {
			String line = (String) lines.get(i);
			sb.append(' ').append(ADDRESS_KEYS[i]).append("=\"").append(escape(line.substring(line.indexOf('=') + 1))).append('"');
		}
		return sb.append("/>\n").toString();
	}

	/** The sizes' prices ("products=SIZE|-|PRICE|-|VISIBLE|*|...") of the photographer's first price list for the lab. */
	private Properties prices(String photographer, String lab) throws IOException {
		Properties prices = new Properties();
		File[] lists = StandIn.child(priceLists, photographer).listFiles();
		if (lists != null)
			Arrays.sort(lists);
		for (int i = 0; lists != null && i < lists.length && prices.isEmpty(); i++) {
			Properties pl = StandIn.load(lists[i]);
			List products = lab.equals(pl.getProperty("lab-id")) ? StandIn.split(pl.getProperty("products"), StandIn.SEP) : new ArrayList();
			for (int k = 0; k < products.size(); k++) {
				List f = StandIn.split((String) products.get(k), "|-|");
				if (f.size() > 1)
					prices.setProperty((String) f.get(0), (String) f.get(1));
			}
		}
		return prices;
	}

	private static String money(double d) {
		return String.format(java.util.Locale.US, "%.2f", d);
	}

	/**
	 * A print line "image|size=qty=crop=modified[=service...]" as a print element; its cost, the
	 * size's price times the quantity, is added to cost[sum].
	 */
	private static String print(String tag, String[] p, Properties prices, double[] cost, int sum) {
		List f = StandIn.split(p[2], "=");
		String qty = f.size() > 1 ? (String) f.get(1) : "1";
		double c = Double.parseDouble(prices.getProperty((String) f.get(0), "0")) * Integer.parseInt(qty);
		cost[sum] += c;
		StringBuffer sb = new StringBuffer("<").append(tag).append(" name=\"").append(escape(StandIn.encode(p[1])))
				.append("\" size=\"").append(escape(StandIn.encode((String) f.get(0)))).append("\" qty=\"")
				.append(escape(qty)).append("\" cost=\"").append(money(c)).append("\" user_crop=\"")
				.append(escape(f.size() > 3 ? (String) f.get(3) : "0")).append("\" crop_data=\"")
				.append(escape(f.size() > 2 ? (String) f.get(2) : "0")).append("\" custom_size=\"0\">");
		for (int i = 4; i < f.size(); i++)
			sb.append("<service code=\"").append(escape((String) f.get(i))).append("\" description=\"\"/>");
		return sb.append("</").append(tag).append(">\n").toString();
	}

	private Response order(String f, String[] v) throws Exception {
		if ("om_get_num_outside_orders".equals(f)) {
			// Open orders of the photographer's events placed with labs other than the catalog's.
			Map counts = new LinkedHashMap();
			List l = openOrders(null);
			for (int i = 0; i < l.size(); i++) {
				Order o = (Order) l.get(i);
				Properties e = event(o.values.getProperty("event"));
				String lab = o.values.getProperty("lab", e == null ? "" : e.getProperty("lab-id", ""));
				if (e != null && v[1].equals(e.getProperty("photographer")) && lab.length() > 0 && !lab.equals(v[0]))
					counts.put(lab, Integer.valueOf(counts.containsKey(lab) ? ((Integer) counts.get(lab)).intValue() + 1 : 1));
			}
			List lines = new ArrayList();
			for (java.util.Iterator i = counts.entrySet().iterator(); i.hasNext();) {
				Map.Entry me = (Map.Entry) i.next();
				lines.add(me.getKey() + "=" + me.getValue());
			}
			return accept(lines);
		}
		if (!f.startsWith("get_order") && !f.startsWith("get_num_order") && !f.startsWith("get_ordered")
				&& !f.startsWith("get_num_album") && !"get_album_images".equals(f) && !"set_order_processed".equals(f))
			return null;
		Order o = loadOrder(v[0]);
		if (o == null)
			return refuse("No order " + v[0]);
		boolean albumPrints = v.length > 1 && "1".equals(v[1]);

		if ("set_order_processed".equals(f)) {
			StandIn.write(StandIn.child(orders, o.id + ".processed"), StandIn.utf8("processed\n"), false);
			return accept(new String[0]);
		}
		if ("get_order_shipping_and_billing_info".equals(f)) {
			if (o.billing.size() != 8 || o.shipping.size() != 7)
				return refuse("Order " + o.id + " lacks its billing or shipping address");
			List l = new ArrayList(o.billing);
			l.addAll(o.shipping);
			return accept(l);
		}
		if ("get_order_last_name".equals(f))
			return accept(new String[] { o.values.getProperty("last-name", "") });
		if ("get_num_ordered_images".equals(f) || "get_ordered_images".equals(f)) {
			LinkedHashSet images = new LinkedHashSet();
			List l = prints(o, albumPrints, null);
			for (int i = 0; i < l.size(); i++)
				images.add(((String[]) l.get(i))[1]);
			return f.startsWith("get_num") ? accept(new String[] { String.valueOf(images.size()) })
					: accept(new ArrayList(images));
		}
		if ("get_num_ordered_image_sizes".equals(f) || "get_ordered_image_sizes".equals(f)) {
			List l = prints(o, "1".equals(v[2]), v[1]);
			List sizes = new ArrayList();
			for (int i = 0; i < l.size(); i++)
				sizes.add(((String[]) l.get(i))[2]);
			return f.startsWith("get_num") ? accept(new String[] { String.valueOf(sizes.size()) }) : accept(sizes);
		}
		LinkedHashSet albumIDs = new LinkedHashSet();
		List albumImages = new ArrayList();
		for (int i = 0; i < o.albums.size(); i++) {
			String[] a = (String[]) o.albums.get(i);
			albumIDs.add(a[0]);
			if (v.length > 1 && a[0].equals(v[1]))
				albumImages.add(a[1] + StandIn.SEP + a[2] + StandIn.SEP + a[3]);
		}
		if ("get_num_ordered_albums".equals(f))
			return accept(new String[] { String.valueOf(albumIDs.size()) });
		if ("get_ordered_albums".equals(f))
			return accept(new ArrayList(albumIDs));
		if ("get_num_album_images".equals(f))
			return accept(new String[] { String.valueOf(albumImages.size()) });
		if ("get_album_images".equals(f))
			return accept(albumImages);
		return null;
	}
}
