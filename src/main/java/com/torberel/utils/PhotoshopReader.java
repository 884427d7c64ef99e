package com.torberel.utils;

import com.torberel.client.ImageMain;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.FrameLayer;
import com.torberel.client.album.flush.ImageFrame;
import com.torberel.client.album.flush.TemplateDesigner;
import com.torberel.client.album.flush.TiffReader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports the layers of a Photoshop file into the template designer, the layered twin of
 * album.flush.TiffReader: each visible raster layer, bottom first, is written by TiffReader's
 * processPSDImageLayer as HR_ (TIFF, no alpha), LR_ (JPEG) and, with alpha, HR_..._mask files and
 * added as a frame layer at its place on the PSD canvas, fitted to the designer's canvas. A file without layers imports its merged
 * image as one layer. The PSD is read by the TwelveMonkeys imageio-psd plug-in.
 */
public class PhotoshopReader extends TiffReader {

	private static final String PSD_METADATA_FORMAT = "com_twelvemonkeys_imageio_psd_image_1.0";
	/** Layer record flag bit set when the layer is hidden. */
	private static final int FLAG_HIDDEN = 0x02;

	private File file = null;
	private TemplateDesigner templateDesigner = null;
	private double scaleSize = 0;
	private int psdWidth = 0;
	private int psdHeight = 0;

	/**
	 * A raster layer to import: its image index in the reader, its bounds on the PSD canvas and
	 * its opacity (0-1).
	 */
	static class PsdLayer {
		int imageIndex;
		Rectangle bounds;
		float opacity;
	}

	public PhotoshopReader(File file, TemplateDesigner designer) throws IOException {
		super(file, designer);
		this.file = file;
		this.templateDesigner = designer;
	}

	/**
	 * Reads the layers one at a time, so only one layer image is held at once.
	 */
	public void read() throws Exception {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		if (in == null)
			throw new IOException("Cannot open " + file);
		ImageReader reader = null;
		try {
			reader = getPSDReader(in);
			List layers = getLayers(reader);
			setLayerScaleSize();
			for (int i = 0; i < layers.size(); i++) {
				PsdLayer layer = (PsdLayer) layers.get(i);
				BufferedImage bi = toLayerImage(reader.read(layer.imageIndex));
				File f = processPSDImageLayer(bi);
				bi.flush();
				addFrameLayer(f, layer);
			}
		} finally {
			if (reader != null)
				reader.dispose();
			in.close();
		}
	}

