package com.garnolia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the device's part under Robolectric. Launches the manifest's
 * launcher activity, follows the activity that it starts, prints what that
 * screen shows, presses its button and prints the intent the app sends.
 * Not part of the test run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // the fetch runs on its own thread, which hands the result back to the main looper
        for (int i = 0; i < 200 && !activity.isFinishing() && ShadowAlertDialog.getLatestDialog() == null; ++i) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
            System.out.println("dialog: " + dialog.getTitle() + "\n" + dialog.getMessage());
            return;
        }
        activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        System.out.println("sent: " + shadowOf(activity).getNextStartedActivity().toUri(0));
    }

    /** Prints the texts of the view tree, and presses its button. */
    private void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof Button) view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
