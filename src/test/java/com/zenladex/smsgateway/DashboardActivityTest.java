/*
 * Robolectric tests that drive DashboardActivity through its real lifecycle with
 * buildActivity().setup() and check what it reads from and writes to the shared preferences file
 * "ZenlaDexPrefs". The SIM list depends on two inputs that each test sets up before building the
 * activity: the READ_PHONE_STATE permission and the subscriptions held by the shadow
 * SubscriptionManager. The saved SIM lives under "selected_sim_id", the history under
 * "sms_history" as a JSON array, and the connection under "is_connected" and "phone". Each test
 * reads these keys back to see what the activity changed.
 */
package com.zenladex.smsgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Both are set in setUp, before each test. prefs is the same file the activity uses, so a test
     * can seed keys before setup() and then read back what the activity wrote.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void simsAreListedWithSavedOrFirstCheckedAndPickingOneSavesIt() {
        // The permission is granted before the activity is built, so setup() lists the SIMs at
        // once instead of asking for it. The second test covers the case where it must ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // There are two subscriptions, with ids 7 and 9 in slots 0 and 1. The labels asserted
        // below are "SIM " plus the slot + 1, then the carrier name, so slot 0 becomes "SIM 1 :
        // GP".
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("GP").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(1).setCarrierName("Robi").buildSubscriptionInfo());

        RadioGroup sims = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.radioGroupSims);
        assertEquals("SIM 1 : GP", ((RadioButton) sims.getChildAt(0)).getText().toString());
        assertEquals("SIM 2 : Robi", ((RadioButton) sims.getChildAt(1)).getText().toString());
        // The checked id equals the subscription id, so each radio button's id is its subscription
        // id. With nothing saved the first SIM, 7, is checked, and the next line shows that this
        // default is not written to prefs.
        assertEquals(7, sims.getCheckedRadioButtonId());
        assertFalse(prefs.contains("selected_sim_id"));

        // Only a real pick saves a choice: clicking slot 1 stores 9 and shows the confirmation
        // toast asserted below.
        sims.getChildAt(1).performClick();
        assertEquals(9, prefs.getInt("selected_sim_id", -1));
        assertEquals("SMS \u09aa\u09be\u09a0\u09be\u09a8\u09cb\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09bf\u09ae \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7",
                ShadowToast.getTextOfLatestToast());

        // A fresh activity reads the saved 9 back and checks that button instead of the first one.
        sims = Robolectric.buildActivity(DashboardActivity.class).setup().get().findViewById(R.id.radioGroupSims);
        assertEquals(9, sims.getCheckedRadioButtonId());
    }

    @Test
    public void withoutPermissionItAsksAndListsSimsOnceGrantedAndWithNoSimItSaysSo() {
        // No permission is granted here, so setup() requests READ_PHONE_STATE with code 102 and
        // leaves the group empty.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(0, ((RadioGroup) activity.findViewById(R.id.radioGroupSims)).getChildCount());

        // The subscriptions are set and the permission granted before the result callback runs.
        // Since the activity lists the SIMs while handling the result, both must already be in
        // place.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("GP").buildSubscriptionInfo());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs any work the activity posted to the main looper while handling the result, before
        // the assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
        RadioGroup sims = controller.get().findViewById(R.id.radioGroupSims);
        assertEquals(7, sims.getCheckedRadioButtonId());
        assertFalse(prefs.contains("selected_sim_id"));

        // The permission is still granted, but the subscription list is now empty: the new
        // activity adds no buttons and shows the no-SIM toast.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(0, ((RadioGroup) activity.findViewById(R.id.radioGroupSims)).getChildCount());
        assertEquals("\u0986\u09aa\u09a8\u09be\u09b0 \u09ab\u09cb\u09a8\u09c7 \u0995\u09cb\u09a8\u09cb \u09b8\u09bf\u09ae \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsNewestFirstAndRefreshesOnResume() {
        // The JSON is stored oldest first, so the adapter reverses it: item 0 is the last entry,
        // 018.
        prefs.edit().putString("sms_history", "[{\"phone\":\"017\",\"status\":\"Sent\"},{\"phone\":\"018\",\"status\":\"Failed\"}]").apply();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The same adapter reference is checked after pause/resume. The test therefore requires
        // onResume to refresh this adapter's data in place; setting a new adapter would leave the
        // count here at 2.
        ListAdapter history = ((ListView) controller.get().findViewById(R.id.lvSmsHistory)).getAdapter();
        assertEquals(2, history.getCount());
        // Each item is "Send To: " plus the phone, a newline, then "Status: " plus the status.
        assertEquals("Send To: 018\nStatus: Failed", history.getItem(0));
        assertEquals("Send To: 017\nStatus: Sent", history.getItem(1));

        prefs.edit().putString("sms_history", "[{\"phone\":\"017\",\"status\":\"Sent\"},{\"phone\":\"018\",\"status\":\"Failed\"},"
                + "{\"phone\":\"019\",\"status\":\"Sent\"}]").apply();
        controller.pause().resume();
        assertEquals(3, history.getCount());
        assertEquals("Send To: 019\nStatus: Sent", history.getItem(0));
    }

    @Test
    public void buttonAndIconEachDisconnect() {
        // The loop runs once per view, and each pass seeds prefs again because the previous click
        // emptied them.
        for (int id : new int[]{R.id.btnLogout, R.id.btnLogoutIcon}) {
            prefs.edit().putBoolean("is_connected", true).putString("phone", "017").apply();
            DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            activity.findViewById(id).performClick();

            // Disconnect clears every key in the file, not just is_connected and phone.
            assertTrue(prefs.getAll().isEmpty());
            assertEquals("App Disconnected Successfully", ShadowToast.getTextOfLatestToast());
            // The click both starts MainActivity and finishes the dashboard, so Back cannot return
            // to it.
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }
}
