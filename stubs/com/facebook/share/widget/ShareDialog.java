// Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget); the real SDK is not available here.
// A share ends as cancelled unless a test set the post id with setNextResult. show() starts an intent that
// names no activity, for result, with the SDK's share request code; it carries that post id, as the share
// screen would return it. Whoever plays the screen (a test: the started intent back as the result data, with
// RESULT_OK) delivers the activity result; the host forwards it to the CallbackManager, which hands it to the
// callback registered here.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private static final String TAG = "ShareDialog";
    static final String ACTION_SHARE = "com.facebook.share.SHARE";
    static final String EXTRA_POST_ID = "post_id";

    private static String nextPostId;

    /**
     * For tests: the post id the next share hands back (null: the share is cancelled). It is used up by the
     * next show().
     */
    public static synchronized void setNextResult(String postId) {
        nextPostId = postId;
    }

    private final Activity activity;
    private final int requestCode = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String postId = data == null ? null : data.getStringExtra(EXTRA_POST_ID);
                if (resultCode == Activity.RESULT_OK && postId != null) {
                    callback.onSuccess(new Sharer.Result(postId));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        synchronized (ShareDialog.class) {
            if (nextPostId != null) {
                intent.putExtra(EXTRA_POST_ID, nextPostId);
            }
            nextPostId = null;
        }
        Log.d(TAG, "show " + content);
        activity.startActivityForResult(intent, requestCode);
    }
}
