package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.LabManager;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.client.album.AlbumFiling;
import com.torberel.client.album.AlbumMatPage;
import com.torberel.client.album.MatInformation;
import com.torberel.client.group.ImageGroup;
import com.torberel.client.registration.Registration;
import com.torberel.core.manage.order.MarketOrder;
import com.torberel.core.manage.order.MarketOrderList;
import com.torberel.core.manage.order.OrderManageConfigData;
import com.torberel.utils.EncryptionUtils;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.SystemPreferences;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.jdic.browser.WebBrowser;
import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * The program's own web API calls against the stand-in, with the preferences pointing them at it
 * through the proxy setting, the way the stand-in's start leaves them; the storefront uploads
 * from the started program.
 */
public class StorefrontStandInTest {

	@Rule
	public StandInHome standIn = new StandInHome();

	static final String EMAIL = "ann@studio.example";

	/** Signs up the way the account wizard does and returns the photographer ID. */
	static String signUp(String password) throws IOException {
		assertFalse(WebAlbumUtils.isExistingUser(EMAIL));
		String id = WebAlbumUtils.createPhotographerAccountNoEmail(false, "Ann", "Lee", EMAIL, "Lee Studio",
				"555 123 4567", "1 Main St", "Springfield", "NY", "10001", "");
		assertTrue(WebAlbumUtils.silentlyUpdatePhotographerPW(EMAIL, EncryptionUtils.md5Hash(password.getBytes())));
		return id;
	}

	/**
	 * Account wizard: a new account gets a photographer ID and is remembered, so the login finds
	 * it; a second sign-up with the same address and a wrong password are refused.
	 */
	@Test
	public void signUpThenLogIn() throws Exception {
		String id = signUp("secret1");
		assertTrue(id.matches("\\d+"));
		assertEquals("user_exists", WebAlbumUtils.createPhotographerAccountNoEmail(false, "A", "B", EMAIL,
				"S", "5551234567", "x", "y", "NY", "1", ""));

		assertTrue(WebAlbumUtils.isExistingUser(EMAIL));
		assertEquals(id, WebAlbumUtils.getUserID(EMAIL));
		assertEquals(EMAIL, WebAlbumUtils.getUserName(id));
		assertTrue(WebAlbumUtils.isLoginCorrect(id, EncryptionUtils.md5Hash("secret1".getBytes())));
		assertFalse(WebAlbumUtils.isLoginCorrect(id, EncryptionUtils.md5Hash("secret2".getBytes())));
		assertNull(WebAlbumUtils.getUserID("bob@studio.example"));
		assertTrue(standIn.data("accounts/" + id + ".properties").exists());
	}

	/**
	 * A storefront upload: the album's groups go up, the server asks for the images it lacks, and
	 * the uploaded images land in the stand-in's data folder; then they are no longer asked for.
	 */
	@Test
	public void storefrontUploadLandsInTheDataFolder() throws Exception {
		String id = signUp("secret1");
		String pw = EncryptionUtils.md5Hash("secret1".getBytes());
		assertTrue(WebAlbumUtils.isDemoAllowed(id));
		String event = WebAlbumUtils.createQuickEvent(id, pw, "Lee Wedding", "P1", "9901");
		assertFalse(WebAlbumUtils.isDemoAllowed(id));
		assertEquals("1", WebAlbumUtils.getNumberCurrentEvents(id));

		ImageGroup group = new ImageGroup("Vows", null) {
			public ArrayList getImageList() {
				return new ArrayList(Arrays.asList(new String[] { "IMG 1.jpg", "IMG_2.jpg" }));
			}
		};
		ArrayList needed = WebAlbumUtils.updateAlbum(event, new ArrayList(Collections.singletonList(group)));
		assertEquals(Arrays.asList("IMG 1.jpg", "IMG_2.jpg"), needed);
		assertEquals(Collections.singletonList("Vows"), WebAlbumUtils.getAlbumGroups(event));

		String url = WebAlbumUtils.getUploadURL(event, id, pw);
		BufferedImage bi = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		String[] kinds = { "zoom", "low_res", "thumb" };
		for (int i = 0; i < kinds.length; i++)
			WebAlbumUtils.uploadImage("IMG 1.jpg", bi, kinds[i], event, id, url);

		File zoom = standIn.data("events/" + event + "/images/zoom/IMG 1.jpg");
		assertEquals(60, ImageIO.read(zoom).getWidth());
		assertEquals(Collections.singletonList("IMG_2.jpg"),
				WebAlbumUtils.updateAlbum(event, new ArrayList(Collections.singletonList(group))));

		try {
			WebAlbumUtils.getUploadURL(event, id, "wrong");
			fail("an upload address for a wrong password");
		}
		catch (IOException expected) {
		}
	}

