package com.torberel.client.webalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.client.group.ImageGroup;
import com.torberel.utils.EncryptionUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;

import standin.StandInHome;

/**
 * The program's own web API calls against the stand-in, with the preferences pointing them at it
 * through the proxy setting, the way the stand-in's start leaves them.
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

	/**
	 * A storefront order is the file in the stand-in's orders folder: its prints, albums and
	 * addresses are what the program downloads, and processing it marks the file.
	 */
	@Test
	public void orderDownloadReadsTheOrderFile() throws Exception {
		File order = standIn.data("orders/77.order");
		order.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(order);
		out.write(("event|1\nlast-name|Lee\n"
				+ "billing|first=Ann\nbilling|last=Lee\nbilling|address=1 Main St\nbilling|city=Springfield\n"
				+ "billing|state=NY\nbilling|zip=10001\nbilling|phone=5551234567\nbilling|email=ann@x.example\n"
				+ "shipping|first=Bo\nshipping|last=Lee\nshipping|address=2 Oak St\nshipping|city=Salem\n"
				+ "shipping|state=MA\nshipping|zip=01970\nshipping|phone=5559876543\n"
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
}
