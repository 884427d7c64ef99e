package com.torberel.core.design.proof;

import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The lab's standard proof options, read from proof_info.xml: the proof
 * sizes, the digital frames, and the service ids of the studio logo, file
 * name and watermark options. The file is looked up as lab.xml is: on the
 * class path first, else in lab.zip in the install directory.
 *
 * <pre>
 * &lt;proof-info&gt;
 *   &lt;proof-size id="P0305" desc="3.5x5" width="3.5" height="5" note="8 per sheet"/&gt;
 *   &lt;digital-frame id="F01" desc="Black"/&gt;
 *   &lt;studio-logo id="S01"/&gt;
 *   &lt;file-name id="S02"/&gt;
 *   &lt;watermark id="S03"/&gt;
 * &lt;/proof-info&gt;
 * </pre>
 *
 * The note is optional; an option without its element is not offered.
 */
public class BasicProofCatalog
{
	private static final String ProofCatalogName = "proof_info.xml";
	private static final String ProofArchiveName = "lab.zip";

	private static final String XTagProofSize = "proof-size";
	private static final String XTagDigitalFrame = "digital-frame";
	private static final String XTagStudioLogo = "studio-logo";
	private static final String XTagFileName = "file-name";
	private static final String XTagWatermark = "watermark";

	public static class ProofSize
	{
		private String id;
		private String desc;
		private String note;
		private double width;
		private double height;

		ProofSize(String id, String desc, String note, double width, double height)
		{
			this.id = id;
			this.desc = desc;
			this.note = note;
			this.width = width;
			this.height = height;
		}

		public String getId() { return id; }
		public String getDesc() { return desc; }
		public String getNote() { return note; }
		public double getWidth() { return width; }
		public double getHeight() { return height; }
	}

	public static class DigitalFrame
	{
		private String id;
		private String desc;

		DigitalFrame(String id, String desc)
		{
			this.id = id;
			this.desc = desc;
		}

		public String getId() { return id; }
		public String getDesc() { return desc; }
	}

	private Document document;
	private ArrayList proofSizes = new ArrayList();
	private ArrayList digitalFrames = new ArrayList();
	private String studioLogoId;
	private String fileNameId;
	private String watermarkId;

	public BasicProofCatalog() throws SAXException, ParserConfigurationException, IOException
	{
		InputStream is = SystemResources.getResourceInputStream(ProofCatalogName);
		if (is != null)
		{
			try
			{
				document = XmlUtils.getDocument(is);
			}
			finally
			{
				is.close();
			}
		}
		else
		{
			File archive = new File(SystemPreferences.getInstallDirectory(), ProofArchiveName);
			if (!archive.exists())
				throw new FileNotFoundException("No " + ProofCatalogName + " on the class path or in " + archive);

			ZipFile zip = new ZipFile(archive);
			try
			{
				ZipEntry entry = zip.getEntry(ProofCatalogName);
				if (entry == null)
					throw new FileNotFoundException("No " + ProofCatalogName + " in " + archive);
				document = XmlUtils.getDocument(zip.getInputStream(entry));
			}
			finally
			{
				zip.close();
			}
		}
		load();
	}

	private void load() throws SAXException
	{
		Element root = document.getDocumentElement();

		NodeList sizes = root.getElementsByTagName(XTagProofSize);
		for (int idx = 0; idx < sizes.getLength(); idx++)
		{
			Element size = (Element) sizes.item(idx);
			String note = size.getAttribute("note");
			try
			{
				proofSizes.add(new ProofSize(size.getAttribute("id"), size.getAttribute("desc"),
						"".equals(note) ? null : note,
						Double.parseDouble(size.getAttribute("width")),
						Double.parseDouble(size.getAttribute("height"))));
			}
			catch (NumberFormatException e)
			{
				throw new SAXException("Bad proof size " + size.getAttribute("id") + " in " + ProofCatalogName, e);
			}
		}

		NodeList frames = root.getElementsByTagName(XTagDigitalFrame);
		for (int idx = 0; idx < frames.getLength(); idx++)
		{
			Element frame = (Element) frames.item(idx);
			digitalFrames.add(new DigitalFrame(frame.getAttribute("id"), frame.getAttribute("desc")));
		}

		studioLogoId = optionId(root, XTagStudioLogo);
		fileNameId = optionId(root, XTagFileName);
		watermarkId = optionId(root, XTagWatermark);
	}

	/**
	 * Returns the id of the first element so named, null when there is none.
	 */
	private static String optionId(Element root, String tag)
	{
		NodeList nodes = root.getElementsByTagName(tag);
		if (nodes.getLength() == 0)
			return null;
		String id = ((Element) nodes.item(0)).getAttribute("id");
		return "".equals(id) ? null : id;
	}

	public Document getDocument()
	{
		return document;
	}

	public ArrayList getProofSizes()
	{
		return proofSizes;
	}

	public ArrayList getDigitalFrames()
	{
		return digitalFrames;
	}

	/**
	 * Returns the id of the digital frame with this description, null when
	 * there is none.
	 */
	public String getDigitalFrameID(String desc)
	{
		for (int idx = 0; idx < digitalFrames.size(); idx++)
		{
			DigitalFrame frame = (DigitalFrame) digitalFrames.get(idx);
			if (frame.getDesc().equals(desc))
				return frame.getId();
		}
		return null;
	}

	public String getStudioLogoId()
	{
		return studioLogoId;
	}

	public String getFileNameId()
	{
		return fileNameId;
	}

	public String getWatermarkId()
	{
		return watermarkId;
	}
}
