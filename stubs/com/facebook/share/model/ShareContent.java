// Stand-in for the Facebook SDK's ShareContent (com.facebook.share.model): what a ShareDialog shows.
package com.facebook.share.model;

public abstract class ShareContent {
}
