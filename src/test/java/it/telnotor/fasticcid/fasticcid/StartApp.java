/*
 * Launches the app under Robolectric with one simulated SIM, lets the main looper run for about
 * three seconds, then prints the visible text and bitmap sizes of the view tree and draws the
 * whole window into a PNG. start sets the permission and the subscription before setupActivity, so
 * the activity finds them as it starts. print walks the hierarchy depth first, skipping hidden
 * branches.
 */
package it.telnotor.fasticcid.fasticcid;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.telnotor.fasticcid.fasticcid.activity.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * Starts the app in its host, Robolectric, as Android starts it: FastIccid from the manifest, then
 * MainActivity, with READ_PHONE_STATE granted and a SIM in slot 0 (the system properties iccid and
 * carrier, if given). Prints what the screen shows, and saves it to target/screen.png. Not part of the tests:
 * the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartApp
{
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The system properties iccid and carrier replace the defaults when given; the SIM sits in
        // slot 0 with subscription id 1.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setIccId(System.getProperty("iccid", "8939 1234 5678 9012 345")).setCarrierName(System.getProperty("carrier", "Carrier")).buildSubscriptionInfo());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each of the 300 rounds advances the looper's clock by 10 ms and also sleeps 10 ms of
        // real time, so work on other threads can finish and post back before the screen is read.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The size comes from the laid-out decor view; Bitmap.createBitmap rejects a zero width or
        // height, so this relies on setupActivity having measured the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails if target/ does not
        // exist; PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView is tested before ViewGroup, so buttons and other TextView subclasses print
        // their text.
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap image = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            System.out.println("[image " + image.getWidth() + " x " + image.getHeight() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
