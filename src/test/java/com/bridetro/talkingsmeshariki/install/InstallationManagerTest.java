/*
 * Runs InstallationManager's installation for real: ServicePump delivers the manager's service
 * starts and StandInServer answers its downloads. A listener logs each callback into events as a
 * string, and install() pumps until the log ends in a finish or holds an error. Each test then
 * checks the log, the files under the external files directory, hasToInstall, isInstalled and the
 * posted notifications.
 */
package com.bridetro.talkingsmeshariki.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.bridetro.talkingsmeshariki.host.ServicePump;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationProgressListener;
import com.bridetro.talkingsmeshariki.install.InstallationManager.InstallationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** First run installation against the stand-in server (package list, zip, unpack). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallationManagerTest {

	/**
	 * The package the tests fetch themselves over HTTP to build a partial download file.
	 */
	private static final String PACKAGE =
			"http://assets.sample-vendor.example/downloads/smeshariki/default/animations/320x480.zip";

	private final ServicePump host = new ServicePump();
	/**
	 * Entries such as "DOWNLOADING 100", "error" or "finish true", in call order.
	 */
	private final List<String> events = new ArrayList<String>();
	private Application app;
	private File ext;
	private InstallationManager manager;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// the singleton outlives Robolectric's per-test application
		Field instance = InstallationManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Clearing the cached instance makes getInstance build a manager bound to this test's
		// application.
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		ext = app.getExternalFilesDir(null);
		manager = InstallationManager.getInstance(app);
		manager.setInstallationProgressListener(new InstallationProgressListener() {
			@Override
			public void onProgress(InstallationState state, int progress) {
				events.add(state + " " + progress);
			}

			@Override
			public void onError() {
				events.add("error");
			}

			@Override
			public void onFinish(boolean isOk) {
				events.add("finish " + isOk);
			}
		});
	}

	@Test
	public void firstRunDownloadsAndUnpacksThePackageForTheScreen() throws Exception {
		assertFalse(manager.isInstalled());
		install();

		assertEquals("finish true", events.get(events.size() - 1));
		assertTrue(events.contains("DOWNLOADING 100"));
		assertTrue(events.contains("UNPACKING 100"));
		assertTrue(manager.isInstalled());
		assertTrue(new File(ext, "animations/skins/default/speaking/speaking/006.jpg").isFile());
		assertTrue(new File(ext, "sounds/hello.wav").isFile());
		assertFalse("the zip goes after the unpack", manager.hasToInstall());
		assertEquals(InstallationState.IDLE, manager.getInstallationState());
		assertNull(notifications().getNotification(1));
		assertNotNull(notifications().getNotification(2));
	}

	@Test
	public void relaunchResumesAPartialPackageWithARange() throws Exception {
		byte[] zip = fetch(PACKAGE);
		// Leaves the first half in the download file, e.g. 500 of 1000 bytes, which hasToInstall
		// then reports as an install still to do.
		writePart(zip, zip.length / 2);
		assertTrue(manager.hasToInstall());
		install();

		assertEquals("finish true", events.get(events.size() - 1));
		// The first event reads like "DOWNLOADING 52"; 50 or more shows the download went on from
		// the half already on disk.
		assertTrue("resumed at half: " + events.get(0), Integer.parseInt(events.get(0).split(" ")[1]) >= 50);
		assertTrue(manager.isInstalled());
	}

	@Test
	public void aBrokenPackageEndsInTheErrorNotification() throws Exception {
		// A file of the package's length but all zero bytes, cut to 1000 bytes: the rest downloads
		// after those zeros, so the finished file differs from the package at its start and the
		// test expects the error path.
		writePart(new byte[fetch(PACKAGE).length], 1000);
		install();

		assertEquals("error", events.get(events.size() - 1));
		assertEquals(InstallationState.ERROR, manager.getInstallationState());
		assertFalse(manager.isInstalled());
		assertNull(notifications().getNotification(1));
		assertNotNull(notifications().getNotification(3));
	}

	private void install() throws Exception {
		manager.startInstallation(manager.hasToInstall());
		// Polls through ServicePump for up to 30 seconds; a timeout fails the test instead of
		// letting it check a half-run install.
		assertTrue(host.runUntil(() -> !events.isEmpty()
				&& (events.contains("error") || events.get(events.size() - 1).startsWith("finish")), 30000));
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void writePart(byte[] data, int length) throws Exception {
		// The file the manager downloads into, as the resume test relies on; writing it first
		// makes the install start from a partial file.
		try (FileOutputStream out = new FileOutputStream(new File(ext, "animations.zip"))) {
			out.write(data, 0, length);
		}
	}

	static byte[] fetch(String url) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		}
		return bytes.toByteArray();
	}
}
