/*
 * Decides, after a push message, whether to start foreground location tracking for a pickup order.
 * onMessageReceived stores the pushed order id under ORDER_SERVICE_PENDING. checkForPickupAction
 * later reads that id and calls getActiveOrder, which fetches the order on a new thread. An order
 * that passes hasOrderPickupEligible goes to startLocationService, which joins it with the stored
 * card metadata into one JSON payload for LocationServiceHelper. Firebase logging, a
 * time-difference helper and customer-status predicates complete the class, and most failures are
 * caught and only printed when PunchhApp.isDebug() is false.
 */
package com.mellavia.helper;

import static com.mellavia.helper.MellaViaConstants.*;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import bc.PunchhApp;

import cc.ApiConfig;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mellavia.LocationService;
import com.mellavia.model.Order;

import ec.PreferenceHelper;

import fc.StringUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONObject;

public class MellaViaUtility {
    /**
     * Context from the first getInstance call; it is used for preferences, system services and
     * Firebase.
     */
    private Context reactContext;
    private static MellaViaUtility INSTANCE;
    public MellaViaUtility(Context context) {
        reactContext = context;
    }

    /**
     * Double-checked creation: the context argument only matters on the first call, and later
     * calls return the existing instance whatever context they pass.
     */
    public static MellaViaUtility getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (MellaViaUtility.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MellaViaUtility(context);
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Returns null when "cardData" is empty, fails StringUtils.isValidJson, or cannot be parsed. A
     * null result makes the first lookup in startLocationService throw, that catch absorbs it, and
     * no service starts.
     */
    private JSONObject getMetaData() {
        JSONObject cardObject = null;
        String cardData = PreferenceHelper.getInstance(reactContext).getString("cardData");
        if (!TextUtils.isEmpty(cardData) && StringUtils.isValidJson(cardData)) {
            try {
                cardObject = new JSONObject(cardData);
            }catch (Exception e){
                if(!PunchhApp.getInstance().isDebug()){
                    e.printStackTrace();
                }
            }
        }
        return cardObject;
    }

    /**
     * Logged in means only that the "userData" preference is non-empty.
     */
    private boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(PreferenceHelper.getInstance(reactContext).getString("userData"));
    }
    /**
     * Returns the raw PackageManager result for fine location only; coarse location is not
     * checked.
     */
    public int getPermission() {
        return ContextCompat.checkSelfPermission(reactContext,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
    }


    public boolean isPermissionGranted() {
        return getPermission() == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint("MissingPermission")
    public void logLocationToggleEvent(String event, Order order){
        if(order != null){
            try {
                String punchhOrderId = order.getOrderId();
                Bundle bundle = new Bundle();
                bundle.putString("order_id", punchhOrderId);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(reactContext);
                mFirebaseAnalytics.logEvent(event, bundle);
            }catch(Exception e){
                if(!PunchhApp.getInstance().isDebug()){
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void logFirebaseEvent(Order order, boolean isOrderComplete){
        if(order != null){
            try {
                String customerStatus = order.getCustomerStatus().getStatus();
                String punchhOrderId = order.getOrderId();
                Bundle bundle = new Bundle();
                bundle.putString("order_id", punchhOrderId);
                // For customer status "arrived", true gives "auto_arrived" and false gives
                // "manual_arrived". A null customer status throws, and the catch below absorbs it.
                String firebaseName = isOrderComplete ? "auto_"+customerStatus : "manual_"+customerStatus;
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(reactContext);
                mFirebaseAnalytics.logEvent(firebaseName, bundle);
            }catch(Exception e){
                if(!PunchhApp.getInstance().isDebug()){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every check and the request run on a fresh thread. Nothing is fetched when LocationService
     * is already running in the foreground, when fine location is denied, or when GPS is off.
     * Network failures are ignored.
     */
    private void getActiveOrder(String punchhOrderId){
        Thread thread = new Thread(() -> {
            if(!isLocationServiceRunning(LocationService.class) && isPermissionGranted() && isGPSEnabled()){
                try {
                    new HttpServiceInteractor(reactContext).getJSONObjectRequest(ApiConfig.getBaseUrl() + GET_ORDER + punchhOrderId, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {}

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only HTTP 200 responses that have a body are parsed; any other
                            // response just reaches the close below.
                            if (response.isSuccessful() && response.body() != null && response.code() == 200) {
                                String rawOrderResponse = response.body().string();
                                if (!TextUtils.isEmpty(rawOrderResponse)) {
                                    Order orderPOJO = getOrderObject(rawOrderResponse);
                                    if (orderPOJO != null && hasOrderPickupEligible(orderPOJO)) {
                                        startLocationService(rawOrderResponse, orderPOJO.getStoreNumber(), getMetaData(), punchhOrderId);
                                    }else{
                                        LocationServiceHelper.getInstance(reactContext).removeStoredOrderData();
                                    }
                                }
                            }
                            response.body().close();
                        }
                    });
                }catch (Exception e){
                    if(!PunchhApp.getInstance().isDebug()){
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * After 300 ms on the main thread, a logged-in user with a pending order id gets that order
     * checked. The id is read through the application instance and is not removed here, so every
     * call re-checks the same order.
     */
    public void checkForPickupAction(){
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(isUserLoggedIn() && !TextUtils.isEmpty(PreferenceHelper.getInstance(PunchhApp.getInstance()).getString(ORDER_SERVICE_PENDING))){
                        getActiveOrder(PreferenceHelper.getInstance(PunchhApp.getInstance()).getString(ORDER_SERVICE_PENDING));
                    }
                }
            }, 300);
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
        }

    }


    /**
     * Maps the whole response onto Order through Gson; malformed JSON makes Gson throw out of this
     * method.
     */
    public Order getOrderObject(String rawOrderResponse) {
        Gson gson = new Gson();
        return gson.fromJson(rawOrderResponse, Order.class);
    }

    /**
     * Linear scan that returns the first store whose "store_number" string equals storeNumber. It
     * returns null when no store matches, and also when any entry before the match lacks
     * "store_number", because that throw ends the scan.
     */
    private JSONObject getMellaViaLocation(JSONArray storeArray, String storeNumber) {
        try {
            for (int i = 0; i < storeArray.length(); i++) {
                JSONObject storeObject = storeArray.getJSONObject(i);
                String currentStoreNumber = storeObject.getString("store_number");
                if(currentStoreNumber.equals(storeNumber)){
                    return storeObject;
                }
            }
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
        }
        return null;
    }

    public double convertYardsToMeter(double yards) {
        // 1 yard is exactly 0.9144 m, so 100 yards gives 91.44.
        return yards * 0.9144;
    }

    private void startLocationService(String orderData, String storeNumber, JSONObject meta, String punchhOrderId){
        try {
            // Each required lookup (flag, pusher key and cluster, locations, nearby_minutes, store
            // coordinates) throws when its key is missing, so no service starts. A store that is
            // not found leaves punchhLocation null and fails in the same way.
            boolean allowLocation = meta.getBoolean(ALLOW_LOCATION_BEFORE_NEARBY);
            String pusherAppKey = meta.getString(CARD_PUSHER_APP_KEY);
            String pusherAppCluster = meta.getString(CARD_PUSHER_APP_CLUSTER);
            JSONArray punchhLocations = meta.getJSONArray(CARD_LOCATIONS);
            JSONObject punchhLocation = getMellaViaLocation(punchhLocations,storeNumber);
            JSONObject punchhLocationExtra = punchhLocation.getJSONObject(CARD_LOCATIONS_EXTRA);
            if(punchhLocationExtra != null){
                JSONObject pickupArray = punchhLocationExtra.getJSONObject("pickup");
                JSONObject locationService = new JSONObject();
                locationService.put(PUNCHH_ORDER_DATA, new JSONObject(orderData));
                locationService.put(PUSHER_APP_KEY, pusherAppKey);
                locationService.put(PUSHER_CLUSTER, pusherAppCluster);
                locationService.put(ALLOW_LOCATION_BEFORE_NEARBY, allowLocation);
                // Fixed tracking settings, not taken from the card data.
                locationService.put(UPDATE_INTERVAL, 5000);
                locationService.put(DISPLACEMENT,30);
                locationService.put(NEARBY_MINUTES, pickupArray.getString(NEARBY_MINUTES));
                // Arrival radius is copied only when present and not JSON null; the geofence array
                // is copied whenever its key exists.
                if(pickupArray.has(ARRIVAL_RADIUS) && !pickupArray.isNull(ARRIVAL_RADIUS)){
                    locationService.put(ARRIVAL_RADIUS, pickupArray.getString(ARRIVAL_RADIUS));
                }
                if(pickupArray.has(ARRIVAL_GEOFENCE)){
                    locationService.put(ARRIVAL_GEOFENCE, pickupArray.getJSONArray(ARRIVAL_GEOFENCE));
                }
                locationService.put(STORE_LAT, punchhLocation.getString(CARD_STORE_LAT));
                locationService.put(STORE_LONG, punchhLocation.getString(CARD_STORE_LONG));
                LocationServiceHelper.getInstance(reactContext).startLocationService(locationService, punchhOrderId);
            }
        }catch (Exception e ){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
        }
    }

    /**
     * Both parts must hold. Order status must be in_progress, ready or delayed, and customer
     * status must be enroute, nearby or claimed. For example, "ready" with customer "waiting"
     * gives false. A null status string throws NullPointerException in the switch.
     */
    public boolean hasOrderPickupEligible(Order orderPOJO) {
        boolean isOrderEligible = false;
        boolean isCustomerEligible = false;

        switch (orderPOJO.getOrderStatus().getStatus()) {
            case "in_progress":
            case "ready":
            case "delayed":
                isOrderEligible = true;
                break;
            default:
                isOrderEligible = false;
                break;
        }

        switch (orderPOJO.getCustomerStatus().getStatus()) {
            case "enroute":
            case "nearby":
            case "claimed":
                isCustomerEligible = true;
                break;
            default:
                isCustomerEligible = false;
                break;
        }

        return isCustomerEligible && isOrderEligible;
    }

    /**
     * Only the GPS provider counts; network-only location gives false.
     */
    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * Returns the foreground flag of the first matching service, so a service running only in the
     * background counts as not running and getActiveOrder goes ahead.
     */
    public boolean isLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager)
                reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                return runningServiceInfo.foreground;
            }
        }
        return false;
    }

    /**
     * Formats now in UTC with the pattern, parses it back with Joda, and returns milliseconds from
     * statusUpdateTime to now; a stamp 90 seconds old gives 90000. A future stamp makes Joda's
     * Interval throw, and a parse failure throws too, so both return 0.
     */
    public long getDiffBetweenStatusUpdate(String statusUpdateTime){
        try {
            Calendar c = Calendar.getInstance();
            Date date = c.getTime();
            String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
            DateFormat utcFormat = new SimpleDateFormat(pattern);
            TimeZone utcZone = TimeZone.getTimeZone("UTC");
            utcFormat.setTimeZone(utcZone);
            String currentDateTime = utcFormat.format(date);
            DateTime localDateTime = DateTime.parse(currentDateTime,  DateTimeFormat.forPattern(pattern));
            DateTime statusTime = DateTime.parse(statusUpdateTime, DateTimeFormat.forPattern(pattern));
            Interval intervalTime = new Interval(statusTime, localDateTime);
            return intervalTime.toDurationMillis();
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
            return 0;
        }
    }

    // the push payload's "o" entry holds the order id to resume later
    public void onMessageReceived(Map<String, String> data){
        // A later message with an "o" entry overwrites any earlier pending id; a message without
        // one changes nothing.
        if(data != null && data.containsKey("o")){
            PreferenceHelper.getInstance(PunchhApp.getInstance()).putString(ORDER_SERVICE_PENDING, data.get("o"));
        }
    }

    /**
     * These predicates are false for a null order and compare against the MellaViaConstants status
     * strings; a null customer status throws.
     */
    public static boolean isCustomerWaiting(Order order){
        return order != null && order.getCustomerStatus().getStatus().equals(WAITING);
    }

    public static boolean isCustomerNearby(Order order){
        return order != null && order.getCustomerStatus().getStatus().equals(NEAR_BY);
    }

    public static boolean isCustomerArrived(Order order){
        return  order != null && order.getCustomerStatus().getStatus().equals(ARRIVED);
    }

    public static boolean isCustomerEnroute(Order order){
        return order != null && order.getCustomerStatus().getStatus().equals(EN_ROUTE);
    }

    public static boolean isCustomerCompleted(Order order){
        return order != null && order.getCustomerStatus().getStatus().equals(COMPLETED);
    }
}
