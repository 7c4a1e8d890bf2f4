/*
 * Shows a draggable floating icon above other apps through a WindowManager overlay. onCreate adds
 * it at the left edge, halfway down the screen; if that throws, the service stops itself. The
 * touch listener moves the window while it is dragged and, on release, pins it to the nearer side.
 * After a second, snapToEdge fades the icon and slides it partly off that edge. A tap opens
 * OriginalUserCenterWebActivity with the active user's id and token, or shows a toast when no user
 * is active. Binding and each start command hide the icon, and callers show it through LocalBinder
 * and setWindowVisible(true), which needs a logged-in user. isDragging, canSnap and lastRawX are
 * shared between the touch handling, the delayed snap and setWindowVisible.
 */
package com.lorvonor.service;

import app.TivicloudController;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorvonor.entity.User;
import com.lorvonor.ui.user.OriginalUserCenterWebActivity;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.TR;

public class SuspensionWindowService extends Service {
    LinearLayout floatLayout = null;
    WindowManager.LayoutParams layoutParams = null;
    WindowManager windowManager = null;
    ImageView floatIcon = null;
    TranslateAnimation slideAnimation;
    public class LocalBinder extends Binder {
        public SuspensionWindowService getService() {
            return SuspensionWindowService.this;
        }
    }
    /**
     * Gives bound clients the service instance so they can call setWindowVisible directly.
     */
    public LocalBinder binder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {

        // Each bind hides the icon, so the client must call setWindowVisible(true) to show it
        // again.
        setWindowVisible(false);
        return binder;
    }
    /**
     * Returns false when the controller or its session is null, when looking up the user throws,
     * or when no user is active.
     */
    private boolean isUserLoggedIn() {
        User user = null;
        try {
            if(TivicloudController.getInstance()==null)
                return false;
            if(TivicloudController.getInstance().getUserSession()==null)
                return false;
            user = TivicloudController.getInstance().getUserSession().getActiveUser();

        } catch (Exception e) {
            Debug.w("SuspensionWindowService" , "isAllowToContinue");
            Debug.w(e);
            return false;
        }
        if (user == null) {
            return false;
        }
        return true;
    }
    /**
     * canSnap is cleared on ACTION_DOWN and set again on release. A snap that runs clears it
     * again. For example, after two releases less than a second apart, the first delayed snap
     * animates and clears canSnap, so the second one does nothing.
     */
    protected boolean isDragging = false;//區分拖曳與點擊
    protected boolean canSnap = true;
    /**
     * Side codes passed to snapToEdge.
     */
    int leftSide = 1;
    int rightSide = 2;
    @Override
    public void onCreate() {
        super.onCreate();
        try {

            createFloatWindow();
        } catch (Exception e) {
            stopSelf();
            Debug.e(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The layout has no parent when adding it in onCreate failed.
        if (null != floatLayout && null != floatLayout.getParent()) {
            windowManager.removeView(floatLayout);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setWindowVisible(false);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Hiding always works. Showing needs a logged-in user and picks the side from the last release
     * point. For example, with a width of 1080, a lastRawX of 700 is more than 540, so the icon
     * snaps right. Before any drag, lastRawX is 0, which gives the left side.
     */
    public void setWindowVisible(boolean visible) {
        if(visible) {
            if(isUserLoggedIn()) {
                floatLayout.setVisibility(View.VISIBLE);
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                if (lastRawX > (dm.widthPixels / 2))
                    snapToEdge(floatIcon, rightSide);
                else
                    snapToEdge(floatIcon, leftSide);
            }
        }else {
            floatLayout.setVisibility(View.GONE);
        }
    }

    private void createFloatWindow() {
        layoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY. Without permission to
        // draw over other apps, addView throws, and onCreate catches that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The overlay never takes focus, so key input and Back still reach the app beneath it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With left-top gravity, x and y are offsets from the top-left corner of the screen.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        layoutParams.x = 0;
        // For example, a height of 1920 puts the window's top at y = 960.
        layoutParams.y = (dm.heightPixels / 2);
        floatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(TR.layout.gg_float_layout, null);
        windowManager.addView(floatLayout, layoutParams);
        floatIcon = (ImageView) floatLayout.findViewById(TR.id.gg_iv_float_id);
        // The layout is measured here so the icon's measured size is known for centring it under
        // the finger during a drag.
        floatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        floatIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Removing the fill-after slide returns the icon to its place, and full
                        // alpha undoes the fade from snapToEdge.
                        floatIcon.clearAnimation();
                        canSnap = false;
                        floatIcon.setAlpha(1f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isDragging = true;
                        // Centres the icon on the finger. For example, rawX 500 with a measured
                        // width of 120 gives x = 440.
                        layoutParams.x = (int) event.getRawX() - floatIcon.getMeasuredWidth() / 2;
                        layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                        windowManager.updateViewLayout(floatLayout, layoutParams);
                        break;
                    case MotionEvent.ACTION_UP:
                        isDragging = false;
                        canSnap = true;
                        // For example, with a width of 1080, a release at x 800 is past 540, so x
                        // is set to 1080 and the right-side snap is scheduled.
                        if (event.getRawX() > (dm.widthPixels / 2)) {
                            layoutParams.x = dm.widthPixels;
                            layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                            windowManager.updateViewLayout(floatLayout, layoutParams);
                            snapToEdge(floatIcon, rightSide);
                        } else {
                            layoutParams.x = 0;
                            layoutParams.y = (int) event.getRawY() - floatIcon.getMeasuredHeight() / 2;
                            windowManager.updateViewLayout(floatLayout, layoutParams);
                            snapToEdge(floatIcon, leftSide);
                        }
                        // Kept so that setWindowVisible can later pick the same side.
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        // Returning false lets the click listener fire; true consumes the release
                        // so it does not count as a tap. Movement under 10 px on both axes is
                        // treated as a tap.
                        if (Math.abs(lastRawX - downRawX) < 10 && Math.abs(lastRawY - downRawY) < 10) {
                            return false;
                        } else {
                            return true;
                        }
                    default:
                        break;
                }
                return false;
            }

        });

        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The icon is
        // hidden once the activity has been launched.
        floatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent menuIntent = new Intent(SuspensionWindowService.this, OriginalUserCenterWebActivity.class);
                String userId = "";
                String token = "";
                if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
                    Toast.makeText(SuspensionWindowService.this, TR.string.gg_unlogin, Toast.LENGTH_LONG).show();

                    return;
                } else {
                    userId = TivicloudController.getInstance().getUserSession().getActiveUser().getUserId();
                    token = TivicloudController.getInstance().getUserSession().getActiveUser().getToken();
                }
                menuIntent.putExtra("userId", userId);
                menuIntent.putExtra("loginToken", token);
                menuIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                menuIntent.putExtra("screen_orientation", TivicloudController.getInstance().getScreenOrientation());
                startActivity(menuIntent);
                setWindowVisible(false);


            }
        });

    }


    /**
     * new Handler() binds to the calling thread's Looper, so callers need one; the touch listener
     * runs on the UI thread. After 1000 ms, if no drag is under way and snapping is allowed, the
     * icon fades to half alpha. It slides only if the window is still on the requested side, which
     * stops a stale snap after the icon has been moved across. For example, an icon 120 px wide
     * moves by -80 on the left or +80 on the right.
     */
    private void snapToEdge(ImageView showHideButton, int side) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(dm);
                if (!isDragging && canSnap) {
                    floatIcon.setAlpha(0.5f);
                    if (side == leftSide && layoutParams.x <= (dm.widthPixels / 2)) {
                        canSnap = false;
                        animateTo(floatIcon, -floatIcon.getWidth() * 2 / 3);
                    } else if (side == rightSide && layoutParams.x > (dm.widthPixels / 2)) {
                        canSnap = false;
                        animateTo(floatIcon, floatIcon.getWidth() * 2 / 3);
                    }
                }
            }
        }, 1000);

    }

    /**
     * fillAfter keeps the icon at the shifted spot when the animation ends. A view animation moves
     * only what is drawn, not the window or the view's bounds.
     */
    private void animateTo(View view, float deltaX) {
        slideAnimation = new TranslateAnimation(0, deltaX, 0, 0);
        slideAnimation.setDuration(1000);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setFillAfter(true);
        view.startAnimation(slideAnimation);
    }

    /**
     * The last press and release points are written in onTouch. lastRawX also decides the side in
     * setWindowVisible.
     */
    float downRawX = 0f;
    float downRawY = 0f;
    float lastRawX = 0f;
    float lastRawY = 0f;
}
