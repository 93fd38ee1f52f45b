/*
 * Runs a drawing toolbar with undo, background, stroke-size and colour buttons, and each of the
 * last three opens its own panel of choices. The starting paint colour and stroke scale come from
 * the current user's options. Tapping a swatch updates those fields, rebuilds the toolbar icons,
 * collapses back to the bare toolbar and reports the values through the ToolbarListener.
 * toolbarState records which view is showing, and transitionToState swaps that view for another
 * with a paired slide. animateIn and animateOut share one animator field, so the whole bar slides
 * in or out one slide at a time.
 */
package com.lantadex.drawing.custom;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lantadex.drawing.R;
import com.lantadex.drawing.dao.User;
import com.lantadex.drawing.api.ConversationManager;
import com.lantadex.drawing.api.UserManager;
import com.lantadex.drawing.options.PreferencesFragment;
import com.lantadex.drawing.utils.AppUtils;

public class BottomToolbar extends RelativeLayout
{
    /**
     * Base colour passed to ConversationManager.getDarkColor to tint the icons; setTintColor
     * replaces it and recolours.
     */
    private int tintColor = Color.RED;
    private View toolbarView;
    private View bgPanel;
    private RelativeLayout sizePanel;
    private RelativeLayout colorPanel;

    /**
     * Holds one of the four state constants below; transitionToState reads it to find the outgoing
     * view before overwriting it.
     */
    private int toolbarState = 0;
    public final int stateNone = 0;
    public final int stateBackground = 1;
    public final int stateSize = 2;
    public final int stateColor = 3;

    ToolbarListener toolbarListener = null;
    /**
     * paintColor and strokeScale keep Java's default of 0 when init finds no user; strokeScale is
     * a fraction of screen width.
     */
    int paintColor;
    float strokeScale;
    /**
     * True after the last colour swatch (the rubber) is picked; it switches the colour button's
     * icon and is passed to onValueChanged.
     */
    boolean rubberMode = false;

    public BottomToolbar(Context context)
    {
        super(context);
        init();
    }

    public BottomToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BottomToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The saved options must be read before the setup calls below, since those build icons and
        // checked swatches from paintColor and strokeScale.
        User user = UserManager.getInstance().getUserById(UserManager.getInstance().getUserId());
        if (user != null)
        {
            paintColor = user.getUser_Options().getPaintColor();
            strokeScale = user.getUser_Options().getPaintStrokeScale();
        }
        inflate(getContext(), R.layout.bottom_toolbar, this);
        // Stays hidden until animateIn starts its slide.
        setVisibility(INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);

        toolbarView = findViewById(R.id.bottom_toolbar);
        bgPanel = findViewById(R.id.bottom_toolbar_bg);
        colorPanel = (RelativeLayout) findViewById(R.id.bottom_toolbar_color);
        sizePanel = (RelativeLayout) findViewById(R.id.bottom_toolbar_size);

