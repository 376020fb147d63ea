/*
 * Runs queued HTTP calls in the background and hands each response to a worker class named in the
 * task row. One shared instance owns a Timer; each pass reads active rows through
 * AsyncHttpDbAdapter and handles those whose start time has passed. A handled task is fetched with
 * HttpAdapter, and a public processHttpCall method on a new instance of the stored worker class
 * gets the context, url, response and notification id. The row is then made inactive.
 * getUrlDirectrly fetches at once but can first queue the url as a fallback, and both paths share
 * urlsInProgress so one url is never fetched twice at the same time.
 */
package net.wellevo.lib.asynchttptask;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.wellevo.lib.DonateServiceUtils;
import net.wellevo.lib.HttpAdapter;
import net.wellevo.lib.Monetization;
import net.wellevo.lib.MonetizationConfiguration;
import net.wellevo.lib.exception.PurchaseException;
import net.wellevo.lib.exception.PurchaseInternalException;

public class AsyncHttpTaskManager {

	private static final String PROCESS_HTTP_CALL_METHOD_NAME = "processHttpCall";
	Timer timer;
	DonateServiceUtils donateServiceUtils;
	/**
	 * Created once, with the context of the first getInstance call; later contexts are used only
	 * to start the timer.
	 */
	private static volatile AsyncHttpTaskManager instance;
	/**
	 * Set of urls being fetched right now. Entries are added with putIfAbsent and removed in a
	 * finally block, so a failed call still frees its url.
	 */
	ConcurrentHashMap<String, String> urlsInProgress = new ConcurrentHashMap<String, String>();
	TimerTask timerTask;

	private AsyncHttpTaskManager(Context context) {
		donateServiceUtils = new DonateServiceUtils(context);
	}

	public static AsyncHttpTaskManager getInstance(Context context) {
		synchronized (AsyncHttpTaskManager.class) {
			 Log.i("MONETIZATION","AsyncHttpTaskManager getInstance");
			if (instance == null) {
				instance = new AsyncHttpTaskManager(context);
			}
			// Runs on every call, so getInstance also restarts the timer after it was cancelled
			// because the queue emptied or stopAll was called.
			instance.startTimerIfNeed(context);
			return instance;
		}

	}

	/**
	 * Synchronized on the instance, so a timer pass and a manual pass never overlap.
	 */
	synchronized private void processAllHttpTasks(Context context) {
		List<HttpTaskInfo> taskInfoList = new AsyncHttpDbAdapter(context)
				.getAllPendingHttpTasks();
		Log.d("MONETIZATION", "processAllHttpTasks called. Pending "
				+ taskInfoList.size() + " tasks");

		if (taskInfoList.size() == 0) {
			// Stops the timer once nothing is pending; the next addAsyncTask or getInstance starts
			// a new one.
			cancelTimer();
		}
		long currentTime = System.currentTimeMillis();
		// only tasks whose start time has already passed are processed
		for (HttpTaskInfo taskInfo : taskInfoList) {
			try {
				Log.d("MONETIZATION", "taskInfo.getStartAfter()="
						+ taskInfo.getStartAfter() + ", currentTime="
						+ currentTime);
				// Strictly earlier: a task whose start_after equals the current ms waits for the
				// next pass.
				if (taskInfo.getStartAfter() < currentTime) {
					processHttpTask(taskInfo, context);
				}
			} catch (Exception e) {
				// A failed task is logged and the loop moves on, so it does not block the others.
				// Its row stays active and is retried on a later pass.
				Monetization.errorLog(context,
						"AsyncHttpTaskManager.processHttpTask error: "
								+ e.toString(), e);
			}
		}
	}

	public static void processAllTaskManually(Context context) {
		// A pass can be forced synchronously only when unit-test mode is on.
		if (!MonetizationConfiguration.unitTestMode) {
			throw new RuntimeException(
					"processAllTaskManually is available only in unit tests");
		}
		getInstance(context).processAllHttpTasks(context);

	}

	private void startTimerIfNeed(final Context context) {
		if (timer != null) {
			Log.i("MONETIZATION", "sync http timer already started");
			return;
		}
		Log.i("MONETIZATION", "sync http timer starting...");
		// A new TimerTask and Timer are made on each start, because a cancelled Timer cannot take
		// new tasks.
		timerTask = new TimerTask() {
			@Override
			public void run() {
				processAllHttpTasks(context);
			}
		};
		timer = new Timer();

		// First pass after 600,000 ms (10 minutes), then one every 7,200,000 ms (2 hours).
		timer.schedule(timerTask, 600000, 7200000);

	}

