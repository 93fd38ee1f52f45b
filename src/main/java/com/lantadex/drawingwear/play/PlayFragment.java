/*
 * Plays back one received drawing message on a Wear screen inside a square card, then offers an
 * overlay list of follow-up actions. onAttach builds the Message from the arguments bundle and a
 * static byte array on PlayActivity. onCreateView builds the views and expands a colored circle;
 * when the circle finishes, the card animates in and playback starts. When playback ends, or the
 * finger lifts after touching the card, the action list fades in and the message is reported as
 * consumed; picking an action fades the list out and only then runs the action. While started, the
 * fragment also listens for message-count notifications that can swap in a new message and replay
 * it.
 */
package com.lantadex.drawingwear.play;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.CardView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.custom.CubicBezierInterpolator;
import com.lantadex.drawingwear.custom.AnimationConsts;
import com.lantadex.drawingwear.custom.TextView;
import com.lantadex.drawingwear.manager.CommunicationManager;
import com.lantadex.drawingwear.manager.LocalNotificationManager;
import com.lantadex.drawingwear.utils.CiaoWearApplication;
import com.lantadex.drawingwear.utils.CompletationBlockInterface;
import com.lantadex.drawingwear.utils.Globals;
import com.lantadex.drawingwear.utils.NotificationInterface;
import com.lantadex.drawingwear.utils.Utils;
import com.lantadex.shared.common.Message;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the touch listener for the card, the click listener for the action rows and a
 * local-notification receiver; the host activity must implement PlayListener.
 */
