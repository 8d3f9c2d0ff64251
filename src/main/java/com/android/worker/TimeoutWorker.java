/*
 * Periodic background job that stops the VPN once it has stayed connected longer than the timeout
 * in VpnManager.config, then clears the stored start moment so the next connection starts fresh.
 */
package com.android.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valtavo.vpnlib.Saver;
import com.valtavo.vpnlib.VpnManager;

public class TimeoutWorker extends Worker {
    public TimeoutWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (VpnManager.getInstance().isConnected()) {
            // The current time is passed as the third argument, so if that is the value used when
            // nothing is stored, the check below cannot pass.
            long timeStartVpn = Saver.readLong(getApplicationContext(), "timeStartVpn", System.currentTimeMillis());
            // Example: with App's six-hour timeout, a start stored at T is stopped by the first
            // run after T + 21,600,000 ms.
            if (timeStartVpn + VpnManager.config.getConnectionTimeOut() < System.currentTimeMillis()) {
                VpnManager.getInstance().stopVpn(getApplicationContext());
                Saver.clear(getApplicationContext(), "timeStartVpn");
            }
        }

        return Result.success();
    }
}
