/*
 * Drives MainActivity through Robolectric's activity controller against simulated subscriptions,
 * telephony, clipboard and permissions, then reads back what its views, clipboard, started
 * intents, dialogs and log show. launch sets the permission and SIMs before setup and blocks until
 * every QR card is either absent or done loading, using waitFor to pump the main looper between
 * real sleeps. The controller field keeps the launched activity so the permission and footer tests
 * can pause and resume it. QR images are decoded with ZXing and compared with the expected digits.
 */
package it.telnotor.fasticcid.fasticcid.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import footer.FooterServer;
import it.telnotor.myiccid.R;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;

/**
 * Each job of MainActivity, launched as Android launches it, with Robolectric's telephony,
 * clipboard and permissions standing for the phone's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class MainActivityTest
{
    /**
     * ICCID_1 is the single-SIM test's spaced, F-terminated input with spaces and the F removed,
     * so that test shows both are dropped from the display and the QR code.
     */
    private static final String ICCID_1 = "8939123456789012345";
    private static final String ICCID_2 = "8939000000000000022";

    /**
     * JUnit makes a new instance for each test, so each test reads the application Robolectric set
     * up for it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch; denyAndPressOk and the footer test pause and resume through it, so they
     * must call launch first.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The id is slot + 1, so slot 0 gets id 1 and slot 1 gets id 2, keeping ids distinct across
     * the two SIMs.
     */
    private static SubscriptionInfo sim(int slot, String iccid, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).setIccId(iccid).setCarrierName(carrier).buildSubscriptionInfo();
    }

    /** Runs the main looper until the condition holds: the app's tasks and requests run on threads of their own. */
    private static void waitFor(BooleanSupplier condition) {
        // At most 1000 rounds, each advancing 10 ms of looper time and sleeping 10 ms, so a
        // condition that never holds fails after roughly ten seconds or more.
        for (int i = 0; i < 1000; i++) {
            // Idling before the first check lets a condition already met after the posted tasks
            // return without any sleep.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapping the interrupt in an AssertionError spares every caller from declaring
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        // fail throws, so reaching this line ends the test.
        fail("timed out");
    }

    /** Launches MainActivity with READ_PHONE_STATE granted and these SIMs, and waits for its QR codes. */
    private MainActivity launch(SubscriptionInfo... sims) {
        // Granting before setup matters: without it the activity asks for the permission at launch
        // and shows no SIM card.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Each card counts as settled when its QR container is gone or its progress spinner is
        // gone; both must settle, so a launch with fewer than two SIMs depends on the second
        // container being hidden.
        waitFor(() -> (visibility(activity, R.id.img_qr_code1_container) == View.GONE || visibility(activity, R.id.progress_qr_code1) == View.GONE)
                && (visibility(activity, R.id.img_qr_code2_container) == View.GONE || visibility(activity, R.id.progress_qr_code2) == View.GONE));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Reads the QR code shown in the image view back with ZXing. */
    private static String readQrCode(MainActivity activity, int id) throws Exception {
        // The cast assumes a BitmapDrawable; any other drawable throws ClassCastException and
        // fails the test.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // getPixels copies ARGB values row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws when no QR code is found, which fails the test through the throws clause.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void oneSimShowsItsDigitsCarrierAndQrCode() throws Exception {
        // The spaced, F-suffixed ICCID checks that the shown text and the QR content are ICCID_1,
        // with the spaces and the F removed.
        MainActivity activity = launch(sim(0, "8939 1234 5678 9012 345F", "Carrier A"));

        assertEquals("ICCID: " + ICCID_1, text(activity, R.id.main_sim_iccid));
        assertEquals("Operator: Carrier A", text(activity, R.id.main_sim_company));
        assertEquals(ICCID_1, readQrCode(activity, R.id.img_qr_code1));
        assertEquals(View.GONE, visibility(activity, R.id.progress_qr_code1));
        // With a single subscription the second card stays hidden.
        assertEquals(View.GONE, visibility(activity, R.id.dual_sim));
    }

    @Test
    public void twoSimsShowSlotOneOnTheSecondCard() throws Exception {
        // Slot 0 fills the main card and slot 1 the dual card, each with its own QR code.
        MainActivity activity = launch(sim(0, ICCID_1, "Carrier A"), sim(1, ICCID_2, "Carrier B"));

        assertEquals("SIM 1", text(activity, R.id.main_sim_name));
        assertEquals("ICCID: " + ICCID_1, text(activity, R.id.main_sim_iccid));
        assertEquals("ICCID: " + ICCID_2, text(activity, R.id.dual_sim_iccid));
        assertEquals("Operator: Carrier B", text(activity, R.id.dual_sim_company));
        assertEquals(ICCID_2, readQrCode(activity, R.id.img_qr_code2));
    }

    @Test
    public void anIccidThatFailsTheChecksFallsBackToTheTelephonyManager() {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The subscription's ICCID "1234" fails the checks, so the screen is expected to show this
        // serial and operator name instead.
        shadowOf(telephony).setSimSerialNumber("89390000000000000099");
        shadowOf(telephony).setNetworkOperatorName("Carrier T");
        MainActivity activity = launch(sim(0, "1234", "Carrier A"));

        assertEquals("ICCID: 89390000000000000099", text(activity, R.id.main_sim_iccid));
        assertEquals("Operator: Carrier T", text(activity, R.id.main_sim_company));
        // The fallback ICCID gets no QR container.
        assertEquals(View.GONE, visibility(activity, R.id.img_qr_code1_container));
    }

    @Test
    public void noSimShowsTheUnavailableTextAndNoCard() {
        // No SIMs: the subscription list is set to an empty array.
        MainActivity activity = launch();

        assertEquals(View.VISIBLE, visibility(activity, R.id.simUnavailable));
        assertEquals(View.GONE, visibility(activity, R.id.main_sim));
        assertEquals(View.GONE, visibility(activity, R.id.dual_sim));
    }

    @Test
    public void copyPutsEachCardsIccidOnTheClipboardAndTracksIt() {
        MainActivity activity = launch(sim(0, ICCID_1, "Carrier A"), sim(1, ICCID_2, "Carrier B"));
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);

        activity.findViewById(R.id.copyIccid_main_sim).performClick();
        // The clip text is expected with a single leading space before the digits.
        assertEquals(" " + ICCID_1, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("ICCID copied", ShadowToast.getTextOfLatestToast());
        // The Tracker logs hit.toString() under the tag Tracker, and EventBuilder's LinkedHashMap
        // keeps insertion order, so category then action yields exactly this string; the test
        // waits for it rather than checking once.
        waitFor(() -> ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.equals("{category=Action, action=Copy}")));

        activity.findViewById(R.id.copyIccid_dual_sim).performClick();
        // The second copy replaces the primary clip, so only ICCID_2 is on it now.
        assertEquals(" " + ICCID_2, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareOffersEachCardsIccidAsPlainText() {
        MainActivity activity = launch(sim(0, ICCID_1, "Carrier A"), sim(1, ICCID_2, "Carrier B"));

        activity.findViewById(R.id.shareIccid_main_sim).performClick();
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(" " + ICCID_1, send.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.shareIccid_dual_sim).performClick();
        // getNextStartedActivity removes the intent it returns, so this call yields the second
        // share.
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(" " + ICCID_2, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void asksForThePhoneStateAtLaunchAndLoadsTheSimsOnceGranted() {
        // Unlike launch, no permission is granted here, so the activity has to ask.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sim(0, ICCID_1, "Carrier A"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        assertEquals(View.GONE, visibility(activity, R.id.main_sim));
        // An interrupted request answers with empty arrays.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

        // The test reaches this point only if the empty answer threw nothing; the grant is then
        // replayed with the recorded request code.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("ICCID: " + ICCID_1, text(activity, R.id.main_sim_iccid));
    }

    /**
     * Answers the request with a denial while the activity is paused, as the system does, checks
     * that the resume after it asks nothing more, and presses OK in the alert that follows, whose
     * message it returns.
     */
    private String denyAndPressOk(MainActivity activity, boolean showRationale) {
        // The rationale flag selects the path: true leads to the plain-denial message, false to
        // the never-ask-again message.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, showRationale);
        // The result arrives between a pause and a resume, the order in which the system delivers
        // it after its permission dialog.
        controller.pause();
        // 123 is also the request code aPlainDenialExplainsAndAsksAgain expects the activity to
        // ask with again.
        activity.onRequestPermissionsResult(123, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        // launch granted the permission, so no request has been recorded yet; null shows that the
        // resume asked nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posted, a new request or finishing, before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
        return message;
    }

    @Test
    public void aPlainDenialExplainsAndAsksAgain() {
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.error_permission), denyAndPressOk(activity, true));
        assertEquals(123, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aDenialForGoodExplainsAndFinishes() {
        MainActivity activity = launch();

        assertEquals(activity.getString(R.string.error_never_ask_permission_again), denyAndPressOk(activity, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFooterShowsTheBannerAndATapOpensItsLink() throws Exception {
        // The server binds the host and port of Constants.BASE_URL, so it is stopped in the
        // finally block to free the port for later tests; the image path is relative to the
        // working directory.
        HttpServer server = FooterServer.start("https://example.org/", Paths.get("src/main/res/drawable/fw_notification_icon.png"));
        try {
            MainActivity activity = launch();
            ImageView footer = activity.findViewById(R.id.footer_image);
            waitFor(() -> footer.getDrawable() != null);
            // One pixel of the displayed bitmap is compared with a fixed ARGB value.
            assertEquals(0xFF1565C0, ((BitmapDrawable) footer.getDrawable()).getBitmap().getPixel(48, 48));

            footer.performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The opened link is the one the server put in the footer JSON's linkUrl.
            assertEquals("https://example.org/", view.getDataString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNoFooterServerTheFooterIsHidden() {
        // With nothing listening at BASE_URL, the footer request fails and the test waits for the
        // image to be hidden.
        MainActivity activity = launch();

        waitFor(() -> visibility(activity, R.id.footer_image) == View.GONE);

        // Each resume fetches the footer again, through the same request queue and its threads.
        int threads = Thread.activeCount();
        controller.pause().resume();
        // Thread.activeCount only estimates the live threads in this thread group; an unchanged
        // count after one more fetch shows the resume started no new threads.
        assertEquals(threads, Thread.activeCount());
    }
}
