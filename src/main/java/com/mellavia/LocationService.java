/*
 * Runs as a foreground service for one pickup order, configured by the JSON in its start intent.
 * onStartCommand parses that JSON, holds the order and starts GPS updates and a Pusher
 * subscription on the order's private channel. Each fix goes to onLocationChanged, which either
 * reports arrival at once or asks the distance-matrix wrapper for a travel time;
 * onDistanceEvaluationSuccess turns that time into a nearby report. Server answers to those
 * reports and channel events both replace the held order through setOrderData, which ends tracking
 * once the customer is completed. onDestroy releases the GPS listener and the Pusher connection.
 */
package com.mellavia;

import static com.mellavia.helper.MellaViaConstants.*;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import bc.PunchhApp;

import cc.ApiConfig;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.model.DistanceMatrixElement;
import com.mellavia.helper.CustomPusherHttpAuth;
import com.mellavia.helper.DistanceMatrixCallback;
import com.mellavia.helper.DistanceMatrixWrapper;
import com.mellavia.helper.HttpServiceInteractor;
import com.mellavia.helper.LocationServiceHelper;
import com.mellavia.helper.MellaViaUtility;
import com.mellavia.model.Order;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.channel.PusherEvent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground service that tracks the customer of one pickup order: sends the arrived and nearby
 * customer statuses to the server as location fixes come in, and holds the order as the server's
 * answers and the order's Pusher channel update it.
 */
