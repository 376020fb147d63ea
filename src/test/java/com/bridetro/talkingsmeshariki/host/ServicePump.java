package com.bridetro.talkingsmeshariki.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Host harness: what a device does with started services. Robolectric only records
 * Context.startService; this pump creates each service once (later intents, also the ones a
 * service sends itself, reach the same instance), calls onStartCommand, and runs an
 * IntentService's onHandleIntent.
 */
public final class ServicePump {

	/**
	 * There is one instance per service class for the pump's life. These instances are never
	 * destroyed.
	 */
	private final Map<Class<?>, Service> mServices = new HashMap<Class<?>, Service>();
	/**
	 * Start ids count up across all services; the first is 1.
	 */
	private int mStartId;

	/** Delivers every service start asked for so far; returns how many. */
	public int pump() {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // a bindService request (Robolectric lists those too), not a start
			}
			deliver(intent);
			count++;
		}
		return count;
	}

	/**
	 * Runs the main looper, started services and the real time that background work takes, until
	 * the condition holds; false after the timeout.
	 */
	public boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			pump();
			// idle runs only the tasks due now and does not move the clock. Delayed work waits for
			// a Launcher tick.
			shadowOf(Looper.getMainLooper()).idle();
			pump();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T get(Class<T> serviceClass) {
		// This is null when no intent for that class has been delivered.
		return (T) mServices.get(serviceClass);
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		Class<? extends Service> serviceClass;
		try {
			serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Service service = mServices.get(serviceClass);
		if (service == null) {
			// The service is created with the first intent that names it.
			service = Robolectric.buildService(serviceClass, intent).create().get();
			mServices.put(serviceClass, service);
		}
		if (service instanceof IntentService) {
			try {
				// onHandleIntent is looked up on IntentService, and invoking it dispatches to the
				// subclass override. It runs on this thread, not a worker thread, and
				// onStartCommand is not called.
				Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// Flags are 0, and each start gets the next id.
			service.onStartCommand(intent, 0, ++mStartId);
		}
	}
}
