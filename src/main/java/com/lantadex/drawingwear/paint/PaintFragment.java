/*
 * Shows a drawing canvas inside a rounded square card. The canvas starts empty when opened from
 * the conversation list, and is preloaded with a message when JSON for one is passed. onAttach
 * reads the sender, the conversation and the optional message from the arguments. onCreateView
 * builds the views through makeViews and runs the entry animations. onStart and onStop pair the
 * wearable client connection with the stroke-preference subscription. Sending packs the painted
 * strokes into a Message, hands it to CommunicationManager and opens a confirmation screen. A
 * successful send sets a flag, so the next onResume finishes the activity.
 */
package com.lantadex.drawingwear.paint;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.view.DismissOverlayView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawingwear.custom.AnimationConsts;
import com.lantadex.drawingwear.custom.TextView;
import com.lantadex.drawingwear.manager.CommunicationManager;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.play.PlayActivity;
import com.lantadex.drawingwear.utils.CompletationBlockInterface;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;
import com.lantadex.drawingwear.utils.Utils;
import com.lantadex.shared.common.Message;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives stroke preference notices through NotificationInterface, but only between onStart and
 * onStop.
 */
public class PaintFragment extends Fragment implements NotificationInterface {

    private static final String TAG = PaintFragment.class.getCanonicalName();

    private PaintView mPaintView = null;
    private CardView mCardView = null;
    private RelativeLayout mPaintContainer = null;
    private RelativeLayout mPaintLayout = null;
    private DismissOverlayView mDismissOverlay;
    private GestureDetector mDetector;
    /**
     * Smaller of the display width and height in pixels. It is set in onCreateView before
     * makeViews uses it to size the card.
     */
    private int cardViewSize;

    private String mSenderName = "";
    private String mSenderPhone = "";
    private String mConversationId = "";
    private int mConversationColor = Color.WHITE;
    /**
     * Top offset of the tapped conversation row. When started from conversations, the entry
     * animation grows the container from there.
     */
    private int mTopCell = 0;
    /**
     * Set only by a successful send callback. Once the confirmation screen is gone and this one
     * resumes, onResume closes the activity.
     */
    private boolean mResumeAfterSend = false;
    private boolean mStartFromConversations = false;

    /**
     * Message shown on the canvas, built in onAttach. It stays null for a new drawing, and both
     * onDestroy and onSendMessageClick test for that.
     */
    private Message mMessage = null;
    /**
     * Raw image bytes for an s3_resource background. If they are null, the card keeps its white
     * background.
     */
    private byte[] messageBytes = null;
    private GoogleApiClient mGoogleApiClient = null;


