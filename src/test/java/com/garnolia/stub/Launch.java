/*
 * Runs splash once with no server started by the test and prints the outcome. It prints the dialog
 * title when splash starts nothing. Otherwise it builds the screen from splash's intent, prints
 * every text in its view tree and prints the intent its button sent.
 */
package com.garnolia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, against the stand-in: mvn -q test -Dtest=Launch (not in the test run). */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        splash splash = new AppTest().launch(null).get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // No started intent means splash stopped at its error dialog, so only the dialog's title
        // is printed.
        if (intent == null) {
            System.out.println("dialog: " + shadowOf((AlertDialog) splash.dialog).getTitle());
            return;
        }
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        System.out.println("sent: " + shadowOf(screen).getNextStartedActivity().toUri(0));
    }

    /** Prints the texts of the view tree, and presses its button. */
    private void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        // Button extends TextView, so a button's label is printed before it is clicked. That click
        // is what leaves an intent for the last line of start.
        if (view instanceof Button) view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