public class LocationService extends Service implements LocationListener, DistanceMatrixCallback, PrivateChannelEventListener {
    /**
     * Bound clients receive this binder and reach the running instance through getService.
     */
    private final IBinder binder = new LocationServiceBinder();
    /**
     * Start-intent settings, read again on each fix for the store position, the arrival radius and
     * the nearby minutes.
     */
    private JSONObject locationData;
    private Order order;
    private String activatedServiceOrderId;
    /**
     * The latest fix; the distance callback reports this position, since the wrapper's answer
     * carries none.
     */
    private Location lastLocation;
    private DistanceMatrixWrapper distanceMatrixWrapper;
    private Pusher pusher;

    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel is created before the foreground notification that names it is built.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_location)
                .setContentTitle(getString(R.string.location_service_title))
                .build());
        // A missing key or malformed JSON ends setup at that step; fields set before it keep their
        // values and later ones stay null, which onDestroy allows for with pusher.
        try {
            locationData = new JSONObject(intent.getStringExtra(LOCATION_DATA));
            order = MellaViaUtility.getInstance(this).getOrderObject(locationData.getJSONObject(PUNCHH_ORDER_DATA).toString());
            activatedServiceOrderId = order.getPunchhOrderId();
            // The Distance Matrix key is found by resource name; if no string has that name,
            // getIdentifier gives 0, getString throws, and setup stops here.
            String apiKey = getString(getResources().getIdentifier(GEOCODE_API_KEY, "string", getPackageName()));
            distanceMatrixWrapper = new DistanceMatrixWrapper(apiKey, this);
            // Fixes arrive on the main looper, spaced by at least UPDATE_INTERVAL ms and
            // DISPLACEMENT metres of movement, for example 5000 and 30 in the test data.
            getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    locationData.getLong(UPDATE_INTERVAL), (float) locationData.getDouble(DISPLACEMENT), this, Looper.getMainLooper());
            PusherOptions options = new PusherOptions().setCluster(locationData.getString(PUSHER_CLUSTER))
                    .setAuthorizer(new CustomPusherHttpAuth(this, ApiConfig.getBaseUrl() + PUSHER_AUTH));
            String pusherHost = getString(R.string.pusher_host);
            // An empty pusher_host setting leaves the library's default host for the cluster.
            if (!TextUtils.isEmpty(pusherHost)) {
                options.setHost(pusherHost);
            }
            pusher = new Pusher(locationData.getString(PUSHER_APP_KEY), options);
            pusher.connect();
            // The channel is "private-" plus the order id, for example "private-7"; it is
            // authorized through CustomPusherHttpAuth and its events reach onEvent.
            pusher.subscribePrivate("private-" + activatedServiceOrderId, this);
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug()) {
                e.printStackTrace();
            }
        }
        // Not sticky, so after the process is killed the system does not restart the service
        // without a start intent.
        return START_NOT_STICKY;
    }

    public String getActivatedServiceOrderId() {
        return activatedServiceOrderId;
    }

    /** Holds the order; a completed customer ends the tracking. */
    public void setOrderData(Order order) {
        this.order = order;
        if (MellaViaUtility.isCustomerCompleted(order)) {
            LocationServiceHelper.getInstance(this).stopForceMellaViaService();
        }
    }

    /**
     * Straight-line metres from the fix to the store's STORE_LAT and STORE_LONG.
     */
    private float distanceToStore(Location location) throws JSONException {
        float[] distance = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                locationData.getDouble(STORE_LAT), locationData.getDouble(STORE_LONG), distance);
        return distance[0];
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        try {
            lastLocation = location;
            // ARRIVAL_RADIUS is in yards: 100 yards gives 91.44 m, so a fix 56 m from the store
            // counts as arrived. Without that key every fix takes the travel-time branch.
            if (locationData.has(ARRIVAL_RADIUS) && distanceToStore(location)
                    <= MellaViaUtility.getInstance(this).convertYardsToMeter(locationData.getDouble(ARRIVAL_RADIUS))) {
                // Arrival is sent only from enroute or nearby, so once the held order says
                // arrived, further fixes inside the radius send nothing.
                if (MellaViaUtility.isCustomerEnroute(order) || MellaViaUtility.isCustomerNearby(order)) {
                    updateCustomerStatus(ARRIVED, location);
                }
            } else if (MellaViaUtility.isCustomerEnroute(order)) {
                distanceMatrixWrapper.evaluateDistanceMatrix(new LatLng(location.getLatitude(), location.getLongitude()),
                        new LatLng(locationData.getDouble(STORE_LAT), locationData.getDouble(STORE_LONG)));
            }
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDistanceEvaluationSuccess(DistanceMatrixElement distanceMatrixElement) {
        try {
            // NEARBY_MINUTES becomes seconds: 5 minutes allows up to 300 s, so a 240 s drive
            // reports nearby. The enroute check runs again because the order may have changed
            // while the request was out.
            if (distanceMatrixElement != null && distanceMatrixElement.duration != null && MellaViaUtility.isCustomerEnroute(order)
                    && distanceMatrixElement.duration.inSeconds <= locationData.getDouble(NEARBY_MINUTES) * 60) {
                updateCustomerStatus(NEAR_BY, lastLocation);
            }
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDistanceEvaluationFailed(String message) {
    }

    /** Sends the customer's new status and position; the answered order replaces the held one. */
    private void updateCustomerStatus(String status, Location location) throws JSONException {
        JSONObject customerStatus = new JSONObject();
        customerStatus.put(STATUS, status);
        customerStatus.put(LATITUDE, location.getLatitude());
        customerStatus.put(LONGITUDE, location.getLongitude());
        customerStatus.put(DISTANCE, distanceToStore(location));
        // PUT to the base URL plus UPDATE_CUSTOMER_STATUS plus the order id, with the status
        // object wrapped under CUSTOMER_STATUS.
        new HttpServiceInteractor(this).putJSONObjectRequest(ApiConfig.getBaseUrl() + UPDATE_CUSTOMER_STATUS + activatedServiceOrderId,
                new JSONObject().put(CUSTOMER_STATUS, customerStatus), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a successful answer with a body replaces the held order, and
                        // setOrderData stops tracking if that order is completed; the response is
                        // closed either way.
                        if (response.isSuccessful() && response.body() != null) {
                            Order answered = MellaViaUtility.getInstance(LocationService.this).getOrderObject(response.body().string());
                            setOrderData(answered);
                            MellaViaUtility.getInstance(LocationService.this).logFirebaseEvent(answered, true);
                        }
                        response.close();
                    }
                });
    }

    @Override
    public void onEvent(PusherEvent event) {
        try {
            // The data of each channel event is parsed as a whole order and replaces the held one.
            setOrderData(MellaViaUtility.getInstance(this).getOrderObject(event.getData()));
        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug()) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSubscriptionSucceeded(String channelName) {
    }

    @Override
    public void onAuthenticationFailure(String message, Exception e) {
    }

    @Override
    public void onDestroy() {
        // Stops GPS callbacks; pusher is still null if setup failed before it was made.
        getSystemService(LocationManager.class).removeUpdates(this);
        if (pusher != null) {
            pusher.disconnect();
        }
        super.onDestroy();
    }
}
