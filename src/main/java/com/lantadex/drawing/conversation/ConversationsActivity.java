/*
 * Lists the user's conversations and hosts the painter, the player and the options panel as
 * fragments layered over that list. onCreate sets up the image loader and reads launch extras into
 * openSettingsAction, pendingAction and pendingTarget. It then either plays the entry animation or
 * builds the list straight away. onResume consumes those fields once per start, guarded by
 * settingsHandled, which onStop resets. The open overlays are tracked in optionsFragment,
 * playerFragment and paintFragment, while inputLocked and optionsOpen decide what a tap or the
 * home button does; onBackPressed unwinds them. Manager notifications refresh the adapter, the
 * first-message hint and the conversation list sent to the wearable.
 */
package com.lantadex.drawing.conversation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ApiRequestQueue;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.NotificationCenter;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.api.WearableSync;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.CustomClippableView;
import com.lantadex.drawing.custom.DismissCallbacks;
import com.lantadex.drawing.custom.SwipeDismissTouchListener;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.ConversationActionResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.notification.GCMIntentService;
import com.lantadex.drawing.notification.NotificationListener;
import com.lantadex.drawing.options.OptionsFragment;
import com.lantadex.drawing.options.OptionsFragmentInterface;
import com.lantadex.drawing.options.PreferencesFragment;
import com.lantadex.drawing.options.ProfileFragment;
import com.lantadex.drawing.options.TutorialFragment;
import com.lantadex.drawing.painter.FABView;
import com.lantadex.drawing.painter.OnIndexChangedListener;
import com.lantadex.drawing.painter.OnToggleListener;
import com.lantadex.drawing.painter.PaintFragment;
import com.lantadex.drawing.painter.PainterAnimations;
import com.lantadex.drawing.painter.PlayerFragment;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.NotificationName;
import com.lantadex.drawing.utils.ApiResultCallback;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.baoyz.widget.PullRefreshLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.util.HashMap;

/**
 * Besides being the screen, it is the list's click and long-click listener, the scroll-state
 * target, a notification listener, the options panel's selection target and the painter's
 * index-change target. All of these share the overlay fields declared below.
 */
