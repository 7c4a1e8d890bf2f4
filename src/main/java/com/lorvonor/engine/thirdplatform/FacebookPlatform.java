/*
 * Shares to Facebook through the Facebook SDK share dialog. The constructor creates a callback
 * manager and subscribes to activity-result events, so the SDK receives the dialog's result.
 * requestShare opens a link or photo dialog on the active activity, and its callback turns
 * success, cancel and error into ShareEvent dispatches on the controller's event manager. Login
 * does nothing here.
 */
package com.lorvonor.engine.thirdplatform;

import android.app.Activity;
import android.net.Uri;

import app.TivicloudController;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lorvonor.event.Handle;
import com.lorvonor.event.ShareEvent;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.utils.Debug;

import java.util.Map;

public class FacebookPlatform extends BaseThirdPlatform {

    private static final String TAG = "FacebookPlatform";

    /**
     * Shared by every dialog this instance opens, and fed results only through the activity-result
     * handler registered in the constructor.
     */
    private CallbackManager callbackManager;

    public FacebookPlatform(Map<String, String> paramMap) {
        super(paramMap);
        Debug.d(TAG,"FacebookPlatform");
        callbackManager = CallbackManager.Factory.create();

        // Forward activity results to the Facebook callback manager
        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {

            @Handle(ActivityResultEvent.class)
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(TAG, "onActivityResult " + event.getRequestCode());
                // Passes request code, result code and intent unchanged, so the callback
                // registered on the share dialog can receive its outcome.
                callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }
        });
    }

    @Override
    public void requestLogin() {
    }

    @Override
    public void requestShare(ShareManager.ShareRequest request) {
        Debug.d(TAG,"requestShare");
        // Mode 1 returns without a dialog and without dispatching any ShareEvent; any other mode
        // goes on to share.
        if(request.getShareMode() != 1){
            // The active context is cast to Activity, so a non-Activity context throws
            // ClassCastException here.
            Activity activity = (Activity) TivicloudController.getInstance().getActiveContext();
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {

                    Debug.d(TAG, "share success");
                    // The post id travels as the event payload; cancel sends null and error sends
                    // the exception text.
                    TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.SUCCESS, result.getPostId()));
                }

                @Override
                public void onCancel() {
                    Debug.d(TAG, "share cancel");
                    TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.USER_CANCEL, null));
                }

                @Override
                public void onError(FacebookException error) {
                    Debug.d(TAG, "share error" + error.toString());
                    TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.FAILED, error.toString()));
                }
            });
            // A target link takes precedence: when both a link and a picture are set, only the
            // link is shared.
            if(request.getTargetLink() != null) {
                ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(request.getTargetLink()))
                        .build();
                shareDialog.show(linkContent);
            }else if(request.getPictureSource() != null){
                SharePhoto photo = new SharePhoto.Builder()
                        .setBitmap(request.getPictureSource())
                        .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(photo)
                        .build();
                shareDialog.show(content);
            }else{
                // With neither a link nor a picture, failure is reported at once and no dialog is
                // shown.
                TivicloudController.getInstance().getEventManager().dispatchEvent(new ShareEvent(ShareEvent.FAILED, "Error Params"));
            }
        }
    }

    @Override
    public String getName() {
        // Differs from the class name used to load this platform, so findPlatform lookups must
        // pass "Facebook".
        return "Facebook";
    }

    @Override
    public int getIconResource(){
        // Returns 0, which is not a valid Android resource id.
        return 0;
    }


}
