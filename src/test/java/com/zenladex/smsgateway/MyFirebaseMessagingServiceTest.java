/*
 * Robolectric tests for the app's push service, which turns a push carrying "number" and "message"
 * into an SMS and a history entry. deliver() finds the service class by querying the package
 * manager for what the app registers for MESSAGING_EVENT, so the tests never name it. It then
 * starts that service with the push intent, and the FirebaseMessagingService stub hands the extras
 * to the app as a RemoteMessage. The checks read the shadow SmsManager for each subscription, the
 * "sms_history" JSON in prefs, and the dashboard that renders it.
 */
package com.zenladex.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void pushIsSentThroughTheSavedSimAndShownInTheHistory() throws Exception {
        // A saved SIM of 9 makes the service use the manager for subscription 9. The assertNull
        // below proves that the default manager sent nothing.
        prefs.edit().putInt("selected_sim_id", 9).apply();
        deliver(push("01711000000", "Your code is 1234"));

        TextMultipartParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(9)).getLastSentMultipartTextMessageParams();
        assertEquals("01711000000", sent.getDestinationAddress());
        // The message may be split into parts, so the parts are joined before comparing them with
        // the text.
        assertEquals("Your code is 1234", String.join("", sent.getParts()));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        ListAdapter history = ((ListView) Robolectric.buildActivity(DashboardActivity.class).setup().get()
                .findViewById(R.id.lvSmsHistory)).getAdapter();
        // The dashboard shows this entry first, using the service's success status text.
        assertEquals("Send To: 01711000000\nStatus: Sent Successfully ✅", history.getItem(0));
    }

    @Test
    public void withNoSavedSimTheDefaultSendsALongTextInParts() throws Exception {
        // The phone's SMS service tells the default manager which subscription it stands for.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                // Subscription 1 is the id the default manager reports for itself.
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        // 200 characters exceed the 160 that one GSM 7-bit SMS can carry, so the text must be
        // split and the assertion below expects more than one part.
        String text = "x".repeat(200);
        deliver(push("01811000000", text));

        TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("01811000000", sent.getDestinationAddress());
        assertTrue(sent.getParts().size() > 1);
        assertEquals(text, String.join("", sent.getParts()));
        // A first send creates the history as a one-element JSON array holding phone and status.
        assertEquals("[{\"phone\":\"01811000000\",\"status\":\"Sent Successfully ✅\"}]", prefs.getString("sms_history", null));
    }

    @Test
    public void pushWithoutNumberOrMessageIsIgnored() throws Exception {
        // A null extra is not a String, so the RemoteMessage stub leaves that key out of the data.
        // All three pushes therefore lack a number or a message: nothing is sent and no history
        // key is created.
        deliver(push("01711000000", null));
        deliver(push(null, "Your code is 1234"));
        deliver(push("", "Your code is 1234"));

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertFalse(prefs.contains("sms_history"));
    }

    @Test
    public void newTokenIsLogged() throws Exception {
        // In the stub, NEW_TOKEN intents go to onNewToken with the "token" extra, and the service
        // logs that token under the tag FCM_TOKEN.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "abc"));
        assertEquals("Refreshed token: abc", ShadowLog.getLogsForTag("FCM_TOKEN").get(0).msg);
    }

    private static Intent push(String number, String message) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("number", number).putExtra("message", message);
    }

    /** Starts the service registered for MESSAGING_EVENT with the intent, as the host delivers it. */
    private void deliver(Intent intent) throws ClassNotFoundException {
        // setPackage limits the query to this app's own services. get(0) throws if the manifest
        // registers none.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo registered = app.getPackageManager().queryIntentServices(event, 0).get(0);
        Class<? extends Service> type = Class.forName(registered.serviceInfo.name).asSubclass(Service.class);
        // The push intent is the one the service is built with, so startCommand(0, 1) passes it to
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
