/*
 * Starts, binds to and stops the foreground LocationService that tracks one pickup order at a
 * time. The singleton keeps the bound service instance and a bind flag, both filled in by
 * boundServiceConnection. It also keeps a main-thread handler that delays each start by 300 ms.
 * startLocationService restarts the service only when it tracks a different order.
 * stopForceMellaViaService cancels pending starts and stops unconditionally;
 * stopMellaViaServiceForOrder stops only for a matching order and falls back to a forced stop on
 * error.
 */
package com.mellavia.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import bc.PunchhApp;

import com.mellavia.LocationService;

import ec.PreferenceHelper;

import org.json.JSONObject;

public class LocationServiceHelper {
    private Context context;
    public final String TAG="PUNCHHPICKUPANDROID";

    private static LocationServiceHelper INSTANCE=null;
    /**
     * True from a successful bindService or connection until the next unbind or disconnect.
     */
    private boolean isServiceBind=false;
    public LocationService locationService;
    /**
     * Main-looper handler: delayed starts run on the main thread, and
     * removeCallbacksAndMessages(null) in stopForceMellaViaService cancels every pending start.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    public LocationServiceHelper(Context context){
        this.context=context;
    }
    /**
     * Double-checked creation keeps the first context passed in; contexts passed later are
     * ignored.
     */
    public static LocationServiceHelper getInstance(Context context){
        if (INSTANCE==null){
            synchronized (LocationServiceHelper.class){
                if (INSTANCE==null){
                    INSTANCE=new LocationServiceHelper(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Stops the service and unbinds; isServiceBind guards against unbinding a connection that
     * was never bound.
     */
    private void unbindActiveService(){
        try {
            if(locationService !=null){
                locationService.stopForeground(true);
                locationService.stopSelf();
            }
            if(boundServiceConnection!=null){
                if(isServiceBind){
                    context.unbindService(boundServiceConnection);
                    isServiceBind=false;
                    locationService=null;
                }
            }
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                Log.d(TAG, "Exception: " + e.getMessage());
            }
        }
    }

    private void startForegroundLocationService(JSONObject pickUpData){
        // The start is delayed by 300 ms on the main thread, letting a stop issued just before it
        // take effect first; a stop within that time cancels it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(pickUpData!=null && MellaViaUtility.getInstance(context).isPermissionGranted()
                        && MellaViaUtility.getInstance(context).isGPSEnabled()){
                    Intent serviceIntent = new Intent(context, LocationService.class);
                    serviceIntent.putExtra("locationData",pickUpData.toString());
                    context.startForegroundService(serviceIntent);
                    // bindService's return value sets the flag, so unbindActiveService can unbind
                    // even before onServiceConnected supplies the instance.
                    isServiceBind=context.bindService(serviceIntent, boundServiceConnection, Context.BIND_AUTO_CREATE);
                    // The pending-order marker is cleared only when a start actually goes ahead.
                    removeStoredOrderData();
                }

            }
        },300);

    }

    private ServiceConnection boundServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to LocationService's own binder type, so this connection only
            // works for that service.
            LocationService.LocationServiceBinder locationServiceBinder = (LocationService.LocationServiceBinder) binder;
            locationService = locationServiceBinder.getService();
            isServiceBind=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            locationService = null;
            isServiceBind=false;
        }
    };

    public LocationService getLocationService() {
        return locationService;
    }

    public boolean isLocationAvailable(){
        LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled needs API level 28.
        return lm.isLocationEnabled();
    }

    public void removeStoredOrderData(){
        PreferenceHelper.getInstance(PunchhApp.getInstance()).remove("ORDER_SERVICE_PENDING");
    }

    //Start Location Service
    public void startLocationService(JSONObject pickUpData,String orderID){
        try{
            // Example: running for order A and asked for B, or running with no bound instance,
            // means stop and restart; asked for A again, nothing happens.
            if(MellaViaUtility.getInstance(context).isLocationServiceRunning(LocationService.class)){
                if(locationService ==null || TextUtils.isEmpty(locationService.getActivatedServiceOrderId()) || !locationService.getActivatedServiceOrderId().equals(orderID))
                {
                    stopForceMellaViaService();
                    startForegroundLocationService(pickUpData);
                }
            }else{
                startForegroundLocationService(pickUpData);
            }
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
        }
    }


    public void stopForceMellaViaService(){
        try{
            Intent serviceIntent = new Intent(context, LocationService.class);
            handler.removeCallbacksAndMessages(null);
            unbindActiveService();
            context.stopService(serviceIntent);
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                e.printStackTrace();
            }
        }
    }

    public void stopMellaViaServiceForOrder(String orderID){
        try{
            // A null locationService throws here and falls to the catch, which force-stops
            // instead, so a missing binding always ends in a full stop.
            if(orderID.equals(locationService.getActivatedServiceOrderId())){
                Intent serviceIntent = new Intent(context, LocationService.class);
                unbindActiveService();
                context.stopService(serviceIntent);
            }
        }catch (Exception e){
            if(!PunchhApp.getInstance().isDebug()){
                Log.d(TAG, "Exception: " + e.getMessage());
            }
            this.stopForceMellaViaService();
        }
    }

}
