/*
 * Runs a five-page onboarding swipe in which the background, the status bar and a set of shared
 * foreground views are animated by hand from scroll offsets. onCreate loads the per-page colors,
 * wires a ViewPager of page fragments to a circle indicator, looks up the phones, cards, balloons,
 * transmission circles and buttons, and gives one sketch from a raw resource to both player views.
 * onPageScrolled then sets the animated properties from the current page index and swipe offset,
 * with one branch per page. The activity returns result 100 when back is pressed and 102 from the
 * done and start handlers.
 */
package com.lantadex.drawing.onboarding;

import android.animation.ArgbEvaluator;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lantadex.drawing.R;
import com.lantadex.drawing.appboy.AppboyParentActivity;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.shared.common.Sketch;

import java.io.InputStream;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

public class OnBoardingActivity extends AppboyParentActivity implements ViewPager.OnPageChangeListener {

    private static final String CLASS_NAME = OnBoardingActivity.class.getCanonicalName();

    /**
     * Page background colors, one per page index; onPageScrolled blends entry position with entry
     * position + 1, so the length has to stay equal to the adapter's page count of 5.
     */
    public int[] colors = new int[5];

    /**
     * Status bar colors that pair with colors entry by entry, blended the same way on API 21 and
     * later.
     */
    public int[] darkColors = new int[5];

    /**
     * OnBoardingActivity pager
     * */
    private ViewPager pager = null;

    /**
     * The two cards
     * */
    private View cardA = null;
    private View cardB = null;

    /**
     * The two phones
     * */
    private View phoneA = null;
    private View phoneB = null;

    /**
     * The balloons
     * */
    private View balloonBeer = null;
    private View balloonHeart = null;
    private View balloonCake = null;
    private View balloonSmile = null;
    private View balloonBurger = null;
    private View balloonPalette = null;

    /**
     * The signal radiated between the 2 phones & cards
     * */
    private View transmissionContainer = null;
    private View circle0 = null;
    private View circle1 = null;
    private View circle2 = null;
    private View circle3 = null;
    private View circle4 = null;
    private View circle5 = null;
    private View circle6 = null;
    private View circle7 = null;
    /**
     * The balloon inside the transmission; it grows fourth in the sequence, between circle2 and
     * circle3.
     */
    private View balloon = null;

    /**
     * Next and skip fade out while start fades and slides in during the swipe onto the last page.
     */
    private View nextButton = null;
    private View skipButton = null;
    private View startButton = null;

    /**
     * Both players replay the same sketch: playerA during the swipe away from page 0, playerB
     * during the swipe away from page 2.
     */
    private OnBoardingPlayerView playerA = null;
    private OnBoardingPlayerView playerB = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        colors[0] = getResources().getColor(R.color.three);
        colors[1] = getResources().getColor(R.color.two);
        colors[2] = getResources().getColor(R.color.six);
        colors[3] = getResources().getColor(R.color.four);
        colors[4] = getResources().getColor(R.color.app_color);

