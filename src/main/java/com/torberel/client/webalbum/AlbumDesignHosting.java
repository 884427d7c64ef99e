package com.torberel.client.webalbum;

import com.torberel.client.ImageMain;
import com.torberel.client.ImageProject;
import com.torberel.client.ProjectPreferences;
import com.torberel.client.album.AlbumFiling;
import com.torberel.client.album.AlbumMatPage;
import com.torberel.client.album.BuildAlbum;
import com.torberel.client.album.GenerateAlbumThumbnails;
import com.torberel.client.registration.Registration;
import com.torberel.utils.ImageUtils;
import com.torberel.utils.SwingUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import layout.TableLayout;

/**
 * The Album Review screen: lists the album designs of the current project that were published
 * for review, publishes another one, and opens the customer's feedback on the selected one.
 */
public class AlbumDesignHosting extends JPanel implements ActionListener {

	/** The album designs of AlbumFiling are matted albums. */
	private static final String ALBUM_TYPE_MATTED = "matted";

	protected ImageMain imageMain1 = null;
	private WebAlbumManager webAlbumManager1 = null;
	private DefaultListModel reviewListModel = new DefaultListModel();
	private JList reviewList = null;
	private JButton jbtnFeedback = null;

	/**
	 * @param i1 the main application frame; it must have a project open
	 */
	public AlbumDesignHosting(ImageMain i1, WebAlbumManager webAlbumManager1) throws Exception {
		this.imageMain1 = i1;
		this.webAlbumManager1 = webAlbumManager1;
		buildDisplay();
	}

