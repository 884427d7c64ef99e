/*
 * Shows a modal dialog that lets the user line up an image whose file on disk has been rotated
 * since its size and rotation were recorded, then applies the chosen turn. The constructor builds
 * the layout and blocks in setVisible until the dialog is disposed. The left preview is the
 * recorded thumbnail with its recorded rotation undone; the right one is a scaled copy of the
 * current high-resolution file. The rotate buttons turn only the left preview while tracking a net
 * angle and swapped dimensions. OK either applies that angle through rotate90 (edit-order path) or
 * writes a rotated JPEG that getResult returns (invoicing path), after which callers read ok.
 */
package com.torberel.client;

import com.torberel.core.xml.XmlQuickFix;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;
import com.torberel.utils.SystemResources;
import com.torberel.utils.XmlUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import layout.TableLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as its own button and window listener, so every button click and the window-close request
 * end up in actionPerformed.
 */
public class RotateMismatchPanel extends JPanel implements ActionListener, WindowListener {
	/**
	 * Values for from; they choose the dialog wording, the cancel button label and what OK does.
	 */
	public static final int FROM_EDIT_ORDER = 0;
	public static final int FROM_INVOICING = 1;
	
	private ImageData iData = null;
	private ImagePanel ipLowRes = null;
	private ImagePanel ipHighRes = null;
	private Window parent = null;
	private JDialog jDialog = null;
	private JPanel jpRotateLabel = null;
	private JLabel jlRotateDim = null;
	private Dimension curDim = null; //current dimensions of the image
	private JButton jbRotateLeft = null;
	private JButton jbRotateRight = null;
	private JButton jbCancel = null;
	private JButton jbOk = null;
	/**
	 * Full-size image read from the original file; it is flushed and nulled on cancel and after
	 * OK.
	 */
	private BufferedImage highRes = null; 
	private File resultFile = null;
	/**
	 * Net turn applied to the left preview, kept in {-90, 0, 90, 180}: left subtracts 90 and wraps
	 * -180 to 180, right adds 90 and wraps 270 to -90.
	 */
	private int rotation = 0;
	private int from = -1;
	
//  Set when the OK button has been clicked
    public boolean ok = false;

