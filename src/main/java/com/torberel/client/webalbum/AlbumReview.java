package com.torberel.client.webalbum;

import com.torberel.utils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An album design of the project that was published online for the customer's review. Kept in
 * the project's ProjectPreferences.xml as one "album-review" element under
 * "online-album-reviews".
 */
public class AlbumReview {

	private static final String XML_ALBUM_REVIEW = "album-review";
	private static final String XML_LOCAL_ALBUM_NAME = "local-album-name";
	private static final String XML_REMOTE_ALBUM_ID = "remote-album-id";
	private static final String XML_ALBUM_TYPE = "album-type";

	private String localAlbumName = null;
	private String remoteAlbumID = null;
	private String albumType = null;

	/**
	 * Reads one album-review element.
	 */
	public AlbumReview(Document doc, Element elem) {
		localAlbumName = XmlUtils.getNodeValue(elem, XML_LOCAL_ALBUM_NAME);
		remoteAlbumID = XmlUtils.getNodeValue(elem, XML_REMOTE_ALBUM_ID);
		albumType = XmlUtils.getNodeValue(elem, XML_ALBUM_TYPE);
	}

	public AlbumReview(String localAlbumName, String remoteAlbumID, String albumType) {
		this.localAlbumName = localAlbumName;
		this.remoteAlbumID = remoteAlbumID;
		this.albumType = albumType;
	}

	/**
	 * Appends this review as an album-review element to parent.
	 */
	public void appendXml(Document doc, Element parent) {
		Element elem = doc.createElement(XML_ALBUM_REVIEW);
		elem.appendChild(XmlUtils.createElement(doc, XML_LOCAL_ALBUM_NAME, localAlbumName));
		elem.appendChild(XmlUtils.createElement(doc, XML_REMOTE_ALBUM_ID, remoteAlbumID));
		elem.appendChild(XmlUtils.createElement(doc, XML_ALBUM_TYPE, albumType));
		parent.appendChild(elem);
	}

	public String getRemoteAlbumID() {
		return remoteAlbumID;
	}

	public String getAlbumType() {
		return albumType;
	}

	/**
	 * The text shown in the list of reviews, for example "Smith Wedding (matted)".
	 */
	public String toString() {
		return new StringBuffer(String.valueOf(localAlbumName)).append(" (").append(albumType)
				.append(")").toString();
	}
}
