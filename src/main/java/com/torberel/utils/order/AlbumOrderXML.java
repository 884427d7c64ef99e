/*
 * Builds the album-info element of a lab print order inside a caller-supplied DOM document: the
 * album's chosen options become album-attribute entries, followed by one album-page element per
 * page with an album-page-image child for each placed image. The public method stores the document
 * in a field that every helper then writes through, so it has to run before any helper. When the
 * current lab's ID is "6" the options are copied generically from the preferences map. Otherwise a
 * fixed set of options is written, turning selected IDs into readable names through the album
 * company's catalog and adding extra fields by company ID. Both paths share the same page walk,
 * which turns each image's layout size into an order size key and looks it up, with fallbacks,
 * among the album's available sizes.
 */
package com.torberel.utils.order;

import com.torberel.client.ImageMain;
import com.torberel.client.JavaFuncs;
import com.torberel.client.album.AlbumCompany;
import com.torberel.client.album.AlbumMatCover;
import com.torberel.client.album.AlbumMatPage;
import com.torberel.client.album.AlbumMatPagePanorama;
import com.torberel.client.album.BuildAlbum;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageSize;
import com.torberel.utils.XmlUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the target document in a field between calls, so an instance serves one document at a
 * time; each call to appendAlbumAtributes replaces it.
 */
class AlbumOrderXML
{
	public static final String TORBEREL_ORDER = "lab-prints-order";

	/**
	 * Tag names for the elements written here; album-info wraps everything, and each option or
	 * page becomes one direct child of it.
	 */
	private static final String ALBUM_INFO = "album-info";
	private static final String ALBUM_ATTRIBUTE = "album-attribute";
	private static final String ATTRIBUTE_ID = "attribute-id";
	private static final String ATTRIBUTE_DESCRIPTION = "attribute-description";
	private static final String VALUE_ID = "value-id";
	private static final String VALUE_DESCRIPTION = "value-description";
	private static final String ALBUM_PAGE = "album-page";
	private static final String ALBUM_PAGE_ID = "id";
	private static final String PANORAMA = "panorama";
	private static final String SEQUENCE = "sequence";
	private static final String ALBUM_PAGE_DESCRIPTION = "description";
	private static final String ALBUM_PAGE_IMAGE = "album-page-image";
	private static final String IMAGE_NAME = "image-name";
	private static final String IMAGE_SIZE_DESCRIPTION = "image-size-description";
	private static final String IMAGE_SIZE_ID = "image-size-id";
	private static final String IMAGE_POS = "image-pos";
	private static final String CROP_MASK_ID = "crop-mask-id";

	/**
	 * Set at the start of appendAlbumAtributes and read by every other method here whenever it
	 * creates a node.
	 */
	private Document doc = null;

	public AlbumOrderXML()
	{
	}

