/*
 * The launcher intent is resolved from the package manager and handed to start(), which builds the
 * activity its component names through the full Robolectric lifecycle and prints its view tree. An
 * activity that finishes during setup, such as one that forwards elsewhere, is returned without
 * being printed. When a phone property is given, launch() fills the form, clicks Connect and pumps
 * the main looper until the answer arrives. It then prints either the activity that was started
 * next or the same screen again.
 */
package com.zenladex.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: launches the app as Android's launcher would, with Robolectric as its
 * host, and prints the screen it shows. Given -Dphone and -Ddevice.token, it types them into the
 * connect form, taps Connect, and prints the screen that the answer leads to.
 * Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(intent);
        String phone = System.getProperty("phone");
        if (phone != null) {
            ((TextView) activity.findViewById(R.id.etPhone)).setText(phone);
            ((TextView) activity.findViewById(R.id.etDeviceToken)).setText(System.getProperty("device.token", ""));
            TextView status = activity.findViewById(R.id.tvStatus);
            activity.findViewById(R.id.btnConnect).performClick();
            // The answer comes back on OkHttp's thread and is posted to the main looper.
            for (int i = 0; i < 200 && !activity.isFinishing() && status.getText().toString().startsWith("Generating"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            // A finishing activity has started its successor. start() builds that one and prints
            // it.
            if (activity.isFinishing()) {
                start(shadowOf(activity).getNextStartedActivity());
            } else {
                show(activity);
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name. asSubclass throws ClassCastException
        // if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // An activity that finishes during setup only forwards to another, so it has no screen
        // worth printing.
        if (!activity.isFinishing()) {
            show(activity);
        }
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        // The print starts from android.R.id.content, the frame that holds the app's layout, so
        // the window decor is left out.
        print(activity.findViewById(android.R.id.content), "");
    }

    /**
     * Walks the tree depth first, adding two spaces per level and printing one line per view, for
     * example: EditText #etPhone text="" hint="Phone number".
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // The entry name is the bare resource name, such as etPhone, without the package or
            // type.
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        // Buttons and EditTexts are TextViews too, so they take this branch, and their content
        // description is never printed.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" text=\"").append(text.getText()).append('"');
            if (text.getHint() != null) {
                line.append(" hint=\"").append(text.getHint()).append('"');
            }
        } else if (view.getContentDescription() != null) {
            line.append(" label=\"").append(view.getContentDescription()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
