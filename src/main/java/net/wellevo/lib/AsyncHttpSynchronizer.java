/*
 * Starts two background jobs for the given Android context: restoring stored transactions from the
 * server through TransactionStorageManager, and refreshing tariffs through UpdateTariffs. Both run
 * on new threads started from the constructor, so construction returns before either job finishes,
 * and exceptions inside either thread are caught and reported through Monetization.errorLog
 * instead of reaching the caller.
 */
package net.wellevo.lib;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Semaphore;

import net.wellevo.lib.db.UpdateTariffs;
import net.wellevo.lib.transactionstorage.TransactionStorageManager;

public class AsyncHttpSynchronizer {

    /**
     * Static lock shared by every instance, so two constructors on different threads launch their
     * jobs one after the other.
     */
    private static final Object mutex = new Object();
    /**
     * Fair single-permit semaphore; tryAcquire does not wait, so if another caller holds the
     * permit the restore is skipped for this instance.
     */
    private static Semaphore getTransactionsSemaphore = new Semaphore(1, true);

    Context context;

    public AsyncHttpSynchronizer(Context context) {
        this.context = context;
        synchronized (mutex) {
            restorePreviousTransactionsOnFirstStartAsync();
            synchronizeTariffsAndSettings();
        }
    }

    private void restorePreviousTransactionsOnFirstStartAsync() {
        Log.d("MONETIZATION", "restorePreviousTransactionsOnFirstStartAsync");
        // The permit is released in the finally right after start(), so it covers launching the
        // thread, not the restore while it runs.
        if (getTransactionsSemaphore.tryAcquire()) {
            try {
                Thread thr = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The context captured here is the one stored by the constructor
                            // before any thread starts.
                            TransactionStorageManager tsm = new TransactionStorageManager(context);
                            tsm.restoreTransactionsFromServer();
                        } catch (Exception e) {
                            Monetization.errorLog(context, "restorePreviousTransactionsOnFirstStartAsync exception", e);
                        }
                    }

                    private void restoreTransactionsFromServer(Context context) {
                    }
                };
                thr.start();
            } finally {
                getTransactionsSemaphore.release();
            }
        }
    }


    private void synchronizeTariffsAndSettings() {
        Thread thr = new Thread() {
            @Override
            public void run() {
                try {
                    UpdateTariffs updateTariffs = new UpdateTariffs(context);
                    updateTariffs.updateSuperTariffs();
                } catch (Exception e) {
                    Monetization.errorLog(context, "synchronizeTariffsAndSettings.updateTariffs exception: " + e.toString(), e);
                }
            }
        };
        thr.start();
    }

}
