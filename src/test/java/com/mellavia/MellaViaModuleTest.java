/*
 * Exercises MellaViaModule's bridge methods under Robolectric and collects callback and promise
 * answers in order, so each test can compare a whole sequence at once. The completion-time test
 * checks a timestamp ten minutes old against two thresholds. The location-settings test walks the
 * module through Play Services results, with and without an activity and a GPS provider. The
 * status test sends PUTs to the in-memory orders server under different stored credentials, then
 * to a bare server that answers an empty 200.
 */
package com.mellavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Base64;

import cc.ApiConfig;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Tasks;
import com.mellavia.helper.MellaViaConstants;

import ec.PreferenceHelper;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import orders.OrdersServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MellaViaModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BridgeReactContext context = new BridgeReactContext(app);
    private final List<Object> answers = new ArrayList<>();
    /**
     * Shared by every call in a test, so answers accumulate in the order the module settles the
     * promise.
     */
    private final Promise promise = Host.promise(answers::add);

    @Test
    public void hasCompletionTimeReachedWhenTheLastUpdateIsOlderThanTheThreshold() throws Exception {
        MellaViaModule module = Host.module(context);
        String tenMinutesAgo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date(new Date().getTime() - 600_000));
        // The update is 600,000 ms old, so the 60,000 ms threshold gives true and the 900,000 ms
        // threshold gives false.
        module.hasCompletionTimeReached(Host.map("{'updated_at':'" + tenMinutesAgo + "','threshold':60000}"), args -> answers.add(args[0]));
        module.hasCompletionTimeReached(Host.map("{'updated_at':'" + tenMinutesAgo + "','threshold':900000}"), args -> answers.add(args[0]));
        assertEquals(List.of(true, false), answers);
    }

    @Test
    public void promptForEnableLocationIfNeededSettlesThePromiseAsPlayServicesAnswers() throws Exception {
        MellaViaModule module = Host.module(context);
        // No activity has been resumed yet, so this first success answers ERR04, the first entry
        // expected below.
        module.promptForEnableLocationIfNeeded(promise);
        module.onComplete(Tasks.forResult(null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.promptForEnableLocationIfNeeded(promise);
        module.onComplete(Tasks.forResult(new LocationSettingsResponse(null)));

        PendingIntent dialog = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Status resolutionRequired = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, null, dialog);
        module.promptForEnableLocationIfNeeded(promise);
        module.onComplete(Tasks.forException(new ResolvableApiException(resolutionRequired)));
        // A resolvable failure must launch the resolution dialog for result with
        // REQUEST_CHECK_SETTINGS before the activity result below can settle the promise.
        assertEquals(MellaViaConstants.REQUEST_CHECK_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        context.onActivityResult(activity, 42, Activity.RESULT_OK, null);

        // From here the GPS provider reads as off, and it stays off for the last case too; with
        // GPS off and the dialog cancelled, the answer is ERR00.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        module.promptForEnableLocationIfNeeded(promise);
        module.onComplete(Tasks.forException(new ResolvableApiException(resolutionRequired)));
        context.onActivityResult(activity, 42, Activity.RESULT_CANCELED, null);

        module.promptForEnableLocationIfNeeded(promise);
        module.onComplete(Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE))));
        // One answer per case, in order: no activity, success, resolved and accepted, cancelled
        // with GPS off, settings change unavailable.
        assertEquals(List.of("ERR04", "enabled", "enabled", "ERR00", "ERR01"), answers);
    }

    @Test
    public void updateUserStatusSendsASignedPutWithTheStoredTokenAndResolvesWithTheOrder() throws Exception {
        try (OrdersServer server = Host.serve(app)) {
            MellaViaModule module = Host.module(context);
            context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
            // The server merges the PUT body into order 7 and returns the order, so the answer's
            // status echoes the one sent.
            assertEquals("arrived", new JSONObject((String) update(module, "arrived")).getJSONObject("customer_status").getString("status"));

            byte[] key = new byte[16];
            key[0] = 7;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] iv = new byte[12];
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(("{'auth_token':{'token':'" + Host.TOKEN + "'}}").getBytes(StandardCharsets.UTF_8));
            // Stored layout is a 12-byte slot the length of the GCM IV, followed by the ciphertext
            // with its 128-bit tag. The key goes in SECURE_RANDOM_ID and the blob in userData,
            // both Base64.
            byte[] stored = new byte[12 + sealed.length];
            System.arraycopy(sealed, 0, stored, 12, sealed.length);
            PreferenceHelper.getInstance(app).putString("SECURE_RANDOM_ID", Base64.encodeToString(key, Base64.DEFAULT));
            PreferenceHelper.getInstance(app).putString("userData", Base64.encodeToString(stored, Base64.DEFAULT));
            assertEquals("waiting", new JSONObject((String) update(module, "waiting")).getJSONObject("customer_status").getString("status"));

            // A plain-text userData carrying another token; the update must fail and leave the
            // server's order at the previous status.
            PreferenceHelper.getInstance(app).putString("userData", "{'auth_token':{'token':'someone-else'}}");
            assertTrue(update(module, "completed") instanceof Throwable);
            assertEquals("waiting", server.orders.get("7").getJSONObject("customer_status").getString("status"));
        }
        // Runs after the orders server has closed, so this bare server can bind the same base URL
        // host and port.
        try (MockWebServer server = new MockWebServer()) {
            HttpUrl base = HttpUrl.get(ApiConfig.getBaseUrl());
            server.enqueue(new MockResponse());
            server.start(InetAddress.getByName(base.host()), base.port());
            // The one queued response is a 200 with an empty body, which must reject rather than
            // resolve.
            assertTrue("200 with no body", update(Host.module(context), "arrived") instanceof Throwable);
        }
    }

    /**
     * Both resolution and rejection complete the future, so the result is either the order text or
     * a Throwable; if nothing arrives within 20 seconds, get throws TimeoutException.
     */
    private Object update(MellaViaModule module, String status) throws Exception {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        module.updateUserStatus(Host.map("{'customer_status':{'status':'" + status + "'}}"), "7",
                Host.promise(answer::complete));
        return answer.get(20, TimeUnit.SECONDS);
    }
}
