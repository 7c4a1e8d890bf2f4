package com.lorvonor.network;

import org.json.JSONObject;

/**
 * Callback of a request. The network client calls it once with the result it read.
 */
public interface Response {

    void onResponse(Result result);

    /**
     * The result code (0 success, a server code, or one of the client's own codes in NetworkCode)
     * and the data of the reply (null when the request failed before a reply was read).
     */
    class Result {
        private final int code;
        private final JSONObject data;

        public Result(int code, JSONObject data) {
            this.code = code;
            this.data = data;
        }

        public int getCode() {
            return code;
        }

        public JSONObject getData() {
            return data;
        }
    }
}