public class ConversationsActivity extends AppboyParentActivity
    implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NotificationListener, OptionsFragmentInterface, OnIndexChangedListener {

    /**
     * Tag passed to every debug log written by this class.
     */
    static final String TAG = ConversationsActivity.class.getCanonicalName();

    /**
     * The same array is passed to addListeners in onCreate and to removeListeners in onDestroy. A
     * name handled in handleEvent but missing here is never delivered.
     */
    private final NotificationName[] notificationTypes = new NotificationName[]{
        NotificationName.NotificationUserIsJustLoggedOut,
        NotificationName.NotificationConversationManagerDidGetMessages,
        NotificationName.NotificationConversationManagerFailGetMessages,
        NotificationName.NotificationConversationManagerFailSendMessages,
        NotificationName.NotificationConversationManagerDidClearLastMessage,
        NotificationName.NotificationConversationManagerDidSendMessages,
        NotificationName.NotificationInfoPushDidArrived,
        NotificationName.NotificationContactsManagerDidCompleteGetFriends
    };

    /**
     * Indices received by selectOption, one per case of its switch.
     */
    private final int OPTION_PROFILE = 0;
    private final int OPTION_PREFERENCES = 1;
    private final int OPTION_INVITE = 2;
    private final int OPTION_FAQ = 3;
    private final int OPTION_TUTORIAL = 4;
    private final int OPTION_FEEDBACK = 5;
    private final int OPTION_RATE = 6;
    private final int OPTION_ABOUT = 7;

    /**
     * Created in setupList and null before that, which is why the notification and delete handlers
     * check it before calling notifyDataSetChanged.
     */
    ConversationAdapter conversationAdapter = null;
    ListView conversationList = null;
    private Toolbar toolbar = null;
    /**
     * Resolved from the theme's actionBarSize in onCreate. It feeds the refresh spinner padding,
     * the logo animation targets, the hint arrow margin and the player's cellTop for pending
     * messages.
     */
    int actionBarHeight = 0;
    /**
     * Captured only on Lollipop and later, and stays 0 otherwise. It is the colour the status bar
     * is animated back to whenever an overlay closes.
     */
    private int statusBarColor = 0;
    /**
     * Recomputed from ConversationManager after messages arrive, are sent or cleared, and after a
     * row is deleted.
     */
    int conversationCount = 0;
    /**
     * Set while a player is opening or open. onItemClick and onIndexChanged refuse to open another
     * overlay while it is true, and every close path clears it.
     */
    boolean inputLocked = false;
    /**
     * Decides whether the home button opens the options panel or behaves like back.
     */
    boolean optionsOpen = false;
    /**
     * Keeps a second profile page from being stacked. It is cleared when the "stack" back entries
     * are popped.
     */
    private boolean profileOpen = false;
    /**
     * Static client returned by WearableSync.connect and passed to every wearable call in this
     * class. onStart reconnects it and onStop disconnects it.
     */
    public static GoogleApiClient apiClient = null;
    /**
     * Set on connection, and also once a resolution has been tried or found impossible. The
     * failure handler therefore starts a resolution at most once.
     */
    boolean googleConnected = false;
    /**
     * False from each onStop until the first onResume after it. Intent actions are stored and
     * handled only in that window.
     */
    private boolean settingsHandled = false;
    private PullRefreshLayout refreshLayout = null;
    private FABView fab = null;
    OptionsFragment optionsFragment = null;
    PlayerFragment playerFragment = null;
    PaintFragment paintFragment = null;
    private MaterialMenuDrawable menuDrawable = null;
    /**
     * Settings action from the launch intent, forwarded to the options panel as an argument and
     * cleared once handleSettingsAction has used it.
     */
    private String openSettingsAction = null;
    /**
     * Either "New_Message" or "New_User", set from the intent's boolean extras. When both booleans
     * are true, the message one wins.
     */
    private String pendingAction = null;
    /**
     * Conversation id for "New_Message" or phone number for "New_User", read by
     * handlePendingAction's fragment callbacks.
     */
    String pendingTarget = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStatusBarColor exists only from Lollipop, so older devices keep 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarColor = getWindow().getStatusBarColor();
        }

        // Width of one cell in a three-column grid with four margins. For example, a 1080 px
        // screen with a 12 px margin gives (1080 - 48) / 3 = 344 px. That size caps the decoded
        // images kept in the memory cache.
        int bgSize = (AppUtils.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.bg_grid_margin) * 4) / 3;

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration loaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(bgSize, bgSize)
                .defaultDisplayImageOptions(options)
                .build();
        // The loader singleton must be initialised before the adapter displays any image.
        ImageLoader.getInstance().init(loaderConfiguration);

        // onDestroy resets this manager's instance, pairing with the setup here.
        S3ImageManager.getInstance().initCredentials(null);

        // Clears the notification counter matching the intent that opened the screen.
        resetNotificationCounters(this.getIntent());

        // The same parsing runs in onNewIntent. Here it runs unconditionally, because
        // settingsHandled is still false on creation.
        if (getIntent() != null && getIntent().getExtras() != null) {
            openSettingsAction = getIntent().getExtras().getString("Open_Settings_Action");
            if (getIntent().getBooleanExtra("new_message_info", false)) {
                pendingAction = "New_Message";
                pendingTarget = getIntent().getExtras().getString("ConversationId");
            } else if (getIntent().getBooleanExtra("new_user_info", false)) {
                pendingAction = "New_User";
                pendingTarget = getIntent().getExtras().getString("Msisdn");
            }
        }

        // The layout must be set before any findViewById below, and the toolbar must exist before
        // it becomes the support action bar.
        this.setContentView(R.layout.conversation_layout);
        toolbar = (Toolbar) this.findViewById(R.id.conversation_toolbar);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // This drawable stands in as the home indicator. It animates to ARROW when the options
        // panel opens and back to BURGER when it closes.
        menuDrawable = new MaterialMenuDrawable(this, getResources().getColor(R.color.app_color), MaterialMenuDrawable.Stroke.THIN);
        this.getSupportActionBar().setHomeAsUpIndicator(menuDrawable);
        menuDrawable.setNeverDrawTouch(false);

        // The attribute is read from the action bar's themed context, so the height matches the
        // toolbar theme. The TypedArray must be recycled after use.
        int[] attribute = new int[] { R.attr.actionBarSize };
        TypedArray array = this.getSupportActionBar().getThemedContext().obtainStyledAttributes(attribute);
        actionBarHeight = (int) array.getDimension(0, 0);
        array.recycle();

        refreshLayout = (PullRefreshLayout) findViewById(R.id.conversation_pull_to_refresh);
        // Top padding equal to the toolbar height keeps the spinner below the toolbar. The spinner
        // starts visible and is stopped by the DidGetMessages or FailGetMessages notification.
        refreshLayout.setRefreshStyle(0);
        refreshLayout.setDrawablePadding(0, actionBarHeight, 0, 0);
        refreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.ciao_colors));
        refreshLayout.setRefreshing(true);

        // The FAB is attached in onResume and detached in onPause.
        fab = (FABView) this.findViewById(R.id.fabId);

        // Registered before any load starts, so manager notifications fired by the loads in
        // setupList are received.
        NotificationCenter.getInstance().addListeners(this, this.notificationTypes);

        //Anim di entrata
        Boolean showAnims = this.getIntent().getBooleanExtra("startFromLogin", false);
        // Starting top margin for the logo, defaulting to 0. It is used only when startFromLogin
        // is true.
        int logoMargin = this.getIntent().getIntExtra("logoTop", 0);

        // With the entry animation, setupList runs only when that animation ends. Otherwise the
        // list is built immediately.
        if (showAnims) {
            this.animateLogoMargin(logoMargin);
        } else {
            this.setupList();
        }

        // Both calls run on every creation. registerDeviceToken returns early when the stored
        // token and app version are current.
        this.registerDeviceToken();
        this.connectGoogleApi();
    }

    @Override
    public void onBackPressed() {

        // Captured before any popping so the player and painter callbacks remove the fragment that
        // was current when back was pressed. Options are checked before player, and player before
        // painter.
        final Fragment fragment = this.getCurrentFragment();
        final ConversationsActivity activity = this;
        if (fragment != null) {
            // Sub-pages opened from the options panel are added under the back stack name "stack".
            // This pops them and returns false when there are none, so one press closes a sub-page
            // before the panel itself.
            if (this.getSupportFragmentManager().popBackStackImmediate("stack", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                setToolbarTitle(false, null);
                inputLocked = false;
                profileOpen = false;
            } else {
                // The hint is refreshed before the close animation starts and again once the panel
                // is removed.
                this.updateFirstMessageHint();

                if (this.optionsOpen && this.optionsFragment != null) {
                    // Slides the list back from a full screen height below to its resting place,
                    // mirroring the opening slide in onOptionsItemSelected.
                    int imageEndPosition = AppUtils.getScreenHeight();

                    this.animateStatusBar();

                    ObjectAnimator anim = ObjectAnimator.ofFloat(activity.findViewById(R.id.conversation_pull_to_refresh), "translationY", imageEndPosition, 0);
                    anim.setDuration(200);
                    anim.setInterpolator(CubicBezierInterpolator.DECELERATE);
                    anim.start();

                    menuDrawable.animateIconState(MaterialMenuDrawable.IconState.BURGER, true);
                    // Fields are reset only when the slide-out reports finished. An unfinished
                    // toggle leaves the panel referenced and optionsOpen true.
                    this.optionsFragment.slideOut(false, new OnToggleListener() {
                        @Override
                        public void onToggled(boolean finished) {
                            if (finished) {
                                FragmentManager manager = activity.getSupportFragmentManager();
                                manager.beginTransaction().remove(optionsFragment).commit();
                                optionsFragment = null;

                                activity.updateFirstMessageHint();

                                optionsOpen = false;
                                activity.inputLocked = false;
                            }
                        }
                    });
                } else if (playerFragment != null) {
                    // canLeave is read before requestLeave, and the status bar is animated only
                    // when it returned true.
                    boolean shouldAnimate = this.playerFragment.canLeave();

                    this.playerFragment.requestLeave(new OnToggleListener() {
                        @Override
                        public void onToggled(boolean finished) {
                            if (finished) {
                                FragmentManager manager = activity.getSupportFragmentManager();
                                // Removes the fragment captured at the top of the method, which is
                                // the player in the main frame.
                                manager.beginTransaction().remove(fragment).commit();

                                activity.playerFragment = null;
                                activity.inputLocked = false;
                            }
                        }
                    });
                    if (shouldAnimate) {
                        this.animateStatusBar();
                    }

                } else if (paintFragment != null) {

                    // Same pattern as the player branch: leave hands back completion through the
                    // toggle listener, and the status bar follows canLeave.
                    boolean shouldAnimate = this.paintFragment.canLeave();
                    this.paintFragment.leave(new OnToggleListener() {
                        @Override
                        public void onToggled(boolean finished) {
                            if (finished) {
                                FragmentManager manager = activity.getSupportFragmentManager();
                                manager.beginTransaction().remove(fragment).commit();

                                activity.paintFragment = null;
                                activity.inputLocked = false;
                            }
                        }
                    });
                    if (shouldAnimate) {
                        this.animateStatusBar();
                    }
                }
            }
        } else {
            // With no fragment shown, back closes the screen with result code 100.
            this.setResult(100);
            this.finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Connects again on every start, because onStop disconnects the client.
        WearableSync.getInstance().connectClient(apiClient);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with detach in onPause, so the FAB is attached only while the screen is resumed.
        if (fab != null) {
            fab.attach(this);
        }

        // When both values are set, the settings action runs first and the pending action second,
        // in the same resume.
        if (openSettingsAction != null && !settingsHandled) {
            this.handleSettingsAction(openSettingsAction);
        }
        if (pendingAction != null && !settingsHandled) {
            this.handlePendingAction(pendingAction);
        }

        // Set even when nothing was pending, so later resumes within the same start skip both
        // handlers until onStop resets the flag.
        this.settingsHandled = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Counters are reset for every new intent, even when its extras are ignored below.
        this.resetNotificationCounters(intent);

        Bundle extras = intent.getExtras();
        // Extras are stored only while settingsHandled is false, that is after an onStop. If the
        // screen was merely paused, the flag is still true and these extras are not recorded.
        if (extras != null && !settingsHandled) {
            openSettingsAction = extras.getString("Open_Settings_Action");
            if (intent.getBooleanExtra("new_message_info", false)) {
                pendingAction = "New_Message";
                pendingTarget = intent.getExtras().getString("ConversationId");
            } else if (intent.getBooleanExtra("new_user_info", false)) {
                pendingAction = "New_User";
                pendingTarget = intent.getExtras().getString("Msisdn");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (fab != null) {
            fab.detach(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with connectClient in onStart.
        WearableSync.getInstance().disconnectClient(apiClient);

        // Cleared so an action is never replayed on a later start without a new intent.
        openSettingsAction = null;
        pendingAction = null;
        this.settingsHandled = false;
    }

    @Override
    protected void onDestroy() {
        // Uses the same array as the registration in onCreate.
        NotificationCenter.getInstance().removeListeners(this, this.notificationTypes);
        S3ImageManager.resetInstance();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results carrying a data intent are handled. Request code 1000 is the contact editor
        // launched by addContact.
        if (data != null) {
            switch (requestCode) {
                case 1000:
                    // Reloads contacts so the new entry is seen by later isNotInContacts checks.
                    ContactManager.getInstance().refreshContacts();

                    Toast.makeText(
                            ConversationsActivity.this,
                            this.getResources().getString(R.string.conversations_insertContact_success_text),
                            Toast.LENGTH_SHORT
                    ).show();

                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Permission results are forwarded by hand to the painter when it is the fragment in the
        // main frame.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.conversation_frame);

        // Only a PaintFragment in the main frame receives the forwarded result.
        if (fragment instanceof PaintFragment) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated. The only handled item is the home button in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // While the panel is open, home closes it through the same path as back.
                if (this.optionsOpen) {

                    this.onBackPressed();
                } else {
                    this.optionsOpen = true;

                    Bundle args = new Bundle();
                    // The panel receives the toolbar's measured height as an argument.
                    args.putInt("toolbarH", this.toolbar.getHeight());

                    this.optionsFragment = new OptionsFragment();
                    optionsFragment.setArguments(args);

                    menuDrawable.animateIconState(MaterialMenuDrawable.IconState.ARROW, true);

                    // Pushes the list one screen height down while the panel is added to its own
                    // frame.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(this.findViewById(R.id.conversation_pull_to_refresh), "translationY", 0, AppUtils.getScreenHeight());
                    anim.setDuration(200);
                    anim.setInterpolator(CubicBezierInterpolator.ACCELERATE);
                    anim.start();

                    FragmentManager manager = this.getSupportFragmentManager();
                    manager.beginTransaction().add(R.id.conversation_option_frame, optionsFragment).commit();

                    this.fab.hide();
                }
                break;
        }


        // Returns true for every item, including ids the switch ignores.
        return true;
    }

    @Override
    public void onIndexChanged(int index) {

        final ConversationsActivity activity = this;

        // Index 0 opens the painter and index 3 sends the painter's message. Any other index is
        // ignored.
        switch (index) {

            case 0:


                // Blocked while input is locked or a painter already exists, so repeated index-0
                // events add at most one painter.
                if (!inputLocked && paintFragment == null) {

                    // Shrinks the hint clip from half the screen height to the default radius over
                    // 300 ms, then adds the painter. If the clip is already invisible, the
                    // callback fires at once and the painter appears without animation.
                    this.animateClipReveal(AppUtils.getScreenHeight() / 2, CustomClippableView.defaultClipRadius, false, 300, new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object info) {

                            if (success) {
                                activity.paintFragment = new PaintFragment();

                                FragmentManager manager = activity.getSupportFragmentManager();
                                manager.beginTransaction().add(R.id.conversation_frame, activity.paintFragment).commit();
                            }
                        }
                    });
                }
                break;

            case 3:

                if (this.paintFragment != null) {
                    // Does nothing when no painter is open.
                    this.paintFragment.sendMessage();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Only rows whose tag names a conversation with at least one contact open the player, and
        // only while input is not locked.
        if (!inputLocked && view != null && view.getTag() != null && ConversationManager.getInstance().getContacts((String) view.getTag()).length != 0) {

            // Locked before the animation starts, so taps during the 300 ms reveal are ignored.
            this.inputLocked = true;

            // Clearing first access makes updateFirstMessageHint choose the second hint for a lone
            // special conversation from now on.
            User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
            user.setFirstAccess(false);
            user.update();

            this.fab.show();


            this.animateClipReveal(AppUtils.getScreenHeight()/2, CustomClippableView.defaultClipRadius, false, 300, new Callback() {
                @Override
                public void onComplete(Boolean success, Object info) {

                    if (success) {

                        // The player's conversation id comes from the inner cell's tag rather than
                        // the row's tag checked above. The cell's top is passed as cellTop.
                        View cellCluster = view.findViewById(R.id.conversation_item_cell);
                        if (cellCluster != null) {
                            String conversationId = (String) cellCluster.getTag();

                            Bundle args = new Bundle();
                            int top = cellCluster.getTop();
                            args.putInt("cellTop", top);
                            args.putString("conversationId", conversationId);
                            playerFragment = new PlayerFragment();
                            playerFragment.setArguments(args);

                            FragmentManager manager = getSupportFragmentManager();
                            manager.beginTransaction().add(R.id.conversation_frame, playerFragment).commit();
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The row is assumed to contain the cell view whose tag holds the conversation id.
        View cellCluster = view.findViewById(R.id.conversation_item_cell);
        String conversationId = (String) cellCluster.getTag();
        String[] contacts = ConversationManager.getInstance().getContacts(conversationId);
        // Returns false for unknown conversations and those with no contact, which leaves the
        // event unconsumed.
        if (contacts == null || contacts.length == 0) {
            return false;
        }

        // Only the first contact of the conversation is considered.
        String contact = contacts[0];
        // Returns true, consuming the event, only when the contact editor is launched.
        if (ContactManager.getInstance().isNotInContacts(contact)) {

            this.addContact(contact);
            return true;
        }

        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // The FAB is half transparent while the list moves and fully opaque when it settles.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            fab.setAlpha(1.0f);
        } else {
            fab.setAlpha(0.5f);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Wires pull-to-refresh, row clicks, the row entry animation and swipe-to-delete. It then
     * pulls contacts, loads conversations and attaches the adapter. Runs from onCreate or at the
     * end of the logo animation.
     */
    final void setupList() {

        final ConversationsActivity activity = this;

        refreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Before the first successful load, a pull repeats the full load. Afterwards it
                // only syncs messages, and the spinner stops when the DidGetMessages or
                // FailGetMessages notification arrives.
                if (!ConversationManager.getInstance().loaded) {

                    ConversationManager.getInstance().loadConversations(true, new Callback() {
                        @Override
                        public void onComplete(Boolean success, Object info) {
                            if (success) {
                                // UI work is posted to the main looper so it runs on the UI thread
                                // whichever thread delivers the callback.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The adapter is attached on success and on failure alike,
                                        // so the list always shows whatever the adapter holds.
                                        conversationList.setAdapter(conversationAdapter);
                                        updateFirstMessageHint();
                                        WearableSync.getInstance().sendConversationsList(apiClient);
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        conversationList.setAdapter(conversationAdapter);
                                    }
                                });
                                Toast.makeText(activity, R.string.conversation_loadConversationsGenericError_text, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else {
                    ConversationManager.getInstance().syncMessages();
                }
            }
        });

        conversationList = (ListView) this.findViewById(R.id.conversation_list);
        conversationList.setOnItemClickListener(this);
        conversationList.setOnItemLongClickListener(this);

        //Set anims on ConversationList
        AnimationSet set = new AnimationSet(true);
        // Each row fades in while sliding from half its own width to the left.
        AlphaAnimation aAnim = new AlphaAnimation(0.0f, 1.0f);
        TranslateAnimation tA = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f
        );
        set.addAnimation(aAnim);
        set.addAnimation(tA);
        set.setDuration(400);
        set.setInterpolator(CubicBezierInterpolator.DECELERATE);
        // The delay is a fraction of the 400 ms duration, so each row starts 40 ms after the one
        // before it.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.1f);
        conversationList.setLayoutAnimation(controller);

        // Every row can be swiped away. The list view is the one the listener tracks.
        SwipeDismissTouchListener listener = new SwipeDismissTouchListener(
                conversationList,
                new DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions are adapter positions, so the first visible position is
                        // subtracted to find the child. For example, position 7 with position 5
                        // first visible is child 2. Only the first dismissed position is handled.
                        View view = listView.getChildAt(reverseSortedPositions[0] - listView.getFirstVisiblePosition());
                        String conversationId = (String) view.getTag();

                        ConversationManager.getInstance().deleteConversation(conversationId, new Callback() {
                            @Override
                            public void onComplete(Boolean success, Object info) {
                                // On success the count, adapter, wearable list and hint are
                                // refreshed. On failure only an error toast is shown.
                                if (success) {
                                    conversationCount = ConversationManager.getInstance().getConversationCount();
                                    if (conversationAdapter != null) {
                                        conversationAdapter.notifyDataSetChanged();
                                    }

                                    WearableSync.getInstance().sendConversationsList(apiClient);
                                    updateFirstMessageHint();
                                } else {
                                    Toast.makeText(activity, R.string.conversations_deletRowError_text, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
        );

        // The same listener handles touches and supplies the scroll listener, which is given this
        // activity.
        conversationList.setOnTouchListener(listener);
        conversationList.setOnScrollListener(listener.makeScrollListener(this));

        // Raised above its siblings so the list draws over the background views.
        conversationList.bringToFront();

        // Created before the load starts so the callbacks below always have an adapter to attach.
        this.conversationAdapter = new ConversationAdapter(this);

        // Conversations are loaded after the contact pull, whether or not that pull succeeded.
        ContactManager.getInstance().pullAllContacts(true, new Callback() {
            @Override
            public void onComplete(Boolean success, Object info) {
                ConversationManager.getInstance().loadConversations(true, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object info) {
                        if (success) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    conversationList.setAdapter(conversationAdapter);
                                    updateFirstMessageHint();
                                }
                            });
                            // This wearable call is made directly in the callback, not posted to
                            // the main looper.
                            WearableSync.getInstance().sendConversationsList(apiClient);
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    conversationList.setAdapter(conversationAdapter);
                                }
                            });
                            Toast.makeText(activity, R.string.conversation_loadConversationsGenericError_text, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Places the logo at the given top margin and shows the background. After 500 ms, over 600 ms,
     * it shrinks the background to the toolbar height, moves the logo's top margin to 12 dp and
     * sets the logo's height to the toolbar height minus 24 dp. When the set ends, it hides the
     * background and builds the list.
     */
    private void animateLogoMargin(final int top) {

        final Activity activity = this;
        final View view = activity.findViewById(R.id.conversation_logo_white);
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

        layoutParams.topMargin = top;

        //Put background
        findViewById(R.id.conversation_bg).setVisibility(View.VISIBLE);

        // Heights are read inside this runnable, after the 500 ms delay, rather than when the
        // method is called.
        findViewById(R.id.home_root).postDelayed(new Runnable() {
            @Override
            public void run() {

                final View b = findViewById(R.id.conversation_bg);

                // Animates from the background's current height down to actionBarHeight.
                ValueAnimator backgroundAnimation = ValueAnimator.ofInt(b.getHeight(), actionBarHeight);
                backgroundAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        // Each frame writes the new height into the layout params and requests a
                        // layout, because changing the params alone does not trigger one.
                        b.getLayoutParams().height = value.intValue();
                        b.requestLayout();
                    }
                });

                ValueAnimator logoTopMarginAnim = ValueAnimator.ofInt(top, (int) AppUtils.dpToPx(12.0f));
                logoTopMarginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        layoutParams.topMargin = value.intValue();
                        view.requestLayout();
                    }
                });

                // For example, a 168 px toolbar with 12 dp equal to 36 px gives a final logo
                // height of 168 - 72 = 96 px.
                ValueAnimator logoHeightAnim = ValueAnimator.ofInt(view.getHeight(), actionBarHeight - (int) AppUtils.dpToPx(12.0f)*2);
                logoHeightAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        layoutParams.height = value.intValue();
                        view.requestLayout();
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.playTogether(logoTopMarginAnim, logoHeightAnim, backgroundAnimation);
                set.setDuration(600);
                set.setInterpolator(CubicBezierTimeInterpolator.STANDARD);
                set.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animator) {

                                        // Only the end listener builds the list. The cancel
                                        // listener does nothing, so a cancelled set leaves the
                                        // list unset.
                                        b.setVisibility(View.GONE);
                                        setupList();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animator) {

                                    }
                                }
                );

                set.start();
            }
        }, 500);
    }

    /**
     * Chooses one of three states. With exactly one conversation accepted by isMrCiaoConversation
     * and first access still true, the top arrow and first hint show and the FAB hides. With no
     * conversations, or that single conversation after first access, the bottom arrow and second
     * hint show. Otherwise the hint clip is hidden.
     */
    final void updateFirstMessageHint() {

        // This local shadows the field of the same name. The field is not updated here.
        int conversationCount = ConversationManager.getInstance().getConversationCount();
        if (conversationCount == 1 && ConversationManager.getInstance().isMrCiaoConversation(ConversationManager.getInstance().getConversationIdAt(0)) && UserManager.getInstance().isFirstAccess()) {

            // Places the top arrow just below the first row. For example, 168 px toolbar + 216 px
            // row + 10 dp (30 px) gives a 414 px top margin.
            int margin = actionBarHeight + this.getResources().getDimensionPixelOffset(R.dimen.conversation_height) + (int)AppUtils.dpToPx(10.0f);
            View arrow = this.findViewById(R.id.conversation_first_message_arrow_top);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
            params.topMargin = margin;
            arrow.requestLayout();

            ((TextView)this.findViewById(R.id.conversation_first_message_text)).setText(R.string.conversations_firstHintLabel_text);
            this.findViewById(R.id.conversation_first_message_arrow_top).setVisibility(View.VISIBLE);
            this.findViewById(R.id.conversation_first_message_arrow_bottom).setVisibility(View.GONE);

            // Grows the clip radius from the default, with fadeIn set, so it returns at once when
            // the clip is already visible.
            this.animateClipReveal(CustomClippableView.defaultClipRadius, (int) AppUtils.dpToPx(AppUtils.getScreenHeight()) / 2, true, 600, null);
            this.fab.hide();

        } else {
            if (conversationCount == 0 || (conversationCount == 1 && ConversationManager.getInstance().isMrCiaoConversation(ConversationManager.getInstance().getConversationIdAt(0)) && !UserManager.getInstance().isFirstAccess())) {
                ((TextView)this.findViewById(R.id.conversation_first_message_text)).setText(R.string.conversations_secondHintLabel_text);

                View arrow = this.findViewById(R.id.conversation_first_message_arrow_bottom);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)arrow.getLayoutParams();
                // Lifts the bottom arrow above the FAB by its size plus one margin and starts it
                // at the horizontal centre of the screen.
                params.bottomMargin = this.getResources().getDimensionPixelOffset(R.dimen.custom_fab_dim)+this.getResources().getDimensionPixelSize(R.dimen.custom_margin);
                params.leftMargin = AppUtils.getScreenWidth()/2;
                arrow.requestLayout();

                this.findViewById(R.id.conversation_first_message_arrow_top).setVisibility(View.GONE);
                this.findViewById(R.id.conversation_first_message_arrow_bottom).setVisibility(View.VISIBLE);

                this.animateClipReveal(CustomClippableView.defaultClipRadius, (int) AppUtils.dpToPx(AppUtils.getScreenHeight()) / 2, true, 600, null);
            } else {
                this.findViewById(R.id.conversation_first_message_clip).setVisibility(View.INVISIBLE);
            }

            // The FAB is shown only when no overlay fragment is open.
            if (this.optionsFragment == null && this.paintFragment == null && this.playerFragment == null) {
                this.fab.show();
            }
        }

        // Runs after every branch, so an open options panel always keeps the FAB hidden.
        if (this.optionsFragment != null) {
            this.fab.hide();
        }
    }

    /**
     * Animates the hint clip's radius from `from` to `to`. With fadeIn the view becomes visible at
     * the start; without it, the view becomes invisible at the end. The callback always receives
     * true. It is posted to a Handler after the animation ends, and runs synchronously when the
     * view is already in the target state. A cancelled animation never calls it.
     */
    private void animateClipReveal(final int from, final int to, final Boolean fadeIn, int duration, final Callback callback) {

        final CustomClippableView view = (CustomClippableView) this.findViewById(R.id.conversation_first_message_clip);

        // A fade-in onto a visible view, or a fade-out of an invisible one, skips the animation.
        if ((fadeIn && view.getVisibility() == View.VISIBLE) || (!fadeIn && view.getVisibility() == View.INVISIBLE)) {
            if (callback != null) {
                callback.onComplete(true, null);
            }
            return;
        }

        // The clip's colour is made fully transparent before each run.
        view.setColor(Color.argb(0, 0, 0, 0));

        ValueAnimator clipAnimator = ValueAnimator.ofInt(from, to);
        clipAnimator.setInterpolator(CubicBezierTimeInterpolator.ACCELERATE);
        clipAnimator.setDuration(duration);
        clipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                int actValue = value.intValue();
                view.setClipRadius(actValue);
            }
        });
        clipAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (fadeIn) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!fadeIn) {
                    view.setVisibility(View.INVISIBLE);
                }

                // Posted rather than called directly, so callers that add fragments do so after
                // the end listener has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(true, null);
                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        clipAnimator.start();
    }

    /**
     * The main frame is checked first, so a painter or player takes precedence over the options
     * panel in the option frame.
     */
    private Fragment getCurrentFragment() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.conversation_frame);
        if (fragment == null) {
            fragment = this.getSupportFragmentManager().findFragmentById(R.id.conversation_option_frame);
        }

        return fragment;
    }

    /**
     * Zeroes the static counter matching the launch reason. The message flag is checked first, so
     * only one counter is reset.
     */
    private void resetNotificationCounters(Intent intent) {
        if (intent.getBooleanExtra("new_message_info", false)) {
            GCMIntentService.messageCount = 0;
        } else if (intent.getBooleanExtra("new_user_info", false)) {
            GCMIntentService.newUserCount = 0;
        }
    }

    /**
     * Closes any open overlay without animation, then opens the options panel at once with the
     * settings action passed as an argument. Called only from onResume.
     */
    private void handleSettingsAction(String action) {
        if (action != null) {

            Fragment f = this.getCurrentFragment();
            if (f != null) {
                // Pops only the top back stack entry, unlike the named pop in onBackPressed.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    setToolbarTitle(false, null);
                    inputLocked = false;
                    profileOpen = false;
                }

                // Looked up again after the pop, so the fragment removed is whatever remains on
                // top, such as the options panel.
                final Fragment fragment = this.getCurrentFragment();
                if (fragment != null) {
                    FragmentManager manager = this.getSupportFragmentManager();
                    manager.beginTransaction().remove(fragment).commit();

                    // References are cleared before updateFirstMessageHint, so its FAB checks see
                    // no overlay open.
                    this.playerFragment = null;
                    this.paintFragment = null;
                    this.inputLocked = false;

                    this.optionsFragment = null;
                    this.updateFirstMessageHint();

                    this.optionsOpen = false;
                    this.inputLocked = false;

                    // A zero-length animation puts the list back at its resting position
                    // immediately.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(this.findViewById(R.id.conversation_pull_to_refresh), "translationY", AppUtils.getScreenHeight(), 0);
                    anim.setDuration(0);
                    anim.setInterpolator(CubicBezierInterpolator.DECELERATE);
                    anim.start();

                    // The icon snaps to BURGER without animating.
                    menuDrawable.animateIconState(MaterialMenuDrawable.IconState.BURGER, false);
                }

                this.fab.reset();
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Restores the captured status bar colour with a duration of 0.
                PainterAnimations.animateStatusBarColor(this.getWindow(), statusBarColor, 0);
            }

            this.optionsOpen = true;

            Bundle args = new Bundle();
            args.putInt("toolbarH", this.toolbar.getHeight());
            // The field is read rather than the parameter. It is cleared only after being stored
            // in the arguments.
            args.putString("Open_Settings_Action", openSettingsAction);

            this.optionsFragment = new OptionsFragment();
            optionsFragment.setArguments(args);

            menuDrawable.animateIconState(MaterialMenuDrawable.IconState.ARROW, true);

            // Same as opening from the home button, but with zero duration, so the list is pushed
            // off screen instantly.
            ObjectAnimator anim = ObjectAnimator.ofFloat(this.findViewById(R.id.conversation_pull_to_refresh), "translationY", 0, AppUtils.getScreenHeight());
            anim.setDuration(0);
            anim.setInterpolator(CubicBezierInterpolator.ACCELERATE);
            anim.start();

            FragmentManager manager = this.getSupportFragmentManager();
            manager.beginTransaction().add(R.id.conversation_option_frame, optionsFragment).commit();

            this.fab.hide();

            openSettingsAction = null;
        }
    }

    /**
     * Performs the same teardown as handleSettingsAction, then acts on the pending action.
     * "New_Message" opens the player for pendingTarget after an instant clip hide. "New_User"
     * opens the painter with pendingTarget as its msisdn argument after a 300 ms clip. Any other
     * value only tears down.
     */
    private void handlePendingAction(String action) {

        if (action != null) {

            Fragment f = this.getCurrentFragment();
            if (f != null) {
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    setToolbarTitle(false, null);
                    inputLocked = false;
                    profileOpen = false;
                }

                final Fragment fragment = this.getCurrentFragment();
                if (fragment != null) {
                    FragmentManager manager = this.getSupportFragmentManager();
                    manager.beginTransaction().remove(fragment).commit();

                    this.playerFragment = null;
                    this.paintFragment = null;
                    this.inputLocked = false;

                    this.optionsFragment = null;
                    this.updateFirstMessageHint();

                    this.optionsOpen = false;
                    this.inputLocked = false;

                    ObjectAnimator anim = ObjectAnimator.ofFloat(this.findViewById(R.id.conversation_pull_to_refresh), "translationY", AppUtils.getScreenHeight(), 0);
                    anim.setDuration(0);
                    anim.setInterpolator(CubicBezierInterpolator.DECELERATE);
                    anim.start();

                    menuDrawable.animateIconState(MaterialMenuDrawable.IconState.BURGER, false);
                }

                this.fab.reset();
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                PainterAnimations.animateStatusBarColor(this.getWindow(), statusBarColor, 0);
            }

            final ConversationsActivity activity = this;
            if (action.equals("New_Message")) {

                // As in onItemClick, input is locked and the first-access flag is cleared before
                // the player opens.
                this.inputLocked = true;
                User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
                user.setFirstAccess(false);
                user.update();

                this.fab.show();

                // Duration 0 makes the clip hide immediately before the player is added.
                this.animateClipReveal(AppUtils.getScreenHeight()/2, CustomClippableView.defaultClipRadius, false, 0, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object info) {

                        if (success) {

                            View view = conversationList.getChildAt(0);
                            Bundle args = new Bundle();
                            int top = 0;
                            if (view != null) {
                                // The first list child's top plus the toolbar height is used as
                                // cellTop, and stays 0 when the list has no children.
                                top = actionBarHeight + view.getTop();
                            }
                            args.putInt("cellTop", top);
                            args.putString("conversationId", activity.pendingTarget);
                            playerFragment = new PlayerFragment();
                            playerFragment.setArguments(args);

                            FragmentManager manager = getSupportFragmentManager();
                            manager.beginTransaction().add(R.id.conversation_frame, playerFragment).commit();
                        }
                    }
                });
            } else if (action.equals("New_User")) {

                // This branch neither locks input nor clears the first-access flag.
                this.fab.show();
                this.animateClipReveal(AppUtils.getScreenHeight()/2, CustomClippableView.defaultClipRadius, false, 300, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object info) {

                        if (success) {

                            Bundle args = new Bundle();

                            args.putString("msisdn", activity.pendingTarget);
                            paintFragment = new PaintFragment();
                            paintFragment.setArguments(args);

                            FragmentManager manager = activity.getSupportFragmentManager();
                            manager.beginTransaction().add(R.id.conversation_frame, activity.paintFragment).commit();
                        }
                    }
                });
            }

            // Cleared after the fragment callbacks are scheduled. Those callbacks read
            // pendingTarget, which is left as is.
            this.pendingAction = null;
        }

    }

    /**
     * Returns true only when Play services report SUCCESS. A user-recoverable error shows the
     * platform dialog with request code 9000; any other error is only logged. Both cases return
     * false.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                AppUtils.debugLog(TAG, "This device is not supported.");
            }

            return false;
        }

        return true;
    }

    /**
     * Registers for push messages when no token is stored, or when the stored app version differs
     * from the installed versionCode (a missing stored version reads as -1). A new token is saved
     * only after the server accepts it, so any failure retries on the next creation.
     */
    private void registerDeviceToken() {

        try {
            // Any exception in this block, including a failed package lookup or an unexpected
            // preference type, is only logged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionCode = pInfo.versionCode;

            String deviceToken = (String) AppUtils.getPref("aps_token");
            if (deviceToken == null) {
                deviceToken = "";
            }
            int version = AppUtils.getPref("app_version") == null ? -1 : (Integer) AppUtils.getPref("app_version");
            if (deviceToken.isEmpty() || version != versionCode) {

                if (this.checkPlayServices()) {

                    // GoogleCloudMessaging.register blocks while it contacts the server, so it
                    // runs on a new thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String registrationId = "";

                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(ConversationsActivity.this);
                            try {
                                // On IOException the id stays empty and no server call is made.
                                registrationId = gcm.register(AppUtils.GOOGLE_PROJECT_NUMBER);
                            } catch (IOException e) {
                                AppUtils.stackTraceToString(e);
                            }

                            if (!registrationId.isEmpty()) {
                                final String storeRegId = registrationId;
                                ApiRequestQueue.getInstance().registerPnsToken(registrationId, new ApiResultCallback() {
                                    @Override
                                    public void onResult(ServerResponseMapper result, AppError error) {
                                        if (error != null) {
                                            AppUtils.debugLog(TAG, "registerPNSToken API failed miserably...");
                                        } else {

                                            // The token and version are stored only for status
                                            // code 0. Any other code is logged and leaves the
                                            // preferences unchanged.
                                            switch (((ConversationActionResponseMapper) result).getStatusCode()) {
                                                case 0: // ok
                                                    AppUtils.setStringPref("aps_token", storeRegId);
                                                    AppUtils.setIntPref("app_version", versionCode);
                                                    AppUtils.debugLog(TAG, "GCM device token registered on prefs");
                                                    break;
                                                default:
                                                    AppUtils.debugLog(TAG, "failed to execute registerPNSToken API");
                                                    break;
                                            }
                                        }
                                    }
                                });
                            }

                            // Logs only whether an id was received, not the id itself.
                            AppUtils.debugLog(TAG, "GCM Device ID received: " + !registrationId.isEmpty());
                        }
                    }).start();
                }
            } else {
                AppUtils.debugLog(TAG, "DeviceID is the same as in prefs, skipping API");
            }
        } catch (final Exception e) {
            AppUtils.debugLog(TAG, AppUtils.stackTraceToString(e));
        }
    }

    /**
     * Creates the wearable client and stores it in the static field that onStart, onStop and every
     * wearable sync call use.
     */
    private void connectGoogleApi() {

        apiClient = WearableSync.getInstance().connect(new GoogleApiClient.ConnectionCallbacks() {
                                                           @Override
                                                           public void onConnected(Bundle bundle) {
                                                               ConversationsActivity.this.googleConnected = true;
                                                           }

                                                           @Override
                                                           public void onConnectionSuspended(int cause) {

                                                           }
                                                       },
                new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        // Only API_UNAVAILABLE is handled. Other failure codes are ignored.
                        if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
                            if (!googleConnected && result.hasResolution()) {
                                try {
                                    // The flag is set before the resolution starts, so a later
                                    // failure does not start it again.
                                    googleConnected = true;
                                    result.startResolutionForResult(ConversationsActivity.this, 1001);
                                } catch (IntentSender.SendIntentException e) {
                                    // If the resolution intent cannot be sent, a plain reconnect
                                    // is attempted instead.
                                    apiClient.connect();
                                }
                            } else {
                                // Without a resolution, the flag is set so this failure path does
                                // nothing on later failures.
                                googleConnected = true;
                            }
                        }
                    }
                });
    }

    /**
     * Opens the platform's insert-or-edit contact screen prefilled with the number, but only when
     * the number is not already a contact. The result arrives in onActivityResult under request
     * code 1000.
     */
    public void addContact(String contact) {

        if (ContactManager.getInstance().isNotInContacts(contact)) {

            Intent addEditIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            addEditIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            addEditIntent.putExtra(ContactsContract.Intents.Insert.PHONE, contact);
            // Asks the contacts app to finish once the contact is saved, so control returns here.
            addEditIntent.putExtra("finishActivityOnSaveCompleted", true);
            this.startActivityForResult(addEditIntent, 1000);
        }
    }


    /**
     * Stops the FAB animation still running when the painter's drawing is discarded.
     */
    public void cancelComposeAnimation() {
        fab.getFABView().animate().cancel();
    }

    public void scrollToConversation(String conversationId, final Callback callback) {

        // The manager's index plus one is compared with list positions. For example, manager index
        // 9 gives 10; if rows 0 to 6 are visible, setSelection(9) is called.
        final int index = ConversationManager.getInstance().getConversationIndex(conversationId) + 1;

        int first = this.conversationList.getFirstVisiblePosition();
        int last = this.conversationList.getLastVisiblePosition();

        if (index < first || index > last) {
            this.conversationList.setSelection(index - 1);
        }

        // Posted so the top is measured after the list has laid out the new selection.
        conversationList.post(new Runnable() {
            @Override
            public void run() {

                int firstPosition = conversationList.getFirstVisiblePosition();
                // Converts the list position to a child index. Continuing the example, if position
                // 9 is now first, child 1 is used. The value is kept between 0 and the adapter
                // count.
                int actIndex = index - firstPosition;

                if (actIndex < 0) {
                    actIndex = 0;
                } else if (actIndex > conversationAdapter.getCount()) {
                    actIndex = conversationAdapter.getCount();
                }

                View view = conversationList.getChildAt(actIndex);
                int top = 0;
                if (view != null) {
                    top = view.getTop();
                }

                if (callback != null) {
                    // The row's top, or 0 when no child exists at that index, is passed as the
                    // callback's info with success always true.
                    callback.onComplete(true, top);
                }
            }
        });
    }

    /**
     * Showing a title hides the logo, and hiding it clears the text and shows the logo. INVISIBLE
     * keeps the title's space in the toolbar.
     */
    public void setToolbarTitle(boolean visible, final String text) {

        TextView title = (TextView)this.findViewById(R.id.conversation_toolbar_title);
        title.setText(visible ? text : "");
        title.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        this.findViewById(R.id.conversation_toolbar_logo).setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Restores the captured colour over 600 ms on Lollipop and later. On older devices it does
     * nothing.
     */
    public void animateStatusBar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PainterAnimations.animateStatusBarColor(getWindow(), statusBarColor, 600);
        }
    }

    @Override
    public void selectOption(int index) {

        switch (index) {
            // Profile, preferences and tutorial are all added to the option frame under the back
            // stack name "stack", which onBackPressed pops. Only profile is guarded against being
            // opened twice.
            case OPTION_PROFILE: {
                if (!this.profileOpen) {
                    this.profileOpen = true;
                    FragmentManager manager = this.getSupportFragmentManager();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // The page enters from the right and leaves through the out_from_right
                    // animation when popped.
                    transaction.setCustomAnimations(R.anim.in_from_right, 0, 0, R.anim.out_from_right);
                    transaction.addToBackStack("stack");
                    transaction.add(R.id.conversation_option_frame, new ProfileFragment());
                    transaction.commit();
                }
                break;
            }

            case OPTION_PREFERENCES: {
                FragmentManager manager = this.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.in_from_right, 0, 0, R.anim.out_from_right);
                transaction.addToBackStack("stack");
                transaction.add(R.id.conversation_option_frame, new PreferencesFragment());
                transaction.commit();
                break;
            }

            case OPTION_INVITE: {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,  this.getResources().getString(R.string.inviteFriends_share_text));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, this.getResources().getString(R.string.inviteFriends_share_title)));

                // The invite event is logged right after the chooser starts, whether or not
                // anything is shared.
                AppboyParentActivity.logEvent(this, "Invite_Friends_Event");
                break;
            }

            case OPTION_FAQ: {
                String url = this.getString(R.string.site_faq_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            }

            case OPTION_TUTORIAL: {

                FragmentManager manager = this.getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.in_from_right, 0, 0, R.anim.out_from_right);
                transaction.addToBackStack("stack");
                transaction.add(R.id.conversation_option_frame, new TutorialFragment());
                transaction.commit();
                break;
            }

            case OPTION_FEEDBACK: {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_app) });
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.settings_feedbackOptionMail_subject));
                // The body carries the device name, OS release and app version.
                emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("Info device: %s (%s)\n App version: %s\n\n", AppUtils.getDeviceName(), Build.VERSION.RELEASE, AppUtils.getAppVersion()));
                // This second setType replaces "text/plain", so the intent is sent as
                // message/rfc822.
                emailIntent.setType("message/rfc822");
                try {
                    this.startActivity(Intent.createChooser(emailIntent, getString(R.string.settings_feedbackOption_title)));
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(this, "There aren't clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case OPTION_RATE: {

                AlertDialog.Builder rateAlert = new AlertDialog.Builder(this);
                rateAlert.setTitle(R.string.settings_rateOption_title);

                LayoutInflater inflater = this.getLayoutInflater();
                View view = inflater.inflate(R.layout.valutate_app_alert_layout, null);
                rateAlert.setView(view);

                final AlertDialog alert = rateAlert.create();

                final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.valutate_app_ratingbar);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(final RatingBar ratingBar, final float rating, boolean fromUser) {
                        // Ratings below 3 open a feedback mail dialog. Ratings of 3 or more open
                        // the app store. Either way the rating dialog is hidden afterwards.
                        if (rating < 3.0f) {
                            AlertDialog.Builder feedbackMsg = new AlertDialog.Builder(ConversationsActivity.this);
                            feedbackMsg.setTitle(R.string.settings_rateMailSend_text);
                            feedbackMsg.setMessage(R.string.settings_rateMailPrefield_text);

                            final EditText editText = new EditText(ConversationsActivity.this);
                            editText.setHint(R.string.settings_rateMail_hint);
                            int pad = (int)AppUtils.dpToPx(16.0f);
                            editText.setPadding(pad, pad, pad, pad);
                            feedbackMsg.setView(editText);

                            feedbackMsg.setPositiveButton(ConversationsActivity.this.getResources().getString(R.string.settings_rateMailSend_text), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    String stars = "";
                                    // Builds five characters, filled up to the rating's integer
                                    // part. For example, 2.5 becomes 2, giving two filled and
                                    // three empty stars in the subject.
                                    for (int i = 0; i < 5; ++i) {
                                        if (i < (int)rating) {
                                            stars += "\u2605"; //star
                                        } else {
                                            stars += "\u2606";
                                        }
                                    }

                                    //Invio la mail
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.mail_feedback) }); //email
                                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, ConversationsActivity.this.getResources().getString(R.string.settings_rateMail_subject)+" "+stars);

                                    // The user's text comes first, followed by the same device and
                                    // version lines as the feedback option.
                                    String infos = editText.getText().toString()+"\n\n" + "Dati:\n" + String.format("Info device: %s (%s)\n App version: %s\n\n", AppUtils.getDeviceName(), Build.VERSION.RELEASE, AppUtils.getAppVersion());
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,infos);

                                    shareIntent.setType("message/rfc822");

                                    Intent chooserIntent = Intent.createChooser(shareIntent, null);

                                    try {
                                        ConversationsActivity.this.startActivity(Intent.createChooser(chooserIntent, null));
                                    } catch (android.content.ActivityNotFoundException ex1) {
                                        Toast.makeText(ConversationsActivity.this,
                                                ConversationsActivity.this.getResources().getString(R.string.settings_feedbackOptionCantSendMailError_msg),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            feedbackMsg.setNegativeButton(ConversationsActivity.this.getResources().getString(R.string.generics_cancel), null);

                            feedbackMsg.create().show();

                        } else {

                            AppUtils.openAppStore(ConversationsActivity.this, "");
                        }

                        // The rating dialog is hidden, not dismissed.
                        alert.hide();
                    }
                });

                alert.show();
                break;
            }

            case OPTION_ABOUT: {
                String url = this.getString(R.string.site_about_url);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void handleEvent(NotificationName name, HashMap<String, Object> info) {

        // Logout closes the screen with result code 101. A push arrival triggers a sync whose
        // outcome comes back as the get-messages notifications. Contact, send and clear events
        // recount and refresh the list and wearable.
        switch (name) {
            case NotificationUserIsJustLoggedOut: {
                this.setResult(101);
                this.finish();
                break;
            }

            case NotificationInfoPushDidArrived:
                ConversationManager.getInstance().syncMessages();
                break;

            case NotificationContactsManagerDidCompleteGetFriends:
            case NotificationConversationManagerDidSendMessages:
            case NotificationConversationManagerDidClearLastMessage:

                conversationCount = ConversationManager.getInstance().getConversationCount();
                if (conversationAdapter != null) {
                    conversationAdapter.notifyDataSetChanged();
                }
                WearableSync.getInstance().sendConversationsList(apiClient);
                break;

            case NotificationConversationManagerDidGetMessages:

                // Stops the pull spinner, then refreshes the hint and the list just as the send
                // and clear cases do.
                refreshLayout.setRefreshing(false);
                this.updateFirstMessageHint();
                conversationCount = ConversationManager.getInstance().getConversationCount();
                if (conversationAdapter != null) {
                    conversationAdapter.notifyDataSetChanged();
                }
                WearableSync.getInstance().sendConversationsList(apiClient);
                break;

            case NotificationConversationManagerFailGetMessages: {

                refreshLayout.setRefreshing(false);
                // The error is read from the info map under the centre's error key. A toast is
                // shown only when both the origin and the no-connection code match; other load
                // errors just stop the spinner.
                AppError err = (AppError) info.get(NotificationCenter.errorKey);
                if (err.origin == -2000 && err.errorCode == ErrorCode.ApiErrorCodeNoConnection) {
                    Toast.makeText(this, R.string.access_accessUserNoConnectionAvailable_msg, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case NotificationConversationManagerFailSendMessages: {
                AppError err = (AppError) info.get(NotificationCenter.errorKey);
                // For origin -2000, only the no-connection code shows a message. Every other
                // origin shows the generic send error with its origin and code.
                if (err.origin == -2000) {
                    if (err.errorCode == ErrorCode.ApiErrorCodeNoConnection) {
                        Toast.makeText(this, R.string.sendMessage_sendMessageNoConnectionAvailable_msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AppUtils.showErrorToast(this.getResources().getString(R.string.sendMessage_sendMessageGenericError_msg), err.origin, err.errorCode.getValue());
                }
            }
            break;
        }
    }
}
