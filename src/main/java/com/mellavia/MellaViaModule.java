/*
 * Exposes location and order-tracking calls to React Native JavaScript under the name MellaVia.
 * promptForEnableLocationIfNeeded stores its promise in a field and asks Play services to check
 * the location settings. onComplete then settles that promise, or, when a system dialog is needed,
 * onActivityResult settles it after the user answers; each path sets the field back to null once
 * it settles. startMellaViaService and stopMellaViaService hand order data to the
 * LocationServiceHelper singleton, which owns the tracking service. updateUserStatus sends a PUT
 * for the order and, on success, pushes the returned order into the running service.
 */
package com.mellavia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import bc.PunchhApp;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mellavia.helper.HttpServiceInteractor;
import com.mellavia.helper.LocationServiceHelper;
import com.mellavia.helper.MellaViaConstants;
import com.mellavia.helper.MellaViaUtility;
import com.mellavia.model.Order;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

@ReactModule(name = MellaViaModule.NAME)
public class MellaViaModule extends ReactContextBaseJavaModule implements ActivityEventListener, OnCompleteListener<LocationSettingsResponse> {
    public static final String NAME = "MellaVia";
    private final ReactApplicationContext reactContext;
    public final String TAG="PUNCHHPICKUPANDROID";
    /**
     * Pending promise of the location-settings flow, shared by promptForEnableLocationIfNeeded,
     * onComplete and onActivityResult. It is set to null after it settles, so it is resolved or
     * rejected at most once; a new prompt call replaces whatever promise was stored.
     */
    private Promise promise;