	public void buildDisplay() {
		double p = TableLayout.PREFERRED, f = TableLayout.FILL;
		double[][] size = { { 10, f, 10, p, 10 },
				{ 10, p, 10, p, 15, p, 5, p, 5, p, f, 10 } };
		setLayout(new TableLayout(size));

		add(new JLabel("<html><font size=5><b>Album Review</b>"), "1,1,3,1");
		add(new JLabel("<html><font size=4>Publish your album designs online for customer approval and feedback.<br>"
				+ "Select a published album and press \"View Feedback\" to read the customer's comments."), "1,3,3,3");

		reviewList = new JList(reviewListModel);
		reviewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		reviewList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				jbtnFeedback.setEnabled(reviewList.getSelectedValue() != null);
			}
		});
		add(new JScrollPane(reviewList), "1,5,1,10");

		JButton jbtn = new JButton("Publish Album Design");
		jbtn.setActionCommand("publishalbum");
		jbtn.addActionListener(this);
		add(jbtn, "3,5");

		jbtnFeedback = new JButton("View Feedback");
		jbtnFeedback.setActionCommand("viewfeedback");
		jbtnFeedback.addActionListener(this);
		jbtnFeedback.setEnabled(false);
		add(jbtnFeedback, "3,7");

		jbtn = new JButton("Back");
		jbtn.setActionCommand("backwelcome");
		jbtn.addActionListener(this);
		add(jbtn, "3,9");

		loadReviews();
	}

	private ProjectPreferences getProjectPreferences() {
		return imageMain1.getProject().getProjectPreferences();
	}

	/**
	 * Fills the list from the project's preferences.
	 */
	private void loadReviews() {
		reviewListModel.clear();
		for (Iterator itr = getProjectPreferences().getAlbumReviews().iterator(); itr.hasNext();) {
			reviewListModel.addElement(itr.next());
		}
	}

	/**
	 * Catches any actions; if there is an exception, alert the user and allow a retry
	 */
	public void actionPerformed(ActionEvent ae) {
		boolean success = false;
		while (!success) {
			try {
				performAction(ae);
				success = true;
			}
			catch (Exception e) {
				String msg = "<html>There was a problem connecting to the server <p><p>" + e.toString() + "<p><p>"
						+ "Do you want to try again?";
				String[] options = { "Cancel", "Try Again" };
				int n = JOptionPane.showOptionDialog(imageMain1, msg, "Trouble Connecting",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
				if (n != 1) {
					success = true;
					repaint();
				}
			}
		}
	}

	private void performAction(ActionEvent ae) throws Exception {
		String cmd = ae.getActionCommand();
		if (cmd == null)
			return;
		if (cmd.equals("backwelcome")) {
			webAlbumManager1.showHome();
		}
		else if (cmd.equals("publishalbum")) {
			publishAlbum();
		}
		else if (cmd.equals("viewfeedback")) {
			showFeedback();
		}
	}

	/**
	 * Lets the user choose one of the project's albums, creates its review on the server, sends
	 * the album's page sides to it and keeps it in the project's preferences.
	 */
	private void publishAlbum() throws IOException {
		ImageProject iProj = imageMain1.getProject();
		ArrayList names = (ArrayList) AlbumFiling.getAlbumList(iProj)[0];
		if (names.isEmpty()) {
			SwingUtils.showMessageLater(imageMain1, "This project has no album designs to publish.",
					"Publish Album Design", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		Object choice = JOptionPane.showInputDialog(imageMain1, "Choose the album design to publish:",
				"Publish Album Design", JOptionPane.QUESTION_MESSAGE, null, names.toArray(), names.get(0));
		if (choice == null)
			return;

		String albumName = (String) choice;
		String remoteAlbumID = WebAlbumUtils.createAlbumReview(Registration.getPhotographerID(),
				WebAlbumPreferences.getUserPassword(), albumName, ALBUM_TYPE_MATTED);
		uploadAlbumPages(albumName, remoteAlbumID);

		ProjectPreferences prefs = getProjectPreferences();
		prefs.addAlbumReview(albumName, remoteAlbumID, ALBUM_TYPE_MATTED);
		prefs.savePreferences();

		loadReviews();
		reviewList.setSelectedIndex(reviewListModel.size() - 1);
	}

	/**
	 * Renders the album's page sides as a lab order's album preview does (the longer side 700
	 * pixels, the cover left out) and uploads each, as the storefront uploads an image, in its
	 * zoom, low_res (420) and thumb (125) sizes, named page01.jpg, page02.jpg ... in album order.
	 */
	private void uploadAlbumPages(String albumName, String remoteAlbumID) throws IOException {
		Map files = (Map) AlbumFiling.getAlbumList(imageMain1.getProject())[1];
		File prefFile = new File(files.get(albumName) + ".album");
		BuildAlbum buildAlbum = new BuildAlbum(AlbumFiling.loadAlbumPrefs(prefFile), imageMain1, prefFile, false);
		GenerateAlbumThumbnails pages = new GenerateAlbumThumbnails(700, buildAlbum, false, false);
		String id = Registration.getPhotographerID();
		String uploadURL = WebAlbumUtils.getUploadURL(remoteAlbumID, id, WebAlbumPreferences.getUserPassword());
		int side = 0;
		for (int i = 0; i < pages.getMatList().size(); i++) {
			if (!(pages.getMatList().get(i) instanceof AlbumMatPage))
				continue;
			BufferedImage bi = pages.generateImage(i);
			String name = (++side < 10 ? "page0" : "page") + side + ".jpg";
			WebAlbumUtils.uploadImage(name, bi, "zoom", remoteAlbumID, id, uploadURL);
			WebAlbumUtils.uploadImage(name, ImageUtils.scaleImageHQ(bi, 420.0 / 700), "low_res", remoteAlbumID, id,
					uploadURL);
			WebAlbumUtils.uploadImage(name, ImageUtils.scaleImageHQ(bi, 125.0 / 700), "thumb", remoteAlbumID, id,
					uploadURL);
		}
		WebAlbumUtils.setImageUploadStatus(remoteAlbumID, true);
		// Opening the album marked its images as in the album; an album open in the Album Builder
		// keeps its marks.
		if (imageMain1.getAlbumMain().getBuildAlbum() == null)
			buildAlbum.setImagesNotInAlbum();
	}

	/**
	 * Opens the customer's feedback on the selected album in the browser.
	 */
	private void showFeedback() {
		AlbumReview review = (AlbumReview) reviewList.getSelectedValue();
		if (review == null)
			return;
		ArrayList params = new ArrayList();
		params.add("album_id");
		params.add(WebAlbumUtils.encode(review.getRemoteAlbumID()));
		params.add("album_type");
		params.add(WebAlbumUtils.encode(review.getAlbumType()));
		webAlbumManager1.showAlbumDesignFeedback(WebAlbumManager.BROWSER_PAGE_VIEW_COMMENTS, params);
	}
}
