/*
 * Acts as the process-wide singleton hub of the SDK. init stores the Application context and
 * injects resources, and it must run before initialize, since openApp and the service calls use
 * that static context. initialize builds the instance from a run config, creates the managers,
 * initializes every BaseManager-typed field by reflection, sets up SystemInfo, optionally starts
 * or binds services and reports an app-open. A main-thread Handler carries all UI work, and a
 * small dialogState machine with dismissPending coordinates the single shared progress dialog.
 * Login callbacks delegate to UserSession.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.safedk.android.utils.Logger;
import com.lorvonor.engine.TivicloudPlatform;
import com.lorvonor.engine.TivicloudRunConfig;
import com.lorvonor.engine.controller.SystemInfo;
import com.lorvonor.engine.manager.BaseManager;
import com.lorvonor.engine.manager.EventManager;
import com.lorvonor.engine.manager.impl.EventManagerImpl;
import com.lorvonor.engine.manager.impl.ExceptionManagerImpl;
import com.lorvonor.engine.manager.impl.LoginActivityHolder;
import com.lorvonor.engine.pingback.StatisticManager;
import com.lorvonor.engine.thirdplatform.ThirdPlatformManager;
import com.lorvonor.engine.track.TrackManagerImpl;
import com.lorvonor.event.PlatformReleaseEvent;
import com.lorvonor.manager.ExceptionManager;
import com.lorvonor.manager.InvitationManager;
import com.lorvonor.manager.ShareManager;
import com.lorvonor.manager.TrackManager;
import com.lorvonor.network.NetworkClient;
import com.lorvonor.network.NetworkClientFactory;
import com.lorvonor.network.PlatformConfigRequest;
import com.lorvonor.service.StatService;
import com.lorvonor.service.TivicloudService;
import com.lorvonor.ui.NotifyActivity;
import com.lorvonor.utils.Debug;
import com.lorvonor.utils.PackConfig;
import com.lorvonor.utils.TR;
import com.lorvonor.utils.TivicloudString;
import com.lorvonor.utils.VerifyUtil;

import app.security.OrderPrefs;
import app.security.PrefsUtil;
import app.security.ResourceInjector;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TivicloudController {

  /**
   * Static, so the debug flag of the most recently constructed instance applies process-wide.
   */
  public static boolean debugMode;
  /**
   * Set only by initialize and cleared by release; while unset, getInstance logs an error and
   * returns null.
   */
  private static TivicloudController instance;
  /**
   * Set by init rather than by initialize, and release leaves it in place, so it outlives any
   * single instance.
   */
  private static Context appContext;

  /**
   * Static, so the value survives release and a later initialize even though setLoginType writes
   * it through an instance method.
   */
  private static String loginType = "";

  private float displayDensity;
  private Handler mainHandler;
  private NetworkClient networkClient;
  private UserSession userSession;
  private ExceptionManager exceptionManager;
  private ThirdPlatformManager thirdPlatformManager;
  private LoginActivityHolder activityManager;
  private StatisticManager statisticManager;
  private EventManager eventManager;
  private TrackManager trackManager;
  private ShareManager shareManager;
  private InvitationManager invitationManager;
  private String appId;
  private String appKey;
  private String channelId;
  private String platformId;
  private String packageId;
  private String sign;
  private Map extraAttributes;
  private String locale;
  private int screenOrientation;

  protected boolean paused = false;
  protected boolean initialized = false;
  protected boolean released = false;
  /**
   * Progress dialog state: 0 none, 1 show requested, 2 shown (set in onShow), 3 dismiss requested;
   * onDismiss and the failure paths return it to 0.
   */
  private int dialogState = 0;
  private Dialog progressDialog;
  private TextView progressText;
  private Toast toast;
  /**
   * Set when dismissProgress arrives while the state is 1, so onShow dismisses the dialog as soon
   * as it appears.
   */
  private boolean dismissPending;
  /**
   * Non-null only between onServiceConnected and onServiceDisconnected; postStats returns false at
   * all other times.
   */
  protected static StatService.StatBinder statService;

  private static SystemInfo systemInfo;

  /**
   * This static connection is shared by bindService in initialize and unbindService in release;
   * both calls depend on GlobalConfig.statServiceEnabled.
   */
  private static ServiceConnection statServiceConnection = new ServiceConnection() {

    public void onServiceConnected(ComponentName className, IBinder service) {
      statService = (StatService.StatBinder) service;

      Debug.d("StatService", "onStatServiceConnected");
    }

    public void onServiceDisconnected(ComponentName className) {
      statService = null;

      Debug.d("StatService", "onStatServiceDisconnected");
    }
  };

  private TivicloudController(TivicloudRunConfig runConfig) {
    debugMode = runConfig.isDebug();
    Debug.setDebug(runConfig.isDebug());
    this.appId = runConfig.getAppId();
    this.appKey = runConfig.getAppKey();
    this.channelId = runConfig.getChannelId();
    this.platformId = runConfig.getPlatformId();
    this.packageId = runConfig.getPackeageId();
    this.sign = runConfig.getSign();
    this.screenOrientation = runConfig.getScreenOrientation();
    this.extraAttributes = runConfig.getExtraAttributeMap();

    // 检测当前设备默认的语言环境
    if (runConfig.getLocale() == null) {
      // With no locale in the run config, the device configuration's language is used; for
      // example, a device set to French yields "fr".
      Configuration config =
          runConfig.getContext().getResources().getConfiguration();
      Locale sysLocale = config.locale;
      this.locale = sysLocale.getLanguage();
    } else {
      this.locale = runConfig.getLocale().getLanguage();
    }

    this.mainHandler = new Handler(Looper.getMainLooper());
    // The managers must exist before initManagers runs, because it calls init on each BaseManager
    // field's value.
    this.networkClient = NetworkClientFactory.create();
    this.userSession = new UserSession();
    this.exceptionManager = new ExceptionManagerImpl();
    this.thirdPlatformManager = new ThirdPlatformManager();
    this.activityManager = new LoginActivityHolder();
    this.statisticManager = new StatisticManager();
    this.eventManager = new EventManagerImpl();
    this.trackManager = new TrackManagerImpl();

    displayDensity = runConfig.getContext().getResources().getDisplayMetrics().density;
  }

  /**
   * Returns the stored referrer, or null when none was saved; openApp clears it after reading, so
   * each stored referrer is attached to one report.
   */
  private String readReferrer() {
    SharedPreferences preferences = getInstance().getAppContext().getSharedPreferences("SevengaReferrer",
        Context.MODE_PRIVATE);
    return preferences.getString("Referrer", null);
  }

  /**
   * Dispatches PlatformReleaseEvent while the managers are still live, then releases them, unbinds
   * StatService if enabled and drops the singleton; a second call finds instance null and does
   * nothing.
   */
  public static void release() {
    if (instance != null) {
      instance.eventManager.dispatchEvent(new PlatformReleaseEvent());
      instance.releaseManagers();
      if (GlobalConfig.statServiceEnabled) {
        instance.getAppContext()
            .unbindService(statServiceConnection);
      }
      instance = null;
    }
  }

  private void releaseManagers() {
    // Scans every declared field, static ones included; asSubclass throws ClassCastException for
    // primitive or non-BaseManager types, which are skipped.
    for (Field field : TivicloudController.class.getDeclaredFields()) {
      field.setAccessible(true);
      try {
        field.getType().asSubclass(BaseManager.class);
      } catch (ClassCastException e) {
        continue;
      }
      // A null manager field raises NullPointerException here; like any other failure it is logged
      // and the loop moves on to the next field.
      try {
        ((BaseManager) field.get(instance)).release();
      } catch (Exception e) {
        Debug.w("Release Manager Failed : " + field.getName());
        Debug.w(e);
      }
    }
  }

  private void clearReferrer() {
    SharedPreferences preferences = getInstance().getAppContext().getSharedPreferences("SevengaReferrer",
        Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove("Referrer");
    // commit writes the removal synchronously on the calling thread.
    editor.commit();
  }

  private void showDialog() {
    // If the dialog was dismissed and nulled before this runs, or show throws, the state returns
    // to 0 so a later showLoading is not blocked.
    runOnMainThread(new Runnable() {

      @Override
      public void run() {
        try {
          dialogState = 1;
          if (progressDialog != null) {
            progressDialog.show();
          } else {
            dialogState = 0;
          }
        } catch (Exception e) {
          Debug.w("Show ProgressDialog throw Exception : ");
          Debug.w(e);
          dialogState = 0;
        }
      }
    });

  }

  /**
   * 获取当前的 TivicloudController 类实例。
   * 
   * @return 当前的 TivicloudController 类实例。
   */
  public static TivicloudController getInstance() {
    if (instance == null) {
      // Only logs, so callers must null-check the result, as the delayed runnable in openApp does.
      Debug.e("TivicloudController", "Cannot get GaveGameController instance.");
    }
    return instance;
  }

  /**
   * 判断游戏平台是否处于暂停状态。
   * 
   * @return true：游戏平台处于暂停状态；false：游戏平台没有处于暂停状态。
   */
  public boolean isPaused() {
    return paused;
  }

  public void finishActivity() {
    // Finishes the launch activity recorded in initialize; a null or non-Activity context is
    // ignored.
    Context ctx = getCurrentContext();
    if (ctx != null && ctx instanceof Activity) {
      ((Activity) ctx).finish();
    }
  }

  public void openApp() {
    String referrer = readReferrer();
    Map extDatas = null;
    // When a referrer is stored it travels under android_referrer with report type 2; otherwise
    // the report carries a null map.
    if (referrer != null) {
      extDatas = new HashMap();
      extDatas.put("android_referrer", referrer);
      clearReferrer();
    }
    statisticManager.report(2, extDatas);

    // The OPEN event is tracked 2000 ms later on the main thread, and the task re-checks
    // getInstance because release may have run in between.
    getInstance().runDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (getInstance() != null) {
              getInstance().getTrackManager()
                  .trackEvent(new TrackManager.TrackEvent(
                      "OPEN"));
            }
          }
        }, 2000);
  }

  public String getLocale() {
    return this.locale;
  }

  public Context getAppContext() {
    return appContext;
  }

  public String getChannelId() {
    return channelId;
  }

  public NetworkClient getNetworkClient() {
    return networkClient;
  }

  public Context getCurrentContext() {
    // Returns the launch activity set in initialize, not necessarily the foreground one;
    // getActiveContext prefers the active activity.
    return getActivityManager().getLaunchActivity();
  }

  public EventManager getEventManager() {
    return eventManager;
  }

  public ExceptionManager getExceptionManager() {
    return exceptionManager;
  }

  /** The share and invitation managers are the platform's (TivicloudPlatform.createManager makes them). */
  public ShareManager getShareManager() {
    TivicloudPlatform platform = TivicloudPlatform.getInstance();
    // Falls back to this controller's own field when no platform instance exists.
    return platform != null ? platform.getShareManager() : shareManager;
  }

  public InvitationManager getInvitationManager() {
    TivicloudPlatform platform = TivicloudPlatform.getInstance();
    return platform != null ? platform.getInvitationManager() : invitationManager;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public String getLoginType() {
    return loginType;
  }

  public String getPackageId() {
    return packageId;
  }

  public String getPlatformId() {
    return platformId;
  }

  public int getScreenOrientation() {
    return screenOrientation;
  }

  public StatisticManager getStatisticManager() {
    return statisticManager;
  }

  public SystemInfo getSystemInfo() {
    return systemInfo;
  }

  public ThirdPlatformManager getThirdPlatformManager() {
    return thirdPlatformManager;
  }

  public TrackManager getTrackManager() {
    return trackManager;
  }

  public UserSession getUserSession() {
    return userSession;
  }

  public void requestNotify(int type) {
    Debug.i("requestNotify");
    // 发送公告请求
    new PlatformConfigRequest(type) {
      @Override
      protected void onSuccess(JSONObject result) {

        Debug.d("events" + result.toString());
        try {
          // A missing data key lands in the JSONException handler and is only logged;
          // NotifyActivity opens only when the array has at least one entry.
          JSONArray data = result.getJSONArray("data");
          if (data.length() > 0) {
            openNotifyActivity(result.getJSONArray("data").toString());
          }
        } catch (JSONException e) {
          Debug.w(e);
        }

      }

      @Override
      protected void onFailure(int errorCode, String errmsg) {
        Debug.w(errorCode + " " + errmsg);
      }
    }.start();
  }

  public Context getActiveContext() {
    Context ctx = getActivityManager().getActiveActivity();
    // Falls back to the launch activity when no active activity is recorded.
    return ctx == null ? getCurrentContext() : ctx;
  }

  public void showProgress(String strText) {
    try {
      // Picks the host in order: current activity, then active activity, then the launch context;
      // a non-Activity launch context makes the cast throw, and the catch below logs it.
      Activity ctx = activityManager.getCurrentActivity() != null
          ? activityManager.getCurrentActivity()
          : (Activity) ((activityManager.getActiveActivity()) != null
              ? activityManager.getActiveActivity()
              : getCurrentContext());

      // Showing a dialog on a destroyed activity would fail, so that case returns silently.
      if (ctx == null || (ctx != null && isActivityDestroyed(ctx))) {
        return;
      }
      showLoading(ctx, strText);
    } catch (Exception e) {
      Debug.w("showProgressDialog error");
      Debug.w(e);
    }
  }

  public void showToast(final String strText) {
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        // One Toast is created on first use, from the application context and centred; later calls
        // only replace its text and show it again.
        if (toast == null) {
          toast = Toast.makeText(TivicloudController.getInstance().getAppContext(),
              strText,
              Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(strText);
        toast.show();
      }
    });
  }

  /**
   * 获取平台初始化的 App Key。
   * 
   * @return 平台初始化的 App Key。
   */
  public String getAppKey() {
    return appKey;
  }

  /**
   * 获取平台初始化的 App ID。
   * 
   * @return 平台初始化的 App ID。
   */
  public String getAppId() {
    return appId;
  }

  public void setLoginType(String loginType) {
    this.loginType = loginType;
  }

  /**
   * 初始化平台基本参数
   */
  public static void init(Application application) {
    // Must be called before initialize, because getAppContext returns this static value and
    // openApp reads preferences through it.
    appContext = application;
    PackConfig.init(application);
    ResourceInjector.injectResources(appContext);
  }

  public LoginActivityHolder getActivityManager() {
    return activityManager;
  }

  public static void initialize(TivicloudRunConfig runConfig) {
    // The instance must be assigned before setLaunchActivity and initManagers, which reach it
    // through getInstance and field.get(instance); the run config's context must be an Activity,
    // or the casts throw ClassCastException.
    instance = new TivicloudController(runConfig);
    getInstance().getActivityManager().setLaunchActivity((Activity) runConfig.getContext());
    OrderPrefs.init();
    instance.initManagers(runConfig);

    // systemInfo is assigned only after initManagers, so on the first initialize a manager's init
    // sees null from getSystemInfo.
    systemInfo = new SystemInfo((Activity) runConfig.getContext());
    systemInfo.loadOrGeneratePersistenceUdid((Activity) runConfig.getContext());
    systemInfo.checkGoogleService((Activity) runConfig.getContext());

    if (GlobalConfig.startServiceEnabled) {
      instance.getAppContext().startService(new Intent(instance.getAppContext(),
          TivicloudService.class));
    }

    if (GlobalConfig.statServiceEnabled) {
      Intent intent = new Intent(instance.getAppContext(), StatService.class);
      instance.getAppContext().bindService(intent, statServiceConnection,
          Context.BIND_AUTO_CREATE);
    }
    // openApp runs last, so the referrer report and the OPEN event go out after the managers and
    // services are set up.
    instance.openApp();
  }

  public void openNotifyActivity(String data) {
    Debug.i("requestNofityActivity");
    // The launch activity serves as both intent source and start context; the data extra is the
    // JSON array text passed from requestNotify.
    Intent intent = new Intent(instance.getCurrentContext(),
        NotifyActivity.class);
    intent.putExtra("data", data);
    startActivitySafely(instance.getCurrentContext(), intent);
  }

  private void initManagers(TivicloudRunConfig runConfig) {
    // Uses the same reflective scan as releaseManagers but calls init with the run config; it
    // reads values through the static instance, which initialize sets first.
    for (Field field : TivicloudController.class.getDeclaredFields()) {
      field.setAccessible(true);
      try {
        field.getType().asSubclass(BaseManager.class);
      } catch (ClassCastException e) {
        continue;
      }
      try {
        ((BaseManager) field.get(instance)).init(runConfig);
      } catch (Exception e) {
        Debug.w("Init Manager Failed : " + field.getName());
        Debug.w(e);
      }
    }
  }

  public boolean postStats(int type) {
    // Returns false without posting when the service is not bound, for example when
    // statServiceEnabled is false or onServiceConnected has not run yet.
    return statService != null ? statService.postStats(type) : false;
  }

  private void dismissProgressDialog() {
    runOnMainThread(new Runnable() {

      @Override
      public void run() {
        try {
          // onDismiss later resets the state to 0 and drops the dialog, so the next showLoading
          // builds a fresh one.
          dialogState = 3;
          if (progressDialog != null) {
            progressDialog.dismiss();
          } else {
            dialogState = 0;
          }
        } catch (Exception e) {
          Debug.w("Dismiss ProgressDialog throw Exception : ");
          Debug.w(e);
        }

      }
    });

  }

  public void showLoading(final Context context, String textString) {
    // A request while a show is pending or visible (state 1 or 2) is ignored; states 0 and 3
    // proceed.
    if (dialogState == 2 || dialogState == 1) {
      return;
    }
    // An empty message falls back to the default network loading text.
    final String text = VerifyUtil.notEmpty(textString) ? textString
        : TivicloudString.network_loading_loading;
    dismissPending = false;
    // State 1 is set at once on the calling thread, so a second showLoading made before the posted
    // runnable runs is ignored.
    dialogState = 1;
    runOnMainThread(new Runnable() {
      @Override
      public void run() {
        // The dialog is created lazily, bound to the context passed in, on the first show and
        // again after each dismiss.
        if (progressDialog == null) {
          createProgressDialog(context);
        }
        progressText.setText(text);
        showDialog();
      }
    });
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public void dismissProgress() {
    // In state 1 the dialog may not be visible yet, so the dismiss is deferred to onShow; in state
    // 2 it happens now; states 0 and 3 have no effect, so repeated calls change nothing.
    switch (dialogState) {
      case 1:
        dismissPending = true;
        break;
      case 2:
        dismissProgressDialog();
        break;
    }
  }

  private void createProgressDialog(Context context) {
    progressDialog = new Dialog(context,
        TR.style.tivic_transparent_dialog);
    progressDialog.setContentView(TR.layout.gg_progress_dialog);
    progressText = progressDialog.findViewById(
        TR.id.gg_progress_dialog_text);
    // The back key cannot cancel the dialog, so the state machine is not bypassed by the user.
    progressDialog.setCancelable(false);
    progressDialog.setOnShowListener(new OnShowListener() {

      @Override
      public void onShow(DialogInterface dialog) {
        // Trace: showLoading sets 1, dismissProgress sets dismissPending, onShow then dismisses
        // (state 3), and onDismiss returns it to 0, so the dialog only flashes.
        if (dismissPending) {
          dismissPending = false;
          dismissProgressDialog();
        } else {
          dialogState = 2;
        }
      }
    });
    progressDialog.setOnDismissListener(new OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        dialogState = 0;
        progressDialog = null;
      }
    });
  }

  public void runOnMainThread(Runnable runnable) {
    // Always posts, even from the main thread, so the runnable runs on a later loop turn rather
    // than inline.
    mainHandler.post(runnable);
  }

  public void runDelayed(Runnable runnable, long delayMillis) {
    mainHandler.postDelayed(runnable, delayMillis);
  }

  public void notifyRegisterWithIds(String userId, String displayName, String thirdPlatformName, String thirdPlatformUserId) {
    userSession.notifyRegisterWithIds(userId, displayName, thirdPlatformName, thirdPlatformUserId);
  }

  public void onLoginSuccess(String userId, String displayName, String loginToken, String thirdPlatformName,
      String thirdPlatformUserId, Map extraData) {
    userSession.onLoginSuccess(userId, displayName, loginToken, thirdPlatformName, thirdPlatformUserId, extraData);
  }

  public void notifyRegister(String emailOrPhone, String password, String displayName) {
    userSession.notifyRegister(emailOrPhone, password, displayName);
  }

  public void onEmailLoginSuccess(String userName, String loginName, String password, String userId,
      String displayName, String loginToken, Map extraData) {
    // Records the session like any login without third-party ids.
    userSession.onLoginSuccess(userId, displayName, loginToken, null, null, extraData);
    // For example, an empty userName with loginName "a@b" saves the history name "a@b", and the
    // password is stored under that same key.
    userName = VerifyUtil.notEmpty(userName) ? userName : loginName;
    userSession.saveHistoryUserName(userName);
    PrefsUtil.putString(getCurrentContext(),
        userName, password);
  }

  public void onGuestLoginSuccess(String userId, String loginToken, String displayName, Map extraData) {
    // The same session path as the other logins, with both third-party fields left null.
    userSession.onLoginSuccess(userId, displayName, loginToken, null,
        null, extraData);
  }

  public void saveHistoryUserName(String userName) {
    userSession.saveHistoryUserName(userName);
  }

  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  public boolean isActivityDestroyed(Activity activity) {
    return activity.isDestroyed();
  }

  public static void startActivitySafely(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    // The log line runs on every call, before this null check; a null intent starts nothing.
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }
}
