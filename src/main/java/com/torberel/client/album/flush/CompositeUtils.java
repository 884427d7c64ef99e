/*
 * Locates, reads and copies the files on disk that make up the saved composite templates of an
 * image project. Each composite lives in its own subdirectory of the project's Templates
 * directory. It counts as saved only when it holds both template.xml and lowRes.jpg, and its
 * identity is the ImageDataID element of template.xml, which getCompositeImageDataID writes into
 * the file when it is missing. getCompositeTemplateDir maps an ImageData back to its directory by
 * scanning the subdirectories, and the XML and file-gathering methods build on that lookup. The
 * copy methods walk a canvas's layers, duplicate masks, frames and shadow images into a target
 * directory, and point several layer objects at the copies.
 */
package com.torberel.client.album.flush;

import com.torberel.client.ImageProject;
import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompositeUtils {

	/**
	 * Builds the list of ImageData for each saved composite under Templates by reading each
	 * directory's ID and asking the project for the matching image data. A lookup that throws is
	 * printed and leaves iData null, so that composite is skipped and the scan goes on. When two
	 * directories resolve to an equal ImageData, the whole scan stops with an exception. Returns
	 * an empty list when Templates is missing or is not a directory, because listFiles then yields
	 * null.
	 */
	public static ArrayList getSavedCompositeImageDatas(ImageProject iProj) throws Exception {

		ArrayList list = new ArrayList();

		File file = new File(iProj.getProjectDir(), "Templates");
		File [] files = file.listFiles();

		if (files != null) {

			for (int ct=0; ct<files.length; ct++) {

				if ( savedCompositeExists(files[ct]) ) {

					ImageData iData = null;

					try {

						// Reading the ID may rewrite template.xml when it lacks an ImageDataID, so
						// even this scan can change files on disk.
						iData = iProj.getImageData(getCompositeImageDataID(files[ct]));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only non-null entries are ever added, so a null iData never matches here and
					// falls through to the null check below.
					if ( list.contains(iData) ) {
						System.err.println(" DUPLICATE IMAGE "+iData);

						Exception e = new Exception("There was an error opening your composite images \nbecause is more than one composite with the same name. \nPlease notify TorbeRel of the problem and they will help \nyou fix it.");

						throw e;
					}

					if (iData != null) list.add(iData);
				}
			}

			return list;

		} else {

			return list;
		}
	}






	/** Can't just check existance of directory so check for the template.xml and low-res of the composite. */
	public static boolean savedCompositeExists(File dir) {

		// Both files must exist; a directory holding only one of them is treated as not saved.
		if ( (new File(dir, "template.xml")).exists() &&  (new File(dir, "lowRes.jpg")).exists() ) 	 return true;
		else return false;
	}





	/** Get the description of the given composite.
	 *
	 */

	public static String getTemplateDescription(File parentDir) {

		// The empty string is returned when description.txt is missing or unreadable; an empty
		// file makes readLine return null, so the result can also be null.
		String str = "";

		try {

			InputStreamReader fr = new FileReader(new File(parentDir, "description.txt"));

			BufferedReader br = new BufferedReader(fr);

			try {
				// Only the first line of the file is used as the description.
				str = br.readLine();
			} finally {
				br.close();
			}

		} catch (IOException e)  {
		}

		return str;

	}








	/** Get the parent-image-dataID given the composite directory.
	 * @param parentDir
	 * @return String
	 */
	public static String getCompositeImageDataID(File parentDir) {

		String str = null;

		try {

			File file = new File(parentDir, "template.xml");

			Document doc = XmlUtils.getDocument( file );

			Element e = doc.getDocumentElement();

			/* No image data id in the model, so make one up from the description and save it. */
			if ( e.getElementsByTagName("ImageDataID").getLength() < 1) {

				// The ID is built from the description plus .comp, so a description of Summer
				// gives Summer.comp, and a null description gives null.comp through string
				// concatenation.
				str = getTemplateDescription( parentDir ) + ".comp";

				e.appendChild( XmlUtils.createNode(doc, "ImageDataID", str) );

				// The whole document is written back over template.xml, so later calls read the
				// stored ID instead of building it again; the finally block closes the stream even
				// when saving fails.
				OutputStream fout= new FileOutputStream(file);

				try {
					XmlQuickFix.saveDocument( doc, fout );

					fout.flush();
				} finally {
					fout.close();
				}


			} else {

				 // When several ImageDataID elements exist, only the first one is read.
				 str = XmlUtils.getNodeValue( (Element)e.getElementsByTagName("ImageDataID").item(0) );
			}

		} catch (ParserConfigurationException ioe) {

			ioe.printStackTrace();

			return str;

		} catch(FileNotFoundException e) {


		} catch(IOException ioe) {

			ioe.printStackTrace();

		} catch (SAXException ioe) {

			ioe.printStackTrace();
		}

		// A FileNotFoundException is swallowed without printing. On any caught failure the method
		// returns whatever str held, which is non-null only if the ID was built before the write
		// failed.
		return str;
	}


	/** Get the designer template directory for the given composite.
	 *
	 *
	 */
	public static File getCompositeTemplateDir(ImageData iData, ImageProject iProj) {

		//Maps to getImageData() method.
		String imgName = iData.getID();

		File file = new File(iProj.getProjectDir(), "Templates");
		File [] files = file.listFiles();

		if (files != null) {

			for (int ct=0; ct<files.length; ct++) {

				try {

					// Each directory's ID is read before it is checked for being saved. The first
					// saved directory whose ID equals the image's ID is returned, and null means
					// no saved directory matched.
					String str = getCompositeImageDataID(files[ct]);

					if (imgName.equals (str) && savedCompositeExists(files[ct]) ) return files[ct];

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;

		} else return null;
	}










	/** Return the template.xml document of the given image. */
	public static Document getCompositeTemplateXML(ImageData iData, ImageProject iProj) throws Exception {

		File f = getCompositeTemplateDir(iData, iProj);

		// A null directory means no saved composite matches, and callers get null rather than an
		// exception.
		if (f == null) return null;

		else {

			f = new File(f, "template.xml");
			return XmlUtils.getDocument( f );
		}
	}








	/**
	 * Collects what the composite's layers reference, so the list mixes File entries with
	 * ImageData for plain image areas. Each file is looked for at its recorded path, then by name
	 * in the template directory, then in the Images directory beside it. A required file that none
	 * of the three places holds raises an exception naming the image. Returns null when no saved
	 * template matches.
	 */
	public static ArrayList getCompositeImageAndArributes(ImageData iData, ImageProject iProj) throws Exception {

		ArrayList list = new ArrayList();

		// The directory and the document are each found by a separate full scan of Templates. The
		// document is non-null only when the same lookup finds a directory, so templateDirectory
		// is non-null after the null check below.
		File templateDirectory = getCompositeTemplateDir(iData, iProj);

		Document doc = getCompositeTemplateXML(iData, iProj);

		if (doc == null) return null;

		//iterate the layers.
		NodeList nList = doc.getElementsByTagName( "Layer" );

		Element elem;

		for (int ct=0; ct<nList.getLength(); ct++) {

			elem = (Element) nList.item(ct);

			String type = XmlUtils.getNodeValue( elem, "LayerType");

			if ( "type-frame".equals(type) ) { /** ImageFrame*/

				NodeList images = elem.getElementsByTagName( "FrameImageArea" );

				for (int imgCt=0; imgCt<images.getLength(); imgCt++) {

					String name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "Image");

					if (name != null) {

						File file = new File(name);

						//HR_ end.
						File f = new File(file.getParentFile(), "HR_"+file.getName() );

						//look in local directory.  If dne check the dir relative to the template dir.
						if ( !f.exists() ) {
							f = new File(templateDirectory, f.getName());

							if (!f.exists()) {

								File dir = new File(templateDirectory.getParent(), "Images");

								f = new File(dir, f.getName() );
							}
						}

						// The HR_ image is added even when none of the three locations holds it,
						// unlike the masks below, which must exist.
						list.add(f);
					}

					// An empty ImageMaskFile value means no mask, so both null and empty values
					// are skipped.
					name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "ImageMaskFile");

					if (name != null && !"".equals(name)) {

						File file = new File(name);

						if ( file.exists() ) {

							list.add( file );

						} else {

							file = new File(templateDirectory, file.getName());

							if (!file.exists()) {

								File dir = new File(templateDirectory.getParent(), "Images");

								file = new File(dir, file.getName() );
							}

							//Make sure that this file also exists.
							if (!file.exists() ) {
								System.err.println(" MISSING COMPOSITE ImAGE "+file);

								throw new Exception("The mask files for the image: "+iData.getID()+" are missing.");
							}


							list.add( file );
						}
					}
				} /** ImageFrame */



			//txt
			} else if ( ("type-text").equals(type) ) {

				String name = XmlUtils.getNodeValue(elem, "TextMaskFile");

				if (name != null) {

					// The path is resolved first and then overwritten with the location that was
					// found, and the _mask companion below is named from that final location.
					File file = new File(name);

					if ( file.exists() )  {

						list.add( file );

					} else {

						file = new File(templateDirectory, file.getName() );

						if ( !file.exists() ) {

							File dir = new File(templateDirectory.getParent(), "Images");

							file = new File(dir, file.getName() );
						}

						if ( !file.exists()) {

							throw new Exception("Text masks for the image: "+iData.getName()+" are missing.");

						} else list.add( file );
					}

					//_mask
					File hrm = new File(file.getParentFile(), file.getName()+"_mask" );

					if ( hrm.exists() ) {

						list.add( hrm );

					} else {

						hrm = new File(templateDirectory, hrm.getName() );

						if ( !hrm.exists() ) {

							File dir = new File(templateDirectory.getParent(), "Images");

							hrm = new File(dir, hrm.getName() );
						}

						if ( !hrm.exists()) {

							throw new Exception("Text masks for the image: "+iData.getID()+" are missing.");

						} else list.add( hrm );
					}

				}

			} else {

				NodeList images = elem.getElementsByTagName( "ImageArea" );

				for (int imgCt=0; imgCt<images.getLength(); imgCt++) {

					String name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "Image");

					if (name != null) {

						// Plain image areas add the project's ImageData for the name rather than a
						// File.
						list.add( iProj.getImageData(name) );
					}

					name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "ImageMaskFile");

					if (name != null && !"".equals(name)) {

						File file = new File(name);

						if ( file.exists() ) {

							list.add( file );

						} else {

							file = new File(templateDirectory, file.getName());

							if (!file.exists()) {

								File dir = new File(templateDirectory.getParent(), "Images");

								file = new File(dir, file.getName() );
							}

							//Make sure that this file also exists.
							if (!file.exists() ) {

								System.err.println("Bad Element: "+elem);

								throw new Exception("The mask files for the image: "+iData.getID()+" are missing.");
							}

							list.add( file );
						}
					}

					name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "ImageFrameFile");

					if (name != null && !"".equals(name)) {


						File file = new File(name);

						if ( file.exists() ) {

							list.add( file );

						} else {

							file = new File(templateDirectory, file.getName());

							if (!file.exists()) {

								File dir = new File(templateDirectory.getParent(), "Images");

								file = new File(dir, file.getName() );
							}

							//Make sure that this file also exists.
							if (!file.exists() ) {

								System.err.println("Bad Element: "+elem);

								throw new Exception("The FRAME mask files for the image: "+iData.getID()+" are missing.");
							}

							list.add( file );
						}

						//_mask
						file = new File(file.getParentFile(), file.getName()+"_mask");

						if ( file.exists() ) {

							list.add( file );

						} else {

							file = new File(templateDirectory, file.getName());

							if (!file.exists()) {

								File dir = new File(templateDirectory.getParent(), "Images");

								file = new File(dir, file.getName() );
							}

							//Make sure that this file also exists.
							if (!file.exists() ) {

								System.err.println("Bad Element: "+elem);

								throw new Exception("The FRAME mask files for the image: "+iData.getID()+" are missing.");
							}

							list.add( file );
						}
					}


				} /** ImageArea*/

				// Each layer that is neither a frame nor text may also carry one opacity mask,
				// checked once after all its image areas.
				String name = XmlUtils.getNodeValue( elem, "OpacityMaskFile");

				if (name != null && !"".equals(name)) {

					File file = new File(name);

					if ( file.exists() ) {

						list.add( file );

					} else {

						file = new File(templateDirectory, file.getName());

						if (!file.exists()) {

							File dir = new File(templateDirectory.getParent(), "Images");

							file = new File(dir, file.getName() );
						}

						//Make sure that this file also exists.
						if (!file.exists() ) {

							System.err.println("Bad Element: "+elem);

							throw new Exception("The opacity mask files for the image: "+iData.getID()+" are missing.");
						}

						list.add( file );
					}
				}
			}

			// Shadows are gathered for every layer type, frame and text layers included.
			NodeList images = elem.getElementsByTagName( "ImageShadow" );

			/** ImageShadow */
			for (int imgCt=0; imgCt<images.getLength(); imgCt++) {

				String name = XmlUtils.getNodeValue( (Element) images.item(imgCt), "ImageMaskFile");

				if (name != null) {

					File file = new File(name);

					// From a shadow mask recorded as s.png, both HR_s.png and HR_s.png_mask are
					// required, each found by the same three-place search.
					File hr = new File(file.getParentFile(), "HR_"+file.getName() );

					if ( hr.exists() ) {

						list.add( hr );

					} else {

						hr = new File(templateDirectory, hr.getName());

						if (!hr.exists()) {

							File dir = new File(templateDirectory.getParent(), "Images");

							hr = new File(dir, hr.getName() );
						}

						if (!hr.exists()) {

							throw new Exception("Drop shadow files for image: "+iData.getID()+" are missing.");

						} else list.add( hr );
					}

					File hrm = new File(file.getParentFile(), "HR_"+file.getName()+"_mask" );

					if ( hrm.exists() ) {

						list.add( hrm );

					} else {

						hrm = new File(templateDirectory, hrm.getName());

						if (!hrm.exists()) {

							File dir = new File(templateDirectory.getParent(), "Images");

							hrm = new File(dir, hrm.getName() );
						}

						if (!hrm.exists()) {

							throw new Exception("Drop shadow files for image: "+iData.getID()+" are missing.");

						} else list.add( hrm );
					}
				}
			}

		}

		return list;
	}







	/** Copy all mask files etc of the DigitalCanvas layers into the given directory. */
	public static void copyTemplateAttributes(DigitalCanvas canvas, File file) throws IOException {

		// Shadows are copied by default.
		copyTemplateAttributes(canvas, file, true);
	}



	/**
	 * Copies each layer's attached files into the given directory in a fixed order: image mask,
	 * frame files, text image, shadow, user mask, then opacity mask. Every call passes a null
	 * source, so files are copied from their current locations, and the frame and shadow steps
	 * copy both resolutions. Several steps point the layer objects at the new copies.
	 */
	public static void copyTemplateAttributes(DigitalCanvas canvas, File file, boolean copyShadow) throws IOException {

		canvas.getCanvasDir();

		//Iterate the layers and resave there masks.
		Iterator itr = canvas.getLayers().iterator();

		while (itr.hasNext()) {

			Layer l = (Layer)itr.next();
			ImageArea ia = l.getFirstImageArea();

			// A frame is also an ImageArea, so it goes through the image-area step first and then
			// the frame step.
			if (ia != null) copyImageAreaAttributes( null, file, ia);

			if (ia instanceof ImageFrame) {

				ImageFrame iFrame = (ImageFrame)ia;
				copyImageFrameAttributes( null, file, iFrame, false, false);
			}

			//TextImage
			if (l instanceof TextLayer) {

				copyTextAttributes(null, file, ((TextLayer) l).getTextImage(), false, false);
			}

			//ImageShadow
			if ( (l.getShadow()) != null && copyShadow) {

				copyImageShadowAttributes( null, file, l.getShadow(), false, false);
			}

			//UserMaskFile
			if (ia != null && ia.getUserMaskFile() != null) {

				// The user mask goes into a Masks subdirectory of the target, not into the target
				// itself.
				copyUserMaskAttributes(file, ia.getUserMaskFile(), ia, l.getShadow() );
			}

			//Opacity
			copyOpacityMask( null, file, l );
		}
	}





	/** Copy the userMaskFile and its low res version into the Masks dir. */
	public static void copyUserMaskAttributes(File to, File maskFile, ImageArea ia, ImageShadow is) throws IOException {

		// Existing copies are kept, so repeated calls copy each file at most once. The existence
		// check after each copy turns a silent copy failure into an IOException. The ImageArea is
		// pointed at the high-res copy only after both copies succeed.
		File dir = new File(to, "Masks");
		if (!dir.exists() ) dir.mkdir();

		File maskCopy = new File(dir, maskFile.getName() );

		if ( !maskCopy.exists() ) {
			try {

				FileUtils.copyFile(maskFile, maskCopy);

			} catch (IOException ioe) {
				throw ioe;
			}

			if ( !maskCopy.exists() ) throw new IOException("Could not copy file: "+maskFile.toString());
		}

		//Low res version.
		File maskCopyLR = new File(dir, MaskSettings.getLowResMaskFile(maskFile).getName() );

		if ( !maskCopyLR.exists() ) {
			try {

				FileUtils.copyFile( MaskSettings.getLowResMaskFile(maskFile), maskCopyLR);

			} catch (IOException ioe) {
				throw ioe;
			}

			if ( !maskCopyLR.exists() ) throw new IOException("Could not copy file: "+MaskSettings.getLowResMaskFile(maskFile).toString());
		}

		//set the new userMaskFile on the ImageArea.
		ia.setUserMask(maskCopy);
	}




	public static void copyImageAreaAttributes(File from, File to, ImageArea ia ) throws IOException {

		//ImageMask
		File mask = ia.getImageMaskFile();

		if (mask != null) {

			if (from != null) mask = new File(from, mask.getName() );

			if (mask != null && mask.exists() ) {

				// A non-frame area first gets a new mask file, and the copy takes that new file's
				// name rather than the source's; a frame keeps its mask name.
				if ( !(ia instanceof ImageFrame) ) ia.createImageMaskFile();

				File f = new File(to, ia.getImageMaskFile().getName());

				try {

					FileUtils.copyFile(mask, f);

				} catch (IOException ioe) {
					throw ioe;
				}

				if ( !f.exists() ) throw new IOException("Could not copy file: "+mask.toString());

				ia.setImageMaskFile(f);
			}
		}

		// An existing frame file is created again rather than copied.
		if (ia.getImageFrameFile() != null) ia.createImageFrameFile();
	}




	/**
	 * The two flags choose what is copied: lowResOnly skips the high-res image and its mask, and
	 * highResOnly skips the low-res image. Only when both are false is the frame pointed at its
	 * copy in the target. With a non-null from, each source is looked up by name in that directory
	 * instead of at its recorded path.
	 */
	public static void copyImageFrameAttributes(File from, File to, ImageFrame iFrame, boolean lowResOnly, boolean highResOnly) throws IOException {

		File frameFile = iFrame.getImageFile();
		File lowRes = iFrame.getLowResFile();

		if (from != null) {
			frameFile = new File(from, frameFile.getName() );
			lowRes = new File(from, lowRes.getName() );
		}

		if (!lowResOnly) {

			File f = iFrame.getHighResFile();
			if (from != null) f = new File(from, f.getName() );

			if (f == null || !f.exists()) throw new IOException("Could not copy file: /n/n"+f);

			File nf = new File(to, f.getName());

			try {

				FileUtils.copyFile(f, nf);

			} catch (IOException ioe) {
				throw ioe;
			}

			if ( !nf.exists()) throw new IOException("Could not copy file: /n/n"+nf.toString());

			//Image_Mask_File
			f = iFrame.getImageMaskFile();
			if ( f != null && !"".equals(f.getAbsolutePath()) ) {

				// The mask is taken from beside the frame file, whatever directory its own path
				// names, and a copy already in the target is kept.
				f = new File(frameFile.getParentFile(), f.getName() );

				if (from != null) f = new File(from, f.getName() );

				if(f == null || !f.exists()) throw new IOException("Could not copy file: /n/n"+f.toString());

				File nf1 = new File(to, f.getName());

				if ( !nf1.exists() ) {
					try {

						FileUtils.copyFile(f, nf1);

					} catch (IOException ioe) {
						throw ioe;
					}
				}

				if ( !nf1.exists() ) throw new IOException("Could not copy file: /n/n"+nf1.toString());

			}
		}

		if (!highResOnly) {

			if (lowRes == null || !lowRes.exists()) throw new IOException("Could not copy file: "+lowRes);

			//Image_lowResImage
			File nf = new File(to, lowRes.getName());

			try {

				FileUtils.copyFile(lowRes, nf);

			} catch (IOException ioe) {
				throw ioe;
			}

			if ( !nf.exists()) throw new IOException("Could not copy file: "+nf.toString());
		}

		if ( !lowResOnly && !highResOnly ) {

			//Set new modified frameImage.
			frameFile = new File(to, frameFile.getName());
			iFrame.setImageFile( frameFile );
		}
	}





	/**
	 * From a shadow mask recorded as s.png, the high-res step copies HR_s.png and HR_s.png_mask
	 * and throws if either copy is absent afterwards. The low-res step copies LR_s.png. A non-null
	 * from makes all three names resolve inside that directory.
	 */
	public static void copyImageShadowAttributes(File from, File to, ImageShadow iShadow, boolean lowResOnly, boolean highResOnly) throws IOException {

		//ImageMaskFile.
		String name = iShadow.getImageMaskFile().getAbsolutePath();

		if (name != null) {

			File maskPath = new File(name);

			if (from != null) maskPath = new File(from, maskPath.getName() );

			//HR__
			if (!lowResOnly) {

				File hr = new File(maskPath.getParentFile(), "HR_"+maskPath.getName() );

				File nf = new File(to, hr.getName());

				try {

					FileUtils.copyFile(hr, nf);

				} catch (IOException ioe) {
					throw ioe;
				}

				if ( !nf.exists()) throw new IOException("Could not copy file: "+nf.toString());

				//HR__mask
				File hrm = new File(maskPath.getParentFile(), "HR_"+maskPath.getName()+"_mask" );

				nf = new File(to, hrm.getName());

				try {

					FileUtils.copyFile(hrm, nf);

				} catch (IOException ioe) {
					throw ioe;
				}

				if ( !nf.exists()) throw new IOException("Could not copy file: "+nf.toString());
			}

			//LR_
			if (!highResOnly) {

				File lr = new File(maskPath.getParentFile(), "LR_"+maskPath.getName() );
				File nf = new File(to, lr.getName());

				try {

					FileUtils.copyFile(lr, nf);

				} catch (IOException ioe) {

					//A failed low res copy is only reported.
					ioe.printStackTrace();
				}

				nf.exists();
			}
		}
	}






	/**
	 * Nothing is copied here; when a text image file is set, it is only created again.
	 */
	public static void copyTextAttributes(File from, File to, TextImage tImage, boolean lowResOnly, boolean highResOnly) throws IOException {

		//Re-create the text image file.
		File f = tImage.getTextImageFile();

		if ( f != null) tImage.createTextImageFile();
	}





	public static void copyOpacityMask(File from, File to, Layer l) throws IOException {

		//Only copy the mask when the layer is not at 100% opacity.
		if (l.getOpacity() != 1.0) {

			File omask = l.getOpacityMaskFile();
			if (from != null) omask = new File(from, omask.getName() );

			if (omask != null && omask.exists() ) {

				try {

					FileUtils.copyFile(omask, new File(to, omask.getName()) );

				} catch (IOException ioe) {

					throw ioe;
				}

				if ( !(new File(to, omask.getName()) ).exists() ) throw new IOException("Could not copy file: "+omask.getName() );
			}
		}
	}







	/** Get the Images dir to place imageMask files into. */
	public static File getProjectTemplateImagesDir(DigitalCanvas dc) {

		// The directory sits beside the canvas directory and is created on first request, along
		// with any missing parents.
		File to = new File(dc.getCanvasDir().getParentFile(), "Images");
		if (!to.exists()) to.mkdirs();

		return to;
	}






	/**
	 * The template's directory is deleted from disk first. The thumb is then removed from the
	 * all-templates group and from each group that lists it. Only the groups that listed it are
	 * saved here.
	 */
	public static void deleteTemplate(DigitalTemplateThumb thumb, TemplateDesigner td) throws Exception {

		//delete the file from disk.
		FileUtils.deleteDir( thumb.getXmlFile().getParentFile() );


		//Remove any and all instances in the template groups and then save the group.
		td.getAllTemplatesGroup().removeTemplate(thumb);

		Iterator itr = td.getTemplateGroups().iterator();

		while (itr.hasNext()) {

			TemplateGroup tg = (TemplateGroup) itr.next();

			if ( tg.getGroupList().contains(thumb) ) {

				tg.getGroupList().remove( thumb );

				tg.save();
			}
		}
	}








	private static long uniqueSaveVal = 1;
	/**
	 * Each call increments the shared counter and puts it in front of the current time in
	 * milliseconds, so a counter of 2 and a time of 123 give 2123. Synchronization keeps two
	 * threads from getting the same counter value.
	 */
	public static synchronized String getUniqueFileName() {
		uniqueSaveVal =  uniqueSaveVal + 1;
		return uniqueSaveVal + String.valueOf(System.currentTimeMillis());
	}


}
