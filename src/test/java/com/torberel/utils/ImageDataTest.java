/*
 * Exercises ImageData against a real, empty ImageProject in a temporary folder. The tests import
 * generated JPEGs, save each image's XML data file and read it back, and build records from the
 * older per-folder layout and from template XML. They also read the EXIF tags used for sorting.
 * The helpers mirror the project's own call sequences for import and reopening, so each test
 * checks that what one path writes, the other reads back.
 */
package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torberel.client.ImageProject;
import com.torberel.client.group.ImageGroup;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The image record as the project uses it: import (ImageProject.importImage and the passive
 * importer), reopening a project (ImageProject.openProjectImages), the older project layout
 * (ImageProject.openProjectImagesOld), template image data and EXIF sorting. The project is an
 * empty one opened from a temporary folder; the images are generated JPEGs.
 */
public class ImageDataTest {

	/**
	 * Low-res and thumbnail widths are set in SystemPreferences before each test, and the size
	 * assertions compare against these values.
	 */
	private static final int LOW_RES_SIZE = 200;
	private static final int THUMB_SIZE = 50;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File projectDir;
	private ImageProject project;

	@Before
	public void openEmptyProject() throws Exception {
		SystemPreferences.setLowResSize(LOW_RES_SIZE);
		SystemPreferences.setThumbSize(THUMB_SIZE);
		projectDir = tmp.newFolder("project");
		// A minimal project.xml with no orders and a current order of 1; its lab id names no
		// installed lab.
		write(new File(projectDir, "project.xml"), "<lab-prints-project>"
				+ "<project-name>Test</project-name><project-id>1</project-id>"
				+ "<number-of-orders>0</number-of-orders><current-order-number>1</current-order-number>"
				+ "<lab-id>no-such-lab</lab-id><check-resolution>true</check-resolution>"
				+ "<project-file-version>1.3</project-file-version><pidcis>false</pidcis>"
				+ "</lab-prints-project>");
		project = new ImageProject(projectDir, null, null, true);
	}

	// ------------------------------------------------------------------ import

	@Test
	public void importWritesDataFileLowResAndThumbnail() throws Exception {
		File original = jpeg("IMG_0001.JPG", 400, 300);
		ImageData iData = importImage(original, "IMG_0001.JPG");

		// -1 is the id of records from the oldest, name-keyed layout, so a fresh import must get a
		// real id.
		assertFalse("-1".equals(iData.getID()));
		assertTrue(iData.getDataFile().exists());
		// The data file is ImageData/<id>.xml, and the low-res and thumbnail files are lowres/<id>
		// and thumbs/<id>, all under the project folder.
		assertEquals(new File(new File(projectDir, "ImageData"), iData.getID() + ".xml"), iData.getDataFile());

		BufferedImage lowRes = ImageIO.read(new File(new File(projectDir, "lowres"), iData.getID()));
		assertEquals(LOW_RES_SIZE, lowRes.getWidth());
		// Scaling 400 × 300 to a width of 200 keeps the 4:3 ratio: 300 × 200 / 400 = 150.
		assertEquals(150, lowRes.getHeight());
		BufferedImage thumb = ImageIO.read(new File(new File(projectDir, "thumbs"), iData.getID()));
		assertEquals(THUMB_SIZE, thumb.getWidth());
		assertEquals(new Dimension(400, 300), iData.getHighResOriginalSize());
		// The single crop set is the default one that importImage adds for the current order.
		assertEquals(1, iData.getCropSets(project.getOrder()).size());
	}

	@Test
	public void twoImportsGetDifferentIds() throws Exception {
		// Both records share import time 1 and draw the same picture, yet their ids must differ.
		ImageData a = new ImageData(projectDir, "A.JPG", jpeg("A.JPG", 40, 30), 1L, project);
		ImageData b = new ImageData(projectDir, "B.JPG", jpeg("B.JPG", 40, 30), 1L, project);
		assertFalse(a.getID().equals(b.getID()));
	}

