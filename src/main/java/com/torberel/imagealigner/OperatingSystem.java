/*
 * Models five supported platforms as EnumType constants holding a lowercased OS name and
 * architecture, and maps both the JVM's os.name and os.arch properties and short XML os-type codes
 * onto them. moveFiles uses that mapping to pick the config file's os-file-mapping element for the
 * current platform, then copies each listed file from a source folder to a destination, optionally
 * renaming it or sending it to another folder. getDocument, getOsNode and getOS form the lookup
 * chain moveFiles depends on.
 */
package com.torberel.imagealigner;

import com.torberel.core.utils.EnumType;
import com.torberel.utils.FileUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class OperatingSystem extends EnumType{
	/**
	 * The attribute used for the OS name
	 */
	public static final String NAME_ATTR = "os-name";
	public static final String ARCH_ATTR = "os-arch";
	/**
	 * The tag used to title the os-type tag
	 */
	public static final String OS_TYPE = "os-type";
	/**
	 * The tag used to title the os-file-mapping tag
	 */
	public static final String OS_MAPPING_TAG = "os-file-mapping";
	/**
	 * The tag used to title the file-name tag
	 */
	public static final String FILE_NAME_TAG = "file-name";
	/**
	 * The attribute used to title the rename-to attribute
	 */
	public static final String RENAME_ATTR = "rename-to";
	/**
	 * The attribute used to title the move-to attribute
	 */
	public static final String MOVE_ATTR = "move-to";
	/**
	 * The name of the OS that this platform represents
	 */
	private String name;
	/**
	 * The architecture of the OS that this platform represents
	 */
	private String arch;
	private OperatingSystem(
			int val,
			String name,
			String arch)
			throws java.lang.ClassNotFoundException{
		// The EnumType label keeps the original case, e.g. "Windows XP x86", while the name and
		// arch fields are lowercased for matching.
		super(val,new StringBuffer(String.valueOf(name)).append(" ").append(arch).toString(),
				com.torberel.imagealigner.OperatingSystem.class);
		this.name = name.toLowerCase();
		this.arch = arch.toLowerCase();

	}
	public static final  OperatingSystem XP86;

	public static final  OperatingSystem XP64;

	public static final  OperatingSystem VISTA86;

	public static final  OperatingSystem VISTA64;
	/**
	 * Its arch is empty; getOS and getOSForXmlType pick MAC from the name alone before any arch
	 * comparison.
	 */
	public static final  OperatingSystem MAC;

	static {
		// The constructor declares a checked ClassNotFoundException, which a static initializer
		// cannot throw, so it is wrapped in ExceptionInInitializerError and class loading fails.
		try {
			XP86 = new OperatingSystem(1,"Windows XP","x86");
			XP64 = new OperatingSystem(2,"Windows XP","x64");
			VISTA86 = new OperatingSystem(3,"Windows Vista","x86");
			VISTA64 = new OperatingSystem(4,"Windows Vista","x64");
			MAC = new OperatingSystem(5,"Mac","");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * @return the name of the OS that this platform represents
	 */
	public String getName(){
		return this.name;
	}
	/**
	 * @return the architecture of the OS that this platform represents
	 */
	public String getArch(){
		return this.arch;
	}

	public static boolean moveFiles(File configFile, File srcFolder,
			File dstFolder){
		boolean result = false;
		NodeList list = OperatingSystem.getOsNode(configFile)
			.getChildNodes();
		// Only reports that at least one entry was found; failed copies do not change it.
		result = (list != null && list.getLength() > 0);
		File destinationFolder = null;
		for (int i = 0; i < list.getLength(); i++) {
			// Reset per entry so a move-to on one entry does not redirect the entries after it.
			destinationFolder = dstFolder;
			Node child = list.item(i);
			// The casts assume every child is an element whose first child is text, which relies
			// on getDocument dropping whitespace between elements.
			Element childElement = (Element) child;
			Text fileName = (Text)childElement.getFirstChild();
			String text = fileName.getData().trim();
			File file = new File(srcFolder, text);
			NamedNodeMap attrs = child.getAttributes();
			if (attrs != null && attrs.getLength() > 0){
				System.err.println(
					new StringBuffer("The number of attribues ")
					.append(attrs.getLength())
					.toString());
				Node attr = attrs.getNamedItem(RENAME_ATTR);
				if (attr != null){
					// The new name is resolved inside srcFolder, so the file is renamed in place
					// before the copy; e.g. text a.dll with rename-to b.dll is copied out as
					// b.dll.
					File renamed = new File(srcFolder, attr.getNodeValue());
					rename(file, renamed);
					file = renamed;
					System.err.println(
							new StringBuffer("We have rename ")
								.append(file.getAbsolutePath())
								.toString()
							);
				}
				attr = attrs.getNamedItem(MOVE_ATTR);
				if (attr != null){
					destinationFolder = new File(attr.getNodeValue());
					System.err.println(
							new StringBuffer("We have move ")
								.append(destinationFolder.getAbsolutePath())
								.toString()
							);
				}
			}
			File finalLocation = new File(destinationFolder, file.getName());
			try {
				FileUtils.copyFile(file, finalLocation);
				System.err.println(
						new StringBuffer("Copied ")
							.append(file.getAbsolutePath())
							.append(" To ")
							.append(finalLocation.getAbsolutePath())
							.toString()
						);
			} catch (IOException e) {
				// A failed copy is only logged and the loop goes on to the next entry.
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * Tries File.renameTo first and falls back to copying, which leaves the source in place;
	 * returns false only when both fail.
	 */
	private static boolean rename(File from, File to){
		boolean result = from.renameTo(to);
		if (!result){
			try {
				FileUtils.copyFile(from, to);
				result = true;
			} catch (IOException exception) {
				exception.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	private static Node getOsNode(File file, OperatingSystem os){
		Document doc = getDocument(file);
		Node result = null;
		NodeList list = doc.getElementsByTagName(OS_MAPPING_TAG);
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap atts = node.getAttributes();
			Node osTypeNode = atts.getNamedItem(OS_TYPE);
			OperatingSystem os2 =
				OperatingSystem.getOSForXmlType(osTypeNode.getNodeValue());
			String osName = os2.getName();
			String osArch = os2.getArch();
			// The os-type code is converted to a constant and compared by name and arch; the first
			// matching mapping is returned, or null if none matches.
			if (osName.equalsIgnoreCase(os.name) && osArch.equalsIgnoreCase(os.arch)){
				result = node;
				break;
			}
		}
		return result;
	}

	private static Node getOsNode(File file){
		return getOsNode(file,getOS());
	}
	private static Document getDocument(File file){
		Document doc = null;
		try {
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			// Ignoring element-content whitespace takes effect only while validating, so
			// validation must stay on for the child lists moveFiles expects.
			fact.setValidating(true);
			fact.setIgnoringElementContentWhitespace(true);
			// external general entities are not resolved
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder builder = fact.newDocumentBuilder();
			doc = builder.parse(file);
	            } catch (Exception e)
		{
			// Any parse or setup error is printed and null is returned.
			e.printStackTrace();

		}
		return doc;
	}

	/**
	 * @return the current Operating system
	 */
	public static OperatingSystem getOS(){
		String name = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();
		return getOS(name, arch);
	}
	public static OperatingSystem getOS(String name, String arch){
		name = name.toLowerCase();
		arch = arch.toLowerCase();
		// amd64 is normalised to x64 so it matches the 64-bit constants.
		if (arch.equals("amd64")){
			arch = "x64";
		}
		OperatingSystem result = null;
		if (name.indexOf("mac") > -1){
			result = OperatingSystem.MAC;
		} else{
			OperatingSystem[] all = OperatingSystem.values();
			for (int i = 0; i < all.length; i++) {
				OperatingSystem current = all[i];
				// Matches when the given strings are substrings of a constant's fields, and a
				// later match overwrites an earlier one; e.g. "windows xp" with amd64 gives XP64,
				// while "windows 7" matches nothing and yields null.
				if (current.arch.indexOf(arch) > -1
						&& current.name.indexOf(name) > -1){
					result = current;
				}
			}
		}
		return result;
	}
		public static OperatingSystem getOSForXmlType(String osType){
			osType = osType.toLowerCase();
			String name = "";
			String arch = "";
			OperatingSystem result = null;
			if (osType.startsWith("mac")){
				result = OperatingSystem.MAC;
			} else{
				// Any code not starting with xp is treated as Vista, and the arch comes from the
				// last two characters; e.g. vista64 gives x64, hence VISTA64. A code shorter than
				// two characters makes substring throw.
				name = (osType.startsWith("xp")?"windows xp":"windows vista");
				arch = "x"+osType.substring(osType.length() - 2);
				result = OperatingSystem.getOS(name, arch);
			}
			return result;
		}

	/**
	 * @return all the operating systems
	 */
	public static OperatingSystem[] values(){
		EnumType[] vals = EnumType.values(OperatingSystem.class);
		OperatingSystem[] oss = new OperatingSystem[vals.length];
		// Copies into a fresh OperatingSystem array, which arraycopy type-checks element by
		// element.
		System.arraycopy(vals, 0, oss, 0, vals.length);
		return oss;
	}
}
