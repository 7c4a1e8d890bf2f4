/*
 * Opens a game-request dialog that invites friends, and turns its outcome into InvitationEvents
 * dispatched on the controller's event manager. requestInvitation makes the caller's
 * InvitationHandler the registered one, records the activity, and calls init the first time. It
 * then builds and shows the dialog. init creates the shared CallbackManager and registers a
 * handler that forwards ActivityResultEvents to it, and that is how the dialog's callback learns
 * the outcome. Success dispatches the recipients list, while cancel and error dispatch USER_CANCEL
 * or FAILED with no data.
 */
package com.lorvonor.engine.manager.impl;

import android.app.Activity;

import app.TivicloudController;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.lorvonor.event.Handle;
import com.lorvonor.event.InvitationEvent;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.InvitationHandler;
import com.lorvonor.manager.InvitationManager;
import com.lorvonor.utils.Debug;

import java.util.List;

public class FacebookInvitationManagerImpl implements InvitationManager {
    private static String TAG = "TP-" + FacebookInvitationManagerImpl.class.getSimpleName();

    private CallbackManager callbackManager;
    /**
     * Handler registered by the previous requestInvitation call; the next call unregisters it, so
     * InvitationEvents go only to the most recent caller's handler.
     */
    protected InvitationHandler lastHandler;



    private void inviteFriends(Activity activity, String title, String message) {
        GameRequestDialog requestDialog = new GameRequestDialog(activity);

        // The callback is tied to callbackManager, so it can only fire after init's
        // ActivityResultEvent handler passes the dialog's activity result to that manager.
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                handleResult(result);
            }

            @Override
            public void onCancel() {
                TivicloudController.getInstance().getEventManager().dispatchEvent(new InvitationEvent(InvitationEvent.USER_CANCEL, null));
            }

            @Override
            public void onError(FacebookException error) {
                TivicloudController.getInstance().getEventManager().dispatchEvent(new InvitationEvent(InvitationEvent.FAILED, null));
            }
        });


        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(message)
                .setTitle(title)
                .build();
        requestDialog.show(content);
    }

    private void handleResult(GameRequestDialog.Result result) {
        // The recipients list goes into the SUCCESS event as the payload, without being changed or
        // checked.
        List<String> requestRecipients = result.getRequestRecipients();

        TivicloudController.getInstance().getEventManager().dispatchEvent(new InvitationEvent(InvitationEvent.SUCCESS, requestRecipients));
    }
    /**
     * Each call creates a new CallbackManager and registers another forwarding handler;
     * requestInvitation calls it only while callbackManager is still null.
     */
    public void init() {
        Debug.i(TAG, "init");

        callbackManager = CallbackManager.Factory.create();

        TivicloudController.getInstance().getEventManager().registerEventHandler(new EventHandler() {
            @Handle(ActivityResultEvent.class)
            @SuppressWarnings("unused")
            private void onActivityResult(ActivityResultEvent event) {
                Debug.i(TAG, "onActivityResult " + event.getRequestCode());
                callbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
            }
        });
    }
    @Override
    public void requestInvitation(Activity activity, String title, String message, InvitationHandler handler) {
        // The old handler is unregistered before the new one is registered, so one call never
        // leaves two handlers registered; with a null handler the old one is removed and none is
        // added.
        if (lastHandler != null) {
            TivicloudController.getInstance().getEventManager().unregisterEventHandler(lastHandler);
        }
        if(handler!= null){
            TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
            lastHandler = handler;
        }

        TivicloudController.getInstance().getActivityManager().setCurrentActivity(activity);
        // init runs once, before the first dialog is built, which registers with its
        // CallbackManager; each dialog's result is then forwarded to it once.
        if (callbackManager == null) this.init();


        inviteFriends(activity, title, message);
    }
}
