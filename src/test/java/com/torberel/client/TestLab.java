package com.torberel.client;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageSize;
import com.torberel.utils.LabPrintLab;
import com.torberel.utils.SystemPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A lab with a 4x6 and a 5x7 print, installed as a lab file of the (temporary) home the way
 * Find Labs leaves one, so LabManager lists it. Its prices are the lab's: the order panel shows
 * the project's price list, which starts every size at 0.00 until Setup Pricing sets one.
 */
public final class TestLab {

	static final String ID = "9901";

	private TestLab() {
	}

	public static LabPrintLab install() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("lab");
		doc.appendChild(root);
		add(doc, root, LabPrintLab.LABNAME, "Test Lab");
		add(doc, root, LabPrintLab.LAB_ID, ID);
		addPrint(doc, root, "46", "4x6", 4, 6, "0.30");
		addPrint(doc, root, "57", "5x7", 5, 7, "1.50");
		File labFile = new File(SystemPreferences.getLabLiteLabsDirectory(), ID + ".lab");
		if (!labFile.exists()) {
			OutputStream out = new FileOutputStream(labFile);
			try {
				XmlQuickFix.saveDocument(doc, out);
			} finally {
				out.close();
			}
			LabManager.getInstance().resetAvailableLabs();
		}
		return LabManager.getInstance().getLabInfo(ID);
	}

	private static void addPrint(Document doc, Element root, String id, String name, int w, int h, String price) {
		Element print = doc.createElement(LabPrintLab.PRINT);
		root.appendChild(print);
		add(doc, print, ImageSize.ID, id);
		add(doc, print, ImageSize.SIZE_DESCRIPTION, name);
		add(doc, print, ImageSize.WIDTH, String.valueOf(w));
		add(doc, print, ImageSize.HEIGHT, String.valueOf(h));
		add(doc, print, ImageSize.PRICE, price);
		Element minRes = doc.createElement("min-resolution");
		print.appendChild(minRes);
		add(doc, minRes, ImageSize.PIXEL_X_MIN, String.valueOf(w * 20));
		add(doc, minRes, ImageSize.PIXEL_Y_MIN, String.valueOf(h * 20));
	}

	private static void add(Document doc, Element parent, String tag, String text) {
		Element e = doc.createElement(tag);
		e.appendChild(doc.createTextNode(text));
		parent.appendChild(e);
	}
}
