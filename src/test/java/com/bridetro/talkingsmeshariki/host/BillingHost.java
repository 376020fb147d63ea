package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;

import net.wellevo.lib.BillingService;
import net.wellevo.lib.googleinappv3.GoogleActivitySupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.PlayBilling;

/**
 * The device's Google Play billing as the host offers it: the Play billing stand-in bound for the
 * billing intent, Play's purchase screen, and network infos that carry their type names as a
 * device's do.
 */
public final class BillingHost {

	private BillingHost() {
	}

	/** Registers a new Play billing stand-in (unpaid until the test calls sell()). */
	public static PlayBilling install(Application app) {
		PlayBilling billing = new PlayBilling(app);
		// This action and package must match the intent the billing library binds with, or its
		// bind reaches no service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		// The connection is delivered inside bindService itself, so the library has its billing
		// service without the main looper running.
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is the connected network and Wi-Fi the disconnected one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", true));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
		return billing;
	}

	private static NetworkInfo network(int type, String typeName, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// newInstance leaves the type name unset, and code that checks names such as "MOBILE" or
		// "WIFI" needs the name a device reports.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	/** Starts the billing screen the caller asked for. */
	public static GoogleActivitySupport startBilling(Activity caller) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(GoogleActivitySupport.class, intent).setup().get();
	}

	/**
	 * Waits for the billing library's event with that action, starting its BillingService for each
	 * event as the device does (Robolectric records them among the billing binds, which are skipped).
	 */
	public static Intent awaitEvent(Application app, String action) throws InterruptedException {
		// 200 rounds of 50 ms give the event about 10 seconds before the test fails.
		for (int i = 0; i < 200; i++) {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// Entries without a component, or for other services, are taken off the queue and
				// dropped, so they are gone for later readers.
				if (intent.getComponent() == null
						|| !BillingService.class.getName().equals(intent.getComponent().getClassName())) {
					continue;
				}
				// Each event gets a new BillingService instance, created and started with start id
				// 1, whatever its action.
				Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
				if (action.equals(intent.getAction())) {
					// Work the service posted runs before the caller looks at the result.
					shadowOf(Looper.getMainLooper()).idle();
					return intent;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no billing event " + action);
	}

	/** Play's purchase screen, opened by the billing screen, answers it. */
	public static void answer(GoogleActivitySupport billingScreen, int resultCode, Intent answer) {
		// The result must carry the request code the billing screen used. This throws if the
		// screen started no intent sender.
		ShadowActivity.IntentSenderRequest request = shadowOf(billingScreen).getLastIntentSenderRequest();
		shadowOf(billingScreen).callOnActivityResult(request.requestCode, resultCode, answer);
	}
}