	/**
	 * All the work happens in buildDisplay, which shows a modal dialog, so the constructor returns
	 * only after the dialog is disposed.
	 */
	public RotateMismatchPanel(Window parent, ImageData iData, int from) {
		this.parent = parent;
		this.iData = iData;
		this.from = from;
		buildDisplay();
	}
	private void buildDisplay() {
		// The owner must be a Frame or a Dialog; the cast picks the matching JDialog constructor,
		// and true makes the dialog modal.
		if (parent instanceof Frame)
			jDialog = new JDialog((Frame)parent, "Image Sizes Do Not Match", true);
		else
			jDialog = new JDialog((Dialog)parent, "Image Sizes Do Not Match", true);
		jDialog.addWindowListener(this);
		// Closing is routed through windowClosing, which asks for the same confirmation as the
		// cancel button.
		jDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		ImageIcon leftIcon = SystemResources.getImageIcon("RotateCropSetLeft.gif");
		ImageIcon rightIcon = SystemResources.getImageIcon("RotateCropSetRight.gif");
		
		// TableLayout sizes: values below 1 are fractions of the space, larger ones are pixels,
		// and FILL takes the remainder. The icon row is twice the rotate icon height. Constraints
		// below are either "column, row" or a column/row span.
		double[][] size = {{10, .2, 10, .2, 20, TableLayout.FILL, 10, TableLayout.FILL, 10},  //cols
						   {10, .35, 15, .15, 5, leftIcon.getIconHeight() * 2, 5, TableLayout.FILL, 10, .10, 15, 28, 10 }};
		setLayout(new TableLayout(size));
		
		//size recorded when the image was added vs. size of the file on disk now
		Dimension oldDim = iData.getHighResOriginalSize();
		
		// Dimensions of the file as it is now, shown under the right-hand image for comparison.
		Dimension newDim = JavaFuncs.getImageDimensions(iData.getOriginalFile());
		
		String msg = null;
		if (from == FROM_INVOICING)
			msg = "<html><b>This high-resolution image has been rotated since it was first added " +
							"<p>to the project. <p><p>Rotate the image on the left so that it looks like the image on the right. </b><p>";
		else
			msg = "<html><b>This high-resolution image has been rotated since being opened in the " +
							"<p>external editor. <p><p>Rotate the image on the left so that it looks like the image on the right. </b><p>";
		
		add(new JLabel(msg), "1, 1, 7, 1");
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Original High-Resolution Image"));
		add(panel, "1, 3, 4, 3");
		
		panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Current High-Resolution Image"));
		add(panel, "5, 3, 7, 3");
		
		jbRotateLeft = new JButton(leftIcon); 
		jbRotateLeft.addActionListener(this);
		add(jbRotateLeft, "1, 5");
		
		jbRotateRight = new JButton(rightIcon); 
		jbRotateRight.addActionListener(this);
		add(jbRotateRight, "3, 5");
		
		// An IOException or a second OutOfMemoryError while loading leaves one or both previews
		// out, and the dialog is still shown.
		try {
			// Undoes the recorded rotation on the thumbnail: the sign gives the direction, and
			// each 90 degrees is one turn with the direction inverted. For example, -180 gives
			// rotateRight false, posRotation 180 and two turns passing true. A value that is not a
			// multiple of 90 gives no turn.
			int orgRotation = (int)iData.getImageRotation();
			boolean rotateRight = orgRotation > 0;
			
			int posRotation = rotateRight ? orgRotation : -orgRotation;
			
			int numRotations = 0;
			
			if (posRotation % 90 == 0)
				numRotations = posRotation / 90;
			
			BufferedImage image = iData.getThumbImage();
			
			for (int i = 0; i < numRotations; i++)
				image = ImageUtils.rotate(image, !rotateRight);
			
			ipLowRes = new ImagePanel(this, image);
			add(ipLowRes, "1, 7, 3, 7");
			
			try {
				// Collects garbage before the large read and retries once after an
				// OutOfMemoryError; a second failure goes to the outer catch.
				System.gc();
				highRes = iData.getOriginalImage();
			}
			catch (OutOfMemoryError oome) {
				System.gc();
				
				highRes = iData.getOriginalImage();
			}
			
			//scale it down to a little above thumbnail size
			BufferedImage hrThumb = ImageUtils.scaleImage(highRes, (double)(SystemPreferences.getThumbSize() + 70) / (double)Math.max(highRes.getWidth(), highRes.getHeight()));
			
			
			// hrThumb is scaled so its longer side is about the thumb size plus 70. With a thumb
			// size of 100 and a 4000 x 3000 file, the factor is 170 / 4000 = 0.0425. ImagePanel
			// then draws it at most 110 pixels per side.
			ipHighRes = new ImagePanel(this, hrThumb);
			add(ipHighRes, "5, 7, 7, 7");
		}
		
		catch (IOException e) {
			e.printStackTrace();
			
			msg = null;
			if (from == FROM_INVOICING)
				msg = "<html>We encountered an error while reading in one of the <p>images. This could be caused by an image being moved, " +
						"<p>renamed, or corrupted. It is recommended that you cancel " +
						"<p>the order and try again.";
			else
				msg = "<html>We encountered an error while reading in one of the <p>images. This could be caused by an image being moved, " +
						"<p>renamed, or corrupted. It is recommended that you verify <p>the location of your original images, and if they have " +
						"<p>changed, use the relinking tool to correct the issue.";
			// The message differs by caller, and the dialog still opens afterwards with whatever
			// previews were built.
			JOptionPane.showMessageDialog(jDialog, msg, "Unable to Load Image", JOptionPane.ERROR_MESSAGE);
		}
		catch (OutOfMemoryError e) {
			// Releases the full-size image reference, if one was loaded, before reporting.
			if (this.highRes != null) {
				this.highRes.flush();
				this.highRes = null;
				System.gc();
			}
			
			e.printStackTrace();
			
			showOutOfMemoryError();
		}
		
		// The left label starts at the recorded size and is swapped on each turn, so it matches
		// newDim once the preview is turned to look like the current file.
		curDim = oldDim;
		
		jpRotateLabel = new JPanel(new GridBagLayout());
		jlRotateDim = new JLabel(new StringBuffer(String.valueOf(curDim.width)).append(" x ").append(curDim.height).toString());
		jpRotateLabel.add(jlRotateDim);
		add(jpRotateLabel, "1, 9, 4, 9");
		
		panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel(new StringBuffer(String.valueOf(newDim.width)).append(" x ").append(newDim.height).toString()));
		add(panel, "5, 9, 7, 9");
		
		// The cancel label depends on the caller.
		if (from == FROM_INVOICING)
			jbCancel = new JButton("Cancel Order");
		else if (from == FROM_EDIT_ORDER)
			jbCancel = new JButton("Cancel");
		
		jbCancel.addActionListener(this);
		add(jbCancel, "5, 11");
		
		jbOk = new JButton("OK");
		jbOk.addActionListener(this);
		add(jbOk, "7, 11");
		
