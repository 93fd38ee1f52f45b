package com.lantadex.drawing.painter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lantadex.drawing.R;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.ContactManager;
import com.lantadex.drawing.api.PhotoStorage;
import com.lantadex.drawing.api.S3ImageManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.background.BitmapLoadListener;
import com.lantadex.drawing.background.CameraBackgroundFragment;
import com.lantadex.drawing.background.ColorBackgroundFragment;
import com.lantadex.drawing.background.GalleryBackgroundFragment;
import com.lantadex.drawing.background.ImageSelectListener;
import com.lantadex.drawing.background.IndexListener;
import com.lantadex.drawing.contacts.Contact;
import com.lantadex.drawing.contacts.ContactFragment;
import com.lantadex.drawing.contacts.ContactSelectionListener;
import com.lantadex.drawing.conversation.ConversationsActivity;
import com.lantadex.drawing.custom.BottomToolbar;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawing.custom.CubicBezierTimeInterpolator;
import com.lantadex.drawing.custom.HintsView;
import com.lantadex.drawing.custom.TextView;
import com.lantadex.drawing.custom.ToolbarButton;
import com.lantadex.drawing.custom.ToolbarListener;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.shared.common.Sketch;
import com.lantadex.shared.common.Stroke2;

import junit.framework.Assert;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The painter screen. When a drawing has been sent and the server responded,
 * the fragment leaves through back navigation.
 */
