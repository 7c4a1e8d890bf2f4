package com.lorvonor.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the controller at init when GlobalConfig.startServiceEnabled is set. It does no work
 * of its own and cannot be bound.
 */
public class TivicloudService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
