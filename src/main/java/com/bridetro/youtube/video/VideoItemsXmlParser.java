/*
 * Turns a feed of video entries into a list of VideoItem objects by streaming it through a SAX
 * reader. parseVideoItems attaches a VideoItemHandler, which creates an item when an entry starts,
 * fills it from attributes and element text, and appends it when the entry closes. Inside author
 * and media:group elements, every event is handed to a LocalItemHandler subclass until that
 * subclass reports its own closing tag. Parse and I/O errors are logged, not thrown, so callers
 * get the entries finished before the failure, or null if the failure came before the handler
 * existed.
 */
package com.bridetro.youtube.video;

import com.bridetro.youtube.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The public thumbnail size constants decide which single media:thumbnail URL is kept for each
 * item.
 */
public class VideoItemsXmlParser {

	/** The Constant TAG. */
	private static final String TAG = VideoItemsXmlParser.class.getSimpleName();
	
	/** The Constant THUMBNAIL_WIDTH. */
	public static final int THUMBNAIL_WIDTH = 120;
	
	/** The Constant THUMBNAIL_HEIGHT. */
	public static final int THUMBNAIL_HEIGHT = 90;

	/**
	 * Parses the video items.
	 * 
	 * @param inputStream
	 *            the input stream.
	 * @return the video items.
	 */
	public static List<VideoItem> parseVideoItems(final InputStream inputStream) {
		// Stays null if the factory or parser cannot be created, which makes the method return
		// null instead of an empty list.
		VideoItemHandler videoListParser = null;
		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// external entities are never loaded
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source rather than null matters, because a null result
					// would let the reader fall back to opening the systemId itself.
					return new InputSource(new StringReader(""));
				}
			});
			videoListParser = new VideoItemHandler();
			xmlReader.setContentHandler(videoListParser);
			// Parsing is synchronous, so every handler callback has run by the time this returns
			// or throws.
			xmlReader.parse(new InputSource(inputStream));

		} catch (SAXException e) {
			Log.w(TAG, "parseVideoItems: ", e);
		} catch (ParserConfigurationException e) {
			Log.w(TAG, "parseVideoItems: ", e);
		} catch (IOException e) {
			Log.w(TAG, "parseVideoItems: ", e);
		}
		// After a mid-document error, entries already closed are still in the list; an entry that
		// was open at the failure is dropped.
		return videoListParser != null ? videoListParser.getVideoItems() : null;
	}

	/**
	 * The Class VideoItemHandler.
	 */
	private static class VideoItemHandler extends DefaultHandler {

		private static final String VIEW_COUNT_ATTRIBUTE = "viewCount";
		private static final String NUM_DISLIKES_ATTRIBUTE = "numDislikes";
		private static final String NUM_LIKES_ATTRIBUTE = "numLikes";
		private static final String PUBLISHED_TAG = "published";
		private static final String LINK_TAG = "link";
		private static final String HREF_ATTRIBUTE = "href";
		private static final String REL_ATTRIBUTE = "rel";
		private static final String ENTRY_TAG = "entry";
		private static final String YT_RATING_TAG = "yt:rating";
		private static final String YT_STATISTICS_TAG = "yt:statistics";

		/**
		 * Holds only entries whose closing tag was seen, in document order.
		 */
		private LinkedList<VideoItem> items = new LinkedList<VideoItem>();
		/**
		 * Non-null only between an entry's start and end tags; the author and media:group
		 * delegates are only created while it is set.
		 */
		private VideoItem mCurrentItem = null;
		/**
		 * Null means text is not being collected; starting a published element inside an entry
		 * sets it to an empty string.
		 */
		private String mCurrentCharacters = null;
		private final SimpleDateFormat mSdf;

		/**
		 * While set, it receives all start and character events, so nested tags are not matched by
		 * this handler.
		 */
		private LocalItemHandler mLocalItemHandler;

		public VideoItemHandler() {
			// The pattern has no zone field; parse(String) reads only the prefix it matches, so a
			// trailing zone letter after the milliseconds is ignored.
			mSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			// Because of this calendar, parsed times are read as GMT whatever the device's zone
			// is.
			mSdf.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// The active delegate collects its own text in its own buffer.
			if (mLocalItemHandler != null) {
				mLocalItemHandler.characters(ch, start, length);
			} else {
				// SAX may deliver one text node in several chunks, so the chunks are joined
				// instead of replaced.
				if (mCurrentCharacters != null) {
					mCurrentCharacters = mCurrentCharacters.concat(new String(ch, start, length));
				}
			}
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
		 *      java.lang.String, java.lang.String)
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// A false return means the delegate's own element just closed, so control returns to
			// this handler for the following tags.
			if (mLocalItemHandler != null && mCurrentItem != null) {
				if (!mLocalItemHandler.endElement(uri, localName, qName, mCurrentItem)) {
					mLocalItemHandler = null;
				}
			} else if (ENTRY_TAG.equals(qName)) {
				if (mCurrentItem != null) {
					// Only here does an item reach the result list; an entry that never closes is
					// lost.
					items.add(mCurrentItem);
					mCurrentItem = null;
				}
			} else if (PUBLISHED_TAG.equals(qName)) {
				// -1 marks a failed parse, and in that case the item's publish date is left
				// unchanged.
				long publishDate = -1;
				if (mCurrentCharacters != null && mCurrentItem != null) {
					try {
						publishDate = mSdf.parse(mCurrentCharacters).getTime();
					} catch (ParseException e) {
						Log.e(TAG, "unable to parse " + mCurrentCharacters, e);
					}
					if (publishDate != -1) {
						mCurrentItem.setPublishDate(publishDate);
					}
					// Cleared so that text from later elements is not appended to the date.
					mCurrentCharacters = null;
				}
			}
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
		 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Any nested tag, even an entry, goes to the delegate while it is active, so no new
			// item is started then.
			if (mLocalItemHandler != null) {
				mLocalItemHandler.startElement(uri, localName, qName, attributes, mCurrentItem);

			} else {
				if (ENTRY_TAG.equals(qName)) {
					// A second entry start before the previous one closes replaces the unfinished
					// item, which is never added.
					mCurrentItem = new VideoItem();
				} else if (AuthorTagHandler.AUTHOR_TAG.equals(qName) && mCurrentItem != null) {
					mLocalItemHandler = new AuthorTagHandler();
					// The delegate is also given the opening tag, so it can handle the element it
					// was created for.
					mLocalItemHandler.startElement(uri, localName, qName, attributes, mCurrentItem);
				} else if (MediaGroupHandler.MEDIA_GROUP_TAG.equals(qName) && mCurrentItem != null) {
					mLocalItemHandler = new MediaGroupHandler();
					mLocalItemHandler.startElement(uri, localName, qName, attributes, mCurrentItem);
				} else if (LINK_TAG.equals(qName)) {
					if (mCurrentItem != null) {
						String rel = attributes.getValue(REL_ATTRIBUTE);
						// Only the first link with rel "alternate" is kept; later alternate links
						// do not overwrite the URL.
						if (rel != null && rel.equals("alternate") && mCurrentItem.getVideoUrl() == null) {
							mCurrentItem.setVideoUrl(attributes.getValue(HREF_ATTRIBUTE));
						}
					}
				} else if (PUBLISHED_TAG.equals(qName) && mCurrentItem != null) {
					// An empty string, not null, is what switches on text collection in
					// characters.
					mCurrentCharacters = new String();
				} else if (YT_RATING_TAG.equals(qName)) {
					String numLikes = attributes.getValue(NUM_LIKES_ATTRIBUTE);
					String numDislikes = attributes.getValue(NUM_DISLIKES_ATTRIBUTE);

					// Both attributes must be present. If likes parses but dislikes does not, the
					// likes value has already been stored.
					if (numDislikes != null && numLikes != null) {
						try {
							mCurrentItem.setNumLikes(Integer.parseInt(numLikes));
							mCurrentItem.setNumDislikes(Integer.parseInt(numDislikes));
						} catch (NumberFormatException e) {
							Log.w(TAG, "unable to parse likes/dislikes values", e);
						}
					}
				} else if (YT_STATISTICS_TAG.equals(qName)) {
					String viewCount = attributes.getValue(VIEW_COUNT_ATTRIBUTE);
					if (viewCount != null) {
						try {
							// Parsed as a long so that view counts beyond the int range are still
							// read.
							mCurrentItem.setViewCount(Long.parseLong(viewCount));
						} catch (NumberFormatException e) {
							Log.w(TAG, "unable to parse view count");
						}
					}
				}
			}
		}

		/**
		 * Gets the video items.
		 * 
		 * @return the video items.
		 */
		public List<VideoItem> getVideoItems() {
			return items;
		}

	}

	/**
	 * The Class LocalItemHandler.
	 */
	private static abstract class LocalItemHandler {

		/**
		 * Shared by each subclass's text elements; null means characters are ignored.
		 */
		protected String mCurrentCharacters;

		/**
		 * On start element.
		 * 
		 * @param uri
		 *            the uri.
		 * @param localName
		 *            the local name.
		 * @param qName
		 *            the q name.
		 * @param attributes
		 *            the attributes.
		 * @param currentItem
		 *            the current item.
		 */
		public abstract void startElement(String uri, String localName, String qName, Attributes attributes, VideoItem currentItem)
				throws SAXException;

		/**
		 * On end element.
		 * 
		 * @param uri
		 *            the uri.
		 * @param localName
		 *            the local name.
		 * @param qName
		 *            the q name.
		 * @param currentItem
		 *            the current item.
		 * @return false when the handled element ends, true otherwise.
		 */
		public abstract boolean endElement(String uri, String localName, String qName, VideoItem currentItem) throws SAXException;

		/**
		 * Joins chunks exactly as the main handler does for published text.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			if (mCurrentCharacters != null) {
				mCurrentCharacters = mCurrentCharacters.concat(new String(ch, start, length));
			}
		}
	}

	/**
	 * The Class AuthorTagHandler.
	 */
	private static class AuthorTagHandler extends LocalItemHandler {
		private static final String NAME_TAG = "name";
		private static final String AUTHOR_TAG = "author";

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.bridetro.youtube.video.VideoItemsXmlParser.LocalItemHandler#startElement(java.lang.String,
		 *      java.lang.String, java.lang.String, org.xml.sax.Attributes,
		 *      com.bridetro.youtube.video.VideoItem)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes, VideoItem currentItem) throws SAXException {
			// Only text inside name is captured; other children of author are skipped.
			if (NAME_TAG.equals(qName)) {
				mCurrentCharacters = new String();
			}
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.bridetro.youtube.video.VideoItemsXmlParser.LocalItemHandler#endElement(java.lang.String,
		 *      java.lang.String, java.lang.String,
		 *      com.bridetro.youtube.video.VideoItem)
		 */
		@Override
		public boolean endElement(String uri, String localName, String qName, VideoItem currentItem) throws SAXException {
			boolean result = true;
			if (AUTHOR_TAG.equals(qName)) {
				// The closing author tag hands control back to VideoItemHandler.
				result = false;
			} else if (NAME_TAG.equals(qName)) {
				// A name element with no text sets the author to an empty string.
				currentItem.setAuthor(mCurrentCharacters);
				mCurrentCharacters = null;
			}
			return result;
		}
	}

	/**
	 * The Class MediaGroupHandler.
	 */
	private static class MediaGroupHandler extends LocalItemHandler {

		private static final String MEDIA_DESCRIPTION_TAG = "media:description";
		private static final String URL = "url";
		private static final String MEDIA_TITLE_TAG = "media:title";
		private static final String YT_DURATION_TAG = "yt:duration";
		private static final String YT_VIDEOID = "yt:videoid";
		private static final String MEDIA_THUMBNAIL_TAG = "media:thumbnail";
		private static final String MEDIA_GROUP_TAG = "media:group";
		private static final String SECONDS = "seconds";
		private static final String HEIGHT = "height";
		private static final String WIDTH = "width";

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.bridetro.youtube.video.VideoItemsXmlParser.LocalItemHandler#startElement(java.lang.String,
		 *      java.lang.String, java.lang.String, org.xml.sax.Attributes,
		 *      com.bridetro.youtube.video.VideoItem)
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes, VideoItem currentItem) throws SAXException {
			if (YT_DURATION_TAG.equals(qName)) {
				String duration = attributes.getValue(SECONDS);
				if (duration != null) {
					try {
						currentItem.setDuration(Integer.parseInt(duration));
					} catch (NumberFormatException e) {
						Log.e(TAG, "unable to parse duration", e);
					}
				}
			} else if (MEDIA_THUMBNAIL_TAG.equals(qName)) {
				String widthAtt = attributes.getValue(WIDTH);
				String heightAtt = attributes.getValue(HEIGHT);
				// The first thumbnail that has the wanted size wins; later ones are skipped once
				// an image URL is set.
				if (currentItem.getImageUrl() == null && widthAtt != null && heightAtt != null) {
					// -1 never equals the wanted size; for example width "120" with height "x"
					// leaves height at -1, so that thumbnail is ignored.
					int width = -1;
					int height = -1;
					try {
						width = Integer.parseInt(widthAtt);
						height = Integer.parseInt(heightAtt);
					} catch (NumberFormatException e) {
						Log.e(TAG, "unable to parse a dimension", e);
					}
					// Only an exact 120 by 90 match is accepted; a 480 by 360 thumbnail is
					// skipped.
					if (width == THUMBNAIL_WIDTH && height == THUMBNAIL_HEIGHT) {
						currentItem.setImageUrl(attributes.getValue(URL));
					}
				}
			} else if (MEDIA_TITLE_TAG.equals(qName) || MEDIA_DESCRIPTION_TAG.equals(qName) || YT_VIDEOID.equals(qName)) {
				// Title, description and video id share one buffer, which works because these
				// elements are handled one after another and the buffer is cleared when each
				// closes.
				mCurrentCharacters = new String();
			}
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see com.bridetro.youtube.video.VideoItemsXmlParser.LocalItemHandler#endElement(java.lang.String,
		 *      java.lang.String, java.lang.String,
		 *      com.bridetro.youtube.video.VideoItem)
		 */
		@Override
		public boolean endElement(String uri, String localName, String qName, VideoItem currentItem) throws SAXException {
			boolean result = true;
			if (MEDIA_GROUP_TAG.equals(qName)) {
				// Closing media:group returns control to VideoItemHandler.
				result = false;
			} else if (MEDIA_TITLE_TAG.equals(qName)) {
				currentItem.setTitle(mCurrentCharacters);
				mCurrentCharacters = null;
			} else if (MEDIA_DESCRIPTION_TAG.equals(qName)) {
				currentItem.setDescription(mCurrentCharacters);
				mCurrentCharacters = null;
			} else if (YT_VIDEOID.equals(qName)) {
				currentItem.setId(mCurrentCharacters);
				mCurrentCharacters = null;
			}
			return result;
		}
	}

}