    @Override
    public void onAttach(Activity paActivity) {

        super.onAttach(paActivity);

        if (this.getArguments() != null) {

            // Missing keys fall back to defaults. No colour gives 0, so setBackgroundColor later
            // makes the container fully transparent.
            this.mTopCell = this.getArguments().getInt("conversation_cellTop", 0);
            this.mSenderPhone = this.getArguments().getString("conversations_msisdn", "");
            this.mSenderName = this.getArguments().getString("conversations_name", "");
            this.mConversationId = this.getArguments().getString("conversation_id", "");
            this.mConversationColor = this.getArguments().getInt("conversations_color", 0);
            // getBoolean without a default returns false for an absent key, so a launch without
            // this flag is treated as showing a message.
            mStartFromConversations = this.getArguments().getBoolean("fromConversations");

            if (!mStartFromConversations) {
                long sendAt = this.getArguments().getLong("message_sendAt", 0);
                String sender = this.getArguments().getString("message_sender", null);
                long id = this.getArguments().getLong("message_id", -1);
                String background = this.getArguments().getString("message_bg");
                String backgroundType = this.getArguments().getString("message_bg_type");
                // Taken from a static field of PlayActivity, so this holds whatever that activity
                // stored there last.
                messageBytes = PlayActivity.messageBytes;
                String messageJson = getArguments().getString("message_json", null);
                // Without JSON no Message is built and the canvas starts empty. A parse error is
                // only printed and has the same result.
                if (messageJson != null) {
                    try {
                        JSONObject messageJsonObj = new JSONObject(messageJson);
                        mMessage = new Message(id, sender, sendAt, messageJsonObj);
                        // Background type and value come from separate extras rather than the
                        // JSON, so they are assigned after construction.
                        mMessage.backgroundType = backgroundType;
                        mMessage.background = background;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The client is created once per fragment instance, then connected and disconnected on
        // every onStart and onStop.
        mGoogleApiClient = CommunicationManager.instance().createWearableApi(null, null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The size of the Card View: the smaller screen dimension
        int h = getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels ?
                getResources().getDisplayMetrics().widthPixels : getResources().getDisplayMetrics().heightPixels;
        // Example: on a 320 by 290 pixel display this is 290, and makeViews derives the square
        // card size from it.
        cardViewSize = h;

        mPaintLayout = (RelativeLayout) inflater.inflate(R.layout.paint_fragment_layout, container, false);
        mPaintContainer = (RelativeLayout) mPaintLayout.findViewById(R.id.paint_view_root);
        mPaintContainer.setBackgroundColor(mConversationColor);

        final TextView senderTextView = (TextView) mPaintLayout.findViewById(R.id.paint_contact);

        // Falls back to the phone number when no name was passed. Both default to empty, in which
        // case the label stays blank.
        if (!this.mSenderName.equals("")) {
            senderTextView.setText(mSenderName);
        } else {
            senderTextView.setText(mSenderPhone);
        }

        // Must run after cardViewSize is set and mPaintLayout is inflated, because it sizes the
        // card and looks up views in that layout.
        this.makeViews();

        // The label shrinks by the ratio of card margin to row height, pivoting at half the card
        // size horizontally and at the top. For example, 10 over 60 scales it to about 0.17.
        final float senderScale = getResources().getDimension(R.dimen.card_margin) / getResources().getDimension(R.dimen.conversation_height);
        ScaleAnimation sa = new ScaleAnimation(1.0f, senderScale, 1.0f, senderScale, (float) h / 2, 0f);
        sa.setInterpolator(CubicBezierInterpolator.STANDARD);
       // Zero duration when a message is shown, so the label jumps straight to its final scale.
       // setFillAfter keeps that scale once the animation ends.
       sa.setDuration(mStartFromConversations ? AnimationConsts.ANIMATION_DURATION : 0);
        sa.setFillAfter(true);

        senderTextView.startAnimation(sa);

        //Behaviour of bottom buttons
        final View undoButton = mPaintLayout.findViewById(R.id.paint_undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    onUndoClick();
            }
        });

        final View strokeButton = mPaintLayout.findViewById(R.id.paint_stroke_button);
        strokeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onStrokeClick();
            }
        });

        final View sendButton = mPaintLayout.findViewById(R.id.paint_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    onSendMessageClick();
            }
        });

        //Start new activity animation
        AnimationConsts.resizeViewGroup(mPaintContainer,
                mStartFromConversations ? mTopCell : 0,
                0,
                mStartFromConversations ? getResources().getDimensionPixelSize(R.dimen.conversation_height) : Utils.getScreenHeight(),
                Utils.getScreenHeight(),
                mConversationColor,
                mConversationColor,
                mStartFromConversations ? AnimationConsts.ANIMATION_DURATION : 0,
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs once the container reaches full screen height. From conversations
                        // it grew from the row's top and height; otherwise the duration is zero
                        // and the card simply appears.
                        if (!mStartFromConversations) mCardView.setVisibility(View.VISIBLE); else AnimationConsts.materializeView(mCardView, 0, AnimationConsts.ANIMATION_DURATION, AnimationConsts.TRANSITION_VIEW_DOWN, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // makeViews left the card invisible, so it is shown as soon as its
                                // materialize animation starts.
                                mCardView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        // The buttons pop in on both paths: scale goes from 0 to 1, overshoots to
                        // 1.5 and settles at 1.0 over one animation duration.
                        ValueAnimator sa = ValueAnimator.ofFloat(0f, 1f, 1.5f, 1.0f);
                        sa.setDuration(AnimationConsts.ANIMATION_DURATION);
                        sa.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float v = (float) animation.getAnimatedValue();
                                undoButton.setScaleX(v);
                                undoButton.setScaleY(v);
                                strokeButton.setScaleX(v);
                                strokeButton.setScaleY(v);
                                sendButton.setScaleX(v);
                                sendButton.setScaleY(v);
                            }
                        });
                        sa.setInterpolator(new AccelerateDecelerateInterpolator());
                        sa.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }
        );

        return mPaintLayout;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Connecting here and disconnecting in onStop keeps the client connected only while the
        // fragment is started.
        CommunicationManager.instance().connect(mGoogleApiClient);

        // While subscribed, NotificationStrokePreferenceChanged notices reach
        // notificationReceived, which applies them to the canvas.
        LocalNotificationManager.instance().registerMeToLocalNotification(this, Globals.Notification.NotificationStrokePreferenceChanged);
    }

    @Override
    public void onResume() {

        super.onResume();

        // getActivity is null once the fragment is detached. The flag becomes true only after a
        // successful send.
        if (mResumeAfterSend && getActivity() != null) {
            getActivity().finish();
            // on send
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        CommunicationManager.instance().disconnect(mGoogleApiClient);

        LocalNotificationManager.instance().unregisterMeToLocalNotification(this, Globals.Notification.NotificationStrokePreferenceChanged);
    }

    @Override
    public void onDestroy() {
        // The check looks only at mMessage, so it runs for every new drawing, whether or not it
        // was sent.
        if (mMessage == null) {
            LocalNotificationManager.instance().sendLocalNotify(Globals.Notification.NotificaitonPaintNewMessageDidClosed, null);
        } // If the new Message view is closed (not complete) send dismiss to play
        super.onDestroy();
    }

    private void makeViews() {

        // Both icons are tinted with a darker shade of the conversation colour.
        int color = Utils.getDarkColorFromColor(mConversationColor);
        ImageButton strokeIcon = (ImageButton) mPaintLayout.findViewById(R.id.paint_stroke_icon);
        strokeIcon.setColorFilter(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
        ImageButton undoIcon = (ImageButton) mPaintLayout.findViewById(R.id.paint_undo_icon);
        undoIcon.setColorFilter(Color.argb(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));

        mDismissOverlay = (DismissOverlayView) mPaintLayout.findViewById(R.id.paint_dismiss_overlay);
        mDismissOverlay.setIntroText(getResources().getString(R.string.paint_dismiss_hint));
        // The intro hint appears only when the overlay decides it is needed. Later, a long press
        // on the canvas opens the overlay through mDetector.
        mDismissOverlay.showIntroIfNecessary();
        // Configure a gesture detector
        mDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent ev) {
                mDismissOverlay.show();
            }
        });

        //Prepare the container and the paintView

        mCardView = new CardView(getActivity());
        mCardView.setId(R.id.paintView);
        // Square card inset by card_margin on both sides of the smaller screen dimension. For
        // example, 290 minus 2 times 12 gives 266 pixels.
        int width = cardViewSize - 2 * getResources().getDimensionPixelSize(R.dimen.card_margin);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, width);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCardView.setLayoutParams(lp);

        mCardView.setRadius(getResources().getDimension(R.dimen.card_rounding_radius));
        mCardView.setMaxCardElevation(getResources().getDimension(R.dimen.card_max_elevation));
        mCardView.setCardElevation(getResources().getDimension(R.dimen.card_initial_elevation));

        // From Lollipop the card clips its corners itself. Older versions need compat padding and
        // inner content padding to keep content inside the rounded corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mCardView.setPreventCornerOverlap(false);
        else {
            mCardView.setPreventCornerOverlap(true);
            mCardView.setContentPadding((int) getResources().getDimension(R.dimen.card_padding), (int) getResources().getDimension(R.dimen.card_padding), (int) getResources().getDimension(R.dimen.card_padding), (int) getResources().getDimension(R.dimen.card_padding));
            mCardView.setUseCompatPadding(true);
        }

        // Stays invisible until the entry animation in onCreateView ends.
        mCardView.setVisibility(View.INVISIBLE);

        ImageView backgroundImageView = new ImageView(getActivity());
        backgroundImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // White is the default; the background switch below may replace it.
        backgroundImageView.setBackgroundColor(Color.WHITE);
        mCardView.addView(backgroundImageView);


        if (mMessage != null) {
            // Image types keep white. The colour type parses the background string as a colour.
            // s3_resource decodes messageBytes and keeps white if decoding returns null.
            switch (mMessage.backgroundType) {
                case "external_img":
                case "internal_img":
                    break;
                case "color":
                    if (backgroundImageView != null){
                        backgroundImageView.setImageBitmap(null);
                        backgroundImageView.setBackgroundColor(Color.parseColor(mMessage.background));
                    }
                    break;
                case "s3_resource":

                    if (backgroundImageView != null && messageBytes != null){
                        Bitmap image = BitmapFactory.decodeByteArray(messageBytes, 0, messageBytes.length);
                        if (image != null) {
                            backgroundImageView.setImageBitmap(image);
                        }
                    }
                    break;
            }
        }

        mPaintView = new PaintView(getActivity());

        mPaintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Just pass-through the event to the PaintView for drawing
                mPaintView.onTouchEvent(event);
                // Both the canvas and the gesture detector see every event. Returning true keeps
                // the rest of the gesture coming to this listener.
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        // Posting delays drawing the message until the canvas is attached to the window.
        mPaintView.post(new Runnable() {
            @Override
            public void run() {
                if (mMessage != null) {
                    mPaintView.drawMessage(mMessage);
                }
            }
        });

        // The first-stroke callback is set but does nothing.
        mPaintView.setOnFirstStrokeAdded(new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object parameter) {
            }
        });


        // The paint view is added after the background image, so it draws above it. The card is
        // then added to the centred container.
        mCardView.addView(mPaintView);

        mPaintContainer.addView(mCardView);

        mPaintLayout.requestLayout();
    }

    private void onUndoClick() {
        mPaintView.onUndoClick();
    }

    private void onSendMessageClick() {
        if (mPaintView.getNumberOfPoints() == 0) return; //Don't send empty messages
        // Input is disabled before the strokes are packed, so the canvas cannot change while the
        // send is in progress.
        mPaintView.disableInput(true);

        ArrayList<String> recipients = new ArrayList<>();
        // The only recipient is the conversation's phone number, which is empty if none was
        // passed.
        recipients.add(mSenderPhone);

        // The flag is true for a new drawing. When a message was shown, its background type and
        // value are copied onto the painted one.
        Message currentMessage = mPaintView.getPaintedMessage(mMessage == null);
        if (mMessage != null) {
            currentMessage.backgroundType = mMessage.backgroundType;
            currentMessage.background = mMessage.background;
        }
        CommunicationManager.instance().sendMessage(mGoogleApiClient, this.mConversationId, this.mConversationColor, currentMessage, recipients, new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object parameter) {

                // The user may have left before the send completed: there is then no screen to
                // confirm on.
                if (getActivity() == null) return;
                Intent intent = new Intent(getActivity(), ConfirmationActivity.class);
                // Add the message with the resource ID
                String msg = success ? getString(R.string.paint_confirmation_send_message) : getString(R.string.paint_fail_send_message);
                if (success) {
                    intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
                    // Finishing is left to onResume, so the confirmation screen starts first and
                    // the activity closes when this screen comes back.
                    mResumeAfterSend = true;
                } else {
                    intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
                }
                intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, msg);
                getActivity().startActivity(intent);
            }
        });
    }

    private void onStrokeClick() {

        Intent intent = new Intent(getActivity(), StrokesActivity.class);
        Bundle extras = new Bundle();
        // The current colour and scale are sent to StrokesActivity along with the conversation
        // colour.
        extras.putInt("paint_color", mPaintView.getCurrentColor());
        extras.putFloat("paint_stroke_scale", mPaintView.getCurrentScale());
        extras.putInt("conversations_color", this.mConversationColor);
        intent.putExtras(extras);
        this.getActivity().startActivity(intent);
        // Zero transition resources switch screens without the default animation.
        this.getActivity().overridePendingTransition(0, 0);
    }

    @Override
    public void notificationReceived(Globals.Notification paNotificationName, HashMap<String, Object> paUserInfo) {

        switch (paNotificationName) {

            case NotificationStrokePreferenceChanged:

                // Ignored if the canvas is not built yet or no map came with the notice. The map
                // must hold paint_color as an Integer, paint_stroke_scale as a Float and
                // paint_color_rubber as a Boolean, or the casts throw.
                if (mPaintView != null && paUserInfo != null) {
                    mPaintView.setLiveTools(
                            (Integer)paUserInfo.get("paint_color"),
                            (Float)paUserInfo.get("paint_stroke_scale"),
                            (Boolean) paUserInfo.get("paint_color_rubber")
                    );
                }
                break;
        }
    }
}