	/** The billing and shipping lines of an order file. */
	static final String ADDRESSES = "billing|first=Ann\nbilling|last=Lee\nbilling|address=1 Main St\nbilling|city=Springfield\n"
			+ "billing|state=NY\nbilling|zip=10001\nbilling|phone=5551234567\nbilling|email=ann@x.example\n"
			+ "shipping|first=Bo\nshipping|last=Lee\nshipping|address=2 Oak St\nshipping|city=Salem\n"
			+ "shipping|state=MA\nshipping|zip=01970\nshipping|phone=5559876543\n";

	/**
	 * A storefront order is the file in the stand-in's orders folder: its prints, albums and
	 * addresses are what the program downloads, and processing it marks the file.
	 */
	@Test
	public void orderDownloadReadsTheOrderFile() throws Exception {
		File order = standIn.data("orders/77.order");
		order.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(order);
		out.write(("event|1\nlast-name|Lee\n" + ADDRESSES
				+ "print|IMG 1.jpg|4x6=2=0=0\nprint|IMG 1.jpg|5x7=1=x:.1,y:.2,w:.5,h:.6=1=S1\n"
				+ "album-print|IMG_2.jpg|8x10=1=0=0\nalbum|A1|IMG_2.jpg|1\n").getBytes("UTF-8"));
		out.close();

		assertEquals(1, WebAlbumUtils.getNumOrderedImages("77", false));
		assertEquals(2, WebAlbumUtils.getNumOrderedImages("77", true));
		assertEquals(Arrays.asList("IMG 1.jpg", "IMG_2.jpg"), WebAlbumUtils.getOrderedImages("77", true));
		assertEquals(Arrays.asList("4x6=2=0=0", "5x7=1=x:.1,y:.2,w:.5,h:.6=1=S1"),
				WebAlbumUtils.getOrderedImageSizes("77", "IMG 1.jpg", false, "5.11.9"));
		assertEquals(2, WebAlbumUtils.getNumOrderedImageSizes("77", "IMG 1.jpg", false));
		ArrayList info = WebAlbumUtils.getOrderShippingAndBillingInfo("77");
		assertEquals("email=ann@x.example", info.get(7));
		assertEquals("first=Bo", info.get(8));
		assertEquals("Lee", WebAlbumUtils.getOrderLastName("77"));
		assertEquals(Collections.singletonList("A1"), WebAlbumUtils.getOrderedAlbums("77"));
		assertEquals(Collections.singletonList("IMG_2.jpg|*|1|*|"), WebAlbumUtils.getAlbumImages("77", "A1"));

		WebAlbumUtils.setOrderToProcessed("77");
		assertTrue(standIn.data("orders/77.processed").exists());
	}