public class PaintFragment extends MainFragment implements Toolbar.OnMenuItemClickListener,
        View.OnClickListener, BitmapLoadListener, IndexListener, ImageSelectListener, ContactSelectionListener {

    // Tag used for logging
    private static final String TAG = PaintFragment.class.getCanonicalName();

    // Parent activity, extracted in onAttach
    FragmentActivity activity;

    // The actual drawing view. This can be read-only if a conversation was loaded
    PaintView paintView = null;

    // Main view for FAB(s)
    FABView fabView = null;

    // The large container for the painting
    CardView paintCard = null;

    // The top toolbar
    Toolbar toolbar = null;

    // The picture displayed in the background (by default white)
    private ImageView backgroundImageView;

    // The screen size
    private int screenSize;

    // Circle grown from the FAB position during the intro of a new drawing
    ImageView circleView = null;

    // Label with the selected contact's name
    TextView contactNameView = null;

    // Title label below the drawing card (starts hidden)
    private TextView titleView = null;

    // bottom toolbar for paint controls
    private BottomToolbar bottomToolbar = null;

    // Parent container
    RelativeLayout rootView = null;

    // Sketch used when entered from a conversation, null by default
    Sketch conversation = null;

    // Callback for when a reply has been sent
    Callback sendCallback = null;

    // Contact picker view
    ContactFragment contactFragment = null;

    // Color picker view
    private ColorBackgroundFragment colorBackgroundFragment = null;

    // Gallery picker view
    private GalleryBackgroundFragment galleryBackgroundFragment = null;

    // Camera picker view
    private CameraBackgroundFragment cameraBackgroundFragment = null;

    // Container that actually changes size upon user actions
    RelativeLayout paintContainer = null;

    // Progress bar shown during sending
    ProgressBar progressBar = null;

    // The current toast
    Toast toast = null;

    // The currently selected contact
    private String msisdn = "";

    // The current conversation id. Can be empty if a new conversation
    String conversationId = "";

    // The contact passed in when the fragment was opened
    private String initialMsisdn = "";

    // the current conversation color
    int conversationColor = Color.WHITE;

    // Stroke count, used to check whether drawing has been edited or not
    int strokeCount = 0;

    // The last stroke when loaded or last shared, used to check whether drawing has been edited or not
    Stroke2 lastStroke = null;

    // The current background value: a hex color or an image file name
    String backgroundValue = "#ffffff";

    // The original background value, in case conversation was loaded
    String originalBackgroundValue = "#ffffff";

    // The current background type (internal_img, external_img, s3_resource, color)
    private String backgroundType = "color";

    // Has the background been changed?
    private boolean backgroundChanged = false;

    // Is there a contact select panel shown right now?
    private boolean isExpanded = false;

    // Is some animation currently in progress?
    boolean isAnimating = false;

    // should the hints be shown?
    boolean showHints = false;

    // Is the message currently being sent?
    boolean isSending = false;

    // Has the "send" button been pressed but user should select a contact first?
    boolean sendPending = false;

    // Has the drawing been sent successfully?
    public boolean isSent = false;

    /**
     * Extract the parent activity
     *
     * @param activity - the parent activity
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (FragmentActivity) activity;

        // Extract information which was sent from fragment launcher
        if (getArguments() != null) {
            // msisdn and initialMsisdn start equal. sendMessage compares them to tell whether the
            // contact has changed since opening.
            initialMsisdn = msisdn = getArguments().getString("msisdn", "");
            conversationId = getArguments().getString("conversationId", "");
        }

        // If this is a new conversation, pick a new color
        if (conversationId.equals("")) {
            // A new conversation reserves the next color. onDestroyView releases it again if
            // nothing was sent.
            conversationColor = ConversationManager.getInstance().nextColor();
        }
        // Reuse existing conversation color
        else {
            conversationColor = ConversationManager.getInstance().getColor(conversationId);
        }

        // Hints are shown until they have been completed once
        showHints = !activity
                .getSharedPreferences("CiaoEY", 0)
                .getBoolean("show_hints", false);
    }

    /**
     * Create the view, which means setting up the entire recursive view-structure.
     *
     * @param inflater           - the layout inflater to inflate the layout XML
     * @param container          - the viewgroup container, useful for generating params
     * @param savedInstanceState - our saved instance
     * @return the root view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set an animation status
        isAnimating = true;
        // The FAB view lives in the activity layout rather than in this fragment's, so it is
        // looked up through the activity.
        fabView = (FABView) activity.findViewById(R.id.fabId);
        // The view proportion means that we will always have the shortest side of the screen
        screenSize = getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels ?
                getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;

        // Inflate the root view and get the bottom toolbar
        rootView = (RelativeLayout) inflater.inflate(R.layout.paint_layout, container, false);
        bottomToolbar = (BottomToolbar) rootView.findViewById(R.id.paint_bottom_toolbar);
        bottomToolbar.setTintColor(conversationColor);
        // Undo starts disabled. onFirstStrokeAdded enables it, and onUndoChanged disables it
        // again.
        bottomToolbar.disableUndo();
        bottomToolbar.setBottomToolbarListener(new ToolbarListener() {
            @Override
            public void onButtonClicked(ToolbarButton button) {
                switch (button) {
                    case BottomToolbarButtonBg:
                    case BottomToolbarButtonSize:
                    case BottomToolbarButtonColor:
                        fabView.onPanelOpened();
                        break;
                    case BottomToolbarButtonUndo:
                        // If all strokes have been undone
                        if (paintView.undo() == 0) {
                            // Runs only when undo leaves zero strokes, so share and FAB state are
                            // reset only at the empty drawing.
                            onUndoChanged();
                        }
                        break;
                    case BottomToolbarButtonCamera:
                        // Request permissions for the camera
                        AppUtils.requestPermission(getActivity(), "android.permission.CAMERA", 100, new Callback() {
                            @Override
                            public void onComplete(Boolean success, Object data) {
                                if (success) {
                                    showCameraPicker();
                                } else {
                                    AppUtils.showAlertDialog(getActivity(),
                                            R.string.permission_camera_title,
                                            R.string.permission_camera_explanation,
                                            R.string.generics_ok, -1,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    AppUtils.openAppSettings(getActivity());
                                                }
                                            }, null);
                                }
                            }
                        });
                        break;
                    case BottomToolbarButtonGallery:
                        // Request permissions for the gallery
                        AppUtils.requestPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", 102, new Callback() {
                            @Override
                            public void onComplete(Boolean success, Object data) {
                                if (success) {
                                    showGalleryPicker();
                                } else {
                                    AppUtils.showAlertDialog(getActivity(),
                                            R.string.permission_gallery_title,
                                            R.string.permission_gallery_explanation,
                                            R.string.generics_ok, -1,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    AppUtils.openAppSettings(getActivity());
                                                }
                                            }, null);
                                }
                            }
                        });
                        break;
                    case BottomToolbarButtonBgColor:
                        showColorPicker();
                        break;
                }
            }

            @Override
            public void onValueChanged(int parameter, float value, boolean live) {
                paintView.setLiveTools(parameter, value, live);
            }

            @Override
            public void onDismiss() {
                fabView.onPanelClosed();
            }
        });

        paintContainer = (RelativeLayout) rootView.findViewById(R.id.paintView);
        toolbar = (Toolbar) rootView.findViewById(R.id.painter_view_toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        // The toolbar starts fully transparent and fades in when the intro ends.
        toolbar.setAlpha(0);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(this);
        contactNameView = (TextView) rootView.findViewById(R.id.contactId);
        if (!msisdn.equals("")) {
            contactNameView.setText(ContactManager.getInstance().getDisplayName(msisdn));
        }

        setupViews();

        // First animation with empty pencil and alpha
        final Animation.AnimationListener introListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) {
            }

            public void onAnimationRepeat(Animation a) {
            }

            public void onAnimationEnd(Animation a) {
                // Inflate toolbar menu
                toolbar.inflateMenu(R.menu.menu_paint);
                // The menu and its click handler are attached only after the intro. Until then,
                // enableShare and disableShare find no item and do nothing.
                toolbar.setOnMenuItemClickListener(PaintFragment.this);
                PainterAnimations
                        .createAlphaAnimator(toolbar, 0.0f, 1.0f, 600, CubicBezierTimeInterpolator.DECELERATE)
                        .start();

                // Only allow expanding for replies and new drawings
                if (conversation != null || conversationId.equals("")) {
                    // Tapping the name opens the contact picker. An existing conversation opened
                    // without a sketch keeps a fixed name.
                    contactNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expand();
                        }
                    });
                    contactNameView.setClickable(true);
                    contactNameView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Before starting fade-in, position the view into position
                            float scaleRatio = (float) toolbar.getHeight() / contactNameView.getHeight();
                            // The post defers this until the name view has been measured, so the
                            // heights in scaleRatio are not zero. Example: a 56 px toolbar and a
                            // 28 px name give ratio 2, and the name is scaled about its top
                            // center.
                            contactNameView.setPivotX(contactNameView.getWidth() / 2);
                            contactNameView.setPivotY(0f);
                            contactNameView.setScaleX(scaleRatio);
                            contactNameView.setScaleY(scaleRatio);
                            contactNameView.requestLayout();

                            PainterAnimations
                                    .createAlphaAnimator(contactNameView, 0.0f, 1.0f, 600, CubicBezierTimeInterpolator.DECELERATE)
                                    .start();
                        }
                    });
                }

                // Fade in bottom toolbar with tools
                showToolbar();

                // Reveal card drawing board
                if (conversation != null) {
                    // A loaded conversation opens the card with a 200 ms vertical scale instead of
                    // the fresh-card intro.
                    ObjectAnimator cardAnimation = ObjectAnimator.ofFloat(paintCard, "scaleY", 0, 1);
                    cardAnimation.setStartDelay(0);
                    cardAnimation.setDuration(200);
                    cardAnimation.setInterpolator(CubicBezierTimeInterpolator.ACCELERATE);
                    cardAnimation.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            paintCard.setVisibility(View.VISIBLE);
                            // Strokes are loaded on a later pass of the main loop, after the card
                            // has been made visible.
                            paintView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Load drawing from bottom message
                                    paintView.loadStrokes(conversation);

                                    // Set background and enable/disable buttons accordingly
                                    if (conversation.backgroundType.equals("color")) {
                                        // The loaded color becomes the baseline, so reapplying it
                                        // does not count as a background change.
                                        originalBackgroundValue = conversation.backgroundValue;
                                        applyColor(Color.parseColor(conversation.backgroundValue));
                                    }
                                }
                            });
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // isAnimating gates canLeave and leave. It is cleared only when the
                            // card animation ends.
                            isAnimating = false;

                            // When everything is finished, make button visible as well
                            if (listener != null) {
                                listener.onComplete();
                            }

                            // The hints lift the read-only canvas, as after the fresh card's intro
                            if (showHints) {
                                showHintAt(0);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    });
                    cardAnimation.start();

                    // Show hint label
                    PainterAnimations
                            .createAlphaAnimator(rootView.findViewById(R.id.hint_label), 0f, 1f, 600, CubicBezierTimeInterpolator.DECELERATE)
                            .start();
                }
                // Show fresh card and intro animations
                else {
                    PainterAnimations.postAnimationWithListener(paintCard, 0, 600, 1, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            paintCard.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isAnimating = false;

                            // When everything is finished, make button visible as well
                            if (listener != null) {
                                listener.onComplete();
                            }

                            // Show the hints if they have not been completed yet
                            if (showHints) {
                                // Hints start only after the card intro, and only while they have
                                // not been completed once.
                                showHintAt(0);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });


                    // Show hint label
                    if (conversationId.equals("")) {
                        PainterAnimations
                                .createAlphaAnimator(rootView.findViewById(R.id.hint_label), 0f, 1f, 600, CubicBezierTimeInterpolator.DECELERATE)
                                .start();
                    }

                }
            }
        };

        // Conversations do not do intro-animations
        if (!conversationId.equals("")) {
            // The listener ignores its argument. Calling it directly with null skips the circle
            // intro and runs the end-of-intro setup at once.
            introListener.onAnimationEnd(null);
        }
        // Do animations if new composing
        else {
            // Create a circle with the same dimensions and location as the FAB-button in conversations
            int fabMargin = (int) getResources().getDimension(R.dimen.custom_fab_margin);
            // The circle square matches the FAB including its margin on both sides. For example, a
            // 56 px FAB with 16 px margins gives an 88 px square.
            int fabDimension = (int) (getResources().getDimension(R.dimen.custom_fab_dim) + fabMargin * 2f);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fabDimension, fabDimension);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            Drawable drawable = getResources().getDrawable(R.drawable.circle);
            // SRC_ATOP tints only the opaque pixels of the circle drawable with the conversation
            // color.
            drawable.setColorFilter(conversationColor, PorterDuff.Mode.SRC_ATOP);

            // Animate the status bar color
            PainterAnimations.animateStatusBarColor(activity.getWindow(),
                    ConversationManager.getInstance().getDarkColor(conversationColor),
                    600);

            // Set params and drawable
            circleView = new ImageView(activity);
            circleView.setLayoutParams(params);
            circleView.setImageDrawable(drawable);
            // Padding by the margin keeps the drawn circle at FAB size inside the larger square.
            // The view is added at index 0 below, so it sits behind the other children.
            circleView.setPadding(fabMargin, fabMargin, fabMargin, fabMargin);

            ((ViewGroup) rootView.findViewById(R.id.painter_container)).addView(circleView, 0);

            // Scale up with some animation
            ScaleAnimation scale = new ScaleAnimation(1, AppUtils.getScreenHeight() / fabDimension * 6f, 1, AppUtils.getScreenHeight() / fabDimension * 6f,
                    fabDimension / 2, fabDimension / 2);
            // The scale factor grows the circle to about six screen heights around its own center,
            // so it floods the screen. Fill-after keeps it at that size once the animation ends.
            scale.setInterpolator(CubicBezierInterpolator.STANDARD);
            scale.setDuration(600);
            scale.setAnimationListener(introListener);
            scale.setFillAfter(true);
            circleView.setAnimation(scale);

            fabView.setFABState(3, true);
        }

        return rootView;
    }

    /**
     * Clean up the views
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // circleView exists only when the circle intro ran, which means conversationId was empty
        // on entry. The color is released only if nothing was sent, since a successful send sets
        // isSent and a conversation id.
        if (circleView != null) {
            // Release any color which has not been used in this conversation
            if (!isSent && conversationId.equals("")) {
                ConversationManager.getInstance().releaseColor(conversationColor);
            }
        }
    }

    /**
     * Handle potential permissions
     *
     * @param requestCode  - the request code
     * @param permissions  - the requested permissions
     * @param grantResults - the grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Camera actions
        if (requestCode == 100) {
            // Code 100 reopens the camera picker once the permission is granted, and code 102 the
            // gallery picker. Other codes are ignored.
            AppUtils.handlePermissionResult(permissions, grantResults, new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    if (success) {
                        showCameraPicker();
                    }
                }
            });
        } else if (requestCode == 102) {
            AppUtils.handlePermissionResult(permissions, grantResults, new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    if (success) {
                        showGalleryPicker();
                    }
                }
            });
        }
    }

    /**
     * Check whether we should allow the user to navigate away or not
     */
    public boolean canLeave() {
        // Follows the same conditions as leave: no running animation, no open picker, and either
        // nothing drawn or the drawing already sent.
        return
                !isAnimating &&
                        contactFragment == null &&
                        colorBackgroundFragment == null &&
                        galleryBackgroundFragment == null &&
                        cameraBackgroundFragment == null
                        && (
                        paintView == null ||
                                paintView.getNumberOfPoints() <= 0 ||
                                isSent
                );
    }

    /**
     * Leave this fragment and reverse animations.
     *
     * @param listener - the transition to the parent activity, as well as the status of it
     */
    public void leave(final OnToggleListener listener) {

        // Cancel if animation has not ended
        if (isAnimating) {
            // Every early exit reports false, so the caller keeps this screen.
            if (listener != null) {
                listener.onToggled(false);
            }
            return;
        }

        // Close the contact picker first
        else if (contactFragment != null) {
            // The contact picker is closed before any background picker, and only one picker is
            // closed per back press.
            collapse(null);
            if (listener != null) {
                listener.onToggled(false);
            }
            return;
        } else if (colorBackgroundFragment != null) {
            // Hide color picker
            hideColorPicker();
            if (listener != null) {
                listener.onToggled(false);
            }
        } else if (cameraBackgroundFragment != null) {
            // Hide camera picker
            hideCameraPicker();
            if (listener != null) {
                listener.onToggled(false);
            }
        } else if (galleryBackgroundFragment != null) {
            // Hide gallery picker
            galleryBackgroundFragment.closePreview(new OnToggleListener() {
                // The gallery picker first applies its selection. The picker is closed and false
                // reported only when that step reports true; otherwise the listener hears nothing.
                @Override
                public void onToggled(boolean state) {
                    if (state) {
                        hideGalleryPicker();

                        if (listener != null) {
                            listener.onToggled(false);
                        }
                    }
                }
            });
        }
        // If we have pencil points, check first with the user
        else if (paintView != null && paintView.getNumberOfPoints() > 0 && !isSent) {
            // Unsent strokes require confirmation. Cancel keeps the screen and reports nothing to
            // the listener.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.sendMessage_destructiveBack_title)
                    .setMessage(R.string.sendMessage_destructiveBack_msg)
                    .setPositiveButton(R.string.generics_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancel the current animating compose icon (because we are discarding it)
                            ((ConversationsActivity) activity).cancelComposeAnimation();
                            hideAll(listener);
                        }
                    })
                    .setNegativeButton(R.string.generics_cancel, null)
                    .show();
        }
        // Animate blank canvas
        else {
            hideAll(listener);

            // Clear hints
            final View overlay = fabView.findViewById(R.id.hintsLayout);
            // The hint overlay hangs in fabView, outside this fragment's layout, so it is faded
            // and removed here.
            if (overlay != null) {
                ObjectAnimator cardFade = ObjectAnimator.ofFloat(overlay, "alpha", 1f, 0f);
                cardFade.setDuration(200);
                cardFade.setInterpolator(CubicBezierInterpolator.ACCELERATE);
                cardFade.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        fabView.removeView(overlay);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                cardFade.start();
            }
        }
    }

    /**
     * Hide all elements of the painter screen
     *
     * @param listener - a switch listener, received from the parent layout
     */
    private void hideAll(final OnToggleListener listener) {

        hideToolbar();
        fabView.onPanelClosed();

        // Fade out label
        if (titleView.getAlpha() > 0f) {
            // Faded only if already visible, so a hidden label does not flash.
            PainterAnimations
                    .createAlphaAnimator(titleView, 1f, 0f, 200, CubicBezierTimeInterpolator.ACCELERATE)
                    .start();
        }

        fabView.setFABState(0, false);

        // Stops any brush sound that is still playing.
        paintView.stopBrushSound();

        // Fade out the contact name for replies and new drawings
        if (conversation != null || conversationId.equals("")) {
            PainterAnimations
                    .createAlphaAnimator(contactNameView, 1.0f, 0.0f, 200, CubicBezierTimeInterpolator.ACCELERATE)
                    .start();
            if (conversation != null) {
                PainterAnimations
                        .createAlphaAnimator(rootView.findViewById(R.id.hint_label), 1f, 0f, 600, CubicBezierTimeInterpolator.DECELERATE)
                        .start();
            }
        }

        // Animate away paint card
        PainterAnimations.postAnimation(paintCard, 0, 200, 1);

        // Hide hint
        if (rootView.findViewById(R.id.hint_label).getAlpha() > 0f) {
            PainterAnimations
                    .createAlphaAnimator(rootView.findViewById(R.id.hint_label), 1f, 0f, 600, CubicBezierTimeInterpolator.DECELERATE)
                    .start();
        }

        // Fade out the toolbar
        ObjectAnimator outroAnimation = PainterAnimations
                .createAlphaAnimator(toolbar, 1.0f, 0.0f, 200, CubicBezierTimeInterpolator.ACCELERATE);

        // Without a circle view, the toolbar fade ends the transition
        if (circleView == null) {
            // Without the circle, as when a conversation was opened directly, the toolbar fade is
            // the last step, so its end reports completion.
            outroAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (listener != null) {
                        listener.onToggled(true);

                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }

        outroAnimation.start();

        // With a circle view, animate it back
        if (circleView != null) {
            // An unsent drawing shrinks the circle back to the FAB. A sent one turns into the new
            // conversation's row instead.
            if (!isSent) {
                if (contactNameView != null) {
                    PainterAnimations
                            .createAlphaAnimator(contactNameView, 1.0f, 0.0f, 600, CubicBezierTimeInterpolator.ACCELERATE)
                            .start();
                }

                // Scale back down
                ScaleAnimation scale = new ScaleAnimation(AppUtils.getScreenHeight() / circleView.getWidth() * 6f, 1,
                        AppUtils.getScreenHeight() / circleView.getWidth() * 6f, 1,
                        circleView.getWidth() / 2,
                        circleView.getHeight() / 2);
                scale.setInterpolator(CubicBezierInterpolator.ACCELERATE);
                scale.setDuration(600);
                scale.setFillAfter(true);
                scale.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // When everything is finished, make button visible as well
                        if (listener != null) {
                            listener.onToggled(true);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                circleView.startAnimation(scale);
            }
            // Animate circle and contact name
            else {
                ((ConversationsActivity) activity).scrollToConversation(conversationId, new Callback() {
                    @Override
                    public void onComplete(Boolean success, Object data) {
                        // Set-up positions of contactview
                        final int destinationY = (Integer) data;

                        // Animate the contact-filter back to the contact-name
                        if (contactNameView != null) {
                            // Before starting fade-in, position the view into position
                            float scaleRatio = (float) toolbar.getHeight() / contactNameView.getHeight();
                            // Animating from the same ratio used on entry back to 1 shrinks the
                            // name from toolbar height to its normal size.
                            contactNameView.setPivotX(contactNameView.getWidth() / 2);
                            contactNameView.setPivotY(0f);

                            // Grow
                            AnimatorSet set = new AnimatorSet();
                            set.playTogether(
                                    ObjectAnimator.ofFloat(contactNameView, "scaleX", scaleRatio, 1),
                                    ObjectAnimator.ofFloat(contactNameView, "scaleY", scaleRatio, 1));
                            set.setDuration(600);
                            set.setInterpolator(CubicBezierInterpolator.STANDARD);
                            set.start();

                            // Make visible
                            contactNameView.setVisibility(View.VISIBLE);
                        }

                        // Zoom out the actual background
                        RelativeLayout parent = (RelativeLayout) circleView.getParent();
                        // The parent takes the circle's color before the circle is removed, so the
                        // screen keeps its color.
                        parent.setBackgroundColor(conversationColor);
                        // After the circle is gone, the frame is animated from screen height to
                        // conversation_height toward destinationY. Completion is reported when
                        // that animation ends.
                        parent.removeView(circleView);

                        // Start resizing parentframelayout -> screenHeight
                        PainterAnimations.animateFrameLayout(parent, 0, destinationY,
                                AppUtils.getScreenHeight(), (int) getResources().getDimension(R.dimen.conversation_height),
                                conversationColor, ConversationManager.getInstance().getColor(conversationId),
                                600, new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (listener != null) {
                                            listener.onToggled(true);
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
                });
            }
        }
    }

    /**
     * Create all views
     */
    @SuppressWarnings("deprecation")
    private void setupViews() {
        /* - DRAWING CARD - */
        // Create a card holding the drawing
        paintCard = new CardView(activity);
        // The card is a square of the screen's shorter side plus the max elevation in height for
        // the shadow. For example, on a 1080x1920 screen the card is 1080 px wide.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenSize,
                (int) (screenSize + getResources().getDimension(R.dimen.card_max_elevation)));
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        paintCard.setLayoutParams(params);
        paintCard.setRadius(getResources().getDimension(R.dimen.card_rounding_radius));
        paintCard.setMaxCardElevation(getResources().getDimension(R.dimen.card_max_elevation));
        paintCard.setCardElevation(getResources().getDimension(R.dimen.card_initial_elevation));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paintCard.setPreventCornerOverlap(false);
        } else {
            // Below Lollipop the card gets explicit content padding and corner-overlap prevention.
            paintCard.setPreventCornerOverlap(true);
            paintCard.setContentPadding(
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding)
            );
        }
        // Compat padding reserves shadow space on every version, so the card keeps the same size
        // everywhere.
        paintCard.setUseCompatPadding(true);
        // The card stays invisible until an intro animation shows it.
        paintCard.setVisibility(View.INVISIBLE);

        // Create the actual paint view. It is read-only while hints are shown
        paintView = new PaintView(activity);
        // While hints are shown the canvas is read-only. showHintAt(-1) lifts this.
        paintView.setReadOnly(showHints);
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch to the paint view's own handling.
                collapseToolbar();
                // Pass through touch
                return false;
            }
        });
        paintContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While hints run, container touches are not consumed. Afterwards they are
                // forwarded to the paint view with an offset and consumed.
                if (showHints) {
                    return false;
                } else {
                    collapseToolbar();
                    paintView.handleOffsetTouch(motionEvent);
                    return true;
                }
            }
        });
        paintView.setOnFirstStrokeAdded(new Callback() {
            @Override
            public void onComplete(Boolean success, Object response) {
                onFirstStrokeAdded();
            }
        });

        // Create background view which holds the background of the drawing
        backgroundImageView = new ImageView(activity);
        backgroundImageView.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImageView.setBackgroundColor(Color.WHITE);

        // Add layers in the correct layer-order
        paintCard.addView(backgroundImageView);
        // Children stack in the order they are added: background image, then strokes, then the
        // progress bar on top.
        paintCard.addView(paintView);

        // Create progressbar and add to layers in correct layer-order
        // Set it invisible and indeterminate by default
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(progressParams);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        paintCard.addView(progressBar);

        // And finally add the elevated card to the hierarchy
        paintCard.setId(R.id.paintView);
        // This id lets the title label be placed below the card.
        paintContainer.addView(paintCard);


        /* - LABEL - */
        // Create the title-label for this new drawing (starts hidden)
        RelativeLayout.LayoutParams titleLabelParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        titleLabelParams.addRule(RelativeLayout.BELOW, R.id.paintView);
        titleLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The negative top margin pulls the label up by the card's max elevation, which is the
        // extra height reserved for the shadow.
        titleLabelParams.setMargins(0, -(int) getResources().getDimension(R.dimen.card_max_elevation), 0, 0);
        titleView = new TextView(activity);
        titleView.setLayoutParams(titleLabelParams);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setAlpha(0f);
        titleView.setVisibility(View.GONE);
        paintContainer.addView(titleView);

        rootView.requestLayout();

        /* LOAD CONVERSATION? */
        if (conversation != null) {

            // Enable SHARE button
            enableShare();

            // This runs only when setConversation was called before the view was created. Types
            // without a case keep the default white background.
            switch (conversation.backgroundType) {
                // Load photo from storage
                case "external_img":
                    // Both image types are loaded from local storage by the background value.
                    applyImage(PhotoStorage.getInstance().loadPhoto(conversation.backgroundValue), conversation.backgroundValue);
                    break;
                // Load photo from S3
                case "s3_resource":
                    applyImage(PhotoStorage.getInstance().loadPhoto(conversation.backgroundValue), conversation.backgroundValue);
                    break;
                // Load color
                case "color":
                    applyColor(Color.parseColor(conversation.backgroundValue));
                    break;
            }
        }
    }

    /**
     * Show the bottom animation and toolbar
     */
    final void showToolbar() {
        bottomToolbar.animateIn();
    }

    /**
     * Hide the bottom animation and toolbar
     */
    private void hideToolbar() {
        bottomToolbar.animateOut();
    }

    /**
     * Collapse the toolbar panel
     */
    final void collapseToolbar() {
        bottomToolbar.collapse();
    }

    /**
     * Expand toolbar to show contactsview.
     */
    final void expand() {
        if (!isExpanded) {
            isExpanded = true;
            // Because sendPending is cleared here, a caller that wants a send after selection must
            // set it after calling expand.
            sendPending = false;

            // Translate paintcard to the top and the fabview to hidden
            ValueAnimator animation = ValueAnimator.ofInt(0, AppUtils.getScreenHeight());
            animation.setInterpolator(CubicBezierTimeInterpolator.ACCELERATE);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // One value drives three things in step: the contact frame grows, the card
                    // container's top margin pushes it down, and the bottom toolbar slides the
                    // same distance.
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    RelativeLayout contactFrame = (RelativeLayout) rootView.findViewById(R.id.painter_frame);
                    RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) contactFrame.getLayoutParams();
                    RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) paintContainer.getLayoutParams();

                    // Translate contact frame
                    frameParams.height = val;
                    contactFrame.requestLayout();

                    // Translate card frame
                    cardParams.topMargin = val;
                    rootView.findViewById(R.id.paint_bottom_toolbar).setTranslationY(val);
                    paintContainer.requestLayout();
                }
            });
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The fragment is created when the animation starts, so contactFragment is
                    // non-null during the slide, which blocks leave and canLeave. It is only added
                    // once the slide ends.
                    contactFragment = new ContactFragment();
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    // Add contactfragment from below
                    if (contactFragment != null) {
                        // Listen for changes in contact
                        contactFragment.setContactSelectionListener(PaintFragment.this);

                        // Before starting fade-in, position the view into position
                        float scaleRatio = (float) toolbar.getHeight() / contactNameView.getHeight();

                        // Set extras
                        Bundle extras = new Bundle();
                        extras.putInt("color", conversationColor);
                        // The name's scale ratio and pivot are passed on so the picker's title can
                        // start at the same size and position.
                        extras.putFloat("titleScale", scaleRatio);
                        extras.putFloat("titlePivot", contactNameView.getWidth() / 2);
                        extras.putString("titleText", contactNameView.getText().toString());
                        contactFragment.setArguments(extras);
                        activity.getSupportFragmentManager().beginTransaction()
                                .add(R.id.painter_frame, contactFragment)
                                .commit();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animation.setDuration(300L);
            animation.start();

            // Fade out the FAB-button
            fabView.fadeOut(300L,
                    CubicBezierTimeInterpolator.ACCELERATE);
        }
    }

    /**
     * Collapse a previously expanded contactview
     */
    private void collapse(final Callback callback) {
        if (isExpanded) {
            // Nothing happens unless the picker fragment is attached; isExpanded then stays true.
            if (activity.getSupportFragmentManager().findFragmentById(R.id.painter_frame) != null) {
                isExpanded = false;

                // Translate paintcard back to the initial position
                ValueAnimator animation = ValueAnimator.ofInt(AppUtils.getScreenHeight(), 0);
                animation.setInterpolator(CubicBezierTimeInterpolator.DECELERATE);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        RelativeLayout contactFrame = (RelativeLayout) rootView.findViewById(R.id.painter_frame);
                        RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) contactFrame.getLayoutParams();
                        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) paintContainer.getLayoutParams();

                        // Translate contact frame
                        frameParams.height = val;
                        contactFrame.requestLayout();

                        // Translate card frame
                        cardParams.topMargin = val;
                        rootView.findViewById(R.id.paint_bottom_toolbar).setTranslationY(val);
                        paintContainer.requestLayout();
                    }
                });
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        // The picker runs its own dismiss animation alongside the slide.
                        contactFragment.dismissAnimated(null);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // Disable card-panel (if it still exists)
                        if (activity != null &&
                                contactFragment != null &&
                                activity.getSupportFragmentManager().findFragmentById(contactFragment.getId()) != null) {
                            // The removal is guarded because the activity or the fragment may be
                            // gone by the time the 600 ms slide ends.
                            activity.getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(contactFragment)
                                    .commit();
                        }

                        // contactFragment is cleared only here, after the slide, so leave keeps
                        // refusing until then.
                        contactFragment = null;

                        // Call callback if available
                        if (callback != null) {
                            // The callback always reports success once the slide ends.
                            callback.onComplete(true, null);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                animation.setDuration(600L);
                animation.start();

                // Fade in the FAB-button
                fabView.fadeIn(600L, CubicBezierTimeInterpolator.DECELERATE);
            }
        }
    }

    /**
     * Show the color picker and set up panelview for it
     */
    final void showColorPicker() {
        // A second request while this picker is open is ignored.
        if (colorBackgroundFragment == null) {
            colorBackgroundFragment = new ColorBackgroundFragment();
            colorBackgroundFragment.setListener(this);

            // Add conversation color
            Bundle args = new Bundle();
            args.putInt("conversation_color", conversationColor);
            colorBackgroundFragment.setArguments(args);

            // All three pickers share the back-stack name "stack_paint" and the same frame.
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.in_from_bottom, 0, 0, R.anim.out_from_bottom)
                    .addToBackStack("stack_paint")
                    .add(R.id.painter_bg_selector_frame,
                            colorBackgroundFragment)
                    .commit();
        }
    }

    /**
     * Hide the color picker and destroy panelview
     */
    private void hideColorPicker() {
        if (colorBackgroundFragment != null) {
            // If the transaction has actually taken place (1 pops inclusively)
            if (activity.getSupportFragmentManager().popBackStackImmediate("stack_paint", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry is popped
                // as well. The field is cleared only if something was popped; otherwise the picker
                // still counts as open and canLeave stays false.
                colorBackgroundFragment = null;
            }
        }
    }

    /**
     * Show the gallery picker and set up panelview for it
     */
    final void showGalleryPicker() {
        if (galleryBackgroundFragment == null) {
            galleryBackgroundFragment = new GalleryBackgroundFragment();
            galleryBackgroundFragment.setListener(this);

            // Add conversation color
            Bundle args = new Bundle();
            args.putInt("conversation_color", conversationColor);
            galleryBackgroundFragment.setArguments(args);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.in_from_bottom, 0, 0, R.anim.out_from_bottom)
                    .addToBackStack("stack_paint")
                    .add(R.id.painter_bg_selector_frame,
                            galleryBackgroundFragment)
                    .commit();
        }
    }

    /**
     * Hide the gallery picker and destroy panelview
     */
    final void hideGalleryPicker() {
        if (galleryBackgroundFragment != null) {
            // If the transaction has actually taken place (1 pops inclusively)
            if (activity.getSupportFragmentManager().popBackStackImmediate("stack_paint", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                // Cleared only after a successful pop, as with the color picker.
                galleryBackgroundFragment = null;
            }
        }
    }

    /**
     * Show the camera picker and set up panelview for it.
     */
    final void showCameraPicker() {
        if (cameraBackgroundFragment == null) {
            cameraBackgroundFragment = new CameraBackgroundFragment();
            cameraBackgroundFragment.setPictureListener(this);

            // Add conversation color
            Bundle args = new Bundle();
            args.putInt("conversation_color", conversationColor);
            cameraBackgroundFragment.setArguments(args);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.in_from_bottom, 0, 0, R.anim.out_from_bottom)
                    .addToBackStack("stack_paint")
                    .add(R.id.painter_bg_selector_frame,
                            cameraBackgroundFragment)
                    .commit();
        }
    }

    /**
     * Hide the camera picker and destroy panelview.
     */
    private void hideCameraPicker() {
        if (cameraBackgroundFragment != null) {
            // If the transaction has actually taken place (1 pops inclusively)
            if (activity.getSupportFragmentManager().popBackStackImmediate("stack_paint", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                // Cleared only after a successful pop, as with the color picker.
                cameraBackgroundFragment = null;
            }
        }
    }

    /**
     * React on a change where you pressed the undo button
     */
    final void onUndoChanged() {
        bottomToolbar.disableUndo();

        // Reached once every stroke is undone. A reply still has its loaded drawing, so share
        // stays enabled.
        if (conversation != null) {
            // Enable SHARE button
            enableShare();
            // Replies: reset the FAB unless the background has changed
            if (fabView != null && !backgroundChanged) {
                // A reply with a changed background keeps the FAB in send state.
                fabView.setNoMessageState();
            }
        }
        // Disable SHARE button
        else {
            disableShare();

            // New drawings: change the FAB-state to NO-MESSAGE
            if (fabView != null) {
                fabView.setNoMessageState();
            }
        }
    }

    /**
     * Locked action if first stroke given
     */
    final void onFirstStrokeAdded() {
        // Enable actions
        bottomToolbar.enableUndo();
        // The first stroke unlocks undo, share and the FAB's send state together.
        enableShare();
        if (fabView != null) {
            fabView.setSendState();
        }
    }

    /**
     * Disable SHARE button
     */
    final void disableShare() {
        // The menu exists only after the intro inflates it; before that this does nothing.
        if (toolbar != null && toolbar.getMenu() != null) {
            MenuItem item = toolbar.getMenu().findItem(R.id.action_share_paint);

            if (item != null) {
                item.setEnabled(false);
            }
        }
    }

    /**
     * Enable SHARE button
     */
    final void enableShare() {
        if (toolbar != null && toolbar.getMenu() != null) {
            MenuItem item = toolbar.getMenu().findItem(R.id.action_share_paint);

            if (item != null) {
                item.setEnabled(true);
            }
        }
    }

    /**
     * Share the drawing by rendering it with the PlayerView
     */
    final void shareDrawing() {
        // Export strokes
        final Sketch sketch = paintView.exportStrokes(true);

        // Attach background info to the sketch
        switch (backgroundType) {
            // Set color as background
            case "color":
                // For color backgrounds backgroundValue holds an uppercase "#RRGGBB" string set by
                // applyColor.
                sketch.backgroundValue = backgroundValue;
                sketch.backgroundType = backgroundType;
                break;
            // Save the background image
            case "external_img":
            case "s3_resource":
                // For image backgrounds backgroundValue holds a file name, not a color. The bitmap is
                // written under that name before the video is generated.
                sketch.backgroundValue = backgroundValue;
                sketch.backgroundType = backgroundType;
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) backgroundImageView.getDrawable());
                if (bitmapDrawable != null) {
                    PhotoStorage.getInstance()
                            .savePhoto(bitmapDrawable.getBitmap(), sketch.backgroundValue);
                }
                break;
            // internal_img leaves the background fields as exportStrokes produced them.
            case "internal_img":
                break;
        }

        // Nothing is shared or logged when the drawing has no strokes, which also keeps the
        // get(size - 1) calls in range. The drawing counts as unchanged only when the stroke count
        // equals strokeCount and the last stroke equals lastStroke, or when lastStroke is
        // null. Example: a loaded reply with 5 strokes, where one is undone and another drawn,
        // still has 5 strokes, but its last stroke differs, so it counts as changed.
        if (sketch.strokes.size() > 0) {
            // Log event
            AppboyParentActivity.logEvent(activity, "Share_OnSend_Event");

            // If number of strokes has not changed then the last stroke should be the same as the previous last stroke
            final boolean hasChanged = !(sketch.strokes.size() == strokeCount &&
                    (lastStroke == null || sketch.strokes.get(sketch.strokes.size() - 1).equals(lastStroke)));

            // The drawing counts as changed if its strokes or its background have changed
            PlayerView.generateVideo(paintView.getContext(), 30, sketch, hasChanged || backgroundChanged, new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    if (success) {
                        // Runs only after the video was produced. It deletes the photo that was
                        // saved earlier under the backgroundValue name.
                        PhotoStorage.getInstance().deletePhoto(backgroundValue);
                        // On success the baseline moves to the shared drawing. Sharing it again
                        // unchanged then passes false, unless the background has changed.
                        strokeCount = sketch.strokes.size();
                        lastStroke = sketch.strokes.get(strokeCount - 1);
                    }
                }
            });
        }
    }

    /**
     * Invite friends to join CIAO
     */
    final void inviteFriends() {
        // Share on sms
        Uri uri = Uri.parse("smsto:");
        // The "smsto:" URI with no number opens an SMS composer without a recipient, prefilled
        // with the invite text.
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", getResources().getString(R.string.inviteFriends_share_text));
        startActivity(it);
        AppboyParentActivity.logEvent(activity, "Invite_Friends_Event");
    }

    /**
     * Show the next hint based on the hint counter
     *
     * @param hintCounter - the counter for the hint to show, starting at 0; -1 ends the hints.
     */
    private void showHintAt(final int hintCounter) {
        // Each step first fades out and removes the current overlay, then adds the next one. -1
        // only removes the overlay and finishes.
        final View overlay = fabView.findViewById(R.id.hintsLayout);
        // for current overlay fade out
        if (overlay != null) {
            ObjectAnimator cardFade = PainterAnimations
                    .createAlphaAnimator(overlay, 1f, 0f, 200, CubicBezierTimeInterpolator.ACCELERATE);
            cardFade.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    fabView.removeView(overlay);

                    // Hints are finished
                    if (hintCounter == -1) {
                        // Disable send button
                        disableShare();

                        // Save in preferences that we have reached the end
                        activity
                                .getSharedPreferences("CiaoEY", 0)
                                .edit()
                                .putBoolean("show_hints", true)
                                .commit();

                        // Permanently disable read only
                        paintView.setReadOnly(false);
                        // showHints false also lets paintContainer consume touches again. The
                        // show_hints preference written above with commit() is read inverted in
                        // onAttach, so the hints do not run again.
                        showHints = false;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            cardFade.start();
        }

        // If still something to show
        if (hintCounter >= 0) {
            final float density = getResources().getDisplayMetrics().density;
            switch (hintCounter) {
                // Hint over the drawing card
                case 0:

                    // Posted so the card has been laid out and getTop returns its real position.
                    paintCard.post(new Runnable() {
                        @Override
                        public void run() {
                            // 8 dp in pixels, for example 24 px at density 3.
                            int padding = (int) (density * 8);
                            HintsView cardHints = new HintsView(activity.getApplicationContext(), paintView, 0, paintCard.getTop(), padding, false,
                                    R.string.sendMessage_hint1_text, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paintCard.getTop() + paintView.getTop() - padding),
                                    Integer.MIN_VALUE);

                            // Set click listener (to continue the hints)
                            cardHints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showHintAt(1);
                                }
                            });

                            // Animate visibility
                            PainterAnimations
                                    .createAlphaAnimator(cardHints, 0f, 1f, 300, CubicBezierTimeInterpolator.DECELERATE)
                                    .start();
                            fabView.addView(cardHints);
                        }
                    });

                    break;
                // Hint for the FAB
                case 1:

                    // The FAB is put into send state so the hint points at the send button.
                    // Clicking on restores the no-message state.
                    fabView.setSendState();

                    final View fab = fabView.getFABView();
                    fab.post(new Runnable() {
                        @Override
                        public void run() {
                            int padding = (int) (density * 4);
                            float mat[] = new float[9];
                            // The FAB's horizontal translation is read from its matrix to place
                            // the hint at its current x position.
                            fab.getMatrix().getValues(mat);

                            HintsView fabHints = new HintsView(activity.getApplicationContext(), fab, (int) mat[Matrix.MTRANS_X],
                                    AppUtils.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen.custom_fab_dim) * 2,
                                    padding, true, R.string.sendMessage_hint2_text, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fab.getTop()),
                                    Integer.MIN_VALUE);

                            // Set click listener (to continue the hints)
                            fabHints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showHintAt(2);

                                    // Set back to regular view
                                    fabView.setNoMessageState();
                                }
                            });

                            // Animate visibility
                            PainterAnimations
                                    .createAlphaAnimator(fabHints, 0f, 1f, 300, CubicBezierTimeInterpolator.DECELERATE)
                                    .start();
                            fabView.addView(fabHints);
                        }
                    });

                    break;
                // Hint for the share button
                case 2:

                    toolbar.post(new Runnable() {
                        @Override
                        public void run() {

                            // Enable sharing and get button coordinates
                            enableShare();
                            // The toolbar's second child is taken as the share button anchor, so
                            // this relies on the toolbar's child order.
                            View menuSend = toolbar.getChildAt(1);

                            // Create hints and pencil views
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            // The hint sits just below the toolbar, one button height from the
                            // top.
                            layoutParams.topMargin = menuSend.getHeight();

                            HintsView shareHints = new HintsView(activity.getApplicationContext(), menuSend, 0, 0, 0, true,
                                    R.string.sendMessage_hint3_text, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
                                    layoutParams, Integer.MIN_VALUE);

                            // Set click listener (to continue the hints)
                            shareHints.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showHintAt(-1);
                                }
                            });

                            // Animate visibility
                            PainterAnimations
                                    .createAlphaAnimator(shareHints, 0f, 1f, 300, CubicBezierTimeInterpolator.DECELERATE)
                                    .start();
                            // Hint views are added to fabView, which is where later steps and
                            // leave look for the hintsLayout overlay.
                            fabView.addView(shareHints);
                        }
                    });

                    break;
            }
        }

    }

    /**
     * Apply a specified color to the background
     *
     * @param color - the specified color
     */
    final void applyColor(int color) {
        // Set background color and empty ImageResource
        if (backgroundImageView != null) {

            // Apply and retrieve hex-code
            backgroundImageView.setImageBitmap(null);
            // The image was cleared above, so this color is what shows in the card.
            backgroundImageView.setBackgroundColor(color);
            // Alpha is dropped and the hex digits are uppercase. For example, 0x80336699 becomes
            // "#336699".
            backgroundValue = String.format("#%06X", 0xFFFFFF & color);
            // This is an exact, case-sensitive string comparison, so "#ffffff" and "#FFFFFF" count
            // as different.
            backgroundChanged = !backgroundValue.equals(originalBackgroundValue);
            backgroundType = "color";

            // Put the FAB in send state if a reply got a new background
            if (backgroundChanged && conversation != null) {
                // A reply with a new background becomes sendable even without strokes.
                fabView.setSendState();
            }
            // Nothing to send yet
            else if (paintView.getNumberOfPoints() == 0) {
                // Otherwise, with no points drawn, the FAB returns to its no-message state. With
                // points drawn it is left as it is.
                fabView.setNoMessageState();
            }
        }
    }

    /**
     * Apply a specified bitmap to the background
     *
     * @param bitmap    - the specified bitmap to apply
     * @param imageName - the image name (useful to download from S3)
     */
    private void applyImage(Bitmap bitmap, String imageName) {
        // A null bitmap is ignored, leaving the image, backgroundValue and backgroundChanged as they
        // were.
        if (bitmap != null) {

            // Apply the bitmap and remember its name
            backgroundImageView.setImageBitmap(bitmap);
            backgroundValue = imageName;
            backgroundChanged = !backgroundValue.equals(originalBackgroundValue);
            // Every applied image is marked s3_resource, whether it came from camera, gallery or
            // storage.
            backgroundType = "s3_resource";

            // Put the FAB in send state if a reply got a new background
            if (backgroundChanged && conversation != null) {
                fabView.setSendState();
            }
            // Nothing to send yet
            else if (paintView.getNumberOfPoints() == 0) {
                fabView.setNoMessageState();
            }
        }
    }

    /**
     * On contact selected, change name label and close frame
     *
     * @param contact - the newly selected contact
     */
    @Override
    public void onContactSelected(Contact contact) {
        // phoneNumbers must hold at least one entry. The first number is both the fallback display
        // name and the new msisdn.
        String displayName = contact.name == null || contact.name.equals("") ? contact.phoneNumbers.get(0) : contact.name;
        contactNameView.setText(displayName);
        msisdn = contact.phoneNumbers.get(0);

        // Close frame (with callback if currently writing)
        if (contactFragment != null) {
            // The pending send runs only after the collapse animation has ended and the picker has
            // been removed.
            collapse(new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    // Send the message that was waiting for a contact
                    if (sendPending) {
                        sendMessage();
                        sendPending = false;
                    }
                }
            });
        }
    }

    /**
     * Handle potential top menu item selection
     *
     * @param item - the MenuItem
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every item click is consumed, even for ids without a case.
        switch (item.getItemId()) {
            case R.id.action_share_paint:
                shareDrawing();
                break;
        }

        // Consume click
        return true;
    }

    /**
     * Send in a pre-created conversation
     *
     * @param conversation - the sketch to send in
     */
    public void setConversation(Sketch conversation, Callback callback) {
        // This must be called before the view is created, because setupViews and the intro read
        // conversation. The sketch must have at least one stroke, since get(size - 1) throws on an
        // empty list.
        this.conversation = conversation;
        // The loaded stroke count and last stroke form the baseline that shareDrawing compares
        // against.
        strokeCount = this.conversation.strokes.size();
        lastStroke = conversation.strokes.get(strokeCount - 1);
        this.sendCallback = callback;
        // The stored background value is the baseline that applyColor and applyImage compare with
        // to set backgroundChanged.
        originalBackgroundValue = this.conversation.backgroundValue;
    }

    @Override
    public void onClick(View view) {
        // The toolbar navigation icon is the only view using this listener. It goes through the
        // activity's back handling, which in turn decides whether leave lets the screen close.
        activity.onBackPressed();
    }

    /**
     * Send the message -- send to contact or server, disable views,
     * show spinner and wait for callback
     */
    public void sendMessage() {

        // A new call is refused while isSending is set.
        if (isSending) {
            return;
        }

        isSending = true;

        // A background change only counts for replies. For a new drawing, a new background alone
        // never makes the drawing sendable.
        boolean backgroundHasChanged = conversation != null && backgroundChanged;
        // Nothing to send
        if (   // conversation background has not changed
            !backgroundHasChanged &&
            // nothing has been drawn
            paintView.getNumberOfPoints() == 0 &&
            // contact was not set or has not changed
            (initialMsisdn.equals("") || initialMsisdn.equals(msisdn))) {

            // Example: a drawing opened for a contact, with nothing drawn and the contact
            // unchanged, is not sent and the call returns quietly. The same happens when no
            // contact was passed in, even if one has been picked since.
            isSending = false;
            return;
        }
        // A valid MSISDN has been set if...
        else if (
                // msisdn is set and valid
                (!msisdn.equals("") && (AppUtils.isValidPhone(msisdn, null) ||
                        // conversation is a pseudo-conversation
                        conversationId.equals("com.a-tono.ciaodrawing.mrciaoconversationid")))
        ) {
            // From here the drawing is locked and the spinner shown. The failure path of the
            // response callback, which every failure below takes, unlocks it and hides the spinner.
            paintView.setReadOnly(true);
            progressBar.setVisibility(View.VISIBLE);

            // Send in pseudo-MSISDN for the pseudo-conversation
            final ArrayList<String> usernames = new ArrayList<String>();
            if (conversationId != null && conversationId.equals("com.a-tono.ciaodrawing.mrciaoconversationid")) {
                // The pseudo-conversation sends msisdn as it is, without phone-number
                // normalization.
                usernames.add(msisdn);

                // Convert s3 resource to external image
                if (backgroundType.equals("s3_resource")) {
                    // Changing s3_resource to external_img sends the pseudo-conversation through
                    // the local-save branch below instead of the S3 upload.
                    backgroundType = "external_img";
                }
            } else {
                // Normalize phone number
                usernames.add(AppUtils.normalizePhoneNumber(msisdn, UserManager.getInstance()
                        .getDialingCode()));
            }

            // Replies start a new conversation with a new color
            final int color;
            // A reply is sent as a new conversation. A fresh color is taken and conversationId is
            // cleared, so sendMessage below does not target the loaded conversation.
            if (conversation != null) {
                // Generate new color
                color = ConversationManager.getInstance().nextColor();
                conversationId = "";
            } else {
                color = conversationColor;
            }

            // Export the drawing
            final Sketch sketch = paintView.exportStrokes(!initialMsisdn.equals("")
                    && !initialMsisdn.equals(msisdn));

            // Create listener for message response
            final Callback callback = new Callback() {
                @Override
                public void onComplete(Boolean success, Object data) {
                    if (success) {
                        // isSent makes canLeave true despite the strokes. It also keeps
                        // onDestroyView from releasing the color, which now belongs to a sent
                        // conversation.
                        isSent = true;
                        // The conversationId is sent back with the response
                        conversationId = (String) data;
                        // The response data must be the new conversation id; a null id fails the
                        // assertion.
                        Assert.assertNotNull(conversationId);
                        if (conversation != null) {
                            // Log message sending
                            AppboyParentActivity.logEvent(CiaoApplication.getAppContext(),
                                    "Reply_Over_Message_Event");

                            // Animate away the received text
                            PainterAnimations
                                    .createAlphaAnimator(contactNameView, 1.0f, 0.0f, 200, CubicBezierTimeInterpolator.ACCELERATE)
                                    .start();

                            // sendCallback receives a two-element String array: the new
                            // conversation id and the displayed contact name.
                            if (sendCallback != null) {
                                // Send back response
                                String[] response = new String[]{
                                        conversationId,
                                        contactNameView.getText().toString()
                                };
                                sendCallback.onComplete(true, response);
                            }

                            // isSending is cleared only on this reply path. For new drawings it
                            // stays set after success, so later calls return at once while the
                            // screen leaves.
                            isSending = false;
                        }
                        // The screen leaves through the activity's back navigation. Because
                        // isSent is now set, leave no longer asks for confirmation.
                        activity.onBackPressed();
                    } else {
                        // enable send button again
                        isSending = false;
                        paintView.setReadOnly(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };


            // Send out new message, check primarily from background type and secondary from background changing
            switch (backgroundType) {
                case "external_img":

                    // Write out the new drawing
                    sketch.backgroundValue = backgroundValue;
                    sketch.backgroundType = backgroundType;
                    BitmapDrawable bitmapDrawable = ((BitmapDrawable) backgroundImageView.getDrawable());

                    // Background image is set
                    if (bitmapDrawable != null) {
                        // The bitmap is saved locally under backgroundValue. The message is sent only if
                        // that write succeeds.
                        if (PhotoStorage.getInstance().savePhoto(bitmapDrawable.getBitmap(), backgroundValue)) {
                            // Send message to conversation manager -- either a new or existing (conversationId) drawing
                            ConversationManager.getInstance()
                                    .sendMessage(conversationId, usernames, sketch, color, callback);
                        }
                        // Value could not be saved
                        else {
                            callback.onComplete(false, null);
                        }
                    }
                    // Background image does not appear to be set correctly
                    else {
                        callback.onComplete(false, null);
                    }
                    break;
                case "s3_resource":
                    // Background has changed
                    if (backgroundChanged) {
                        // A changed S3 background is uploaded first. The sketch is then sent with
                        // the resource name returned by the upload.
                        BitmapDrawable bitmap = (BitmapDrawable) backgroundImageView.getDrawable();
                        // Background image is set
                        if (bitmap != null) {
                            S3ImageManager.getInstance().uploadImage(bitmap.getBitmap(), new Callback() {
                                @Override
                                public void onComplete(Boolean success, Object data) {
                                    // Mark background type as S3 resource and background value as filename
                                    if (success) {
                                        sketch.backgroundType = "s3_resource";
                                        sketch.backgroundValue = (String) data;

                                        // Send message
                                        ConversationManager.getInstance()
                                                .sendMessage(conversationId, usernames, sketch, color, callback);
                                    }
                                    // Cancel on error
                                    else {
                                        isSending = false;

                                        // The toast is posted to the main looper, so it is created
                                        // there whichever thread runs the upload callback.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onComplete(false, null);
                                                // Show toast on the main thread
                                                toast = Toast.makeText(
                                                        activity,
                                                        getResources()
                                                                .getString(R.string.sendMessage_sendMessageFailedUploadBackground_msg),
                                                        Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        // Background image does not appear to be set correctly
                        else {
                            callback.onComplete(false, null);
                        }
                    }
                    // Reuse previous S3-resource
                    else if (conversation != null) {
                        // An unchanged S3 background in a reply reuses the stored resource name,
                        // so nothing is uploaded.
                        sketch.backgroundType = "s3_resource";
                        sketch.backgroundValue = conversation.backgroundValue;

                        // Send message
                        ConversationManager.getInstance()
                                .sendMessage(conversationId, usernames, sketch, color, callback);
                    }
                    // Background image does not appear to be set correctly
                    else {
                        // An unchanged S3 background without a loaded conversation is not sent.
                        callback.onComplete(false, null);
                    }
                    break;
                case "color":
                    sketch.backgroundValue = backgroundValue;
                    sketch.backgroundType = backgroundType;
                    ConversationManager.getInstance()
                            .sendMessage(conversationId, usernames, sketch, color, callback);
                    break;
            }

            AppUtils.debugLog(TAG, "sending new message");
        }
        // No valid contact selected, have user select a contact
        else if (msisdn.equals("")
                && !conversationId.equals("com.a-tono.ciaodrawing.mrciaoconversationid")
                && ContactManager.getInstance().countSelected() == 0) {

            // Shown only when no contact is set, outside the pseudo-conversation, and when
            // ContactManager counts no selected contacts. The dialog offers sharing the drawing or
            // inviting friends instead of sending.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.sendMessage_noContactSelectedAndNoContactsOnCiao_title);
            builder.setMessage(R.string.sendMessage_noContactSelectedAndNoContactsOnCiao_msg);
            builder.setPositiveButton(R.string.sendMessage_shareAlertButton_title,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            shareDrawing();
                        }
                    });

            builder.setNegativeButton(R.string.sendMessage_inviteFriendsAlertButton_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    inviteFriends();
                }
            });

            // Present dialog
            builder.show();
            isSending = false;
        }
        // Auto-expand panel and mark sending as pending
        else {
            // Cancel any existing toasts
            if (toast != null) {
                // The previous toast is cancelled so repeated taps do not queue several messages.
                toast.cancel();
            }

            // Show toast on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toast = Toast.makeText(activity,
                            getResources().getString(R.string.sendMessage_noContactSelectedError_msg),
                            Toast.LENGTH_SHORT
                    );
                    toast.show();
                }
            });

            // Animate
            expand();

            // Send once a contact has been selected
            sendPending = true;
            // expand() clears sendPending, so the flag is set only after it. onContactSelected
            // sends once a contact is picked. isSending is cleared so that later send is not
            // refused.
            isSending = false;
        }
    }

    @Override
    public void onColorSelected(int color) {
        collapseToolbar();

        // Delete old image
        if (conversation != null) {
            // For replies, the photo stored under the loaded background value is deleted once a
            // new background is picked.
            PhotoStorage.getInstance().deletePhoto(conversation.backgroundValue);
        }

        // The picker is popped before the color is applied.
        hideColorPicker();
        applyColor(color);
    }

    /**
     * When picture has been selected.
     *
     * @param imageData   - the uri of the image
     * @param frameX      - the x-location of the frame
     * @param frameY      - the y-location of the frame
     * @param frameWidth  - the width where the frame has been rendered with
     * @param frameHeight - the height where the frame has been rendered with
     * @param zoomFactor  - the previous zoom-factor
     */
    @Override
    public void onImageSelected(String imageData, float frameX, float frameY, float frameWidth, float frameHeight, float zoomFactor) {
        // Collapse toolbar
        collapseToolbar();

        try {
            // Delete the previous background image
            if (conversation != null) {
                PhotoStorage.getInstance().deletePhoto(conversation.backgroundValue);
            }

            // Load bitmap
            Bitmap data = MediaStore.Images.Media.getBitmap(CiaoApplication.getAppContext().getContentResolver(), Uri.parse(imageData));

            // Square bitmap of at most 1024 pixels
            float maxSize = Math.min(Math.min(data.getWidth(), data.getHeight()), 1024);
            // maxSize is the shorter image side capped at 1024, so the result is always square and
            // never larger than 1024x1024. A 600x800 image gives a 600x600 bitmap, and a 3000x2000
            // image gives 1024x1024.
            Bitmap bitmap = Bitmap.createBitmap((int) maxSize, (int) maxSize, data.getConfig());

            // Crop existing bitmap to current frame
            // Render to canvas
            Canvas scaledCanvas = new Canvas(bitmap);
            // The scale is the larger of the two fit ratios, so the image covers the whole square,
            // as in a center crop, before zoomFactor enlarges it further. Example: a 2000x1500
            // image gives maxSize 1024 and scale max(0.512, 0.683) = 0.683, so at zoom 1 it is
            // drawn 1365x1024.
            float scale = Math.max(maxSize / data.getWidth(), maxSize / data.getHeight()) * zoomFactor;
            float actualWidth = data.getWidth() * scale;
            float actualHeight = scale * data.getHeight();
            // The first term centers the scaled image in the square. The second maps the frame
            // offset from picker coordinates into bitmap pixels. In the example above, frameX 0
            // gives (1024 - 1365) / 2 = about -171, so about 171 pixels fall outside the square on
            // each side.
            float offsetStartX = (maxSize - actualWidth) / 2 + frameX * maxSize / frameWidth;
            float offsetStartY = maxSize * frameY / frameHeight + (maxSize - actualHeight) / 2;
            RectF rect = new RectF(offsetStartX, offsetStartY, actualWidth + offsetStartX, actualHeight + offsetStartY);
            scaledCanvas.drawBitmap(data, null, rect, null);
            // The name "<current millis>.jpg" becomes backgroundValue inside applyImage. It is later used
            // as the file name when the image is saved or sent.
            applyImage(bitmap, String.format("%s.jpg", System.currentTimeMillis()));

        } catch (IOException e) {
            // On a load error only the stack trace is printed. The background stays as it was, and
            // the gallery picker is still closed below.
            e.printStackTrace();
        }

        hideGalleryPicker();
    }

    /**
     * When bitmap has been retrieved from the buffer.
     *
     * @param bitmap - the bitmap
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        collapseToolbar();

        // Delete the previous background image
        if (conversation != null) {
            PhotoStorage.getInstance().deletePhoto(conversation.backgroundValue);
        }

        // Camera images get the same "<current millis>.jpg" name and are marked s3_resource by
        // applyImage.
        applyImage(bitmap, String.format("%s.jpg", System.currentTimeMillis()));

        // The camera picker is popped after the image has been applied.
        hideCameraPicker();
    }
}
