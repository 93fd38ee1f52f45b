/*
 * Full-screen fragment that expands out of a tapped conversation cell, plays back unread sketches,
 * and switches to a paint fragment for replying or composing. onAttach reads the cell position and
 * conversation from the arguments. onCreateView grows the root layout from the cell to full
 * screen, then shows either the player (when there are unread messages) or a paint fragment. The
 * activity's shared FAB drives the flow: its state codes reach fabListener, which routes to
 * finishing, sending, replying or toggling paint mode. The busy flag guards user actions; it is
 * raised during transitions and loads and cleared by completion callbacks. Leaving goes through
 * canLeave and requestLeave, which may clear the last message before scrolling back to the
 * conversation.
 */
package com.lantadex.drawing.painter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.ElasticOutInterpolator;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.shared.common.Sketch;

/**
 * Serves both as the toolbar menu handler (share) and as the view click handler; the toolbar
 * navigation icon is the only view registered here, so onClick acts as Back.
 */
public class PlayerFragment extends Fragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener {
    private static final String TAG = PlayerFragment.class.getCanonicalName();

    /**
     * Top offset in pixels of the tapped conversation cell and the start point of the expand
     * animation; it stays 0 when no arguments were passed.
     */
    private int cellTop = 0;
    /**
     * Cast in onAttach so that the support FragmentManager is reachable. It is null until attach,
     * which is what onCreateView checks before touching the FAB.
     */
    FragmentActivity activity;
        // Activity that started this fragment
    String conversationId = ""; // ID for the current conversation
    /**
     * Stays empty when there are no arguments or when getContacts returns null for the
     * conversation.
     */
    String msisdn = "";         // MSISDN of the sender
    Toolbar toolbar = null;
    ProgressBar progressBar = null;
    RelativeLayout rootLayout = null;
    PlayerView playerView;
    PaintFragment paintFragment = null;
    FABView fabView = null;
    TextView contactIdView = null;
    /**
     * Ratio of the toolbar height to the laid-out title height, computed after layout; for
     * example, 56 / 112 gives 0.5.
     */
    float titleScale = 1.0f;
    /**
     * The conversation color, set in onCreateView. The dark variants used for the icons, the FAB
     * and the status bar are all derived from this value.
     */
    int backgroundColor = 0;
    /**
     * The bottom-toolbar slide that is currently running. It is ended before a new one is created
     * so two translations never overlap, and it is reset to null in each onAnimationEnd.
     */
    ObjectAnimator bottomToolbarAnimator;
    /**
     * Read once in onCreateView. A value above 0 chooses the player path; exactly 1 greys out
     * Next.
     */
    int unreadCount = 0;
    /**
     * Never assigned within this class itself; most uses here check it for null before calling
     * isVersion2.
     */
    Sketch message = null;
    /**
     * Set by HasRepliedDismissListener. requestLeave clears the last message for a shown but
     * unpainted message only once this is true.
     */
    boolean hasReplied = false;
    /**
     * Set after a reply has cleared the last message and faded the contact name; requestLeave then
     * skips clearing it a second time.
     */
    boolean contactShown = false;
    /**
     * Guard for user actions. While it is true, Back, Next, finishing, replying and leaving are
     * ignored or refused.
     */
    boolean busy = false;
    /**
     * No code in this class changes it from false. When true, it forces the clear-last-message
     * paths, makes replay reload, and blocks replying.
     */
    boolean isOutgoing = false;
    /**
     * Kept as a field so that onDestroy can unregister the same instance from the FAB.
     */
    private OnIndexChangedListener fabListener; // Listener for FAB state changes

