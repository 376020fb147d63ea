/*
 * Sends the video straight to the VK app with an ACTION_SEND of an MP4 stream. couldPostToVK tells
 * callers beforehand whether that app can take such an intent.
 */
package com.bridetro.talkingsmeshariki.video.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class VKShare extends Share
{

    public static final int SHARE_VIA_VK_REQUEST = 44;
    private static final String VK_PACKAGE_NAME = "com.vkontakte.android";
    private static final String CONTENT_TYPE = "video/mp4";

    @Override
    public void run(String path, Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType(CONTENT_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Pinning the package skips the chooser. If no VK activity matches, starting the intent
        // throws ActivityNotFoundException, which couldPostToVK can rule out beforehand.
        intent.setPackage(VK_PACKAGE_NAME);
        activity.startActivityForResult(intent, SHARE_VIA_VK_REQUEST);
    }

    public static boolean couldPostToVK(PackageManager packageManager) 
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType(CONTENT_TYPE);
        intent.setPackage(VK_PACKAGE_NAME);
        // Builds the same intent without the stream and asks whether a default-category activity
        // resolves it.
        return packageManager.resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }
}
