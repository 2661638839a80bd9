/*
 * Connects the device to a gateway server and sends already-connected users straight to
 * DashboardActivity. When "is_connected" is not set, it shows the form and asks for the SMS,
 * phone-state and, where needed, notification permissions. Pressing Connect checks the fields,
 * gets a Firebase Messaging token, and POSTs the phone number, device token and FCM token as form
 * fields. Only a JSON reply with a true "status" stores the connected flag and phone and opens the
 * dashboard. Network callbacks arrive off the main thread and switch back with runOnUiThread
 * before touching views.
 */
package com.zenladex.smsgateway;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private EditText etPhone, etDeviceToken;
    private Button btnConnect;
    private TextView tvStatus;
    private SharedPreferences prefs;
    /**
     * Created only on the form path, so it stays null when onCreate forwards to the dashboard.
     */
    private OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ১. আগে চেক করি ইউজার আগে কানেক্ট করেছে কি না
        prefs = getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);
        boolean isConnected = prefs.getBoolean("is_connected", false);

        if (isConnected) {
            startActivity(new Intent(MainActivity.this, DashboardActivity.class));
            finish();
            // Returning before setContentView skips the layout, the view lookups and the
            // permission request for users who are already connected.
            return;
        }

        setContentView(R.layout.activity_main);

        etPhone = findViewById(R.id.etPhone);
        etDeviceToken = findViewById(R.id.etDeviceToken);
        btnConnect = findViewById(R.id.btnConnect);
        tvStatus = findViewById(R.id.tvStatus);

        client = new OkHttpClient();

        // ২. এন্ড্রয়েড পারমিশন নেওয়া
        requestPermissions();

        // The trimmed values are captured at click time, so edits made while a request is running
        // do not change what is sent.
        btnConnect.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();
            String deviceToken = etDeviceToken.getText().toString().trim();

            if (phone.isEmpty() || deviceToken.isEmpty()) {
                Toast.makeText(MainActivity.this, "\u09b8\u09ac \u09ab\u09bf\u09b2\u09cd\u09a1 \u09aa\u09c2\u09b0\u09a3 \u0995\u09b0\u09c1\u09a8", Toast.LENGTH_SHORT).show();
                return;
            }

            // Disabling the button blocks overlapping requests. The token-failure path and both
            // server callbacks enable it again.
            btnConnect.setEnabled(false);
            tvStatus.setText("Generating Secure Token...");
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));

            // ৩. ফায়ারবেস থেকে টোকেন আনা
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    tvStatus.setText("Network issue. Try again.");
                    btnConnect.setEnabled(true);
                    return;
                }

                String fcmToken = task.getResult();
                connectToServer(phone, deviceToken, fcmToken);
            });
        });
    }

    private void connectToServer(String phone, String deviceToken, String fcmToken) {
        // The endpoint comes from the JVM system property "zenladex.loginUrl", and the built-in
        // default is used when that property is not set.
        String apiUrl = System.getProperty("zenladex.loginUrl", "https://gateway.example/api/app/login");

        // ৪. সার্ভারে Form Data হিসেবে ডেটা পাঠানো (JSON নয়)
        RequestBody formBody = new FormBody.Builder()
                .add("phone", phone)
                .add("device_token", deviceToken)
                .add("fcm_token", fcmToken)
                .build();

        Request request = new Request.Builder().url(apiUrl).post(formBody).build();

        // enqueue returns at once; OkHttp runs the call and its callbacks on its own worker
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    btnConnect.setEnabled(true);
                    tvStatus.setText("Internet Connection Failed");
                    tvStatus.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.holo_red_dark));
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread, before switching threads. string()
                // consumes the body, so it can be read only once.
                final String res = response.body() != null ? response.body().string() : null;
                runOnUiThread(() -> {
                    btnConnect.setEnabled(true);
                    // A generic message is shown unless the HTTP status is 2xx and a body was
                    // read.
                    if (response.isSuccessful() && res != null) {
                        try {
                            JSONObject json = new JSONObject(res);
                            // A missing or non-boolean "status", or bad JSON, throws and lands in
                            // the catch. For example {"status":false,"msg":"x"} shows x in red.
                            if (json.getBoolean("status")) {
                                // সাকসেস! ডেটা সেভ করা
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("is_connected", true);
                                editor.putString("phone", phone);
                                // apply() saves in the background but updates the in-memory copy
                                // at once, so the next screen already sees "is_connected".
                                editor.apply();

                                Toast.makeText(MainActivity.this, "Connected!", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(MainActivity.this, DashboardActivity.class));
                                finish();
                            } else {
                                tvStatus.setText(json.getString("msg"));
                                tvStatus.setTextColor(ContextCompat.getColor(MainActivity.this, android.R.color.holo_red_dark));
                            }
                        } catch (Exception e) { tvStatus.setText("Data Error"); }
                    } else {
                        // Only the text changes here; the colour is left as it was.
                        tvStatus.setText("Server Offline/Error");
                    }
                });
            }
        });
    }

    /**
     * Requests only the permissions not yet granted, under code 101. This class does not override
     * onRequestPermissionsResult, so the answer is not acted on here.
     */
    private void requestPermissions() {
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.SEND_SMS);
        perms.add(Manifest.permission.READ_PHONE_STATE);
        // POST_NOTIFICATIONS is asked for only on Android 13 (TIRAMISU) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        List<String> neededPerms = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                neededPerms.add(p);
            }
        }
        // When everything is already granted, no dialog is shown.
        if (!neededPerms.isEmpty()) {
            ActivityCompat.requestPermissions(this, neededPerms.toArray(new String[0]), 101);
        }
    }
}
