/*
 * Records lifecycle statistics for the active user on a dedicated HandlerThread named LOG_THREAD.
 * onCreate queues message 0. That message opens the EventStore and reports a heartbeat left by an
 * earlier run as an "onDestory" event. It then posts the onCreate and onResume events and starts a
 * timer that writes a "hearbeat" event every five minutes. Bound clients call postStats through
 * StatBinder, which queues message 1 so the statistic manager is called on LOG_THREAD. The
 * recorder is used only on that thread, and by onDestroy after the thread has ended. onDestroy
 * nulls the handler so that later calls and timer ticks do nothing.
 */
package com.lorvonor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import app.TivicloudController;

import stat.EventStore;
import stat.StatEvent;
import stat.StatItem;

import com.lorvonor.entity.User;
import com.lorvonor.utils.Debug;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StatService extends Service{
    private static final String TAG = "StatService";
    /**
     * Callers pass an index into this array: 0 onCreate, 2 onResume, 5 onDestory, which is sent
     * with this spelling. An index outside 0 to 5 throws in postStats before anything is queued.
     */
    public static final String[] LIFECYCLE_EVENTS = {
            "onCreate",
            "onStart",
            "onResume",
            "onPause",
            "onStop",
            "onDestory"};
    protected Timer timer;
    protected TimerTask timerTask;
    /**
     * 5 × 60 × 1000 = 300,000 ms between heartbeat writes.
     */
    protected long heartbeatInterval = 5 *  60 * 1000;
    protected LogThread logThread;
    protected Handler handler;
    protected EventStore recorder;

    protected Object lock = new Object();
    /**
     * The thread serves as both the Looper and the Handler.Callback. Returning false passes each
     * message on to the Handler's own handleMessage, which does nothing.
     */
    protected class LogThread extends HandlerThread implements Handler.Callback{

        public LogThread(String name) {
            super(name);
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                {
                    // The store is created here on LOG_THREAD, so recorder stays null until this
                    // first message has run.
                    recorder = new EventStore(StatService.this);
                    // A stored event left from the previous session is reported as its end
                    StatEvent e = recorder.readLast();

                    // A heartbeat written while no user was active carries an empty user_id and is
                    // not reported.
                    if(e != null && e.get("user_id") != null && !e.get("user_id").equals("")){
                        HashMap<String,String> map = new HashMap<>();
                        // The reported end time is the time of the last heartbeat written, not the
                        // moment the earlier run actually stopped.
                        map.put("timestamp", "" + e.getTimestamp());
                        map.put("user_id", e.get("user_id"));
                        TivicloudController.getInstance().getStatisticManager().logEvent("lifecycle", LIFECYCLE_EVENTS[5], map);
                        Debug.d(TAG, "LogThread handleMessage msg = x" + e.getSummary() + "," + e.getDetail());
                        recorder.clear();
                    }

                    // These calls queue message 1 behind the one now running. They send nothing if
                    // no user is active.
                    postStats(0);
                    postStats(2);
                    startHeartbeat();
                }
                    break;
                case 1:
                {
                    StatEvent e = (StatEvent) msg.getData().getSerializable("item");

                    HashMap<String, String> params = new HashMap<>();
                    params.put("timestamp", ""+e.getTimestamp());
                    params.put("user_id", e.get("user_id"));
                    Debug.d(TAG,"LogThread handleMessage msg = 1 , type " + e.getType());
                    TivicloudController.getInstance().getStatisticManager().logEvent("lifecycle",e.getType(), params);
                }
                    break;
            }
            return false;
        }
    }

    /**
     * Returns false when the handler is null, which happens before onCreate and after onDestroy,
     * or when no user is active. true only means the event was queued.
     */
    protected boolean postStats(int type){
        Debug.d(TAG,"LogThread postStats status = " + LIFECYCLE_EVENTS[type]);
        if(handler != null){
            User user = TivicloudController.getInstance().getUserSession().getActiveUser();
            if(user != null){
                StatItem e = new StatEvent(LIFECYCLE_EVENTS[type]);
                e.put("user_id",user.getUserId());
                Bundle bundle = new Bundle();
                bundle.putSerializable("item",e);
                Message msg = new Message();
                msg.what = 1;
                msg.setData(bundle);
                handler.sendMessage(msg);
                return true;
            }
        }
        return false;
    }

    protected final IBinder binder = new StatBinder();

    public class StatBinder extends Binder{
        public boolean postStats(int status){
            return StatService.this.postStats(status);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Debug.d(TAG,"onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logThread = new LogThread("LOG_THREAD");
        logThread.start();
        // HandlerThread.getLooper blocks until the new thread has prepared its Looper, so the
        // handler can be built right after start.
        handler = new Handler(logThread.getLooper(),logThread);

        Message m = new Message();
        m.what = 0;
        // Message 0 is the first one queued, so startup finishes before any event posted through
        // the binder is handled.
        handler.sendMessage(m);
        Debug.i(TAG,"onCreate");
    }

    @Override
    public void onDestroy(){
        Debug.i(TAG,"onDestroy");
        // quit drops messages not yet handled, so events queued but not yet logged are lost.
        handler.getLooper().quit();
        // LOG_THREAD ends the message it is on (the start-up step or a heartbeat write) before the
        // timer it starts is cancelled and the store is closed; both are null if it never ran.
        try {
            logThread.join();
        } catch (InterruptedException e) {
            Debug.w(e);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (recorder != null) {
            recorder.close();
        }
        // Runs after the join, so postStats returns false from here on and pending timer ticks see
        // no handler.
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Debug.d(TAG, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debug.d(TAG,"onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTrimMemory(int level) {
        Debug.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Debug.d(TAG,"onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Only the first call creates the timer and returns true; later calls return false. The delay
     * of 0 writes a heartbeat at once. Each tick runs on the Timer thread and posts the write to
     * LOG_THREAD, so recorder is touched from one thread only.
     */
    public boolean startHeartbeat(){
        if(timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Debug.d(TAG, "task excute , thread = " + Thread.currentThread().getId());
                    // The time is taken when the tick fires, not when LOG_THREAD later runs the
                    // write.
                    final long now = System.currentTimeMillis();
                    Handler logHandler = handler;
                    // A tick that runs while onDestroy ends the service has no handler left.
                    if (logHandler == null) {
                        return;
                    }
                    logHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            StatEvent e = new StatEvent("hearbeat", now);
                            User user = TivicloudController.getInstance().getUserSession().getActiveUser();
                            // With no active user, an empty user_id is stored, and the startup
                            // step skips reporting such a heartbeat.
                            e.put("user_id", user == null? "":user.getUserId());
                            recorder.write(e);
                            Debug.d(TAG, "task excute , thread = " + Thread.currentThread().getId() + " , blog.write");
                        }
                    });
                }
            };
            timer.schedule(timerTask, 0, heartbeatInterval);
            return true;
        }
        return false;
    }
}
