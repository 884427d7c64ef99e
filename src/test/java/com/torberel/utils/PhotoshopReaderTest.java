/*
 * Builds small Photoshop files byte by byte and checks how PhotoshopReader turns them into layers:
 * which layer records it keeps, their bounds and image indices, and the pixels read back. The last
 * two tests start the whole program and import a PSD into a new designer canvas. They then check
 * the resulting frame layers and the saved template.xml.
 */
package com.torberel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torberel.client.ImageProject;
import com.torberel.client.ProjectImages;
import com.torberel.client.StartedProgram;
import com.torberel.client.TestLab;
import com.torberel.client.album.flush.DigitalCanvas;
import com.torberel.client.album.flush.ImageFrame;
import com.torberel.client.album.flush.Layer;
import com.torberel.client.album.flush.TemplateDesigner;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Importing a Photoshop file into the designer: which layers become frame layers, where, and
 * with which pixels.
 */
public class PhotoshopReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes an 8-bit file in which every layer has a transparency channel.
	 */
	private File writePsd(String name, int w, int h, int[][] rects, int[] argb, int[] flags) throws IOException {
		return writePsd(name, 1, true, w, h, rects, argb, flags);
	}

	/**
	 * Writes an RGB PSD of 8 or 16 bits (depth 1 or 2 bytes) with a white merged image and one
	 * single-colour layer per entry: rect {left, top, width, height}, colour ARGB, flags (2 =
	 * hidden). Without alpha the layers have no transparency channel. Channel data is raw.
	 */
	private File writePsd(String name, int depth, boolean alpha, int w, int h, int[][] rects, int[] argb, int[] flags)
			throws IOException {
		File f = new File(tmp.getRoot(), name);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
		// File header: the signature, version 1, six reserved bytes, 3 channels, the height then
		// the width, the bit depth and the colour mode.
		out.writeBytes("8BPS");
		out.writeShort(1);
		out.write(new byte[6]);
		out.writeShort(3);
		out.writeInt(h);
		out.writeInt(w);
		out.writeShort(8 * depth);
		out.writeShort(3); // RGB
		out.writeInt(0); // colour mode data
		out.writeInt(0); // image resources

		// The layer info block is built in memory first because its length has to be written
		// before it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream li = new DataOutputStream(bytes);
		li.writeShort(rects.length);
		for (int i = 0; i < rects.length; i++) {
			int[] r = rects[i];
			// The record stores top, left, bottom and right, while each rect is given as left,
			// top, width and height.
			li.writeInt(r[1]);
			li.writeInt(r[0]);
			li.writeInt(r[1] + r[3]);
			li.writeInt(r[0] + r[2]);
			li.writeShort(alpha ? 4 : 3);
			// Channel id -1 is the transparency channel and 0 to 2 are red, green and blue; each
			// length is 2 for the compression field plus width × height × depth bytes.
			for (int id = alpha ? -1 : 0; id <= 2; id++) {
				li.writeShort(id);
				li.writeInt(2 + r[2] * r[3] * depth);
			}
			// The blend signature and normal mode, then opacity 255, clipping 0, the flags byte
			// and a filler byte.
			li.writeBytes("8BIMnorm");
			li.writeByte(255);
			li.writeByte(0);
			li.writeByte(flags[i]);
			li.writeByte(0);
			li.writeInt(4 + 4 + 4); // mask, blending ranges, name "L" + i padded to 4
			li.writeInt(0);
			li.writeInt(0);
			// A Pascal-style name: a length byte of 2, the two characters, then one pad byte,
			// making 4 bytes.
			li.writeByte(2);
			li.writeBytes("L" + i);
			li.writeByte(0);
		}
		for (int i = 0; i < rects.length; i++) {
			int n = rects[i][2] * rects[i][3];
			// Shifts of 24, 16, 8 and 0 pick A, R, G and B in the same order as channel ids -1, 0,
			// 1 and 2; without alpha the loop starts at red.
			for (int shift = alpha ? 24 : 16; shift >= 0; shift -= 8) { // A, R, G, B
				li.writeShort(0);
				// At depth 2 both bytes of a sample hold the component, so a component c becomes c
				// × 257, for example 0xad becomes 0xadad.
				for (int k = 0; k < n * depth; k++)
					li.writeByte((argb[i] >>> shift) & 0xff);
			}
		}
		// Pads the layer info to an even length.
		if (bytes.size() % 2 != 0)
			li.writeByte(0);
		byte[] layerInfo = rects.length == 0 ? new byte[0] : bytes.toByteArray();
		// The section length is 4 for the layer info length field, plus the info itself, plus 4
		// for the empty global mask; a file without layers gets an empty section.
		out.writeInt(rects.length == 0 ? 0 : 4 + layerInfo.length + 4);
		if (rects.length > 0) {
			out.writeInt(layerInfo.length);
			out.write(layerInfo);
			out.writeInt(0); // global layer mask
		}
		// Merged image: compression 0, then every channel byte set to 255, so the composite is
		// white.
		out.writeShort(0);
		for (int k = 0; k < 3 * w * h * depth; k++)
			out.writeByte(255);
		out.close();
		return f;
	}

	@Test
	public void twoLayerPsdImportsAsTwoLayers() throws Exception {
		// A full-size red background and a half-transparent blue 30 by 40 layer at (10, 20).
		File psd = writePsd("two.psd", 100, 80,
				new int[][] { { 0, 0, 100, 80 }, { 10, 20, 30, 40 } },
				new int[] { 0xffff0000, 0x800000ff }, new int[] { 0, 0 });
		PhotoshopReader reader = new PhotoshopReader(psd, null);
		ImageInputStream in = ImageIO.createImageInputStream(psd);
		try {
			ImageReader r = reader.getPSDReader(in);
			List layers = reader.getLayers(r);

			assertEquals(2, layers.size());
			PhotoshopReader.PsdLayer background = (PhotoshopReader.PsdLayer) layers.get(0);
			PhotoshopReader.PsdLayer top = (PhotoshopReader.PsdLayer) layers.get(1);
			assertEquals(new Rectangle(0, 0, 100, 80), background.bounds);
			assertEquals(new Rectangle(10, 20, 30, 40), top.bounds);
			// Each layer is a separate image in the reader, found by imageIndex and sized to the
			// layer's bounds rather than the canvas.
			BufferedImage bi = r.read(top.imageIndex);
			assertEquals(30, bi.getWidth());
			// The transparency channel's 0x80 comes back as the pixel's alpha.
			assertEquals(0x800000ff, bi.getRGB(5, 5));
			assertEquals(0xffff0000, r.read(background.imageIndex).getRGB(50, 40));
			r.dispose();
		} finally {
			in.close();
		}
	}

	@Test
	public void hiddenAndEmptyLayersStayOutAndAFlatFileIsOneLayer() throws Exception {
		// A visible full-size layer, a hidden layer (flag 2) and an empty 0 by 0 layer.
		File psd = writePsd("hidden.psd", 60, 40,
				new int[][] { { 0, 0, 60, 40 }, { 5, 5, 10, 10 }, { 0, 0, 0, 0 } },
				new int[] { 0xff00ff00, 0xff000000, 0 }, new int[] { 0, 2, 0 });
		PhotoshopReader reader = new PhotoshopReader(psd, null);
		ImageInputStream in = ImageIO.createImageInputStream(psd);
		try {
			List layers = reader.getLayers(reader.getPSDReader(in));
			assertEquals(1, layers.size());
			// The kept layer is image 1, because image 0 is the merged composite.
			assertEquals(1, ((PhotoshopReader.PsdLayer) layers.get(0)).imageIndex);
		} finally {
			in.close();
		}

		File flat = writePsd("flat.psd", 60, 40, new int[0][], new int[0], new int[0]);
		reader = new PhotoshopReader(flat, null);
		in = ImageIO.createImageInputStream(flat);
		try {
			List layers = reader.getLayers(reader.getPSDReader(in));
			assertEquals(1, layers.size());
			PhotoshopReader.PsdLayer merged = (PhotoshopReader.PsdLayer) layers.get(0);
			// With no layer records, the merged image at index 0 serves as one layer covering the
			// whole file.
			assertEquals(0, merged.imageIndex);
			assertEquals(new Rectangle(0, 0, 60, 40), merged.bounds);
		} finally {
			in.close();
		}
	}
	/**
	 * Import Background / PSD of a 16-bit PSD whose layers, as ImageMagick writes them, have no
	 * transparency channel: each layer becomes a frame layer showing its colour.
	 */
	@Test
	public void sixteenBitLayersImportVisible() throws Exception {
		// A 16-bit file with no transparency channel: a light blue background and a red 30 by 40
		// layer.
		File psd = writePsd("16bit.psd", 2, false, 100, 80, new int[][] { { 0, 0, 100, 80 }, { 10, 20, 30, 40 } },
				new int[] { 0xffadd8e6, 0xffff0000 }, new int[] { 0, 0 });
		// Starts the full program with no arguments; the designer comes from its full-screen
		// designer tab.
		StartedProgram program = new StartedProgram(new String[0]);
		TemplateDesigner td = program.main.getFullScreenDesignerTab().getTemplateDesigner();
		try {
			// A new project on the local host for the lab that TestLab.install sets up.
			ImageProject project = ImageProject.createProject("PSD", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
			program.open(project);
			td.setCanvas(new DigitalCanvas(project, td));
			new PhotoshopReader(psd, td).read();

			ArrayList layers = td.getDigitalCanvas().getLayers();
			// The canvas holds a blank layer first, then one layer for each imported PSD layer.
			assertEquals(3, layers.size());
			int[] colours = { 0xadd8e6, 0xff0000 };
			for (int i = 0; i < 2; i++) {
				ImageFrame frame = (ImageFrame) ((Layer) layers.get(i + 1)).getFirstImageArea();
				BufferedImage lowRes = ImageIO.read(frame.getLowResFile());
				// Index i + 1 skips the blank layer; the centre of each frame's low-res file must
				// be near that layer's colour.
				assertTrue(ProjectImages.near(new Color(colours[i]), lowRes.getRGB(lowRes.getWidth() / 2, lowRes.getHeight() / 2)));
			}
		} finally {
			if (td.getDigitalCanvas() != null)
				td.getDigitalCanvas().setCanvasModified(false); // so closing the project asks nothing
			program.stop();
		}
	}

	/**
	 * A new composite with an imported two-layer PSD saves as File > Save Composite does, with
	 * the alignment check, and its template.xml holds the blank layer and both imported ones.
	 */
	@Test
	public void compositeSavesAfterAnImport() throws Exception {
		File psd = writePsd("two.psd", 100, 80, new int[][] { { 0, 0, 100, 80 }, { 10, 20, 30, 40 } },
				new int[] { 0xffff0000, 0x800000ff }, new int[] { 0, 0 });
		StartedProgram program = new StartedProgram(new String[0]);
		final TemplateDesigner td = program.main.getFullScreenDesignerTab().getTemplateDesigner();
		try {
			ImageProject project = ImageProject.createProject("PSD", TestLab.install(), SystemPreferences.LOCAL_HOST, false);
			program.open(project);
			td.setCanvas(new DigitalCanvas(project, td));
			new PhotoshopReader(psd, td).read();
			// A one-element array carries the result out of the anonymous Runnable, which can only
			// capture final locals.
			final boolean[] saved = new boolean[1];
			// saveCurrentCanvas runs on the Swing event thread, and invokeAndWait blocks until it
			// returns.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					saved[0] = td.saveCurrentCanvas(false);
				}
			});
			assertTrue(saved[0]);
			// Three Layer elements: the blank layer and the two imported ones.
			assertEquals(3, XmlUtils.getDocument(td.getDigitalCanvas().getCanvasXmlFile()).getElementsByTagName("Layer").getLength());
		} finally {
			td.getDigitalCanvas().setCanvasModified(false); // so closing the project asks nothing
			program.stop();
		}
	}
}
