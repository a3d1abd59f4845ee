/*
 * Drives the module the way a React Native host would: it builds the module from its package,
 * resumes a host activity, and starts the in-memory orders server inside try-with-resources so the
 * server shuts down afterwards. It then calls hasCompletionTimeReached, updateUserStatus,
 * startMellaViaService, stopMellaViaService and a push, in that order, and prints each answer.
 * Order 7 is used throughout, so the push at the end sees the status written into the server's
 * copy just before it.
 */
package com.mellavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.BridgeReactContext;
import com.mellavia.helper.MellaViaConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import orders.OrdersServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the module as a React Native host would and calls each bridge method, printing what it
 * answers; the server replacement runs at the base URL setting. Not a test: run it with
 * {@code mvn test -Dtest=MellaViaExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class MellaViaExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BridgeReactContext context = new BridgeReactContext(app);
        MellaViaModule module = (MellaViaModule) new MellaViaPackage().createNativeModules(context).get(0);
        // The activity is created and set up before onHostResume so the context has a current
        // activity for the calls below.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        Host.deviceReady(app);
        try (OrdersServer server = Host.serve(app)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            // Ages are in milliseconds. 600_000 makes the update ten minutes old, past the 60,000
            // ms threshold, and 0 makes it current. age / 1000 prints them as 600 s and 0 s.
            for (long age : new long[] {600_000, 0}) {
                String updatedAt = format.format(new Date(new Date().getTime() - age));
                module.hasCompletionTimeReached(Host.map("{'updated_at':'" + updatedAt + "','threshold':60000}"),
                        args -> System.out.println("hasCompletionTimeReached, updated " + age / 1000 + " s ago, threshold 60 s: " + args[0]));
            }

            CompletableFuture<Object> updated = new CompletableFuture<>();
            module.updateUserStatus(Host.map("{'customer_status':{'status':'waiting'}}"), "7", Host.promise(updated::complete));
            // Blocks up to 20 seconds for the promise; if nothing arrives, get throws
            // TimeoutException.
            System.out.println("updateUserStatus: " + updated.get(20, TimeUnit.SECONDS));

            module.startMellaViaService(Host.map(Host.LOCATION_DATA));
            LocationService service = Host.runService(app);
            System.out.println("startMellaViaService: the service tracks order " + service.getActivatedServiceOrderId());
            module.stopMellaViaService(Host.map("{'hasActiveOrder':true,'punchh_order_id':'7'}"));
            System.out.println("stopMellaViaService: the service stopped: " + shadowOf(service).isStoppedBySelf());

            server.orders.get("7").put("customer_status", new JSONObject().put("status", "enroute"));
            System.out.println("onMessageReceived, checkForPickupAction: the service started with "
                    + Host.push(app, "7").getStringExtra(MellaViaConstants.LOCATION_DATA));
            System.out.println("The server holds " + server.orders);
        }
    }
}