	public static void stopAll() {
		Monetization.info("timer stopAll called");
		synchronized (AsyncHttpTaskManager.class) {
			if (instance != null) {
				Monetization.info("timer stopped");
				// Only the timer stops; the instance survives, and the next getInstance restarts
				// the timer.
				instance.cancelTimer();
			}

		}
	}

	public void addAsyncTask(Context context, String url, int notificationId,
			@SuppressWarnings("rawtypes") Class clazz,long delay) {

		synchronized (AsyncHttpTaskManager.class) {
			Log.i("MONETIZATION", "addAsyncTask");
			new AsyncHttpDbAdapter(context).addAsyncTask(url, notificationId,
					clazz.getName(),delay);
			startTimerIfNeed(context);
		}

	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/**
	 * Throws at once if the url is already being fetched, instead of waiting. With a
	 * postponeResultClass and no row yet for the url (active or not), the call is queued first. If
	 * the fetch below then throws, that row stays active and a timer pass retries it. On success
	 * every row for the url is made inactive and the response is returned.
	 */
	public String getUrlDirectrly(Context context, String url,
			@SuppressWarnings("rawtypes") Class postponeResultClass,
			int notificationId,long delay) throws Exception {
		String addResult = urlsInProgress.putIfAbsent(url, url);

		if (addResult != null) {
			throw new PurchaseInternalException(
					PurchaseInternalException.ErrorCode.HTTP_REQUEST_ALREADY_EXIST_IN_DB,
					"Url already in calling: " + url);
		}
		try {
			AsyncHttpDbAdapter asyncHttpDbAdapter = new AsyncHttpDbAdapter(
					context);
			if (postponeResultClass != null) {
				HttpTaskInfo taskInfo = asyncHttpDbAdapter
						.findHttpTaskByUrl(url);
				if (taskInfo != null) {
					Log.w("MONETIZATION",
							"getUrlDirectrly: url already exist in db: " + url);

				} else {
					// store the call so it can be retried later
					addAsyncTask(context, url, notificationId,
							postponeResultClass,delay);
				}

			}
			HttpAdapter httpAdapter = new HttpAdapter();
			String result = httpAdapter.readHttpContent(url);
			asyncHttpDbAdapter.makeTaskInactive(url);
			return result;
		} finally {
			urlsInProgress.remove(url);
		}

	}

	@SuppressWarnings("unchecked")
	public void processHttpTask(HttpTaskInfo taskInfo, Context context)
			throws Exception {
		String addResult = urlsInProgress.putIfAbsent(taskInfo.getUrl(),
				taskInfo.getUrl());

		if (addResult != null) {
			// already calling
			return;
		}
		try {
			HttpAdapter httpAdapter = new HttpAdapter();

			String url = taskInfo.getUrl();
			String result = httpAdapter.readHttpContent(url);
			AsyncHttpDbAdapter asyncHttpDbAdapter = new AsyncHttpDbAdapter(
					context);

			// The worker class needs a public no-argument constructor for newInstance; a new
			// instance is made for each task.
			Class<?> clazz = Class.forName(taskInfo.getClassName());
			Method[] methods = clazz.getMethods();

			Object processedClass = clazz.newInstance();
			Object invokeResult;
			boolean methodFounded = false;
			try {
				Method method;
				// getMethods lists public methods, inherited ones included. The first one named
				// processHttpCall is invoked, and its parameters must accept (Context, String,
				// String, int) or invoke throws.
				for (int i = 0; i < methods.length; i++) {
					method = methods[i];
					if (!PROCESS_HTTP_CALL_METHOD_NAME.equals(method
							.getName())) {
						continue;
					}

					invokeResult = method.invoke(processedClass, context,
							taskInfo.getUrl(), result,
							taskInfo.getNotificationId());

					Log.i("MONETIZATION", "Invoking: " + invokeResult);
					// Runs only after invoke returns normally. A worker exception is wrapped below
					// and the row stays active.
					asyncHttpDbAdapter.makeTaskInactive(taskInfo.getId());
					methodFounded = true;
					break;
				}

			} catch (Exception e) {
				PurchaseException purchaseException = new PurchaseException(
						"worker " + taskInfo.getClassName()
								+ " throws Exception: " + e.toString());
				purchaseException.initCause(e);
				throw purchaseException;
			}
			// Without a matching method the row stays active, so the same task fails again on
			// every pass.
			if (!methodFounded) {
				throw new PurchaseException(
						"processHttpTask: unable to find method "
								+ PROCESS_HTTP_CALL_METHOD_NAME
								+ " in class "
								+ taskInfo.getClassName());
			}

		}

		finally {
			urlsInProgress.remove(taskInfo.getUrl());
		}

	}
}
