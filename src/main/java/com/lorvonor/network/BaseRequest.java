/*
 * Holds the state of one outgoing request: URL, HTTP method (POST unless changed), callback and a
 * parameter map, all set through chained setters. execute() hands the object to the network client
 * obtained from TivicloudController. onBeforeSend() and onAfterSend() flip the sending and sent
 * flags and are the hooks that subclasses extend.
 */
package com.lorvonor.network;

import app.TivicloudController;

import java.util.HashMap;
import java.util.Map;

/**
 *  网络请求的基本类
 *  构造网络请求类, 设置请求的url 回调, 添加各种参数 等基本配置
 */
public class BaseRequest {

    /**
     * Volatile so that a change made on one thread, such as markCancelled(), is visible to any
     * other thread that reads the flag.
     */
    protected volatile boolean cancelled = false;
    protected volatile boolean sent = false;
    protected volatile boolean sending  = false;
    /**
     * Request Url;
     */
    protected String url;
    public String getUrl() {
        return url;
    }
    protected String method = "POST";
    public String getMethod() {
        return method;
    }
    public BaseRequest setMethod(String method) {
        this.method = method;
        return this;
    }
    protected Response callback;
    public Response getCallback() {
        return callback;
    }
    public void markCancelled(){
        cancelled = true;
    }
    public boolean isCancelled(){
        return cancelled;
    }

    public BaseRequest() {
        // Raw HashMap. Every value added through addParam is a String, and a repeated key replaces
        // the earlier value.
        params = new HashMap();
    }
    /**
     * Sends the request, like execute() and start(); markCancelled() is what cancels one.
     */
    public void cancel() {
    	execute();
    }
    public void execute() {
    	TivicloudController.getInstance().getNetworkClient().execute(this);
    }
    public void start() {
    	execute();
    }
    protected void onBeforeSend() {
    	sending = true;
    }
    protected void onAfterSend() {
    	sending = false;
    	sent = true;
    }

    public BaseRequest setUrl(String url) {
        this.url = url;
        return this;
    }
    /**
     * Map<String,String> 用于存放请求的参数
     */
    protected Map params;
    public Map getParams() {
        return params;
    }
    public BaseRequest addParam(String key, String val) {
        params.put(key, val);
        return this;
    }
    public BaseRequest setCallback(Response callback) {
        this.callback = callback;
        return this;
    }
}