        setupToolbarButtons();
        setupBgButtons();
        setupColorSwatches();
        setupSizeSwatches();
    }

    //region Setup buttons

    final void setupToolbarButtons()
    {
        // Re-run after every swatch tap and tint change, so it refreshes the icons from the
        // current fields; setOnClickListener replaces the earlier listeners rather than stacking
        // them.
        int bottomToolbarColor = ConversationManager.getInstance().getDarkColor(tintColor);
        ImageButton bgBtn = (ImageButton) findViewById(R.id.bottom_toolbar_bg_icon);
        bgBtn.setColorFilter(Color.argb(Color.alpha(bottomToolbarColor), Color.red(bottomToolbarColor),
                Color.green(bottomToolbarColor), Color.blue(bottomToolbarColor)));
        ImageButton undoBtn = (ImageButton) findViewById(R.id.bottom_toolbar_undo_icon);
        undoBtn.setColorFilter(Color.argb(Color.alpha(bottomToolbarColor), Color.red(bottomToolbarColor),
                Color.green(bottomToolbarColor), Color.blue(bottomToolbarColor)));

        StrokeIconView sizeBtn = (StrokeIconView) findViewById(R.id.bottom_toolbar_stroke_icon);
        StrokeIconView colorBtn = (StrokeIconView) findViewById(R.id.bottom_toolbar_color_icon);
        colorBtn.setColor(paintColor);
        colorBtn.setTintColor(bottomToolbarColor);
        // While rubberMode is on, the colour button shows a rubber icon instead of a stroke.
        colorBtn.setType(rubberMode ? ToolMode.Rubber : ToolMode.Stroke);
        sizeBtn.setTintColor(bottomToolbarColor);
        // Stroke size in pixels is screen width times strokeScale, truncated: on a 1080 px wide
        // screen a scale of 0.0375 gives 40.5, so 40.
        sizeBtn.setSize((int) (AppUtils.getScreenWidth() * strokeScale));

        findViewById(R.id.bottom_toolbar_undo_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Undo only notifies the listener; it opens no panel and leaves
                        // toolbarState alone.
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonUndo);
                    }
                });
        findViewById(R.id.bottom_toolbar_bg_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The panel change runs before the listener hears of the tap, so
                        // toolbarState already holds the new state when the listener is called.
                        transitionToState(stateBackground);
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonBg);
                    }
                });
        findViewById(R.id.bottom_toolbar_stroke_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        transitionToState(stateSize);
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonSize);
                    }
                });
        findViewById(R.id.bottom_toolbar_color_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        transitionToState(stateColor);
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonColor);
                    }
                });
    }

    private void setupBgButtons()
    {
        // Each panel starts shifted up by one custom_fab_dim; transitionToState later animates
        // whichever panel it shows from +custom_fab_dim to 0.
        bgPanel.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.custom_fab_dim));

        int iconColor = ConversationManager.getInstance().getDarkColor(tintColor);
        ImageButton cameraIcon = (ImageButton) findViewById(R.id.bottom_toolbar_bg_camera_icon);
        cameraIcon.setColorFilter(Color.argb(Color.alpha(iconColor), Color.red(iconColor),
                Color.green(iconColor), Color.blue(iconColor)));
        ImageButton backgroundIcon = (ImageButton) findViewById(R.id.bottom_toolbar_bg_background_icon);
        backgroundIcon.setColorFilter(Color.argb(Color.alpha(iconColor), Color.red(iconColor),
                Color.green(iconColor), Color.blue(iconColor)));
        ImageButton galleryIcon = (ImageButton) findViewById(R.id.bottom_toolbar_bg_gallery_icon);
        galleryIcon.setColorFilter(Color.argb(Color.alpha(iconColor), Color.red(iconColor),
                Color.green(iconColor), Color.blue(iconColor)));

        findViewById(R.id.bottom_toolbar_bg_background_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The three background choices only report their button; unlike the
                        // swatches, they do not collapse the panel.
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonBgColor);
                    }
                });
        findViewById(R.id.bottom_toolbar_bg_gallery_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonGallery);
                    }
                });
        findViewById(R.id.bottom_toolbar_bg_camera_container).setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (toolbarListener != null)
                            toolbarListener.onButtonClicked(ToolbarButton.BottomToolbarButtonCamera);
                    }
                });
    }

    private void setupColorSwatches()
    {
        colorPanel.setTranslationY(-getResources().getDimensionPixelSize(R.dimen.custom_fab_dim));

        // The children of this layout are StrokeViews: the first count−1 map by index to
        // PreferencesFragment.palette, and the last one is the rubber.
        final LinearLayout layout = (LinearLayout) colorPanel.findViewById(R.id.bottom_toolbar_color_container);

        View.OnClickListener btnListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is the child index set in the loop below.
                int i = (Integer) v.getTag();

                // Picking the rubber leaves paintColor unchanged, so the rubber is reported with
                // the last chosen colour. With five children, index 4 is the rubber and indexes
                // 0–3 set palette[0]–palette[3].
                if (i < layout.getChildCount() - 1)
                    paintColor = PreferencesFragment.palette[i];
                // Only the tapped swatch stays checked; every other one is unchecked.
                for (int z = 0; z < layout.getChildCount(); z++)
                    ((StrokeView) layout.getChildAt(z)).setChecked(z == i);

                // The last swatch is the rubber
                rubberMode = i == layout.getChildCount() - 1;

                // The icons are refreshed before collapsing, so the colour button already shows
                // the new colour or the rubber icon.
                setupToolbarButtons();
                collapse();

                if (toolbarListener != null)
                    toolbarListener.onValueChanged(paintColor, strokeScale, rubberMode);
            }
        };

        for (int i = 0; i < layout.getChildCount(); i++)
        {
            StrokeView colorIcon = (StrokeView) layout.getChildAt(i);
            colorIcon.setTag(i);
            // Only a palette swatch whose colour equals the saved paintColor starts checked; the
            // rubber swatch never starts checked.
            if (i < layout.getChildCount() - 1 && paintColor == PreferencesFragment.palette[i])
                colorIcon.setChecked(true);
            colorIcon.setOnClickListener(btnListener);
        }
    }

    private void setupSizeSwatches()
    {
        sizePanel.setTranslationY(
                -getResources().getDimensionPixelSize(R.dimen.custom_fab_dim));
        // Stroke scales as fractions of screen width, indexed by child position; on a 1080 px
        // screen they give swatch sizes of 21, 40 and 54 px.
        final float[] points = {0.02f, 0.0375f, 0.05f};

        final LinearLayout layout = (LinearLayout) sizePanel.findViewById(R.id.bottom_toolbar_size_container);

        View.OnClickListener btnListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int i = (Integer) v.getTag();

                // Only strokeScale changes; paintColor and rubberMode keep their values and are
                // reported unchanged.
                strokeScale = points[i];
                for (int z = 0; z < layout.getChildCount(); z++)
                    ((StrokeView) layout.getChildAt(z)).setChecked(z == i);

                setupToolbarButtons();
                collapse();

                if (toolbarListener != null)
                    toolbarListener.onValueChanged(paintColor, strokeScale, rubberMode);
            }
        };

        for (int i = 0; i < layout.getChildCount(); i++)
        {
            StrokeView sizeIcon = (StrokeView) layout.getChildAt(i);
            sizeIcon.setTag(i);
            // A swatch starts checked only when the saved scale exactly equals its entry in
            // points.
            if (strokeScale == points[i])
                sizeIcon.setChecked(true);
            sizeIcon.setSize((int) (AppUtils.getScreenWidth() * points[i]));
            sizeIcon.setOnClickListener(btnListener);
        }
    }

    //endregion

    final void transitionToState(int newState)
    {
        // stateNone, and any value that matches no case, maps to the bare toolbarView, here and
        // for the new state below.
        View oldView = toolbarView;
        switch (toolbarState)
        {
            case stateBackground:
                oldView = bgPanel;
                break;
            case stateSize:
                oldView = sizePanel;
                break;
            case stateColor:
                oldView = colorPanel;
                break;
        }

        // The old state must be turned into oldView before it is overwritten, or old and new would
        // always match.
        toolbarState = newState;

        View newView = toolbarView;
        switch (toolbarState)
        {
            case stateBackground:
                newView = bgPanel;
                break;
            case stateSize:
                newView = sizePanel;
                break;
            case stateColor:
                newView = colorPanel;
                break;
        }

        // Re-entering the current state, such as collapsing while already collapsed, starts no
        // animation.
        if (!oldView.equals(newView))
        {
            AnimatorSet set = new AnimatorSet();
            // The outgoing view slides from the toolbar's own translationY down to +custom_fab_dim
            // while the incoming one rises from +custom_fab_dim to 0, both over the same 600 ms.
            set.playTogether(
                    ObjectAnimator.ofFloat(oldView, "translationY", getTranslationY(), getResources().getDimensionPixelSize(R.dimen.custom_fab_dim)),
                    ObjectAnimator.ofFloat(newView, "translationY", getResources().getDimensionPixelSize(R.dimen.custom_fab_dim), 0));
            set.setDuration(600);
            set.setInterpolator(new ElasticOutInterpolator(0, 0.25f));
            set.start();
        }
    }

    public int getToolbarState()
    {
        return toolbarState;
    }

    public void setTintColor(int tintColor)
    {
        // Only the main buttons and the background icons are recoloured; the colour and size
        // swatches keep their own drawing.
        this.tintColor = tintColor;
        setupToolbarButtons();
        setupBgButtons();
    }

    public void setBottomToolbarListener(ToolbarListener listener)
    {
        toolbarListener = listener;
    }

    /**
     * Shared by animateIn and animateOut; it is non-null only while a slide runs, so a new slide
     * can end the old one first.
     */
    ObjectAnimator animator;

    public void animateIn()
    {
        // end() jumps the running slide to its final value and fires its onAnimationEnd, so a
        // pending hide from animateOut happens before this slide's onAnimationStart makes the bar
        // visible again.
        if (animator != null)
            animator.end();

        // Slides up from one custom_fab_dim below its place to its resting offset of 0.
        animator = ObjectAnimator.ofFloat(
                this, "translationY",
                getResources().getDimensionPixelSize(R.dimen.custom_fab_dim),
                0);
        animator.setDuration(600);
        animator.setStartDelay(0);
        animator.setInterpolator(new ElasticOutInterpolator(0, 0.125f));
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animator.start();
    }

    public void animateOut()
    {
        if (animator != null)
            animator.end();

        // Starts from the current offset, which after end() above is the previous slide's final
        // value.
        animator = ObjectAnimator.ofFloat(
                this, "translationY",
                getTranslationY(),
                getResources().getDimensionPixelSize(R.dimen.custom_fab_dim));
        animator.setDuration(600);
        animator.setInterpolator(new ElasticOutInterpolator(0, 0.25f));
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Hidden once the slide is over, so the outward motion is seen.
                setVisibility(View.INVISIBLE);
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        });
        animator.start();
    }

    public void collapse()
    {
        // onDismiss fires on every call, even when the toolbar was already collapsed.
        transitionToState(stateNone);
        if (toolbarListener != null)
            toolbarListener.onDismiss();
    }

    public void disableUndo()
    {
        // Greys the undo icon and disables its container, so taps on undo no longer reach
        // onButtonClicked.
        int color = getResources().getColor(R.color.dark_light_gray_color);
        ImageButton undoBtn = (ImageButton) findViewById(R.id.bottom_toolbar_undo_icon);
        undoBtn.setColorFilter(Color.argb(Color.alpha(color), Color.red(color),
                Color.green(color), Color.blue(color)));
        View undoView = findViewById(R.id.bottom_toolbar_undo_container);
        undoView.setEnabled(false);
        undoView.setClickable(false);
    }

    public void enableUndo()
    {
        // Restores the undo icon to the dark tint the other toolbar icons use, reversing
        // disableUndo.
        int color = ConversationManager.getInstance().getDarkColor(tintColor);
        ImageButton undoBtn = (ImageButton) findViewById(R.id.bottom_toolbar_undo_icon);
        undoBtn.setColorFilter(Color.argb(Color.alpha(color), Color.red(color),
                Color.green(color), Color.blue(color)));
        View undoView = findViewById(R.id.bottom_toolbar_undo_container);
        undoView.setEnabled(true);
        undoView.setClickable(true);
    }
}