public class PlayFragment extends Fragment
        implements View.OnTouchListener, WearableListView.ClickListener, NotificationInterface {

    private static final String TAG = PlayFragment.class.getCanonicalName();
    private WearableListView mEndActionListView;
    private CardView mCardView;
    private ImageView mBackgroundImageView;
    private ShowtimeView mShowTimeView;
    /**
     * Set from the host activity in onAttach; receives the reply and new actions, which leave this
     * fragment.
     */
    private PlayListener mPlayListener = null;
    /**
     * Set when the options start fading in and cleared only after they finish fading out; while it
     * is true, onTouch ignores the card.
     */
    private boolean mDisableInput = false;
    /**
     * True while a finger is down on the card; startPlayer's finish callback checks it so that the
     * ACTION_UP path, not the end of playback, shows the options.
     */
    private boolean mStopOnTouch = false;
    /**
     * Makes the initial-offset setup in showEndOptions run at most once.
     */
    private boolean mFirstActionsShow = false;


    /**
     * Row tags that the adapter stores on each item and onClick reads back; row order is reply,
     * new/next, replay, so the REPLAY tag (1) sits at position 2.
     */
    private static final int REPLY = 0;
    private static final int REPLAY = 1;
    private static final int NEW = 2;
    private static final int NEXT = 3;


    private Message mMessage;
    private String conversation_id = null;
    /**
     * Pending message count for the conversation; a count of 1 or less makes the middle action
     * "new", a higher count makes it "next".
     */
    private int message_count = 0;
    private int conversation_color;
    private String conversation_name;
    /**
     * Background image bytes for "s3_resource" messages; passed to the host on reply and replaced
     * when a notification carries a new message.
     */
    private byte[] messageBytes = null;

    /**
     * Created in onCreate, connected in onStart and disconnected in onStop; every consume and
     * next-message request uses it.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Runs before onCreate and onCreateView, so the message, color and name are ready when
     * makeViews and startAnimation read them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time, with a clearer message, when the host does not implement
            // PlayListener.
            mPlayListener = (PlayListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlayListener");
        }

        if (getArguments() != null) {

            Bundle bundle = getArguments();
            conversation_id = bundle.getString("conversation_id");
            long messageTime = bundle.getLong("message_sendAt");
            String messageSender =  bundle.getString("message_sender");
            long messageId = bundle.getLong("message_id");
            String messageBackground =  bundle.getString("message_bg");
            String messageBackgroundType =  bundle.getString("message_bg_type");

            // The background bytes come from a static field on PlayActivity, not from the bundle.
            messageBytes = PlayActivity.messageBytes;

            message_count = bundle.getInt("message_count");
            Utils.debug(TAG, "MESSAGE_COUNT: " + message_count);

            conversation_color =  bundle.getInt("conversations_color");
            conversation_name =  bundle.getString("conversations_name");

            // On a JSON parse error the stack trace is printed and mMessage stays unset.
            String json = bundle.getString("message_json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                mMessage = new Message(messageId, messageSender, messageTime, jsonObject);
                mMessage.backgroundType = messageBackgroundType;
                mMessage.background = messageBackground;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is only built here; it is connected later, in onStart.
        mGoogleApiClient = CommunicationManager.instance().createWearableApi(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.play_fragment_layout, container, false);
        RelativeLayout root = (RelativeLayout) layout.findViewById(R.id.play_root);

        makeViews(root, conversation_name, mMessage);
        startAnimation(root, conversation_color);

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect and register here, undone in onStop, so requests and count updates only flow
        // while the fragment is started.
        CommunicationManager.instance().connect(mGoogleApiClient);
        LocalNotificationManager.instance().registerMeToLocalNotification(this, Globals.Notification.NotificationPlayDidUpdateMessageCount);
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationManager.instance().disconnect(mGoogleApiClient);
        LocalNotificationManager.instance().unregisterMeToLocalNotification(this, Globals.Notification.NotificationPlayDidUpdateMessageCount);
    }

    /**
     * Pressing the card freezes playback by setting the time scale to zero. Releasing shows the
     * options and, once their fade-in ends, consumes the message. Returning true on ACTION_DOWN is
     * what lets the card receive the later ACTION_UP.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (mDisableInput) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Set before the freeze, so a playback finish during the press does not also show the
            // options.
            mStopOnTouch = true;
            if(mShowTimeView != null) {
                mShowTimeView.setTimeScale(0.f);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            mStopOnTouch = false;

            showEndOptions(new CompletationBlockInterface() {
                @Override
                public void blockCompleted(Boolean success, Object result) {
                    CommunicationManager.instance().consumeMessage(mGoogleApiClient, conversation_id, mMessage.identifier, null);
                }
            });
        }
        return true;
    }



    @Override
    public void onTopEmptyRegionClick() {

    }

    /**
     * Reads the row's tag, fades the options out first and runs the action only after the fade
     * ends, when input is enabled again. Example: with message_count 3 the middle row carries
     * NEXT, so the next message is requested through the API client.
     */
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        Integer tag = (Integer) viewHolder.itemView.getTag();
        hideEndOptions(new CompletationBlockInterface() {
            @Override
            public void blockCompleted(Boolean success, Object result) {
                // Switching on the Integer tag unboxes it, so every row must have its tag set by
                // onBindViewHolder.
                switch (tag) {
                    case REPLY:
                        mPlayListener.onReplyClick(mMessage, messageBytes);
                        break;

                    case REPLAY:
                        startPlayer();
                        break;

                    case NEW:
                        mPlayListener.onNewClick();
                        break;

                    case NEXT:
                        CommunicationManager.instance().getNextMessage(mGoogleApiClient, conversation_id, mMessage.identifier, null);
                        break;
                }
            }
        });
    }

    /**
     * Callbacks for actions handled by the host activity; replay is handled inside the fragment by
     * startPlayer.
     */
    public interface PlayListener {
        void onReplyClick(Message message, byte[] messageBackgroundImages);

        void onReplayClick();

        void onNewClick();
    }




    /**
     * Builds a square card centered in root, with a background image, the ShowtimeView on top of
     * it, the sender label and a hidden action list that covers the screen. The card side is the
     * shorter screen side minus card_margin on each side. Example: on a 320x290 px screen with a
     * 20 px margin, the side is 290 - 40 = 250 px.
     */
    private void makeViews(final RelativeLayout root, String senderName, Message message) {

        int cardViewSize;
        if (getResources().getDisplayMetrics().widthPixels < getResources().getDisplayMetrics().heightPixels) {
            cardViewSize = getResources().getDisplayMetrics().widthPixels;
        } else {
            cardViewSize = getResources().getDisplayMetrics().heightPixels;
        }
        cardViewSize -= getResources().getDimensionPixelSize(R.dimen.card_margin) * 2;

        mCardView = new CardView(root.getContext());
        mCardView.setOnTouchListener(this);

        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(cardViewSize, cardViewSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mCardView.setLayoutParams(params);
        mCardView.setRadius(getResources().getDimension(R.dimen.card_rounding_radius));
        mCardView.setMaxCardElevation(getResources().getDimension(R.dimen.card_max_elevation));
        mCardView.setCardElevation(getResources().getDimension(R.dimen.card_initial_elevation));
        // Below Lollipop the card is given explicit content padding and compat padding so content
        // stays inside the rounded corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCardView.setPreventCornerOverlap(false);
        } else {
            mCardView.setPreventCornerOverlap(true);
            mCardView.setContentPadding(
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding),
                    (int) getResources().getDimension(R.dimen.card_padding)
            );
            mCardView.setUseCompatPadding(true);
        }

        mBackgroundImageView = new ImageView(root.getContext());
        mBackgroundImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBackgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // White is the fallback: it stays when the type is "internal_img" or "external_img", which
        // set nothing here, or when the image bytes cannot be decoded.
        mBackgroundImageView.setBackgroundColor(Color.WHITE);
        mCardView.addView(mBackgroundImageView);


        // A switch on a String throws NullPointerException when the value is null, so
        // backgroundType must be set before the views are built.
        switch (message.backgroundType) {
            case "color":
                if(mBackgroundImageView != null) {
                    mBackgroundImageView.setImageBitmap(null);
                    // Color.parseColor throws IllegalArgumentException for text it cannot parse,
                    // so "color" backgrounds must hold a valid color string.
                    mBackgroundImageView.setBackgroundColor(Color.parseColor(message.background));
                }
                break;
            case "internal_img":
                break;
            case "external_img":
                break;
            case "s3_resource":
                if(mBackgroundImageView != null && messageBytes != null) {
                    // decodeByteArray returns null for bytes it cannot decode; the white fallback
                    // then stays.
                    Bitmap image = BitmapFactory.decodeByteArray(messageBytes, 0, messageBytes.length);
                    if(image !=  null) {
                        mBackgroundImageView.setImageBitmap(image);
                    }
                }
                break;
        }
        // Kept invisible until the materialize animation starts in startAnimation.
        mCardView.setVisibility(View.INVISIBLE);
        root.addView(mCardView);

        // The label is scaled to the ratio of card_margin to conversation_height. Example: 20 / 80
        // gives 0.25. The pivot is at the horizontal center and the top edge, so it shrinks toward
        // the top middle.
        float senderScale = getResources().getDimension(R.dimen.card_margin)
                / getResources().getDimension(R.dimen.conversation_height);
        TextView senderTextView = (TextView) root.findViewById(R.id.play_contact);
        senderTextView.setText(senderName);
        senderTextView.setPivotX(Utils.getScreenWidth() / 2); // center
        senderTextView.setPivotY(0.f);
        senderTextView.setScaleX(senderScale);
        senderTextView.setScaleY(senderScale);

        // Added after the background image, so it draws over it.
        mCardView.addView(mShowTimeView = new ShowtimeView(root.getContext(), message));

        // The overlay is translucent black (alpha 180 of 255), starts GONE and, on Lollipop, is
        // raised to the card's maximum elevation so the card does not draw above it.
        mEndActionListView = new WearableListView(root.getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mEndActionListView.setElevation(getResources().getDimension(R.dimen.card_max_elevation));
        }
        mEndActionListView.setVisibility(View.GONE);
        mEndActionListView.setBackgroundColor(Color.argb(180, 0, 0, 0));
        mEndActionListView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter fixes its labels from message_count when it is built, so it is replaced
        // whenever the count changes.
        mEndActionListView.setAdapter(new WearableOptionsAdapter());
        mEndActionListView.setClickListener(this);
        root.addView(mEndActionListView);


    }

    /**
     * Expands the conversation-colored circle behind the card. When that ends, the card animates
     * in; its start shows the card and makes the label opaque, and its end starts playback. The
     * scale factor is 6 times the screen height over option_view_size. Example: 320 / 40 gives 48.
     * The pivot at size/2 keeps the circle's center fixed.
     */
    private void startAnimation(final RelativeLayout root, int conversationColor) {

        final TextView senderTextView = (TextView) root.findViewById(R.id.play_contact);
        final ImageView bgView = (ImageView) root.findViewById(R.id.play_bg);
        Drawable circleDrawable = getResources().getDrawable(R.drawable.circle);
        if (circleDrawable != null) {
            // SRC_ATOP paints the conversation color only over the circle's opaque pixels.
            circleDrawable.setColorFilter(conversationColor, PorterDuff.Mode.SRC_ATOP);
        }
        bgView.setImageDrawable(circleDrawable);
        float size = getResources().getDimension(R.dimen.option_view_size);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.f, 6.f * (Utils.getScreenHeight()/size),
                1.f,6.f * (Utils.getScreenHeight()/size), size / 2, size / 2);
        scaleAnimation.setInterpolator(CubicBezierInterpolator.STANDARD);
        scaleAnimation.setDuration(AnimationConsts.ANIMATION_DURATION);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationConsts.materializeView(mCardView, 0, AnimationConsts.ANIMATION_DURATION, AnimationConsts.TRANSITION_VIEW_DOWN, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mCardView.setVisibility(View.VISIBLE);
                        senderTextView.setAlpha(1.f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startPlayer();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Keeps the circle at full size after the animation ends, so it stays as the backdrop.
        scaleAnimation.setFillAfter(true);
        // setAnimation does not start the animation at once; it runs from the view's next draw.
        bgView.setAnimation(scaleAnimation);
    }

    /**
     * Called for the first playback, for replay and after a notification brings a new message. On
     * finish it shows the options and consumes the message, unless a finger is down.
     */
    private void startPlayer() {
        if (mShowTimeView != null) {
            mShowTimeView.play(new OnDrawFinishInterface() {
                @Override
                public void onFinishDraw() {
                    // When the finger is down, ACTION_UP will show the options and consume the
                    // message, so it is not done twice.
                    if (!mStopOnTouch) {
                        showEndOptions(new CompletationBlockInterface() {
                            @Override
                            public void blockCompleted(Boolean success, Object result) {
                                CommunicationManager.instance().consumeMessage(mGoogleApiClient, conversation_id, mMessage.identifier, null);
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Cancels the system notification whose id is the hash code of the conversation id.
     */
    public void consumeNotificationCount(Context ctx, String conversationId) {
        NotificationManagerCompat.from(ctx).cancel(conversationId.hashCode());
    }

    /**
     * Disables card input at once, then fades the list from alpha 0 to 1 over 300 ms and calls
     * back when the fade ends. The start is posted to the main looper, so calls from notification
     * handling also run on the UI thread.
     */
    private void showEndOptions(final CompletationBlockInterface callback) {
        mDisableInput = true;
        final ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(mEndActionListView, "alpha", 0.f,
                1.f)
                .setDuration(300);
        alphaObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // On the first display only, the first row's top, negated, becomes the list's
                // initial offset. Example: a top of 40 px gives -40. If no row exists yet, nothing
                // is set and the flag still stays true.
                mEndActionListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mFirstActionsShow) {
                            mFirstActionsShow = true;
                            View firstChild = mEndActionListView.getChildAt(0);
                            if (firstChild != null) {
                                mEndActionListView.setInitialOffset(firstChild.getTop() * -1);
                                mEndActionListView.resetLayoutManager();
                            }
                        }
                    }
                });
                // The list is made visible at the start of the fade, so it fades in from alpha 0
                // instead of appearing at full opacity.
                mEndActionListView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    callback.blockCompleted(true, null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alphaObjectAnimator.start();
            }
        });
    }

    /**
     * Fades the list from 1 to 0 over 300 ms. At the end it hides the list and re-enables input
     * before calling back, so the action runs with touches enabled.
     */
    private void hideEndOptions(final CompletationBlockInterface callback) {

        final ObjectAnimator alphaObjectAnimator = ObjectAnimator.ofFloat(mEndActionListView, "alpha", 1.f, 0.f)
                .setDuration(300);
        alphaObjectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE rather than just transparent, so the invisible list no longer takes clicks
                // above the card.
                mEndActionListView.setVisibility(View.GONE);
                mDisableInput = false;
                if (callback != null) {
                    callback.blockCompleted(true, null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                alphaObjectAnimator.start();
            }
        });

    }

    /**
     * Handles only message-count updates, and only for this conversation. It stores the new count,
     * rebuilds the adapter and cancels the system notification. At zero it shows the options with
     * no consume callback. If the update carries a message, it rebuilds mMessage and the
     * background and replays it.
     */
    @Override
    public void notificationReceived(Globals.Notification notificationType, HashMap<String, Object> userInfo) {
        switch (notificationType) {
            case NotificationPlayDidUpdateMessageCount:
                // The payload sits under LocalNotificationManager.DataKey; the casts require
                // message_count as Integer, ids and times as Long, and the bitmap as byte[].
                HashMap<String, Object> dataMap = (HashMap<String, Object>) userInfo.get(LocalNotificationManager.DataKey);
                // Updates for other conversations are dropped; this conversation's id comes from
                // the arguments.
                if(conversation_id.equals(dataMap.get("conversation_id"))) {
                    message_count = (Integer) dataMap.get("message_count");
                    mEndActionListView.setAdapter(new WearableOptionsAdapter());
                    consumeNotificationCount(CiaoWearApplication.getCiaoApplicationContext(), conversation_id);
                    Utils.debug(TAG, "MESSAGE_COUNT: " + message_count);

                    if(message_count == 0) {
                        showEndOptions(null);
                    }

                    if(dataMap.get("message") != null) {
                        HashMap<String, Object> messageMap = (HashMap<String, Object>) dataMap.get("message");

                        long messageTime = (Long) messageMap.get("message_sendAt");
                        String messageSender = (String) messageMap.get("message_sender");
                        long messageId = (Long) messageMap.get("message_id");
                        String messageBackground = (String) messageMap.get("message_bg");
                        String messageBackgroundType = (String) messageMap.get("message_bg_type");
                        // Here the background bytes come inside the notification map, not from
                        // PlayActivity.
                        messageBytes = (byte[]) messageMap.get("message_bg_bitmap");
                        String json = (String) messageMap.get("message_json");
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            mMessage = new Message(messageId, messageSender, messageTime, jsonObject);
                            mMessage.backgroundType = messageBackgroundType;
                            mMessage.background = messageBackground;

                            // Same background rules as makeViews, but here an "s3_resource" whose
                            // bytes do not decode keeps the previous message's image.
                            switch (mMessage.backgroundType) {
                                case "color":
                                    if(mBackgroundImageView != null) {
                                        mBackgroundImageView.setImageBitmap(null);
                                        mBackgroundImageView.setBackgroundColor(Color.parseColor(mMessage.background));
                                    }
                                    break;
                                case "internal_img":
                                    break;
                                case "external_img":
                                    break;
                                case "s3_resource":
                                    if(mBackgroundImageView != null && messageBytes != null) {
                                        Bitmap image = BitmapFactory.decodeByteArray(messageBytes, 0, messageBytes.length);
                                        if(image !=  null) {
                                            mBackgroundImageView.setImageBitmap(image);
                                        }
                                    }
                                    break;
                            }

                            // The ShowtimeView is reused for the new message, and playback
                            // restarts from the start through startPlayer.
                            mShowTimeView.setMessage(mMessage);
                            startPlayer();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

        }
    }


    /**
     * Always three rows: reply, new or next, and replay. Labels, icons and tags are fixed when the
     * adapter is built. Example: a count of 1 gives tags 0, 2, 1; a count of 3 gives 0, 3, 1.
     */
    private class WearableOptionsAdapter extends WearableListView.Adapter {

        /**
         * These initializers call getString on the fragment, so the adapter can only be built
         * while the fragment is attached.
         */
        private String[] actionText = { PlayFragment.this.getString(R.string.action_reply_button),
                (message_count <= 1) ? PlayFragment.this.getString(R.string.action_new_button) : PlayFragment.this.getString(R.string.action_next_button),
                PlayFragment.this.getString(R.string.action_replay_button)};
        private int[] iconImage = { R.drawable.ic_reply,
                (message_count <= 1) ? R.drawable.ic_new : R.drawable.ic_next,
                R.drawable.ic_reload,
                };
        private int[] tag = {REPLY, (message_count <= 1) ? NEW : NEXT, REPLAY};

        @Override
        public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row layout's root layout parameters are not
            // applied here.
            return new ItemViewHolder(getActivity().getLayoutInflater().inflate(R.layout.play_choise_item, null));
        }

        @Override
        public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            TextView view = itemHolder.textView;
            view.setText(actionText[position]);

            // onClick reads this tag to choose the action.
            holder.itemView.setTag(tag[position]);

            ImageView icon = itemHolder.iconView;
            icon.setImageResource(iconImage[position]);
        }

        @Override
        public int getItemCount() {
            return actionText.length;
        }

        /**
         * Caches the row's text and icon views, so binding does not look them up each time.
         */
        public class ItemViewHolder extends WearableListView.ViewHolder {

            private TextView textView;
            private ImageView iconView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.item_name);
                iconView = (ImageView) itemView.findViewById(R.id.item_icon);
            }
        }
    }
}