	/**
	 * Returns the filled album-info element without attaching it to the document, so the caller
	 * must add it to the tree; the lab ID picks between the generic path and the fixed,
	 * company-aware path.
	 */
	public Element appendAlbumAtributes(BuildAlbum ba, Document document)
	{
		// Must come first, since both the V1 branch and appendAttribute create their nodes from
		// this field.
		this.doc = document;

		// If this is a V1 order.
		if ("6".equals(ImageMain.mainImageMain.getLab().getLabID()))
			return appendV1AlbumInformation(ba);


		Element album = null;
		Map prefs = null;
		Object val = null;
		String coid = null;
		AlbumCompany ac = null;

		ac = ba.getAlbumCompany();
		album = doc.createElement(ALBUM_INFO);
		// Values are read through getVal, so a missing preference becomes " " rather than null,
		// and a non-String value fails the cast there.
		prefs = ba.getAlbumPreferencesMap();

		/*
		 * Name
		 */
		album.appendChild(appendAttribute("AlbumNameID", "Album Name", "AlbumNameID", getVal(prefs, "AlbumNameID")));

		/*
		 * Company
		 */
		val = ac.getCompanyAttribute(getVal(prefs, "AlbumCompanyID"), "CompanyName");
		// The company ID is turned into its display name; a null or empty name is written as a
		// single space, the same placeholder getVal uses for a missing preference.
		album.appendChild(appendAttribute("AlbumCompanyID", "Album Company", "CompanyName", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * The name of the design
		 */
		val = ac.getModelAttribute(getVal(prefs, "AlbumDesignID"), "AlbumName");
		album.appendChild(appendAttribute("AlbumDesignID", "Album Design", "AlbumName", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * The size of the album
		 */
		val = ac.getModelSizeDescriptionAttribute(getVal(prefs, "AlbumSizeID"), "SizeDescription");
		album.appendChild(appendAttribute("AlbumSizeID", "Album Size", "SizeDescription", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * Cover Material
		 */
		val = ac.getAllModelCoverMaterials(getVal(prefs, "CoverMaterialID"));
		// Catalog lookups follow one pattern: the getAllModel call returns a map keyed by option
		// ID, the selected ID picks an entry map, and a named field is read from that entry. If
		// the selected ID has no entry, val becomes null, then "", and the attribute is written
		// with " ".
		val = (val == null ? "" : (((Map) val).get(getVal(prefs, "CoverMaterialID"))));
		val = (val == null ? "" : (((Map) val).get("Material")));
		album.appendChild(appendAttribute("CoverMaterialID", "Cover Material", "Material", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * Cover Color
		 */
		val = ac.getAllModelCoverColors(getVal(prefs, "CoverColorID"));
		// Same three-step lookup as the cover material, reading the Color field of the selected
		// cover color.
		val = (val == null ? "" : (((Map) val).get(getVal(prefs, "CoverColorID"))));
		val = (val == null ? "" : (((Map) val).get("Color")));
		album.appendChild(appendAttribute("CoverColorID", "Cover Color", "Color", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * Cover Border
		 */
		val = ac.getAllModelCovers(getVal(prefs, "CoverBorderID"));
		// Cover border entries give their text under Name rather than Color.
		val = (val == null ? "" : (((Map) val).get(getVal(prefs, "CoverBorderID"))));
		val = (val == null ? "" : (((Map) val).get("Name")));
		album.appendChild(appendAttribute("CoverBorderID", "Cover Border", "Name", (val == null || "".equals(val)) ? " " : (String) val));

		/*
		 * Text Color
		 */
		val = ac.getAllModelCoverTextColors(getVal(prefs, "CoverImprintingColorID"));
		// The text color lookup is written under the attribute description "Imprinting".
		val = (val == null ? "" : (((Map) val).get(getVal(prefs, "CoverImprintingColorID"))));
		val = (val == null ? "" : (((Map) val).get("Color")));
		album.appendChild(appendAttribute("CoverImprintingColorID", "Imprinting", "Color", (val == null || "".equals(val)) ? " " : (String) val));

		// A missing company preference yields " ", which matches neither company ID checked below,
		// so it takes the general branch.
		coid = getVal(prefs, "AlbumCompanyID");
		/*
		 * Leather Craftsmen has its own preferences
		 */
		if ("leathercraftsmen".equals(coid))
		{
			/*
			 * Frame Color for Leather Craftsmen
			 */
			val = ac.getAllModelInsertColors(getVal(prefs, "InsertColorID"));
			val = (val == null ? "" : (((Map) val).get(getVal(prefs, "InsertColorID"))));
			val = (val == null ? "" : (((Map) val).get("Color")));
			// The same InsertColorID preference is labelled "Frame Color" here but "Insert Color"
			// in the general branch.
			album.appendChild(appendAttribute("InsertColorID", "Frame Color", "Color", (val == null || "".equals(val)) ? " " : (String) val));

			/*
			 * Color of the liner
			 */
			val = ac.getAllModelLinerColor(getVal(prefs, "album-liner-color"));
			// The liner preference key also serves as the key into the liner color map.
			val = (val == null ? "" : (((Map) val).get(getVal(prefs, "album-liner-color"))));
			val = (val == null ? "" : (((Map) val).get("Color")));

			album.appendChild(appendAttribute("album-liner-color", "Liner Color", "Color", (val == null || "".equals(val)) ? " " : (String) val));

			/*
			 * Cover imprinting type
			 */
			album.appendChild(appendAttribute("cover-imprinting-type", "Imprinting Style", "cover-imprinting-type", getVal(prefs, "cover-imprinting-type")));

			/*
			 * Cover imprinting color
			 */
			album.appendChild(appendAttribute("cover-imprinting-color", "Imprinting Color", "cover-imprinting-color", getVal(prefs, "cover-imprinting-color")));

			/*
			 * Inside studio logo
			 */
			album.appendChild(appendAttribute("studio-logo", "Studio Imprint", "studio-logo", getVal(prefs, "studio-logo")));

			/*
			 * LOWER RIGHT Imprinting
			 */
			String str = getVal(prefs, "imprinting-one");
			// A missing preference comes back from getVal as " ", which is not empty, so it still
			// gets the break prefix. Any text gets the prefix before its first line; for example
			// "A\nB" becomes "<br>&nbsp;&nbsp;&nbsp;A<br>&nbsp;&nbsp;&nbsp;B".
			album.appendChild(appendAttribute("imprinting-one", "Lower Right Imprinting", "imprinting-one", (str != null && !"".equals(str) ? "<br>&nbsp;&nbsp;&nbsp;" + replaceLineBreaks(str) : "")));

			/*
			 * CENTER Imprinting
			 */
			str = getVal(prefs, "imprinting-two");
			// Built exactly like the lower-right imprinting, so a missing value is prefixed the
			// same way.
			album.appendChild(appendAttribute("imprinting-two", "Center Imprinting", "imprinting-two", (str != null && !"".equals(str) ? "<br>&nbsp;&nbsp;&nbsp;" + replaceLineBreaks(str) : "")));

			/*
			 * Monogram Size
			 */
			album.appendChild(appendAttribute("monogram-size", "Monogram Size", "monogram-size", getVal(prefs, "monogram-size")));

			/*
			 * Monogram
			 */
			album.appendChild(appendAttribute("monogram", "Monogram", "monogram", getVal(prefs, "monogram")));

			/*
			 * Slip Case
			 */
			album.appendChild(appendAttribute("slip-case", "Slip Case", "slip-case", getVal(prefs, "slip-case")));

			/*
			 * Coating
			 */
			album.appendChild(appendAttribute("coat", "Coating", "coat", getVal(prefs, "coat")));
		}
		else
		{
			/*
			 * HH Colorlab has its own preferences
			 */
			if ("hhcolorlab".equals(coid))
			{
				/*
				 * Cover imprinting type
				 */
				album.appendChild(appendAttribute("cover-imprinting-type", "Imprinting Style", "cover-imprinting-type", getVal(prefs, "cover-imprinting-type")));

				/*
				 * Cover imprinting color
				 */
				album.appendChild(appendAttribute("cover-imprinting-color", "Imprinting Color", "cover-imprinting-color", getVal(prefs, "cover-imprinting-color")));

				/*
				 * Inside studio logo
				 */
				album.appendChild(appendAttribute("studio-logo", "Studio Imprint", "studio-logo", getVal(prefs, "studio-logo")));
			}

			/*
			 * Insert Color
			 */
			val = ac.getAllModelInsertColors(getVal(prefs, "InsertColorID"));
			// Reached for every company other than leathercraftsmen, including hhcolorlab after
			// its three extra attributes.
			val = (val == null ? "" : (((Map) val).get(getVal(prefs, "InsertColorID"))));
			val = (val == null ? "" : (((Map) val).get("Color")));
			album.appendChild(appendAttribute("InsertColorID", "Insert Color", "Color", (val == null || "".equals(val)) ? " " : (String) val));

			/*
			 * Cover Title
			 */
			album.appendChild(appendAttribute("CoverTitleID", "Cover Title", "CoverTitleID", getVal(prefs, "CoverTitleID")));

			/*
			 * Cover Text 1
			 */
			album.appendChild(appendAttribute("CoverText1ID", "Cover Text 1", "CoverText1ID", getVal(prefs, "CoverText1ID")));

			/*
			 * Cover Text 2
			 */
			album.appendChild(appendAttribute("CoverText2ID", "Cover Text 2", "CoverText2ID", getVal(prefs, "CoverText2ID")));

			/*
			 * Spine Title
			 */
			album.appendChild(appendAttribute("SpineTitleID", "Spine Title", "SpineTitleID", getVal(prefs, "SpineTitleID")));

			/*
			 * Album Volume
			 */
			album.appendChild(appendAttribute("AlbumVolumeID", "Album Volume", "AlbumVolumeID", getVal(prefs, "AlbumVolumeID")));

			/*
			 * Studio Imprints
			 */
			album.appendChild(appendAttribute("StudioImprintsID", "Studio Imprints", "StudioImprintsID", getVal(prefs, "StudioImprintsID")));
		}

		/*
		 * Notes to album company
		 */
		album.appendChild(appendAttribute("NotesToAlbumCompanyID", "Notes To Album Company", "NotesToAlbumCompanyID", getVal(prefs, "NotesToAlbumCompanyID")));

		Element elemPage = null;
		AlbumMatPage albumPage = null;
		Element newImage;
		// Walks a copy of the mat list, so the loop sees the list as it was at this point.
		ArrayList pages = new ArrayList(ba.getMatList());
		Iterator it = pages.iterator();

		// i advances for every item, covers and unrecognized items included, so sequence numbers
		// follow list positions; for [cover, page, page] the pages get 1 and 2.
		for (int i = 0; it.hasNext(); i++)
		{
			Object nextPage = it.next();
			if (nextPage instanceof AlbumMatPage)
			{
				albumPage = (AlbumMatPage) nextPage;

				elemPage = doc.createElement(ALBUM_PAGE);

				elemPage.appendChild(XmlUtils.createNode(doc, ALBUM_PAGE_ID, albumPage.getLayoutLabel()));
				// Written as the text "true" or "false", and true only for panorama pages.
				elemPage.appendChild(XmlUtils.createNode(doc, PANORAMA, String.valueOf(albumPage instanceof AlbumMatPagePanorama)));
				elemPage.appendChild(XmlUtils.createNode(doc, SEQUENCE, String.valueOf(new Integer(i))));
				// Id and description both carry the layout label.
				elemPage.appendChild(XmlUtils.createNode(doc, ALBUM_PAGE_DESCRIPTION, albumPage.getLayoutLabel()));

				// Sizes the album can be ordered in, keyed by size key; fetched again for each
				// page.
				Map availSizes = ba.getAvailableSizes();
				ImageData iData = null;

				// The information that we are going to print
				Map imageInfo = albumPage.mapMatImageData;
				Map cropInfo = albumPage.mapMatCropSets;

				// Images are written in the key order of the page's image map; each key is an
				// image position on the layout and also keys the layout size and crop maps.
				Iterator iter = imageInfo.keySet().iterator();
				ImageSize iSize;
				String strKey;
				String strID;
				String strMatID = albumPage.getMatID();
				Long crop;

				while (iter.hasNext())
				{
					strID = (String) iter.next();
					iData = (ImageData) imageInfo.get(strID);

					// The position's layout size, the mat ID, the position and the image ID give
					// the order size key, which is written as image-size-id whatever the lookup
					// below finds.
					strKey = ba.getOrderSize((String) albumPage.getMapLayoutSizes().get(strID), strMatID, strID, iData.getID(), true);
					// Null when the crop map has no entry for this position.
					crop = (Long) cropInfo.get(strID);

					iSize = (ImageSize) availSizes.get(strKey);

					// Fallbacks for a missed key: first the inverse of the key, and if that also
					// misses, a size built from the layout size string.
					if (iSize == null)
					{
						try
						{
							// Only the description is taken from the inverse size; strKey itself
							// is left unchanged.
							iSize = (ImageSize) availSizes.get(ba.getSizeInverse(strKey));
							// Throwing here sends a miss through the same catch block as a failure
							// inside getSizeInverse.
							if (iSize == null)
								throw new IllegalStateException(strKey);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// These diagnostics are split between standard error and standard
							// output.
							System.err.println("It appears as though there was a correlation used in an album and that correlation is no longer available.");
							System.out.println("OR the lab changed the width and height dimension of a print size and released a catalog updates." + strKey);
							System.out.println(" the key that could not be foudn is " + strKey);
							String tmpStr = (String) albumPage.getMapLayoutSizes().get(strID);
							// The layout size string fills both arguments of the fallback size, so
							// its description is that string.
							iSize = new ImageSize(tmpStr, tmpStr);
						}
					}// if iSize == null

					newImage = doc.createElement(ALBUM_PAGE_IMAGE);
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, iData.getName()));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_SIZE_DESCRIPTION, iSize.getDescription()));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_SIZE_ID, strKey));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_POS, strID));
					newImage.appendChild(XmlUtils.createNode(doc, CROP_MASK_ID, crop));

					elemPage.appendChild(newImage);
				}
				// A page is appended even if it holds no images.
				album.appendChild(elemPage);
			}
			else if (nextPage instanceof AlbumMatCover)
			{
				// Covers are not written as pages.
			}
			else
				System.out.println("Error: Invalid class " + nextPage.getClass().getName() + "found in BuildOrderFile.addAlbumData().");
		}
		// Inside album-info the pages follow all attributes.
		return album;
	}

	/**
	 * Creates an album-attribute with four text children in a fixed order: attribute id, attribute
	 * description, value id, value description.
	 */
	private Element appendAttribute(String aID, String aDes, String vID, String vDes)
	{
		Element attrib = doc.createElement(ALBUM_ATTRIBUTE);
		attrib.appendChild(XmlUtils.createNode(doc, ATTRIBUTE_ID, aID));
		attrib.appendChild(XmlUtils.createNode(doc, ATTRIBUTE_DESCRIPTION, aDes));
		attrib.appendChild(XmlUtils.createNode(doc, VALUE_ID, vID));
		attrib.appendChild(XmlUtils.createNode(doc, VALUE_DESCRIPTION, vDes));

		return attrib;
	}

	private String replaceLineBreaks(String str)
	{
		// Each newline becomes a break followed by three non-breaking spaces, so every later line
		// gets the same indent as the first.
		return JavaFuncs.replaceAll(str, "\n", "<br>&nbsp;&nbsp;&nbsp;");
	}

	/**
	 * Returns " " for a missing key or a null value, so callers never see null; a non-String value
	 * throws ClassCastException.
	 */
	private String getVal(Map map, String key)
	{
		Object obj = map.get(key);
		return obj == null ? " " : (String) obj;
	}

	/**
	 * Each preference entry becomes one attribute with no catalog lookups, followed by a page
	 * section built the same way as in appendAlbumAtributes.
	 */
	private Element appendV1AlbumInformation(BuildAlbum ba)
	{
		Map prefs = null;
		Element album = null;

		String id = null;
		String value = null;
		Iterator it = null;
		Element attrib = null;
		Object entry = null;

		prefs = ba.getAlbumPreferencesMap();
		album = doc.createElement(ALBUM_INFO);
		// Attributes appear in the preferences map's own key order.
		it = prefs.keySet().iterator();
		
		while (it.hasNext())
		{
			attrib = doc.createElement(ALBUM_ATTRIBUTE);
			id = (String) it.next();

			attrib.appendChild(XmlUtils.createNode(doc, ATTRIBUTE_ID, id));
			// The preference key doubles as the attribute description.
			attrib.appendChild(XmlUtils.createNode(doc, ATTRIBUTE_DESCRIPTION, id));

			// Reset on each pass, so a null value is written as "" here, unlike the " " that
			// getVal gives in the other path.
			value = "";

			entry = prefs.get(id);
			// Non-String values are written through toString instead of being cast.
			if (entry != null)
				value = entry.toString();

			attrib.appendChild(XmlUtils.createNode(doc, VALUE_ID, value));
			attrib.appendChild(XmlUtils.createNode(doc, VALUE_DESCRIPTION, value));

			album.appendChild(attrib);
		}

		Element elemPage = null;
		Element newImage = null;
		AlbumMatPage albumPage = null;
		ArrayList pages = new ArrayList(ba.getMatList());
		Iterator iter = pages.iterator();
		ImageData iData = null;
		ImageSize iSize = null;

		Map imageInfo = null; 
		Map cropInfo = null;

		// Same page walk as the main path: the sequence counts covers too, and each image's size
		// key falls back to its inverse and then to the layout size string.
		for (int i = 0; iter.hasNext(); i++)
		{
			Object nextPage = iter.next();
			if (nextPage instanceof AlbumMatPage)
			{
				albumPage = (AlbumMatPage) nextPage;

				elemPage = doc.createElement(ALBUM_PAGE);
				elemPage.appendChild(XmlUtils.createNode(doc, ALBUM_PAGE_ID, albumPage.getLayoutLabel()));
				elemPage.appendChild(XmlUtils.createNode(doc, PANORAMA, String.valueOf(albumPage instanceof AlbumMatPagePanorama)));
				elemPage.appendChild(XmlUtils.createNode(doc, SEQUENCE, String.valueOf(new Integer(i))));
				elemPage.appendChild(XmlUtils.createNode(doc, ALBUM_PAGE_DESCRIPTION, albumPage.getLayoutLabel()));

				Map availSizes = ba.getAvailableSizes();

				// The information that we are going to print
				imageInfo = albumPage.mapMatImageData;
				cropInfo = albumPage.mapMatCropSets;

				Iterator iterImage = imageInfo.keySet().iterator();
				String strKey = null;
				String strID = null;
				String strMatID = albumPage.getMatID();
				Long crop = null;
				
				while (iterImage.hasNext())
				{
					strID = (String) iterImage.next();
					iData = (ImageData) imageInfo.get(strID);

					// The written image-size-id is this key, even when the size description comes
					// from the inverse or the fallback.
					strKey = ba.getOrderSize((String) albumPage.getMapLayoutSizes()
							.get(strID), strMatID, strID, iData.getID(), true);
					crop = (Long) cropInfo.get(strID);
					iSize = (ImageSize) availSizes.get(strKey);

					if (iSize == null)
					{
						try
						{
							iSize = (ImageSize) availSizes.get(ba.getSizeInverse(strKey));
							if (iSize == null)
								throw new IllegalStateException(strKey);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							System.err.println("It appears as though there was a correlation used in an album and that correlation is no longer available.");
							System.out.println("OR the lab changed the width and height dimension of a print size and released a catalog updates." + strKey);
							System.out.println(" the key that could not be foudn is " + strKey);
							String tmpStr = (String) albumPage.getMapLayoutSizes().get(strID);
							iSize = new ImageSize(tmpStr, tmpStr);
						}
					} // if iSize == null

					newImage = doc.createElement(ALBUM_PAGE_IMAGE);
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_NAME, iData.getName()));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_SIZE_DESCRIPTION, iSize.getDescription()));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_SIZE_ID, strKey));
					newImage.appendChild(XmlUtils.createNode(doc, IMAGE_POS, strID));
					newImage.appendChild(XmlUtils.createNode(doc, CROP_MASK_ID, crop));

					elemPage.appendChild(newImage);
				}
				album.appendChild(elemPage);
			}
			else if (nextPage instanceof AlbumMatCover)
			{
				// Covers are not written as pages.
			}
			else
			{
				System.out.println("Error: Invalid class " + nextPage.getClass().getName() + "found in BuildOrderFile.addAlbumData().");
			}
		}
		// Same shape as the main path's result: album-info with attributes and then pages, not yet
		// attached to the document.
		return album;
	}
}
