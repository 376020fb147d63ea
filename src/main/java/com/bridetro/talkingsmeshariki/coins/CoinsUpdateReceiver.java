/*
 * Broadcast receiver for a single coins-updated action that runs a callback when that broadcast
 * arrives. The callback and the registering context are held through weak references, so this
 * receiver does not keep them alive. If the callback has been collected, onReceive does nothing,
 * and unRegister does nothing once the context is gone. Senders build the matching broadcast with
 * getIntent.
 */
package com.bridetro.talkingsmeshariki.coins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;

public class CoinsUpdateReceiver extends BroadcastReceiver {
	private static final String ACTION_COINS_UPDATED = "com.bridetro.talkingsmeshariki.ACTION_COINS_UPDATED";
	/**
	 * The filter holds only this action, so register listens for nothing else.
	 */
	private IntentFilter mFilter = new IntentFilter(ACTION_COINS_UPDATED);
	private final WeakReference<Runnable> mCallback;
	private final WeakReference<Context> mReceiverContext;

	public CoinsUpdateReceiver(Runnable callback, Context ctx) {
		super();
		mCallback = new WeakReference<Runnable>(callback);
		mReceiverContext = new WeakReference<Context>(ctx);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Runnable callback = mCallback.get();
		if (callback != null) {
			callback.run();
		}
	}

	public void register() {
		Context ctx = mReceiverContext.get();
		ctx.registerReceiver(this, mFilter);
	}

	public void unRegister() {
		if (mReceiverContext.get() != null) {
			Context ctx = mReceiverContext.get();
			ctx.unregisterReceiver(this);
		}
	}

	public static Intent getIntent() {
		return new Intent(ACTION_COINS_UPDATED);
	}
}
