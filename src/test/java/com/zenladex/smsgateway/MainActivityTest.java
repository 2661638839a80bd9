/*
 * Robolectric tests for MainActivity's connect screen: permission requests, form validation, and
 * the login POST. The login URL comes from the system property "zenladex.loginUrl". That property
 * is set to a MockWebServer address before each test and cleared afterwards, so every request in
 * these tests goes to queued mock responses. The connect() helper fills the form, clicks Connect
 * and waits on the main looper until the button is enabled again. The tests use that moment as the
 * sign that the request finished, then check the status text, the toast, the shared prefs and the
 * next activity.
 */
package com.zenladex.smsgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and its own
     * queue of responses. url() starts the server on first use.
     */
    private final MockWebServer server = new MockWebServer();
    private SharedPreferences prefs;

    @Before
    public void pointAtServer() {
        // System properties are shared across the whole JVM. This one is set before any activity
        // is built, and @After clears it so other test classes never see it.
        System.setProperty("zenladex.loginUrl", server.url("/api/app/login").toString());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() throws Exception {
        System.clearProperty("zenladex.loginUrl");
        server.shutdown();
    }

    @Test
    public void freshLaunchShowsConnectFormAndAsksOnlyForMissingPermissions() {
        // Only SEND_SMS is granted, and the request asks for exactly the other two, in this order.
        // This shows that permissions already granted are filtered out.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Phone number", ((TextView) activity.findViewById(R.id.etPhone)).getHint().toString());
        assertEquals("Device token", ((TextView) activity.findViewById(R.id.etDeviceToken)).getHint().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS);
        // Once everything is granted, no request is made at all, so getLastRequestedPermission
        // gives null.
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }

    @Test
    public void connectPostsTheFormWithFcmTokenStoresConnectionAndOpensDashboard() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":true,\"msg\":\"ok\"}"));
        MainActivity activity = connect("01711000000", "tok123");

        // The FirebaseMessaging stub keeps one token per run, so reading it here gives the same
        // value the activity sent. The body is form-encoded in the order phone, device_token,
        // fcm_token.
        String fcmToken = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals("phone=01711000000&device_token=tok123&fcm_token=" + fcmToken,
                server.takeRequest().getBody().readUtf8());
        assertTrue(prefs.getBoolean("is_connected", false));
        assertEquals("01711000000", prefs.getString("phone", null));
        assertEquals("Connected!", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Launched again, the connected user goes straight to the dashboard.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Because is_connected is now true in prefs, a relaunched MainActivity finishes during
        // setup and starts the dashboard.
        assertTrue(again.isFinishing());
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedConnectShowsWhyAndEnablesTheButtonAgain() throws Exception {
        // The three responses are used in order, one per loop pass. A status of false shows msg,
        // HTTP 500 gives "Server Offline/Error", and a body that is not JSON gives "Data Error".
        server.enqueue(new MockResponse().setBody("{\"status\":false,\"msg\":\"Wrong device token\"}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("<html>"));
        String[] expected = {"Wrong device token", "Server Offline/Error", "Data Error"};
        for (String status : expected) {
            MainActivity activity = connect("01711000000", "tok123");
            assertEquals(status, ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
            // Re-enabling the button is also what connect() waits for. If it stayed disabled,
            // connect() would wait the full 5 s and this assertion would fail.
            assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
            assertFalse(activity.isFinishing());
        }
        // With the server stopped the connection is refused, and the activity reports "Internet
        // Connection Failed".
        server.shutdown();
        MainActivity activity = connect("01711000000", "tok123");
        assertEquals("Internet Connection Failed", ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
        // None of the four failures marks the app as connected.
        assertFalse(prefs.getBoolean("is_connected", false));
    }

    @Test
    public void emptyFieldGivesToastAndSendsNothing() {
        // A device token made only of a space counts as empty, so the activity trims the input
        // before checking.
        connect("01711000000", " ");
        assertEquals("\u09b8\u09ac \u09ab\u09bf\u09b2\u09cd\u09a1 \u09aa\u09c2\u09b0\u09a3 \u0995\u09b0\u09c1\u09a8", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    /** Fills the form, taps Connect and waits until the button is enabled again. */
    private static MainActivity connect(String phone, String deviceToken) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.etPhone)).setText(phone);
        ((TextView) activity.findViewById(R.id.etDeviceToken)).setText(deviceToken);
        Button connect = activity.findViewById(R.id.btnConnect);
        connect.performClick();
        // At most 200 rounds of 25 ms, about 5 s. Idling runs the callback that the activity posts
        // from OkHttp's thread. If the button was never disabled, the loop exits at once.
        for (int i = 0; i < 200 && !connect.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Wraps the checked exception so that the tests calling this helper need not
                // declare it.
                throw new AssertionError(e);
            }
        }
        return activity;
    }
}
