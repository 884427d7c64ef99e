package com.torberel.client.webalbum;

import com.torberel.client.group.ImageGroup;
import com.torberel.client.group.LPGroup;
import com.torberel.utils.CropSet;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.net.URLConnector;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The client of the vendor's web API. Each call is a GET of
 * <code>api_page + "function=&lt;name&gt;&amp;parameters=" + v1 + "|*|" + v2 ...</code>, every value
 * URL-encoded (UTF-8). The reply is read line by line into a list; line 0 is the status, "accept"
 * when the server did what was asked. Calls that answer yes or no answer yes with "accept".
 */
public final class WebAlbumUtils {

	/**
	 * The root of the vendor's web API, from the preference web-services-address. Ends in "/".
	 */
	public static final String BASE_WEB_ADDRESS = SystemPreferences.getWebServicesAddress();

	public static String api_page = BASE_WEB_ADDRESS + "dslp_api.php?";

	private static final String LOGIN_PAGE = "dslp_login.php?";
	private static final String UPLOAD_PAGE = "dslp_upload.php";

	private static final String FUNCT = "function=";
	private static final String PARAMS = "parameters=";
	private static final String SEP = "|*|";
	/** separates a group's name and its images inside one value of update_album */
	private static final String GROUP_SEP = "|-|";
	private static final String ACCEPT = "accept";
	private static final String ENCODING = "UTF-8";

	private static final String CROP_SET_FILE_EXTENSION = ".txt";

	private WebAlbumUtils() {
	}

	// ------------------------------------------------------------------ requests

