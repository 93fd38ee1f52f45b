package com.lantadex.drawing.start;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.appboy.Appboy;
import com.lantadex.drawing.R;
import com.lantadex.drawing.SmsBroadcastReceiver;
import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.CountryDirectory;
import com.lantadex.drawing.api.DatabaseManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.countries.CountriesFragment;
import com.lantadex.drawing.countries.CountrySelectListener;
import com.lantadex.drawing.custom.AddressBookObserver;
import com.lantadex.drawing.custom.Button;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.CustomClippableView;
import com.lantadex.drawing.custom.EditText;
import com.lantadex.drawing.custom.KeyboardFocusHelper;
import com.lantadex.drawing.custom.KeyboardListener;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.notification.GCMIntentService;
import com.lantadex.drawing.notification.NotificationListener;
import com.lantadex.drawing.onboarding.OnBoardingActivity;
import com.lantadex.drawing.painter.PainterAnimations;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.drawing.utils.TransitionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Implements CountrySelectListener so that onCountrySelected can take the dialing and region codes
 * picked in the country list opened by onPrefixClick. Implements NotificationListener so that
 * handleEvent receives the PIN notification that initServices subscribes to. All access-form state
 * lives in this activity's fields, with the persisted parts in preferences.
 */
public class StartUpActivity extends AppboyParentActivity implements CountrySelectListener, NotificationListener {

    /**
     * Tag passed to AppUtils.debugLog. Because it is the canonical class name, the log lines from
     * routeStartup and onDestroy can be told apart from those of other classes.
     */
    private final String logTag = StartUpActivity.class.getCanonicalName();

    //region access
    boolean smsPermissionGranted = false;

    /**
     * Preference key for the phone number without its prefix, stored encrypted. readFormFields
     * uses the same string as the map key for the typed number. A stored non-empty value makes
     * restoreSession reopen the register or login form instead of the access screen. The register
     * and login success paths and onSecondLabelClick set it back to null.
     */
    private final String msisdnPrefKey = "MSISDN_PREF_KEY";
    /**
     * Preference key for the dialing prefix. It is stored encrypted next to the number and cleared
     * together with it. readFormFields also uses it as the map key for the prefix field's text.
     */
    private final String prefixPrefKey = "PREFIX_PREF_KEY";
    /**
     * Preference key for a Boolean that tells restoreSession which form to reopen: true means
     * login, and false or unset means register. The requestPin result handler in onButtonClick
     * writes true for an already registered number and false in its other stored cases.
     */
    private final String accessStatePrefKey = "ACCESS_STATE_PREF_KEY";
    /**
     * Preference key for whether onboarding is done. It is set to true only when onActivityResult
     * gets result code 102. Until then, routeStartup sends a logged-out user to
     * OnBoardingActivity.
     */
    private final String onBoardingPrefKey = "ON_BOARDING_PREF_KEY";
    /**
     * Request code for the onboarding activity. onActivityResult branches on the result code
     * alone, so codes 100 to 102 act the same whether they come back from onboarding or from
     * ConversationsActivity, which startConversations starts with request code 0.
     */
    private final int onBoardingRequestCode = 1000;

    /**
     * Label that showErrorMessage writes into and animates. It is looked up in showStartLayout's
     * ready callback, so it stays null until the start layout has been measured.
     */
    TextView errorLabel = null;
    /**
     * Text that shows the remaining SMS wait in seconds. It is looked up in showStartLayout right
     * after setContentView and updated by the countdown in startSmsWait.
     */
    TextView smsCountdownText = null;
    /**
     * Keyboard helper built on the scroll view in showStartLayout's ready callback. The register
     * and login appear callbacks both call reset on it, and onDestroy calls stopWatching only when
     * it exists.
     */
    KeyboardFocusHelper pinController = null;

    /**
     * Receiver for incoming SMS, registered by startSmsWait. It is non-null only while registered:
     * stopSmsWait and onDestroy unregister it and set it back to null, so a second stop does
     * nothing.
     */
    private SmsBroadcastReceiver smsReceiver = null;
    /**
     * Sixty-second countdown for the SMS wait. startSmsWait cancels a running one before it
     * creates a new one, and onFinish sets this field to null.
     */
    CountDownTimer smsCountdownTimer = null;

    /**
     * Observer on the phone contacts table, created and registered in initServices. It stays null
     * when the contacts permission is refused, which is why onDestroy checks it before
     * unregistering.
     */
    private AddressBookObserver phoneObserver = null;

    /**
     * The content view's height, measured by runWhenReady once the start layout is laid out. Zero
     * means it has not been measured yet.
     */
    int contentHeight = 0;

    /**
     * Current step of the access form and the value that onButtonClick, onPrefixClick and
     * onFirstLabelClick switch on. The form methods set it first, before their animations run, so
     * clicks during an animation already see the new state.
     */
    StartState startState = StartState.StartStateAccess;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No content view is set here; showStartLayout is the only place that sets one. When
        // routeStartup goes straight to conversations or to onboarding, this activity stays
        // without a layout, which is why startConversations reads the logo only when fromLogin is
        // true.
        super.onCreate(savedInstanceState);

