/*
 * Drives the app's first start on a 360x640 dp xhdpi screen. It sets up the device, builds
 * AdvanceDino and waits until the engine-call property records onFinishInit. It sets up every
 * activity the game started except PirayaActivity, whose intent it keeps, then waits for the
 * first-start registration request to reach the backend. It opens the kept intent, waits for the
 * guest button and writes the drawn window to a PNG.
 */
package com.rennovia.dinoonfire;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.rennovia.sdk.PirayaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens AdvanceDino under Robolectric the way a user opens the app,
 * with the backend stand-in server (started by StubServerListener), prints what happened and saves the screen it reaches as
 * target/start-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRun {

    @Test
    public void start() throws Exception {
        // Runs before the activity is built, so storage and permission grants are in place when
        // setup() runs onCreate.
        Device.install();
        AdvanceDino game = Robolectric.buildActivity(AdvanceDino.class).setup().get();
        Device.waitFor(() -> System.getProperty("cocos2djs.calls", "").contains("onFinishInit"));
        System.out.println("UniSDK init reached the engine: " + System.getProperty("cocos2djs.calls").trim());

        Intent next;
        Intent piraya = null;
        // Drains the game's started-activity queue in order; if PirayaActivity was started more
        // than once, only the last intent is kept.
        while ((next = shadowOf(game).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(PirayaActivity.class.getName())) {
                piraya = next;
            } else {
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
            }
        }
        Device.waitFor(() -> !Backend.received("/v2/app-instances-combined").isEmpty());
        System.out.println("CRM first-start registration sent: " + Backend.received("/v2/app-instances-combined").get(0).getString("path"));

        PirayaActivity start = Robolectric.buildActivity(PirayaActivity.class, piraya).setup().get();
        View screen = start.getWindow().getDecorView();
        // isShown needs the button and every ancestor visible, so polling covers a fragment that
        // is attached after setup returns.
        Device.waitFor(() -> screen.findViewById(com.rennovia.sdk.R.id.btnStartGuest).isShown());
        System.out.println("Piraya start screen shown: " + start.getSupportFragmentManager().getFragments());

        // The bitmap takes the decor view's laid-out size, and native graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved: target/start-screen.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
