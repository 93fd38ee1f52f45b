/*
 * Static helpers shared across the app: logging, AES string encryption, private preferences,
 * runtime permission requests, device and screen facts, phone number checks, asset loading, error
 * toasts, store and settings navigation, and alert dialogs. Most methods fetch the application
 * context themselves from CiaoApplication, so they need no context argument, but that context must
 * exist before the class loads, since GOOGLE_PROJECT_NUMBER reads a resource in a static
 * initializer. The permission helpers chain together: the request methods may first show a
 * one-time explanation through showAlertDialog, then call requestPermission, and
 * handlePermissionResult evaluates the deferred result. All dialogs share one static
 * currentDialog, so only the latest stays open.
 */
package com.lantadex.drawing.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.CountryDirectory;
import com.google.android.gms.wearable.Asset;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;

/**
 * General applicative utilities
 */
public class AppUtils {

    /**
     * set debug configuration
     */
    public static final Boolean DEBUG = false;

    /**
     * enable/disable particular features
     */
    public static final Boolean ENABLE_ANALYTICS = DEBUG;
    /**
     * Follows DEBUG just like ENABLE_ANALYTICS, so both features are off while DEBUG is false.
     */
    public static final Boolean ENABLE_CRASH_REPORTS = DEBUG;

    /**
     * logging on/off
     */
    private static final Boolean LOGGING_ENABLED = !DEBUG;

    /**
     * configuration addresses
     */
    public static final String BASE_URL = DEBUG ?
            "https://rest.example/rest-1.v1/" :
            "https://rest.example/rest-1.v1/";

    // Google project id
    public static final String GOOGLE_PROJECT_NUMBER = CiaoApplication.getAppContext().getString(R.string.google_api_project_number);

    /**
     * write in log if logging is enabled
     *
     * @param tag     tag for the log entry
     * @param message message to be written in the log
     */
    public static void debugLog(String tag, String message) {
        // LOGGING_ENABLED is the negation of DEBUG, so entries reach Log.d while DEBUG is false
        // and are dropped when it is true.
        if (LOGGING_ENABLED) {
            Log.d(tag, message);
        }
    }

    /**
     * encrypt a string with AES and return it Base64 encoded
     *
     * @param content text to encrypt
     * @param seed    key material
     * @return the encrypted text, empty on error or empty content
     */
    public static String encryptAes(String content, String seed) {

        String encryptedString;

        try {

            // Null or empty input skips the cipher and returns an empty string, so callers can't
            // tell it apart from a failure.
            if (content != null && !content.equals("")) {

                // The seed's bytes in the default charset are used directly as the raw key; a
                // length the AES cipher rejects makes init throw, and the catch then returns an
                // empty string.
                SecretKeySpec spec = new SecretKeySpec(seed.getBytes(), "AES-128");

                // Cipher.getInstance("AES") leaves mode and padding to the provider's defaults;
                // decryptAes asks for the same transformation, so the two stay compatible.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, spec);
                // NO_WRAP keeps the Base64 text on one line, and decryptAes decodes it with the
                // same flag.
                encryptedString =
                        Base64.encodeToString(cipher.doFinal(content.getBytes()), Base64.NO_WRAP);

            } else {
                encryptedString = "";
            }

        } catch (Exception e) {
            // Any failure, including a null seed, ends here and yields an empty string.
            e.printStackTrace();
            encryptedString = "";
        }
        return encryptedString;
    }

