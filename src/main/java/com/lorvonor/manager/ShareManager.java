package com.lorvonor.manager;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lorvonor.event.handler.ShareHandler;

import java.util.List;

/**
 * Not a BaseManager: the share manager needs no run configuration.
 */
public interface ShareManager {

    List<String> getEnabledPlatformNames();

    boolean isPlatformEnabled(String platformName);

    /**
     * The handler hears the outcome as a ShareEvent.
     */
    void requestShare(Activity activity, String platformName, ShareRequest request, ShareHandler handler);

    /**
     * A link is shared when targetLink is set, otherwise the picture. Share mode 1 shows no
     * platform dialog.
     */
    class ShareRequest {
        private String targetLink;
        private Bitmap pictureSource;
        private int shareMode;
        private String message;
        private String appName;
        private String description;
        private String caption;

        /**
         * Hands a request to the share screen, which takes it and clears the slot.
         */
        public static class Holder {
            public static ShareRequest pending;
        }

        public ShareRequest() {
        }

        public String getTargetLink() {
            return targetLink;
        }

        public void setTargetLink(String targetLink) {
            this.targetLink = targetLink;
        }

        public Bitmap getPictureSource() {
            return pictureSource;
        }

        public void setPictureSource(Bitmap pictureSource) {
            this.pictureSource = pictureSource;
        }

        public int getShareMode() {
            return shareMode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }
    }
}
