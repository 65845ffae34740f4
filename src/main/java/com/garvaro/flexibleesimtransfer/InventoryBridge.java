/*
 * Connects two processes over ordered broadcasts to read a list of cards. register installs a
 * receiver that answers the request action, computing the list on an executor and putting it into
 * the broadcast's result extras. Query sends that action to the host package, decodes the returned
 * extras and reports exactly one Result: success, failure, unavailable, invalid data or timeout
 * after ten seconds. A Query runs one request at a time; its callback field marks a pending
 * request and is cleared by whichever outcome arrives first.
 */
package com.garvaro.flexibleesimtransfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class InventoryBridge {
    static final String HOST = "com.google.android.euicc";
    static final String ACTION = "com.example.flexibleesimtransfer.READ_INVENTORY";
    static final String PERMISSION = "com.example.flexibleesimtransfer.permission.READ_INVENTORY";
    static final int OK = 1;
    static final long TIMEOUT_MS = 10_000;
    static final int UNAVAILABLE = 0;
    static final int FAILED = 2;
    static final int INVALID = 3;
    static final int TIMEOUT = 4;

    static void register(Context context, Supplier<List<CardInventory.Card>> source,
            Executor worker, Consumer<String> events) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context received, Intent intent) {
                // Plain broadcasts are ignored because a result can only be returned on an ordered
                // one.
                if (!ACTION.equals(intent.getAction()) || !isOrderedBroadcast()) return;
                // goAsync keeps the broadcast open so the result can be set from the worker
                // thread; every path below must call finish.
                PendingResult result = goAsync();
                try {
                    worker.execute(() -> {
                        try {
                            List<CardInventory.Card> cards = source.get();
                            result.setResult(OK, null, CardInventory.encode(cards));
                            // Runs after the result is set; if it throws, the catch below
                            // overwrites the result with FAILED before finishing.
                            events.accept(cards.isEmpty() ? "EMPTY" : "READY");
                        } catch (Throwable failure) {
                            try {
                                result.setResult(FAILED, null, null);
                                events.accept("FAILED");
                            } finally {
                                result.finish();
                            }
                            return;
                        }
                        result.finish();
                    });
                } catch (RuntimeException failure) {
                    // Reached when the executor rejects the task, so the sender still gets FAILED
                    // instead of waiting.
                    result.setResult(FAILED, null, null);
                    result.finish();
                }
            }
        }, new IntentFilter(ACTION), PERMISSION, null, Context.RECEIVER_EXPORTED);
    }

    static final class Query {
        private final Handler handler;
        private Consumer<Result> callback;
        /**
         * Posted on the same handler as the result receiver, so the timeout and the answer cannot
         * both deliver.
         */
        private final Runnable timeout = () -> finish(new Result(TIMEOUT, null));

        Query(Handler handler) {
            this.handler = handler;
        }

        void start(Context context, Consumer<Result> requested) {
            // A pending request has a non-null callback; after finish or cancel it is null again
            // and start may be called anew.
            if (callback != null) throw new IllegalStateException("Query already started");
            callback = requested;
            handler.postDelayed(timeout, TIMEOUT_MS);
            try {
                context.sendOrderedBroadcast(new Intent(ACTION).setPackage(HOST), null,
                    new BroadcastReceiver() {
                    @Override public void onReceive(Context received, Intent intent) {
                        if (callback == null) return;
                        // The broadcast starts with code 0, so if no receiver answers, 0 comes
                        // back and maps to UNAVAILABLE; FAILED is passed through and any other
                        // code also becomes UNAVAILABLE.
                        if (getResultCode() != OK) {
                            finish(new Result(getResultCode() == FAILED ? FAILED : UNAVAILABLE, null));
                            return;
                        }
                        List<CardInventory.Card> cards;
                        try {
                            // Decoding errors from malformed extras become INVALID rather than
                            // propagating.
                            cards = CardInventory.decode(getResultExtras(false));
                        } catch (RuntimeException failure) {
                            finish(new Result(INVALID, null));
                            return;
                        }
                        finish(new Result(OK, cards));
                    }
                }, handler, 0, null, null);
            } catch (RuntimeException failure) {
                finish(new Result(UNAVAILABLE, null));
            }
        }

        void cancel() {
            callback = null;
            handler.removeCallbacks(timeout);
        }

        /**
         * Reads and clears the callback before invoking it, so a late timeout or answer finds null
         * and each request calls back once.
         */
        private void finish(Result result) {
            Consumer<Result> current = callback;
            cancel();
            if (current != null) current.accept(result);
        }
    }

    /**
     * cards is set only for OK and is null for every other status.
     */
    record Result(int status, List<CardInventory.Card> cards) {}

    private InventoryBridge() {}
}
