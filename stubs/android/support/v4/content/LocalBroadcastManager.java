/*
 * Stand-in for the support library's LocalBroadcastManager: in-process broadcasts, delivered on
 * the main looper to the receivers whose filter matches.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    private final ArrayList<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int n = receivers.size() - 1; n >= 0; n--) {
            if (receivers.get(n) == receiver) {
                receivers.remove(n);
                filters.remove(n);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int n = 0; n < receivers.size(); n++) {
            if (filters.get(n).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = receivers.get(n);
                matched = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LocalBroadcastManager.this) {
                            if (!receivers.contains(receiver)) {
                                return;
                            }
                        }
                        receiver.onReceive(context, intent);
                    }
                });
            }
        }
        return matched;
    }
}