    /**
     * decrypt a Base64 encoded AES encrypted string
     *
     * @param content encrypted text
     * @param seed    key material
     * @return the decrypted text, empty on error or empty content
     */
    public static String decryptAes(String content, String seed) {

        String decryptedString;

        try {

            if (content != null && !content.equals("")) {

                // Reverses encryptAes: Base64 decoding comes first, then decryption with a key
                // built the same way from the seed.
                byte[] contentData = Base64.decode(content.getBytes(), Base64.NO_WRAP);
                SecretKeySpec spec = new SecretKeySpec(seed.getBytes(), "AES-128");

                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, spec);
                byte[] decryptedData = cipher.doFinal(contentData);
                // The plaintext is read as UTF-8; encryptAes encoded it with the default charset,
                // which on Android is UTF-8, so text round-trips.
                decryptedString = new String(decryptedData, "UTF-8");

            } else {
                decryptedString = "";
            }

        } catch (Exception e) {
            // Bad Base64, a wrong key or corrupted data all land here and return an empty string.
            e.printStackTrace();
            decryptedString = "";
        }

        return decryptedString;
    }

    /**
     * retrieve app preferences editor
     */
    private static SharedPreferences.Editor getPrefsEditor() {
        // Every preference helper uses the same private file "CiaoEY", so keys written by the
        // setters are the ones getPref reads back.
        Context context = CiaoApplication.getAppContext();
        SharedPreferences preferences = context.getSharedPreferences("CiaoEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        // A null editor is returned as is, and each setter then skips the write.
        if (preferences != null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * set boolean app preference of key = key
     */
    public static void setBooleanPref(String key, Boolean value) {
        SharedPreferences.Editor editor = getPrefsEditor();
        if (editor != null) {
            editor.putBoolean(key, value);
            // commit writes synchronously before returning, so a getPref call right after sees the
            // value.
            editor.commit();
        }
    }

    /**
     * set int app preference of key = key
     */
    public static void setIntPref(String key, Integer value) {
        SharedPreferences.Editor editor = getPrefsEditor();
        if (editor != null) {
            editor.putInt(key, value);
            editor.commit();
        }
    }

    /**
     * set String preference
     */
    public static void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = getPrefsEditor();
        if (editor != null) {
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * retrieve a preference of key key
     */
    public static Object getPref(String key) {
        Context context = CiaoApplication.getAppContext();
        // The value comes back as the stored boxed type (Boolean, Integer or String), or null when
        // the key was never set; the permission helpers use that null as the not-yet-explained
        // test.
        Map<String, ?> preferences = context.getSharedPreferences("CiaoEY", Context.MODE_PRIVATE).getAll();
        return preferences != null ? preferences.get(key) : null;
    }

    /**
     * request SMS permission, explaining it first on Marshmallow or later
     */
    public static void requestSmsPermission(final Activity activity, final Callback callback) {

        // On API 23 and later the explanation dialog appears only while the flag key is absent.
        // Below API 23 permissions are granted at install, so no explanation is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPref("permission_sms_explanation_pref_key") == null) {
            // show first explanation
            showAlertDialog(activity, R.string.permission_sms_title, R.string.permission_sms_first_explanation,
                    R.string.generics_ok, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is stored before the request is made, so the explanation is
                            // never repeated, even if the request is interrupted.
                            setBooleanPref("permission_sms_explanation_pref_key", true);
                            requestPermission(activity, Manifest.permission.RECEIVE_SMS, 101, callback);
                        }
                    }, null);
        } else {
            requestPermission(activity, Manifest.permission.RECEIVE_SMS, 101, callback);
        }
    }

    /**
     * request contacts permission, explaining it first on Marshmallow or later
     */
    public static void requestContactsPermission(final Activity activity, final Callback callback) {

        // Same once-only explanation flow as requestSmsPermission, with its own flag key and
        // request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPref("permission_contact_explanation_pref_key") == null) {
            // show first explanation
            showAlertDialog(activity, R.string.permission_contact_title, R.string.permission_contact_first_explanation,
                    R.string.generics_ok, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setBooleanPref("permission_contact_explanation_pref_key", true);
                            requestPermission(activity, Manifest.permission.READ_CONTACTS, 103, callback);
                        }
                    }, null);
        } else {
            requestPermission(activity, Manifest.permission.READ_CONTACTS, 103, callback);
        }
    }

    /**
     * request a permission if not granted yet; the callback reports if it is granted
     * or if it was already denied before
     *
     * @param permission  the permission key
     * @param requestCode code passed to the permission request
     */
    public static void requestPermission(Activity activity, String permission, int requestCode, Callback callback) {

        // An already granted permission reports true at once; otherwise the platform either asks
        // for a rationale or the system request dialog opens.
        int permissionCheck = ContextCompat.checkSelfPermission(activity,
                permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // the permission was already denied
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // A rationale is due after an earlier denial, so this path reports false without
                // asking again; openAppSettings leads to the app's settings page, where the
                // permission can be granted.
                if (callback != null) {
                    callback.onComplete(false, null);
                }
            }
            // request permission
            else {
                // No callback fires here; the outcome arrives asynchronously in the activity's
                // permission result with this request code, and handlePermissionResult can turn it
                // into the callback.
                ActivityCompat.requestPermissions(activity,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            if (callback != null) {
                callback.onComplete(true, null);
            }
        }
    }

    /**
     * evaluate the obtained permission result
     */
    public static void handlePermissionResult(String[] permissions, int[] grantResults, Callback callback) {

        // Only the first result is checked, matching the single-permission requests above; an
        // empty array, as from an interrupted request, counts as denied.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onComplete(true, null);
            }
        } else {
            if (callback != null) {
                callback.onComplete(false, null);
            }
        }
    }

    /**
     * platform API specific code to check if network is available
     */
    public static Boolean isNetworkAvailable() {
        Context context = CiaoApplication.getAppContext();
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which maps to false; otherwise the result is whether that
        // network is connected.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null ? info.isConnected() : false;
    }

    /**
     * get platform unique ID
     */
    public static String getAndroidId() {
        Context context = CiaoApplication.getAppContext();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * get complete platform device name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive. With manufacturer "Abc", model "Abc m1" returns "ABC M1",
        // all uppercased, while model "m1" returns "ABC m1", with only the manufacturer
        // uppercased.
        if (model.startsWith(manufacturer)) {
            return toUpperCaseLocale(model);
        } else {
            return toUpperCaseLocale(manufacturer) + " " + model;
        }
    }

    /**
     * the app local version name, cached after the first lookup
     */
    private static String versionName;

    public static String getAppVersion() {

        Context context = CiaoApplication.getAppContext();
        // versionName is static, so the package lookup runs once per process and later calls
        // return the cached value.
        if (versionName == null) {
            try {
                PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // The concatenation turns a null versionName into the text "null", so the cache is
                // never left null.
                versionName = "" + pinfo.versionName;
            } catch (Exception e) {
                // On failure a fixed fallback string is cached and returned from then on.
                versionName = "100";
            }
        }
        return versionName;
    }

    /**
     * get uppercase in locale notation
     */
    public static String toUpperCaseLocale(String string) {

        // Always uses the Italian locale rather than the device's, so case mapping is the same on
        // every device; for example, there is no Turkish dotted-I mapping.
        return string.toUpperCase(Locale.ITALIAN);
    }

    // screen density factor, used to convert dp to pixels
    public static float getDensity() {
        return CiaoApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        // Example: with density 2.0, 16dp becomes 32.0px; the result is not rounded.
        return dp * getDensity();
    }

    /**
     * get the height of the device screen
     */
    public static int getScreenHeight() {
        Context context = CiaoApplication.getAppContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth() {
        Context context = CiaoApplication.getAppContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * check if phone is valid
     *
     * @param iso2CountryCode prefix for numbers without one; the default country's dialing code if null
     */
    public static boolean isValidPhone(String phone, String iso2CountryCode) {

        // A null country code is replaced by CountryDirectory's dialing code for the default
        // locale's country, and normalizePhoneNumber then uses it as the prefix.
        if (iso2CountryCode == null) {
            iso2CountryCode = CountryDirectory.getInstance().getDialingCode(Locale.getDefault().getCountry());
        }

        // Valid means an optional leading plus followed by 8 to 16 digits after normalization. For
        // example, "(06) 123-4567" with prefix "+1" becomes "061234567" and then "+1061234567",
        // which has ten digits, so it passes.
        return normalizePhoneNumber(phone, iso2CountryCode).matches("[+]?[0-9]{8,16}");
    }

    /**
     * check if a phone is a digits string
     */
    public static boolean isValidPhoneFormat(String text) {
        // Applies the same pattern as isValidPhone to the raw text, without stripping separators
        // or adding a prefix, so "123 456 789" fails.
        return text.matches("[+]?[0-9]{8,16}");
    }

    /**
     * normalize a number in international format
     *
     * @param disPhone number to normalize
     * @param prefix   prefix added to numbers without one
     */
    public static String normalizePhoneNumber(String disPhone, String prefix) {
        String retPhone = null;

        // Null input returns null; otherwise each listed separator or symbol is removed, including
        // the non-breaking space.
        if (disPhone != null) {
            retPhone = disPhone.replace("(", "");
            retPhone = retPhone.replace(")", "");
            retPhone = retPhone.replace("-", "");
            retPhone = retPhone.replace("*", "");
            retPhone = retPhone.replace("#", "");
            retPhone = retPhone.replace(" ", "");
            retPhone = retPhone.replace(".", "");
            retPhone = retPhone.replace("_", "");
            retPhone = retPhone.replace("&", "");
            retPhone = retPhone.replace("^", "");
            retPhone = retPhone.replace("\u00a0", "");          // non-breaking space

            // A leading "00" becomes "+": "0049 30 1234" turns into "0049301234" and then
            // "+49301234". The length guard keeps substring safe on one-character input. This step
            // must run before the plus check below, or the number would also get the prefix.
            if (retPhone.length() > 1 && retPhone.substring(0, 2).equals("00")) {
                retPhone = "+" + retPhone.substring(2, retPhone.length());
            }

            // Only numbers still lacking a leading "+" get the prefix; an empty result stays empty
            // because the length check skips it.
            if (retPhone.length() > 0 && !retPhone.substring(0, 1).equals("+")) {
                retPhone = String.format("%s%s", prefix, retPhone);
            }
        }

        return retPhone;
    }

    /**
     * load a json formatted file from assets folder
     */
    public static JSONArray loadJsonAsset(String jsonFileName) {

        JSONArray array;

        try {
            AssetManager manager = CiaoApplication.getAppContext().getAssets();
            InputStream is = manager.open(jsonFileName);

            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8 and parsed as one JSON array.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            String bufferData = new String(buffer, "UTF-8");

            array = new JSONArray(bufferData);

        } catch (Exception e) {
            e.printStackTrace();
            // A missing asset, or text that isn't a JSON array, returns null, so callers must
            // check for it.
            array = null;
        }

        return array;
    }

    /**
     * convert a stack trace to a string
     */
    public static final String stackTraceToString(Exception e) {
        // 1024 is only the initial capacity; the writer grows for longer traces.
        StringWriter sw = new StringWriter(1024);
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * show a toast including the message and the error code
     *
     * @param message   the message to show
     * @param errorCode base error code
     * @param offset    offset added to the error code
     */
    public static final void showErrorToast(final String message, final int errorCode, final int offset) {

        // Posting to the main looper lets this method be called from any thread, since the toast
        // is then created on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The shown code is the sum of the two values: message "Failed" with errorCode
                // 1000 and offset 7 shows "Failed" and, on a second line, "ErrorCode: 1007".
                Toast toast = Toast.makeText(CiaoApplication.getAppContext(), String.format("%s\nErrorCode: %d", message, errorCode + offset), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * open an app page in app stores
     *
     * @param appId id of the app to show, this app if null or empty
     */
    public static void openAppStore(Activity activity, String appId) {

        // A null or empty appId falls back to a fixed default package id.
        appId = appId == null || appId.equals("") ? "com.example.drawing" : appId;
        String flavor = "";

        if (flavor.equals("")) {
            try {
                // The market: URI is tried first; if no activity handles it,
                // ActivityNotFoundException switches to the store's web details page for the same
                // id.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appId)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
            }
        } else if (flavor.equals("_sa")) {

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("samsungapps://ProductDetail/" + appId)));
            } catch (android.content.ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + appId)));
            }

        } else if (flavor.equals("_am")) {

        }
    }

    /**
     * obtain the current language as language two characters
     */
    public static String getLanguage2() {
        // Returns the default locale's language code, such as "en".
        return Locale.getDefault().getLanguage();
    }

    /**
     * convert a bitmap into a JPEG Asset object
     */
    public static Asset bitmapToAsset(Bitmap bitmap) {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // JPEG at quality 60 drops any alpha channel, and the whole compressed image is held in
        // memory before the Asset is built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteStream);
        byte[] byteArray = byteStream.toByteArray();
        return Asset.createFromBytes(byteArray);
    }

    /**
     * open the system settings for the app
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the settings screen at this app's own details page.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * show an alert dialog by the resource ids of the message and title
     *
     * @param context          context showing the dialog
     * @param titleId          title resource id, -1 for no title
     * @param messageId        message resource id
     * @param positiveButtonId positive button text resource id
     * @param negativeButtonId negative button text resource id, -1 for no negative button
     * @param positiveListener listener of the positive button
     * @param negativeListener listener of the negative button
     */
    static AlertDialog currentDialog = null;
    /**
     * Replaces any open dialog with a new non-cancelable one whose message has clickable links;
     * each button first dismisses the dialog, then calls its listener if one is given. Nothing
     * happens for a null context or a finishing activity.
     */
    public static void showAlertDialog(Context context,
                                       final int titleId,
                                       final int messageId,
                                       final int positiveButtonId,
                                       final int negativeButtonId,
                                       final DialogInterface.OnClickListener positiveListener,
                                       final DialogInterface.OnClickListener negativeListener) {

        if (context != null) {

            // close an opened dialog
            if (currentDialog != null) {
                // currentDialog is shared by every caller, so opening a dialog closes the previous
                // one and at most one stays on screen.
                currentDialog.dismiss();
            }

            // don't show if the hosting activity is finishing
            Boolean show = true;
            if (context instanceof Activity) {
                // A finishing activity gets no dialog; any other context is attempted.
                show = ((Activity) context).isFinishing() ? false : true;
            }
            if (show) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                if (titleId != -1) {
                    alertDialogBuilder.setTitle(titleId);
                }
                // Not cancelable, so back presses and outside taps don't close it; only the
                // buttons do.
                alertDialogBuilder.setCancelable(false);
                String message = context.getString(messageId);
                SpannableString messageSpannable = new SpannableString(message);
                // Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the
                // message into clickable spans.
                Linkify.addLinks(messageSpannable, Linkify.ALL);
                alertDialogBuilder.setMessage(messageSpannable);
                alertDialogBuilder.setPositiveButton(positiveButtonId, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Dismisses through the static field, which at tap time holds the dialog
                        // most recently created here.
                        currentDialog.dismiss();
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, id);
                        }
                    }

                });
                if (negativeButtonId != -1) {
                    alertDialogBuilder.setNegativeButton(context.getString(negativeButtonId), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            currentDialog.dismiss();
                            if (negativeListener != null) {
                                negativeListener.onClick(dialog, id);
                            }
                        }

                    });
                }

                // Stored before posting, so the posted show and the button handlers find the
                // dialog through the field.
                currentDialog = alertDialogBuilder.create();

                // show runs on the context's main looper, so callers on other threads can use this
                // method.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        currentDialog.show();
                        TextView tv = (TextView) currentDialog.findViewById(android.R.id.message);
                        // The message TextView exists only after show, so the link movement method
                        // is set here to make the linkified spans respond to taps.
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                });
            }
        }
    }
}
