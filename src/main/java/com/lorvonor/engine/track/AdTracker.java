/*
 * Base for ad-attribution trackers: it keeps a map from generic ga_ parameter names to each SDK's
 * own names and decides when two derived events fire. reportPayReachedEvent checks a finished
 * order against fixed spend thresholds, and reportRetentionEvent checks a login against day counts
 * measured from account creation. Each passes matching cases to the subclass's trackPayReached or
 * trackRetention. The constructor fills the name map before a subclass constructor body runs, so
 * remaps made there replace the defaults. Both reports log and swallow any exception.
 */
package com.lorvonor.engine.track;

import com.lorvonor.entity.Order;
import com.lorvonor.manager.TrackManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件归因工具的抽象基类，维护事件参数名的映射，并封装两个共用的事件：
 * 1、充值金额达到x的事件上报
 * 2、留存达到x天的事件上报
 */
public abstract class AdTracker implements Tracker {
    /**
     * Subclasses send every payment failure under this one event name, and the ga_reason parameter
     * tells the kinds of failure apart.
     */
    protected final String EVENT_PURCHASE_FAILED = "ga_purchase_failed";

    private final String[] eventParam = new String[]{
            "ga_user_id",// 玩家唯一id
            "ga_tp_name",// 第三方平台名称
            "ga_revenue",// 付款金额
            "ga_content_type",// 商品类型
            "ga_content_id",// 商品 id
            "ga_currency",// 货币
            "ga_quantity",// 产品的数量
            "ga_pay_way",// 支付方式
            "ga_order_id",// 交易订单 id
            "ga_app_id",
            "ga_channel_id",
            "ga_game_server_id",
            "ga_game_server_name",
            "ga_game_user_id",
            "ga_game_user_name",
            "ga_created_at",
            "ga_updated_at",
            "ga_created_date",
            "ga_updated_date",
            "ga_reason",// 失败原因
            "ga_price",
            "ga_complete_registration_method",// 注册方式
            "ga_payment_info_available",// 是否有支付信息
            "ga_game_user_level",
            "ga_game_user_vip_level",
            "ga_game_role_created_at"
    };

    /**
     * Kept in descending order because the retention loop stops at the first match, which makes
     * that match the longest milestone.
     */
    private final int[] retentions = new int[]{90, 60, 30, 15, 7, 3, 1};
    /**
     * Spend thresholds; each one reached is reported rounded up, so 49.5 is sent as
     * ga_payment_reached_50.
     */
    private double[] payReached = new double[]{0.99, 49.5, 99.99, 199.98, 999.99};


    protected Map<String, String> eventParamMap = null;

    /**
     * Returns null for a name that is not in the map.
     */
    public String getEventParam(String key) {
        return eventParamMap.get(key);
    }

    public String setEventParam(String key, String value) {
        return eventParamMap.put(key, value);
    }

    abstract void trackPayReached(double total, Order order);

    abstract void trackRetention(int n, TrackManager.TrackEvent trackEvent);

    protected String getPayReachedTag(double total) {
        return "ga_payment_reached_" + (int) total;
    }

    protected String getPayReachedTagFire(double total) {
        return "gfb_payment_reached_" + (int) total;
    }

    protected String getRetentionTag(int n) {
        return "ga_retention_" + n;
    }

    protected String getRetentionTagFire(int n) {
        return "ggproject_retention_" + n;
    }

    /**
     * Every generic name first maps to itself, so a subclass that remaps only some names still has
     * a key for the rest.
     */
    public AdTracker(Map<String, String> config) {
        this.eventParamMap = new HashMap<>();
        for (int i = 0; i < eventParam.length; i++) {
            setEventParam(eventParam[i], eventParam[i]);
        }
    }

    protected void reportPayReachedEvent(Order order) {
        try {
            for (double payReach : payReached) {
                // Thresholds are checked independently, so one order can cross several: a paySum
                // of 40 with an amount of 200 fires 49.5, 99.99 and 199.98 but not 999.99.
                boolean report = needReportPayReached(payReach, order.getPaySum(), order.getAmount());
                TrackLogger.logPayReached(payReach, order, report);
                if (report)
                    trackPayReached(Math.ceil(payReach), order);
            }
        } catch (Exception e) {
            TrackLogger.logError("AdTracker", "reportPayReachedEvent", e);
        }
    }

    protected void reportRetentionEvent(TrackManager.TrackEvent trackEvent) {
        try {
            // A missing or non-numeric time parameter throws here and is caught below, so no
            // retention event is sent.
            int createTime = Integer.valueOf(trackEvent.getParam("createAt"));
            int lastLoginTime = Integer.valueOf(trackEvent.getParam("lastLoginAt"));
            int loginTime = Integer.valueOf(trackEvent.getParam("loginAt"));
            // 只上报满足条件的最长留存天数
            for (int n : retentions) {
                boolean report = needReportRetention(n, createTime, lastLoginTime, loginTime);
                TrackLogger.logRetention(n, createTime, lastLoginTime, loginTime, report);
                if (report) {
                    trackRetention(n, trackEvent);
                    break;
                }
            }
        } catch (Exception e) {
            TrackLogger.logError("AdTracker", "reportRetentionEvent", e);
        }
    }

    /**
     * Fires when this order carries the total across the threshold, with sum taken as the total
     * before this order. Below 1 unit the sums are compared as doubles; otherwise as floats.
     * Example: sum 40, amount 10, threshold 49.5 gives true.
     */
    private boolean needReportPayReached(double total, double sum, double amount) {
        // The double branch covers totals below one unit, such as a first purchase: sum 0, amount
        // 0.99 and threshold 0.99 give true. A total already at the threshold, such as sum 49.5,
        // is not reported again.
        if ((int) sum == 0) {
            return (sum < total && sum + amount >= total);
        } else {
            return ((float) sum < (float) total && (float) sum + (float) amount >= (float) total);
        }
    }

    private boolean needReportRetention(int n, int createTime, int lastLoginTime, int loginTime) {
        int secondsPerDay = 24 * 60 * 60;
        // Times are int seconds: a createTime of 1000 with n 1 gives a target of 87400, so
        // lastLoginTime 50000 and loginTime 90000 report day 1.
        int target = createTime + n * secondsPerDay;
        return (lastLoginTime < target && loginTime > target);
    }

    @Override
    public void trackEvent(TrackManager.TrackEvent event) {

    }
}
