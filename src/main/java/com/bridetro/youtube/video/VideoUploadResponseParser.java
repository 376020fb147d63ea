package com.bridetro.youtube.video;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class VideoUploadResponseParser.
 */
public class VideoUploadResponseParser extends DefaultHandler {

	/**
	 * Tag and attribute names of an entry in the upload response.
	 */
	private interface Entry {

		/** The Constant TAG_NAME. */
		public static final String TAG_NAME = "entry";

		/**
		 * This tag is the parent tag of the media player tag.
		 */
		public interface MediaGroup {
			public static final String TAG_NAME = "media:group";

			/**
			 * This tag contains a link to video watch URL
			 */
			interface MediaPlayer {
				public static final String TAG_NAME = "media:player";
				public static final String ATTRIBUTE_URL = "url";
			}
		}

		/**
		 * The link tag of the entry.
		 */
		public interface Link {
			public static final String TAG_NAME = "link";
			public static final String ATTRIBUTE_REL = "rel";
			public static final String ATTRIBUTE_HREF = "href";
		}
	}

	/** The media player url. */
	private String mediaPlayerUrl;

	/** The link url. */
	private String linkUrl;

	/**
	 * On start element.
	 * 
	 * @param uri
	 *            the uri
	 * @param localName
	 *            the local name
	 * @param qName
	 *            the q name
	 * @param attributes
	 *            the attributes
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// The match ignores case. If the response holds several media:player tags, the last one
		// wins.
		if (qName.equalsIgnoreCase(Entry.MediaGroup.MediaPlayer.TAG_NAME)) {
			mediaPlayerUrl = attributes.getValue(Entry.MediaGroup.MediaPlayer.ATTRIBUTE_URL);
		}
	}

	/**
	 * On end element.
	 * 
	 * @param uri
	 *            the uri
	 * @param localName
	 *            the local name
	 * @param qName
	 *            the q name
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// do nothing.
	}

	/**
	 * Gets the media player url.
	 * 
	 * @return the media player url
	 */
	public String getMediaPlayerUrl() {
		// Returns null if no media:player tag has been parsed yet.
		return mediaPlayerUrl;
	}

}