    /**
     * Runs before onCreateView, so conversationId and msisdn are ready for the color and name
     * lookups there. The first entry returned by getContacts is used as the sender.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (FragmentActivity) activity;

        if (getArguments() != null) {
                // Parse incoming extras
            cellTop = getArguments().getInt("cellTop");
            conversationId = getArguments().getString("conversationId");
            String[] conversationInfo = ConversationManager.getInstance().getContacts(conversationId);
            if (conversationInfo != null) {
                msisdn = conversationInfo[0];
            }
        }
    }

    /**
     * Builds the expand transition. busy is raised first, the FAB is tinted and wired, and the
     * root takes the conversation color. A 600 ms animation then grows the root from the cell
     * (cellTop, conversation_height) to full screen (0, screen height). The player or paint
     * fragment is created only when that animation ends, so nothing can be used mid-transition.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        busy = true;

        // FAB state codes as used in this class: 2 calls onPlayerFinished, 3 sends the painting, 4
        // starts a reply, and 6 and 7 toggle between playback and paint mode. All other codes are
        // ignored.
        fabListener = new OnIndexChangedListener() {
            @Override
            public void onIndexChanged(int state) {
                switch (state) {
                    case 2:
                        onPlayerFinished();
                        break;
                    case 3:
                        stopPainting();
                        break;
                    case 4:
                        onReplyRequested();
                        break;
                    case 6:
                    case 7: {
                        onFabStateChanged();
                        break;
                    }
                }
            }
        };

        // The FAB lives in the activity layout rather than in this fragment's view. It is
        // therefore looked up through the activity and keeps this listener until onDestroy.
        if (activity != null) {
            // Instantiate the FAB view
            fabView = (FABView) activity.findViewById(R.id.fabId);

            fabView.addListener(fabListener);

            // Both FAB icons get the dark variant of the conversation color, matching the status
            // bar color set below.
            int darkColor = ConversationManager.getInstance().getDarkColor(ConversationManager.getInstance().getColor(conversationId));

            ((ImageView) fabView.findViewById(R.id.fab_action_new_icon)).setColorFilter(darkColor);
            ((ImageView) fabView.findViewById(R.id.fab_action_reply_icon)).setColorFilter(darkColor);
        }

        // Instantiate the View
        View view = inflater.inflate(R.layout.player_layout, container, false);

        rootLayout = (RelativeLayout) view.findViewById(R.id.root);
        // The color is stored into backgroundColor in the same expression, so setupControls, the
        // Next tint and animateOverlay all derive from the same value.
        rootLayout.setBackgroundColor(backgroundColor = ConversationManager.getInstance().getColor(conversationId));

        // The status bar fades to the dark color over 600 ms, the same duration as the expansion
        // and the title shrink.
        PainterAnimations.animateStatusBarColor(activity.getWindow(), ConversationManager.getInstance().getDarkColor(backgroundColor), 600);

        // Set up the toolbar
        toolbar = (Toolbar) rootLayout.findViewById(R.id.player_view_toolbar);

        // Hide the toolbar (will be revealed after the animation finishes)
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.setAlpha(0.0f);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this);

        // Setup the title
        unreadCount = ConversationManager.getInstance().getUnreadCount(conversationId);
        contactIdView = (TextView) view.findViewById(R.id.contact_id);
        contactIdView.setText(ContactManager.getInstance().getDisplayName(msisdn));

        // Setup player controls
        setupControls();

        // If there are unread messages, show them
        if (unreadCount > 0) {
            // The share menu exists only in playback mode; composing a new sketch gets no menu and
            // leaves the toolbar invisible.
            toolbar.inflateMenu(R.menu.menu_player);
            toolbar.setOnMenuItemClickListener(this);

            // Fade in the toolbar
            PainterAnimations.createAlphaAnimator(toolbar, 0.0f, 1.0f, 600, CubicBezierTimeInterpolator.DECELERATE).start();

            // Show the playback FAB; enable the Next button only if more than one message is unread
            fabView.setFABState(6, false);
            // Next is only useful when there is a second unread message to advance to: a count of
            // 1 greys it out, and 2 or more enables it.
            if (unreadCount == 1) {
                disableNextButton();
            }
            else {
                enableNextButton();
            }
        }
        else {
            // With no unread messages, the FAB goes straight to state 3 for composing, and the
            // toolbar stays transparent at alpha 0.
            fabView.setFABState(3, true);
        }

        // Set initial size of the view
        int startTop = cellTop;
        int endTop = 0;
        // Example: a cell at cellTop 480 with a conversation_height of 160 grows to top 0 and the
        // full screen height. The start and end colors are the same, so only the geometry changes.
        int startHeight = getResources().getDimensionPixelSize(R.dimen.conversation_height);
        int endHeight = AppUtils.getScreenHeight();

        // Animate size and color change (along with Toolbar reveal)
        PainterAnimations.animateRelativeLayout(rootLayout, startTop, endTop, startHeight, endHeight, backgroundColor, backgroundColor, 600, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Animation is starting
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Animation is finished. Show playback.
                if (unreadCount > 0) {
                    // busy is still true from the start of onCreateView when the player is created
                    // here.
                    showPlayerView();
                }
                else {
                    // The paint fragment clears busy through its completion listener once it has
                    // loaded.
                    showPaintFragment();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Delay shrinking the title until the canvas size has been determined; animate its size
        contactIdView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that both heights are measured values. For example, a 56 px toolbar
                // and a 112 px title give 0.5, shrinking the title to the toolbar's height.
                titleScale = (float) toolbar.getHeight() / contactIdView.getHeight();

                // The pivot is at the horizontal center and the top edge, so the title shrinks
                // upward into the toolbar; setFillAfter keeps the reduced size after the
                // animation.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, titleScale, 1.0f, titleScale, (contactIdView.getWidth() / 2), 0.0f);
                scaleAnimation.setInterpolator(CubicBezierInterpolator.STANDARD);
                scaleAnimation.setDuration(600);
                scaleAnimation.setFillAfter(true);

                contactIdView.startAnimation(scaleAnimation);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // The FAB belongs to the activity layout, so the listener must be removed here; otherwise
        // later FAB state changes would still call into this fragment.
        if (fabView != null) {
            fabView.removeListener(fabListener);
        }

        super.onDestroy();
    }

    /**
     * Setup player controls
     */
    private void setupControls() {
        // Requires rootLayout and backgroundColor to be set already, which is why onCreateView
        // calls this after assigning them.
        int darkColor = ConversationManager.getInstance().getDarkColor(backgroundColor);
        ((ImageButton) rootLayout.findViewById(R.id.play_replay_icon)).setColorFilter(darkColor);
        ((ImageButton) rootLayout.findViewById(R.id.play_next_icon)).setColorFilter(darkColor);

        // Replay calls finishShowtime on the player. The null check covers the compose path, where
        // no player is ever created.
        rootLayout.findViewById(R.id.play_replay_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playerView != null) {
                    playerView.finishShowtime();
                }
            }
        });

        // Next is routed through onNextClicked so that the busy guard applies.
        rootLayout.findViewById(R.id.play_next_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });
    }

    /**
     * Animate the appearance of the player bottom toolbar
     */
    private void animateBottomToolbarIn() {
        final View bottomToolbar = rootLayout.findViewById(R.id.play_bottom_toolbar);

        // Posted so the slide starts after the toolbar has been laid out.
        bottomToolbar.post(new Runnable() {
            @Override
            public void run() {
                // Calling end() jumps a running slide to its final value and runs its end
                // listener, which may set the toolbar INVISIBLE. The new animation's
                // onAnimationStart makes it visible again.
                if (bottomToolbarAnimator != null) {
                    bottomToolbarAnimator.end();
                }

                // Slides up from custom_fab_dim pixels below its resting place to translation 0.
                bottomToolbarAnimator = ObjectAnimator.ofFloat(bottomToolbar, "translationY", getResources().getDimensionPixelSize(R.dimen.custom_fab_dim), 0.0f);
                bottomToolbarAnimator.setDuration(600);
                bottomToolbarAnimator.setStartDelay(0);
                bottomToolbarAnimator.setInterpolator(new ElasticOutInterpolator(0.0f, 0.125f));
                bottomToolbarAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Animation is starting - show the bottom toolbar
                        bottomToolbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Resetting to null marks that no slide is in progress for the next in or
                        // out call.
                        bottomToolbarAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                bottomToolbarAnimator.start();
            }
        });
    }

    /**
     * Animate the disappearance of the player bottom toolbar
     */
    final void animateBottomToolbarOut() {
        final View bottomToolbar = rootLayout.findViewById(R.id.play_bottom_toolbar);

        if (bottomToolbarAnimator != null) {
            bottomToolbarAnimator.end();
        }
        // Because end() runs first, the slide begins wherever the previous animation left the
        // toolbar and moves down by custom_fab_dim.
        bottomToolbarAnimator = ObjectAnimator.ofFloat(bottomToolbar, "translationY", bottomToolbar.getTranslationY(), getResources().getDimensionPixelSize(R.dimen.custom_fab_dim));
        bottomToolbarAnimator.setDuration(600);
        bottomToolbarAnimator.setInterpolator(new ElasticOutInterpolator(0.0f, 0.25f));
        bottomToolbarAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Animation is starting
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hide the bottom toolbar
                bottomToolbar.setVisibility(View.INVISIBLE);

                // Resetting to null marks that no slide is in progress for the next in or out
                // call.
                bottomToolbarAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        bottomToolbarAnimator.start();
    }

    /**
     * Disable the "on" state of the Next button
     */
    final void disableNextButton() {
        // Disable the Next button if there are no more unread messages
        int greyColor = getResources().getColor(R.color.dark_light_gray_color);
        ((ImageButton) rootLayout.findViewById(R.id.play_next_icon)).setColorFilter(greyColor);

        // The container is both disabled and made non-clickable so that the listener from
        // setupControls cannot fire; the grey tint signals this state.
        View nextContainer = rootLayout.findViewById(R.id.play_next_container);
        nextContainer.setEnabled(false);
        nextContainer.setClickable(false);
    }

    /**
     * Enable the "on" state of the Next button
     */
    final void enableNextButton() {
        // Enable the Next button if there are at least two messages remaining
        int darkColor = ConversationManager.getInstance().getDarkColor(backgroundColor);
        ((ImageButton) rootLayout.findViewById(R.id.play_next_icon)).setColorFilter(darkColor);

        // Restores the dark tint and clickability set up by setupControls, undoing
        // disableNextButton.
        View nextContainer = rootLayout.findViewById(R.id.play_next_container);
        nextContainer.setEnabled(true);
        nextContainer.setClickable(true);
    }

    /**
     * Instantiate the player view
     */
    final void showPlayerView() {
        // PlayerView receives the unread count and reports back through onFinished and
        // onOverScrolled.
        playerView = new PlayerView(activity, unreadCount, new OnScrollListener() {
                    @Override
                    public void onFinished() {
                        onPlayerFinished();
                    }

                    @Override
                    public void onScrolled(int x, int y) {
                    }

                    @Override
                    public void onOverScrolled(int scrollX, int scrollY) {
                        // An over-scroll locks both the player and this fragment while the next
                        // batch is fetched.
                        playerView.setBusy(true);
                        busy = true;

                        // Clearing applies only to outgoing conversations or version-2 sketches.
                        // On success, the sketch's background photo is deleted as well.
                        if (isOutgoing || ((message != null) && (message.isVersion2()))) {
                            // Clear the last message
                            ConversationManager.getInstance().clearLastMessage(conversationId, new Callback() {
                                @Override
                                public void onComplete(Boolean success, Object result) {
                                    if (success) {
                                        // Delete the background photo
                                        PhotoStorage.getInstance().deletePhoto(message.backgroundValue);
                                    }
                                }
                            });
                        }

                        // Load next set of unread messages, if any
                        loadPlayback();
                    }
                }
        );

        playerView.setReplayListener(new Callback() {
            @Override
            public void onComplete(Boolean success, Object result) {
                // Replay reloads playback only for outgoing conversations or for sketches that are
                // not version 2, which is the opposite of the clearing condition. With a null
                // message and an incoming conversation, nothing happens.
                if ((isOutgoing) || ((message != null) && (!message.isVersion2()))) {
                    // Reload the playback
                    loadPlayback();
                }
            }
        });

        playerView.setBusy(true);
            // Disable player view until transition animation is finished

        // Center player view vertically
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_VERTICAL);

        playerView.setLayoutParams(centerParams);
        // The player stays invisible until the entry animation ends, then appears together with
        // the paging bar.
        playerView.setVisibility(View.INVISIBLE);

        // Center progress bar on screen
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Starts GONE; loadPlayback shows it and ShowtimeCallback hides it again.
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        // Display player; animate its transition in
        rootLayout.addView(playerView);

        // FAB should always be in front
        fabView.bringToFront();

        // Add the paging bar (initially hidden) and the progress bar
        final View buttonBar = playerView.buildPagingBar();
        buttonBar.setVisibility(View.INVISIBLE);

        rootLayout.addView(buttonBar);
        rootLayout.addView(progressBar);

        animateBottomToolbarIn();

        // Animate the beginning of the playback sequence; note that buttonBar is initially invisible, and
        // will be made visible when the animation is complete
        PainterAnimations.postAnimationWithListener(playerView, 0, 600, 0, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Animation is starting
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Animation is finished
                buttonBar.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.VISIBLE);

                // The first load starts only after the entry animation, so the spinner and the
                // showtime appear over a player that is already visible.
                loadPlayback();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Not used
            }
        });
    }

    /**
     * Instantiate the paint fragment
     */
    final void showPaintFragment() {
        Bundle args = new Bundle();
        // The msisdn and conversationId are passed so the paint fragment can load the conversation
        // itself.
        args.putString("msisdn", msisdn);
        args.putString("conversationId", conversationId);

        paintFragment = new PaintFragment();
        // busy remains true until the paint fragment reports that its conversation parameters are
        // loaded.
        paintFragment.setListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                // Paint fragment has finished loading its conversation parameters; allow its use
                busy = false;
            }
        });

        paintFragment.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Added into R.id.root, on top of this fragment's root layout, rather than replacing it.
        ft.add(R.id.root, paintFragment);
        ft.commit();
    }

    /**
     * Moves from playback to reply: fades the toolbar and the timestamp, slides the bottom toolbar
     * away, switches the FAB to state 3, then adds a fresh paint fragment on top. args may be
     * null, in which case the fragment gets no arguments.
     */
    final void openPaintFragment(Bundle args, boolean showReplay) {
        // Hide the player toolbar ...
        PainterAnimations.createAlphaAnimator(toolbar, 1.0f, 0.0f, 600, CubicBezierTimeInterpolator.ACCELERATE).start();

        // .. and the player bottom toolbar ...
        animateBottomToolbarOut();

        // ... and the reply FAB
        fabView.setFABState(3, true);

        // ... and the relative timestamp
        PainterAnimations.createAlphaAnimator(rootLayout.findViewById(R.id.receivedTime), 1.0f, 0.0f, 600, CubicBezierTimeInterpolator.ACCELERATE).start();

        // Overwrites any earlier paintFragment reference; canLeave, requestLeave and stopPainting
        // consult only the latest one.
        paintFragment = new PaintFragment();
        paintFragment.setListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                // Paint fragment has finished loading its conversation parameters; allow its use
                busy = false;
            }
        });

        if (args != null) {
            paintFragment.setArguments(args);
        }

        // If appropriate, hand the current message to the paint fragment
        if (showReplay) {
            // With showReplay set, the player's background bitmap is dropped and the current
            // message is handed to the painter.
            playerView.setBackgroundImageBitmap(null);

            paintFragment.setConversation(message, new Callback() {
                @Override
                public void onComplete(Boolean success, Object result) {
                    // The result is a String array: index 0 becomes the conversationId used by
                    // later clears and by scrolling, and index 1 becomes the new title text.
                    conversationId = ((String[]) result)[0];
                    contactIdView.setText(((String[]) result)[1]);
                }
            });
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.root, paintFragment);
        ft.commit();
    }

    /**
     * Load playback for the next message in the unread list, if any
     */
    final void loadPlayback() {
        // Shows the spinner, then requests the next unread message; NextMessageCallback receives
        // this fragment in order to continue. This requires showPlayerView to have created
        // progressBar.
        progressBar.setVisibility(View.VISIBLE);

        ConversationManager.getInstance().getNextUnreadMessage(conversationId, new NextMessageCallback(this));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Only share is handled here, but every item is reported as consumed by returning true.
        switch (item.getItemId()) {
            case R.id.action_share_play:
                sharePlayer();
                break;
        }

        return true;
    }

    public boolean canLeave() {
        // Returns true only when not busy, the FAB is not in paint state 7, and any existing paint
        // fragment agrees. For example, busy false, state 6 and no paint fragment gives true.
        if (!busy) {
                // If processing must complete, disallow leaving the player
            if (fabView.getState() != 7) {
                    // If user is painting, ask paint fragment whether leaving the activity is allowed
                if (paintFragment != null) {
                    return paintFragment.canLeave();
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Answers through onToggleListener when one is given. It reports false right away when busy,
     * or when the call only exits paint mode. Otherwise the listener is passed to
     * ConversationClosedCallback along with the scroll back.
     */
    public void requestLeave(final OnToggleListener onToggleListener) {
        // If processing must complete, disallow leaving the player
        if (busy) {
            if (onToggleListener != null) {
                onToggleListener.onToggled(false);
            }
            return;
        }

        // First, check if user is painting
        if (fabView.getState() == 7) {
            // If so, stop painting
            onFabStateChanged();

            if (onToggleListener != null) {
                onToggleListener.onToggled(false);
            }
            return;
        }

        // enteredPaintMode means a paint fragment has been created; cancelledEntry means that
        // fragment exists but its isSent flag is false.
        boolean enteredPaintMode = paintFragment != null;
        boolean cancelledEntry = enteredPaintMode && !paintFragment.isSent;
        // Clears when outgoing, or when hasReplied is true and either a message is shown with no
        // painter opened, or the painter was opened without sending. Example: a message, no paint
        // fragment and hasReplied true leads to a clear; the same case with hasReplied false keeps
        // the message.
        if (isOutgoing || ((((message != null) && !enteredPaintMode) || cancelledEntry) && hasReplied)) {
            // Clear the last message only if the contact has not been hidden ...
            if (!contactShown) {
                // ... and if last message is still new-style
                if (isOutgoing || ((message != null) && (message.isVersion2()))) {
                    // LastMessageClearedCallback continues with this fragment after the clear; the
                    // scroll below starts without waiting for it.
                    ConversationManager.getInstance().clearLastMessage(conversationId, new LastMessageClearedCallback(this));
                }
            }
        }

        ((ConversationsActivity) activity).scrollToConversation(conversationId, new ConversationClosedCallback(this, onToggleListener));
    }

    @Override
    public void onClick(View v) {
        // Back button
        if (!busy) {
            // If processing is complete, go back
            activity.onBackPressed();
        }
    }

    /**
     * Stop painting and submit the sketch for sending
     */
    final void stopPainting() {
        // Handles FAB state 3. It relies on paintFragment having been created by showPaintFragment
        // or openPaintFragment.
        paintFragment.sendMessage();
    }

    /**
     * Advance to the next set of unread messages
     */
    final void onNextClicked() {
        if (!busy) {
            // Paging is left to the player; the busy guard blocks it during loads and transitions.
            playerView.advancePage();
        }
    }

    /**
     * Trigger player slide-away and mark message read
     */
    final void onPlayerFinished() {
        // Do not process if busy
        if (!busy) {
            // Set flag to prevent further modification
            busy = true;

            // busy is raised first, so a second finish from the FAB or from the player's
            // onFinished does nothing. The overlay is removed and the player slides to replay,
            // with SlideCompleteCallback continuing from there.
            animateOverlay(false);

            playerView.slideToReplay(new SlideCompleteCallback(this));

            // Runs alongside the slide: the last message is cleared for outgoing conversations or
            // version-2 sketches, and on success the background photo is deleted.
            if ((isOutgoing) || ((message != null) && (message.isVersion2()))) {
                    // Clear newly read messages for new-style messages
                ConversationManager.getInstance().clearLastMessage(conversationId, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object result) {
                        if (success) {
                            // Delete the background photo
                            PhotoStorage.getInstance().deletePhoto(message.backgroundValue);
                        }
                    }
                });
            }
        }
    }

    final void onFabStateChanged() {
        // Toggles between playback (6) and paint mode (7). Entering 7 hides the bottom toolbar and
        // dims the background; returning to 6 reveals the toolbar and removes the dim. Other
        // states are left unchanged.
        switch (fabView.getState()) {
            case 6:
                // Hide player bottom toolbar
                animateBottomToolbarOut();

                // Start painting
                fabView.setFABState(7, false);

                // Dim the background
                animateOverlay(true);
                break;
            case 7:
                // Reveal player bottom toolbar
                animateBottomToolbarIn();

                // Stop painting
                fabView.setFABState(6, false);

                // Undim the background
                animateOverlay(false);
                break;
        }
    }

    /**
     * Dim/undim the background overlay
     *
     * @param applyEffect whether or not the dim effect should be applied (true) or removed (false)
     */
    private void animateOverlay(final boolean applyEffect) {
        final View overlay = rootLayout.findViewById(R.id.player_overlay);
        // Status bar tinting is applied only on Lollipop and later; older versions only fade the
        // overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int darkColor = ConversationManager.getInstance().getDarkColor(backgroundColor);
            int statusColor = darkColor;
            if (applyEffect) {
                // The dimmed status color keeps 60% of each channel; for example, a dark color of
                // (100, 50, 200) becomes (60, 30, 120).
                statusColor = Color.rgb((int) (0.6f * (Color.red(darkColor))), (int) (0.6f * (Color.green(darkColor))), (int) (0.6f * (Color.blue(darkColor))));
            }
            PainterAnimations.animateStatusBarColor(activity.getWindow(), statusColor, 400);
        }
        // Fades to alpha 1 or 0 over 400 ms, matching the status bar. The overlay becomes visible
        // at the start when showing and invisible at the end when hiding, so it stays visible
        // throughout either fade.
        overlay.animate().alpha(applyEffect ? 1.0f : 0.0f).setDuration(400).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (applyEffect) {
                    // Reveal player overlay
                    overlay.setVisibility(View.VISIBLE);

                    // Allow the overlay to respond to clicks
                    overlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the dimmed overlay calls onFabStateChanged, which from state
                            // 7 leaves paint mode just like the FAB does.
                            onFabStateChanged();
                        }
                    });
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!applyEffect) {
                    // Hide player overlay
                    overlay.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    final void onReplyRequested() {
        // Ignore request if messages are loading, or if conversation is processing
        if (playerView.isLoading() || busy || isOutgoing || ((message != null) && (!message.isVersion2()))) {
            return;
        }

        // Reply is allowed; set processing flag
        busy = true;

        // Remove any background dimming
        animateOverlay(false);

        // Hide previous message
        ConversationManager.getInstance().clearLastMessage(conversationId, new Callback() {
            // Runs regardless of success: it marks the contact as hidden so requestLeave won't
            // clear again, and fades out the name.
            @Override
            public void onComplete(Boolean success, Object result) {
                // Hide current contact
                contactShown = true;
                PainterAnimations.createAlphaAnimator(contactIdView, 1.0f, 0.0f, 600, CubicBezierTimeInterpolator.ACCELERATE).start();
            }
        });

        // Collapse player view and open canvas in reply mode
        playerView.collapseView(new Callback() {
            // The paint fragment opens only after the player has collapsed, and conversationId is
            // read at that moment rather than when the reply was requested.
            @Override
            public void onComplete(Boolean success, Object result) {
                Bundle args = new Bundle();
                args.putString("msisdn", msisdn);
                args.putString("conversationId", conversationId);

                openPaintFragment(args, true);
            }
        });
    }

    private void sharePlayer() {
        // Sharing is skipped for outgoing conversations unless there is a version-2 sketch;
        // incoming conversations always go ahead.
        if ((isOutgoing) && ((message == null) || (!message.isVersion2()))) {
            return;
        }

        AppboyParentActivity.logEvent(activity, "Share_OnReceive_Event");

        PlayerView.generateVideo(playerView.getContext(), 30, message, true, null);
    }
}
