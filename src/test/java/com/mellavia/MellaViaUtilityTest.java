/*
 * Checks what a pushed order does once the orders server is running and the module exists. An
 * eligible order yields an Intent carrying the order and its store's pickup settings, while a
 * completed order yields nothing. In both cases the ORDER_SERVICE_PENDING preference must be left
 * unset afterwards.
 */
package com.mellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.facebook.react.bridge.BridgeReactContext;
import com.mellavia.helper.MellaViaConstants;
import com.mellavia.helper.MellaViaUtility;

import ec.PreferenceHelper;


import orders.OrdersServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MellaViaUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPushedOrderStartsTrackingWithItsStoresPickupSettings() throws Exception {
        try (OrdersServer server = Host.serve(app)) {
            Host.deviceReady(app);
            Host.module(new BridgeReactContext(app));
            JSONObject data = new JSONObject(Host.push(app, "7").getStringExtra(MellaViaConstants.LOCATION_DATA));
            assertNull(PreferenceHelper.getInstance(app).getString(MellaViaConstants.ORDER_SERVICE_PENDING));
            assertEquals("7", data.getJSONObject("orderData").getString("punchh_order_id"));
            JSONObject expected = new JSONObject("{'pusher_app_key':'key','pusher_cluster':'mt1','allow_location_before_nearby':true,"
                    + "'updateInterval':5000,'displacement':30,'nearby_minutes':'5','arrival_radius':'100',"
                    + "'store_latitude':'40.0','store_longitude':'-74.0'}");
            // orderData is checked separately above and removed so the rest can be compared as
            // text. The quoting matters: nearby_minutes must be the string '5', while
            // updateInterval is the number 5000.
            data.remove("orderData");
            assertEquals(expected.toString(), data.toString());
        }
    }

    @Test
    public void aPushedOrderThatIsNotEligibleIsForgotten() throws Exception {
        try (OrdersServer server = Host.serve(app)) {
            server.orders.get("7").put("order_status", new JSONObject().put("status", "completed"));
            Host.deviceReady(app);
            Host.module(new BridgeReactContext(app));
            assertNull(Host.push(app, "7"));
            assertNull(PreferenceHelper.getInstance(app).getString(MellaViaConstants.ORDER_SERVICE_PENDING));
            // An order marked ready is still not eligible once the customer status is arrived.
            assertFalse("customer side", MellaViaUtility.getInstance(app).hasOrderPickupEligible(MellaViaUtility.getInstance(app)
                    .getOrderObject("{'order_status':{'status':'ready'},'customer_status':{'status':'arrived'}}")));
        }
    }
}