	/**
	 * The layer image as TiffReader.ImageType, a type TiffReader's scaling takes (16-bit layers come
	 * as TYPE_CUSTOM). A layer without a transparency channel (Photoshop's background, or any
	 * opaque layer) comes from the plug-in with alpha 0 throughout; it is opaque.
	 */
	static BufferedImage toLayerImage(BufferedImage bi) {
		WritableRaster alpha = bi.getAlphaRaster();
		boolean clear = alpha != null;
		int[] row = clear ? new int[alpha.getWidth()] : null;
		for (int y = 0; clear && y < alpha.getHeight(); y++) {
			row = alpha.getSamples(0, y, row.length, 1, 0, row);
			for (int x = 0; clear && x < row.length; x++)
				clear = row[x] == 0;
		}
		if (clear) {
			Arrays.fill(row, (1 << alpha.getSampleModel().getSampleSize(0)) - 1);
			for (int y = 0; y < alpha.getHeight(); y++)
				alpha.setSamples(0, y, row.length, 1, 0, row);
		}
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), ImageType);
		out.createGraphics().drawImage(bi, 0, 0, null);
		bi.flush();
		return out;
	}

	/**
	 * A PSD reader on the stream; sets the PSD canvas size.
	 */
	ImageReader getPSDReader(ImageInputStream in) throws IOException {
		Iterator readers = ImageIO.getImageReadersByFormatName("psd");
		if (!readers.hasNext())
			throw new IOException("No Photoshop (PSD) reader is installed");
		ImageReader reader = (ImageReader) readers.next();
		reader.setInput(in);
		psdWidth = reader.getWidth(0);
		psdHeight = reader.getHeight(0);
		return reader;
	}

	/**
	 * The visible, non-empty layers, bottom first. Image 0 is the merged image and image i the
	 * layer record i-1; with no layer records the merged image is the one layer.
	 */
	List getLayers(ImageReader reader) throws IOException {
		List layers = new ArrayList();
		int count = reader.getNumImages(true);
		if (count > 1) {
			IIOMetadata metadata = reader.getImageMetadata(0);
			Node tree = metadata.getAsTree(PSD_METADATA_FORMAT);
			NodeList infos = ((Element) tree).getElementsByTagName("LayerInfo");
			for (int i = 0; i < infos.getLength() && i + 1 < count; i++) {
				Element info = (Element) infos.item(i);
				int top = Integer.parseInt(info.getAttribute("top"));
				int left = Integer.parseInt(info.getAttribute("left"));
				int bottom = Integer.parseInt(info.getAttribute("bottom"));
				int right = Integer.parseInt(info.getAttribute("right"));
				int flags = Integer.parseInt(info.getAttribute("flags"));
				// group markers have no pixels; hidden layers stay out, as in Photoshop's view
				if (right <= left || bottom <= top || (flags & FLAG_HIDDEN) != 0)
					continue;
				PsdLayer layer = new PsdLayer();
				layer.imageIndex = i + 1;
				layer.bounds = new Rectangle(left, top, right - left, bottom - top);
				layer.opacity = Integer.parseInt(info.getAttribute("opacity")) / 255f;
				layers.add(layer);
			}
		} else {
			PsdLayer layer = new PsdLayer();
			layer.imageIndex = 0;
			layer.bounds = new Rectangle(0, 0, psdWidth, psdHeight);
			layer.opacity = 1f;
			layers.add(layer);
		}
		return layers;
	}

	/**
	 * Fit scale of the PSD canvas into the designer's canvas, as in TiffReader.
	 */
	private void setLayerScaleSize() {
		Dimension canvasDim = templateDesigner.getDigitalCanvas().getSize();
		double dbCAR = canvasDim.getWidth() / canvasDim.getHeight();
		double dbIAR = (double) psdWidth / (double) psdHeight;

		if (dbCAR < dbIAR) {
			scaleSize = canvasDim.getWidth() / (double) psdWidth;
		} else {
			scaleSize = canvasDim.getHeight() / (double) psdHeight;
		}
	}

	private void addFrameLayer(File file, PsdLayer layer) {
		DigitalCanvas canvas = templateDesigner.getDigitalCanvas();
		Dimension cDim = canvas.getSize();
		double x = layer.bounds.getX() * scaleSize;
		double y = layer.bounds.getY() * scaleSize;
		double w = layer.bounds.getWidth() * scaleSize;
		double h = layer.bounds.getHeight() * scaleSize;
		// Stored as fractions of the canvas size.
		Rectangle2D rect = new Rectangle2D.Double(x / cDim.getWidth(), y / cDim.getHeight(), w / cDim.getWidth(), h / cDim.getHeight());
		FrameLayer fLayer = new FrameLayer(canvas, canvas.getNextLayerSequenceNum(), rect, ImageMain.mainImageMain.getProject(), Color.white);
		if (layer.opacity < 1f)
			fLayer.setOpacity(layer.opacity);
		rect = new Rectangle2D.Double(0.0, 0.0, 1.0, 1.0);
		ImageFrame iFrame = new ImageFrame(rect, rect, fLayer, null, null, ImageMain.mainImageMain.getProject(), file,
				new Dimension(layer.bounds.width, layer.bounds.height));
		File hrm = new File(file.getParentFile(), new StringBuffer("HR_").append(file.getName()).append("_mask").toString());
		if (hrm.exists())
			iFrame.setImageMaskFile(hrm);
		fLayer.addImageArea(iFrame);
		canvas.addLayer(fLayer);
	}
}