	/**
	 * The importer trashes an image only when updateImages fails with the message "corrupt"; a
	 * missing original is an interrupted import, kept for another try.
	 */
	@Test
	public void undecodableOriginalIsCorruptButMissingOneIsNot() throws Exception {
		File bad = new File(tmp.getRoot(), "BAD.JPG");
		write(bad, "this is not an image");
		// The constructor writes the data file even though the original cannot be decoded; the
		// failure shows only in updateImages.
		ImageData iData = new ImageData(projectDir, "BAD.JPG", bad, 1L, project);
		assertTrue(iData.getDataFile().exists());
		try {
			iData.updateImages();
			fail("no error for an undecodable image");
		}
		catch (IOException e) {
			assertEquals("corrupt", e.getMessage());
		}

		// GONE.JPG is never written, so updateImages now fails on a missing file instead.
		iData.setOriginalImage(new File(tmp.getRoot(), "GONE.JPG"));
		try {
			iData.updateImages();
			fail("no error for a missing image");
		}
		catch (IOException e) {
			assertFalse("corrupt".equals(e.getMessage()));
		}
	}

	/**
	 * Sepia, as an album shows a sepia image, of an image with white in it: every grey level up to
	 * 255 has its sepia tone.
	 */
	@Test
	public void sepiaToneOfWhite() throws Exception {
		BufferedImage white = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		// Writes white straight into the raster's backing int array.
		Arrays.fill(((java.awt.image.DataBufferInt) white.getRaster().getDataBuffer()).getData(), 0xffffff);
		File original = new File(tmp.getRoot(), "WHITE.JPG");
		ImageIO.write(white, "jpg", original);
		// getRGB returns ARGB, so the expected value carries full alpha in its top byte.
		assertEquals(0xffdacbba, importImage(original, "WHITE.JPG").getLowResImageSepia().getRGB(20, 15));
	}

	// ------------------------------------------------------------------ reopening

	@Test
	public void reloadGivesBackIdNameSizeRotationAndCropSets() throws Exception {
		ImageData iData = importImage(jpeg("IMG_0002.JPG", 300, 200), "IMG_0002.JPG");
		// as RotateMismatchPanel records an original turned on disk
		iData.addEvent("rotate", "90");
		// Turned by 90 on disk, the original is 200 by 300 while the imported file stays 300 by
		// 200; a reload must keep the two sizes apart.
		iData.setHighResOriginalSize(new Dimension(200, 300));
		CropSet custom = iData.createCropSet(null, 1.5, 0.5, CropSet.HORIZONTAL, CropSet.PARENT_ALBUM, true, 1);
		custom.setCropSetRotation(0.05);
		iData.addCropSet(custom);
		// saveData(true) writes the record, now with the rotate event, the custom crop set and
		// both sizes, to the data file that reopen parses.
		iData.saveData(true);

		ImageData loaded = reopen(iData);

		assertEquals(iData.getID(), loaded.getID());
		assertEquals("IMG_0002.JPG", loaded.getName());
		assertEquals(iData.getOriginalFile(), loaded.getOriginalFile());
		assertEquals(new Dimension(300, 200), loaded.getHighResSize());
		assertEquals(new Dimension(200, 300), loaded.getHighResOriginalSize());
		// The rotate event of "90" comes back as an image rotation of 90 degrees.
		assertEquals(90.0, loaded.getImageRotation(), 0.0);
		assertEquals(iData.getEvents(), loaded.getEvents());
		assertSameCropSets(iData.getCropSets(), loaded.getCropSets());
		assertTrue(loaded.isInAnyAlbum());
		assertTrue(loaded.isTrash());
	}

