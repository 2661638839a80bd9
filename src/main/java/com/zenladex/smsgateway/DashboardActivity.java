/*
 * Shows the phone's active SIM subscriptions as radio buttons and a list of past sends. onCreate
 * wires the views, builds the SIM buttons once and fills the history list, and onResume reloads
 * the history so entries written to "sms_history" while the screen was hidden appear. Picking a
 * SIM stores its subscription id under "selected_sim_id". Disconnect wipes every preference and
 * returns to MainActivity.
 */
package com.zenladex.smsgateway;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the SIM picker and send history, both kept in the "ZenlaDexPrefs" file that MainActivity
 * also uses.
 */
public class DashboardActivity extends AppCompatActivity {

    private RadioGroup radioGroupSims;
    private ListView lvSmsHistory;
    private Button btnLogout;
    private ImageView btnLogoutIcon;
    private SharedPreferences prefs;

    private ArrayAdapter<String> adapter;
    /**
     * Backing list of the adapter; loadSmsHistory changes it in place, so it must not be replaced
     * by a new list after the adapter is built.
     */
    private List<String> smsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        prefs = getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);

        radioGroupSims = findViewById(R.id.radioGroupSims);
        lvSmsHistory = findViewById(R.id.lvSmsHistory);
        btnLogout = findViewById(R.id.btnLogout);
        btnLogoutIcon = findViewById(R.id.btnLogoutIcon);

        // List Adapter Setup
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, smsList);
        lvSmsHistory.setAdapter(adapter);

        // The adapter has to exist before this point, because loadSmsHistory ends with
        // adapter.notifyDataSetChanged().
        loadSimCards();
        loadSmsHistory();

        // The listener is attached after loadSimCards, so the setChecked calls made while building
        // the buttons neither write "selected_sim_id" nor show a toast.
        radioGroupSims.setOnCheckedChangeListener((group, checkedId) -> {
            // checkedId is a subscription id, because loadSimCards gives each button that id as
            // its view id.
            prefs.edit().putInt("selected_sim_id", checkedId).apply();
            Toast.makeText(DashboardActivity.this, "SMS \u09aa\u09be\u09a0\u09be\u09a8\u09cb\u09b0 \u099c\u09a8\u09cd\u09af \u09b8\u09bf\u09ae \u09b8\u09bf\u09b2\u09c7\u0995\u09cd\u099f \u0995\u09b0\u09be \u09b9\u09af\u09bc\u09c7\u099b\u09c7", Toast.LENGTH_SHORT).show();
        });

        // ডিসকানেক্ট বা লগআউট বাটন লজিক (আইকন এবং বাটন উভয়ের জন্য)
        btnLogoutIcon.setOnClickListener(v -> disconnectApp());
        btnLogout.setOnClickListener(v -> disconnectApp());
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSmsHistory(); // স্ক্রিনে আসা মাত্র লেটেস্ট হিস্ট্রি লোড হবে
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 102 is the code loadSimCards uses; recreating reruns onCreate, which now finds the
        // permission and builds the SIM buttons. On denial nothing happens and the group stays
        // empty.
        if (requestCode == 102 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    // ফোনের সব সিম লোড করা
    private void loadSimCards() {
        // Without READ_PHONE_STATE no SIM buttons are added. The list is built only here, from
        // onCreate, not again on resume; a granted request recreates the activity.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 102);
            return;
        }

        SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // This list can be null as well as empty, so both cases fall through to the no-SIM toast.
        List<SubscriptionInfo> simInfoList = subscriptionManager.getActiveSubscriptionInfoList();

        if (simInfoList != null && !simInfoList.isEmpty()) {
            int savedSimId = prefs.getInt("selected_sim_id", -1);

            for (SubscriptionInfo info : simInfoList) {
                RadioButton rb = new RadioButton(this);
                // Using the subscription id as the view id lets the saved id and checkedId be
                // compared directly.
                rb.setId(info.getSubscriptionId());
                // The slot index counts from zero, so slot 0 is shown as "SIM 1".
                rb.setText("SIM " + (info.getSimSlotIndex() + 1) + " : " + info.getCarrierName());
                rb.setTextSize(16);
                rb.setPadding(0, 16, 0, 16);
                radioGroupSims.addView(rb);

                if (savedSimId == info.getSubscriptionId()) {
                    rb.setChecked(true);
                }
            }

            // The first SIM is checked only when nothing was saved, and this choice is not stored
            // because the listener is not attached yet. A saved id that matches no active SIM
            // leaves every button unchecked.
            if (savedSimId == -1 && radioGroupSims.getChildCount() > 0) {
                ((RadioButton) radioGroupSims.getChildAt(0)).setChecked(true);
            }
        } else {
            Toast.makeText(this, "\u0986\u09aa\u09a8\u09be\u09b0 \u09ab\u09cb\u09a8\u09c7 \u0995\u09cb\u09a8\u09cb \u09b8\u09bf\u09ae \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf!", Toast.LENGTH_LONG).show();
        }
    }

    // হিস্ট্রি লোড করা
    private void loadSmsHistory() {
        // Clearing first keeps repeated onResume calls from adding the same entries twice.
        smsList.clear();
        String historyJson = prefs.getString("sms_history", "[]");
        try {
            // Each element must have "phone" and "status". A bad entry throws, which stops the
            // loop and skips the reverse, so the rows read so far stay in stored order.
            JSONArray jsonArray = new JSONArray(historyJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                String msg = "Send To: " + obj.getString("phone") + "\nStatus: " + obj.getString("status");
                smsList.add(msg);
            }
            // For stored entries [a, b, c] the list shows c, b, a, so the last stored entry is at
            // the top.
            Collections.reverse(smsList); // নতুনগুলো উপরে দেখাবে
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after the try/catch, so the view refreshes even when parsing failed.
        adapter.notifyDataSetChanged();
    }

    // অ্যাপ ডিসকানেক্ট বা লগআউট করার লজিক
    private void disconnectApp() {
        // পুরো ডেটা ক্লিয়ার করে দেওয়া হচ্ছে
        prefs.edit().clear().apply();
        Toast.makeText(this, "App Disconnected Successfully", Toast.LENGTH_SHORT).show();

        // আবার MainActivity তে ফেরত পাঠানো হচ্ছে
        Intent intent = new Intent(DashboardActivity.this, MainActivity.class);
        // Clearing removed "is_connected", so MainActivity shows its connect form instead of
        // forwarding back here.
        startActivity(intent);
        // Finishing keeps Back from returning to a dashboard whose data was just wiped.
        finish();
    }
}