	/**
	 * @return the request for the function with these values
	 */
	private static String getPath(String function, String[] values) {
		StringBuffer path = new StringBuffer(api_page);
		path.append(FUNCT).append(function);
		path.append("&").append(PARAMS);
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				path.append(SEP);
			path.append(encode(values[i]));
		}
		return path.toString();
	}

	/**
	 * Sends the request and reads the reply line by line.
	 */
	private static ArrayList getServerResponse(String function, String[] values) throws IOException {
		ArrayList vals = new ArrayList();
		InputStream is = new URL(getPath(function, values)).openStream();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, ENCODING));
			String str = br.readLine();
			while (str != null) {
				vals.add(str);
				str = br.readLine();
			}
		}
		finally {
			is.close();
		}
		return vals;
	}

	/**
	 * Sends the request and reads the whole reply as bytes.
	 */
	private static byte[] getServerBytes(String function, String[] values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = new URL(getPath(function, values)).openStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) >= 0)
				out.write(buffer, 0, len);
		}
		finally {
			in.close();
		}
		return out.toByteArray();
	}

	private static boolean isAccepted(ArrayList reply) {
		return reply.size() > 0 && ACCEPT.equals(((String) reply.get(0)).trim());
	}

	/**
	 * @return true if the server answered "accept"
	 */
	private static boolean ask(String function, String[] values) throws IOException {
		return isAccepted(getServerResponse(function, values));
	}

	/**
	 * @throws IOException if the server did not answer "accept"
	 */
	private static void send(String function, String[] values) throws IOException {
		getAccepted(function, values);
	}

	/**
	 * @return the lines after the status
	 * @throws IOException if the server did not answer "accept"
	 */
	private static ArrayList getAccepted(String function, String[] values) throws IOException {
		ArrayList reply = getServerResponse(function, values);
		if (!isAccepted(reply))
			throw new IOException(new StringBuffer(function).append(": the server answered ")
					.append(reply.isEmpty() ? "nothing" : reply.get(0)).toString());
		reply.remove(0);
		return reply;
	}

	/**
	 * @return the lines after the status, or null if the server did not answer "accept"
	 */
	private static ArrayList getAcceptedOrNull(String function, String[] values) throws IOException {
		ArrayList reply = getServerResponse(function, values);
		if (!isAccepted(reply))
			return null;
		reply.remove(0);
		return reply;
	}

	/**
	 * @return the first line after the status, or null if there is none or the server did not
	 *         answer "accept"
	 */
	private static String getValueOrNull(String function, String[] values) throws IOException {
		ArrayList list = getAcceptedOrNull(function, values);
		return list == null || list.isEmpty() ? null : ((String) list.get(0)).trim();
	}

	/**
	 * @throws IOException if the server did not answer "accept" with a value
	 */
	private static String getValue(String function, String[] values) throws IOException {
		ArrayList list = getAccepted(function, values);
		if (list.isEmpty())
			throw new IOException(function + ": the server answered no value");
		return ((String) list.get(0)).trim();
	}

	private static int getInt(String function, String[] values) throws IOException {
		String value = getValue(function, values);
		try {
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e) {
			throw new IOException(function + ": not a number: " + value);
		}
	}

	/**
	 * @return the number, or -1 if it could not be fetched
	 */
	private static int getIntOrError(String function, String[] values) {
		try {
			return getInt(function, values);
		}
		catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	// ------------------------------------------------------------------ account and keys

	/**
	 * @return the reply: "accept", then one line per registered product, "productID[,1|0]"
	 *         where 1 means the product needs the online check
	 */
	public static ArrayList getRegisteredComponents(String id) throws IOException {
		return getServerResponse("get_registered_components", new String[] { id });
	}

	/**
	 * @param pw the MD5 of the password
	 */
	public static boolean isLoginCorrect(String id, String pw) throws IOException {
		return ask("check_login", new String[] { id, pw });
	}

	/**
	 * @return the photographer ID of this user name, or null if the user is unknown
	 */
	public static String getUserID(String user) throws IOException {
		return getValueOrNull("get_user_id", new String[] { user });
	}

	/**
	 * @return the user name (e-mail address) of this photographer, or null if unknown
	 */
	public static String getUserName(String id) throws IOException {
		return getValueOrNull("get_user_name", new String[] { id });
	}

	public static boolean isExistingUser(String email) throws IOException {
		return ask("is_existing_user", new String[] { email });
	}

	/**
	 * @return the new photographer ID, "user_exists" if the e-mail address has an account, or
	 *         null if the account was not created
	 */
	public static String createPhotographerAccountNoEmail(boolean sendEmail, String firstName,
			String lastName, String email, String studio, String phone, String address,
			String city, String state, String zip, String webSite) throws IOException {
		ArrayList reply = getServerResponse("create_photographer_account", new String[] {
				flag(sendEmail), firstName, lastName, email, studio, phone, address, city, state,
				zip, webSite });
		if (reply.isEmpty())
			return null;
		String status = ((String) reply.get(0)).trim();
		if ("user_exists".equals(status))
			return status;
		if (ACCEPT.equals(status) && reply.size() > 1)
			return ((String) reply.get(1)).trim();
		return null;
	}

	/**
	 * @return the status, "accept" when the account was updated
	 */
	public static String updatePhotographerAccount(String id, String firstName, String lastName,
			String email, String studio, String phone, String address, String city, String state,
			String zip, String webSite) throws IOException {
		ArrayList reply = getServerResponse("update_photographer_account", new String[] { id,
				firstName, lastName, email, studio, phone, address, city, state, zip, webSite });
		return reply.isEmpty() ? null : ((String) reply.get(0)).trim();
	}

	public static boolean silentlyUpdatePhotographerPW(String email, String pw) throws IOException {
		return ask("update_photographer_password", new String[] { email, pw });
	}

	public static boolean changeOnlinePassword(String id, String newPw) throws IOException {
		return ask("change_password", new String[] { id, newPw });
	}

	/**
	 * @return the status, "success" when a new password was e-mailed, then the e-mail address or
	 *         the server's message
	 */
	public static ArrayList resetAccountPassword(String user) throws IOException {
		ArrayList reply = getServerResponse("reset_account_password", new String[] { user });
		if (reply.isEmpty())
			reply.add("");
		if (reply.size() < 2)
			reply.add("The server gave no reason.");
		return reply;
	}

	public static void resetSessionPassword(String sessionID) throws IOException {
		send("reset_session_password", new String[] { sessionID });
	}

	/**
	 * @return true if the photographer's keys have to be made again
	 */
	public static boolean checkIfResetKeysIsNecessary(String id) throws IOException {
		return ask("check_reset_keys", new String[] { id });
	}

	public static void uploadPrivateKey(String id, String pw, String key) throws IOException {
		send("upload_private_key", new String[] { id, pw, key });
	}

	public static void uploadPublicKey(String id, String key) throws IOException {
		send("upload_public_key", new String[] { id, key });
	}

	/**
	 * @return the private key as the server keeps it, or null if there is none
	 */
	public static byte[] downloadPrivateKey(String id, String pw) throws IOException {
		byte[] key = getServerBytes("download_private_key", new String[] { id, pw });
		return key.length == 0 ? null : key;
	}

	public static void clearExistingOnlineCyphertext(String id, String pw) throws IOException {
		send("clear_cyphertext", new String[] { id, pw });
	}

	/**
	 * Downloads the encrypted card data file named as saveTo.
	 * 
	 * @return true if the server had the file and it was saved
	 */
	public static boolean getEncryptedCCFile(String id, File saveTo) throws IOException {
		byte[] data = getServerBytes("download_cc_file", new String[] { id, saveTo.getName() });
		if (data.length == 0)
			return false;
		OutputStream out = new FileOutputStream(saveTo);
		try {
			out.write(data);
		}
		finally {
			out.close();
		}
		return true;
	}

	public static void removeCyphertextForOrder(String id, String pw, String orderID) throws IOException {
		send("remove_order_cyphertext", new String[] { id, pw, orderID });
	}

	// ------------------------------------------------------------------ storefront

	public static String getNumberCurrentEvents(String id) throws IOException {
		return getValue("get_number_current_events", new String[] { id });
	}

	public static boolean isDemoAllowed(String id) throws IOException {
		return ask("is_demo_allowed", new String[] { id });
	}

	/**
	 * @return the ID of the new event
	 */
	public static String createQuickEvent(String id, String pw, String projectName,
			String projectID, String labID) throws IOException {
		return getValue("create_quick_event", new String[] { id, pw, projectName, projectID, labID });
	}

	public static void addQuickEventProducts(String eventID, String id) throws IOException {
		send("add_quick_event_products", new String[] { eventID, id });
	}

	/**
	 * @return true if no event uses this name yet
	 */
	public static boolean isEventNameValid(String name) throws IOException {
		return ask("is_event_name_valid", new String[] { name });
	}

	/**
	 * @return the status, then the photographer's storefront address
	 */
	public static ArrayList getStorefrontHomepageAddress(String id) throws IOException {
		return getServerResponse("get_storefront_homepage_address", new String[] { id });
	}

	/**
	 * @return the status, "accept" when the address was set, then the server's message
	 */
	public static ArrayList createStorefrontHomepage(String id, String subdomain) throws IOException {
		return getServerResponse("create_storefront_homepage", new String[] { id, subdomain });
	}

	/**
	 * @return the event's name, or null if the server has none
	 */
	public static String getEventName(String albumID) throws IOException {
		return getValueOrNull("get_event_name", new String[] { albumID });
	}

	/**
	 * @return the addresses the event can be previewed at
	 */
	public static ArrayList getAlbumPreviewDomains(String albumID) throws IOException {
		ArrayList list = getAccepted("get_album_preview_domains", new String[] { albumID });
		if (list.isEmpty())
			throw new IOException("get_album_preview_domains: the server answered no address");
		return list;
	}

	/**
	 * @return the names of the album's groups, or null if the server refused
	 */
	public static ArrayList getAlbumGroups(String albumID) throws IOException {
		return getAcceptedOrNull("get_album_groups", new String[] { albumID });
	}

	/**
	 * @return the names of the group's images, or null if the server refused
	 */
	public static ArrayList getGroupsImages(String albumID, String group) throws IOException {
		return getAcceptedOrNull("get_groups_images", new String[] { albumID, group });
	}

	public static void setProjectID(String projectID, String projectName, String albumID,
			String labID) throws IOException {
		send("set_project_id", new String[] { projectID, projectName, albumID, labID });
	}

	/**
	 * Replaces the album's groups on the server. Each group is sent as one value: its name, then
	 * the IDs of its images in order, separated by "|-|". An empty list empties the album.
	 * 
	 * @param groups the LPGroups to put in the album
	 * @return the names of the images the server still needs
	 */
	public static ArrayList updateAlbum(String albumID, ArrayList groups) throws IOException {
		String[] values = new String[groups.size() + 1];
		values[0] = albumID;
		for (int i = 0; i < groups.size(); i++) {
			LPGroup group = (LPGroup) groups.get(i);
			StringBuffer sb = new StringBuffer(group.getGroupName());
			if (group instanceof ImageGroup) {
				for (Iterator itr = ((ImageGroup) group).getImageList().iterator(); itr.hasNext();)
					sb.append(GROUP_SEP).append(itr.next());
			}
			values[i + 1] = sb.toString();
		}
		return getAccepted("update_album", values);
	}

	/**
	 * Puts the demo event's images in place on the server: the group is sent as updateAlbum sends
	 * it, with no more than max of its images.
	 * 
	 * @return the names of the images the server still needs
	 */
	public static ArrayList updateQuickAlbum(String albumID, ImageGroup group, int max) throws IOException {
		StringBuffer sb = new StringBuffer(group.getGroupName());
		ArrayList images = group.getImageList();
		for (int i = 0; i < images.size() && i < max; i++)
			sb.append(GROUP_SEP).append(images.get(i));
		return getAccepted("update_quick_album", new String[] { albumID, sb.toString() });
	}

	public static void setImageUploadStatus(String albumID, boolean done) throws IOException {
		send("set_image_upload_status", new String[] { albumID, flag(done) });
	}

	public static int getMaxNumAlbumImages(String albumID) throws IOException {
		return getInt("get_max_num_album_images", new String[] { albumID });
	}

	public static String getUploadURL(String albumID, String id, String pw) throws IOException {
		return getValue("get_upload_url", new String[] { albumID, id, pw });
	}

	/**
	 * Posts the image as a JPEG to uploadURL, or to the default upload page if it is null. The
	 * image's details go in the query string. A reply other than "accept" is only logged.
	 * 
	 * @param kind "zoom", "low_res" or "thumb"
	 */
	public static void uploadImage(String name, BufferedImage bi, String kind, String albumID,
			String id, String uploadURL) throws IOException {
		String base = uploadURL == null ? BASE_WEB_ADDRESS + UPLOAD_PAGE : uploadURL.trim();
		StringBuffer path = new StringBuffer(base);
		path.append(base.indexOf('?') < 0 ? "?" : "&");
		path.append("album_id=").append(encode(albumID));
		path.append("&photographer_id=").append(encode(id));
		path.append("&image_upload_name=").append(encode(name));
		path.append("&size_type=").append(encode(kind));
		path.append("&image_width=").append(bi.getWidth());
		path.append("&image_height=").append(bi.getHeight());

		URLConnector uc = new URLConnector();
		uc.setUrl(path.toString());
		uc.setMethod("POST");
		uc.setContentType("application/octet-stream");
		uc.setContent(ImageUtils.toBytes(bi));
		uc.connect();

		BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream(), ENCODING));
		try {
			String line = br.readLine();
			if (line == null || !ACCEPT.equals(line.trim()))
				System.err.println("Upload of " + name + " (" + kind + ") answered: " + line);
		}
		finally {
			br.close();
		}
	}

	public static void incrementAlbumUploads(String id, String albumID, String set) throws IOException {
		send("increment_album_uploads", new String[] { id, albumID, set });
	}

	/**
	 * @param products "size|-|price|-|visible" for each size, separated by "|*|"
	 */
	public static void uploadPriceList(String plID, String plName, String labID, String id,
			String products) throws IOException {
		send("upload_price_list", new String[] { plID, plName, labID, id, products });
	}

	private static File getCropSetFile(String albumID, ImageData iData, File projectDir) {
		File dir = new File(new File(new File(projectDir,
				SystemPreferences.SYSTEM_PROJECT_WEB_ALBUMS_DIRECTORY_NAME), albumID),
				WebAlbumPreferences.CROP_SET_DIR_NAME);
		return new File(dir, iData.getName() + CROP_SET_FILE_EXTENSION);
	}

	/**
	 * Keeps the crop set an image was uploaded with, under
	 * &lt;projectDir&gt;/WebAlbums/&lt;albumID&gt;/crop-sets/.
	 * 
	 * @param token the crop set's save token
	 */
	public static void saveWebCropSet(String albumID, ImageData iData, String token, File projectDir)
			throws IOException {
		File file = getCropSetFile(albumID, iData, projectDir);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(token.getBytes(ENCODING));
		}
		finally {
			out.close();
		}
	}

	/**
	 * @return the crop set saveWebCropSet kept for the image
	 * @throws IOException if there is none or it cannot be read
	 */
	public static CropSet getWebCropSet(String albumID, ImageData iData, File projectDir)
			throws IOException {
		File file = getCropSetFile(albumID, iData, projectDir);
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), ENCODING));
		String token;
		try {
			token = br.readLine();
		}
		finally {
			br.close();
		}
		if (token == null)
			throw new IOException("Empty crop set file " + file);
		try {
			return CropSet.createCropSetFromTokenString(token.trim());
		}
		catch (Exception e) {
			IOException ioe = new IOException("Invalid crop set in " + file);
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * Creates the online review of one of the project's album designs.
	 * 
	 * @param albumType "matted" or "flush"
	 * @return the album's ID on the server
	 */
	public static String createAlbumReview(String id, String pw, String albumName, String albumType)
			throws IOException {
		return getValue("create_album_review", new String[] { id, pw, albumName, albumType });
	}

	// ------------------------------------------------------------------ orders

	/**
	 * @return 15 "key=value" lines: the billing first name, last name, address, city, state,
	 *         zip, phone and e-mail (0-7), then the shipping first name, last name, address,
	 *         city, state, zip and phone (8-14)
	 */
	public static ArrayList getOrderShippingAndBillingInfo(String orderID) throws IOException {
		ArrayList list = getAccepted("get_order_shipping_and_billing_info", new String[] { orderID });
		if (list.size() < 15)
			throw new IOException("get_order_shipping_and_billing_info: incomplete reply");
		return list;
	}

	/**
	 * @return the number of ordered images, or -1 if it could not be fetched
	 */
	public static int getNumOrderedImages(String orderID, boolean albumImages) {
		return getIntOrError("get_num_ordered_images", new String[] { orderID, flag(albumImages) });
	}

	/**
	 * @return the names of the ordered images, or null if the server refused
	 */
	public static ArrayList getOrderedImages(String orderID, boolean albumImages) throws IOException {
		return getAcceptedOrNull("get_ordered_images", new String[] { orderID, flag(albumImages) });
	}

	public static int getNumOrderedImageSizes(String orderID, String image, boolean albumImages)
			throws IOException {
		return getInt("get_num_ordered_image_sizes", new String[] { orderID, image, flag(albumImages) });
	}

	/**
	 * @param build the program's build, so the server can answer in a form it reads
	 * @return one entry per size, "size=qty=crop=modified=service...", or null if the server
	 *         refused
	 */
	public static ArrayList getOrderedImageSizes(String orderID, String image, boolean albumImages,
			String build) throws IOException {
		return getAcceptedOrNull("get_ordered_image_sizes", new String[] { orderID, image,
				flag(albumImages), build });
	}

	public static String getOrderLastName(String orderID) throws IOException {
		return getValue("get_order_last_name", new String[] { orderID });
	}

	/**
	 * @return the number of ordered albums, or -1 if it could not be fetched
	 */
	public static int getNumOrderedAlbums(String orderID) {
		return getIntOrError("get_num_ordered_albums", new String[] { orderID });
	}

	/**
	 * @return the IDs of the ordered albums
	 */
	public static ArrayList getOrderedAlbums(String orderID) throws IOException {
		return getAccepted("get_ordered_albums", new String[] { orderID });
	}

	/**
	 * @return the number of images in the ordered album, or -1 if it could not be fetched
	 */
	public static int getNumAlbumImages(String orderID, String albumID) {
		return getIntOrError("get_num_album_images", new String[] { orderID, albumID });
	}

	/**
	 * @return one entry per image, "name|*|sequence|*|service"
	 */
	public static ArrayList getAlbumImages(String orderID, String albumID) throws IOException {
		return getAccepted("get_album_images", new String[] { orderID, albumID });
	}

	public static void setOrderToProcessed(String orderID) throws IOException {
		send("set_order_processed", new String[] { orderID });
	}

	/**
	 * @return the status, then "labID=count" for each lab
	 */
	public static ArrayList omGetNumOutsideOrders(String catalogID, String id) throws IOException {
		return getServerResponse("om_get_num_outside_orders", new String[] { catalogID, id });
	}

	// ------------------------------------------------------------------ browser helpers

	/**
	 * @return the login page for the stored photographer; it has a query, so callers append
	 *         "&amp;redir=..."
	 */
	public static String getLoginPath() {
		return new StringBuffer(BASE_WEB_ADDRESS).append(LOGIN_PAGE)
				.append("uid=").append(encode(WebAlbumPreferences.getUserName()))
				.append("&pw=").append(encode(WebAlbumPreferences.getUserPassword())).toString();
	}

	/**
	 * @return the query's names and values, not decoded; a name without "=" has the value ""
	 */
	public static HashMap getQueryValues(String q) {
		HashMap map = new HashMap();
		if (q == null)
			return map;
		for (Iterator itr = queryStringToMap(q).entrySet().iterator(); itr.hasNext();) {
			Map.Entry me = (Map.Entry) itr.next();
			map.put(me.getKey(), me.getValue() == null ? "" : me.getValue());
		}
		return map;
	}

	/**
	 * @return the query's names and values in their order, not decoded; a name without "=" has
	 *         the value null
	 */
	public static Map queryStringToMap(String q) {
		Map map = new LinkedHashMap();
		if (q == null)
			return map;
		StringTokenizer tok = new StringTokenizer(q, "&");
		while (tok.hasMoreTokens()) {
			String pair = tok.nextToken();
			int idx = pair.indexOf('=');
			if (idx < 0)
				map.put(pair, null);
			else
				map.put(pair.substring(0, idx), pair.substring(idx + 1));
		}
		return map;
	}

	/**
	 * The reverse of queryStringToMap; nothing is encoded.
	 */
	public static String mapToQueryString(Map map) {
		StringBuffer sb = new StringBuffer();
		for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
			Map.Entry me = (Map.Entry) itr.next();
			if (sb.length() > 0)
				sb.append("&");
			sb.append(me.getKey());
			if (me.getValue() != null)
				sb.append("=").append(me.getValue());
		}
		return sb.toString();
	}

	/**
	 * @return the text URL-encoded in UTF-8; null gives ""
	 */
	public static String encode(String str) {
		if (str == null)
			return "";
		try {
			return URLEncoder.encode(str, ENCODING);
		}
		catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	/**
	 * Opens the address in the system's web browser.
	 */
	public static void openBrowser(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				Desktop.getDesktop().browse(new URI(url.trim()));
			else
				System.err.println("No web browser to open " + url);
		}
		catch (Exception e) {
			System.err.println("Unable to open " + url + ": " + e);
		}
	}
}
