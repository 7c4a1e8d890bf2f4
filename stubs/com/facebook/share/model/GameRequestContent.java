// Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model): the title and message of a
// game request.
package com.facebook.share.model;

/**
 * Keeps only title and message; the SDK's request content also holds recipients, data and filters.
 */
public final class GameRequestContent {
    private final String title;
    private final String message;

    private GameRequestContent(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        return "GameRequestContent{title=" + title + ", message=" + message + "}";
    }

    public static final class Builder {
        private String title;
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(title, message);
        }
    }
}