	/**
	 * Order Management, switched on as Preferences does: a storefront order of the project's event
	 * appears in the order tree, is imported into the project and is marked processed online.
	 */
	@Test
	public void orderManagementImportsTheStorefrontOrder() throws Exception {
		StartedProgram program = startOnProject(new String[0]);
		try {
			buildStorefrontPreview(program);
			standIn.data("orders").mkdirs();
			Files.write(standIn.data("orders/9.order").toPath(),
					("event|1\n" + ADDRESSES + "print|IMG_0.jpg|4x6=2=0=0\n").getBytes("UTF-8"));
			ImageProject p = program.main.getProject();
			p.saveProject(); // on disk, as the program's image import leaves it
			while (p.isProjectSaving())
				Thread.sleep(50);
			SystemPreferences.setUserStudioName("Lee Studio");
			p.getLab().setPhotographerLabPW("labpw");
			OrderManageConfigData.setOMPref(OrderManageConfigData.ORDER_MANAGEMENT_ENABLED, "true");
			program.main.queryOrderManagementIfEnabled(true, true, true);

			MarketOrderList list = MarketOrderList.getOrderManageTool().getMarketOrderList();
			MarketOrder order = imported(list, "9");
			assertTrue(standIn.data("orders/9.processed").exists());
			assertEquals(order, list.getChild(list.getChild(list, 0), 0));
			assertEquals(2, order.getStudioProject().imageProject().getOrder("No. 9 Ann Lee").getTotalNumOrderedPrints());
		}
		finally {
			program.main.dropOrderManageTool();
			program.stop();
		}
	}

	/**
	 * Upload images to an event: the events page's link first posts the open project's groups,
	 * the page offers them, and the two chosen are uploaded into the event's folder.
	 */
	@Test
	public void uploadImagesOffersAndUploadsTheProjectGroups() throws Exception {
		StartedProgram program = startOnProject(new String[] { "Image Upload Complete" });
		try {
			String event = WebAlbumUtils.createQuickEvent(Registration.getPhotographerID(),
					WebAlbumPreferences.getUserPassword(), "Lee Wedding", "P1", "9901");
			manager(program.main).showStorefront1();
			WebBrowser browser = waitForPage(program.main, "Storefront events");
			Matcher link = Pattern.compile("href=\"([^\"]*id=24[^\"]*)\"").matcher(browser.getContent());
			assertTrue(link.find());
			String page = "";
			// the program takes the session from the events page once it has handled that page's load;
			// a link opened before then posts the groups to no session, so it is opened again
			for (int i = 0; i < 20 && page.indexOf("value=\"Vows\"") < 0; i++) {
				String before = browser.getContent();
				browser.setURL(new URL(link.group(1)));
				for (int k = 0; k < 600 && browser.getContent() == before; k++)
					Thread.sleep(100);
				page = browser.getContent();
			}
			assertTrue(page, page.indexOf("value=\"Vows\"") > 0 && page.indexOf("value=\"Party\"") > 0);
			browser.setURL(new URL(link.group(1) + "&start=1&groups=Vows&groups=Party&quality=good"));
			waitForDialog("Image Upload Complete");
			assertUploaded(event);
		}
		finally {
			program.stop();
		}
	}

	/**
	 * An upload at the better quality while an image's original is gone: the search for it ends
	 * cancelled, so the event is not marked complete.
	 */
	@Test
	public void cancelledSearchForAnOriginalLeavesTheEventIncomplete() throws Exception {
		StartedProgram program = startOnProject(new String[] { "Image Upload Cancelled" });
		try {
			ImageProject p = program.main.getProject();
			String event = WebAlbumUtils.createQuickEvent(Registration.getPhotographerID(),
					WebAlbumPreferences.getUserPassword(), "Lee Wedding", "P1", "9901");
			assertTrue(p.getImageData((String) p.getAllImageNames().iterator().next()).getOriginalFile().delete());
			ArrayList tracker = new ArrayList();
			new UploadStorefrontImages(p, "Vows|*|Party", event, Registration.getPhotographerID(), manager(program.main),
					tracker, UploadStorefrontImages.IMAGE_QUALITY_BETTER, UploadStorefrontImages.IMAGE_SHARPENING_OFF)
					.updateAlbum(false, false, false);
			waitForDialog("Image Upload Cancelled");
			for (int i = 0; i < 600 && !tracker.isEmpty(); i++)
				Thread.sleep(100);
			assertTrue(tracker.isEmpty());
			Properties e = new Properties();
			InputStream in = new FileInputStream(standIn.data("events/" + event + "/event.properties"));
			e.load(in);
			in.close();
			assertEquals("false", e.getProperty("upload-complete"));
		}
		finally {
			program.stop();
		}
	}

