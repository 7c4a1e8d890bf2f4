// Stand-in for the Facebook SDK's GameRequestDialog (com.facebook.share.widget); the real SDK is not available
// here. A game request ends as cancelled unless a test set the recipients with setNextResult. show() starts an
// intent that names no activity, for result, with the SDK's game-request request code; it carries those
// recipients, as the request screen would return them. Whoever plays the screen (a test: the started intent
// back as the result data, with RESULT_OK) delivers the activity result; the host forwards it to the
// CallbackManager, which hands it to the callback registered here.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    private static final String TAG = "GameRequestDialog";
    static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    static final String EXTRA_RECIPIENTS = "request_recipients";

    private static ArrayList<String> nextRecipients;

    /**
     * For tests: the recipients the next game request hands back (null: the request is cancelled). It is
     * used up by the next show().
     */
    public static synchronized void setNextResult(List<String> recipients) {
        nextRecipients = recipients == null ? null : new ArrayList<>(recipients);
    }

    private final Activity activity;
    private final int requestCode = CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode();

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                List<String> recipients = data == null ? null : data.getStringArrayListExtra(EXTRA_RECIPIENTS);
                if (resultCode == Activity.RESULT_OK && recipients != null) {
                    callback.onSuccess(new Result(recipients));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST);
        synchronized (GameRequestDialog.class) {
            if (nextRecipients != null) {
                intent.putStringArrayListExtra(EXTRA_RECIPIENTS, nextRecipients);
            }
            nextRecipients = null;
        }
        Log.d(TAG, "show " + content);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final class Result {
        private final List<String> requestRecipients;

        private Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
