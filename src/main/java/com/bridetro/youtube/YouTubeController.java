/*
 * Uploads one video file to YouTube on a background thread and reports progress to a listener.
 * Callers set the listener, username and password, then call upload, which stores the file path,
 * title and description and starts a thread that executes run. run logs in with ClientLogin,
 * builds an Atom entry with media metadata, posts it together with the file as multipart related
 * content, and parses the XML reply with VideoUploadResponseParser to get the player URL. When a
 * listener is set, failures report NOT_AUTHORIZED or ERROR and success reports UPLOADED with the
 * URL in a Bundle.
 */
package com.bridetro.youtube;

import android.os.Bundle;

import com.bridetro.youtube.model.Entry;
import com.bridetro.youtube.model.Incomplete;
import com.bridetro.youtube.model.MediaCategory;
import com.bridetro.youtube.model.MediaGroup;
import com.bridetro.youtube.util.ApplicationUtils;
import com.bridetro.youtube.util.Log;
import com.bridetro.youtube.video.VideoUploadResponseParser;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.googleapis.auth.clientlogin.ClientLogin;
import com.google.api.client.googleapis.json.JsonCParser;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.MultipartRelatedContent;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.atom.AtomContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class YouTubeController implements Runnable {

  /**
   * Bundle key under which the UPLOADED callback passes the watch URL.
   */
  public static final String KEY_WATCH_URL = "key_watch_url";
  private final static String TAG = YouTubeController.class.getSimpleName();
  /**
   * Gives company-package-version, e.g. "co", "com.app" and "1.0" become "co-com.app-1.0"; used
   * both as the HTTP application name and as the ClientLogin application name.
   */
  private static final String APP_NAME_FORMAT = "%s-%s-%s";

  private String[] mUploadKeywords;
  private String mAppName;
  private final String mAppId;

  /**
   * Set by upload just before the thread starts; run reads it, so run depends on upload having
   * been called first.
   */
  private UploadInfo mUploadInfo;
  /**
   * Read by run on the upload thread, so the credentials must be set before upload is called.
   */
  private String mUsername;
  private String mPassword;
  private YouTubeStateListener mStateListener;
  /**
   * Holds the most recently started thread; nothing in this class joins or interrupts it.
   */
  private Thread uploadThread;
  
  public YouTubeController(String[] uploadKeywords, ApplicationUtils utils,String youTubeAppId,String companyName){
    mUploadKeywords = uploadKeywords;
    mAppName = String.format(APP_NAME_FORMAT, companyName, utils.getPackageName(), utils.getVersion());
    mAppId = youTubeAppId;
  }

  /**
   * Every request from this transport carries the app name, developer id and GData version 2; run
   * later adds the auth header to the same transport.
   */
  public HttpTransport setUpTransport() {
    HttpTransport transport = GoogleTransport.create();
    // The cast assumes the default headers created by GoogleTransport are GoogleHeaders.
    GoogleHeaders headers = (GoogleHeaders) transport.defaultHeaders;
    headers.setApplicationName(mAppName);
    headers.setDeveloperId(mAppId);
    headers.gdataVersion = "2";
    transport.addParser(new JsonCParser());
    return transport;
  }
  
  /**
   * Returns at once; listener callbacks then arrive on the new thread, not on the caller's.
   */
  public void upload(String outputPath,String videoTitle,String videoDescription){
    Log.v(TAG, "upload: %s", outputPath);
    mUploadInfo = new UploadInfo(outputPath,videoTitle,videoDescription);
    uploadThread = new Thread(this, "YouTube upload thread");
    uploadThread.start();
  }
  
  @SuppressWarnings("unused")
  private ByteArrayOutputStream readResponse(InputStream inputStream) {
    // 1 << 10 gives a 1024-byte chunk; a failed read returns null, so partial data is dropped.
    byte[] byteBuffer = new byte[1 << 10];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      int len = 0;
      while ((len = inputStream.read(byteBuffer)) != -1) {
        out.write(byteBuffer, 0, len);
      }
      out.flush();
    } catch (IOException e) {
      Log.v(TAG, "readResponse ", e);
      return null;
    }
    return out;
  }
  
  public void setListener(YouTubeStateListener listener){
    mStateListener = listener;
  }

  public void setLogin(String username){
    mUsername = username;    
  }
  
  public void setPassword(String password){
    mPassword = password;
  }
  
  /**
   * Puts the delimiter only between tokens, e.g. {"a","b","c"} with "," gives "a,b,c"; an empty
   * array gives "", and a null token adds "null".
   */
  private static String joinObjects(CharSequence delimiter, Object[] tokens) {
    StringBuilder sb = new StringBuilder();
    boolean firstTime = true;
    for (Object token : tokens) {
      if (firstTime) {
        firstTime = false;
      } else {
        sb.append(delimiter);
      }
      sb.append(token);
    }
    return sb.toString();
  }
  
  @Override
  public void run() {
    Log.v(TAG, "run: started");
    // IN_PROGRESS is reported before login, so listeners see it even when authentication then
    // fails.
    if(mStateListener != null){
      mStateListener.onYouTubeStateChanged(YouTubeState.IN_PROGRESS,null);
    }
    //authentication
    HttpTransport transport = setUpTransport();
    ClientLogin clientLogin = new ClientLogin();
    clientLogin.applicationName = mAppName;
    clientLogin.authTokenType = "youtube";
    clientLogin.username = mUsername;
    clientLogin.password = mPassword;
    
    ClientLogin.Response response;
    try {
      // An IOException here, such as rejected credentials, ends the upload with NOT_AUTHORIZED.
      response = clientLogin.authenticate();
    } catch (IOException e) {
      Log.w(TAG, "run ", e);
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.NOT_AUTHORIZED,null);
      }
      return;
    }
    //authorization
    Log.v(TAG, "run: Autorization passed");
    // The header goes on the transport, so the POST built from it later is authorized.
    response.setAuthorizationHeader(transport);
    // Gives the media:keywords text; a null keyword array throws here.
    String keywordsString = joinObjects(",", mUploadKeywords);

    Entry entry = new Entry();
    entry.group = new MediaGroup();
    entry.group.title = mUploadInfo.getTitle();
    entry.group.description = mUploadInfo.getDescription();
    // An empty Incomplete serializes as the yt:incomplete element.
    entry.group.incomplete = new Incomplete();
    
    MediaCategory mediaCategory = new MediaCategory();
    mediaCategory.text = Consts.DEFAULT_VIDEO_CATEGORY;
    entry.group.category = mediaCategory;
    entry.group.keywords = keywordsString;

    // Prefixes must match the @Key prefixes in the model classes; the empty prefix makes Atom the
    // default namespace for unprefixed keys such as category.
    XmlNamespaceDictionary namespaceDictionary = new XmlNamespaceDictionary();
    // do not remove next line
    namespaceDictionary.addNamespace("", "http://www.w3.org/2005/Atom");
    namespaceDictionary.addNamespace("media", "http://search.yahoo.com/mrss/");
    namespaceDictionary.addNamespace("gd", "http://schemas.google.com/g/2005");
    namespaceDictionary.addNamespace("yt", "http://gdata.youtube.com/schemas/2007");

    AtomContent atomContent = new AtomContent();
    atomContent.entry = entry;
    atomContent.namespaceDictionary = namespaceDictionary;
    try {
      // Writes the entry XML to standard output before the send; a write failure ends the upload
      // with ERROR.
      atomContent.writeTo(System.out);
    } catch (IOException e) {
      Log.w(TAG, "run ", e);
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.ERROR,null);
      }
      return;
    }

    InputStreamContent mediaContent = new InputStreamContent();
    try {
      // Throws FileNotFoundException if the path does not exist, and that ends the upload with
      // ERROR before any request is made.
      mediaContent.setFileInput(new File(mUploadInfo.getFile().getAbsolutePath()));
    } catch (FileNotFoundException e) {
      Log.w(TAG, "run ", e);
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.ERROR,null);
      }
      return;
    }
    // The MIME type is fixed, whatever the file's actual format.
    mediaContent.type = "video/mp4";

    MultipartRelatedContent content = new MultipartRelatedContent();
    // Order matters: the Atom metadata part comes first and the video bytes second.
    content.parts.add(atomContent);
    content.parts.add(mediaContent);

    HttpRequest request = transport.buildPostRequest();
    request.setUrl(Consts.UPLOAD_URL);

    GoogleHeaders headers = (GoogleHeaders) request.headers;
    // Sends the file name as the Slug header.
    headers.setSlugFromFileName(mUploadInfo.getFile().getName());
    request.content = content;
    HttpResponse httpResponse;
    try {
      // A response error is caught before the general IOException, and both end with ERROR.
      httpResponse = request.execute();
    } catch (HttpResponseException e) {
      Log.w(TAG, "run ", e);
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.ERROR,null);
      }
      return;
    } catch (IOException e) {
      Log.w(TAG, "run ", e);
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.ERROR,null);
      }
      return;
    }
    // parse the response for the URL of the player page
    VideoUploadResponseParser parser = new VideoUploadResponseParser();
    String url = null;
    try {
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      SAXParser saxParser = saxParserFactory.newSAXParser();
      XMLReader xmlReader = saxParser.getXMLReader();
      xmlReader.setContentHandler(parser);
      // The handler collects the player URL while SAX streams the response body.
      xmlReader.parse(new InputSource(httpResponse.getContent()));
      url = parser.getMediaPlayerUrl();
    } catch (Exception e) {
      Log.w(TAG, "run: ", e);
      // The return sits inside the null check, so with no listener control falls through to the
      // log line with url still null.
      if(mStateListener != null){
        mStateListener.onYouTubeStateChanged(YouTubeState.ERROR,null);
        return;
      }
    }
    Log.v(TAG, "run: watch url=%s",url);
    if (mStateListener != null) {
      Bundle bundle = new Bundle();
      bundle.putString(KEY_WATCH_URL, url);
      // The Bundle holds the watch URL under KEY_WATCH_URL.
      mStateListener.onYouTubeStateChanged(YouTubeState.UPLOADED, bundle);
    }
  }
  
  public String getUserName(){
    return mUsername;
  }
  
  /**
   * Returns the password exactly as set, or null if it was never set.
   */
  public String getUserSecret(){
    return mPassword;
  }
  
  /**
   * Holds one upload's arguments; getFile builds a new File from the stored path on each call.
   */
  private static final class UploadInfo {
    private String mFilePath;
    private String mTitle;
    private String mDescription;

    public UploadInfo(String filePath,String title,String description) {
      mFilePath = filePath;
      mTitle = title;
      mDescription = description;
    }
    public String getTitle(){
      return mTitle;
    }
    public String getDescription(){
      return mDescription;
    }
    public File getFile() {
      return new File(mFilePath);
    }
  }
  
}
