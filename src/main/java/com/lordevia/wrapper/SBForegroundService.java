/*
 * The start action flags the service as running and shows the sender notification in the
 * foreground; the stop action undoes both and stops the service.
 */
package com.lordevia.wrapper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lordevia.api.SBConstants;
import com.lordevia.api.receiver.SBNotification;

/**
 * Keeps the sender running in the foreground between its start and stop actions.
 */
public class SBForegroundService extends Service {
    /**
     * Static, so other code can check it; only onStartCommand changes it.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which matches neither action and changes
        // nothing.
        String action = intent == null ? null : intent.getAction();
        if (SBConstants.ACTION.STARTFOREGROUND_ACTION.equals(action)) {
            IS_SERVICE_RUNNING = true;
            startForeground(SBConstants.NOTIFICATION_ID.FOREGROUND_SERVICE, SBNotification.getNotificationSender(this));
        } else if (SBConstants.ACTION.STOPFOREGROUND_ACTION.equals(action)) {
            IS_SERVICE_RUNNING = false;
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
