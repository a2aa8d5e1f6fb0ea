/*
 * A receiver that forwards power save mode changes to callbacks. register and unregister are
 * synchronized, so the size check and the receiver's registration change together. onReceive takes
 * no lock and loops over the copy-on-write list's snapshot, so a callback added or removed during
 * delivery does not disturb the loop. The new mode is read from PowerManager rather than from the
 * intent.
 */
package com.instabug.apm.util.powermanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for power save mode changes and passes the new mode to every registered callback. The
 * receiver is registered on the context while at least one callback is registered.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class PowerSaveModeBroadcast extends BroadcastReceiver {

    private final Context context;
    private final List<PowerManagementCallback> callbacks = new CopyOnWriteArrayList<>();

    public PowerSaveModeBroadcast(@NonNull Context context) {
        this.context = context;
    }

    public synchronized void register(@NonNull PowerManagementCallback callback) {
        // A repeated register is ignored, so one unregister always removes the callback.
        if (callbacks.contains(callback)) return;
        callbacks.add(callback);
        if (callbacks.size() == 1) {
            context.registerReceiver(this, new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        }
    }

    public synchronized void unregister(@NonNull PowerManagementCallback callback) {
        // remove returns false for a callback that is not registered, so such a call never
        // unregisters the receiver, and the receiver is unregistered only once, when the last
        // callback leaves.
        if (callbacks.remove(callback) && callbacks.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) return;
        // The intent carries no mode, so the current state is read from the system service; if
        // that service is missing, nothing is delivered.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        boolean isPowerSaveModeOn = powerManager.isPowerSaveMode();
        for (PowerManagementCallback callback : callbacks) {
            callback.onPowerSaveModeChanged(isPowerSaveModeOn);
        }
    }
}
