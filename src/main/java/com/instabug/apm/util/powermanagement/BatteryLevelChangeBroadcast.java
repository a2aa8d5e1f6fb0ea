package com.instabug.apm.util.powermanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for battery level changes and passes the level, in percent, to every registered
 * callback. The receiver is registered on the context while at least one callback is registered.
 */
public class BatteryLevelChangeBroadcast extends BroadcastReceiver {

    private final Context context;
    private final List<PowerManagementCallback> callbacks = new CopyOnWriteArrayList<>();

    public BatteryLevelChangeBroadcast(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The battery broadcast is sticky, so the first registration also delivers the current level.
     */
    public synchronized void register(@NonNull PowerManagementCallback callback) {
        // A repeat registration is a no-op, so one unregister always removes the callback fully.
        if (callbacks.contains(callback)) return;
        callbacks.add(callback);
        // Only the first callback registers the receiver, so the context never holds it twice.
        if (callbacks.size() == 1) {
            context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

    public synchronized void unregister(@NonNull PowerManagementCallback callback) {
        // unregisterReceiver runs only when a callback was actually removed and none is left, so
        // an unknown callback never unregisters a receiver that is not registered.
        if (callbacks.remove(callback) && callbacks.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Without a level or a scale there is nothing to report.
        if (level < 0 || scale <= 0) return;
        // Scaled to percent and truncated. For example, level 45 of scale 50 gives 90, and 2 of 3
        // gives 66.
        int batteryLevel = (int) (level * 100f / scale);
        // Iterating the CopyOnWriteArrayList sees a snapshot, so onReceive needs no lock while
        // register and unregister change the list.
        for (PowerManagementCallback callback : callbacks) {
            callback.onBatteryLevelChanged(batteryLevel);
        }
    }
}