        darkColors[0] = getResources().getColor(R.color.three_dark);
        darkColors[1] = getResources().getColor(R.color.two_dark);
        darkColors[2] = getResources().getColor(R.color.six_dark);
        darkColors[3] = getResources().getColor(R.color.four_dark);
        darkColors[4] = getResources().getColor(R.color.app_color_dark);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar color.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(colors[0]);
        }

        setContentView(R.layout.on_boarding_layout);

        pager = (ViewPager) this.findViewById(R.id.on_boarding_pager);
        pager.setAdapter(new OnBoardingPagerAdapter(this, this.getSupportFragmentManager()));

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.on_boarding_indicator);
        indicator.setViewPager(pager);

        // The listener is registered on the indicator after setViewPager rather than on the pager,
        // and onPageScrolled below receives the scroll events through it.
        indicator.setOnPageChangeListener(this);
        // With clipping off and two pages kept alive on each side, page content drawn beyond a
        // page's bounds stays visible during a swipe.
        pager.setClipChildren(false);
        pager.setClipToPadding(false);
        pager.setOffscreenPageLimit(2);

        cardA = findViewById(R.id.on_boarding_card_a);
        cardB = findViewById(R.id.on_boarding_card_b);

        phoneA = findViewById(R.id.on_boarding_phone_a);
        phoneB = findViewById(R.id.on_boarding_phone_b);

        balloonCake = findViewById(R.id.on_boarding_balloon_cake);
        balloonPalette = findViewById(R.id.on_boarding_balloon_palette);
        balloonBeer = findViewById(R.id.on_boarding_balloon_beer);
        balloonBurger = findViewById(R.id.on_boarding_balloon_burger);
        balloonSmile = findViewById(R.id.on_boarding_balloon_smile);
        balloonHeart = findViewById(R.id.on_boarding_balloon_heart);

        transmissionContainer = findViewById(R.id.on_boarding_transmission_container);

        circle0 = findViewById(R.id.on_boarding_circle_0);
        circle1 = findViewById(R.id.on_boarding_circle_1);
        circle2 = findViewById(R.id.on_boarding_circle_2);
        circle3 = findViewById(R.id.on_boarding_circle_3);
        circle4 = findViewById(R.id.on_boarding_circle_4);
        circle5 = findViewById(R.id.on_boarding_circle_5);
        circle6 = findViewById(R.id.on_boarding_circle_6);
        circle7 = findViewById(R.id.on_boarding_circle_7);

        // Fixed dp offsets put the eight circles in a line from upper left to lower right, between
        // phoneA's end offset of (-107, -74) dp and phoneB's start offset of (107, 74) dp, both
        // set in onPageScrolled.
        circle0.setTranslationX(-AppUtils.dpToPx(47.0f));
        circle0.setTranslationY(-AppUtils.dpToPx(73.0f));

        circle1.setTranslationX(-AppUtils.dpToPx(34.0f));
        circle1.setTranslationY(-AppUtils.dpToPx(60.0f));

        circle2.setTranslationX(-AppUtils.dpToPx(24.0f));
        circle2.setTranslationY(-AppUtils.dpToPx(41.0f));

        circle3.setTranslationX(AppUtils.dpToPx(6.0f));
        circle3.setTranslationY(AppUtils.dpToPx(40.0f));

        circle4.setTranslationX(AppUtils.dpToPx(12.0f));
        circle4.setTranslationY(AppUtils.dpToPx(55.0f));

        circle5.setTranslationX(AppUtils.dpToPx(22.0f));
        circle5.setTranslationY(AppUtils.dpToPx(66.0f));

        circle6.setTranslationX(AppUtils.dpToPx(37.0f));
        circle6.setTranslationY(AppUtils.dpToPx(71.0f));

        circle7.setTranslationX(AppUtils.dpToPx(49.0f));
        circle7.setTranslationY(AppUtils.dpToPx(65.0f));

        balloon = findViewById(R.id.on_boarding_balloon);

        playerA = (OnBoardingPlayerView) findViewById(R.id.on_boarding_player_a);
        playerB = (OnBoardingPlayerView) findViewById(R.id.on_boarding_player_b);

        nextButton = findViewById(R.id.on_boarding_next_button);
        skipButton = findViewById(R.id.on_boarding_skip_button);
        startButton = findViewById(R.id.on_boarding_start_button);

        // This has to run after both players are looked up, because it calls setMessage on them.
        loadMessage();
    }

    @Override
    public void onBackPressed() {
        // Back ends the flow with result 100 and no transition animation, unlike the 102 returned
        // by the done and start paths.
        setResult(100);
        super.finish();
        overridePendingTransition(0, 0);
    }

    private void loadMessage() {
        try {
            // Reads the raw resource into a byte array, decodes it as UTF-8 and parses it as a
            // JSON object for the Sketch constructor.
            InputStream is = getResources().openRawResource(R.raw.hello_world_sicuro);
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();
            String msgString = new String(bytes, "UTF-8");

            // Both players share one Sketch, and each builds its own segment timeline from it.
            Sketch msg = new Sketch(-1L, "", 0L, new JSONObject(msgString));
            playerA.setMessage(msg);
            playerB.setMessage(msg);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void onNextClick(View v) {
        // Index 4 is the last of the adapter's five pages, so Next does nothing there.
        if(pager.getCurrentItem() < 4)
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    public void onDoneClick(View v) {
        // Returns the same result as onStartClick, but with a fade-out exit animation.
        setResult(102);
        super.finish();
        overridePendingTransition(0, R.anim.abc_fade_out);
    }

    public void onStartClick(View v) {
        setResult(102);
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Blending reads entry position + 1, which exists only below 4, so on the last page the
        // colors stay as the previous swipe left them. Example: position 1 at offset 0.5 gives the
        // midpoint of colors[1] and colors[2].
        if(position < 4) {
            ArgbEvaluator e = new ArgbEvaluator();
            int newColor = ((Integer) e.evaluate(positionOffset, colors[position], colors[position + 1])).intValue();
            pager.setBackgroundColor(newColor);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newColor = ((Integer) e.evaluate(positionOffset, darkColors[position], darkColors[position + 1])).intValue();
                getWindow().setStatusBarColor(newColor);
            }
        }

        // Swipe from page 0 to 1: the balloons slide left at speeds from 1.6 down to 0.6 times the
        // swipe distance for parallax, and playerA replays the sketch in step with the offset.
        if(position == 0) {

            // Visibility is reset so that scrolling back to page 0 hides the second phone, the
            // second card and the transmission.
            cardA.setVisibility(View.VISIBLE);
            phoneB.setVisibility(View.GONE);
            cardB.setVisibility(View.GONE);
            transmissionContainer.setVisibility(View.GONE);

            balloonCake.setTranslationX(-positionOffsetPixels * 1.6f);
            balloonBurger.setTranslationX(-positionOffsetPixels * 1.4f);
            balloonBeer.setTranslationX(-positionOffsetPixels * 1.2f);
            balloonHeart.setTranslationX(-positionOffsetPixels * 1.0f);
            balloonPalette.setTranslationX(-positionOffsetPixels * 0.9f);
            balloonSmile.setTranslationX(-positionOffsetPixels * 0.6f);

            playerA.drawProgress(positionOffset);
        }

        else if(position == 1) {

            // The balloons are pinned at their fully scrolled-away offsets, so a fast jump past
            // page 0 still leaves them out of view.
            balloonCake.setTranslationX(-pager.getWidth() * 1.6f);
            balloonBurger.setTranslationX(-pager.getWidth() * 1.4f);
            balloonBeer.setTranslationX(-pager.getWidth() * 1.2f);
            balloonHeart.setTranslationX(-pager.getWidth() * 1.0f);
            balloonPalette.setTranslationX(-pager.getWidth() * 0.9f);
            balloonSmile.setTranslationX(-pager.getWidth() * 0.6f);

            transmissionContainer.setVisibility(View.GONE);

            // drawProgress(1.0f) returns without redrawing, so playerA keeps its last frame; 0.0f
            // clears playerB to white.
            playerA.drawProgress(1.0f);
            playerB.drawProgress(0.0f);

            if(positionOffset > 0.0f) {
                phoneB.setVisibility(View.VISIBLE);
                cardB.setVisibility(View.VISIBLE);
            }

            // The swipe is split into halves: p runs from 0 to 1 over the first half and t over
            // the second. Example: offset 0.25 gives p 0.5 and t 0; offset 0.75 gives p 1 and t
            // 0.5.
            float p = Math.min(2.0f * positionOffset, 1.0f);
            float t = Math.max(2.0f * positionOffset - 1.0f, 0.0f);

            // phoneA and cardA shrink to 0.6 and move up and left to (-107, -74) dp as p reaches
            // 1.
            phoneA.setScaleX(1.0f - 0.4f * p);
            phoneA.setScaleY(1.0f - 0.4f * p);
            phoneA.setTranslationX(-AppUtils.dpToPx(107.0f) * p);
            phoneA.setTranslationY(-AppUtils.dpToPx(74.0f) * p);

            cardA.setScaleX(1.0f - 0.4f * p);
            cardA.setScaleY(1.0f - 0.4f * p);
            cardA.setTranslationX(-AppUtils.dpToPx(107.0f) * p);
            cardA.setTranslationY(-AppUtils.dpToPx(74.0f) * p);

            // phoneB and cardB stay at scale 0.6, the size phoneA reaches.
            phoneB.setScaleX(0.6f);

            phoneB.setScaleY(0.6f);
            cardB.setScaleX(0.6f);
            cardB.setScaleY(0.6f);

            float sx = AppUtils.dpToPx(107.0f);
            // The start is half a pager width to the right of the resting x offset sx;
            // pager.getWidth() / 2 is integer division.
            float cx = sx + pager.getWidth() / 2;

            // Slide in from cx towards sx as p goes from 0 to 1
            phoneB.setTranslationX(cx + p * (sx - cx));
            phoneB.setTranslationY(AppUtils.dpToPx(74.0f));
            cardB.setTranslationX(cx + p * (sx - cx));
            cardB.setTranslationY(AppUtils.dpToPx(74.0f));

            if(t > 0.0f) {
                transmissionContainer.setVisibility(View.VISIBLE);

                // s runs from 0 to 9 over the second half, and the nine items grow from 0 to 1 one
                // after another, each over one unit of s. Example: s = 4.5 gives circle0, circle1,
                // circle2 and balloon at 1, circle3 at 0.5 and the rest at 0.
                float s = t * 9.0f;

                circle0.setScaleX(Math.max(Math.min(s, 1.0f), 0.0f));
                circle0.setScaleY(Math.max(Math.min(s, 1.0f), 0.0f));

                circle1.setScaleX(Math.max(Math.min(s - 1.0f, 1.0f), 0.0f));
                circle1.setScaleY(Math.max(Math.min(s - 1.0f, 1.0f), 0.0f));

                circle2.setScaleX(Math.max(Math.min(s - 2.0f, 1.0f), 0.0f));
                circle2.setScaleY(Math.max(Math.min(s - 2.0f, 1.0f), 0.0f));

                balloon.setScaleX(Math.max(Math.min(s - 3.0f, 1.0f), 0.0f));
                balloon.setScaleY(Math.max(Math.min(s - 3.0f, 1.0f), 0.0f));

                circle3.setScaleX(Math.max(Math.min(s - 4.0f, 1.0f), 0.0f));
                circle3.setScaleY(Math.max(Math.min(s - 4.0f, 1.0f), 0.0f));

                circle4.setScaleX(Math.max(Math.min(s - 5.0f, 1.0f), 0.0f));
                circle4.setScaleY(Math.max(Math.min(s - 5.0f, 1.0f), 0.0f));

                circle5.setScaleX(Math.max(Math.min(s - 6.0f, 1.0f), 0.0f));
                circle5.setScaleY(Math.max(Math.min(s - 6.0f, 1.0f), 0.0f));

                circle6.setScaleX(Math.max(Math.min(s - 7.0f, 1.0f), 0.0f));
                circle6.setScaleY(Math.max(Math.min(s - 7.0f, 1.0f), 0.0f));

                circle7.setScaleX(Math.max(Math.min(s - 8.0f, 1.0f), 0.0f));
                circle7.setScaleY(Math.max(Math.min(s - 8.0f, 1.0f), 0.0f));
            }
        }

        else if(position == 2) {

            // Visibility is set again because a jump straight to this page can skip the branches
            // that show these views.
            cardA.setVisibility(View.VISIBLE);
            phoneB.setVisibility(View.VISIBLE);
            cardB.setVisibility(View.VISIBLE);
            transmissionContainer.setVisibility(View.VISIBLE);

            // All transmission items shrink away together within the first tenth of the swipe;
            // offset 0.05 gives s 0.5 and scale 0.5.
            float s = Math.min(10.0f * positionOffset, 1.0f);

            circle7.setScaleX(1.0f - s);
            circle7.setScaleY(1.0f - s);
            circle6.setScaleX(1.0f - s);
            circle6.setScaleY(1.0f - s);
            circle5.setScaleX(1.0f - s);
            circle5.setScaleY(1.0f - s);
            circle4.setScaleX(1.0f - s);
            circle4.setScaleY(1.0f - s);

            circle3.setScaleX(1.0f - s);
            circle3.setScaleY(1.0f - s);
            balloon.setScaleX(1.0f - s);
            balloon.setScaleY(1.0f - s);
            circle2.setScaleX(1.0f - s);
            circle2.setScaleY(1.0f - s);
            circle1.setScaleX(1.0f - s);
            circle1.setScaleY(1.0f - s);
            circle0.setScaleX(1.0f - s);
            circle0.setScaleY(1.0f - s);

            phoneA.setScaleX(0.6f);
            phoneA.setScaleY(0.6f);
            // phoneA and cardA hold page 1's end pose and slide further left, by up to half the
            // pager width, as the swipe completes.
            phoneA.setTranslationX(-AppUtils.dpToPx(107.0f) - pager.getWidth() / 2 * positionOffset);
            phoneA.setTranslationY(-AppUtils.dpToPx(74.0f));

            cardA.setScaleX(0.6f);
            cardA.setScaleY(0.6f);
            cardA.setTranslationX(-AppUtils.dpToPx(107.0f) - pager.getWidth() / 2 * positionOffset);
            cardA.setTranslationY(-AppUtils.dpToPx(74.0f));

            int tx = (int) AppUtils.dpToPx(107.0f);
            int ty = (int) AppUtils.dpToPx(74.0f);

            // phoneB and cardB grow from 0.6 to 1 and move from (107, 74) dp back to zero offset;
            // offset 0.5 gives scale 0.8 and half of each offset.
            phoneB.setScaleX(0.6f + (1.0f - 0.6f) * positionOffset);
            phoneB.setScaleY(0.6f + (1.0f - 0.6f) * positionOffset);
            phoneB.setTranslationX(tx * (1.0f - positionOffset));
            phoneB.setTranslationY(ty * (1.0f - positionOffset));
            cardB.setScaleX(0.6f + (1.0f - 0.6f) * positionOffset);
            cardB.setScaleY(0.6f + (1.0f - 0.6f) * positionOffset);
            cardB.setTranslationX(tx * (1.0f - positionOffset));
            cardB.setTranslationY(ty * (1.0f - positionOffset));
            // playerB replays the sketch over this swipe, as playerA did over the swipe from page
            // 0.
            playerB.drawProgress(positionOffset);
        }

        else if(position == 3) {
            cardA.setVisibility(View.VISIBLE);
            phoneB.setVisibility(View.VISIBLE);
            cardB.setVisibility(View.VISIBLE);
            // Swipe from page 3 to 4: the second phone and card slide left out of view, next and
            // skip fade out, and start fades in while sliding from four pager widths to the right
            // to zero.
            phoneB.setTranslationX(-pager.getWidth() * positionOffset);
            cardB.setTranslationX(-pager.getWidth() * positionOffset);
            nextButton.setAlpha(1.0f - positionOffset);
            skipButton.setAlpha(1.0f - positionOffset);
            startButton.setVisibility(View.VISIBLE);
            startButton.setAlpha(positionOffset);
            startButton.setTranslationX(pager.getWidth() * 4.0f * (1.0f - positionOffset));
        }

        else {
            // On the last page the end pose of the page 3 swipe is held.
            cardA.setVisibility(View.VISIBLE);
            phoneB.setVisibility(View.VISIBLE);
            cardB.setVisibility(View.VISIBLE);
            phoneB.setTranslationX(-pager.getWidth());
            cardB.setTranslationX(-pager.getWidth());
            nextButton.setAlpha(0.0f);
            skipButton.setAlpha(0.0f);
            startButton.setVisibility(View.VISIBLE);
            startButton.setAlpha(1.0f);
            startButton.setTranslationX(0.0f);
        }
    }

    /**
     * Left empty because all animation is driven from onPageScrolled.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