        // Window.setStatusBarColor exists only from Lollipop (API 21), so older devices keep the
        // theme's status bar color. The same guarded call appears again in showStartLayout and
        // showAccessScreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.app_color_dark));
        }

        // getExtras returns null when the launching intent carries no extras, so each read of the
        // extras here and in routeStartup is guarded by a null check.
        if(getIntent().getExtras() != null){

            String source = getIntent().getExtras().getString("source");
            // A push open is logged only when the intent carries source "Appboy", a non-null
            // cid, and analytics is enabled.
            if(source != null && source.equals("Appboy")){

                String cid = getIntent().getExtras().getString("cid");
                if(cid != null && AppUtils.ENABLE_ANALYTICS) {
                    Appboy.getInstance(this).logPushNotificationOpened(cid);
                }
            }
        }

        // Services start only when the contacts permission is granted; routing follows the SMS
        // permission answer in initServices.
        AppUtils.requestContactsPermission(this, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                if(success) {

                    initServices();
                } else {
                    // With the contacts permission refused, an explanation dialog appears. Its
                    // button opens the app's settings screen and then finishes this activity, so
                    // startup does not go on without contacts access.
                    AppUtils.showAlertDialog(StartUpActivity.this, R.string.permission_contact_title, R.string.permission_contact_explanation, R.string.generics_ok, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.openAppSettings(StartUpActivity.this);
                            finish();
                        }
                    }, null);
                }
            }
        });
    }

    /**
     * Creates the singletons through getInstance before any routing, so later code finds them
     * ready; onDestroy resets, clears or closes each one. Countries are loaded here because
     * showAccessScreen, showRegisterForm and the access branch of onButtonClick look up dialing
     * codes. It runs from the contacts callback in onCreate or from onRequestPermissionsResult
     * with code 103.
     */
    final void initServices() {

        DatabaseManager.getInstance();

        CountryDirectory.getInstance().loadCountries();

        UserManager.getInstance();

        ApiRequestQueue.getInstance();

        ContactManager.getInstance();

        // Subscribes handleEvent to NotificationPINReceived so an arriving PIN can fill the PIN
        // field. onDestroy removes this listener before it resets NotificationCenter.
        NotificationCenter.getInstance().addListener(this,
                NotificationName.NotificationPINReceived);

        // new Handler() binds to the looper of the thread that calls initServices, and the
        // observer's change callbacks are delivered through that handler.
        this.phoneObserver = new AddressBookObserver(new Handler());
        getContentResolver().registerContentObserver(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, this.phoneObserver);

        // smsPermissionGranted is updated before routeStartup is called.
        AppUtils.requestSmsPermission(this, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                smsPermissionGranted = success.booleanValue();
                routeStartup();
            }
        });
    }

    /**
     * Chooses the first screen. A logged-in user goes to conversations and no start layout is
     * built. Otherwise, if the onboarding preference is not true, onboarding starts for a result,
     * and only once onboarding is done does the access layout appear. Example: a logged-out user
     * with no stored preference gets false from the null check and goes to OnBoardingActivity.
     */
    final void routeStartup() {

        // getPref returns null when the preference was never set, so null is treated the same as
        // not yet onboarded.
        Boolean onBoarding = (Boolean)AppUtils.getPref(onBoardingPrefKey);
        if(onBoarding == null) onBoarding = false;

        if(UserManager.getInstance().isLoggedIn()) {

            startConversations(false);

        } else if (!onBoarding) {

            Intent intent = new Intent(this, OnBoardingActivity.class);
            startActivityForResult(intent, onBoardingRequestCode);

        } else {
            showStartLayout();
        }

        if(getIntent().getExtras() != null) {
            AppUtils.debugLog(logTag, getIntent().getExtras().getBoolean("new_user_info") + " " + getIntent().getExtras().getBoolean("new_message_info"));
        }

        // Clears the notification counter named by the launch intent's extras. The checks are
        // exclusive: when both new_user_info and new_message_info are true, only newUserCount is
        // reset, and when neither is present both counters keep their values.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("new_user_info", false)) {

            GCMIntentService.newUserCount = 0;

        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("new_message_info", false)) {

            GCMIntentService.messageCount = 0;
        }
    }

    /**
     * Back first closes the country list if it is in the prefix frame; only when no fragment is
     * there does back finish the activity. The form state is not stepped back, so pressing back in
     * the register or login form leaves the screen.
     */
    @Override
    public void onBackPressed() {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.access_prefix_fragment_frame);

        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commit();
        } else {
            finish();
        }
    }

    /**
     * Result codes: 100 closes this activity, 101 shows the access layout, and 102 records
     * onboarding as done and then shows the layout. Any other result code, such as RESULT_OK or
     * RESULT_CANCELED, leaves the screen as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 100) {

            finish();
        }
        else if (resultCode == 101) {

            showStartLayout();
        }
        else if (resultCode == 102) {

            AppUtils.setBooleanPref(onBoardingPrefKey, true);
            showStartLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 103 (contacts) and 101 (SMS) are the permission request codes handled here. A contacts
        // grant continues with initServices and a refusal closes the screen. The SMS answer is
        // kept in smsPermissionGranted before routing.
        if (requestCode == 103) {

            // Both branches pass the raw arrays to AppUtils.handlePermissionResult, and only its
            // Boolean answer is used. Any request code other than 103 or 101 is ignored.
            AppUtils.handlePermissionResult(permissions, grantResults, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {

                    if (success.booleanValue()) {
                        initServices();
                    } else {
                        finish();
                    }
                }
            });

        } else if (requestCode == 101){

            AppUtils.handlePermissionResult(permissions, grantResults, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    smsPermissionGranted = success.booleanValue();
                    routeStartup();
                }
            });
        }
    }

    /**
     * Tears down in a fixed order. The request queue and managers are reset before the database is
     * closed. Then the contacts observer and the SMS receiver are unregistered, and the PIN
     * listener is removed before NotificationCenter itself is reset. The null checks on
     * phoneObserver, smsReceiver and pinController cover runs where initServices, startSmsWait or
     * showStartLayout never happened, such as after the contacts permission was refused.
     */
    @Override
    protected void onDestroy() {

        AppUtils.debugLog(logTag, "START_UP - DESTROY");

        ApiRequestQueue.reset();

        UserManager.reset();
        CountryDirectory.clearInstance();
        ContactManager.clearInstance();

        ConversationManager.reset();
        DatabaseManager.closeInstance();

        if(this.phoneObserver != null) getContentResolver().unregisterContentObserver(this.phoneObserver);

        if(smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        NotificationCenter.getInstance().removeListener(this, NotificationName.NotificationPINReceived);

        if(this.pinController != null) pinController.stopWatching();

        NotificationCenter.reset();
        
        super.onDestroy();
    }

    //region Click Handlers
    public void onButtonClick(View v) {

        // Each branch reads the form and runs local validation in UserManager, showing the
        // returned AppError at once when it is not null. Only valid input leads to hiding the form
        // and a server call. The StartStateAccess branch requests a PIN, StartStateRegister
        // creates the account with that PIN, and StartStateLogin signs in with the password.
        switch (startState) {
            case StartStateAccess: {

                HashMap<String, String> formFields = readFormFields();
                final String phone = formFields.get(msisdnPrefKey);
                final String prefix = formFields.get(prefixPrefKey);

                // The region code is stored encrypted under REGION_PREF_KEY by showAccessScreen or
                // onCountrySelected. It is decrypted here and mapped to its dialing code, which
                // both validation and number normalization use.
                String decodedRegion = AppUtils.decryptAes((String)AppUtils.getPref("REGION_PREF_KEY"), "YOUR_16_CHAR_KEY");
                final String dialingCode = CountryDirectory.getInstance().getDialingCode(decodedRegion);

                // A null or empty number stays as it is, so validation sees the empty number and
                // not just the prefix. Example: prefix "+39" with phone "" gives "", while phone
                // "3331234" gives "+393331234".
                String fullPhone = phone != null && !phone.equals("") ? prefix + phone : phone;

                AppError error = UserManager.getInstance().validateRegistration(fullPhone, dialingCode, null);
                if (error == null) {

                    hideKeyboard();

                    // The button gets the tag "button", and the callback registered below under
                    // that same string carries the request on once TransitionHelper reports on the
                    // button's transition.
                    final Button button = (Button) findViewById(R.id.access_button);
                    button.setTag("button");

                    final ProgressBar progress = (ProgressBar) findViewById(R.id.access_progress);

                    // The three lists are parallel: entry i of each gives a view, the visibility
                    // it animates to, and its delay in milliseconds. Here the button, the first
                    // label and the privacy text all go to GONE with no delay.
                    ArrayList<View> animViews2 = new ArrayList<>();
                    animViews2.add(button);
                    animViews2.add(findViewById(R.id.access_first_label));
                    animViews2.add(findViewById(R.id.access_privacy));

                    ArrayList<Integer> toVisibility2 = new ArrayList<>();
                    toVisibility2.add(View.GONE);
                    toVisibility2.add(View.GONE);
                    toVisibility2.add(View.GONE);

                    ArrayList<Integer> millis2 = new ArrayList<>();
                    millis2.add(0);
                    millis2.add(0);
                    millis2.add(0);

                    TransitionHelper.setAppearCallback("button", new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object result) {

                            // The progress bar is shown before the request, and only the failure
                            // branches of the result handler hide it.
                            progress.setVisibility(View.VISIBLE);

                            // The number is built as prefix followed by phone, then normalized
                            // for dialingCode.
                            final String normalizedPhone = AppUtils.normalizePhoneNumber(prefix + phone, dialingCode);
                            // The server's answer picks the next state. Success and the
                            // already-registered error both store the number and prefix encrypted
                            // and move on, to the register form or to the login form. Too many
                            // attempts still opens the register form and also shows the error. Any
                            // other error brings the button back and shows the error on the access
                            // screen.
                            UserManager.getInstance().requestPin(normalizedPhone, new Callback() {
                                @Override
                                public void onComplete(Boolean success, Object result) {

                                    if (success.booleanValue()) {
                                        // String.replace removes every occurrence of prefix, not only a leading one; when
                                        // the normalized phone lacks it, nothing is removed.
                                        String phoneNumber = normalizedPhone.replace(prefix, "");
                                        AppboyParentActivity.logEvent(StartUpActivity.this, "Verify_Number_Event");
                                        AppUtils.setStringPref(msisdnPrefKey, AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
                                        AppUtils.setStringPref(prefixPrefKey, AppUtils.encryptAes(prefix, "YOUR_16_CHAR_KEY"));
                                        startState = StartState.StartStateRegister;
                                        AppUtils.setBooleanPref(accessStatePrefKey, false);
                                        // The register form starts the wait for the SMS once it has appeared.
                                        showRegisterForm(phoneNumber, prefix, null);
                                        return;
                                    }
                                    // Precondition: on failure, result is an AppError.
                                    final AppError err = (AppError) result;
                                    AppError requestError;
                                    String phoneNumber;
                                    // Origin -3000 marks errors from the PIN request. An already
                                    // registered number is sent to the login form, and accessState
                                    // is stored as true so restoreSession reopens login. The first
                                    // test compares the enum constants directly; the second
                                    // compares their getValue numbers.
                                    if (err.origin == -3000 && err.errorCode == ErrorCode.RequestTokenErrorCodeUserAlreadyRegistered) {
                                        AppboyParentActivity.logEvent(StartUpActivity.this, "Verify_Number_Event");
                                        phoneNumber = normalizedPhone.replace(prefix, "");
                                        AppUtils.setStringPref(msisdnPrefKey, AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
                                        AppUtils.setStringPref(prefixPrefKey, AppUtils.encryptAes(prefix, "YOUR_16_CHAR_KEY"));
                                        startState = StartState.StartStateLogin;
                                        AppUtils.setBooleanPref(accessStatePrefKey, true);
                                        showLoginForm(phoneNumber, prefix, null);
                                    } else if (err.origin == -3000 && err.errorCode.getValue() == ErrorCode.RequestTokenErrorCodeTooManyAttemps.getValue()) {
                                        AppboyParentActivity.logEvent(StartUpActivity.this, "Verify_Number_Event");
                                        phoneNumber = normalizedPhone.replace(prefix, "");
                                        AppUtils.setStringPref(msisdnPrefKey, AppUtils.encryptAes(phoneNumber, "YOUR_16_CHAR_KEY"));
                                        AppUtils.setStringPref(prefixPrefKey, AppUtils.encryptAes(prefix, "YOUR_16_CHAR_KEY"));
                                        startState = StartState.StartStateRegister;
                                        AppUtils.setBooleanPref(accessStatePrefKey, false);
                                        showRegisterForm(phoneNumber, prefix, null);
                                        requestError = err;
                                        showAccessError(requestError);
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showAccessError(err);
                                            }
                                        }, 1000);
                                    } else {
                                        // For any other error, the progress bar hides and the
                                        // button, which the transition above had set to GONE, is
                                        // made visible again before the message is shown.
                                        requestError = err;
                                        progress.setVisibility(View.GONE);
                                        button.setVisibility(View.VISIBLE);
                                        showAccessError(requestError);
                                    }
                                }
                            });
                        }
                    });

                    // The appear callback is registered before animateViews starts the transition
                    // it belongs to.
                    TransitionHelper.animateViews(animViews2, toVisibility2, millis2);

                } else {
                    showAccessError(error);
                }
            }
            break;
            case StartStateRegister: {

                // Reads the form as the access branch does, plus the typed PIN.
                // getText().toString() gives an empty string, not null, for an empty field.
                HashMap<String, String> formFields = readFormFields();
                final String phone = formFields.get(msisdnPrefKey);
                final String prefix = formFields.get(prefixPrefKey);
                final String pin = ((EditText) findViewById(R.id.access_pin_edit_text)).getText().toString();

                final String decodedRegion = AppUtils.decryptAes((String)AppUtils.getPref("REGION_PREF_KEY"), "YOUR_16_CHAR_KEY");

                String fullPhone = phone != null && !phone.equals("") ? prefix + phone : phone;

                // Register validation takes the region code as its second argument, where the
                // access branch passes the dialing code. It also receives the PIN, so an empty PIN
                // is reported before any request is sent.
                AppError error = UserManager.getInstance().validateRegistration(fullPhone, decodedRegion, pin);
                if (error == null) {

                    // The form is cleared before the request is sent. A server error shows the
                    // register form again, and then the error through showRegisterError.
                    hideFormForRequest(new Callback() {
                        @Override
                        public void onComplete(Boolean result, Object object) {

                            if (result.booleanValue()) {
                                // The account number is prefix followed directly by phone, with no separator.
                                // Register receives the region code, not the dialing code.
                                UserManager.getInstance().register(prefix + phone, decodedRegion, pin, new Callback() {
                                    @Override
                                    public void onComplete(Boolean success, final Object object) {
                                        // On success the stored number and prefix are cleared, so
                                        // restoreSession would open the access screen. The region
                                        // preference is left in place here, while the login
                                        // success path clears it too. revealFinalLayout then
                                        // animates the final layout and starts conversations.
                                        if (success.booleanValue()) {
                                            AppboyParentActivity.logEvent(StartUpActivity.this, "Register_Event");
                                            AppUtils.setStringPref(msisdnPrefKey, null);
                                            AppUtils.setStringPref(prefixPrefKey, null);
                                            revealFinalLayout();
                                            return;
                                        }
                                        // A failure reopens the register form only while the state
                                        // is still StartStateRegister. In any other state the
                                        // failure is dropped without a message.
                                        switch (startState) {
                                            case StartStateRegister:
                                                showRegisterForm(phone, prefix, new Callback() {
                                                    @Override
                                                    public void onComplete(Boolean success, Object result) {
                                                        // A zero delay still queues the error behind the
                                                        // work now running on the main looper, so the
                                                        // message comes after the form's appear callback has
                                                        // returned.
                                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showRegisterError((AppError) object);
                                                            }
                                                        }, 0);
                                                    }
                                                });
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    showRegisterError(error);
                }
            }
            break;
            case StartStateLogin: {

                HashMap<String, String> formFields = readFormFields();
                final String phone = formFields.get(msisdnPrefKey);
                final String prefix = formFields.get(prefixPrefKey);
                final String pin = ((EditText) findViewById(R.id.access_pin_edit_text)).getText().toString();

                final String decodedRegion = AppUtils.decryptAes((String)AppUtils.getPref("REGION_PREF_KEY"), "YOUR_16_CHAR_KEY");

                String fullPhone = phone != null && !phone.equals("") ? prefix + phone : phone;

                // Login validation checks the number and the password. Its errors go to
                // showLoginError, which maps the UserManagerLogin codes.
                AppError error = UserManager.getInstance().validateLogin(fullPhone, decodedRegion, pin);
                if (error == null) {

                    hideFormForRequest(new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object result) {

                            // hideFormForRequest hands this callback to TransitionHelper under the
                            // second label's tag, so the login request starts only once the form
                            // is being hidden and the callback reports true.
                            if (success) {
                                // The login identifier is prefix and phone joined with no separator, e.g. "+39" +
                                // "123" gives "+39123".
                                UserManager.getInstance().login(prefix + phone, decodedRegion, pin, new Callback() {
                                    // Success clears the stored number, prefix and region, then reveals the
                                    // final layout. Failure reopens the form that matches the current start state.
                                    @Override
                                    public void onComplete(Boolean success, final Object result) {
                                        if (success) {
                                            AppboyParentActivity.logEvent(StartUpActivity.this, "Login_Event");
                                            AppUtils.setStringPref(msisdnPrefKey, null);
                                            AppUtils.setStringPref(prefixPrefKey, null);
                                            AppUtils.setStringPref("REGION_PREF_KEY", null);
                                            revealFinalLayout();
                                        } else {
                                            // Once the form has been shown again, the error is shown after the
                                            // current main-thread work, with a zero delay.
                                            Callback showError = new Callback() {
                                                @Override
                                                public void onComplete(Boolean success, Object data) {
                                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showLoginError((AppError) result);
                                                        }
                                                    }, 0L);
                                                }
                                            };
                                            switch (startState){
                                                case StartStateAccess:
                                                    break;
                                                case StartStateRegister:
                                                    showRegisterForm(phone, prefix, showError);
                                                    break;
                                                case StartStateLogin:
                                                    showLoginForm(phone, prefix, showError);
                                                    break;
                                                default:
                                                    return;
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });

                } else {
                    showLoginError(error);
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Opens the country list only in StartStateAccess; in the register and login forms a click on
     * the prefix does nothing. The fragment gets the current region code under "regionCode", and
     * onCountrySelected or onBackPressed removes it.
     */
    public void onPrefixClick(View v) {

        if(startState == StartState.StartStateAccess) {
            CountriesFragment frag = new CountriesFragment();

            Bundle args = new Bundle();

            String decodedRegion = AppUtils.decryptAes((String)AppUtils.getPref("REGION_PREF_KEY"), "YOUR_16_CHAR_KEY");
            args.putString("regionCode", decodedRegion);
            frag.setArguments(args);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(R.id.access_prefix_fragment_frame, frag);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.commit();
        }
    }

    /**
     * The first label has a different action in each state. In StartStateLogin it asks for
     * password recovery, in StartStateRegister it asks for another PIN, and in StartStateAccess a
     * click does nothing. In both active states the label is swapped for a small progress bar
     * while the request runs.
     */
    public void onFirstLabelClick(View v) {
        switch (startState) {
            case StartStateLogin: {

                HashMap<String, String> formFields = readFormFields();
                String phone = formFields.get(msisdnPrefKey);
                String prefix = formFields.get(prefixPrefKey);

                final TextView label = (TextView) findViewById(R.id.access_first_label);
                final ProgressBar progress = (ProgressBar) findViewById(R.id.access_first_label_progress);

                label.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // In the login state the first label is the recover-password action. Success shows a
                // notice that fades away. Failure shows the retry label and the error through
                // showRecoverError.
                UserManager.getInstance().recoverPassword(prefix + phone, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object result) {

                        if (success == true) {
                            AppboyParentActivity.logEvent(StartUpActivity.this, "Recover_Password_Event");
                            // On success a notice label replaces the progress bar and fades from
                            // full opacity to none over 4000 ms.
                            final TextView view = (TextView)findViewById(R.id.access_first_notification_label);
                            view.setText(R.string.access_recoverPasswordSuccess_msg);
                            progress.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                            fadeOut.setDuration(4000L);
                            fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
                                public void onAnimationStart(Animation anim) {}

                                public void onAnimationEnd(Animation animation) {
                                    view.setVisibility(View.GONE);
                                    // The recover label comes back only if the form is still in
                                    // the login state when the fade ends, so a cancel during those
                                    // 4 seconds leaves it hidden.
                                    if (startState == StartState.StartStateLogin) {
                                        label.setVisibility(View.VISIBLE);
                                    }
                                }

                                public void onAnimationRepeat(Animation animation) {}
                            });
                            view.startAnimation(fadeOut);
                        } else {
                            progress.setVisibility(View.GONE);
                            label.setVisibility(View.VISIBLE);
                            showRecoverError((AppError) result);
                        }
                    }
                });
            }
            break;
            case StartStateRegister: {

                HashMap<String, String> formFields = readFormFields();
                final String phone = formFields.get(msisdnPrefKey);
                final String prefix = formFields.get(prefixPrefKey);

                final TextView label = (TextView) findViewById(R.id.access_first_label);
                final ProgressBar progress = (ProgressBar) findViewById(R.id.access_first_label_progress);

                label.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // Success shows a notice that fades over 4000 ms and restarts the SMS wait. Failure
                // shows the retry label and passes the error on.
                UserManager.getInstance().requestPin(prefix + phone, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object result) {

                        if (success) {
                            final TextView view = (TextView)findViewById(R.id.access_first_notification_label);
                            view.setText(R.string.access_requestAnotherPinSuccess_msg);
                            progress.setVisibility(View.GONE);
                            view.setVisibility(View.VISIBLE);
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                            fadeOut.setDuration(4000L);
                            fadeOut.setAnimationListener(new AlphaAnimation.AnimationListener() {
                                public void onAnimationStart(Animation anim) {}

                                public void onAnimationEnd(Animation animation) {
                                    view.setVisibility(View.GONE);
                                    if (startState == StartState.StartStateRegister)
                                        label.setVisibility(View.VISIBLE);
                                }

                                public void onAnimationRepeat(Animation animation) {}
                            });
                            view.startAnimation(fadeOut);

                            // stopSmsWait runs first, so the receiver registered earlier is
                            // unregistered before startSmsWait registers a new one and restarts
                            // the countdown at 60 seconds.
                            stopSmsWait();
                            startSmsWait();
                        } else {
                            progress.setVisibility(View.GONE);
                            label.setVisibility(View.VISIBLE);
                            // Resend errors go through onAccessResult and so use the access-screen
                            // messages, such as the too-many-attempts text for origin -3000.
                            onAccessResult((AppError) result);
                        }
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Cancels registration or login. The stored number and prefix are cleared so restoreSession
     * would open the access screen, and resetToAccess animates back to it. The accessState and
     * region preferences keep their values.
     */
    public void onSecondLabelClick(View v) {

        AppUtils.setStringPref(msisdnPrefKey, null);
        AppUtils.setStringPref(prefixPrefKey, null);

        resetToAccess();
    }

    public void onSupportClick(View v) {

        final HashMap<String, String> formFields = readFormFields();
        // The phone number for the mail is the prefix followed by the number, both read from the
        // fields; an empty field simply adds nothing.
        final String phone = formFields.get(prefixPrefKey) + formFields.get(msisdnPrefKey);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.access_supportForPinMail_subject);
        // The dialog shows the mail body template filled in with the phone number and offers a
        // text field for the user's own message. The 16 dp padding is converted to pixels before
        // it is applied.
        builder.setMessage(String.format(Locale.getDefault(), getResources().getString(R.string.access_supportForPinMail_body), phone));
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint(R.string.access_supportForPin_hint);

        int dp = (int)AppUtils.dpToPx(16);
        input.setPadding(dp, dp, dp, dp);
        builder.setView(input);

        builder.setPositiveButton(getResources().getString(R.string.settings_rateMailSend_text), new DialogInterface.OnClickListener() {

                    // Opens an email to support about the PIN, built from the phone number and the
                    // user's message.
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        // The send intent carries the support address, the subject, and a body
                        // built from the template with the phone number, followed by the user's
                        // text and then the device name, OS release and app version. The
                        // message/rfc822 type makes the chooser list email apps.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        String[] recipients = new String[]{getString(R.string.mail_app)};
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.access_supportForPinMail_subject));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.access_supportForPinMail_body), phone) + "\n\n" + input.getText() + "\n\nDati:\n" + String.format("Info device: %s (%s)\nApp version: %s\n\n", AppUtils.getDeviceName(), Build.VERSION.RELEASE, AppUtils.getAppVersion()));
                        sendIntent.setType("message/rfc822");
                        Intent chooser = Intent.createChooser(sendIntent, null);
                        // startActivity throws ActivityNotFoundException when no app can take the
                        // intent, and the toast then names the support address instead.
                        try {
                            startActivity(Intent.createChooser(chooser, null));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(StartUpActivity.this, String.format(getResources().getString(R.string.access_supportForPinCantSendMailError_msg), getResources().getString(R.string.mail_app)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.generics_cancel), null);
        builder.create().show();
    }

    public void onPwdVisibleClick(View v) {

        EditText text = (EditText) findViewById(R.id.access_pin_edit_text);
        ImageButton but = (ImageButton) findViewById(R.id.access_pin_visible_button);

        // The check compares against the shared PasswordTransformationMethod instance. When the
        // text is masked it becomes readable and the eye button is selected; any other
        // transformation switches back to masked.
        if(text.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {

            text.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            but.setSelected(true);
        } else {

            text.setTransformationMethod(PasswordTransformationMethod.getInstance());
            but.setSelected(false);
        }

        // Changing the transformation can move the cursor, so it is put back after the last
        // character.
        text.setSelection(text.getText().length());
    }

    //endregion

    //region access

    final void restoreSession() {

        // Reopens the form that matches the stored session. The number and prefix are decrypted
        // from preferences. A non-empty number leads to the login form when accessState is true,
        // and to the register form when it is false or unset; without a number the access screen
        // is shown. showStartLayout calls this 1000 ms after the layout has been measured.
        String phone = AppUtils.decryptAes((String) AppUtils.getPref(msisdnPrefKey), "YOUR_16_CHAR_KEY");
        String prefix = AppUtils.decryptAes((String) AppUtils.getPref(prefixPrefKey), "YOUR_16_CHAR_KEY");

        if (phone != null && !phone.equals("")) {

            Boolean accessState = (Boolean) AppUtils.getPref(accessStatePrefKey);
            if(accessState == null) accessState = false;

            if (accessState) {
                showLoginForm(phone, prefix, null);
            } else {
                showRegisterForm(phone, prefix, null);
            }
        } else {
            showAccessScreen();
        }
    }

    /**
     * Puts the form into StartStateAccess using the device locale. The prefix field shows the
     * locale country's dialing code, and that country is stored encrypted as the region, replacing
     * any earlier choice. The number block and error label appear at once and the button, first
     * label and privacy text after 100 ms. The keyboard is requested for the number field in the
     * callback tagged "msisdn".
     */
    private void showAccessScreen() {

        startState = StartState.StartStateAccess;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.app_color_dark));
        }

        TextView prefixField = (TextView) findViewById(R.id.access_prefix_text);
        prefixField.setText(CountryDirectory.getInstance().getDialingCode(Locale.getDefault().getCountry()));

        AppUtils.setStringPref("REGION_PREF_KEY", AppUtils.encryptAes(Locale.getDefault().getCountry(), "YOUR_16_CHAR_KEY"));

        Button button = (Button) findViewById(R.id.access_button);
        button.setText(R.string.access_verifyButton_title);

        final View msisdn = findViewById(R.id.access_msisdn_block);
        msisdn.setTag("msisdn");

        TextView first = (TextView) findViewById(R.id.access_first_label);
        first.setText(R.string.access_useOfMsisdnInfo_text);

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(msisdn);
        animViews2.add(findViewById(R.id.access_notification_label));
        animViews2.add(button);
        animViews2.add(first);
        animViews2.add(findViewById(R.id.access_privacy));

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        millis2.add(0);
        millis2.add(0);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);

        TransitionHelper.setAppearCallback("msisdn",new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(findViewById(R.id.access_msisdn_edit_text), InputMethodManager.SHOW_IMPLICIT);
                ignoreClick(msisdn);
            }
        });

        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);

        // Both inputs are enabled here because the register and login forms disable the number
        // field.
        findViewById(R.id.access_msisdn_edit_text).setEnabled(true);
        findViewById(R.id.access_prefix_text).setEnabled(true);
    }

    /**
     * Returns from the register or login form to the access form without a server call. It stops
     * the SMS wait, hides the support button, clears the PIN, re-enables the number and prefix
     * inputs, and moves the button back below the number block. The PIN views and both labels
     * animate to GONE while the privacy text returns.
     */
    private void resetToAccess() {
        stopSmsWait();
        setSupportVisible(false);

        startState = StartState.StartStateAccess;

        ((EditText) findViewById(R.id.access_pin_edit_text)).setText("");

        findViewById(R.id.access_msisdn_edit_text).setEnabled(true);
        findViewById(R.id.access_prefix_text).setEnabled(true);

        View msisdn = findViewById(R.id.access_msisdn_block);
        final Button button = (Button) findViewById(R.id.access_button);
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        buttonParams.addRule(RelativeLayout.BELOW, msisdn.getId());

        View second = findViewById(R.id.access_second_label);
        second.setTag("secondLabel");
        final TextView first = (TextView) findViewById(R.id.access_first_label);

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(findViewById(R.id.access_line));
        animViews2.add(findViewById(R.id.access_pin_block));
        animViews2.add(findViewById(R.id.access_pin_visible_button));
        animViews2.add(first);
        animViews2.add(second);
        animViews2.add(findViewById(R.id.access_privacy));

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.VISIBLE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(200);
        millis2.add(300);
        millis2.add(300);
        // The callback under "secondLabel" restores the access texts only when it reports true. It
        // then shows the first label that the transition above had hidden.
        TransitionHelper.setAppearCallback("secondLabel", new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                if (success == true) {
                    button.setText(R.string.access_verifyButton_title);
                    first.setText(R.string.access_useOfMsisdnInfo_text);
                    first.setVisibility(View.VISIBLE);
                }
            }
        });
        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);
    }

    /**
     * Switches the shared form to PIN entry. The number field is disabled and filled, the prefix
     * falls back to the locale's dialing code when null, the PIN field sits left of the SMS wait
     * indicator, and the button moves below the PIN block. The progress bar and privacy text hide
     * at once while the other views appear after 100 ms.
     */
    final void showRegisterForm(String phone, String prefix, final Callback completion) {

        startState = StartState.StartStateRegister;

        hideKeyboard();

        Button button = (Button) findViewById(R.id.access_button);
        button.setText(R.string.access_registerButton_title);

        RelativeLayout pinBlock = (RelativeLayout) findViewById(R.id.access_pin_block);
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        buttonParams.addRule(RelativeLayout.BELOW, pinBlock.getId());

        EditText phoneText = (EditText) findViewById(R.id.access_msisdn_edit_text);
        phoneText.setEnabled(false);
        // A null phone keeps whatever the field already shows; otherwise setSelection puts the
        // cursor after the last digit.
        if (phone != null) {
            phoneText.setText(phone);
            phoneText.setSelection(phone.length());
        }

        TextView prefixText = (TextView) findViewById(R.id.access_prefix_text);
        if (prefix == null) {

            prefix = CountryDirectory.getInstance().getDialingCode(Locale.getDefault().getCountry());
        }

        prefixText.setText(prefix);

        EditText pinText = (EditText) findViewById(R.id.access_pin_edit_text);
        // TYPE_CLASS_PHONE brings up a numeric keypad for the SMS PIN. The login form sets a
        // password text type on this same field.
        pinText.setInputType(InputType.TYPE_CLASS_PHONE);
        pinText.setHint(R.string.access_registerUserPinText_placeholder);
        pinText.requestFocus();
        View progress = findViewById(R.id.access_sms_wait_container);
        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams)pinText.getLayoutParams();
        pinParams.addRule(RelativeLayout.LEFT_OF, progress.getId());
        pinText.invalidate();

        TextView first = (TextView) findViewById(R.id.access_first_label);
        first.setText(R.string.access_registerUserRequestAnotherPinButton_title);

        TextView second = (TextView) findViewById(R.id.access_second_label);
        second.setText(R.string.access_registerUserCancelRegistrationButton_title);

        View pin = findViewById(R.id.access_pin_block);
        pin.setTag("pin");

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(findViewById(R.id.access_progress));
        animViews2.add(findViewById(R.id.access_privacy));
        animViews2.add(findViewById(R.id.access_msisdn_block));
        animViews2.add(findViewById(R.id.access_notification_label));
        animViews2.add(findViewById(R.id.access_line));
        animViews2.add(findViewById(R.id.access_pin_block));
        animViews2.add(button);
        animViews2.add(first);
        animViews2.add(second);

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        millis2.add(0);
        millis2.add(0);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);

        TransitionHelper.setAppearCallback("pin", new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                // The SMS wait starts only with the SMS permission granted. The pin controller resets either way,
                // and then success is reported.
                if (smsPermissionGranted)
                    startSmsWait();
                pinController.reset();
                // The optional completion runs with (true, null) once the PIN block has appeared.
                if(completion != null) completion.onComplete(true, null);
            }
        });
        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);
    }

    /**
     * Does the same layout work as showRegisterForm, but for a password. The PIN field gets a
     * masked text type and sits left of the visibility toggle, which joins the animated views, and
     * the labels offer password recovery and cancel. No SMS wait is started in this state.
     */
    final void showLoginForm(String phone, String prefix, final Callback completion) {

        startState = StartState.StartStateLogin;

        hideKeyboard();

        Button button = (Button) findViewById(R.id.access_button);
        button.setText(R.string.access_loginButton_title);

        RelativeLayout pinBlock = (RelativeLayout) findViewById(R.id.access_pin_block);
        RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        buttonParams.addRule(RelativeLayout.BELOW, pinBlock.getId());

        EditText phoneText = (EditText) findViewById(R.id.access_msisdn_edit_text);
        phoneText.setEnabled(false);
        if (phone != null) {
            phoneText.setText(phone);
            phoneText.setSelection(phone.length());
        }

        TextView prefixText = (TextView) findViewById(R.id.access_prefix_text);
        if (prefix == null) {

            prefix = CountryDirectory.getInstance().getDialingCode(Locale.getDefault().getCountry());
        }

        prefixText.setText(prefix);

        EditText pinText = (EditText) findViewById(R.id.access_pin_edit_text);
        // TYPE_TEXT_VARIATION_PASSWORD masks the input, and onPwdVisibleClick can switch between
        // masked and readable.
        pinText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinText.requestFocus();
        pinText.setHint(R.string.access_loginUserPasswordText_placeholder);
        View visible = findViewById(R.id.access_pin_visible_button);
        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams)pinText.getLayoutParams();
        pinParams.addRule(RelativeLayout.LEFT_OF, visible.getId());
        pinText.invalidate();

        TextView first = (TextView) findViewById(R.id.access_first_label);
        first.setText(R.string.access_loginUserRecoverPasswordButton_title);

        TextView second = (TextView) findViewById(R.id.access_second_label);
        second.setText(R.string.access_loginUserCancelLoginButton_title);

        View pin = findViewById(R.id.access_pin_block);
        pin.setTag("pin");

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(findViewById(R.id.access_progress));
        animViews2.add(findViewById(R.id.access_privacy));
        animViews2.add(findViewById(R.id.access_msisdn_block));
        animViews2.add(findViewById(R.id.access_notification_label));
        animViews2.add(findViewById(R.id.access_line));
        animViews2.add(findViewById(R.id.access_pin_block));
        animViews2.add(button);
        animViews2.add(visible);
        animViews2.add(first);
        animViews2.add(second);

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);
        toVisibility2.add(View.VISIBLE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        millis2.add(0);
        millis2.add(0);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);
        millis2.add(100);

        TransitionHelper.setAppearCallback("pin", new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                // Once the PIN block has appeared, the error label becomes INVISIBLE, so it keeps
                // its space, and focus moves to the password field.
                findViewById(R.id.access_notification_label).setVisibility(View.INVISIBLE);
                EditText loginEditText = (EditText) findViewById(R.id.access_pin_edit_text);
                loginEditText.requestFocus();
                ignoreClick(loginEditText);
                // The helper made with the start layout watches the keyboard for this field too.
                pinController.reset();

                if(completion != null) completion.onComplete(true, null);
            }
        });
        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);
    }

    /**
     * Clears the form before a register or login request, then calls completion through the
     * callback under the tag "second_label". Before the views go, the logo and the progress bar
     * are pinned by top margin to where the logo and the button are now, so the spinner appears
     * where the button was. Example: a button with its top at 900 px gives the progress bar a top
     * margin of 900.
     */
    private void hideFormForRequest(final Callback completion) {

        hideKeyboard();
        stopSmsWait();
        setSupportVisible(false);

        View logo = findViewById(R.id.access_logo);
        int logoY = logo.getTop();
        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // addRule with 0 removes CENTER_IN_PARENT and clears the ABOVE anchor. The logo is then
        // placed only by CENTER_HORIZONTAL and the top margin copied from its current position, so
        // it stays put while the views around it go.
        logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        logoParams.addRule(RelativeLayout.ABOVE, 0);
        logoParams.topMargin = logoY;

        View logoWhite = findViewById(R.id.access_logo_white);
        RelativeLayout.LayoutParams logoWhiteParams = (RelativeLayout.LayoutParams) logoWhite.getLayoutParams();
        logoWhiteParams.topMargin = logoY;
        logoWhite.requestLayout();

        View button = findViewById(R.id.access_button);
        int buttonY = button.getTop();

        ProgressBar progress = (ProgressBar) findViewById(R.id.access_progress);
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
        progressParams.topMargin = buttonY;
        progress.requestLayout();

        // second

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(findViewById(R.id.access_button));
        animViews2.add(findViewById(R.id.access_line));
        animViews2.add(findViewById(R.id.access_pin_block));
        animViews2.add(findViewById(R.id.access_pin_visible_button));
        animViews2.add(findViewById(R.id.access_msisdn_block));
        animViews2.add(findViewById(R.id.access_first_label));
        animViews2.add(findViewById(R.id.access_second_label));
        animViews2.add(findViewById(R.id.access_progress));

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.GONE);
        toVisibility2.add(View.VISIBLE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        // The delays stagger the exit. The button goes after 100 ms, the PIN parts and the first
        // label after 200 ms, the number block and the second label after 300 ms, and the progress
        // bar appears last, after 900 ms.
        millis2.add(100);
        millis2.add(200);
        millis2.add(200);
        millis2.add(200);
        millis2.add(300);
        millis2.add(200);
        millis2.add(300);
        millis2.add(900);

        findViewById(R.id.access_second_label).setTag("second_label");
        TransitionHelper.setAppearCallback("second_label", completion);
        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);
    }

    /**
     * Ends a successful register or login. The APPEARING animator of access_root is set to null,
     * which turns off that animation on the root, and the progress bar is hidden. The final
     * layout's clip radius then grows from the default to half of dpToPx(screen height), and when
     * that finishes, conversations start with fromLogin true.
     */
    final void revealFinalLayout() {

        ((RelativeLayout) findViewById(R.id.access_root)).getLayoutTransition().setAnimator(LayoutTransition.APPEARING, null);

        findViewById(R.id.access_progress).setVisibility(View.GONE);

        animateFinalLayout(CustomClippableView.defaultClipRadius, (int) AppUtils.dpToPx(AppUtils.getScreenHeight()) / 2, true, new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {

                StartUpActivity.this.startConversations(true);
            }
        });
    }

    /**
     * Animates the final layout's clip radius from valueFrom to valueTo. The reveal flag tells
     * whether the view is shown (reveal) or hidden when the animation starts.
     */
    private void animateFinalLayout(final int valueFrom, final int valueTo, final Boolean reveal, final Callback completion) {

        final CustomClippableView finalLayout = (CustomClippableView) findViewById(R.id.access_final_layout);

        // ofInt makes getAnimatedValue return an Integer, which the update listener casts to int
        // and passes to setClipRadius on every frame.
        ValueAnimator anim = ValueAnimator.ofInt(valueFrom, valueTo);
        // The animation waits 600 ms and then runs for 600 ms, so with the 300 ms after its end
        // conversations open about 1.5 s after the reveal starts.
        anim.setStartDelay(600);
        anim.setInterpolator(CubicBezierTimeInterpolator.ACCELERATE);
        anim.setDuration(600);

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {

                int val = (int) valueAnimator.getAnimatedValue();
                finalLayout.setClipRadius(val);
            }
        });

        // Reveal or hide animation listener. Visibility is set when the animation starts, and the
        // completion fires 300 ms after it ends.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

                // The status bar color change lasts 600 ms, the same as the clip animation's
                // duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    PainterAnimations.animateStatusBarColor(getWindow(), getResources().getColor(R.color.color_primary_dark), 600);
                // Because of the 600 ms start delay, the layout keeps its old visibility until the
                // clip radius starts to change.
                finalLayout.setVisibility(reveal?View.VISIBLE:View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // ValueAnimator also calls onAnimationEnd after a cancel, so the completion runs
                // in that case too. The Handler binds to the looper of the thread delivering this
                // callback, so the completion runs on that same thread.
                new Handler().postDelayed(new Runnable() {
                    // When completion is null, the 300 ms post still runs and does nothing.
                    public void run() {
                        if (completion != null)
                            completion.onComplete(true, null);
                    }
                }, 300L);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        anim.start();
    }

    /**
     * Opens ConversationsActivity with no window transition. With fromLogin true, the logo's
     * current top in pixels goes along as logoTop. With fromLogin false, which is the routeStartup
     * path, no layout has been set, so the logo is not looked up. Request code 0 sends the
     * returned result codes through onActivityResult.
     */
    private void startConversations(final Boolean fromLogin) {

        final Intent intent = new Intent(this, ConversationsActivity.class);
        int top = 0;

        intent.putExtra("startFromLogin", fromLogin);
        if (fromLogin) {
            top = findViewById(R.id.access_logo).getTop();
            intent.putExtra("logoTop", top);
        }

        startActivityForResult(intent, 0);
        this.overridePendingTransition(0, 0);
    }

    /**
     * Builds the access screen. It sets the layout and then, once the content view's height is
     * known, fixes access_root to that height, installs the layout transition, and wires the Enter
     * key and the keyboard helper. The session is restored 1000 ms later.
     */
    private void showStartLayout() {

        setContentView(R.layout.start_up_layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.app_color_dark));
        }

        smsCountdownText = (TextView) findViewById(R.id.access_pin_progress_time);

        runWhenReady(new Callback() {
            @Override
            public void onComplete(Boolean success, Object object) {

                // The Integer comes from runWhenReady and is the content view's height in pixels;
                // for example, 1794 makes access_root exactly 1794 px tall.
                int height = ((Integer) object).intValue();
                LayoutTransition layoutTransition = TransitionHelper.createLayoutTransition();
                RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.access_root);
                relativeLayout.getLayoutParams().height = height;
                relativeLayout.invalidate();
                relativeLayout.setLayoutTransition(layoutTransition);
                final View view = findViewById(R.id.access_button);
                View.OnKeyListener keyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the release of Enter counts, so one key press clicks the button
                        // once. The key-down event returns false and goes on to normal handling.
                        if (event.getAction() != KeyEvent.ACTION_UP || keyCode != KeyEvent.KEYCODE_ENTER) {
                            return false;
                        }
                        view.performClick();
                        return true;
                    }
                };
                final EditText msisdnEdit = (EditText) findViewById(R.id.access_msisdn_edit_text);
                ((EditText) findViewById(R.id.access_pin_edit_text)).setOnKeyListener(keyListener);
                msisdnEdit.setOnKeyListener(keyListener);
                final ScrollView scroll = (ScrollView) findViewById(R.id.access_scroll);
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                pinController = new KeyboardFocusHelper(scroll, manager);
                pinController.setKeyboardListener(new KeyboardListener() {
                    @Override
                    public void onSettled() {
                    }

                    @Override
                    public void onStarted() {
                        // When the keyboard starts to appear, the scroll view scrolls 500 ms later
                        // to the bottom edge of the number field.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scroll.smoothScrollTo(0, msisdnEdit.getBottom());
                            }
                        }, 500);
                    }
                });
                errorLabel = (TextView) findViewById(R.id.access_notification_label);
                ((TextView) findViewById(R.id.access_privacy)).setMovementMethod(LinkMovementMethod.getInstance());
                // restoreSession runs 1000 ms later through the root's queue, after the layout
                // transition has been set, so the form's visibility changes go through that
                // transition.
                relativeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restoreSession();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Reports the content view's height to the completion as an Integer once the content view
     * has been laid out.
     */
    private void runWhenReady(final Callback completion) {

        final View main = getWindow().findViewById(android.R.id.content);

        // The height is read in a runnable posted to the content view rather than directly, so it
        // runs later on the main thread and not during showStartLayout's own call. The value is
        // kept in contentHeight and then handed to the completion.
        main.post(new Runnable() {
            @Override
            public void run() {

                // With a null completion nothing happens, and contentHeight keeps its old value.
                if (completion != null) {
                    contentHeight = main.getHeight();
                    completion.onComplete(true, contentHeight);
                }
            }
        });
    }

    /**
     * Shows one error line. The text is set, then an animation set waits 600 ms and over 4000 ms
     * moves the label up by 32 dp while fading it from opaque to clear. At the end the text is
     * cleared and the label hidden with INVISIBLE, so its space stays in the layout. An empty
     * message still runs the whole animation.
     */
    private void showErrorMessage(String message) {

        errorLabel.setText(message);

        TranslateAnimation moveUp = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, -(int)AppUtils.dpToPx(32));

        AnimationSet finalAnim = new AnimationSet(true);
        finalAnim.addAnimation(moveUp);
        finalAnim.setStartOffset(600);
        finalAnim.setDuration(4000);
        finalAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                errorLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                errorLabel.clearAnimation();
                errorLabel.setText("");
                errorLabel.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0);
        finalAnim.addAnimation(fadeOut);

        // The set shares one interpolator, the cubic Bézier (0.4, 0, 1, 1), so the move and the
        // fade both start slowly and speed up toward the end.
        finalAnim.setInterpolator(new CubicBezierInterpolator(0.4, 0, 1.0, 1.0));
        errorLabel.setAnimation(finalAnim);
    }

    /**
     * Maps an access-screen error to a message. Generic server and connection codes show a toast
     * with the error's origin and numeric code; other codes are looked up by origin. Example:
     * origin -9000 with UserManagerRegisterErrorCodeInvalidMsisdn shows the not-valid-number
     * message, while an origin and code with no entry leave message empty, and showErrorMessage
     * runs with an empty text.
     */
    private void showAccessError(AppError error) {

        // junit's Assert throws AssertionFailedError for a null error or a null errorCode, so
        // callers must pass a complete AppError.
        Assert.assertNotNull(error);
        Assert.assertNotNull(error.errorCode);

        String message = "";

        switch (error.errorCode){
            // Generic error
            case StatusErrorCodeUnexpected:
            case StatusErrorCodeObjectNotFound:
            case StatusErrorCodeTokenNotFound:
            case StatusErrorCodeTokenExpired:
            case ApiErrorCodeConnectionFail:
            case ApiErrorCodeJsonParse:
            case ApiErrorCodeInvalidResponseCode:
            case ApiErrorCodeNoStandardResponseCode:
            case ApiErrorCodeMalformedJsonResponse:
            {
                message = getResources().getString(R.string.access_accessUserGenericError_msg);

                AppUtils.showErrorToast(message, error.origin, error.errorCode.getValue());
                break;
            }
            case StatusErrorCodeIvalidParams: {

                message = getResources().getString(R.string.access_accessUserEmptyMSISDNError_msg);

                AppUtils.showErrorToast(message, error.origin, error.errorCode.getValue());
            }
            default: {
                switch (error.origin) {
                    // User manager errors
                    case -9000: {
                        switch (error.errorCode) {
                            case UserManagerRegisterErrorCodeEmptyMsisdn:
                                message = getResources().getString(R.string.access_accessUserEmptyMSISDNError_msg);
                                break;
                            case UserManagerRegisterErrorCodeInvalidMsisdn:
                                message = getResources().getString(R.string.access_accessUserNotValidMSISDNError_msg);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Origin -3000 covers PIN request errors, and only too many attempts has its
                    // own message here.
                    case -3000: {
                        switch (error.errorCode) {
                            case RequestTokenErrorCodeTooManyAttemps:
                                message = getResources().getString(R.string.access_accessUserRequestPinToManyAttemptsError_msg);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    case -2000: {
                        switch (error.errorCode) {
                            // Api manager errors
                            case ApiErrorCodeNoConnection:
                                message = getResources().getString(R.string.access_accessUserNoConnectionAvailable_msg);
                                break;

                            default:
                                break;
                        }
                    }
                    default:
                        break;
                }
                showErrorMessage(message);
                break;
            }
        }
    }

    /**
     * Maps login errors as showAccessError does, but with no asserts. An error with a null
     * errorCode shows the generic login toast with code 0 and returns before the switch, which
     * needs a non-null enum. LoginErrorCodeNotYetRegistered is grouped with the generic toast
     * codes.
     */
    private void showLoginError(AppError error) {

        String message = "";

        if(error.errorCode == null){
            AppUtils.showErrorToast(getResources().getString(R.string.access_loginUserGenericError_msg), error.origin, 0);
            return;
        }

        switch (error.errorCode){
            // Generic error
            case StatusErrorCodeUnexpected:
            case StatusErrorCodeIvalidParams:
            case StatusErrorCodeObjectNotFound:
            case StatusErrorCodeTokenNotFound:
            case StatusErrorCodeTokenExpired:
            case ApiErrorCodeConnectionFail:
            case ApiErrorCodeJsonParse:
            case ApiErrorCodeInvalidResponseCode:
            case ApiErrorCodeNoStandardResponseCode:
            case ApiErrorCodeMalformedJsonResponse:
            case LoginErrorCodeNotYetRegistered:
            {
                message = getResources().getString(R.string.access_loginUserGenericError_msg);

                AppUtils.showErrorToast(message, error.origin, error.errorCode.getValue());
                break;
            }
            default:{
                switch (error.origin) {
                    // User manager errors
                    case -9000: {
                        switch (error.errorCode) {
                            case UserManagerLoginErrorCodeEmptyMsisdn: {
                                message = getResources().getString(R.string.access_loginUserEmptyMSISDNError_msg);
                                break;
                            }
                            case UserManagerLoginErrorCodeInvalidMsisdn: {
                                message = getResources().getString(R.string.access_loginUserNotValidMSISDNError_msg);
                                break;
                            }
                            case UserManagerLoginErrorCodeEmptyPwd:
                                message = getResources().getString(R.string.access_loginUserEmptyPasswordError_msg);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    // Origin -6000 carries the server's login answers, and a wrong password gets
                    // its own message.
                    case -6000: {
                        switch (error.errorCode) {
                            case LoginErrorCodeWrongPassword:
                                message = getResources().getString(R.string.access_loginUserWrongPasswordError_msg);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    case -2000: {
                        switch (error.errorCode) {
                            // Api manager errors
                            case ApiErrorCodeNoConnection:
                                message = getResources().getString(R.string.access_loginUserNoConnectionAvailable_msg);
                                break;

                            default:
                                break;
                        }
                    }
                    default:
                        break;
                }
                showErrorMessage(message);
                break;
            }
        }
    }

    /**
     * Maps register errors, from local validation or from the server, to messages.
     */
    private void showRegisterError(AppError error) {

        Assert.assertNotNull(error);
        Assert.assertNotNull(error.errorCode);

        String message = "";

        // As in showAccessError, a null error or code fails the asserts above.
        // CreateUserErrorCodeNotYetRegistered is grouped with the generic codes and gets the
        // register toast.
        switch (error.errorCode){
            // Generic error
            case StatusErrorCodeUnexpected:
            case StatusErrorCodeIvalidParams:
            case StatusErrorCodeObjectNotFound:
            case StatusErrorCodeTokenNotFound:
            case StatusErrorCodeTokenExpired:
            case ApiErrorCodeConnectionFail:
            case ApiErrorCodeJsonParse:
            case ApiErrorCodeInvalidResponseCode:
            case ApiErrorCodeNoStandardResponseCode:
            case ApiErrorCodeMalformedJsonResponse:
            case CreateUserErrorCodeNotYetRegistered:
            {
                message = getResources().getString(R.string.access_registerUserGenericError_msg);

                AppUtils.showErrorToast(message, error.origin, error.errorCode.getValue());
                break;
            }
            default:{

                switch (error.origin) {
                    // User manager errors
                    case -9000: {
                        switch (error.errorCode) {
                            case UserManagerRegisterErrorCodeEmptyMsisdn: {
                                message = getResources().getString(R.string.access_registerUserEmptyMSISDNError_msg);
                                break;
                            }
                            case UserManagerRegisterErrorCodeInvalidMsisdn: {
                                message = getResources().getString(R.string.access_registerUserNotValidMSISDNError_msg);
                                break;
                            }
                            case UserManagerRegisterErrorCodeEmptyPin:
                                message = getResources().getString(R.string.access_registerUserEmptyPinError_msg);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    // Origin -5000 carries the account-creation answers. A wrong PIN gets its own
                    // message, which appears in the register form that onButtonClick reopens.
                    case -5000: {
                        switch (error.errorCode) {
                            case CreateUserErrorCodeWrongPin:
                                message = getResources().getString(R.string.access_registerUserWrongPinError_msg);
                                break;

                            default:
                                break;
                        }
                        break;
                    }
                    case -2000: {
                        switch (error.errorCode) {
                            // Api manager errors
                            case ApiErrorCodeNoConnection:
                                message = getResources().getString(R.string.access_registerUserNoConnectionAvailable_msg);
                                break;

                            default:
                                break;
                        }
                    }
                    default:
                        break;
                }

                showErrorMessage(message);

                break;
            }
        }
    }

    /**
     * Maps the recover-password errors from onFirstLabelClick. A not-yet-registered number is
     * handled like the generic codes and gets a toast. Origin -7000 with too many attempts and
     * origin -2000 with no connection get inline messages, and any other combination shows an
     * empty message.
     */
    final void showRecoverError(AppError error) {

        Assert.assertNotNull(error);
        Assert.assertNotNull(error.errorCode);

        String message = "";

        switch (error.errorCode){
            // Generic error
            case StatusErrorCodeUnexpected:
            case StatusErrorCodeIvalidParams:
            case StatusErrorCodeObjectNotFound:
            case StatusErrorCodeTokenNotFound:
            case StatusErrorCodeTokenExpired:
            case ApiErrorCodeConnectionFail:
            case ApiErrorCodeJsonParse:
            case ApiErrorCodeInvalidResponseCode:
            case ApiErrorCodeNoStandardResponseCode:
            case ApiErrorCodeMalformedJsonResponse:
            case RecoverPasswordErrorCodeNotYetRegistered:
            {
                message = getResources().getString(R.string.access_recoverPasswordGenericError_msg);

                AppUtils.showErrorToast(message, error.origin, error.errorCode.getValue());
                break;
            }
            default:{

                switch (error.origin) {
                    case -7000: {
                        switch (error.errorCode) {
                            case RecoverPasswordErrorCodeTooManyAttemps:
                                message = getResources().getString(R.string.access_recoverPasswordToManyAttemptsError_msg);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case -2000: {
                        switch (error.errorCode) {

                            // Api manager errors
                            case ApiErrorCodeNoConnection:
                                message = getResources().getString(R.string.access_recoverPasswordNoConnectionAvailable_msg);
                                break;

                            default:
                                break;
                        }
                    }
                    default:
                        break;
                }

                showErrorMessage(message);

                break;
            }
        }
    }

    /**
     * Server errors from resend-PIN are shown through the access messages.
     */
    final void onAccessResult(AppError error) {

        showAccessError(error);
    }

    /**
     * Hides the soft keyboard through the focused view's window token; with no focused view,
     * nothing is done. HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
     */
    private void hideKeyboard() {

        //Hide keyboard
        if(getCurrentFocus()!= null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void ignoreClick(View v) {
    }

    // region - user interaction

    final void startSmsWait() {

        // Starts waiting for the SMS PIN. A receiver is registered for the SMS_RECEIVED broadcast,
        // the wait indicator appears showing "60s", and a 60-second countdown runs. This
        // overwrites smsReceiver, so an earlier receiver is unregistered only if stopSmsWait ran
        // first, as in onFirstLabelClick.
        smsReceiver = new SmsBroadcastReceiver();
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        smsCountdownText.setText("60s");
        findViewById(R.id.access_sms_wait_container).setVisibility(View.VISIBLE);

        if(smsCountdownTimer != null) {
            smsCountdownTimer.cancel();
        }

        // The countdown runs for 60,000 ms with a tick every 1,000 ms. The "60s" set above is
        // visible only until the first tick.
        smsCountdownTimer = new CountDownTimer(60 * 1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division drops the fraction, so 59,987 ms left shows "59s".
                smsCountdownText.setText(String.format("%ds", millisUntilFinished / 1000));
            }

            public void onFinish() {
                // When times out

                smsCountdownText.setText("");
                // The timer clears its own field before stopSmsWait, so a later startSmsWait finds
                // nothing to cancel. On timeout the receiver is removed and the support button
                // appears.
                smsCountdownTimer = null;
                stopSmsWait();
                // The timeout shows the support button.
                setSupportVisible(true);
            }
        };
        smsCountdownTimer.start();
    }

    /**
     * Ends the SMS wait. The null reset means the receiver is unregistered at most once. The
     * indicator becomes INVISIBLE rather than GONE, so it keeps its space and the PIN field laid
     * out LEFT_OF it keeps its width.
     */
    final void stopSmsWait() {

        if(smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        findViewById(R.id.access_sms_wait_container).setVisibility(View.INVISIBLE);
    }

    /**
     * Shows or hides the support button through the same transition helper, with no delay. Hiding
     * uses GONE, so the button takes no space.
     */
    private void setSupportVisible(boolean visible) {

        ArrayList<View> animViews2 = new ArrayList<>();
        animViews2.add(findViewById(R.id.access_support_button));

        ArrayList<Integer> toVisibility2 = new ArrayList<>();
        toVisibility2.add(visible ? View.VISIBLE : View.GONE);

        ArrayList<Integer> millis2 = new ArrayList<>();
        millis2.add(0);

        TransitionHelper.animateViews(animViews2, toVisibility2, millis2);
    }


    // endregion

    // region - other user input

    private HashMap<String, String> readFormFields() {

        // Returns the raw field texts keyed by msisdnPrefKey and prefixPrefKey, with nothing
        // trimmed or normalized. An empty field gives an empty string.
        EditText phoneField = (EditText) findViewById(R.id.access_msisdn_edit_text);
        String phone = phoneField.getText().toString();

        TextView prefixField = (TextView) findViewById(R.id.access_prefix_text);
        String prefix = prefixField.getText().toString();

        HashMap<String, String> results = new HashMap<>();
        results.put(prefixPrefKey, prefix);
        results.put(msisdnPrefKey, phone);

        return results;
    }

    // endregion

    // region - not activity lifecycle

    @Override
    public void onCountrySelected(String dialingCode, String regionCode) {

        // The choice is applied only while the country list is in the prefix frame. The list is
        // removed, the prefix field shows the new dialing code, and the region code is stored
        // encrypted, so the access branch of onButtonClick turns it back into that dialing code.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.access_prefix_fragment_frame);

        if (frag != null) {
            getSupportFragmentManager().beginTransaction().remove(frag).commit();

            TextView phoneText = (TextView) findViewById(R.id.access_prefix_text);
            phoneText.setText(dialingCode);

            AppUtils.setStringPref("REGION_PREF_KEY", AppUtils.encryptAes(regionCode, "YOUR_16_CHAR_KEY"));
        }
    }

    @Override
    public void handleEvent(NotificationName id, HashMap<String, Object> info) {

        switch (id) {
            case NotificationPINReceived: {

                // The PIN is read from the info map under NotificationCenter.infoKey. A non-empty
                // PIN fills the PIN field and ends the SMS wait without submitting, so the user
                // still presses the button. A null or empty value is ignored.
                String pin = (String) info.get(NotificationCenter.infoKey);
                if (pin != null && !pin.equals("")) {

                    EditText text = ((EditText) findViewById(R.id.access_pin_edit_text));
                    text.setText(pin);
                    stopSmsWait();
                }

                break;
            }
            default:
                break;
        }
    }
    //endregion
}