	/**
	 * A template keeps the image's id, original size and rotation; high-res rendering rebuilds
	 * the image from them.
	 */
	@Test
	public void templateImageDataGivesBackTheImage() throws Exception {
		ImageData iData = importImage(jpeg("IMG_0004.JPG", 300, 200), "IMG_0004.JPG");
		iData.addEvent("rotate", "-90");
		iData.setHighResOriginalSize(new Dimension(200, 300));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element area = doc.createElement("ImageArea");
		Element imageNode = doc.createElement("ImageData");
		area.appendChild(imageNode);
		// The template XML goes inside an ImageData element, and the constructor below is given
		// its parent ImageArea element rather than that element.
		iData.appendTemplateImageDataXML(doc, imageNode);

		ImageData fromTemplate = new ImageData(area, project);
		assertEquals(iData.getID(), fromTemplate.getID());
		assertEquals(new Dimension(200, 300), fromTemplate.getHighResOriginalSize());
		// The high-res size of 300 by 200 follows from the 200 by 300 original turned by 270.
		assertEquals(new Dimension(300, 200), fromTemplate.getHighResSize());
		// A rotate event of -90 reads back as 270.
		assertEquals(270.0, fromTemplate.getImageRotation(), 0.0);
	}

	// ------------------------------------------------------------------ older layout

	@Test
	public void olderLayoutLoadsFromProjectEntryAndLegacyFiles() throws Exception {
		// The older layout keeps one file per record in each of the lowres, crop-set, event and
		// size folders, each named by the image id 1001.
		BufferedImage preview = image(160, 120);
		ImageIO.write(preview, "jpg", new File(dir("lowres"), "1001"));
		CropSet cSet = new CropSet(1234L, new Rectangle2D.Double(0.1, 0.2, 0.5, 0.4), CropSet.HORIZONTAL,
				CropSet.PARENT_EDIT_ORDER, 0.02, 1);
		// One crop set per line, in CropSet's save-token form.
		write(new File(dir("crop-set"), "1001"), cSet.toSaveToken() + "\n");
		write(new File(dir("event"), "1001"), "rotate:90\n");
		// The size file holds the original width and height, 2400 and 3200.
		write(new File(dir("size"), "1001"), "2400 3200\n");
		// The project entry gives the name, the id, the original path and import id 77, which
		// becomes the import timestamp.
		Element entry = parse("<image-data trash=\"false\"><image-name>OLD.JPG</image-name>"
				+ "<image-id>1001</image-id><image-original-file>/photos/OLD.JPG</image-original-file>"
				+ "<image-import-id>77</image-import-id></image-data>");

		// as ImageProject.openProjectImagesOld does when lowres/<id> exists
		ImageData iData = new ImageData(projectDir, "OLD.JPG", 77L, entry, project);
		iData.setOriginalImage(new File("/photos/OLD.JPG"));
		// saveData writes the new-layout data file, so the reload below checks that nothing read
		// from the legacy files is lost.
		iData.saveData();

		ImageData loaded = reopen(iData);
		// The same checks run on the record built from the legacy files and on the one read back
		// from its data file.
		for (ImageData d : new ImageData[] {iData, loaded}) {
			assertEquals("1001", d.getID());
			assertEquals("OLD.JPG", d.getName());
			assertEquals(77L, d.getImportInstanceTimeStamp());
			assertEquals(new Dimension(2400, 3200), d.getHighResOriginalSize());
			// A rotation of 90 turns the 2400 by 3200 original into a 3200 by 2400 high-res size.
			assertEquals(new Dimension(3200, 2400), d.getHighResSize());
			assertEquals(90.0, d.getImageRotation(), 0.0);
			assertEquals(1, d.getCropSets().size());
			assertSameCropSet(cSet, (CropSet) d.getCropSets().get(0));
			// The low-res image is the 160-wide preview written to lowres/1001.
			assertEquals(preview.getWidth(), d.getLowResImage().getWidth());
		}
	}

