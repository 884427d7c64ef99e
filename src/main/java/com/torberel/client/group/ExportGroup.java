/*
 * Exports every image of a chosen image group into a folder the user picks, either as plain file
 * copies or as cropped JPEGs, at high or low resolution. The constructor builds and shows a modal
 * dialog whose buttons route through actionPerformed. "Export To..." asks for a folder, then runs
 * the copy loop on a separate thread while a progress dialog tracks it. Closing that progress
 * dialog clears the shared keepGoing flag, which the worker checks before each image. A high-res
 * remote original that is missing locally is fetched to a local path, used for that one image,
 * then deleted, and the image's original path is restored.
 */
package com.torberel.client.group;

import com.torberel.client.ImageProject;
import com.torberel.client.network.FileDispatcher;
import com.torberel.ui.LPComboBox;
import com.torberel.ui.LPFileChooser;
import com.torberel.utils.CropSet;
import com.torberel.utils.FileUtils;
import com.torberel.utils.ImageData;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.ProgressBarDialog;
import com.torberel.utils.SwingUtils;
import com.torberel.utils.SystemPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import layout.TableLayout;

public class ExportGroup implements ActionListener, WindowListener {

	protected Component parent = null;
	protected ImageGroup iGroup = null;
	protected ImageProject iProj = null;

	protected JDialog dialog = null;
	protected JCheckBox rename = null;
	protected JCheckBox crop = null;
	protected JCheckBox highRes = null;
	protected LPComboBox jCombo = null;

	/**
	 * Because the dialog is modal, the constructor does not return until the dialog is hidden, so
	 * the whole export interaction happens inside this call.
	 */
	public ExportGroup(Window parent, ImageGroup iGroup, ImageProject iProj) {
		this.parent = parent;
		this.iGroup = iGroup;
		this.iProj = iProj;

		buildDisplay();
	}

	/**
	 * Written by windowClosing on the event thread and read by the export thread, hence volatile;
	 * export resets it to true before each run.
	 */
	private volatile boolean keepGoing = true;

	/**
	 * Copies the remote original into a local folder and, on success, points iData's original file
	 * at that copy. On failure it warns the user and returns false, leaving iData unchanged. The
	 * caller must keep the old path so it can be restored later.
	 */
	private boolean copyRemoteImage(ImageData iData) {

		// The copy lands in "Remote Images" under the TorbeRel home directory with the original
		// file name, so two images sharing a name reuse the same path.
		File to = new File(SystemPreferences.TORBEREL_HOME_DIRECTORY
				+ File.separator + "Remote Images", iData.getOriginalFileName());

		if (!FileDispatcher.readRemoteFile(iData.getOriginalFile(), to)) {
			String msg = "<html>An error occurred while reading the image from "
					+ "the remote <p>host. Please make sure a TorbeRel server is "
					+ "running on the <p>remote host and try again.";
			boolean b = SwingUtils.showMessageAndWait(parent, msg,
					"Unable to Read File", JOptionPane.WARNING_MESSAGE, true);
			// When showMessageAndWait returns false, the same warning is queued with
			// showMessageLater so the user still sees it.
			if (!b) {
				SwingUtils.showMessageLater(parent, msg, "Unable to Read File",
						JOptionPane.WARNING_MESSAGE);
			}
			return false;
		}

		iData.setOriginalImage(to);

		return true;
	}

	/**
	 * Undoes copyRemoteImage: deletes the file iData now names as its original, which is the
	 * fetched copy, and puts back the saved path. Returns false and does nothing when no path was
	 * saved.
	 */
	private boolean deleteLocalImage(ImageData iData, File orgImageFile) {

		if (orgImageFile != null) {
			iData.getOriginalFile().delete();
			iData.setOriginalImage(orgImageFile);
			orgImageFile = null;
			return true;
		}

		return false;

	}