		jDialog.getContentPane().add(this);
		jDialog.setResizable(false);
		// Fixed dialog size, wider on the Mac.
		if(SystemPreferences.isMac)
			jDialog.setSize(505, 400);
		else
			jDialog.setSize(430, 400);
		
		jDialog.setLocation(ImageMainWelcome.getLocationRelativeTo(jDialog, parent));
		
		// Blocks here until the dialog is disposed, because the dialog is modal.
		jDialog.setVisible(true);
	}

	/**
	 * Builds the out-of-memory warning with the program name inserted and passes it to
	 * SwingUtils.showMessageLater with the dialog as owner.
	 */
	private void showOutOfMemoryError(){
		
		String strTmpMessage = new StringBuffer(
				"<html>We were not able to generate the thumbnail for one of the images. " +
				"<p>The image file was bigger than was possible to hold in memory for " +
				"<p>generating the thumbnail in ").append(ImageMain.PROGRAM_NAME).append(". <p>" +
				
				"To better understand how to avoid this issue, go to our <p>" +
				"knowledgebase website at " +
				"http://www.support-site.example/website/support/esupport/index.php<p>" +
				"look for Outof Memory error<p>").toString();
		
		SwingUtils.showMessageLater(jDialog, strTmpMessage, "Image Too Big", JOptionPane.WARNING_MESSAGE);
		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final Object src = e.getSource();
		
		// Left and right turn only the low-resolution preview; nothing on disk or in iData changes
		// until OK.
		if (src == jbRotateLeft) {
			ipLowRes.rotate90(false);
			
			rotation -= 90;
			if (rotation <= -180)
				rotation += 360;
			
			// A 90 degree turn swaps width and height. The label is rebuilt and the panel
			// revalidated so the new text is laid out.
			curDim = new Dimension(curDim.height, curDim.width);
			
			jpRotateLabel.remove(jlRotateDim);
			jlRotateDim = new JLabel(new StringBuffer(String.valueOf(curDim.width)).append(" x ").append(curDim.height).toString());
			jpRotateLabel.add(jlRotateDim);
			
			jpRotateLabel.validate();jpRotateLabel.repaint();
		}
		else if (src == jbRotateRight) {
			ipLowRes.rotate90(true);
			rotation += 90;
			// Example: from 180, a right turn gives 270, which wraps to -90.
			if (rotation > 180)
				rotation -= 360;
			
			curDim = new Dimension(curDim.height, curDim.width);
			
			jpRotateLabel.remove(jlRotateDim);
			jlRotateDim = new JLabel(new StringBuffer(String.valueOf(curDim.width)).append(" x ").append(curDim.height).toString());
			jpRotateLabel.add(jlRotateDim);
			
			jpRotateLabel.validate();jpRotateLabel.repaint();
		}
		else if (src == jbCancel) {
			String strMessage = new StringBuffer("<html>Are you sure you want to cancel updating" +
					"<p>the image in ").append(ImageMain.PROGRAM_NAME).append("?").toString();
			String[] strOptions = new String[] {"Yes", "No"};
			// Index 0 is Yes and No is the default. Closing the option dialog returns -1, which
			// leaves this dialog open.
			int n = JOptionPane.showOptionDialog(jDialog, strMessage, "Cancel Update", 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, strOptions, strOptions[1]);
			if (n == 0) {
				ok = false;
				
				//flush high res
				if (highRes != null) {
					highRes.flush();
					highRes = null;
					System.gc();
				}
				
				// Disposing ends the modal loop, so the constructor returns with ok false.
				jDialog.dispose();
			}
		}
		else if (src == jbOk) {
			ok = true;
			
			// Same split as in buildDisplay: -90 gives one turn, 90 gives one turn, and 180 gives
			// two.
			boolean rotateRight = rotation > 0;
			
			// posRotation is 0, 90 or 180, so numRotations is 0, 1 or 2.
			int posRotation = rotateRight ? rotation : -rotation;
			
			int numRotations = 0;
			
			if (posRotation % 90 == 0)
				numRotations = posRotation / 90;
			
			// Edit-order path: rotate90 records each turn on iData instead of rewriting the file.
			// Since rotation is in {-90, 0, 90, 180}, a non-negative value means rotation / 90
			// right turns and a negative value is exactly one left turn.
			if (from == FROM_EDIT_ORDER) {
				if (rotation >= 0) {
					for (int x = 0; x < rotation; x += 90)
						rotate90(true);
				}
				//the rotation is below zero, so rotate left...
				else {
					rotate90(false);
				}
				
				if (highRes != null) {
					highRes.flush();
					highRes = null;
					System.gc();
				}
				
			}
			else if (from == FROM_INVOICING) {
				// Invoicing path: rotates the full-size image and saves it as a JPEG at quality 1
				// in Rotated Images under the program home, named by the image ID.
				try {
					//load the high res image if it isn't loaded yet, then rotate it
					if (highRes == null) {
						try {
							System.gc();
							highRes = iData.getOriginalImage();
						}
						catch (OutOfMemoryError oome) {
							System.gc();
							
							highRes = iData.getOriginalImage();
						}
					}
					
					// Each turn passes the inverse of rotateRight to ImageUtils.rotate, the same
					// convention used when undoing the recorded rotation on the thumbnail.
					for (int i = 0; i < numRotations; i++)
						highRes = ImageUtils.rotate(highRes, !rotateRight);
					
					//now write this file out to a temp location
					File rotateDir = new File(SystemPreferences.getTorbeRelHome(), "Rotated Images");
					
					// Creates the folder and any missing parents if needed.
					rotateDir.mkdirs();
					
					resultFile = new File(rotateDir, iData.getID());
					
					ImageUtils.saveJPEG(highRes, resultFile, 1F);
				}
				catch (IOException ioe) {
					String msg = new StringBuffer("<html>We were unable to write the rotated high-resolution image <p>out to a temporary file. It is recommended that you cancel " +
							"<p>the order and try again. If this problem continues, please <p>notify Example Imaging of the following error: <p><p>").append(ioe).append(" <p>").toString();
					
					JOptionPane.showMessageDialog(jDialog, msg, "Unable to Write Image", JOptionPane.WARNING_MESSAGE);
				}
				catch (OutOfMemoryError oome) {
					String msg = "<html>There was not enough memory avaialble to write the rotated " +
						"<p>high-resolution image to a temporary file. It is recommended " +
						"<p>that you cancel the order and try again. <p>";
					
					// The memory advice differs by platform.
					if(!SystemPreferences.isMac)
					{
						msg += new StringBuffer("You can try to allocate more memory to ")
            							.append(ImageMain.PROGRAM_NAME)
            							.append(" by going to <p>")
        							.append("Preferences under Setup on the main menu, and then selecting System <p>")
        								.append("Options.").toString();	
					}
					else
					{
						msg += new StringBuffer("If you wish to allocate more memory to ")
							.append(ImageMain.PROGRAM_NAME).append(" and know <p>")
							.append("how to edit a program's Info.plist file,  please do so. For assistance <p>")
							.append("on this topic, please contact our customer support (contact information <p>")
							.append("available at http://www.support-site.example).").toString();
					}
					
					JOptionPane.showMessageDialog(jDialog, msg, "Unable to Write Image", JOptionPane.WARNING_MESSAGE);
				}
				finally {
					// Runs after success or after either failure, so on this path the full-size
					// image reference is dropped in every case.
					if (highRes != null) {
						highRes.flush();
						highRes = null;
						System.gc();
					}
				}
			}
			
			//on the Mac, wait briefly before disposing the dialog
			if(SystemPreferences.isMac)
			{

				try
				{

					// On the Mac the handler pauses one second on the event thread before
					// disposing.
					Thread.currentThread().sleep(1000);
				}
				catch(InterruptedException ex)
				{
					
				}
			}
			// Ends the modal loop; the constructor returns with ok true and, on the invoicing
			// path, resultFile set once its name was built.
			jDialog.dispose();
		}
		
	}
	
	/**
	 * Records one 90 degree turn on iData, swaps its recorded size and, if the image is used in a
	 * composite, rewrites each template.xml to match. Composite images themselves are skipped. The
	 * event value is -90 for a right turn and 90 for a left one. The work runs while holding the
	 * iData lock.
	 */
	public void rotate90(boolean right) {
		if (iData.isCompositeImage())
			return;
		
		synchronized (iData) {
			iData.addEvent("rotate", right ? "-90" : "90");
			
			iData.setHighResOriginalSize(new Dimension(iData.getHighResOriginalSize().height, iData.getHighResOriginalSize().width));
			
			// Each direct subfolder of the project's Templates folder is expected to hold a
			// template.xml. Every one is parsed, updated and written back, even when no element
			// matches.
			if (iData.isUsedInComposite()) {
				try {
					//grab the template.xml file
					File templatesDir = new File(iData.iProj.getProjectDir(), "Templates");
					
					File[] dirs = templatesDir.listFiles();
					
					File xmlFile = null;
					
					Element val, rep;
					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					//don't resolve external entities or DTDs
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder bldr = factory.newDocumentBuilder();
					
					for (int x = 0; x < dirs.length; x++) {
						xmlFile = new File(dirs[x], "template.xml");
							
						Document doc = bldr.parse(xmlFile);
						
						NodeList nl = doc.getElementsByTagName("ImageData");
						
						for (int n = 0; n < nl.getLength(); n++) {
							// The image ID is the text of the first Image element under the
							// ImageData element's parent. On a match, the width, height and
							// rotation children are replaced with new nodes carrying iData's
							// current values.
							Element id = (Element)((Element)nl.item(n).getParentNode()).getElementsByTagName("Image").item(0);
							
							if (iData.getID().equals(XmlUtils.getNodeValue(id))) {
								val = (Element)((Element)nl.item(n)).getElementsByTagName("TemplateImageOrgWidth").item(0);
								rep = (Element)XmlUtils.createNode(doc, "TemplateImageOrgWidth",
										new StringBuffer(String.valueOf(iData.getHighResOriginalSize().width)).toString());
								val.getParentNode().replaceChild(rep, val);
								
								val = (Element)((Element)nl.item(n)).getElementsByTagName("TemplateImageOrgHeight").item(0);
								rep = (Element)XmlUtils.createNode(doc, "TemplateImageOrgHeight",
										new StringBuffer(String.valueOf(iData.getHighResOriginalSize().height)).toString());
								val.getParentNode().replaceChild(rep, val);
								
								val = (Element)((Element)nl.item(n)).getElementsByTagName("TemplateImageRotation").item(0);
								rep = (Element)XmlUtils.createNode(doc, "TemplateImageRotation",
										new StringBuffer(String.valueOf(iData.getImageRotation())).toString());
								val.getParentNode().replaceChild(rep, val);
							}
						}
						
						// Overwrites the template file in place with the edited document.
						OutputStream fout = new FileOutputStream(xmlFile);
						
						XmlQuickFix.saveDocument(doc, fout);
						
						fout.flush();
						fout.close();					
					}
				}
				catch (ParserConfigurationException pce) {
				}
				catch (SAXException saxe) {
				}
				catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Returns the file written on the invoicing OK path, or null if OK never got that far.
	 */
	public File getResult() {
		return resultFile;
	}
	/**
	 * Draws one image centred and scaled to fit a 110 pixel square, or the word Preview when there
	 * is no image.
	 */
	private static class ImagePanel extends JPanel {
		private BufferedImage image = null;
		final RotateMismatchPanel owner;
		
		public ImagePanel(final RotateMismatchPanel panel, BufferedImage bi) {
			super();
			
			owner = panel;
			
			image = bi;
		}
		
		public void setImage(BufferedImage bi) {
			image = bi;
		}
		
		public BufferedImage getImage() {
			return image;
		}
		
		/**
		 * Replaces the image with a turned copy, then revalidates and repaints so the new shape is
		 * drawn.
		 */
		public void rotate90(boolean right) {
			image = ImageUtils.rotate(image, right);
			
			invalidate();
			validate();
			repaint();
		}
		
		public void paint(Graphics g) {
			super.paint(g);
			
			if (image != null) {
				// Fits the image within max while keeping aspect ratio AR. A 200 x 100 image gives
				// AR 2: w is cut to 110 and h to 55, and the height check then leaves it. A 100 x
				// 300 image skips the width check and becomes 36 x 110.
				int max = 110;
				
				double AR = (double)image.getWidth() / (double)image.getHeight();	
				int w = image.getWidth();
				int h = image.getHeight();
				
				if (w > max) {
					w = max;
					h = (int)((double)w / AR);
				}
				if (h > max) {
					h = max;
					w = (int)((double)h * AR);
				}
				
				// Centres the drawn rectangle in the panel.
				int x = getSize().width / 2 - w / 2;
				int y = getSize().height / 2 - h / 2;
				
				((Graphics2D)g).drawImage(image, x, y, w, h, this);
			}
			else {
				// Centres the placeholder horizontally; the y value is the text baseline at
				// mid-height.
				FontMetrics metrics = g.getFontMetrics();
				int w = metrics.stringWidth("Preview");
				g.drawString("Preview", getSize().width / 2 - w / 2, getSize().height / 2);
			}
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowActivated(WindowEvent arg0) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosed(WindowEvent arg0) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowClosing(WindowEvent arg0) {
		// The window close button behaves like Cancel, including the Yes/No confirmation.
		actionPerformed(new ActionEvent(jbCancel, 0, ""));
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeactivated(WindowEvent arg0) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowDeiconified(WindowEvent arg0) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowIconified(WindowEvent arg0) {}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	@Override
	public void windowOpened(WindowEvent arg0) {}
}
