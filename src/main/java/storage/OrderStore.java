package storage;

import app.TivicloudController;
import app.security.ObjectPrefs;

import com.lorvonor.entity.Order;

/**
 * Keeps each order under its order id in ObjectPrefs, where the trackers read it back by the
 * "orderId" of their events.
 */
public class OrderStore {
    private static final OrderStore instance = new OrderStore();

    public static OrderStore getInstance() {
        return instance;
    }

    public void addOrder(Order order) {
        ObjectPrefs.putObject(TivicloudController.getInstance().getAppContext(), order.getOrderId(), order);
    }
}