	private void export() {

		LPFileChooser ch = new LPFileChooser(FileUtils.getDesktop());
		ch.setDialogTitle("Select Folder");
		ch.setMultiSelectionEnabled(false);
		ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

		if (ch.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {

			File selected = ch.getSelectedFile();

			// A folder that does not exist is created; if creation fails, the second check stops
			// the export with a warning.
			if (!selected.exists()) {
				selected = FileUtils.makeDirExist(selected);
			}

			if (!selected.exists()) {
				String msg = "<html>The folder you specifed does not exist. "
						+ "<p>Please select a different folder.";
				SwingUtils.showMessageLater(parent, msg,
						"Folder Doesn't Exist", JOptionPane.WARNING_MESSAGE);
				return;
			}

			final File file = selected;
			keepGoing = true;

			// The list comes from the group selected in the combo at click time, not necessarily
			// the one passed to the constructor. It holds keys that iProj.getImageData turns into
			// ImageData.
			final ArrayList imageList = ((ImageGroup) jCombo.getSelectedItem())
					.getImageList();

			final ProgressBarDialog progBar = new ProgressBarDialog(dialog,
					imageList.size(), dialog.getBounds());
			progBar.setVisible(true);
			// With this listener, closing the progress window calls windowClosing, which stops the
			// loop before the next image; the image in progress still finishes.
			progBar.addWindowListener(this);
			progBar.setStringPainted(true);
			progBar.setTitle("Exporting " + imageList.size() + " images...");

			Thread t = new Thread(new Runnable() {

				public void run() {

					// The rename choice is read once when the thread starts, while highRes and
					// crop are read again for every image.
					boolean bRename = rename.isSelected();
					// ct is the 1-based position of the current image. pre is the padded width of
					// the sequence prefix: four digits for lists over 1000 images, otherwise
					// three.
					int ct = 1, pre = imageList.size() > 1000 ? 4 : 3;
					boolean cancel = false;
					boolean overwrite = false;

					for (Iterator<String> itr = imageList.iterator(); itr
							.hasNext();) {

						if (keepGoing == false) {
							// ct is advanced so the count in the cancel message matches
							cancel = true;
							ct++;
							break;
						}

						if (cancel)
							break;

						ImageData iData = iProj.getImageData(itr.next());

						String name = null;

						if (bRename == false) {
							name = iData.getName();
						} else {
							// Zero padding makes name order match list order. For example, ct 7
							// with pre 3 gives "007_name", ct 42 with pre 4 gives "0042_name", and
							// from 1000 on the number is used unpadded.
							if (ct < 10) {
								if (pre == 3) {
									name = ("00" + ct + "_" + iData.getName());
								} else {
									name = ("000" + ct + "_" + iData.getName());
								}
							} else if (ct < 100) {
								if (pre == 3) {
									name = ("0" + ct + "_" + iData.getName());
								} else {
									name = ("00" + ct + "_" + iData.getName());
								}
							} else if (ct < 1000) {
								if (pre == 3) {
									name = (ct + "_" + iData.getName());
								} else {
									name = ("0" + ct + "_" + iData.getName());
								}
							} else {
								name = (ct + "_" + iData.getName());
							}
						}

						// replace .comp with nothing and add .jpg
						if (name.endsWith(".comp")) {
							// For example, "scan.comp" becomes "scan.jpg".
							name = name.substring(0, name.lastIndexOf(".comp"));
							name = name + ".jpg";
						}

						// Composite images are never exported at high resolution, even with the
						// box checked.
						boolean isHighRes = (highRes.isSelected() && iData
								.isCompositeImage() == false);

						boolean isRemote = SystemPreferences
								.isCurrentHostRemote();

						File to = new File(file, name);
						File from = isHighRes ? iData.getOriginalFile() : iData
								.getLowResImageFile();

						File orgImageFile = null;

						// check to see if file exists
						if (to.exists()) {

							// Only the first name clash prompts. Choosing overwrite covers every
							// later clash in this run, and any answer other than "Cancel Export",
							// including closing the prompt, counts as overwrite.
							if (!overwrite) {

								String msg = "<html>This directory contains one or more files with the"
										+ "<p>same name(s) as the file(s) you're attempting to"
										+ "<p>export."
										+ "<p>Would you like to continue with the export and"
										+ "<p>overwrite all preexisting files with identical names?"
										+ "<p><p><b><font color=\"red\" size=\"3\">Warning</font></b>: <i>Any files overwritten will not be</i>"
										+ "<p><i>retrievable. If you wish to retain any of these</i>"
										+ "<p><i>files, it is strongly suggested that you press cancel</i>"
										+ "<p><i>now, and back up all desired files.</i>";
								String[] options = new String[] {
										"Overwrite Existing Files",
										"Cancel Export" };
								if (JOptionPane.showOptionDialog(parent, msg,
										"Overwrite existing files?",
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE, null,
										options, options[1]) == 1) {
									// Setting cancel skips this image; the loop still advances ct
									// and breaks on the next pass, so the final count excludes it.
									cancel = true;
								} else {
									overwrite = true;
								}
							}
						}

						if (!cancel) {

							// source missing locally: fetch it if high res and remote
							if (from != null && !from.exists()) {

								// Only a high-res source on a remote host can be recovered.
								// orgImageFile keeps the original path so the finally block can
								// delete the fetched copy and restore it, and a failed fetch nulls
								// it, which leads to the missing-file message.
								if (isHighRes && isRemote) {
									orgImageFile = iData.getOriginalFile();
									if (!copyRemoteImage(iData)) {
										orgImageFile = null;
									}
									from = iData.getOriginalFile();
								}

								if (orgImageFile == null) {

									String msg = "<html>Could not file image file:"
											+ "<p><p>"
											+ from.getAbsolutePath()
											+ "<p><p>"
											+ "Please make sure this file exists. If you feel that you "
											+ "<p>"
											+ "have received this message in error, please notify TorbeRel.";
									SwingUtils.showMessageLater(parent, msg,
											"Could not find image",
											JOptionPane.WARNING_MESSAGE);

									// Returning ends the worker thread with no completion or
									// cancel message, and images already copied stay in the
									// folder.
									progBar.setVisible(false);
									// stop the export by ending the thread
									// (Runnable)
									return;
								}
							}

							try {
								if (crop.isSelected()) {
									// Cropping ignores from and builds the image through iData,
									// writing JPEG data under the name chosen above.
									exportCroppedImage(iData, to);
								} else {
									FileUtils.copyFile(from, to);
								}

								progBar.setValue(ct);
								progBar.setString("Image " + ct + " - "
										+ iData.getName());
							} catch (Exception ioe) {
								// Any failure ends the whole export after this message, though the
								// finally block still restores a fetched original first.
								progBar.setVisible(false);

								String msg = "<html>There was a problem copying the low-resolution images. "
										+ "<p>Please make sure the location you are trying to copy "
										+ "<p>the images to is not read only (e.g. a CD). If this "
										+ "<p>problem persists, please notify TorbeRel of the following "
										+ "<p>problem: <p><p>" + ioe.toString();
								SwingUtils.showMessageLater(parent, msg,
										"Could Not Copy Images",
										JOptionPane.ERROR_MESSAGE);
								ioe.printStackTrace();

								dialog.setCursor(new Cursor(
										Cursor.DEFAULT_CURSOR));

								return;
							} finally {
								if (orgImageFile != null) {
									deleteLocalImage(iData, orgImageFile);
								}
							}
						}

						ct++;
					}

					progBar.setVisible(false);

					if (!cancel) {
						SwingUtils.showMessageLater(dialog,
								"Export Completed Successfully!",
								"Export Complete", JOptionPane.INFORMATION_MESSAGE);
					} else {
						// If three images were copied and the user closes the progress window
						// before the fourth, ct is 4 at the check and 5 after the increment, so
						// the message reports 5 minus 2, three files.
						SwingUtils.showMessageLater(dialog, (ct - 2)
								+ " files exported.", "Export Canceled",
								JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Uses the default crop set for the project's order. The high-res path keeps the crop at full
	 * size. The low-res path rescales so the longer side equals the low-res size preference: a
	 * 1200 by 800 crop with a size of 600 gives scale 0.5 and a 600 by 400 image. Either result is
	 * saved as JPEG at quality 0.95.
	 */
	private void exportCroppedImage(ImageData iData, File out) throws Exception {

		CropSet cSet = iData.getDefaultCropSet(iProj
				.getOrder());

		BufferedImage bi = null;

		// As with the plain copy, composite images are always cropped at low resolution.
		if (highRes.isSelected() && iData.isCompositeImage() == false) {

			bi = iData.getCroppedHighResImage(cSet);
		} else {

			bi = iData.getCroppedLowResImage(cSet);

			double side = Math.max(bi.getWidth(), bi.getHeight());
			double scale = (double) SystemPreferences.getLowResSize()
					/ side;

			bi = ImageUtils.scaleImageHQ(bi, scale);
		}

		ImageUtils.saveJPEG(bi, out, .95f);
	}

	protected void buildDisplay() {

		// The first array gives column widths and the second row heights in pixels, with FILL
		// taking leftover space. Columns 1 and 3 hold the two buttons while the middle column
		// stretches, and the odd rows hold the text, combo, three checkboxes and buttons, with
		// fixed gaps between them.
		double size[][] = {
				{ 10, 140, TableLayout.FILL, 140, 10 },
				{ 10, 60, 10, 28, 15, 20, 15, 20, 15, 20,
						TableLayout.FILL, 28, 10 } };

		// The dialog is modal to its owner; any owner that is not a Dialog is cast to Frame.
		if (parent instanceof Dialog)
			dialog = new JDialog((Dialog) parent, "Export Image Group", true);
		else
			dialog = new JDialog((Frame) parent, "Export Image Group", true);

		Container c = dialog.getContentPane();
		c.setLayout(new TableLayout(size));

		String msg = "<html>Please select an Image Group below to export. "
				+ "Press the Export To... "
				+ "button to locate the folder you wish to export images into.";
		// Constraint strings are "column,row" cells or "col1,row1,col2,row2" spans; "1,3,r,f"
		// right-aligns the label and fills the row height.
		c.add(new JLabel(msg), "1,1,3,1");

		c.add(new JLabel("Image Group:"), "1,3,r,f");
		jCombo = new LPComboBox();
		iProj.setGroupCombo(jCombo, true, false);
		// Preselects the group the caller passed; the user may choose another before exporting.
		jCombo.setSelectedItem(iGroup);
		c.add(jCombo, "2,3,3,3");

		rename = new JCheckBox("Rename images to retain sequence.");
		rename.setSelected(true);
		c.add(rename, "1,5,3,5");

		crop = new JCheckBox("Crop images using 1st Crop Mask in list.");
		crop.setSelected(false);
		c.add(crop, "1,7,3,7");

		highRes = new JCheckBox(
				"Export high-res (excludes composite images).");
		highRes.setSelected(false);
		c.add(highRes, "1,9,3,9");

		JButton jbtn = new JButton("Export To...");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("exportto");
		c.add(jbtn, "1,11");

		jbtn = new JButton("Close");
		jbtn.addActionListener(this);
		jbtn.setActionCommand("close");
		c.add(jbtn, "3,11");

		dialog.setSize(355, 305);
		dialog.setLocation(SwingUtils.getLocationRelativeTo(dialog, parent));
		dialog.setVisible(true);
	}

	/**
	 * Routes the two buttons by their action commands; a null or unknown command is ignored.
	 */
	public void actionPerformed(ActionEvent ae) {

		String str = ae.getActionCommand();

		if (str == null)
			return;

		if (str.equals("exportto")) {
			export();
		} else if (str.equals("close")) {
			close();
		}
	}

	/**
	 * Hiding the dialog ends the modal wait in the constructor but does not stop an export thread
	 * that is still running.
	 */
	private void close() {
		dialog.setVisible(false);
	}

	/**
	 * The only window event this class acts on. It arrives from the progress dialog and asks the
	 * export loop to stop.
	 */
	public void windowClosing(WindowEvent e) {
		keepGoing = false;
	}

	public void windowIconified(WindowEvent we) {
	}

	public void windowDeiconified(WindowEvent we) {
	}

	public void windowOpened(WindowEvent we) {
	}

	public void windowDeactivated(WindowEvent we) {
	}

	public void windowActivated(WindowEvent we) {
	}

	public void windowClosed(WindowEvent we) {
	}
}