    public MellaViaModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext=reactContext;
        // Registering here is what routes the settings dialog result (REQUEST_CHECK_SETTINGS) back to
        // onActivityResult.
        this.reactContext.addActivityEventListener(this);
    }

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

    //Check Barcode completeion time reached
    @ReactMethod
    public void hasCompletionTimeReached(ReadableMap orderData, Callback callback) {
        // Starts false so that the exception path still answers the callback, with false.
        boolean hasReached=false;
        try {
            long expireTime = MellaViaUtility.getInstance(reactContext).getDiffBetweenStatusUpdate(orderData.getString("updated_at"));
            // A difference of zero always counts as not reached. Example: a difference of 600 with
            // threshold 300 gives true; 300 with threshold 300 gives false, because the comparison
            // is strict.
            if(expireTime!=0 && (expireTime>orderData.getInt("threshold"))){
                hasReached=true;
            }
            callback.invoke(hasReached);
        } catch (Exception e) {
            if(!PunchhApp.getInstance().isDebug()){
                Log.d(TAG, "Exception: " + e.getMessage());
            }
            // A missing field answers "not reached"; an unreadable date already gives 0 above.
            callback.invoke(hasReached);
        }
    }

    //Action on ResultActivity User didn't Selects the Option
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only the settings request code is handled, and only while a promise is pending; other
        // activity results pass through untouched.
        if (requestCode == MellaViaConstants.REQUEST_CHECK_SETTINGS && promise != null) {
            // GPS being on is also accepted, so a dialog that is dismissed after location was
            // enabled elsewhere still resolves.
            if (resultCode == Activity.RESULT_OK || MellaViaUtility.getInstance(reactContext).isGPSEnabled()) {
                promise.resolve("enabled");
            }else {
                promise.reject("ERR00", "denied");
            }
            promise=null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
        // getResult(ApiException.class) rethrows a failed check as ApiException, so reaching the
        // next line means the current settings already satisfy the request.
        try {
            task.getResult(ApiException.class);
            if (promise != null) {
                promise.resolve("enabled");
            }
            promise=null;
        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                // The user can fix the settings, so the dialog is shown and the promise stays
                // pending until onActivityResult settles it.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        resolvable.startResolutionForResult(
                                this.getCurrentActivity(),
                                MellaViaConstants.REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException e) {
                        if (promise != null) {
                            promise.reject("ERR02", "Failed to show dialog", e);
                        }
                        promise=null;
                    } catch (ClassCastException e) {
                        if (promise != null) {
                            promise.reject("ERR03", "Internal error", e);
                        }
                        promise=null;
                    }
                    break;
                // The settings cannot be changed from here, so no dialog is offered and the
                // promise is rejected at once.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    if (promise != null) {
                        promise.reject("ERR01", "Settings change unavailable");
                    }
                    promise=null;
                    break;
                // Any other status code rejects with the exception attached.
                default:
                    if (promise != null) {
                        promise.reject("ERR05", "Location settings check failed", exception);
                    }
                    promise=null;
                    break;
            }
        }
    }

    //Check Location is Enabled or Not
    @ReactMethod
    public void promptForEnableLocationIfNeeded(Promise callbackPromise) {
        // you need to have a current activity in order to show the dialog.
        if (this.getCurrentActivity() == null) {
            // A null promise has nothing to report to, so it is skipped before returning.
            if (callbackPromise != null) {
                callbackPromise.reject("ERR04", "No current activity");
            }
            return;
        }
        if (callbackPromise != null) {
            this.promise=callbackPromise;
            // The callback is non null, which means the caller wants the result of the resolution.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            SettingsClient client = LocationServices.getSettingsClient(this.getCurrentActivity());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            // The module is its own listener, so the check result arrives in onComplete on the
            // main thread.
            task.addOnCompleteListener(this);
        }
    }


    @ReactMethod
    public void startMellaViaService(ReadableMap orderData) {
        try {
           // The order id comes from the nested orderData map. A missing key throws and is caught
           // below, so no service is started.
           String orderID = orderData.getMap("orderData").getString("punchh_order_id");
            // The map's string form is parsed as JSON, and its NativeMap object is taken as the
            // payload the service receives.
            JSONObject orderDataNewObj = new JSONObject(orderData.toString()).getJSONObject("NativeMap");
            LocationServiceHelper.getInstance(reactContext).startLocationService(orderDataNewObj, orderID);
        } catch (Exception e) {
            if(PunchhApp.getInstance().isDebug()){
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    @ReactMethod
    public void stopMellaViaService(ReadableMap orderData) {
        // This is read before the try, so a missing hasActiveOrder key is not caught here and
        // fails the bridge call.
        boolean hasActiveOrder=orderData.getBoolean("hasActiveOrder");
        try {
            // With an active order, tracking stops only if the service tracks this same id.
            // Otherwise the service is stopped whatever order it tracks.
            if(hasActiveOrder){
                String orderID=orderData.getString("punchh_order_id");
                LocationServiceHelper.getInstance(reactContext).stopMellaViaServiceForOrder(orderID);
            }else {
                LocationServiceHelper.getInstance(reactContext).stopForceMellaViaService();
            }
        } catch (Exception e) {
            if(!PunchhApp.getInstance().isDebug()){
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    @ReactMethod
    public void updateUserStatus(ReadableMap orderData, String orderID, Promise promise) {
        try {
            // Same conversion as in startMellaViaService; a parse failure lands in the catch and
            // rejects the promise.
            JSONObject orderDataNewObj = new JSONObject(orderData.toString()).getJSONObject("NativeMap");
            // getCurrentActivity is null when no activity is attached; the resulting exception is
            // caught below and also rejects.
            this.reactContext.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code to run on the UI thread
                    HttpServiceInteractor httpServiceInteractor = new HttpServiceInteractor(reactContext);
                    // The URL is the base URL plus /api/mobile/orders/ and the id, e.g. id 42
                    // gives <base>/api/mobile/orders/42. The request is enqueued, so the callbacks
                    // below run off the UI thread.
                    httpServiceInteractor.putJSONObjectRequest(cc.ApiConfig.getBaseUrl() + "/" + "api/mobile/orders/" + orderID, orderDataNewObj, new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            promise.reject(new Throwable("Not Update"));
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only a successful 200 or 201 with a body can resolve; every other
                            // response rejects with the same message.
                            if (response.isSuccessful() && response.body()!=null && (response.code() == 200 || response.code() == 201)) {
                                String orderData = response.body().string();
                                // An empty body rejects, as no order comes back, but it is still
                                // parsed and logged.
                                if(!TextUtils.isEmpty(orderData)){
                                    promise.resolve(orderData);
                                } else {
                                    promise.reject(new Throwable("Not Update"));
                                }
                                // The returned JSON becomes an Order and is given to the bound
                                // service, if there is one, so that tracking follows the updated
                                // status.
                                Order order = MellaViaUtility.getInstance(reactContext).getOrderObject(orderData);
                                if (LocationServiceHelper.getInstance(reactContext).getLocationService() != null)
                                    LocationServiceHelper.getInstance(reactContext).getLocationService().setOrderData(order);
                                MellaViaUtility.getInstance(reactContext).logFirebaseEvent(order,false);
                            } else {
                                promise.reject(new Throwable("Not Update"));
                            }
                            // Closes the body for both outcomes, which releases the connection.
                            response.body().close();
                        }
                    });
                }
            });


        } catch (Exception e) {
            if (!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
            promise.reject(new Throwable("Not Update"));
        }
    }

}
