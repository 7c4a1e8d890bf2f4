/*
 * Static facade a game calls to start the SDK, forward Android activity and application lifecycle
 * callbacks, and reach login, payment, share, invitation, exit and tracking features.
 * init(Context) reads the run config from XML, seeds GlobalConfig and initializes the controller,
 * then builds the single platform instance: either this class or a proxy subclass loaded by
 * reflection. It then starts a server check on a background thread. The check's response fills the
 * policy URLs, may show a privacy agreement or update prompt, and decides when the caller's init
 * callback hears SUCCESS or INIT_FAILED. Lifecycle hooks become events dispatched through the
 * controller's event manager, and request methods delegate to managers held by the static
 * instance, so they work only between init and release. Most static entry points catch and log
 * exceptions rather than throwing them.
 */
package com.lorvonor.engine;

import app.GlobalConfig;
import app.TivicloudController;
import ui.dialog.ExitDialog;
import app.security.Md5Util;
import app.security.PrivacyPrefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.lorvonor.engine.manager.impl.FacebookInvitationManagerImpl;
import com.lorvonor.engine.manager.impl.ShareManagerImpl;
import com.lorvonor.engine.manager.impl.ToolBarManagerImpl;
import com.lorvonor.engine.manager.impl.UniformPaymentManagerImpl;
import com.lorvonor.engine.manager.impl.UserManagerImpl;
import com.lorvonor.entity.ShareInfo;
import com.lorvonor.event.ExitEvent;
import com.lorvonor.event.exevent.ActivityBackPressedEvent;
import com.lorvonor.event.exevent.ActivityConfigurationChangedEvent;
import com.lorvonor.event.exevent.ActivityNewIntentEvent;
import com.lorvonor.event.exevent.ActivityPauseEvent;
import com.lorvonor.event.exevent.ActivityRequestPermissionsResultEvent;
import com.lorvonor.event.exevent.ActivityRestartEvent;
import com.lorvonor.event.exevent.ActivityResultEvent;
import com.lorvonor.event.exevent.ActivityResumeEvent;
import com.lorvonor.event.exevent.ActivityStartEvent;
import com.lorvonor.event.exevent.ActivityStopEvent;
import com.lorvonor.event.handler.AccountEventHandler;
import com.lorvonor.event.handler.EventHandler;
import com.lorvonor.event.handler.ExitHandler;
import com.lorvonor.event.handler.IdentityHandler;
import com.lorvonor.event.handler.InvitationHandler;
import com.lorvonor.event.handler.PaymentHandler;
import com.lorvonor.event.handler.ShareHandler;
import com.lorvonor.event.handler.UserLoginHandler;
import com.lorvonor.event.handler.UserLogoutHandler;
import com.lorvonor.manager.ExceptionManager;
import com.lorvonor.manager.InvitationManager;
import com.lorvonor.manager.PaymentManager;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.manager.ToolBarManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.manager.UserManager;
import com.lorvonor.network.CheckRequest;
import com.lorvonor.network.NetworkCode;
import com.lorvonor.ui.CheckVersionActivity;
import com.lorvonor.ui.PrivacyAgreementActivity;
import com.lorvonor.ui.pay.WebPaymentActivity;
import com.lorvonor.ui.share.ShareWebActivity;
import com.lorvonor.ui.user.OriginalUserCenterWebActivity;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.NotProguard;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.TivicloudString;
import com.lorvonor.utils.VerifyUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TivicloudPlatform implements NotProguard {

  /**
   * Callback handed to init and kept by the instance; its codes are zero for success and negative
   * for failures, and this class itself only ever sends SUCCESS or INIT_FAILED.
   */
  public interface PlatformInitCompleteCallback extends NotProguard {
    int INIT_FAILED = -2;
    int NETWORK_FAILED = -1;
    int SUCCESS = 0;
    int WRONG_CONFIG = -3;

    void onPlatformInitComplete(int resultCode);
  }

  /**
   * The three URL fields are filled from the server check response (privacy_url, user_privacy_url,
   * user_agreement_url) and stay empty until that response arrives, so their getters return an
   * empty string before then.
   */
  protected static String userAgreementUrl = "";
  protected static String userPrivacyUrl = "";
  /**
   * When true, check() skips the privacy agreement screen and never reports SUCCESS to the init
   * callback itself.
   */
  public static boolean isThirdPlatform = false;
  public static boolean isLoginSuccess = false;
  protected static String privacyUrl = "";
  /**
   * The single platform object, set by init and cleared by release. Static request methods
   * dereference it, so calls made before init or after release raise a NullPointerException that
   * their catch blocks only log.
   */
  protected static TivicloudPlatform instance;
  protected PlatformInitCompleteCallback callback;
  /**
   * Set only by notifyPlatformInitComplete for a SUCCESS code with a non-null callback, even when
   * delivery of that SUCCESS is held back because the controller is paused.
   */
  protected static boolean initSuccess;
  protected UserManager userManager;
  protected PaymentManager paymentManager;
  protected ShareManager shareManager;
  protected InvitationManager invitationManager;
  protected ToolBarManager toolbarManager;

  /**
   * The config argument is not stored; only the callback is kept. Proxy subclasses are built
   * through this same parameter list by reflection in init. Managers are created right away, so
   * the controller must already be initialized and have a current context.
   */
  protected TivicloudPlatform(TivicloudRunConfig config,
      PlatformInitCompleteCallback callback) {
    this.callback = callback;
    this.createManager();
  }

  /**
   * Only registers the handler with the event manager and starts no request of its own, so the
   * handler hears identity events only when some other code dispatches them.
   */
  public static void Identity(Activity identityActivity, IdentityHandler handler) {
      try {
          if(handler != null){
              TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
          }
      } catch (Exception e) {
          Debug.e("exit");
          Debug.e(e);
      }
  }

  /**
   * The handler is registered before doExit so it is already listening when the dialog's confirm
   * or cancel dispatches an ExitEvent. With a null instance doExit throws, the exception is logged
   * and no dialog appears, though the handler stays registered.
   */
  public static void exit(Activity exitActivity, ExitHandler handler) {
    try {
      if (handler != null) {
        TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
      }
      instance.doExit(exitActivity);
    } catch (Exception e) {
      Debug.e("exit");
      Debug.e(e);
    }
  }

  /**
   * Returns null when the controller call throws; the exception is logged instead of propagated.
   */
  public static String getAppID() {
    String appId = null;
    try {
      appId = TivicloudController.getInstance().getAppId();
      Debug.i("TivicloudPlatform", "getAppID = " + appId);
    } catch (Exception e) {
      Debug.e("getAppID");
      Debug.e(e);
    }
    return appId;
  }

  /**
   * Returns null if the controller throws; the resulting value is logged either way, null
   * included.
   */
  public static String getChannel() {
    String channelId = null;
    try {
      channelId = TivicloudController.getInstance().getChannelId();
    } catch (Exception e) {
      Debug.e("getChannelID");
      Debug.e(e);
    }
    Debug.i("TivicloudPlatform", "getChannelID = " + channelId);
    return channelId;
  }

  public static String getChannelID() {
      return getChannel();
  }

  /**
   * Unlike the neighbouring getters this one has no try/catch, so any exception from the
   * controller reaches the caller.
   */
  public static String getDeviceID() {
    return TivicloudController.getInstance().getSystemInfo().udid;
  }

  /**
   * Does not create the instance: before init, or after release, it logs an error and still
   * returns null.
   */
  public static TivicloudPlatform getInstance() {
    if (TivicloudPlatform.instance == null) {
      Debug.e("TivicloudPlatform", "TivicloudPlatform has not init");
    }
    return TivicloudPlatform.instance;
  }

  public static String getPackageID() {
    String packageId = null;
    try {
      packageId = TivicloudController.getInstance().getPackageId();
      Debug.i("TivicloudPlatform", "packageID = " + packageId);
    } catch (Exception e) {
      Debug.e("packageID");
      Debug.e(e);
    }
    return packageId;
  }

  public static String getPrivacyUrl() {
    return privacyUrl;
  }

  public static String getUserAgreementUrl() {
    return userAgreementUrl;
  }

  public static String getUserPrivacyUrl() {
    return userPrivacyUrl;
  }

  /**
   * Order matters here: GlobalConfig and the controller are set up before the platform instance is
   * built, because createManager reads the controller's current context. An exception from any
   * step is logged and sent to callback as INIT_FAILED through notifyPlatformInitComplete.
   */
  public static void init(Context context, PlatformInitCompleteCallback callback) {
    try {
      TivicloudRunConfig config = TivicloudRunConfig
          .initFromXML(context);
      GlobalConfig.baseUrl = config.getHostAddress();
      GlobalConfig.cdnUrl = config.getApiAddress();
      // versionName is the first six characters of the lowercase MD5 hex digest of the package id;
      // for example, a digest starting "9A4F0C27" yields "9a4f0c".
      GlobalConfig.versionName = Md5Util.md5(config.getPackeageId())
          .toLowerCase().substring(0, 6);
      TivicloudController.initialize(config);
      TivicloudPlatform.init(config, callback);
      // Runs whenever init(config) returns normally, which includes a failed proxy load, because
      // that path reports INIT_FAILED and returns instead of throwing.
      TivicloudController.getInstance().requestNotify(15);
    } catch (Exception e) {
      Debug.e(e);
      Debug.e("TivicloudPlatform", "init failed ");
      notifyPlatformInitComplete(callback, PlatformInitCompleteCallback.INIT_FAILED);
    }
  }

  /**
   * A null login type compares false, so a session without a login type counts as not a guest.
   */
  public static boolean isGuestUser() {
    return "guest".equals(TivicloudController.getInstance().getLoginType());
  }

  /**
   * A null callback makes this a no-op, and initSuccess then stays false. A SUCCESS code sets
   * initSuccess and is delivered only when the controller is not paused; failure codes are
   * delivered at once whatever the pause state.
   */
  protected static void notifyPlatformInitComplete(PlatformInitCompleteCallback callback, int code) {
    if (callback != null) {
      if (code == PlatformInitCompleteCallback.SUCCESS) {
        initSuccess = true;
        // init(config) pauses the controller before loading a proxy, which holds back SUCCESS
        // here; this method keeps nothing for later delivery.
        if (!TivicloudController.getInstance().isPaused()) {
          callback.onPlatformInitComplete(code);
          return;
        }
        return;
      }
      callback.onPlatformInitComplete(code);
    }
  }

  /**
   * Like the other activity hooks, wraps the Android callback in an event dispatched through the
   * controller's event manager so registered handlers see it; any exception is only logged.
   */
  public static void onActivityBackPressed() {
    Debug.i("onActivityBackPressed");
    try {
      TivicloudController.getInstance().getEventManager()
          .dispatchEvent(new ActivityBackPressedEvent());
    } catch (Exception e) {
      Debug.e("onActivityBackPressed throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityConfigurationChanged(final Configuration newConfig) {
    Debug.i("onActivityConfigurationChanged");
    try {
      TivicloudController.getInstance().getEventManager()
          .dispatchEvent(new ActivityConfigurationChangedEvent(newConfig));
    } catch (Exception e) {
      Debug.e("onActivityConfigurationChanged throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityNewIntent(Intent intent) {
    Debug.i("onActivityNewIntent");
    try {
      TivicloudController.getInstance().getEventManager()
          .dispatchEvent(new ActivityNewIntentEvent(intent));
    } catch (Exception e) {
      Debug.e("onActivityNewIntent throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityPause() {
    Debug.i("onActivityPause");
    try {
      if (TivicloudController.getInstance().isInitialized()) {
        TivicloudController.getInstance().runOnMainThread(new Runnable() {

          @Override
          public void run() {
          }
        });
      }
      // The pause event is dispatched before postStats, so handlers run first, and an exception
      // during dispatch skips the stats call.
      TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityPauseEvent());
      TivicloudController.getInstance().postStats(3);
    } catch (Exception e) {
      Debug.e("onActivityPause throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityRestart() {
    Debug.i("onActivityRestart");
    try {
      TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityRestartEvent());
    } catch (Exception e) {
      Debug.e("onActivityRestart throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    Debug.i("onActivityResult");
    try {
      TivicloudController.getInstance().getEventManager()
          .dispatchEvent(new ActivityResultEvent(requestCode, resultCode, data));
    } catch (Exception e) {
      Debug.e("onActivityResult throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityResume() {
    Debug.i("onActivityResume");
    try {
      if (TivicloudController.getInstance().isInitialized()) {
        TivicloudController.getInstance().runOnMainThread(new Runnable() {

          @Override
          public void run() {
          }
        });
      }
      TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityResumeEvent());
      TivicloudController.getInstance().postStats(2);
    } catch (Exception e) {
      Debug.e("onActivityResume throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityStart() {
    Debug.i("onActivityStart");
    try {
      TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityStartEvent());
    } catch (Exception e) {
      Debug.e("onActivityStart throw exception");
      Debug.e(e);
    }
  }

  public static void onActivityStop() {
    Debug.i("onActivityStop");
    try {
      TivicloudController.getInstance().getEventManager().dispatchEvent(new ActivityStopEvent());
    } catch (Exception e) {
      Debug.e("onActivityStop throw exception");
      Debug.e(e);
    }
  }

  /**
   * Only logs; no setup happens at attach time, and the controller is set up later in
   * onApplicationCreate.
   */
  public static void onApplicationAttachBaseContext(Context baseContext) {
    Debug.i("onApplicationAttachBaseContext");
  }

  /**
   * The cast requires the Application object itself; passing an Activity or another Context throws
   * ClassCastException, which this method does not catch.
   */
  public static void onApplicationCreate(Context context) {
    Debug.i("onApplicationCreate");
    TivicloudController.init((Application) context);
  }

  /**
   * Releases only the controller; the platform instance and its toolbar manager are left as they
   * are, unlike release().
   */
  public static void onApplicationTerminate(Context context) {
    Debug.i("onApplicationTerminate");
    TivicloudController.release();
  }

  public static void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    Debug.i("onRequestPermissionsResult");
    try {
      TivicloudController.getInstance().getEventManager()
          .dispatchEvent(new ActivityRequestPermissionsResultEvent(requestCode, permissions,
              grantResults));
    } catch (Exception e) {
      Debug.e("onRequestPermissionsResult throw exception");
      Debug.e(e);
    }
  }

  /**
   * ShareInfo travels as the "shareInfo" extra, so it must be a type putExtra accepts, such as
   * Parcelable or Serializable.
   */
  public static void openShareWebView(Activity activity, ShareInfo shareInfo) {
    try {
      Intent intent = new Intent(activity, ShareWebActivity.class);
      intent.putExtra("shareInfo", shareInfo);
      activity.startActivity(intent);
    } catch (Exception e) {
      Debug.w("TivicloudPlatform", "openWebViewWithUrl throws Exception : ");
      Debug.w(e);
    }
  }

  /**
   * Opens the user center only when there is an active user or, failing that, a non-empty cached
   * token; otherwise it returns silently with no callback or error.
   */
  public static void openUserCenter(Activity activity) {
    try {

      if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
        if (!VerifyUtil.notEmpty(TivicloudController.getInstance().getUserSession().getCachedToken())) {
          return;
        }
      }
      activity.startActivity(
          new Intent(activity, OriginalUserCenterWebActivity.class));
    } catch (Exception e) {
      Debug.w("TivicloudPlatform", "openWebViewWithUrl throws Exception : ");
      Debug.w(e);
    }
  }

  /**
   * Uses the same login gate as openUserCenter; the payment request and URL reach
   * WebPaymentActivity as the "request" and "url" extras.
   */
  public static void openWebViewWithUrl(Activity activity, String url,
      PaymentManager.PaymentRequest request) {
    try {
      if (TivicloudController.getInstance().getUserSession().getActiveUser() == null) {
        if (!VerifyUtil.notEmpty(TivicloudController.getInstance().getUserSession().getCachedToken())) {
          return;
        }
      }
      Intent intent = new Intent(activity, WebPaymentActivity.class);
      intent.putExtra("request", request);
      intent.putExtra("url", url);
      activity.startActivity(intent);
    } catch (Exception e) {
      Debug.w("TivicloudPlatform", "openWebViewWithUrl throws Exception : ");
      Debug.w(e);
    }
  }

  /**
   * Both posting helpers forward straight to the controller without a try/catch, so its exceptions
   * reach the caller.
   */
  public static void post2MainThread(Runnable runnable) {
    TivicloudController.getInstance().runOnMainThread(runnable);
  }

  public static void post2MainThreadDelayed(Runnable runnable, long delayMillis) {
    TivicloudController.getInstance().runDelayed(runnable, delayMillis);
  }

  /**
   * Delegates to the toolbar manager of the static instance; before init the null instance is
   * caught and only logged.
   */
  public static void registerAccountEvent(Activity activity,
      AccountEventHandler handler) {
    try {
      TivicloudPlatform.instance.toolbarManager.registerAccountEvent(activity,
          handler);
    } catch (Exception e) {
      Debug.e("registerAccountEvent");
      Debug.e(e);
    }
  }

  /**
   * The controller is released before the instance check, so that happens even when init never
   * built an instance; after this, every static request method needs a new init.
   */
  public static void release() {
    TivicloudController.release();
    if (TivicloudPlatform.instance != null) {
      TivicloudPlatform.instance.toolbarManager.release();
      TivicloudPlatform.instance = null;
    }
    Debug.i("TivicloudPlatform", "release");
  }

  /**
   * Delegates to the invitation manager built in createManager; results come only through the
   * handler, since this method returns nothing.
   */
  public static void requestInvitation(Activity activity, String type, String uri, InvitationHandler handler) {
    try {
      instance.invitationManager.requestInvitation(activity, type
          , uri, handler);
    } catch (Exception e) {
      Debug.e("requestPay");
      Debug.e(e);
    }
  }

  public static void requestLogin(Activity loginActivity, UserLoginHandler userLoginHandler) {
    try {
      instance.userManager.requestLogin(loginActivity, userLoginHandler);
    } catch (Exception e) {
      Debug.e("requestLogin");
      Debug.e(e);
    }
  }

  public static void requestLogout(UserLogoutHandler logoutHandler) {
    try {
      instance.userManager.requestLogout(logoutHandler);
    } catch (Exception e) {
      Debug.e("requestLogout");
      Debug.e(e);
    }
  }

  public static void requestPay(Activity payActivity, PaymentManager.PaymentRequest request,
      PaymentHandler paymentHandler) {
    try {
      instance.paymentManager.requestPay(payActivity, request, paymentHandler);
    } catch (Exception e) {
      Debug.e("requestPay");
      Debug.e(e);
    }
  }

  public static void requestShare(Activity shareActivity, String shareUrl, ShareManager.ShareRequest request,
      ShareHandler shareHandler) {
    try {
      instance.shareManager.requestShare(shareActivity, shareUrl, request, shareHandler);
    } catch (Exception e) {
      Debug.e("requestPay");
      Debug.e(e);
    }
  }

  /**
   * Copies each entry of params onto a track event named eventName. A null params map throws
   * inside the try, so nothing is tracked and only the exception is logged.
   */
  public static void updateCustomEvent(String eventName, HashMap<String, String> params) {
    try {
      TrackManager.TrackEvent event = new TrackManager.TrackEvent(eventName);
      for(Map.Entry<String, String> entry : params.entrySet()){
        event.addParam(entry.getKey(),entry.getValue());
      }
      TivicloudController.getInstance().getTrackManager().trackEvent(event);
    } catch (Exception e) {
      Debug.e(e);
    }
  }
  
  public static void updateGameUserInfo(UserManager.GameUserInfo gameUserInfo){
    try {
      instance.userManager.updateGameUserInfo(gameUserInfo);
    } catch (Exception e) {
      Debug.e(e);
    }
  }

  /**
   * Runs a CheckRequest from a new background thread, and its success or failure callback drives
   * the rest of init. Each call, including a retry from the failure dialog, starts another thread.
   */
  protected void check() {
    new Thread() {
      @Override
      public void run() {
        Debug.d("TivicloudPlatform", "check");
        new CheckRequest() {
          @Override
          protected void onCheckFailed(int code, String message) {
            Debug.d("onCheckFailed : " + code);
            // A check failure shows the retry dialog instead of reporting a code to the init
            // callback.
            TivicloudPlatform.this.showCheckFailedDialog(code, message);
          }

          @Override
          protected void onCheckSuccess(int code, JSONObject data) {
            try {
              Debug.d("onCheckSuccess : " + code);
                try {
                    // The empty-string defaults keep the URL fields non-null when the response
                    // lacks these keys.
                    privacyUrl = data.optString("privacy_url", "");
                    userPrivacyUrl = data.optString("user_privacy_url", "");
                    userAgreementUrl = data.optString("user_agreement_url", "");
                    // Debug logging is switched on only when log_debug is present and equals 1;
                    // nothing here switches it off again.
                    if (data.has("log_debug") && data.optInt("log_debug", 0) == 1) {
                        Debug.setDebug(true);
                    }
                } catch (Exception e) {
                    Debug.e(e.getMessage());
                }
                // When a privacy URL exists but has not been agreed to, init stops here: SUCCESS
                // is then sent from the agreement screen's onAgree, and the update handling below
                // is skipped for this run.
                if (!isThirdPlatform) {
                    Context context = TivicloudController.getInstance().getCurrentContext();
                    if (privacyUrl != null && !privacyUrl.isEmpty()) {
                        // Check if the privacy agreement has been accepted.
                        if (!PrivacyPrefs.isPrivacyAgreed(context)) {
                            // Show the PrivacyAgreementActivity
                            showPrivacyAgreementDialog();
                            return;
                        }
                    }
                }

              // Without update_version, SUCCESS is reported right away unless the third-platform
              // flag is set.
              if ((data == null) || !data.has("update_version")) {
                if (!isThirdPlatform) {
                  TivicloudPlatform.this.callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
                }
                return;     
              } else {
                // getJSONObject, getInt and getString throw JSONException when a key is missing or
                // cannot be converted, and the outer catch turns that into INIT_FAILED.
                final JSONObject update = data.getJSONObject("update_version");
                final int updateType = update.getInt("update_type");
                final String forced = update.getString("force_update");
                final String descriptionUrl = update.getString("description_url");
                // update_type 1 hands the prompt to CheckVersionActivity, and any other value
                // shows the in-app dialog below. In both branches SUCCESS is withheld when
                // force_update is 1, so a forced update keeps init from completing.
                if (updateType == 1) {
                  Intent intent = new Intent(
                      TivicloudController.getInstance().getCurrentContext(),
                      CheckVersionActivity.class);
                  // force_update is passed to the activity as a string extra, while the decision
                  // below reads the same key as an int; getInt also accepts a numeric string such
                  // as "1".
                  intent.putExtra("force_update", forced);
                  intent.putExtra("description_url", descriptionUrl);
                  TivicloudController.getInstance().getCurrentContext()
                      .startActivity(intent);
                  if (update.getInt("force_update") != 1 && !isThirdPlatform) {
                    TivicloudPlatform.this.callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
                  }
                  return;
                }
                boolean force = update.getInt("force_update") == 1;
                TivicloudPlatform.this.showUpdateDialog(force, update.getString("url"),
                    update.getString("description"));
                if (!force && !isThirdPlatform) {
                  TivicloudPlatform.this.callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
                }
              }
            } catch (Exception e) {
              // Only exceptions thrown inside this success handler map to INIT_FAILED; check
              // failures go to the dialog instead.
              TivicloudPlatform.this.callback.onPlatformInitComplete(
                  PlatformInitCompleteCallback.INIT_FAILED);
              Debug.w("TivicloudPlatform", "onCheckSuccess");
              Debug.w(e);
            }
          }
        }.execute();
      }
    }.start();
  }

  /**
   * The payment and toolbar managers capture the controller's current context when they are built,
   * so this must run after the controller is initialized.
   */
  protected void createManager() {
    this.userManager = new UserManagerImpl();
    this.paymentManager = new UniformPaymentManagerImpl(
        TivicloudController.getInstance().getCurrentContext());
    this.toolbarManager = new ToolBarManagerImpl(
        TivicloudController.getInstance().getCurrentContext());
    this.shareManager = new ShareManagerImpl();
    this.invitationManager = new FacebookInvitationManagerImpl();
  }

  /**
   * Confirm and cancel both reach registered handlers as an ExitEvent; confirm also marks the
   * controller uninitialized first, in notifyExitSuccess.
   */
  protected void doExit(final Activity exitActivity) {
    ExitDialog dialog = new ExitDialog();
    dialog.showExitDialog(exitActivity, new ExitDialog.ExitCallback() {
      @Override
      public void onConfirm() {
        TivicloudPlatform.this.notifyExitSuccess();
      }

      @Override
      public void onCancel() {
        TivicloudPlatform.this.notifyCancelExit();
      }
    });
  }

  /**
   * The payment, toolbar, user, invitation and share managers come from this instance (the ones
   * createManager made); the exception and track managers come from the controller.
   */
  public ExceptionManager getExceptionManager() {
    return TivicloudController.getInstance().getExceptionManager();
  }

  public InvitationManager getInvitationManager() {
    return this.invitationManager;
  }

  public PaymentManager getPaymentManager() {
    return this.paymentManager;
  }

  public ShareManager getShareManager() {
    return this.shareManager;
  }

  public ToolBarManager getToolbarManager() {
    return this.toolbarManager;
  }

  public TrackManager getTrackManager() {
    return TivicloudController.getInstance().getTrackManager();
  }

  public UserManager getUserManager() {
    return this.userManager;
  }

  protected void notifyCancelExit() {
    TivicloudController.getInstance().getEventManager()
        .dispatchEvent(new ExitEvent(ExitEvent.CANCEL));
  }

  /**
   * setInitialized(false) runs before the dispatch so exit handlers already see the controller as
   * uninitialized.
   */
  protected void notifyExitSuccess() {
    TivicloudController.getInstance().setInitialized(false);
    TivicloudController.getInstance().getEventManager()
        .dispatchEvent(new ExitEvent(ExitEvent.EXIT));
  }

  /**
   * Handlers registered here share the controller's event manager with those registered by exit
   * and Identity.
   */
  public void registerEventHandler(EventHandler handler) {
    TivicloudController.getInstance().getEventManager().registerEventHandler(handler);
    Debug.i("TivicloudPlatform", "registerEventHandler");
  }
  /**
   * The whole detail map is serialized into one JSON string under "event_detail", so the statistic
   * manager receives a single parameter; for example, level=3 becomes event_detail ->
   * {"level":"3"}.
   */
  public void sendActionInfo(String category, String action, Map<String, String> detail) {
    JSONObject jsonObject = new JSONObject(detail);
    HashMap params = new HashMap<String, String>();
    params.put("event_detail", jsonObject.toString());
    TivicloudController.getInstance().getStatisticManager().sendAction(category, action, params);
  }

  /**
   * A code of NetworkCode.NETWORK_NOT_AVAILABLE (-1) selects the network-error title and text;
   * any other code gets the generic check-failed wording.
   */
  protected void showCheckFailedDialog(int code, String message) {
    final String title;
    String temp = TivicloudString.update_check_title_failed;
    final String content;
    if (code == NetworkCode.NETWORK_NOT_AVAILABLE) {
      temp = TivicloudString.update_check_title_net_gardanex;
    }
    if (code == NetworkCode.NETWORK_NOT_AVAILABLE) {
      content = TivicloudString.update_check_content_net_gardanex;
    } else {
      content = TivicloudString.update_check_content_failed;
    }
    title = temp;
    // The dialog is built and shown on the main thread, as Android requires for UI work. Retry
    // runs check() again on a new thread, while the confirm button finishes the current activity
    // through the controller.
    TivicloudController.getInstance().runOnMainThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(
            TivicloudController.getInstance().getCurrentContext())
            .setTitle(title).setMessage(content)
            .setPositiveButton(TR.string.gg_update_retry,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    TivicloudPlatform.this.check();
                  }
                })
            .setNegativeButton(TR.string.gg_confirm,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    TivicloudController.getInstance().finishActivity();
                  }
                })
            .create().show();
      }
    });
  }


  /**
   * The callback is set statically on PrivacyAgreementActivity before the activity starts, so it
   * is in place when the user answers. Refusing finishes the current activity; agreeing sends
   * SUCCESS unless the third-platform flag is set or the callback is null.
   */
  protected void showPrivacyAgreementDialog() {
    TivicloudController.getInstance().runOnMainThread(new Runnable() {
      @Override
      public void run() {
        PrivacyAgreementActivity.setCallback(new PrivacyAgreementActivity.PrivacyCallback() {
          @Override
          public void onRefuse() {
            // Handle the user's refusal to agree.
            TivicloudController.getInstance().finishActivity();
          }

          @Override
          public void onAgree() {
            // Handle the user's agreement to the privacy policy.
            if (!isThirdPlatform) {
              if (callback != null) {
                callback.onPlatformInitComplete(PlatformInitCompleteCallback.SUCCESS);
              }
            }
          }
        });

        Intent intent = new Intent(
            TivicloudController.getInstance().getCurrentContext(),
            PrivacyAgreementActivity.class
        );
        intent.putExtra("url", privacyUrl);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the controller's current context is
        // not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TivicloudController.getInstance().getCurrentContext()
            .startActivity(intent);
      }
    });
  }

  /**
   * The message is parsed as HTML, and LinkMovementMethod makes its links tappable. A forced
   * update finishes the current activity on every way out: update, cancel or back-dismiss. A
   * non-forced one just closes the dialog, and its update button also opens url with ACTION_VIEW.
   */
  protected void showUpdateDialog(final boolean forced, final String url, String message) {
    final TextView textView = new TextView(TivicloudController.getInstance().getCurrentContext());
    textView.setPadding(50, 20, 50, 20);
    textView.setText(Html.fromHtml(message));
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    TivicloudController.getInstance().runOnMainThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(
            TivicloudController.getInstance().getCurrentContext())
            .setTitle(TR.string.gg_check_update).setView(textView)
        
            .setPositiveButton(TR.string.gg_update,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    TivicloudController.getInstance().getCurrentContext()
                        .startActivity(new Intent().setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url)));
                    if (forced) {
                      TivicloudController.getInstance().finishActivity();
                    }
                  }
                })
            .setNegativeButton(TR.string.gg_cancel,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    if (forced) {
                      TivicloudController.getInstance().finishActivity();
                    }
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                if (forced) {
                  TivicloudController.getInstance().finishActivity();
                }
              }
            })
            .create().show();
      }
    });
  }

  /**
   * Counterpart of registerEventHandler; it removes the handler from the same shared event
   * manager.
   */
  public void unRegisterEventHandler(EventHandler handler) {
    TivicloudController.getInstance().getEventManager().unregisterEventHandler(handler);
    Debug.i("TivicloudPlatform", "unRegisterEventHandler");
  }

  /**
   * Picks the platform implementation from the "extraSDK" run-config attribute. Null, blank or
   * "Tivicloud" (any case) builds this class directly. Any other value loads
   * com.lorvonor.engine.sdkproxy.<extraSDK>PlatformProxy by reflection. That class must be a
   * TivicloudPlatform subclass with a public (TivicloudRunConfig, PlatformInitCompleteCallback)
   * constructor. For example, "Foo" loads FooPlatformProxy.
   */
  public static void init(TivicloudRunConfig config,
      PlatformInitCompleteCallback callback)
      throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
    String extraSDK = config.getExtraAttribute("extraSDK");
    if ((extraSDK == null) || extraSDK.trim().equals("")
        || extraSDK.equalsIgnoreCase("Tivicloud")) {
      TivicloudPlatform.instance = new TivicloudPlatform(config, callback);
    } else {
      try {
        // Pausing before the proxy is built makes notifyPlatformInitComplete hold back SUCCESS
        // from this point on.
        TivicloudController.getInstance().setPaused(true);
        // Load the configured third-party SDK proxy by its class name.
        Class<?> platformClass = Class
            .forName("com.lorvonor.engine.sdkproxy." + extraSDK + "PlatformProxy");
        Constructor<?> c = platformClass.getConstructor(new Class[] {
            TivicloudRunConfig.class, TivicloudPlatform.PlatformInitCompleteCallback.class });
        TivicloudPlatform.instance = (TivicloudPlatform) c.newInstance(config, callback);
      } catch (Exception e) {
        // A load failure reports INIT_FAILED and returns before check(), so instance keeps its
        // previous value, which is null on a first init.
        Debug.w("TivicloudPlatform", "Init SDK Failed : " + extraSDK);
        Debug.w(e);
        callback.onPlatformInitComplete(PlatformInitCompleteCallback.INIT_FAILED);
        return;
      }
    }
    // The server check runs for the built-in platform and for a proxy that was built, and init
    // results are reported from its callbacks.
    instance.check();
  }
}
