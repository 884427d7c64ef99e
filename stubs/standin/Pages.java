/*
 * The stand-in's storefront pages, for the program's embedded browser (BrowserController): the
 * login page, the events page, and the pages whose id and hidden fields make the program act:
 * 24 uploads the chosen groups of the project, 64 uploads its price lists, 68 downloads an order,
 * 74 checks the card data keys. Plain HTML forms and links, no scripts.
 */
package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import standin.StandIn.Request;
import standin.StandIn.Response;

class Pages {

	private final StandIn standIn;
	private final Api api;
	private final Map sessions = new HashMap();

	/** What a browser session holds: its photographer, the project's groups, a pending order. */
	static class Session {
		String id, photographer;
		List groups = new ArrayList();
		String pendingOrder;
	}

	Pages(StandIn standIn) {
		this.standIn = standIn;
		this.api = standIn.api;
	}

	synchronized Response page(Request r) throws Exception {
		String page = r.page();
		if ("dslp_preview.php".equals(page))
			return preview(r);
		StringBuffer html = new StringBuffer();
		Session s = (Session) sessions.get(r.get("PHPSESSID"));
		if ("dslp_login.php".equals(page)) {
			Properties a = api.accountByEmail(String.valueOf(r.get("uid")));
			if (a == null || !api.login(a.getProperty("id"), r.get("pw")))
				return html("Login failed", "<p>The user name or password is not correct.</p>");
			if (s == null || !a.getProperty("id").equals(s.photographer)) {
				s = new Session();
				s.id = Long.toHexString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE);
				s.photographer = a.getProperty("id");
				sessions.put(s.id, s);
			}
			if ("browser_page_view_comments".equals(r.get("redir")))
				return comments(r, s, r.get("album_id"));
			return events(r, s, "");
		}
		if (s == null)
			return html("Session ended", "<p>Please close and open the Online Account Manager to log in again.</p>");
		int id;
		try {
			id = Integer.parseInt(r.get("id"));
		}
		catch (Exception e) {
			id = 20;
		}
		switch (id) {
		case 21:
			String name = String.valueOf(r.get("name")).trim();
			if (name.length() == 0 || !api.isNameFree(name))
				return events(r, s, "The event name \"" + name + "\" is empty or already used.");
			api.createEvent(s.photographer, "event", name);
			return events(r, s, "Event \"" + name + "\" created.");
		case 24:
			return upload(r, s);
		case 30:
			return comments(r, s, r.get("album_id"));
		case 64:
			return html("Price lists", hidden(s, "dslp_import_pricelists", "true")
					+ "<p>The program is uploading its price lists for the project's lab.</p>" + back(r, s));
		case 68:
			return download(r, s);
		case 71:
			s.pendingOrder = null;
			return html("Order download", "<p>" + ("true".equals(r.get("success"))
					? "The order was downloaded into the project." : "The order was not downloaded.") + "</p>"
					+ hidden(s, null, null) + back(r, s));
		case 74:
			boolean hasKey = new File(new File(new File(standIn.data, "keys"), s.photographer), "private.key").exists();
			return html("Card data keys", (r.get("step_num") == null
					? hidden(s, "check_key_status", hasKey ? "key_exists_online" : "no_key_online")
					: hidden(s, null, null)) + "<p>" + (hasKey ? "Your keys are stored." : "No keys are stored yet.")
					+ "</p>" + back(r, s));
		default:
			return events(r, s, "");
		}
	}

	// ------------------------------------------------------------------ pages

	private Response events(Request r, Session s, String message) throws Exception {
		StringBuffer b = new StringBuffer();
		if (message.length() > 0)
			b.append("<p><b>").append(Api.escape(message)).append("</b></p>");
		b.append(hidden(s, null, null));
		b.append("<h3>Storefront events</h3><ul>");
		List events = api.events(s.photographer);
		List reviews = new ArrayList();
		for (int i = 0; i < events.size(); i++) {
			Properties e = (Properties) events.get(i);
			if ("review".equals(e.getProperty("kind"))) {
				reviews.add(e);
				continue;
			}
			String eid = e.getProperty("id");
			b.append("<li>").append(Api.escape(e.getProperty("name"))).append(" (").append(e.getProperty("kind"))
					.append(", project ").append(Api.escape(e.getProperty("project-name", "none"))).append(") ")
					.append(link(r, s, "id=24&wedding_id=" + eid, "Upload images"));
			List orders = api.openOrders(eid);
			for (int j = 0; j < orders.size(); j++) {
				String oid = ((Api.Order) orders.get(j)).id;
				b.append(" ").append(link(r, s, "id=68&order=" + StandIn.encode(oid), "Download order " + oid));
			}
			b.append("</li>");
		}
		b.append("</ul><form action=\"").append(r.root()).append("dslp_page.php\" method=\"get\">")
				.append("<input type=\"hidden\" name=\"id\" value=\"21\">")
				.append("<input type=\"hidden\" name=\"PHPSESSID\" value=\"").append(s.id).append("\">")
				.append("New event: <input type=\"text\" name=\"name\"> <input type=\"submit\" value=\"Create\"></form>");
		b.append("<h3>Album reviews</h3><ul>");
		for (int i = 0; i < reviews.size(); i++) {
			Properties e = (Properties) reviews.get(i);
			b.append("<li>").append(link(r, s, "id=30&album_id=" + e.getProperty("id"), Api.escape(e.getProperty("name"))))
					.append("</li>");
		}
		b.append("</ul><h3>Price lists</h3><ul>");
		File[] lists = new File(new File(standIn.data, "pricelists"), s.photographer).listFiles();
		for (int i = 0; lists != null && i < lists.length; i++)
			b.append("<li>").append(Api.escape(StandIn.load(lists[i]).getProperty("name"))).append("</li>");
		b.append("</ul><p>").append(link(r, s, "id=64", "Upload the program's price lists")).append(" | ")
				.append(link(r, s, "id=74", "Card data keys")).append("</p>");
		return html("Online account", b.toString());
	}

	/**
	 * Page 24. Before it opens, the program posts the project's group names (store_groups=1).
	 * The page offers them; once chosen, the hidden fields tell the program to upload them.
	 */
	private Response upload(Request r, Session s) throws Exception {
		String eid = r.get("wedding_id");
		Properties e = api.event(eid);
		if (e == null || !s.photographer.equals(e.getProperty("photographer")))
			return events(r, s, "No such event.");
		if ("POST".equals(r.method) && r.get("store_groups") != null) {
			s.groups = new ArrayList(java.util.Arrays.asList(r.list("groupnames")));
			return new Response("stored\n");
		}
		StringBuffer b = new StringBuffer();
		if (r.get("start") != null) {
			List chosen = r.all("groups");
			StringBuffer groups = new StringBuffer();
			for (int i = 0; i < chosen.size(); i++)
				groups.append(i > 0 ? StandIn.SEP : "").append(chosen.get(i));
			b.append(hidden(s, "groupstoupload", chosen.isEmpty() ? "no_groups_selected" : groups.toString()))
					.append(field("alb_id", eid))
					.append(field("croppingselection", r.get("crop") != null ? "crop" : "nocrop"))
					.append(field("watermarkingselection", r.get("watermark") != null ? "watermark" : "nowatermark"))
					.append(field("imagequalityselection", String.valueOf(r.get("quality"))))
					.append(field("sharpeningselection", r.get("sharpen") != null ? "sharpenchosen" : "donotsharpen"))
					.append("<p>The program is uploading ").append(chosen.size()).append(" group(s) to ")
					.append(Api.escape(e.getProperty("name"))).append(".</p>").append(back(r, s));
			return html("Uploading", b.toString());
		}
		b.append("<form action=\"").append(r.root()).append("dslp_page.php\" method=\"get\">")
				.append(field("id", "24")).append(field("wedding_id", eid)).append(field("start", "1"))
				.append(field("PHPSESSID", s.id)).append("<p>Groups of the open project:</p>");
		for (int i = 0; i < s.groups.size(); i++) {
			String g = Api.escape((String) s.groups.get(i));
			b.append("<input type=\"checkbox\" name=\"groups\" value=\"").append(g).append("\">").append(g).append("<br>");
		}
		b.append("<p><input type=\"checkbox\" name=\"crop\" value=\"1\">Crop <input type=\"checkbox\" name=\"watermark\"")
				.append(" value=\"1\">Watermark <input type=\"checkbox\" name=\"sharpen\" value=\"1\">Sharpen ")
				.append("<select name=\"quality\"><option>good</option><option selected>better</option>")
				.append("<option>best</option></select></p><input type=\"submit\" value=\"Upload\"></form>")
				.append(back(r, s));
		return html("Upload images to " + e.getProperty("name"), b.toString());
	}

	/**
	 * Page 68: the hidden fields ask the program to download the order into the event's project.
	 * Asked again before the result page (the project was not open), it says so instead.
	 */
	private Response download(Request r, Session s) throws Exception {
		String oid = r.get("order");
		Api.Order o = oid == null ? null : api.loadOrder(oid);
		Properties e = o == null ? null : api.event(o.values.getProperty("event"));
		if (e == null || !s.photographer.equals(e.getProperty("photographer")))
			return events(r, s, "No such order.");
		if (oid.equals(s.pendingOrder)) {
			s.pendingOrder = null;
			return events(r, s, "Open the project \"" + e.getProperty("project-name", "") + "\" in the program, then download "
					+ "order " + oid + " again.");
		}
		s.pendingOrder = oid;
		return html("Downloading order " + oid, hidden(s, "download", "true") + field("order_ids", oid)
				+ field("album_id", e.getProperty("id")) + field("dslp_project_id", e.getProperty("project-id", ""))
				+ field("order_name", StandIn.encode("Order " + oid)) + "<p>The program is downloading the order.</p>");
	}

	private Response comments(Request r, Session s, String albumID) throws Exception {
		Properties e = api.event(albumID);
		if (e == null || !s.photographer.equals(e.getProperty("photographer")))
			return events(r, s, "No such album review.");
		File f = new File(api.eventDir(albumID), "comments.txt");
		String text = f.exists() ? new String(StandIn.read(f), "UTF-8") : "";
		return html("Comments on " + e.getProperty("name"), hidden(s, null, null) + "<pre>"
				+ Api.escape(text.length() == 0 ? "No comments yet." : text) + "</pre>" + back(r, s));
	}

	/** dslp_preview.php, opened in the system browser: the event's groups and uploaded images. */
	private Response preview(Request r) throws Exception {
		String id = r.get("album_id");
		Properties e = api.event(id);
		if (e == null)
			return StandIn.notFound(r);
		StringBuffer b = new StringBuffer();
		for (Iterator i = api.groups(id).entrySet().iterator(); i.hasNext();) {
			Map.Entry g = (Map.Entry) i.next();
			b.append("<h3>").append(Api.escape((String) g.getKey())).append("</h3><ul>");
			List images = (List) g.getValue();
			for (int j = 0; j < images.size(); j++)
				b.append("<li>").append(Api.escape((String) images.get(j)))
						.append(api.imageFile(id, "zoom", (String) images.get(j)).exists() ? "" : " (not uploaded)")
						.append("</li>");
			b.append("</ul>");
		}
		return html(e.getProperty("name"), b.toString());
	}

	// ------------------------------------------------------------------ HTML

	private static Response html(String title, String body) {
		return new Response(200, "text/html; charset=UTF-8", StandIn.utf8("<html><head><title>" + Api.escape(title)
				+ "</title></head><body><h2>" + Api.escape(title) + "</h2>" + body + "</body></html>"));
	}

	private static String field(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Api.escape(value) + "\">";
	}

	/** The session's hidden field, and one more when name is set. */
	private static String hidden(Session s, String name, String value) {
		return field("PHPSESSID", s.id) + (name == null ? "" : field(name, value));
	}

	private static String link(Request r, Session s, String query, String text) {
		return "<a href=\"" + r.root() + "dslp_page.php?" + query + "&PHPSESSID=" + s.id + "\">" + text + "</a>";
	}

	private static String back(Request r, Session s) {
		return "<p>" + link(r, s, "id=20", "Back to the events") + "</p>";
	}
}
