package com.rennovia.dinoonfire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.rennovia.sdk.PirayaActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app as a user does: AdvanceDino starts the SDKs, the activities it starts come up
 * (the CRM first-start screen, and the Piraya screen, which is returned).
 */
public class App {
    public static AdvanceDino game;
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    public static ActivityController<AdvanceDino> gameController;

    public static PirayaActivity open() throws Exception {
        Device.install();
        gameController = Robolectric.buildActivity(AdvanceDino.class).setup();
        game = gameController.get();
        return (PirayaActivity) runStartedActivities(game);
    }

    /** Plays as a new guest on the start screen; the game gets the result. */
    public static PirayaActivity signInAsGuest() throws Exception {
        PirayaActivity piraya = open();
        piraya.findViewById(com.rennovia.sdk.R.id.btnStartGuest).performClick();
        return finish(piraya);
    }

    /** Waits for the Piraya screen to finish, hands its result to the game and brings it back to the front. */
    public static PirayaActivity finish(PirayaActivity piraya) throws Exception {
        Device.waitFor(piraya::isFinishing);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent,
                shadowOf(piraya).getResultCode(), shadowOf(piraya).getResultIntent());
        gameController.pause().resume();
        return piraya;
    }

    /** Brings up every activity that the given one started; returns the PirayaActivity among them. */
    public static Activity runStartedActivities(Activity from) throws Exception {
        Activity piraya = null;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, next).setup();
            running.add(controller);
            if (controller.get() instanceof PirayaActivity) piraya = controller.get();
        }
        return piraya;
    }

    /** Takes the activities that finished through the rest of their lifecycle, as the system does. */
    public static void closeFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                running.remove(controller);
            }
        }
    }

    /** Title and message of the dialog shown last, after waiting for one; it is then dismissed. */
    public static String dialogMessage() throws Exception {
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }
}
