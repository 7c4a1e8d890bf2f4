package app.security;

import android.content.Context;
import android.content.SharedPreferences;

import app.TivicloudController;

/**
 * SharedPreference Util
 */
abstract public class OrderPrefs {
	private static SharedPreferences orderPrefs;
	private static SharedPreferences productPrefs;

	/**
	 * Initialize order and product SharedPreferences
	 */
	public static void init(){
		// init must run before any other method here, or the static fields are still null and the
		// calls throw.
		orderPrefs = TivicloudController.getInstance().getAppContext().getSharedPreferences("ORDER", Context.MODE_PRIVATE);
		productPrefs = TivicloudController.getInstance().getAppContext().getSharedPreferences("PRODUCTID", Context.MODE_PRIVATE);
	}

	/**
	 * delete order id
	 */
	public static void removeOrderId(String product_id){
		SharedPreferences.Editor editor = orderPrefs.edit();
		editor.remove(product_id);
		editor.commit();
	}

	/**
	 * Save orderId to SharedPreference, keyed by product id. When call this function, it must insert product id.
	 * @param orderId: orderId in order log
	 * @param product_id: product id
	**/
	public static void saveOrderId(String orderId, String product_id){
		SharedPreferences.Editor editor = orderPrefs.edit();
		// Holds one order id per product. Saving again for the same product overwrites the earlier
		// id.
		editor.putString(product_id, orderId);
		editor.commit();
	}

    public static String getOrderId(String product_id){
        // A missing entry yields this sentinel string, never null, so callers must compare against
        // it.
        return orderPrefs.getString(product_id, "sevenga_order_id_is_blank");
    }
}
