package com.mellavia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import cc.ApiConfig;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.mellavia.helper.LocationServiceHelper;
import com.mellavia.helper.MellaViaConstants;
import com.mellavia.helper.MellaViaUtility;

import ec.PreferenceHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

import orders.OrdersServer;

import org.json.JSONObject;

/**
 * Plays the parts of the React Native host, the device and the system for the tests and the
 * example; none of it is the module's own code.
 */
public class Host {
    public static final String TOKEN = "user-token";
    /**
     * org.json accepts the single quotes. ORDER is order 7 at store 12, with an enroute customer.
     */
    public static final String ORDER = "{'punchh_order_id':'7','order_id':'A7','store_number':'12',"
            + "'order_status':{'status':'ready'},'customer_status':{'status':'enroute'}}";
    /**
     * Gives a 5000 ms interval, 30 m displacement, 5 nearby minutes, a 100-yard arrival radius,
     * and the store at 40.0, -74.0.
     */
    public static final String LOCATION_DATA = "{'orderData':" + ORDER + ",'pusher_app_key':'key','pusher_cluster':'mt1',"
            + "'updateInterval':5000,'displacement':30,'nearby_minutes':'5','arrival_radius':'100',"
            + "'store_latitude':'40.0','store_longitude':'-74.0'}";
    /** The card data that the host app stores: the pickup settings of two stores, ORDER's being store 12. */
    public static final String CARD = "{'allow_location_before_nearby':true,'pickup_pusher_app_key':'key','pickup_pusher_cluster':'mt1',"
            + "'locations':[{'store_number':'11','latitude':'1.0','longitude':'2.0','location_extra':{'pickup':{'nearby_minutes':'9'}}},"
            + "{'store_number':'12','latitude':'40.0','longitude':'-74.0','location_extra':{'pickup':{'nearby_minutes':'5','arrival_radius':'100'}}}]}";

    /** The module as the host makes it, in a process of its own: the helpers' singletons start anew. */
    public static MellaViaModule module(ReactApplicationContext context) throws Exception {
        // The helpers' static INSTANCE outlives a test in the same JVM. Clearing it by reflection
        // makes the next use build fresh ones.
        for (Class<?> singleton : new Class<?>[] {MellaViaUtility.class, LocationServiceHelper.class}) {
            Field instance = singleton.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return (MellaViaModule) new MellaViaPackage().createNativeModules(context).get(0);
    }

    /** A map as the bridge hands it to a native method: its toString() is { NativeMap: <json> }. */
    public static ReadableMap map(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        JavaOnlyMap map = new JavaOnlyMap() {
            @Override
            public String toString() {
                return "{ NativeMap: " + object + " }";
            }
        };
        // Nested objects recurse. Every number becomes a double, as JS numbers cross the bridge.
        // Anything else, arrays included, becomes a string.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, map(value.toString()));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /** A promise as the bridge hands it: settle gets what it is resolved with, or a rejection's code or throwable. */
    public static Promise promise(Consumer<Object> settle) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> {
            // resolve and every reject form pass only their first argument. The rest of a
            // rejection's arguments are dropped.
            settle.accept(args[0]);
            return null;
        });
    }

    /** The device: location permission granted and GPS on. */
    public static void deviceReady(Application app) {
        // Without both of these, startMellaViaService starts nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The server replacement at the base URL, holding ORDER, and a logged-in user. */
    public static OrdersServer serve(Application app) throws Exception {
        OrdersServer server = new OrdersServer(app.getString(R.string.client_key), app.getString(R.string.client_secret), TOKEN);
        server.orders.put("7", new JSONObject(ORDER));
        server.start(ApiConfig.getBaseUrl());
        // The server accepts only TOKEN. Removing userData makes it refuse requests.
        PreferenceHelper.getInstance(app).putString("userData", "{'auth_token':{'token':'" + TOKEN + "'}}");
        return server;
    }

    /**
     * The host app's part on a push message with the order id: onMessageReceived, then checkForPickupAction, run until the
     * pending id is gone. Answers the service that it started, if any.
     */
    public static Intent push(Application app, String orderId) throws InterruptedException {
        // This card data gives store 12 its radius and nearby minutes.
        PreferenceHelper.getInstance(app).putString("cardData", CARD);
        MellaViaUtility.getInstance(app).onMessageReceived(Map.of("o", orderId));
        MellaViaUtility.getInstance(app).checkForPickupAction();
        // Waits for the background work to clear the pending id: at most 200 rounds of 300 ms
        // looper time and 50 ms real time.
        for (int i = 0; i < 200 && PreferenceHelper.getInstance(app).getString(MellaViaConstants.ORDER_SERVICE_PENDING) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        // null if no service was started.
        return shadowOf(app).getNextStartedService();
    }

    /** The system's part once the module has asked for LocationService: the start command to the bound service. */
    public static LocationService runService(Application app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent started = shadowOf(app).getNextStartedService();
        // Cleared so that later checks see only new starts.
        shadowOf(app).clearStartedServices();
        LocationService service = LocationServiceHelper.getInstance(app).getLocationService();
        // Robolectric does not deliver the start command, so the module's intent is handed to the
        // bound instance here.
        service.onStartCommand(started, 0, 1);
        return service;
    }
}
