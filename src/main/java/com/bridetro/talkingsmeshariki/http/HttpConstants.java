/*
 * Names the HTTP Authorization header and the Basic credential value that DownloadTask sends with
 * it.
 */
package com.bridetro.talkingsmeshariki.http;

public interface HttpConstants {
    String AUTHORIZATION = "Authorization";
    String AUTHORIZATION_VALUE = "Basic BASE64_CREDENTIALS_PLACEHOLDER";
}
