package com.lorvonor.manager;

import android.app.Activity;

import com.lorvonor.event.handler.InvitationHandler;

/**
 * Not a BaseManager: the invitation manager needs no run configuration.
 */
public interface InvitationManager {
    /**
     * The handler hears the outcome as an InvitationEvent.
     */
    void requestInvitation(Activity activity, String title, String message, InvitationHandler handler);
}
