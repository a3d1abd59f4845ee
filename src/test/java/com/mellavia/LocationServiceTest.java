/*
 * Robolectric tests that drive the module and LocationService through Host, which stands in for
 * the React Native host, the device and the orders server. They check four things: the start
 * conditions for the service, the nearby and arrived reports sent as the customer moves, the
 * signed Pusher authorization, and which stop requests end the service. Asynchronous server
 * answers are awaited by polling the service's private order field.
 */
package com.mellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import cc.ApiConfig;

import com.facebook.react.bridge.BridgeReactContext;
import com.google.maps.model.DistanceMatrixElement;
import com.google.maps.model.Duration;
import com.mellavia.helper.CustomPusherHttpAuth;
import com.mellavia.helper.MellaViaConstants;
import com.mellavia.model.Order;
import com.pusher.client.channel.PusherEvent;

import ec.PreferenceHelper;

import java.util.List;

import orders.OrdersServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    /**
     * The Robolectric application that holds the system shadows for services, permissions and
     * location.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startMellaViaServiceStartsAndBindsTheServiceOnceForAnOrder() throws Exception {
        MellaViaModule module = Host.module(new BridgeReactContext(app));
        module.startMellaViaService(Host.map(Host.LOCATION_DATA));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // deviceReady has not run yet, so location permission is missing and the module is
        // expected to start nothing.
        assertNull("no permission, no start", shadowOf(app).getNextStartedService());

        Host.deviceReady(app);
        module.startMellaViaService(Host.map(Host.LOCATION_DATA));
        // Delivers the queued start intent to the service instance that the helper has bound.
        LocationService service = Host.runService(app);
        assertEquals("7", service.getActivatedServiceOrderId());

        // Reporting LocationService as already running in the foreground should make another start
        // request for the same order do nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        running.foreground = true;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        module.startMellaViaService(Host.map(Host.LOCATION_DATA));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertNull(shadowOf(app).getNextStartedService());
        // That repeated request must also leave the running service alone.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServiceReportsNearbyAndArrivedAndStopsOnceTheOrderIsCompleted() throws Exception {
        // try-with-resources shuts the orders server down after the test.
        try (OrdersServer server = Host.serve(app)) {
            Host.deviceReady(app);
            Host.module(new BridgeReactContext(app)).startMellaViaService(Host.map(Host.LOCATION_DATA));
            LocationService service = Host.runService(app);
            assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
            assertEquals("7", service.getActivatedServiceOrderId());

            // 40.05 is about 5.6 km north of the store at 40.0, -74.0, far outside the 91.44 m
            // radius, so the enroute customer is timed. The distance result is then fed in
            // directly: 240 s is within 5 minutes.
            move(40.05, -74.0);
            DistanceMatrixElement fourMinutes = new DistanceMatrixElement();
            fourMinutes.duration = new Duration();
            fourMinutes.duration.inSeconds = 240;
            service.onDistanceEvaluationSuccess(fourMinutes);
            awaitHeldStatus(service, "nearby");

            // 40.0005 is about 56 m from the store, inside the radius, and the status is nearby,
            // so arrived is sent.
            move(40.0005, -74.0);
            awaitHeldStatus(service, "arrived");
            // The server keeps the customer_status last sent, so the sent position and distance
            // can be checked.
            JSONObject sent = server.orders.get("7").getJSONObject("customer_status");
            assertEquals(40.0005, sent.getDouble("lat"), 1e-9);
            assertTrue(sent.getDouble("distance") < 100 * 0.9144);

            JSONObject completed = new JSONObject(Host.ORDER).put("customer_status", new JSONObject().put("status", "completed"));
            // A completed customer in a channel event reaches setOrderData, which stops the
            // service.
            service.onEvent(new PusherEvent("order_update", "private-7", null, completed.toString()));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    /** The device's part: a GPS fix, an update interval after the last one. */
    private void move(double latitude, double longitude) {
        // Lets five seconds of looper time pass so the new fix is spaced by the 5000 ms interval.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The listener runs on the main looper, so it must be idled for onLocationChanged to run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitHeldStatus(LocationService service, String status) throws InterruptedException {
        // The status comes back from the server asynchronously, so the held order is polled every
        // 50 ms for up to about 10 s before the assertion.
        for (int i = 0; i < 200 && !status.equals(((Order) ReflectionHelpers.getField(service, "order")).getCustomerStatus().getStatus()); i++) {
            Thread.sleep(50);
        }
        assertEquals(status, ((Order) ReflectionHelpers.getField(service, "order")).getCustomerStatus().getStatus());
    }

    @Test
    public void customPusherHttpAuthAnswersTheServersSignatureForASignedRequest() throws Exception {
        try (OrdersServer server = Host.serve(app)) {
            CustomPusherHttpAuth auth = new CustomPusherHttpAuth(app, ApiConfig.getBaseUrl() + MellaViaConstants.PUSHER_AUTH);
            // With the stored user token the server signs the channel, and its auth value starts
            // with local-client:.
            String answer = auth.authorize("private-7", "123.456");
            assertTrue(answer, new JSONObject(answer).getString("auth").startsWith("local-client:"));
            // Without userData the server refuses the request, and authorize returns an empty
            // string.
            PreferenceHelper.getInstance(app).remove("userData");
            assertEquals("a refused request answers nothing", "", auth.authorize("private-7", "123.456"));
        }
    }

    @Test
    public void stopMellaViaServiceStopsTheServiceForItsOwnOrderOrWhenNoOrderIsActive() throws Exception {
        Host.deviceReady(app);
        MellaViaModule module = Host.module(new BridgeReactContext(app));
        module.startMellaViaService(Host.map(Host.LOCATION_DATA));
        LocationService service = Host.runService(app);

        // A stop request for another order id leaves the service running.
        module.stopMellaViaService(Host.map("{'hasActiveOrder':true,'punchh_order_id':'8'}"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The matching order id stops it.
        module.stopMellaViaService(Host.map("{'hasActiveOrder':true,'punchh_order_id':'7'}"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With hasActiveOrder false a stop is issued whatever the order id.
        module.stopMellaViaService(Host.map("{'hasActiveOrder':false}"));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
