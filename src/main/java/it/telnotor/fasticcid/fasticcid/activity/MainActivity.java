/*
 * Shows the ICCID and carrier name of each active SIM, with a QR code of each ICCID, and lets the
 * user copy or share an ICCID. On each resume the activity checks READ_PHONE_STATE, and
 * loadSimInfo runs only once it is granted, either directly from onResume or from
 * onRequestPermissionsResult. loadSimInfo starts the footer request, fills the views for each SIM
 * slot on API 22 and later, and falls back to TelephonyManager when no slot gave a usable ICCID.
 * QR bitmaps are built on AsyncTask threads and handed back to showQrCode on the main thread. The
 * copy and share buttons read the ICCID back out of the text shown on screen, and analytics events
 * go out through TrackingTask.
 */
package it.telnotor.fasticcid.fasticcid.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import it.telnotor.fasticcid.fasticcid.Constants;
import it.telnotor.fasticcid.fasticcid.FastIccid;
import it.telnotor.fasticcid.fasticcid.model.Footer;
import it.telnotor.fasticcid.fasticcid.model.FooterResponse;
import it.telnotor.fasticcid.fasticcid.cache.BitmapCache;
import it.telnotor.fasticcid.fasticcid.utils.ScreenUtils;
import it.telnotor.myiccid.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Request code used both by the first request and by the re-request from the rationale dialog,
     * so every answer comes back through the same case in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_PHONE_STATE = 123;

    private LinearLayout simLayout;
    private LinearLayout dualSimLayout;
    private TextView simNameText;
    private TextView simIccidText;
    private TextView simCompanyText;
    private TextView dualSimIccidText;
    private TextView dualSimCompanyText;
    private TextView simUnavailableText;
    /**
     * Fields ending in 1 belong to the SIM in slot index 0 and fields ending in 2 to slot index 1;
     * showQrCode picks between them by the number given to QrCodeTask.
     */
    private RelativeLayout qrContainer1;
    private RelativeLayout qrContainer2;
    private ImageView qrImage1;
    private ImageView qrImage2;
    private ProgressBar qrProgress1;
    private ProgressBar qrProgress2;
    private TextView qrError1;
    private TextView qrError2;
    private NetworkImageView footerImage;
    /**
     * Link opened when the footer image is tapped; it stays null until fetchFooter gets a
     * response, so earlier taps do nothing.
     */
    private String footerUrl;
    /**
     * Created in onCreate and stopped in onDestroy; the footer request and the footer's
     * ImageLoader both use it.
     */
    private RequestQueue requestQueue;
    /** Set when a permission answer arrives, so the resume that follows it asks and loads nothing more. */
    private boolean permissionAnswered;

    /**
     * Returns the part after the colon only when the text splits into exactly two pieces, e.g.
     * "ICCID:8939" gives "8939"; text with no colon or with two gives "", which is then copied or
     * shared as is.
     */
    private String extractValue(TextView text) {
        String[] textList = text.getText().toString().split(":");
        return textList.length == 2 ? textList[1] : "";
    }

    /**
     * Runs on the main thread from onPostExecute; slot 2 selects the second set of views and any
     * other number the first. A null bitmap means encoding failed, so the error text is shown
     * instead, and the spinner is hidden in both cases.
     */
    private void showQrCode(int slotIndex, @Nullable Bitmap result) {
        ImageView qrImage = slotIndex == 2 ? qrImage2 : qrImage1;
        ProgressBar qrProgress = slotIndex == 2 ? qrProgress2 : qrProgress1;
        TextView qrError = slotIndex == 2 ? qrError2 : qrError1;
        if (result != null) {
            qrImage.setImageBitmap(result);
        } else {
            qrError.setVisibility(View.VISIBLE);
        }
        qrProgress.setVisibility(View.GONE);
    }

    /**
     * The chooser lets the user pick the target app; the Share event is logged once the chooser is
     * started, whether or not the user completes the share.
     */
    private void shareText(CharSequence text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));

        new TrackingTask().execute("Action", "Share");
    }

    /**
     * When the clipboard service is unavailable nothing is copied, no toast appears and no event
     * is logged.
     */
    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.copy_title), text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), getString(R.string.copied_iccid), Toast.LENGTH_LONG).show();

            new TrackingTask().execute("Action", "Copy");
        }
    }

    /**
     * Returns true only when the permission is already granted; otherwise it starts the system
     * request and returns false, and the answer arrives later in onRequestPermissionsResult.
     */
    private boolean checkPhoneStatePermission(@NonNull Activity context) {
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSIONS_REQUEST_PHONE_STATE);
        return false;
    }

    /**
     * Sends one analytics event off the main thread. It expects exactly a category and an action
     * and ignores calls with any other count; its result is always false and unused. Being static,
     * it keeps no reference to the activity.
     */
    private static class TrackingTask extends AsyncTask<String, Void, Boolean> {
        private void logEvent(String category, String action) {
            FastIccid.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length == 2) {
                logEvent(params[0], params[1]);
            }

            return false;
        }
    }

    /**
     * Screen width less the horizontal margin on both sides, in pixels; e.g. a 1080 px screen with
     * a 48 px margin gives 1080 - 96 = 984.
     */
    private static int qrWidth(Activity context) {
        float screenWidth = ScreenUtils.getScreenWidth(context);
        float marginWidth = context.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
        return (int) (screenWidth - marginWidth);
    }

    /**
     * Seventy percent of the same available width, truncated; e.g. 984 * 0.7 = 688.8 gives 688.
     * loadSimInfo also sets the image view height to this value, so the view matches the bitmap.
     */
    private static int qrHeight(Activity context) {
        float screenWidth = ScreenUtils.getScreenWidth(context);
        float marginWidth = context.getResources().getDimension(R.dimen.activity_horizontal_margin) * 2;
        double imgWidth = screenWidth - marginWidth;
        return (int) (imgWidth * 0.7);
    }

    /**
     * Inner rather than static so onPostExecute can call showQrCode; one task is started per valid
     * slot, and slotIndex decides which views receive its bitmap.
     */
    private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {
        private int slotIndex;

        private QrCodeTask(int slotIndex) {
            this.slotIndex = slotIndex;
        }

        @Nullable
        private Bitmap generateQrBitmap(@NonNull Activity activity, String text) {
            Map<EncodeHintType, Object> hintMap = new HashMap<>();
            // Level H is ZXing's highest error correction, which lets the code still decode with
            // its centre covered by the logo drawn below.
            hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            Bitmap bitmap;

            QRCodeWriter qrWriter = new QRCodeWriter();
            try {
                // The bitmap is sized from the matrix's own width and height rather than from the
                // requested ones.
                BitMatrix m = qrWriter.encode(text, BarcodeFormat.QR_CODE, qrWidth(activity), qrHeight(activity), hintMap);
                int width = m.getWidth();
                int height = m.getHeight();
                // Pixels are stored row by row, so module (x, y) sits at index y * width + x.
                int[] pixels = new int[width * height];

                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {

                        // Dark modules become the black colour resource and light ones the white;
                        // the colours are looked up again for every pixel.
                        pixels[offset + x] = m.get(x, y) ? activity.getResources().getColor(R.color.black) : activity.getResources().getColor(R.color.white);
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

                // The logo is decoded mutable and scaled to a fixed 140 by 140 pixels, whatever
                // the size of the QR code.
                Bitmap logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.fw_notification_icon, new BitmapFactory.Options() {{inMutable = true;}});
                Bitmap dstBitmap = Bitmap.createScaledBitmap(logo, 140, 140, false);

                // A fresh bitmap of the same size and config; the QR code is drawn first at the
                // origin and the logo on top, so reversing the two draws would hide the logo.
                Bitmap combined = Bitmap.createBitmap(width, height, bitmap.getConfig());
                int combinedWidth = combined.getWidth();
                int combinedHeight = combined.getHeight();

                int logoWidth = dstBitmap.getWidth();
                int logoHeight = dstBitmap.getHeight();

                // Centre the logo over the QR code
                float logoX = (float) (combinedWidth * 0.5 - logoWidth * 0.5);
                // E.g. with a 984 by 688 matrix and the 140 px logo, x = 492 - 70 = 422 and y =
                // 344 - 70 = 274.
                float logoY = (float) (combinedHeight * 0.5 - logoHeight * 0.5);

                Canvas canvas = new Canvas(combined);
                canvas.drawBitmap(bitmap, new Matrix(), null);
                canvas.drawBitmap(dstBitmap, logoX, logoY, null);

                return combined;
            } catch (WriterException e) {
                return null;
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the ICCID digits; only the first parameter is used.
            return generateQrBitmap(MainActivity.this, params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the views can be updated directly.
            showQrCode(slotIndex, result);
        }
    }

    /**
     * Binds every view once from onCreate; the buttons stay local because only their listeners are
     * needed. The listeners read the ICCID from the text at click time, so they act on whatever
     * loadSimInfo last wrote.
     */
    private void initViews() {
        simNameText = findViewById(R.id.main_sim_name);
        simLayout = findViewById(R.id.main_sim);
        dualSimLayout = findViewById(R.id.dual_sim);
        simIccidText = findViewById(R.id.main_sim_iccid);
        simCompanyText = findViewById(R.id.main_sim_company);
        Button mainSimCopyButton = findViewById(R.id.copyIccid_main_sim);
        Button mainSimShareButton = findViewById(R.id.shareIccid_main_sim);
        dualSimIccidText = findViewById(R.id.dual_sim_iccid);
        dualSimCompanyText = findViewById(R.id.dual_sim_company);
        Button dualSimCopyButton = findViewById(R.id.copyIccid_dual_sim);
        Button dualSimShareButton = findViewById(R.id.shareIccid_dual_sim);
        footerImage = findViewById(R.id.footer_image);
        simUnavailableText = findViewById(R.id.simUnavailable);
        qrContainer1 = findViewById(R.id.img_qr_code1_container);
        qrContainer2 = findViewById(R.id.img_qr_code2_container);
        qrImage1 = findViewById(R.id.img_qr_code1);
        qrImage2 = findViewById(R.id.img_qr_code2);
        qrProgress1 = findViewById(R.id.progress_qr_code1);
        qrProgress2 = findViewById(R.id.progress_qr_code2);
        qrError1 = findViewById(R.id.error_qr_code1);
        qrError2 = findViewById(R.id.error_qr_code2);

        mainSimCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iccid = extractValue(simIccidText);
                copyToClipboard(iccid);
            }
        });

        dualSimCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iccid = extractValue(dualSimIccidText);
                copyToClipboard(iccid);
            }
        });

        mainSimShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iccid = extractValue(simIccidText);
                shareText(iccid);
            }
        });

        dualSimShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String iccid = extractValue(dualSimIccidText);
                shareText(iccid);
            }
        });

        footerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Nothing happens until a non-empty link has arrived; if no app can open it, the
                // exception is printed and the tap is ignored.
                if (footerUrl != null && !footerUrl.equalsIgnoreCase("")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(footerUrl));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts to Constants.BASE_URL with no body, through the activity's one request queue. Volley
     * delivers both callbacks on the main thread, so they can touch views directly.
     */
    private void fetchFooter() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Constants.BASE_URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new Gson();
                // Gson maps the whole response onto FooterResponse; a missing footer leaves the
                // image hidden and footerUrl unchanged.
                Footer footer = gson.fromJson(response.toString(), FooterResponse.class).getFooter();
                if (footer != null) {
                    if (footer.getImageUrl() != null) {
                        footerImage.setVisibility(View.VISIBLE);
                        // The image is shown only when an image URL is present, while the link
                        // below is stored even without one; a new ImageLoader and BitmapCache are
                        // built for each response.
                        footerImage.setImageUrl(footer.getImageUrl(), new ImageLoader(requestQueue, new BitmapCache(MainActivity.this)));
                    }
                    footerUrl = footer.getLinkUrl();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On any request error the footer image is hidden.
                footerImage.setVisibility(View.GONE);
            }
        });

        requestQueue.add(request);
    }

    /**
     * Starts the footer request, then fills the second slot and then the first. On API 22 and
     * later it returns early when neither slot has an active subscription, skipping the
     * TelephonyManager fallback.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void loadSimInfo() {
        fetchFooter();

        boolean isSimLoaded = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(TELEPHONY_SUBSCRIPTION_SERVICE);
            if (subscriptionManager != null) {
                // Slot indices 0 and 1 map to the views ending in 1 and 2.
                SubscriptionInfo slot1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                SubscriptionInfo slot2 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);

                if (slot1 != null || slot2 != null) {
                    // simNameText gets its numbered title only when the second slot yields a valid
                    // ICCID; with a single SIM the layout keeps its own title.
                    if (slot2 != null && slot2.getIccId() != null && !slot2.getIccId().equalsIgnoreCase("")) {
                        // Keep only the digits of the ICCID
                        String iccid2 = slot2.getIccId().replaceAll("[^\\d.]", "");
                        // The strip keeps dots as well as digits, so only 5 to 22 plain digits
                        // pass; e.g. "8939 0100" becomes "89390100" and passes, while "8939.01"
                        // keeps its dot and fails, leaving this slot hidden.
                        if (iccid2.matches("^[0-9]{5,22}$")) {
                            simNameText.setText(R.string.title_sim_card_1);
                            dualSimLayout.setVisibility(View.VISIBLE);

                            @SuppressLint("HardwareIds") SpannableString mSS = new SpannableString(String.format(getString(R.string.sim_card_iccid), iccid2));
                            // Colour and size apply from character 6 to the end, so they cover the
                            // value only as long as the sim_card_iccid format puts it after six
                            // characters.
                            mSS.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fw_grey_dark)), 6, mSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mSS.setSpan(new RelativeSizeSpan(1.1f), 6, mSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dualSimIccidText.setText(mSS);

                            SpannableString mSSCompany = new SpannableString(String.format(getString(R.string.sim_card_company), slot2.getCarrierName()));
                            // Bold covers the first ten characters of the formatted company text.
                            mSSCompany.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dualSimCompanyText.setText(mSSCompany);

                            // The task runs asynchronously, so the spinner stays visible until
                            // showQrCode hides it.
                            new QrCodeTask(2).execute(iccid2);

                            ViewGroup.LayoutParams qrLayoutParams = qrImage2.getLayoutParams();
                            // The height is written into the existing layout params, and making
                            // the container visible lays the view out with it.
                            qrLayoutParams.height = qrHeight(this);
                            qrContainer2.setVisibility(View.VISIBLE);

                            // Any valid slot sets this flag, which skips the fallback below.
                            isSimLoaded = true;
                        }
                    }
                    // Same checks and layout as the second slot, written to the first slot's views
                    // and QR task 1.
                    if (slot1 != null && slot1.getIccId() != null && !slot1.getIccId().equalsIgnoreCase("")) {
                        String iccid1 = slot1.getIccId().replaceAll("[^\\d.]", "");
                        if (iccid1.matches("^[0-9]{5,22}$")) {
                            simLayout.setVisibility(View.VISIBLE);

                            SpannableString spanString = new SpannableString(String.format(getString(R.string.sim_card_iccid), iccid1));
                            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fw_grey_dark)), 6, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            spanString.setSpan(new RelativeSizeSpan(1.1f), 6, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            simIccidText.setText(spanString);

                            SpannableString mSSCompany = new SpannableString(String.format(getString(R.string.sim_card_company), slot1.getCarrierName()));
                            mSSCompany.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            simCompanyText.setText(mSSCompany);

                            new QrCodeTask(1).execute(iccid1);

                            ViewGroup.LayoutParams qrLayoutParams = qrImage1.getLayoutParams();
                            qrLayoutParams.height = qrHeight(this);
                            qrContainer1.setVisibility(View.VISIBLE);

                            isSimLoaded = true;
                        }
                    }
                } else {
                    // Neither slot has an active subscription, so the unavailable text is shown
                    // and the fallback is skipped.
                    simUnavailableText.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }

        // Reached below API 22, when SubscriptionManager is null, or when no slot's ICCID passed
        // the checks. It fills only the first slot's texts, without a QR code or digit filtering,
        // and uses a larger 1.3 size.
        if (!isSimLoaded ) {
            @SuppressLint("ServiceCast") TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (manager != null) {
                @SuppressLint("HardwareIds") String simSerialNumber = manager.getSimSerialNumber();
                if (simSerialNumber != null) {
                    simLayout.setVisibility(View.VISIBLE);

                    SpannableString numberString = new SpannableString(String.format(getString(R.string.sim_card_iccid), manager.getSimSerialNumber()));
                    numberString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.fw_grey_dark)), 6, numberString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numberString.setSpan(new RelativeSizeSpan(1.3f), 6, numberString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    simIccidText.setText(numberString);

                    SpannableString mSSCompany = new SpannableString(String.format(getString(R.string.sim_card_company), manager.getNetworkOperatorName()));
                    mSSCompany.setSpan(new StyleSpan(Typeface.BOLD), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    simCompanyText.setText(mSSCompany);
                } else {
                    // A null serial number shows the unavailable text; a null TelephonyManager
                    // shows nothing at all.
                    simUnavailableText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The views and the request queue are ready before the first onResume, which is where loading
     * starts and both are needed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        requestQueue = Volley.newRequestQueue(this);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in onCreate before the activity is torn down.
        requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Only the phone-state request code is handled, and only when its first permission is
     * READ_PHONE_STATE.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_PHONE_STATE: {
                // An interrupted request answers with empty arrays, and the next resume asks again.
                if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
                    // Set before any dialog so the resume that follows the system dialog neither
                    // requests again nor reloads.
                    permissionAnswered = true;
                    AlertDialog.Builder alert;
                    // A true result means the user denied without choosing not to be asked again;
                    // the dialog's OK button asks again, and that answer returns here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        alert = new AlertDialog.Builder(this);
                        alert.setMessage(getString(R.string.error_permission))
                                .setCancelable(false)
                                .setTitle(getString(R.string.alert))
                                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String mPermission[] = {Manifest.permission.READ_PHONE_STATE};
                                        ActivityCompat.requestPermissions(MainActivity.this, mPermission, PERMISSIONS_REQUEST_PHONE_STATE);
                                    }
                                });
                        alert.create().show();
                    } else {
                        // When it was granted the SIM info loads now; a lasting denial shows a
                        // dialog whose only button closes the activity.
                        if (ActivityCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                            loadSimInfo();
                        } else {
                            alert = new AlertDialog.Builder(this);
                            alert.setMessage(getString(R.string.error_never_ask_permission_again))
                                    .setCancelable(false)
                                    .setTitle(getString(R.string.alert))
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            alert.create().show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so SIM info and the footer are reloaded each time the activity
        // returns to the foreground. Without permission, loading waits for
        // onRequestPermissionsResult, which has already acted when the resume after its answer comes.
        if (permissionAnswered) {
            // Clearing the flag lets later resumes check the permission and reload as usual.
            permissionAnswered = false;
        } else if (checkPhoneStatePermission(this)) {
            loadSimInfo();
        }
    }
}
