/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.bridetro.youtube;

public class YouTubeUploadClient {
}
