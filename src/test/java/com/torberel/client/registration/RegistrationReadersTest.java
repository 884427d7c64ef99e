/*
 * Checks that registration state comes back unchanged from its save file, product.xml, and from
 * the older text config layouts. The round-trip and start-up tests run inside TempHome, so each
 * one gets its own user.home and a fresh copy of Registration's static state. The reflection
 * helpers at the end reach Registration's private loader, data array and last-check time. startUp
 * answers the program's web requests from a local HTTP server and waits until the
 * registered-components query has been answered. The reader tests write files by hand and check
 * which lines register a product and which files are refused.
 */
package com.torberel.client.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegistrationReadersTest {

	/**
	 * Used as one day in milliseconds: the trial-day test adds it to System.currentTimeMillis()
	 * and expects whole days back.
	 */
	private static final long DAY = Registration.DemoTimeConversion;

	/**
	 * Gives each test a fresh folder, used both as a TempHome home and for files written by hand.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Registration saves product.xml; XmlReader gives back the same products, trial data,
	 * photographer and time of the last online check, and Registration loads the same state
	 * from it at the next start.
	 */
	@Test
	public void savedProductXmlLoadsBackTheSameState() throws Exception {
		// Runs SaveAndLoad by name in a new class loader with user.home set to this folder, so
		// Registration's static state starts from this home and does not reach other tests.
		TempHome.run(tmp.newFolder("home"), SaveAndLoad.class);
	}

	/**
	 * Created through TempHome's class loader by reflection, so it needs a public no-argument
	 * constructor; call returns null.
	 */
	public static class SaveAndLoad implements Callable {
		public Object call() throws Exception {
			// Loading first creates Registration's data array from this home's load file before
			// anything is registered.
			load();
			Registration.setPhotographerID("4321");
			// Digital Studio, Album Designer (needs the online check) and Image Aligner
			Registration.registerComponents(list("accept", "1", "14,1", "17,0"));
			// Captures the in-memory state right after registering, to compare with what the
			// second load rebuilds from disk.
			String saved = snapshot();

			XmlReader reader = new XmlReader();
			// Reads the saved file with a separate XmlReader, apart from Registration's own
			// loader.
			reader.read(Registration.getRegistrationSaveFile());
			RegistrationData[] data = data();
			// The reader must hold one entry per element of the data array, and entry i must match
			// element i.
			assertEquals(data.length, reader.getNumOfProducts());
			for (int i = 0; i < data.length; i++) {
				RegistrationData read = reader.getRegistrationData(i);
				assertEquals("registered " + i, data[i].m_productIsRegistered, read.m_productIsRegistered);
				assertEquals("connection " + i, data[i].m_connectionIsRequired, read.m_connectionIsRequired);
				// Trial data is compared only for unregistered products, as snapshot also leaves
				// it out for registered ones.
				if (!data[i].m_productIsRegistered)
					assertEquals("trial " + i, data[i].getProductData(), read.getProductData());
			}
			assertEquals("4321", reader.getPhotographerID());
			// The reader gives the last check as text, so the long field is compared through
			// String.valueOf.
			assertEquals(String.valueOf(lastVerificationTime()), reader.getRegisteredTime());

			// Clearing the ID before loading again means an equal snapshot proves the ID came back
			// from the file and not from memory.
			Registration.setPhotographerID("");
			load();
			assertEquals(saved, snapshot());
			assertTrue(Registration.isProductRegistered(ProductInfo.LP_ALBUM_DESIGNER));
			assertFalse(Registration.isProductRegistered(ProductInfo.LP_TEMPLATE_DESIGNER));
			// Template Designer was not registered, so after loading it still has the full
			// DemoPeriodTimeLimit.
			assertEquals(Registration.DemoPeriodTimeLimit, Registration.productDemoPeriod(ProductInfo.LP_TEMPLATE_DESIGNER));
			return null;
		}
	}

	/**
	 * At start-up the server's trial periods replace the local ones and are saved; registered
	 * products stay registered and the time of the last online check is kept while the licence
	 * server refuses.
	 */
	@Test
	public void startUpTrialUpdateKeepsRegistrationsAndLastCheck() throws Exception {
		TempHome.run(tmp.newFolder("home"), StartUpWithRecentCheck.class);
	}

	public static class StartUpWithRecentCheck implements Callable {
		public Object call() throws Exception {
			// Ten days ago lies inside the 30 days, so the refused licence check must not
			// unregister anything.
			long lastCheck = System.currentTimeMillis() - 10 * DAY;
			// startUp returns the reader of the file as it stood once the licence query had been
			// answered.
			XmlReader reader = startUp(lastCheck);
			RegistrationData albumDesigner = reader.getRegistrationData(1);
			assertTrue(albumDesigner.m_productIsRegistered);
			assertTrue(albumDesigner.m_connectionIsRequired);
			// Index 3 holds the period the server sent for key 14: its 1900000000 is saved as
			// 1900000000000, that is, times 1000.
			assertEquals("1900000000000", reader.getRegistrationData(3).getProductData());
			assertFalse(reader.getRegistrationData(3).m_productIsRegistered);
			// The refused check leaves the last-check time exactly as startUp set it.
			assertEquals(String.valueOf(lastCheck), reader.getRegisteredTime());
			return null;
		}
	}

	/**
	 * More than 30 days after the last online check, a refused check unregisters the products
	 * that need it and keeps the others.
	 */
	@Test
	public void startUpAfterThirtyDaysOfflineDropsProductsNeedingTheCheck() throws Exception {
		TempHome.run(tmp.newFolder("home"), StartUpWithOldCheck.class);
	}

	public static class StartUpWithOldCheck implements Callable {
		public Object call() throws Exception {
			// Forty days ago is past the 30-day limit.
			XmlReader reader = startUp(System.currentTimeMillis() - 40 * DAY);
			// The save that unregisters may land after startUp read the file, so the file is read
			// again every 100 ms for up to 10 seconds until product 1 is dropped.
			long end = System.currentTimeMillis() + 10000;
			while (reader.getRegistrationData(1).m_productIsRegistered && System.currentTimeMillis() < end) {
				Thread.sleep(100);
				try {
					reader.read(Registration.getRegistrationSaveFile());
				}
				catch (InvalidRegistrationException e) {
					// caught while being written; read again
				}
			}
			// Index 1 (Album Designer) needs the online check and is dropped; index 5 was
			// registered too and must stay registered.
			assertFalse(reader.getRegistrationData(1).m_productIsRegistered);
			assertTrue(reader.getRegistrationData(5).m_productIsRegistered);
			assertFalse(Registration.isProductRegistered(ProductInfo.LP_ALBUM_DESIGNER));
			return null;
		}
	}

	/**
	 * Registers Album Designer (needing the check) and Image Aligner with the given time of the
	 * last check, then starts up against a server that sends trial periods for products 9 and 14
	 * and refuses the licence check.
	 * 
	 * @return a reader of product.xml as saved when the licence check was asked
	 */
	static XmlReader startUp(long lastCheck) throws Exception {
		// Opened only after the licence reply has been written and closed, so awaiting it means
		// the check has its answer.
		final CountDownLatch asked = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which is read back below to build the web
		// services address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String query = ex.getRequestURI().getRawQuery();
				String reply = "refused";
				// Only the trial-period query gets XML; every other query, the licence check
				// included, gets "refused".
				if (query.startsWith("function=check_online_product_trial_periods")) {
					reply = "<RegistrationData><RegistrationInfo key=\"9\">1900000000</RegistrationInfo>"
							+ "<RegistrationInfo key=\"14\">1900000000</RegistrationInfo></RegistrationData>";
				}
				byte[] bytes = reply.getBytes("UTF-8");
				// The content length is the byte count of the UTF-8 reply, not the string length.
				ex.sendResponseHeaders(200, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
				// Counted down after the body is closed, so the reply has been fully sent when the
				// latch opens.
				if (query.startsWith("function=get_registered_components"))
					asked.countDown();
			}
		});
		server.start();
		try {
			// Builds the address from the port the server actually bound.
			TempHome.setWebServicesAddress("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			load();
			Registration.setPhotographerID("4321");
			Registration.registerComponents(list("accept", "14,1", "17,0"));
			// Overwrites the last-check time through reflection and saves, so
			// setupRegisteredComponents starts from a file carrying that time.
			setLastVerificationTime(lastCheck);
			Registration.saveRegistrationXmlData();

			// Starts the trial update and the licence check; the test waits on the latch rather
			// than on this call.
			Registration.setupRegisteredComponents(0);
			assertTrue("no licence check", asked.await(10, TimeUnit.SECONDS));
			XmlReader reader = new XmlReader();
			reader.read(Registration.getRegistrationSaveFile());
			return reader;
		}
		finally {
			// Stopping with no delay in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}

	/**
	 * The mark before a product's code is not checked; decoys are skipped; a main line with
	 * another product's code does not register the product.
	 */
	@Test
	public void xmlReaderIgnoresMarksAndDecoysButNotForeignCodes() throws Exception {
		// With complete set, every product gets a connection element.
		File file = writeProductXml(tmp.newFile("product.xml"), true);
		XmlReader reader = new XmlReader();
		reader.read(file);

		// Every product gets an entry even though the elements are shuffled and mixed with decoys.
		assertEquals(ProductInfo.getNumberOfProducts(), reader.getNumOfProducts());
		assertEquals("77", reader.getPhotographerID());
		assertEquals("123", reader.getRegisteredTime());
		// Index 1's main line starts with an arbitrary mark before its own code and data, yet it
		// registers and needs the check.
		assertTrue(reader.getRegistrationData(1).m_productIsRegistered);
		assertTrue(reader.getRegistrationData(1).m_connectionIsRequired);
		// Index 2's main line carries index 0's code, so it stays on trial, with its second line
		// as product data.
		assertFalse(reader.getRegistrationData(2).m_productIsRegistered);
		assertEquals("1900000000000", reader.getRegistrationData(2).getProductData());
		// From index 3 on, only trial main lines were written.
		for (int i = 3; i < ProductInfo.getNumberOfProducts(); i++)
			assertFalse(reader.getRegistrationData(i).m_productIsRegistered);
	}

	/**
	 * Files that cannot be read throw InvalidRegistrationException, which sends Registration down
	 * its own path for them.
	 */
	@Test
	public void unreadableFilesAreRefused() throws Exception {
		File broken = tmp.newFile("broken.xml");
		FileWriter w = new FileWriter(broken);
		// The root element is never closed, so the XML cannot be parsed.
		w.write("<product-information><version>5.2.x</version>");
		w.close();
		assertRefused(new XmlReader(), broken);
		// Without complete, product 3 has no connection element.
		assertRefused(new XmlReader(), writeProductXml(tmp.newFile("incomplete.xml"), false));
		assertRefused(new TextReader(new TextRegistrationFormatProvider()),
				writeLines(tmp.newFile("product510.config"), new String[] { "4.9.9", "77" }));
		assertRefused(new TextReader(new TextRegistrationFormatProvider()),
				writeLines(tmp.newFile("short.config"), new String[] { Registration.Version510, "77", "123" }));
	}

	/**
	 * Passes only if read throws InvalidRegistrationException; any other exception goes up and
	 * fails the test.
	 */
	private static void assertRefused(RegistrationReader reader, File file) {
		try {
			reader.read(file);
			// fail throws AssertionError, which the catch below does not take.
			fail("read " + file.getName());
		}
		catch (InvalidRegistrationException expected) {
		}
	}

	/**
	 * The older text files: 5.1.0 keeps the last check and connection lines, 5.0.0 neither.
	 */
	@Test
	public void textReaderReadsBothOlderLayouts() throws Exception {
		// 5.1.0 layout: version, photographer ID and last check, then three lines for each
		// product: main line, trial data and connection code.
		List lines = new ArrayList(Arrays.asList(new String[] { Registration.Version510, "77", "123" }));
		for (int i = 0; i < 6; i++) {
			ProductInfo p = ProductInfo.getByIndex(i);
			// Only product 5 is written as registered, with "ab" before its code and data; the
			// others get "::" and their demo text.
			lines.add(i == 5 ? "ab" + p.getProductCode() + p.getData() : "::" + p.getProductDemo());
			lines.add("1900000000000");
			lines.add(i == 5 ? Registration.LPConnectionRequiredCode : Registration.LPNoConnectionRequiredCode);
		}
		TextReader reader = new TextReader(new TextRegistrationFormatProvider());
		reader.read(writeLines(tmp.newFile("product510.config"), (String[]) lines.toArray(new String[0])));
		// The product count comes from the lines present: 6 here and 5 in the second file.
		assertEquals(6, reader.getNumOfProducts());
		assertEquals("77", reader.getPhotographerID());
		assertEquals("123", reader.getRegisteredTime());
		assertTrue(reader.getRegistrationData(5).m_productIsRegistered);
		assertTrue(reader.getRegistrationData(5).m_connectionIsRequired);
		assertFalse(reader.getRegistrationData(0).m_productIsRegistered);
		assertEquals("1900000000000", reader.getRegistrationData(0).getProductData());

		// 5.0.0 layout: version and photographer ID, then two lines for each product, with no
		// last-check or connection lines.
		lines = new ArrayList(Arrays.asList(new String[] { Registration.Version500, "78" }));
		for (int i = 0; i < 5; i++) {
			ProductInfo p = ProductInfo.getByIndex(i);
			lines.add(i == 0 ? "@@" + p.getProductCode() + p.getData() : "::" + p.getProductDemo());
			lines.add("1900000000000");
		}
		// The same reader is reused; the new count and ID show that nothing from the first file is
		// kept.
		reader.read(writeLines(tmp.newFile("product.config"), (String[]) lines.toArray(new String[0])));
		assertEquals(5, reader.getNumOfProducts());
		assertEquals("78", reader.getPhotographerID());
		// With no last-check line, getRegisteredTime gives null.
		assertEquals(null, reader.getRegisteredTime());
		assertTrue(reader.getRegistrationData(0).m_productIsRegistered);
		// With no connection line, a registered product does not need the check.
		assertFalse(reader.getRegistrationData(0).m_connectionIsRequired);
		assertFalse(reader.getRegistrationData(1).m_productIsRegistered);
	}

	/**
	 * Part of a day counts as a day, the trial ends at its expiry time, and text that is not a
	 * time counts as an ended trial.
	 */
	@Test
	public void trialDaysCountPartDaysAndEndAtExpiry() {
		// Each expiry is set half a day or an hour away from a day boundary, so the short time
		// before the constructors run does not change the counts.
		long now = System.currentTimeMillis();
		// The no-argument constructor starts with the full demo period.
		assertEquals(Registration.DemoPeriodTimeLimit, new RegistrationData().m_productDemoActualDays);
		// 1.5 days left rounds up to 2 days.
		assertEquals(2, new RegistrationData("14", String.valueOf(now + DAY + DAY / 2)).m_productDemoActualDays);
		// An hour past expiry (DAY / 24) gives 0, not a negative count.
		assertEquals(0, new RegistrationData("14", String.valueOf(now - DAY / 24)).m_productDemoActualDays);
		// "soon" is not a time, so only a count of at most zero is required.
		assertTrue(new RegistrationData("14", "soon").m_productDemoActualDays <= 0);
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Writes a product.xml by hand: Album Designer registered behind an arbitrary mark, Template
	 * Designer with Digital Studio's code, the rest on trial; shuffled with decoys.
	 */
	private static File writeProductXml(File file, boolean complete) throws Exception {
		// Builds a DOM and writes it with the default Transformer, so the file is well-formed even
		// though its content is made up.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("product-information");
		doc.appendChild(root);
		List elements = new ArrayList();
		// Header elements carry no "at" attribute; product lines get one from
		// XmlReader.generateAttributeValue(i), called separately for each line.
		elements.add(element(doc, "version", Registration.VersionXml, null));
		elements.add(element(doc, "photographer-id", "77", null));
		elements.add(element(doc, "verification", "123", null));
		for (int i = 0; i < ProductInfo.getNumberOfProducts(); i++) {
			ProductInfo p = ProductInfo.getByIndex(i);
			String main = "::" + p.getProductDemo();
			if (i == 1)
				main = "[B@1f2e3d" + p.getProductCode() + p.getData();
			if (i == 2)
				main = "@@" + ProductInfo.getByIndex(0).getProductCode() + ProductInfo.getByIndex(0).getData();
			String at = XmlReader.generateAttributeValue(i);
			elements.add(element(doc, "main-line", main, at));
			elements.add(element(doc, "second-line", "1900000000000", XmlReader.generateAttributeValue(i)));
			// With complete false, index 3 gets no connection element, and the reader must refuse
			// the file.
			if (complete || i != 3)
				elements.add(element(doc, "connection", i == 1 ? Registration.LPConnectionRequiredCode
						: Registration.LPNoConnectionRequiredCode, XmlReader.generateAttributeValue(i)));
			// One decoy element for each product, made by XmlReader itself.
			elements.add(XmlReader.getRandomElement(doc));
		}
		// Shuffling makes the test fail if the reader depends on where an element sits.
		Collections.shuffle(elements);
		for (int i = 0; i < elements.size(); i++)
			root.appendChild((Element) elements.get(i));
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		return file;
	}

	private static Element element(Document doc, String name, String value, String at) {
		Element e = doc.createElement(name);
		e.appendChild(doc.createTextNode(value));
		// Header elements pass null and so get no attribute.
		if (at != null)
			e.setAttribute("at", at);
		return e;
	}

	private static File writeLines(File file, String[] lines) throws IOException {
		FileWriter w = new FileWriter(file);
		for (int i = 0; i < lines.length; i++)
			w.write(lines[i] + "\n");
		w.close();
		return file;
	}

	/**
	 * Copies into a raw ArrayList, which can grow, unlike the list Arrays.asList returns.
	 */
	static ArrayList list(String... values) {
		return new ArrayList(Arrays.asList(values));
	}

	/**
	 * Loads the registration file as setupRegisteredComponents does, without its online check.
	 */
	static void load() throws Exception {
		// Calls the private static loadRegistrationData on Registration's load file; an exception
		// thrown inside arrives wrapped in InvocationTargetException.
		Method m = Registration.class.getDeclaredMethod("loadRegistrationData", File.class);
		m.setAccessible(true);
		m.invoke(null, Registration.getRegistrationLoadFile());
	}

	static RegistrationData[] data() throws Exception {
		// Returns Registration's own static array, not a copy, so later loads and registrations
		// show through it only if they replace it in place.
		Field f = Registration.class.getDeclaredField("m_registrationData");
		f.setAccessible(true);
		return (RegistrationData[]) f.get(null);
	}

	static long lastVerificationTime() throws Exception {
		// The field is static, so it is read with a null target.
		Field f = Registration.class.getDeclaredField("lastVerificationTime");
		f.setAccessible(true);
		return f.getLong(null);
	}

	static void setLastVerificationTime(long time) throws Exception {
		Field f = Registration.class.getDeclaredField("lastVerificationTime");
		f.setAccessible(true);
		f.setLong(null, time);
	}

	static String snapshot() throws Exception {
		// Photographer ID and last check, then for each product its registered and connection
		// flags, and for unregistered ones also the trial data and days left; e.g. "4321 <time> |
		// true,true | false,false,<data>,<days>".
		StringBuffer sb = new StringBuffer(Registration.getPhotographerID()).append(' ').append(lastVerificationTime());
		RegistrationData[] data = data();
		for (int i = 0; i < data.length; i++) {
			sb.append(" | ").append(data[i].m_productIsRegistered).append(',').append(data[i].m_connectionIsRequired);
			if (!data[i].m_productIsRegistered)
				sb.append(',').append(data[i].getProductData()).append(',').append(data[i].m_productDemoActualDays);
		}
		return sb.toString();
	}
}
