package com.torberel.utils;

import com.torberel.client.ImageProject;
import com.torberel.client.JavaFuncs;
import com.torberel.client.Order;
import com.torberel.client.album.flush.CompositeUtils;
import com.torberel.core.xml.XmlQuickFix;

import com.twelvemonkeys.imageio.metadata.CompoundDirectory;
import com.twelvemonkeys.imageio.metadata.Directory;
import com.twelvemonkeys.imageio.metadata.Entry;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEG;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegment;
import com.twelvemonkeys.imageio.metadata.jpeg.JPEGSegmentUtil;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFReader;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The record of one image in a project: its identity and original file, its sizes and rotation,
 * its crop sets and events, and its low-res and thumbnail images.
 *
 * Files in the project folder, keyed by the id (by the name for a legacy image whose id is
 * "-1"): ImageData/<key>.xml (the data file), lowres/<key> and thumbs/<key> (JPEG images without
 * an extension). Projects older than the structure change (1.3) also keep crop-set/<key> (one
 * CropSet.toSaveToken() line per crop set), event/<key> (one event per line) and size/<key>
 * (the original's "width height").
 *
 * Sizes: getHighResOriginalSize() is the original as stored on disk; getHighResSize() is that
 * size turned by getImageRotation() (degrees, clockwise), which is what the low-res image shows
 * and what crop sets are relative to. A "rotate" event adds its value to the rotation.
 */
public class ImageData implements Cloneable, Comparable {

	/**
	 * EXIF keys that images can be sorted on. Sort type n (1..SORT_EXIF_LAST) sorts on
	 * EXIF_AVAILABLE[n-1]; type 0 sorts on the name.
	 */
	public static final String[] EXIF_AVAILABLE = {"DateTimeOriginal", "DateTime", "Make", "Model",
		"ExposureTime", "FNumber", "ISOSpeedRatings", "FocalLength"};

	public static final String[] EXIF_AVAILABLE_DISPLAY = {"Date Taken", "Date Modified", "Camera Make",
		"Camera Model", "Exposure Time", "F-Stop", "ISO Speed", "Focal Length"};

	public static final int SORT_EXIF_LAST = EXIF_AVAILABLE.length;

	/**
	 * The TIFF tag numbers of EXIF_AVAILABLE, in the same order. These keys are named by this
	 * table; other tags keep the reader's field name.
	 */
	private static final int[] EXIF_AVAILABLE_TAGS = {36867, 306, 271, 272, 33434, 33437, 34855, 37386};

	/**
	 * The EXIF_AVAILABLE keys whose sort value is a number (a Double); the others sort as text.
	 */
	private static final String[] EXIF_NUMERIC = {"ExposureTime", "FNumber", "ISOSpeedRatings", "FocalLength"};

	/**
	 * Event type whose value (degrees) is added to the image rotation.
	 */
	private static final String EVENT_ROTATE = "rotate";

	/**
	 * Separates the type from the value in an event string, e.g. "rotate:-90".
	 */
	private static final String EVENT_SEPARATOR = ":";

	private static final String DATA_ROOT = "image-data";
	private static final String TRASH = "trash";
	private static final String IMAGE_NAME = "image-name";
	private static final String IMAGE_ID = "image-id";
	private static final String IMAGE_ORIGINAL_FILE = "image-original-file";
	private static final String IMAGE_IMPORT_ID = "image-import-id";
	private static final String ORIGINAL_WIDTH = "image-original-width";
	private static final String ORIGINAL_HEIGHT = "image-original-height";
	private static final String WIDTH = "image-width";
	private static final String HEIGHT = "image-height";
	private static final String ROTATION = "image-rotation";
	private static final String EVENTS = "image-events";
	private static final String EVENT = "image-event";
	private static final String EXIF = "image-exif";
	private static final String EXIF_ENTRY = "exif";
	private static final String EXIF_KEY = "key";

	private static final String TEMPLATE_NAME = "TemplateImageName";
	private static final String TEMPLATE_WIDTH = "TemplateImageOrgWidth";
	private static final String TEMPLATE_HEIGHT = "TemplateImageOrgHeight";
	private static final String TEMPLATE_ROTATION = "TemplateImageRotation";

	/** The id of a legacy image that has none; such an image is keyed by its name. */
	private static final String NO_ID = "-1";

	/** The project the image belongs to. */
	public ImageProject iProj = null;

	/**
	 * Set by the import constructor when the quick preview's orientation disagrees with the
	 * original's, so the preview may be wrongly rotated until the importer has run.
	 */
	public boolean showRotMessage = false;

	private File projectDir = null;
	private String strID = NO_ID;
	private String strName = null;
	private File originalFile = null;
	private long importTimeStamp = 0;

	private Dimension highResOriginalSize = null;
	private Dimension highResSize = null;
	private double imageRotation = 0;

	private ArrayList cropSets = new ArrayList();
	private ArrayList events = new ArrayList();
	private HashMap exif = null;

	private boolean bTrash = false;
	private boolean bInAlbum = false;
	private boolean bCompositeImage = false;

	private SoftReference lowResRef = null;
	private SoftReference lowResBWRef = null;
	private SoftReference lowResSepiaRef = null;
	private SoftReference lowResDemoRef = null;
	private SoftReference lowResDemoBWRef = null;
	private SoftReference lowResDemoSepiaRef = null;
	private SoftReference thumbRef = null;

	/**
	 * Serialises writes of this image's files. The image itself is not used as the lock, since
	 * the importer holds it while the project saves.
	 */
	private final Object fileLock = new Object();

	private static long lastNewID = 0;

	// ****************************************************************
	// **                       CONSTRUCTORS                         **
	// ****************************************************************

	/**
	 * Reads an image from its data file root, or from a template ImageData element (one holding
	 * TemplateImageName), as high-res template rendering does.
	 */
	public ImageData(Element root, ImageProject p) throws IOException {
		iProj = p;
		projectDir = (p == null) ? null : p.getProjectDir();
		String templateName = XmlUtils.getNodeValue(root, TEMPLATE_NAME);
		try {
			if (templateName != null)
				readTemplate(root, templateName);
			else
				readDataRoot(root);
		}
		catch (NumberFormatException e) {
			IOException ioe = new IOException("MALFORMED IMAGE DATA: " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * A legacy image without an id, whose low-res and thumbnail files are named after it.
	 */
	public ImageData(File projectDir, String name, long importId, ImageProject p) throws IOException {
		this.iProj = p;
		this.projectDir = projectDir;
		this.strName = name;
		this.strID = NO_ID;
		this.importTimeStamp = importId;
		readLegacyFiles();
	}

	/**
	 * A legacy image named by its project.xml image-data entry, whose files are named after its
	 * id.
	 */
	public ImageData(File projectDir, String name, long importId, Node legacyNode, ImageProject p) throws IOException {
		this(projectDir, name, importId, name, legacyNode, p);
	}

	/**
	 * A legacy image whose preview is missing; the callers pass its name twice. Its files are
	 * named after the entry's id, or after the name when the entry has none.
	 */
	public ImageData(File projectDir, String name, long importId, String strFileName, Node legacyNode, ImageProject p) throws IOException {
		this.iProj = p;
		this.projectDir = projectDir;
		this.strName = name;
		this.importTimeStamp = importId;
		String id = null;
		if (legacyNode instanceof Element) {
			Element elem = (Element) legacyNode;
			id = XmlUtils.getNodeValue(elem, IMAGE_ID);
			String orig = XmlUtils.getNodeValue(elem, IMAGE_ORIGINAL_FILE);
			if (orig != null && orig.length() > 0)
				originalFile = new File(orig);
			readCropSetNodes(elem);
		}
		this.strID = (id == null || id.trim().length() == 0) ? NO_ID : id.trim();
		readLegacyFiles();
	}

	/**
	 * A new import: gets a new id, records the original and the import, reads the original's size
	 * and EXIF from its header, writes a quick thumbnail from the embedded preview when there is
	 * one, and writes the data file. The importer later writes the low-res image (updateImages).
	 */
	public ImageData(File projectDir, String newName, File original, long importId, ImageProject p) throws IOException {
		this.iProj = p;
		this.projectDir = projectDir;
		this.strName = newName;
		this.originalFile = original;
		this.importTimeStamp = importId;
		this.strID = createNewID(SystemPreferences.getImageDataDir(projectDir));
		highResOriginalSize = readHeaderSize(original);
		if (highResOriginalSize != null)
			highResSize = new Dimension(highResOriginalSize);
		exif = readExif(original);
		writeQuickPreview();
		saveData();
	}

	/**
	 * An image exported by Lightroom: the high-res file is the original; the low-res and
	 * thumbnail files are copied into the project. The project's save writes the data file.
	 */
	public ImageData(ImageProject p, long importTimeStamp, String name, File highRes, File lowRes, File thumb) throws IOException {
		this.iProj = p;
		this.projectDir = p.getProjectDir();
		this.strName = name;
		this.originalFile = highRes;
		this.importTimeStamp = importTimeStamp;
		this.strID = createNewID(SystemPreferences.getImageDataDir(projectDir));
		highResOriginalSize = readHeaderSize(highRes);
		if (highResOriginalSize != null)
			highResSize = new Dimension(highResOriginalSize);
		exif = readExif(highRes);
		synchronized (fileLock) {
			FileUtils.copyFile(lowRes, getLowResImageFile());
			FileUtils.copyFile(thumb, getThumbFile());
		}
	}

	/**
	 * A new id, unique in this run and among the project's data files: the current time in
	 * milliseconds, raised past the last id given and past existing data files.
	 */
	private static synchronized String createNewID(File dataDir) {
		long id = Math.max(System.currentTimeMillis(), lastNewID + 1);
		while (new File(dataDir, id + ".xml").exists())
			id++;
		lastNewID = id;
		return String.valueOf(id);
	}

	// ****************************************************************
	// **                     IDENTITY AND FILES                     **
	// ****************************************************************

	public String getID() {
		return strID;
	}

	public String getName() {
		return strName;
	}

	public String getImageNameNoSpeicalChars() {
		return FileUtils.replaceSpecialCharacters(strName, '_');
	}

	/**
	 * The name of this image's files: the id, or the name for a legacy image with no id.
	 */
	private String getFileKey() {
		return NO_ID.equals(strID) ? strName : strID;
	}

	public File getOriginalFile() {
		return originalFile;
	}

	public String getOriginalFileName() {
		return originalFile == null ? null : originalFile.getName();
	}

	public boolean originalFileExists() {
		return originalFile != null && originalFile.exists();
	}

	/**
	 * Sets the original file; the next save records it.
	 */
	public void setOriginalImage(File file) {
		originalFile = file;
	}

	public long getImportInstanceTimeStamp() {
		return importTimeStamp;
	}

	public File getDataFile() {
		return new File(SystemPreferences.getImageDataDir(projectDir), getFileKey() + ".xml");
	}

	public File getLowResImageFile() {
		return new File(SystemPreferences.getLowResDir(projectDir), getFileKey());
	}

	private File getThumbFile() {
		return new File(SystemPreferences.getThumbsDir(projectDir), getFileKey());
	}

	/**
	 * The legacy event file, one event per line (projects older than 1.3).
	 */
	public File getEventFile() {
		return new File(new File(projectDir, "event"), getFileKey());
	}

	/**
	 * The legacy size file holding the original's size (projects older than 1.3).
	 */
	private File getHighResSizeFile() {
		return new File(new File(projectDir, "size"), getFileKey());
	}

	private File getCropSetFile() {
		return new File(new File(projectDir, "crop-set"), getFileKey());
	}

	/**
	 * This image's own files in the project: data file, low-res, thumbnail, and the legacy
	 * crop-set, event and size files.
	 */
	public Object[] getFilesToDelete() {
		File[] files = {getDataFile(), getLowResImageFile(), getThumbFile(), getCropSetFile(),
				getEventFile(), getHighResSizeFile()};
		return files;
	}

	// ****************************************************************
	// **                      SIZES AND ROTATION                    **
	// ****************************************************************

	/**
	 * The size of the original as stored on disk.
	 */
	public Dimension getHighResOriginalSize() {
		ensureSizes();
		if (highResOriginalSize != null)
			return new Dimension(highResOriginalSize);
		return getRotatedSize(getHighResSize(), -imageRotation);
	}

	public void setHighResOriginalSize(Dimension dim) {
		highResOriginalSize = (dim == null) ? null : new Dimension(dim);
	}

	/**
	 * The size of the image as shown: the original size turned by the rotation.
	 */
	public Dimension getHighResSize() {
		ensureSizes();
		if (highResSize != null)
			return new Dimension(highResSize);
		BufferedImage low = getLowResImage();
		return (low == null) ? new Dimension(0, 0) : new Dimension(low.getWidth(), low.getHeight());
	}

	public void setHighResSize(Dimension dim) {
		highResSize = (dim == null) ? null : new Dimension(dim);
	}

	public double getImageRotation() {
		return imageRotation;
	}

	public double getAspectRatio() {
		Dimension dim = getHighResSize();
		if (dim.height == 0)
			return 1.0;
		return dim.getWidth() / dim.getHeight();
	}

	public Dimension getLowResDimension() {
		BufferedImage low = get(lowResRef);
		if (low != null)
			return new Dimension(low.getWidth(), low.getHeight());
		Dimension dim = getHighResSize();
		double scale = getScale(dim, SystemPreferences.getLowResSize());
		return new Dimension((int) Math.round(dim.width * scale), (int) Math.round(dim.height * scale));
	}

	/**
	 * The largest size of this image's shape that fits in the box.
	 */
	public Dimension getDimension(Dimension box) {
		return ImageUtils.fitImageDimension(getHighResSize(), box);
	}

	/**
	 * Reads the stored original size from the data file root. The displayed size follows it.
	 */
	public void loadHighResSize(Node dataRoot) throws IOException {
		if (!(dataRoot instanceof Element))
			return;
		Element root = (Element) dataRoot;
		try {
			Dimension dim = readSize(root, ORIGINAL_WIDTH, ORIGINAL_HEIGHT);
			if (dim != null)
				setStoredOriginalSize(dim);
		}
		catch (NumberFormatException e) {
			throw new IOException("MALFORMED IMAGE SIZE IN " + getDataFile().getName());
		}
	}

	/**
	 * Reads the stored original size from the legacy size file. When there is none, the current
	 * size is stored there.
	 */
	public void loadHighResSize() throws IOException {
		Dimension dim = readSizeFile(getHighResSizeFile());
		if (dim != null)
			setStoredOriginalSize(dim);
		else if (highResOriginalSize != null)
			writeSizeFile();
	}

	private void setStoredOriginalSize(Dimension dim) {
		highResOriginalSize = dim;
		highResSize = getRotatedSize(dim, imageRotation);
	}

	/**
	 * Fills in missing sizes from the original's header.
	 */
	private void ensureSizes() {
		if (highResOriginalSize == null && highResSize == null) {
			Dimension dim = readHeaderSize(originalFile);
			if (dim != null)
				setStoredOriginalSize(dim);
		}
		else if (highResSize == null)
			highResSize = getRotatedSize(highResOriginalSize, imageRotation);
	}

	private static Dimension readHeaderSize(File file) {
		if (file == null || !file.exists())
			return null;
		try {
			return JavaFuncs.getImageDimensions(file);
		}
		catch (RuntimeException e) {
			// an unreadable file: the importer reports it as corrupt
			System.err.println(" COULD NOT READ THE IMAGE SIZE OF " + file + " " + e);
			return null;
		}
	}

	/**
	 * The size of a w x h image turned by rot degrees.
	 */
	private static Dimension getRotatedSize(Dimension dim, double rot) {
		return ImageUtils.getRotatedImageDimensions(dim.width, dim.height, rot);
	}

	/**
	 * The angle in [0, 360).
	 */
	private static double normalizeRotation(double rot) {
		double r = rot % 360;
		return (r < 0) ? r + 360 : r;
	}

	// ****************************************************************
	// **                            IMAGES                          **
	// ****************************************************************

	/**
	 * The original, decoded as it is on disk (not rotated).
	 */
	public BufferedImage getOriginalImage() throws IOException {
		if (originalFile == null)
			throw new FileNotFoundException("No original file for image " + strName);
		try {
			return ImageUtils.getImage(originalFile);
		}
		catch (RuntimeException e) {
			IOException ioe = new IOException("Could not read " + originalFile + ": " + e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}
	}

	/**
	 * The full-size image as shown: the original turned by the rotation.
	 */
	public BufferedImage getImage() throws IOException {
		return rotateImage(toStandardType(getOriginalImage()), imageRotation);
	}

	public BufferedImage getLowResImage() {
		BufferedImage bi = get(lowResRef);
		if (bi == null) {
			bi = readImage(getLowResImageFile());
			// until the importer writes the low-res image, the thumbnail stands in for it
			if (bi == null)
				bi = readImage(getThumbFile());
			if (bi != null)
				lowResRef = new SoftReference(bi);
		}
		return bi;
	}

	public BufferedImage getLowResImageBW() {
		BufferedImage bi = get(lowResBWRef);
		if (bi == null) {
			BufferedImage low = getLowResImage();
			if (low == null)
				return null;
			bi = ImageUtils.toBlackAndWhite(low);
			lowResBWRef = new SoftReference(bi);
		}
		return bi;
	}

	public BufferedImage getLowResImageSepia() {
		BufferedImage bi = get(lowResSepiaRef);
		if (bi == null) {
			BufferedImage low = getLowResImage();
			if (low == null)
				return null;
			bi = ImageUtils.toSepia(low);
			lowResSepiaRef = new SoftReference(bi);
		}
		return bi;
	}

	/**
	 * The low-res image marked "Demo", shown while the product is not registered.
	 */
	public BufferedImage getLowResDemoImage() {
		BufferedImage bi = get(lowResDemoRef);
		if (bi == null) {
			bi = getDemoImage(getLowResImage());
			if (bi != null)
				lowResDemoRef = new SoftReference(bi);
		}
		return bi;
	}

	public BufferedImage getLowResDemoImageBW() {
		BufferedImage bi = get(lowResDemoBWRef);
		if (bi == null) {
			bi = getDemoImage(getLowResImageBW());
			if (bi != null)
				lowResDemoBWRef = new SoftReference(bi);
		}
		return bi;
	}

	public BufferedImage getLowResDemoImageSepia() {
		BufferedImage bi = get(lowResDemoSepiaRef);
		if (bi == null) {
			bi = getDemoImage(getLowResImageSepia());
			if (bi != null)
				lowResDemoSepiaRef = new SoftReference(bi);
		}
		return bi;
	}

	/**
	 * A marked copy; the image itself stays unmarked.
	 */
	private static BufferedImage getDemoImage(BufferedImage bi) {
		if (bi == null)
			return null;
		return ImageUtils.addDemoWatermark(copyToRGB(bi));
	}

	/**
	 * The thumbnail; the low-res image scaled down stands in while there is no thumbnail file.
	 */
	public BufferedImage getThumbImage() {
		BufferedImage bi = get(thumbRef);
		if (bi == null) {
			bi = readImage(getThumbFile());
			if (bi == null) {
				BufferedImage low = readImage(getLowResImageFile());
				if (low != null)
					bi = scaleDown(low, SystemPreferences.getThumbSize());
			}
			if (bi != null)
				thumbRef = new SoftReference(bi);
		}
		return bi;
	}

	public BufferedImage getCroppedLowResImage(CropSet cSet) {
		return cropImage(getLowResImage(), cSet);
	}

	public BufferedImage getCroppedThumbImage(CropSet cSet) {
		return cropImage(getThumbImage(), cSet);
	}

	public BufferedImage getCroppedHighResImage(CropSet cSet) throws IOException {
		return cropImage(getImage(), cSet);
	}

	/**
	 * Loads the low-res image into the cache.
	 */
	public void loadLowResImage() {
		getLowResImage();
	}

	/**
	 * Decodes the original, takes its size, and writes the low-res and thumbnail images. An
	 * original that cannot be decoded throws IOException("corrupt"); a missing one throws
	 * FileNotFoundException.
	 */
	public void updateImages() throws IOException {
		if (originalFile == null || !originalFile.exists())
			throw new FileNotFoundException("Original not found: " + originalFile);
		BufferedImage bi = null;
		try {
			bi = ImageUtils.getImage(originalFile);
		}
		catch (RuntimeException e) {
			System.err.println(" COULD NOT DECODE " + originalFile + " " + e);
			throw new IOException("corrupt");
		}
		if (bi == null || bi.getWidth() <= 0 || bi.getHeight() <= 0)
			throw new IOException("corrupt");
		highResOriginalSize = new Dimension(bi.getWidth(), bi.getHeight());
		highResSize = getRotatedSize(highResOriginalSize, imageRotation);
		writeLowResImages(bi);
	}

	/**
	 * Rewrites the low-res and thumbnail images from the given original (not rotated), e.g. after
	 * it was edited outside the program.
	 */
	public void updateLowResImages(BufferedImage original) throws IOException {
		writeLowResImages(original);
	}

	private void writeLowResImages(BufferedImage original) throws IOException {
		BufferedImage shown = rotateImage(toStandardType(original), imageRotation);
		BufferedImage low = scaleDown(shown, SystemPreferences.getLowResSize());
		BufferedImage thumb = scaleDown(low, SystemPreferences.getThumbSize());
		synchronized (fileLock) {
			ImageUtils.saveJPEG(low, getLowResImageFile(), (float) SystemPreferences.getLowResResolution());
			ImageUtils.saveJPEG(thumb, getThumbFile(), (float) SystemPreferences.getThumbResolution());
		}
		clearImageCache();
		lowResRef = new SoftReference(low);
		thumbRef = new SoftReference(thumb);
	}

	/**
	 * Writes the thumbnail from the preview embedded in the original, if there is one.
	 */
	private void writeQuickPreview() {
		BufferedImage preview = null;
		try {
			preview = ImageUtils.getEmbeddedThumb(originalFile);
		}
		catch (IOException e) {
			System.err.println(" NO EMBEDDED PREVIEW IN " + originalFile + " " + e);
		}
		catch (InterruptedException e) {
			System.err.println(" NO EMBEDDED PREVIEW IN " + originalFile + " " + e);
		}
		if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0)
			return;
		Dimension dim = highResOriginalSize;
		if (dim != null && dim.width != dim.height && preview.getWidth() != preview.getHeight()
				&& (dim.width > dim.height) != (preview.getWidth() > preview.getHeight()))
			showRotMessage = true;
		try {
			BufferedImage thumb = scaleDown(toStandardType(preview), SystemPreferences.getThumbSize());
			synchronized (fileLock) {
				ImageUtils.saveJPEG(thumb, getThumbFile(), (float) SystemPreferences.getThumbResolution());
			}
			thumbRef = new SoftReference(thumb);
		}
		catch (IOException e) {
			System.err.println(" COULD NOT WRITE THE PREVIEW OF " + originalFile + " " + e);
		}
	}

	private void clearImageCache() {
		lowResRef = null;
		lowResBWRef = null;
		lowResSepiaRef = null;
		lowResDemoRef = null;
		lowResDemoBWRef = null;
		lowResDemoSepiaRef = null;
		thumbRef = null;
	}

	private static BufferedImage get(SoftReference ref) {
		return (ref == null) ? null : (BufferedImage) ref.get();
	}

	private static BufferedImage readImage(File file) {
		if (file == null || !file.exists())
			return null;
		try {
			return ImageUtils.getImage(file);
		}
		catch (IOException e) {
			System.err.println(" COULD NOT READ " + file + " " + e);
		}
		catch (RuntimeException e) {
			System.err.println(" COULD NOT READ " + file + " " + e);
		}
		return null;
	}

	/**
	 * The scale that fits the longer side into size; never above 1.
	 */
	private static double getScale(Dimension dim, int size) {
		int longSide = Math.max(dim.width, dim.height);
		return (longSide <= size || longSide <= 0) ? 1.0 : (double) size / longSide;
	}

	private static BufferedImage scaleDown(BufferedImage bi, int size) {
		double scale = getScale(new Dimension(bi.getWidth(), bi.getHeight()), size);
		return (scale >= 1.0) ? bi : ImageUtils.scaleImageHQ(bi, scale);
	}

	/**
	 * Images of a type the scaling and JPEG helpers can't rebuild (custom, or with alpha) are
	 * redrawn as RGB.
	 */
	private static BufferedImage toStandardType(BufferedImage bi) {
		int type = bi.getType();
		if (type == BufferedImage.TYPE_INT_RGB || type == BufferedImage.TYPE_3BYTE_BGR
				|| type == BufferedImage.TYPE_BYTE_GRAY || type == BufferedImage.TYPE_INT_BGR)
			return bi;
		return copyToRGB(bi);
	}

	private static BufferedImage copyToRGB(BufferedImage bi) {
		BufferedImage copy = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = copy.createGraphics();
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();
		return copy;
	}

	/**
	 * Turns the image clockwise by rot degrees; quarter turns are exact.
	 */
	private static BufferedImage rotateImage(BufferedImage bi, double rot) {
		double r = normalizeRotation(rot);
		if (r == 0)
			return bi;
		if (r % 90 == 0) {
			for (int ct = 0; ct < (int) (r / 90); ct++)
				bi = ImageUtils.rotate(bi, true);
			return bi;
		}
		return ImageUtils.rotateImage(bi, (float) r);
	}

	/**
	 * The part of the image the crop set covers, with the crop set's rotation undone.
	 */
	private static BufferedImage cropImage(BufferedImage bi, CropSet cSet) {
		if (bi == null || cSet == null || cSet.getCropSetLocation() == null)
			return bi;
		Dimension dim = new Dimension(bi.getWidth(), bi.getHeight());
		Rectangle2D rect;
		if (cSet.isRotated()) {
			// the image is turned back by the crop's angle, as CropSet.getCropSetARImage does
			Rectangle2D rel = CropSet.getRotatedCrop(dim, cSet.getCropSetLocation(), cSet.getCropSetRotation());
			bi = ImageUtils.rotateImage(toStandardType(bi), (float) (-cSet.getCropSetRotation() * 100));
			rect = new Rectangle2D.Double(rel.getX() * bi.getWidth(), rel.getY() * bi.getHeight(),
					rel.getWidth() * bi.getWidth(), rel.getHeight() * bi.getHeight());
		}
		else
			rect = cSet.getCropSetRectangle(dim);
		int x = Math.max(0, (int) Math.round(rect.getX()));
		int y = Math.max(0, (int) Math.round(rect.getY()));
		x = Math.min(x, bi.getWidth() - 1);
		y = Math.min(y, bi.getHeight() - 1);
		int w = Math.max(1, Math.min((int) Math.round(rect.getWidth()), bi.getWidth() - x));
		int h = Math.max(1, Math.min((int) Math.round(rect.getHeight()), bi.getHeight() - y));
		return bi.getSubimage(x, y, w, h);
	}

	// ****************************************************************
	// **                          CROP SETS                         **
	// ****************************************************************

	/**
	 * The live list of crop sets.
	 */
	public ArrayList getCropSets() {
		return cropSets;
	}

	/**
	 * The crop sets of the order.
	 */
	public ArrayList getCropSets(Order o) {
		ArrayList list = new ArrayList();
		int orderNumber = getOrderNumber(o);
		synchronized (cropSets) {
			for (int ct = 0; ct < cropSets.size(); ct++) {
				CropSet cSet = (CropSet) cropSets.get(ct);
				if (cSet.getOrderFileNumber() == orderNumber)
					list.add(cSet);
			}
		}
		return list;
	}

	/**
	 * The crop sets of the order with the given parent (CropSet.PARENT_*).
	 */
	public ArrayList getCropSets(Order o, int parent) {
		ArrayList list = getCropSets(o);
		for (int ct = list.size() - 1; ct >= 0; ct--) {
			if (((CropSet) list.get(ct)).getParent() != parent)
				list.remove(ct);
		}
		return list;
	}

	/**
	 * The crop set with this id, or null.
	 */
	public CropSet getCropSet(Long id) {
		if (id == null)
			return null;
		synchronized (cropSets) {
			for (int ct = 0; ct < cropSets.size(); ct++) {
				CropSet cSet = (CropSet) cropSets.get(ct);
				if (cSet.getId() == id.longValue())
					return cSet;
			}
		}
		return null;
	}

	/**
	 * Adds the crop set and saves the crop sets.
	 */
	public void addCropSet(CropSet cSet) {
		addCropSet(cSet, true);
	}

	public void addCropSet(CropSet cSet, boolean save) {
		if (cSet == null)
			return;
		synchronized (cropSets) {
			if (!cropSets.contains(cSet))
				cropSets.add(cSet);
		}
		if (save)
			saveCropSets();
	}

	public void removeCropSet(CropSet cSet) {
		boolean removed;
		synchronized (cropSets) {
			removed = cropSets.remove(cSet);
		}
		if (removed)
			saveCropSets();
	}

	public void removeCropSet(Long id) {
		CropSet cSet = getCropSet(id);
		if (cSet != null)
			removeCropSet(cSet);
	}

	public void saveCropSets() {
		saveData();
	}

	/**
	 * A centred crop set of the default ratio (CropSet.DEFAULT_CROP_AR, turned to the image's
	 * orientation) for editing the order. It is not added to the image.
	 */
	public CropSet createDefaultCropSet(int orderNumber) {
		return createDefaultCropSet(orderNumber, CropSet.PARENT_EDIT_ORDER);
	}

	public CropSet createDefaultCropSet(int orderNumber, int parent) {
		return createDefaultCropSet(CropSet.DEFAULT_CROP_AR, parent, orderNumber, getAspectRatio() >= 1);
	}

	/**
	 * The largest centred crop set of ratio ar (long side over short side; 0 or less means the
	 * image's own ratio), horizontal or vertical. It is not added to the image.
	 */
	public CropSet createDefaultCropSet(double ar, int parent, int orderNumber, boolean horizontal) {
		Dimension dim = getHighResSize();
		if (ar <= 0)
			ar = getAspectRatio();
		int type = horizontal ? CropSet.HORIZONTAL : CropSet.VERTICAL;
		if (ar == 1.0)
			type = CropSet.SQUARE;
		double[] pane = {Math.max(1, dim.width), Math.max(1, dim.height)};
		CropSet cSet = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), type, parent, orderNumber);
		CropSet.resetCropSet(orientRatio(ar, type), CropSet.DEFAULT_CROP_SET_SIZE, pane, cSet, true);
		return cSet;
	}

	/**
	 * A crop set of ratio ar and relative size in the pane (null: the image's size). A type or
	 * ratio below 0 follows the pane's shape. It is not added to the image.
	 */
	public CropSet createCropSet(double[] dbImagePane, double ar, double size, int type, int parent, boolean center, int orderNumber) {
		if (dbImagePane == null) {
			Dimension dim = getHighResSize();
			dbImagePane = new double[] {Math.max(1, dim.width), Math.max(1, dim.height)};
		}
		if (ar <= 0)
			ar = dbImagePane[0] / dbImagePane[1];
		if (type < 0)
			type = (dbImagePane[0] >= dbImagePane[1]) ? CropSet.HORIZONTAL : CropSet.VERTICAL;
		CropSet cSet = new CropSet(new Rectangle2D.Double(0, 0, 1, 1), type, parent, orderNumber);
		CropSet.resetCropSet(orientRatio(ar, type), size, dbImagePane, cSet, center);
		return cSet;
	}

	/** As below, and added to the image: Projection Sales keys its quantities to it. */
	public CropSet createCropSet(CropSet base, double ar, boolean copyColour) {
		CropSet cSet;
		if (base == null)
			cSet = createCropSet(base, ar, copyColour, CropSet.PARENT_EDIT_ORDER, iProj == null ? CropSet.DEFAULT_ORDER_NUMBER : iProj.getCurrentOrderNumber());
		else
			cSet = createCropSet(base, ar, copyColour, base.getParent(), base.getOrderFileNumber());
		addCropSet(cSet);
		return cSet;
	}

	/**
	 * The largest crop set of ratio ar (width over height) inside base (null: the whole image),
	 * centred on it and turned like it; copyColour also takes its black-and-white and sepia
	 * flags. It is not added to the image.
	 */
	public CropSet createCropSet(CropSet base, double ar, boolean copyColour, int parent, int orderNumber) {
		Dimension dim = getHighResSize();
		double imgW = Math.max(1, dim.width);
		double imgH = Math.max(1, dim.height);
		Rectangle2D rect = (base == null || base.getCropSetLocation() == null)
			? new Rectangle2D.Double(0, 0, 1, 1) : base.getCropSetLocation();
		double bw = rect.getWidth() * imgW;
		double bh = rect.getHeight() * imgH;
		if (ar <= 0)
			ar = bw / bh;
		double w = bw, h = bh;
		if (bw / bh > ar)
			w = bh * ar;
		else
			h = bw / ar;
		double cx = rect.getX() + rect.getWidth() / 2;
		double cy = rect.getY() + rect.getHeight() / 2;
		Rectangle2D fit = new Rectangle2D.Double(cx - w / imgW / 2, cy - h / imgH / 2, w / imgW, h / imgH);
		int type = (ar > 1) ? CropSet.HORIZONTAL : (ar < 1 ? CropSet.VERTICAL : CropSet.SQUARE);
		CropSet cSet = new CropSet(fit, type, parent, orderNumber);
		if (base != null) {
			cSet.setCropSetRotation(base.getCropSetRotation());
			if (copyColour) {
				cSet.setIsBlackAndWhite(base.isBlackAndWhite());
				cSet.setIsSepia(base.isSepia());
			}
		}
		return cSet;
	}

	/**
	 * The ratio as resetCropSet expects it for the type: at least 1 for horizontal, at most 1 for
	 * vertical, 1 for square.
	 */
	private static double orientRatio(double ar, int type) {
		switch (type) {
			case CropSet.HORIZONTAL:
				return (ar < 1) ? 1 / ar : ar;
			case CropSet.VERTICAL:
				return (ar > 1) ? 1 / ar : ar;
			case CropSet.SQUARE:
				return 1.0;
			default:
				return ar;
		}
	}

	/**
	 * The order's default (edit-order) crop set; one is created and added when there is none.
	 */
	public CropSet getDefaultCropSet(Order o) {
		int orderNumber = getOrderNumber(o);
		ArrayList list = getCropSets(o, CropSet.PARENT_EDIT_ORDER);
		if (list.size() > 0)
			return (CropSet) list.get(0);
		CropSet cSet = createDefaultCropSet(orderNumber);
		addCropSet(cSet);
		return cSet;
	}

	/**
	 * The default crop set of the project's current order.
	 */
	public CropSet getDefaultOrderCropSet() {
		return getDefaultCropSet(iProj == null ? null : iProj.getOrder());
	}

	/**
	 * The first crop set, or null.
	 */
	public CropSet getFirstCropSet() {
		synchronized (cropSets) {
			return cropSets.isEmpty() ? null : (CropSet) cropSets.get(0);
		}
	}

	/**
	 * The first crop set of the order, or null.
	 */
	public CropSet getFirstCropSet(int orderNumber) {
		synchronized (cropSets) {
			for (int ct = 0; ct < cropSets.size(); ct++) {
				CropSet cSet = (CropSet) cropSets.get(ct);
				if (cSet.getOrderFileNumber() == orderNumber)
					return cSet;
			}
		}
		return null;
	}

	/**
	 * The order's number; without an order, the project's current order.
	 */
	private int getOrderNumber(Order o) {
		if (o != null)
			return o.getOrderNumber();
		return (iProj == null) ? CropSet.DEFAULT_ORDER_NUMBER : iProj.getCurrentOrderNumber();
	}

	private boolean hasCropSetParent(int parent) {
		synchronized (cropSets) {
			for (int ct = 0; ct < cropSets.size(); ct++) {
				if (((CropSet) cropSets.get(ct)).getParent() == parent)
					return true;
			}
		}
		return false;
	}

	// ****************************************************************
	// **               STATE, EVENTS, EXIF, COMPOSITES              **
	// ****************************************************************

	public boolean isTrash() {
		return bTrash;
	}

	public void setTrash(boolean trash) {
		bTrash = trash;
	}

	/**
	 * True while the image is in the album that is open.
	 */
	public boolean isInAlbulm() {
		return bInAlbum;
	}

	public void setInAlbum(boolean inAlbum) {
		bInAlbum = inAlbum;
	}

	/**
	 * True when an album page holds one of the image's crop sets.
	 */
	public boolean isInAnyAlbum() {
		return hasCropSetParent(CropSet.PARENT_ALBUM);
	}

	public boolean isUsedInComposite() {
		return hasCropSetParent(CropSet.PARENT_COMPOSITE);
	}

	public boolean isCompositeImage() {
		return bCompositeImage;
	}

	public void setIsCompositeImage(boolean composite) {
		bCompositeImage = composite;
	}

	/**
	 * The template.xml of the composite this image is, or null.
	 */
	public File getCompositeFile() {
		File dir = CompositeUtils.getCompositeTemplateDir(this, iProj);
		return (dir == null) ? null : new File(dir, "template.xml");
	}

	public Document getCompositeDoc() throws IOException, SAXException, ParserConfigurationException {
		File file = getCompositeFile();
		return (file == null) ? null : XmlUtils.getDocument(file);
	}

	/**
	 * Records an event as "type:value" and saves it. A "rotate" event adds its value (degrees) to
	 * the rotation.
	 */
	public void addEvent(String type, String value) {
		synchronized (events) {
			events.add(type + EVENT_SEPARATOR + value);
		}
		if (EVENT_ROTATE.equals(type))
			imageRotation = normalizeRotation(imageRotation + parseRotation(value));
		saveData();
	}

	/**
	 * The event strings, oldest first.
	 */
	public ArrayList getEvents() {
		synchronized (events) {
			return new ArrayList(events);
		}
	}

	private static double parseRotation(String value) {
		try {
			return Double.parseDouble(value.trim());
		}
		catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * The rotation the "rotate" events add up to.
	 */
	private double getEventRotation() {
		double rot = 0;
		synchronized (events) {
			for (int ct = 0; ct < events.size(); ct++) {
				String event = (String) events.get(ct);
				int index = event.indexOf(EVENT_SEPARATOR);
				if (index > 0 && EVENT_ROTATE.equals(event.substring(0, index)))
					rot += parseRotation(event.substring(index + 1));
			}
		}
		return normalizeRotation(rot);
	}

	/**
	 * EXIF tag name to value (Strings), read from the original when first asked.
	 */
	public HashMap getExif() {
		if (exif == null) {
			if (!originalFileExists())
				return new HashMap();
			exif = readExif(originalFile);
		}
		return exif;
	}

	/**
	 * The value to sort on for an EXIF key: a Double for the numeric keys, the text otherwise,
	 * null when the image lacks it.
	 */
	public Object getExif(String key) {
		String value = (String) getExif().get(key);
		if (value == null)
			return null;
		for (int ct = 0; ct < EXIF_NUMERIC.length; ct++) {
			if (EXIF_NUMERIC[ct].equals(key))
				return parseNumber(value);
		}
		return value;
	}

	/**
	 * "28/10" gives 2.8, "200" gives 200; anything else gives null.
	 */
	private static Double parseNumber(String value) {
		try {
			String str = value.trim();
			int index = str.indexOf('/');
			if (index > 0) {
				double den = Double.parseDouble(str.substring(index + 1).trim());
				return (den == 0) ? null : new Double(Double.parseDouble(str.substring(0, index).trim()) / den);
			}
			return new Double(str);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The EXIF entries of a JPEG (APP1 segment) or TIFF (first directory) file; empty when there
	 * are none or they can't be read.
	 */
	private static HashMap readExif(File file) {
		HashMap map = new HashMap();
		if (file == null || !file.exists())
			return map;
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(file);
			if (iis == null)
				return map;
			Directory dir = null;
			if (ImageUtils.isTIFF(file.getName()))
				dir = new TIFFReader().read(iis);
			else {
				List segments = JPEGSegmentUtil.readSegments(iis, JPEG.APP1, "Exif");
				if (!segments.isEmpty()) {
					InputStream data = ((JPEGSegment) segments.get(0)).data();
					data.read(); // the pad byte after the "Exif" identifier
					dir = new TIFFReader().read(new MemoryCacheImageInputStream(data));
				}
			}
			// only the first directory (the image's own, not the thumbnail's) is read
			if (dir instanceof CompoundDirectory && ((CompoundDirectory) dir).directoryCount() > 0)
				dir = ((CompoundDirectory) dir).getDirectory(0);
			if (dir != null)
				addExifEntries(dir, map);
		}
		catch (IOException e) {
			System.err.println(" COULD NOT READ THE EXIF OF " + file + " " + e);
		}
		catch (RuntimeException e) {
			System.err.println(" COULD NOT READ THE EXIF OF " + file + " " + e);
		}
		finally {
			if (iis != null) {
				try {
					iis.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	private static void addExifEntries(Directory dir, HashMap map) {
		Iterator itr = dir.iterator();
		while (itr.hasNext()) {
			Entry entry = (Entry) itr.next();
			Object value = entry.getValue();
			if (value instanceof Directory) {
				addExifEntries((Directory) value, map);
				continue;
			}
			String name = getExifName(entry);
			// binary blocks and long arrays (maker notes, strip offsets) are not shown
			if (name == null || value == null || value instanceof byte[]
					|| (value.getClass().isArray() && Array.getLength(value) > 4))
				continue;
			String str = cleanXmlText(entry.getValueAsString());
			if (str != null && str.length() > 0 && !map.containsKey(name))
				map.put(name, str);
		}
	}

	private static String getExifName(Entry entry) {
		Object id = entry.getIdentifier();
		if (id instanceof Integer) {
			for (int ct = 0; ct < EXIF_AVAILABLE_TAGS.length; ct++) {
				if (EXIF_AVAILABLE_TAGS[ct] == ((Integer) id).intValue())
					return EXIF_AVAILABLE[ct];
			}
		}
		return entry.getFieldName();
	}

	/**
	 * The text without characters XML can't hold, trimmed.
	 */
	private static String cleanXmlText(String str) {
		if (str == null)
			return null;
		StringBuffer buff = new StringBuffer();
		for (int ct = 0; ct < str.length(); ct++) {
			char c = str.charAt(ct);
			if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF && !Character.isSurrogate(c))
				buff.append(c);
			else if (c == '\t' || c == '\n' || c == '\r')
				buff.append(' ');
		}
		return buff.toString().trim();
	}

	// ****************************************************************
	// **                         PERSISTENCE                        **
	// ****************************************************************

	public void saveData() {
		saveData(bTrash);
	}

	/**
	 * Writes the data file (and, for projects older than 1.3, the legacy crop-set, event and size
	 * files). Failures are logged.
	 */
	public void saveData(boolean trash) {
		bTrash = trash;
		try {
			Document doc = toXml();
			synchronized (fileLock) {
				OutputStream out = new FileOutputStream(getDataFile());
				try {
					XmlQuickFix.saveDocument(doc, out);
				}
				finally {
					out.close();
				}
			}
			if (isOldProject())
				writeLegacyFiles();
		}
		catch (Exception e) {
			System.err.println(" COULD NOT SAVE THE DATA FILE OF IMAGE " + strName + " " + e);
			e.printStackTrace();
		}
	}

	private Document toXml() throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(DATA_ROOT);
		doc.appendChild(root);
		root.setAttribute(TRASH, String.valueOf(bTrash));
		root.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, strName));
		root.appendChild(XmlUtils.createNode(doc, IMAGE_ID, strID));
		root.appendChild(XmlUtils.createNode(doc, IMAGE_ORIGINAL_FILE, originalFile == null ? "" : originalFile.getAbsolutePath()));
		root.appendChild(XmlUtils.createNode(doc, IMAGE_IMPORT_ID, String.valueOf(importTimeStamp)));
		if (highResOriginalSize != null) {
			root.appendChild(XmlUtils.createNode(doc, ORIGINAL_WIDTH, String.valueOf(highResOriginalSize.width)));
			root.appendChild(XmlUtils.createNode(doc, ORIGINAL_HEIGHT, String.valueOf(highResOriginalSize.height)));
		}
		if (highResSize != null) {
			root.appendChild(XmlUtils.createNode(doc, WIDTH, String.valueOf(highResSize.width)));
			root.appendChild(XmlUtils.createNode(doc, HEIGHT, String.valueOf(highResSize.height)));
		}
		root.appendChild(XmlUtils.createNode(doc, ROTATION, String.valueOf(imageRotation)));
		Element eventsElem = doc.createElement(EVENTS);
		Iterator itr = getEvents().iterator();
		while (itr.hasNext())
			eventsElem.appendChild(XmlUtils.createNode(doc, EVENT, itr.next()));
		root.appendChild(eventsElem);
		HashMap exifMap = exif;
		if (exifMap != null) {
			Element exifElem = doc.createElement(EXIF);
			ArrayList keys = new ArrayList(exifMap.keySet());
			Collections.sort(keys);
			for (int ct = 0; ct < keys.size(); ct++) {
				Element entry = XmlUtils.createElement(doc, EXIF_ENTRY, exifMap.get(keys.get(ct)));
				entry.setAttribute(EXIF_KEY, (String) keys.get(ct));
				exifElem.appendChild(entry);
			}
			root.appendChild(exifElem);
		}
		ArrayList list;
		synchronized (cropSets) {
			list = new ArrayList(cropSets);
		}
		for (int ct = 0; ct < list.size(); ct++)
			root.appendChild(CropSet.createCropSetNode((CropSet) list.get(ct), doc));
		return doc;
	}

	private void readDataRoot(Element root) throws IOException {
		strName = XmlUtils.getNodeValue(root, IMAGE_NAME);
		String id = XmlUtils.getNodeValue(root, IMAGE_ID);
		strID = (id == null || id.trim().length() == 0) ? NO_ID : id.trim();
		if (strName == null)
			throw new IOException("IMAGE DATA WITHOUT A NAME");
		String orig = XmlUtils.getNodeValue(root, IMAGE_ORIGINAL_FILE);
		if (orig != null && orig.length() > 0)
			originalFile = new File(orig);
		String time = XmlUtils.getNodeValue(root, IMAGE_IMPORT_ID);
		importTimeStamp = (time == null) ? 0 : Long.parseLong(time.trim());
		bTrash = "true".equalsIgnoreCase(root.getAttribute(TRASH));

		NodeList nList = root.getElementsByTagName(EVENT);
		for (int ct = 0; ct < nList.getLength(); ct++) {
			String event = XmlUtils.getNodeValue((Element) nList.item(ct));
			if (event != null)
				events.add(event);
		}
		String rot = XmlUtils.getNodeValue(root, ROTATION);
		imageRotation = (rot == null) ? getEventRotation() : normalizeRotation(Double.parseDouble(rot.trim()));

		highResOriginalSize = readSize(root, ORIGINAL_WIDTH, ORIGINAL_HEIGHT);
		highResSize = readSize(root, WIDTH, HEIGHT);

		if (root.getElementsByTagName(EXIF).getLength() > 0) {
			exif = new HashMap();
			nList = root.getElementsByTagName(EXIF_ENTRY);
			for (int ct = 0; ct < nList.getLength(); ct++) {
				Element entry = (Element) nList.item(ct);
				String value = XmlUtils.getNodeValue(entry);
				if (value != null)
					exif.put(entry.getAttribute(EXIF_KEY), value);
			}
		}
		readCropSetNodes(root);
	}

	/**
	 * The size held in the two elements; null when either is missing.
	 */
	private static Dimension readSize(Element root, String widthTag, String heightTag) {
		String w = XmlUtils.getNodeValue(root, widthTag);
		String h = XmlUtils.getNodeValue(root, heightTag);
		return (w == null || h == null) ? null : new Dimension(Integer.parseInt(w.trim()), Integer.parseInt(h.trim()));
	}

	private void readCropSetNodes(Element root) {
		NodeList nList = root.getElementsByTagName(CropSet.TAG_CROP_SET);
		for (int ct = 0; ct < nList.getLength(); ct++) {
			try {
				CropSet cSet = CropSet.createCropSetFromNode(nList.item(ct));
				if (cSet != null && getCropSet(new Long(cSet.getId())) == null)
					cropSets.add(cSet);
			}
			catch (Exception e) {
				System.err.println(" COULD NOT READ A CROP SET OF IMAGE " + strName + " " + e);
			}
		}
	}

	/**
	 * Reads the template ImageData element that appendTemplateImageDataXML writes.
	 */
	private void readTemplate(Element root, String templateName) {
		strID = templateName;
		strName = templateName;
		String rot = XmlUtils.getNodeValue(root, TEMPLATE_ROTATION);
		imageRotation = (rot == null) ? 0 : normalizeRotation(Double.parseDouble(rot.trim()));
		Dimension dim = readSize(root, TEMPLATE_WIDTH, TEMPLATE_HEIGHT);
		if (dim != null)
			setStoredOriginalSize(dim);
		ImageData projectImage = (iProj == null) ? null : iProj.getImageData(templateName);
		if (projectImage != null)
			originalFile = projectImage.getOriginalFile();
	}

	/**
	 * Appends what the template constructor reads back: the id (TemplateImageName), the
	 * original's size and the rotation.
	 */
	public void appendTemplateImageDataXML(Document doc, Element elem) {
		Dimension dim = getHighResOriginalSize();
		elem.appendChild(XmlUtils.createNode(doc, TEMPLATE_NAME, getID()));
		elem.appendChild(XmlUtils.createNode(doc, TEMPLATE_WIDTH, String.valueOf(dim.width)));
		elem.appendChild(XmlUtils.createNode(doc, TEMPLATE_HEIGHT, String.valueOf(dim.height)));
		elem.appendChild(XmlUtils.createNode(doc, TEMPLATE_ROTATION, String.valueOf(getImageRotation())));
	}

	private boolean isOldProject() {
		return iProj != null && iProj.getProjectFileVersion() < ImageProject.PROJECT_FILE_STRUCTURE_CHANGE;
	}

	/**
	 * Reads the legacy crop-set, event and size files that exist.
	 */
	private void readLegacyFiles() throws IOException {
		ArrayList lines = readLines(getCropSetFile());
		for (int ct = 0; ct < lines.size(); ct++) {
			try {
				CropSet cSet = CropSet.createCropSetFromTokenString((String) lines.get(ct));
				if (getCropSet(new Long(cSet.getId())) == null)
					cropSets.add(cSet);
			}
			catch (Exception e) {
				System.err.println(" COULD NOT READ A CROP SET OF IMAGE " + strName + " " + e);
			}
		}
		events.addAll(readLines(getEventFile()));
		imageRotation = getEventRotation();
		Dimension dim = readSizeFile(getHighResSizeFile());
		if (dim != null)
			setStoredOriginalSize(dim);
	}

	/**
	 * The non-empty lines of the file; none when it doesn't exist.
	 */
	private static ArrayList readLines(File file) throws IOException {
		ArrayList lines = new ArrayList();
		if (!file.exists())
			return lines;
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			String line = br.readLine();
			while (line != null) {
				if (line.trim().length() > 0)
					lines.add(line.trim());
				line = br.readLine();
			}
		}
		finally {
			br.close();
		}
		return lines;
	}

	/**
	 * The first two whole numbers in the size file (width, height); null when it is missing or
	 * holds fewer.
	 */
	private static Dimension readSizeFile(File file) throws IOException {
		ArrayList lines = readLines(file);
		int[] vals = new int[2];
		int found = 0;
		for (int ct = 0; ct < lines.size() && found < 2; ct++) {
			String[] parts = ((String) lines.get(ct)).split("[^0-9]+");
			for (int x = 0; x < parts.length && found < 2; x++) {
				if (parts[x].length() > 0)
					vals[found++] = Integer.parseInt(parts[x]);
			}
		}
		return (found < 2) ? null : new Dimension(vals[0], vals[1]);
	}

	private void writeLegacyFiles() throws IOException {
		ArrayList lines = new ArrayList();
		synchronized (cropSets) {
			for (int ct = 0; ct < cropSets.size(); ct++) {
				CropSet cSet = (CropSet) cropSets.get(ct);
				if (cSet.getCropSetLocation() != null)
					lines.add(cSet.toSaveToken());
			}
		}
		synchronized (fileLock) {
			writeLines(new File(SystemPreferences.getCropSetDir(projectDir), getFileKey()), lines);
			writeLines(new File(SystemPreferences.getEventDir(projectDir), getFileKey()), getEvents());
		}
		if (highResOriginalSize != null)
			writeSizeFile();
	}

	private void writeSizeFile() throws IOException {
		ArrayList lines = new ArrayList();
		lines.add(highResOriginalSize.width + " " + highResOriginalSize.height);
		synchronized (fileLock) {
			writeLines(new File(SystemPreferences.getHighResSizeDir(projectDir), getFileKey()), lines);
		}
	}

	private static void writeLines(File file, List lines) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file));
		try {
			for (int ct = 0; ct < lines.size(); ct++) {
				bw.write(lines.get(ct).toString());
				bw.newLine();
			}
		}
		finally {
			bw.close();
		}
	}

	// ****************************************************************
	// **                        OBJECT METHODS                      **
	// ****************************************************************

	/**
	 * A shallow copy: it shares the crop set list and cached images with this image.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Orders images by name, as SystemUtils.CompareStrings orders names.
	 */
	public int compareTo(Object obj) {
		return new SystemUtils.CompareStrings().compare(getName(), ((ImageData) obj).getName());
	}

	public String toString() {
		return getName();
	}
}
