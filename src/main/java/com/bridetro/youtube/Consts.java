/*
 * Holds the fixed values used to build an upload: the default video category, the upload endpoint,
 * and two category scheme URIs.
 */
package com.bridetro.youtube;

public class Consts {
  
  public static final String DEFAULT_VIDEO_CATEGORY = "People";
  public static final String UPLOAD_URL = "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads";
  public static final String DEVELOPER_TAGS_SCHEME = "http://gdata.youtube.com/schemas/2007/developertags.cat";
  public static final String CATEGORY_SCHEME = "http://gdata.youtube.com/schemas/2007/categories.cat";
}