	/**
	 * Build Storefront Preview: the demo event gets the open project's images, uploaded before
	 * the success message shows.
	 */
	@Test
	public void storefrontPreviewUploadsTheProjectImages() throws Exception {
		StartedProgram program = startOnProject(new String[0]);
		try {
			buildStorefrontPreview(program);
			assertUploaded("1"); // the stand-in's first event
		}
		finally {
			program.stop();
		}
	}

	/** Build Storefront Preview, as its button does, until the upload is complete. */
	static void buildStorefrontPreview(StartedProgram program) throws InterruptedException {
		final WebAlbumManager manager = manager(program.main);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				manager.setupQuickStorefront();
			}
		});
		waitForDialog("Upload Complete!");
	}

	/**
	 * Album Review > Publish Album Design: the review gets the album's two page sides, each
	 * rendered and uploaded in the storefront's three sizes into the review's event folder.
	 */
	@Test
	public void publishingSendsTheAlbumPageSides() throws Exception {
		StartedProgram program = startOnProject(new String[] { "Publish Album Design" });
		try {
			final ImageMain main = program.main;
			final ImageProject p = main.getProject();
			File companies = SystemPreferences.getAlbumCompaniesProgramDirectory();
			FileUtils.copyDirectory(new File("stubs/standin/data/updates/updates/albums/PlainAlbums.zip/Plain Albums"),
					new File(companies, "Plain Albums"));
			new MatInformation(companies.getAbsolutePath());
			final Map prefs = new HashMap();
			String[] keys = { "AlbumID", "1", "AlbumNameID", "Lee Album", "AlbumCompanyID", "PlainAlbums", "AlbumDirectory",
					"Plain Albums", "AlbumSizeID", "PlainAlbums_Classic_S10x10", "inital_num_pages", "2" };
			for (int i = 0; i < keys.length; i += 2)
				prefs.put(keys[i], keys[i + 1]);
			prefs.put("OrderNumber", Integer.valueOf(p.getCurrentOrderNumber()));
			SwingUtilities.invokeAndWait(new Runnable() { // the New Album dialog's Finish
				public void run() {
					AlbumFiling.addAlbum("1", "Lee Album", p);
					AlbumFiling.saveAlbumPrefs(p, "Lee Album", prefs);
					main.getAlbumMain().startBuildAlbum(prefs, null);
					List pages = main.getAlbumMain().getBuildAlbum().getMatList();
					Iterator images = p.getAllImageNames().iterator();
					for (int i = 1; i <= 2; i++)
						((AlbumMatPage) pages.get(i)).setAlbumImageDropped(p.getImageData((String) images.next()),
								new Point(), null, null);
				}
			});
			assertTrue(press(main, "Album Review"));
			for (int i = 0; i < 600 && !press(main, "Publish Album Design"); i++)
				Thread.sleep(100);
			assertTrue(press(waitForDialog("Publish Album Design"), "OK"));
			for (int i = 0; i < 600 && p.getProjectPreferences().getAlbumReviews().isEmpty(); i++)
				Thread.sleep(100);
			String[] kinds = { "zoom", "low_res", "thumb" };
			for (int k = 0; k < kinds.length; k++)
				for (int i = 1; i <= 3; i++)
					assertEquals(kinds[k] + " " + i, i < 3, standIn.data("events/1/images/" + kinds[k] + "/page0" + i + ".jpg").exists());
			BufferedImage page = ImageIO.read(standIn.data("events/1/images/zoom/page01.jpg"));
			assertEquals(700, page.getWidth());
			assertTrue(ProjectImages.near(Color.red, page.getRGB(250, 150))); // the image in the page's opening
		}
		finally {
			program.stop();
		}
	}

	/** Presses the button of that text in the window, as a click does; false if there is none. */
	public static boolean press(Container c, String text) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof AbstractButton && text.equals(((AbstractButton) cs[i]).getText())) {
				final AbstractButton b = (AbstractButton) cs[i];
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return true;
			}
			if (cs[i] instanceof Container && press((Container) cs[i], text))
				return true;
		}
		return false;
	}

	/**
	 * A new account, logged in as the account wizard leaves it, and the program started on a
	 * project whose two images are in the groups Vows and Party, showing its Storefronts tab.
	 */
	static StartedProgram startOnProject(String[] keepTitles) throws Exception {
		return startOnProject(keepTitles, false);
	}

	/** The order of this ID once Order Management has imported it (waits up to a minute). */
	static MarketOrder imported(MarketOrderList list, String id) throws InterruptedException {
		MarketOrder order = null;
		for (int i = 0; i < 600 && (order == null || !order.getOrderImported()); i++, Thread.sleep(100))
			order = list.getOrderForId(id);
		return order;
	}

	/** The same on the stand-in's Miller's lab (lab 5, installed as Find Labs leaves it) if asked. */
	static StartedProgram startOnProject(String[] keepTitles, boolean millers) throws Exception {
		StartedProgram program = new StartedProgram(keepTitles);
		Registration.setPhotographerID(signUp("secret1"));
		WebAlbumPreferences.setUserName(EMAIL);
		WebAlbumPreferences.setUserPassword(EncryptionUtils.md5Hash("secret1".getBytes()));
		if (millers) {
			Files.copy(new File("stubs/standin/data/labs/5.zip/lab.xml").toPath(), new File(SystemPreferences.getLabLiteLabsDirectory(), "5.lab").toPath());
			LabManager.getInstance().resetAvailableLabs();
		}
		ImageProject p = ImageProject.createProject("Lee Wedding", millers ? LabManager.getInstance().getLabInfo("5") : TestLab.install());
		String[] groups = { "Vows", "Party" };
		for (int i = 0; i < groups.length; i++) {
			ImageData iData = ProjectImages.importImage(p.getProjectDir(), "IMG_" + i + ".jpg", Color.red);
			iData.iProj = p;
			p.addImage(iData);
			p.addGroup(groups[i]);
			p.getGroupObjectByName(groups[i]).addImage(iData);
		}
		program.open(p);
		final JTabbedPane tabs = (JTabbedPane) find(program.main, JTabbedPane.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				tabs.setSelectedIndex(tabs.indexOfTab("Storefronts"));
			}
		});
		return program;
	}

	private void assertUploaded(String event) {
		String[] kinds = { "zoom", "low_res", "thumb" };
		for (int i = 0; i < 2; i++)
			for (int k = 0; k < kinds.length; k++)
				assertTrue(kinds[k] + " " + i, standIn.data("events/" + event + "/images/" + kinds[k] + "/IMG_" + i + ".jpg").exists());
	}

	static Component find(Container c, Class type) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			Component found = type.isInstance(cs[i]) ? cs[i] : cs[i] instanceof Container ? find((Container) cs[i], type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The Storefronts tab's manager; each redraw of its page swaps a new scroll pane in, so for a
	 * moment the window holds none (waits up to a minute).
	 */
	static WebAlbumManager manager(Container c) throws InterruptedException {
		Component m = null;
		for (int i = 0; i < 600 && (m = find(c, WebAlbumManager.class)) == null; i++)
			Thread.sleep(100);
		return (WebAlbumManager) m;
	}

	/** Waits up to a minute for the storefront browser to show a page holding the text. */
	static WebBrowser waitForPage(Container c, String text) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			WebBrowser b = (WebBrowser) find(c, WebBrowser.class);
			if (b != null && b.getContent().indexOf(text) >= 0)
				return b;
			Thread.sleep(100);
		}
		throw new AssertionError("no page with " + text);
	}

	public static Dialog waitForDialog(String title) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Window[] w = Window.getWindows();
			for (int k = 0; k < w.length; k++)
				if (w[k] instanceof Dialog && w[k].isShowing() && title.equals(((Dialog) w[k]).getTitle()))
					return (Dialog) w[k];
			Thread.sleep(100);
		}
		fail("no window " + title);
		return null;
	}
}