	/**
	 * Images of the oldest layout have no id; their files are named after the image and the
	 * project keys them by name.
	 */
	@Test
	public void imageWithoutIdIsKeyedByName() throws Exception {
		// Files of this layout are named after the image itself.
		ImageIO.write(image(160, 120), "jpg", new File(dir("lowres"), "OLDER.JPG"));
		write(new File(dir("size"), "OLDER.JPG"), "1600 1200\n");

		// With no project entry and no id, the constructor takes only the folder, the name, the
		// import time and the project.
		ImageData iData = new ImageData(projectDir, "OLDER.JPG", 5L, project);
		iData.saveData();

		assertEquals("-1", iData.getID());
		assertEquals(new File(new File(projectDir, "lowres"), "OLDER.JPG"), iData.getLowResImageFile());
		// With no rotate event, the high-res size is the size file's 1600 by 1200 as written.
		assertEquals(new Dimension(1600, 1200), iData.getHighResSize());
		ImageData loaded = reopen(iData);
		assertEquals("-1", loaded.getID());
		assertEquals("OLDER.JPG", loaded.getName());
		assertEquals(iData.getLowResImageFile(), loaded.getLowResImageFile());
	}

	// ------------------------------------------------------------------ EXIF

	@Test
	public void exifSortKeysComeFromTheOriginalAndSurviveReload() throws Exception {
		// F-numbers are stored as fractions: 80/10 gives f/8.0 and 28/10 gives f/2.8.
		ImageData wide = new ImageData(projectDir, "F8.JPG", jpegWithExif("F8.JPG", 80, 10), 1L, project);
		ImageData open = new ImageData(projectDir, "F28.JPG", jpegWithExif("F28.JPG", 28, 10), 1L, project);

		assertEquals("Canon", open.getExif().get("Make"));
		assertEquals("2004:05:06 10:11:12", open.getExif().get("DateTimeOriginal"));
		// getExif with a key returns the parsed value, a Double for the fractional FNumber, while
		// the map from getExif() gives the text tags.
		assertEquals(new Double(2.8), open.getExif("FNumber"));

		ImageData reopened = reopen(wide);
		// After a reload from the data file, FNumber still reads 8.0.
		assertEquals(new Double(8.0), reopened.getExif("FNumber"));

		ArrayList images = new ArrayList();
		// The f/8 image goes in first, so the sort has to move f/2.8 ahead of it.
		images.add(reopened);
		images.add(open);
		// CompareImages takes the EXIF key's position in EXIF_AVAILABLE, plus one, as its sort
		// choice.
		int fNumberSort = Arrays.asList(ImageData.EXIF_AVAILABLE).indexOf("FNumber") + 1;
		Collections.sort(images, new ImageGroup.CompareImages(fNumberSort, 0));
		assertSame(open, images.get(0));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * ImageProject.importImage's constructor call, then the steps of PassiveImageImporter.load.
	 */
	private ImageData importImage(File original, String name) throws Exception {
		ImageData iData = new ImageData(projectDir, name, original, System.currentTimeMillis(), project);
		assertTrue("the importer reads the data file back", iData.getDataFile().exists());
		iData.setOriginalImage(original);
		// The original size starts out equal to the high-res size the constructor read.
		iData.setHighResOriginalSize(iData.getHighResSize());
		// Makes the low-res and thumbnail files that the import test then reads.
		iData.updateImages();
		// The high-res size is read back from the root element of the data file that the steps
		// above wrote.
		iData.loadHighResSize(XmlUtils.getDocument(iData.getDataFile()).getDocumentElement());
		iData.addCropSet(iData.createDefaultCropSet(project.getCurrentOrderNumber()));
		return iData;
	}

	/**
	 * ImageProject.openProjectImages's reading of one data file.
	 */
	private ImageData reopen(ImageData iData) throws Exception {
		// Parses the data file and builds a new record from its root element, so the new record
		// shares only the project with the old one.
		return new ImageData(XmlUtils.getDocument(iData.getDataFile()).getDocumentElement(), project);
	}

	/**
	 * Compares the two lists pairwise in order, field by field.
	 */
	private static void assertSameCropSets(ArrayList expected, ArrayList actual) {
		assertEquals(expected.size(), actual.size());
		for (int ct = 0; ct < expected.size(); ct++)
			assertSameCropSet((CropSet) expected.get(ct), (CropSet) actual.get(ct));
	}

	private static void assertSameCropSet(CropSet expected, CropSet actual) {
		assertEquals(expected.getId(), actual.getId());
		assertEquals(expected.getCropSetLocation(), actual.getCropSetLocation());
		assertEquals(expected.getCropSetRotation(), actual.getCropSetRotation(), 0.0);
		assertEquals(expected.getCropType(), actual.getCropType());
		assertEquals(expected.getParent(), actual.getParent());
		assertEquals(expected.getOrderFileNumber(), actual.getOrderFileNumber());
	}

	private File dir(String name) {
		File dir = new File(projectDir, name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * The left half is orange and the right half stays black, so the picture is not one flat
	 * colour.
	 */
	private static BufferedImage image(int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();
		g2.setColor(java.awt.Color.ORANGE);
		g2.fillRect(0, 0, w / 2, h);
		g2.dispose();
		return bi;
	}

	private File jpeg(String name, int w, int h) throws IOException {
		File file = new File(tmp.getRoot(), name);
		// ImageIO.write returns false when no JPEG writer fits the image, and the assertion turns
		// that into a test failure.
		assertTrue(ImageIO.write(image(w, h), "jpg", file));
		return file;
	}

	/**
	 * A small JPEG whose APP1 segment holds Make, FNumber (num/den) and DateTimeOriginal.
	 */
	private File jpegWithExif(String name, int fNum, int fDen) throws IOException {
		// The TIFF body of the EXIF segment, little-endian ("II") with magic number 42. Every
		// offset below counts from its first byte, and its 102 bytes are exactly what the entries
		// and their values fill.
		ByteBuffer tiff = ByteBuffer.allocate(102).order(ByteOrder.LITTLE_ENDIAN);
		tiff.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		// Each IFD is a count, then 12-byte entries of tag, type, count and value or offset, then
		// a 4-byte next-IFD offset of 0; 8 + 2 + 2 × 12 + 4 = 38 puts the Make text right after
		// IFD0.
		tiff.putShort((short) 2);                                                  // IFD0 at 8
		tiff.putShort((short) 0x010F).putShort((short) 2).putInt(6).putInt(38);   // Make
		tiff.putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(44);   // EXIF IFD
		tiff.putInt(0);
		tiff.put("Canon\0".getBytes("US-ASCII"));                                  // at 38
		// Make's 6 bytes end at 44, where the EXIF IFD starts; its two entries end at 44 + 30 =
		// 74, where the FNumber fraction begins.
		tiff.putShort((short) 2);                                                  // EXIF IFD at 44
		tiff.putShort((short) 0x829D).putShort((short) 5).putInt(1).putInt(74);   // FNumber
		tiff.putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(82);  // DateTimeOriginal
		tiff.putInt(0);
		tiff.putInt(fNum).putInt(fDen);                                            // at 74
		// The 20-byte date string runs from 82 to 102, which is the buffer's capacity.
		tiff.put("2004:05:06 10:11:12\0".getBytes("US-ASCII"));                    // at 82

		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(image(40, 30), "jpg", jpg);
		byte[] plain = jpg.toByteArray();
		File file = new File(tmp.getRoot(), name);
		OutputStream out = new FileOutputStream(file);
		try {
			// The APP1 segment goes right after the 2-byte start-of-image marker, and the rest of
			// the encoded JPEG follows unchanged.
			out.write(plain, 0, 2);                                                // SOI
			// The segment length counts its own 2 bytes, the 6-byte Exif header and the TIFF body:
			// 2 + 6 + 102 = 110.
			int len = 2 + 6 + tiff.capacity();
			// Marker FF E1, then the length as two big-endian bytes.
			out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len});
			out.write("Exif\0\0".getBytes("US-ASCII"));
			out.write(tiff.array());
			out.write(plain, 2, plain.length - 2);
		}
		finally {
			out.close();
		}
		return file;
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/**
	 * FileWriter uses the platform's default charset, and the texts written here are plain ASCII.
	 */
	private static void write(File file, String text) throws IOException {
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(text);
		}
		finally {
			fw.close();
		}
	}
}
