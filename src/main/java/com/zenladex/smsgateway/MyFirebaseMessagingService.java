package com.zenladex.smsgateway;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "SMS_GATEWAY";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (!remoteMessage.getData().isEmpty()) {
            Map<String, String> data = remoteMessage.getData();
            String number = data.get("number");
            String message = data.get("message");

            if (number != null && !number.isEmpty() && message != null && !message.isEmpty()) {
                sendLocalSMS(number, message);
            }
        }
    }

    private void sendLocalSMS(String phoneNo, String msg) {
        String status = "Sent Successfully ✅";
        try {
            SharedPreferences prefs = getSharedPreferences("ZenlaDexPrefs", MODE_PRIVATE);
            int savedSimId = prefs.getInt("selected_sim_id", -1);

            SmsManager smsManager;
            if (savedSimId != -1) {
                smsManager = SmsManager.getSmsManagerForSubscriptionId(savedSimId);
            } else {
                smsManager = SmsManager.getDefault();
            }

            ArrayList<String> parts = smsManager.divideMessage(msg);
            smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);
            Log.d(TAG, "SMS Sent Successfully to " + phoneNo);
        } catch (Exception ex) {
            status = "Failed ❌";
            Log.e(TAG, "Failed to send SMS: " + ex.getMessage());
        }

        saveSmsHistory(phoneNo, status);
    }

    private void saveSmsHistory(String phone, String status) {
        SharedPreferences prefs = getSharedPreferences("ZenlaDexPrefs", Context.MODE_PRIVATE);
        String historyJson = prefs.getString("sms_history", "[]");
        try {
            JSONArray jsonArray = new JSONArray(historyJson);
            JSONObject newObj = new JSONObject();
            newObj.put("phone", phone);
            newObj.put("status", status);
            jsonArray.put(newObj);
            prefs.edit().putString("sms_history", jsonArray.toString()).apply();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCM_TOKEN", "Refreshed token: " + token);
    }
}
