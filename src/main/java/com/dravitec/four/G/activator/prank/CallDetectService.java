/*
 * Ties one CallHelper to the service's lifetime: every start command builds a fresh helper and
 * calls start on it, and onDestroy calls stop on the latest one. Binding is refused by returning
 * null, so clients can only start and stop it.
 */
package com.dravitec.four.G.activator.prank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs a CallHelper while announcing is on: MainActivity starts this service when the status is
 * turned on and stops it when turned off.
 */
public class CallDetectService extends Service {

    private CallHelper callHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        callHelper = new CallHelper(this);
        callHelper.start();
        // Restarted after the process is killed at the end of a call, so announcing goes on.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callHelper.stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
