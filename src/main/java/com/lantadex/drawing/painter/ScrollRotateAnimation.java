/*
 * An Animation that, as it runs, scrolls a PlayerView from startX toward twice the screen width
 * and tilts the second entry of its layouts array in step. It sets touchOrigin.x to startX on
 * construction and hides the replay icon on every frame. With a width of 1080, startX 0 and a time
 * of 0.5, the scroll is 1080, dx is -1 and the rotation is baseRotation - 5.
 */
package com.lantadex.drawing.painter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class ScrollRotateAnimation extends Animation {

	final PlayerView playerView;
	int startX;
	float baseRotation;

	public ScrollRotateAnimation(PlayerView playerView, int startX, float baseRotation) {
		this.playerView = playerView;
		this.startX = startX;
		this.baseRotation = baseRotation;

		playerView.touchOrigin.x = this.startX;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {

		playerView.replayIcon.setVisibility(View.INVISIBLE);

		int x = startX + (int) (interpolatedTime * (playerView.getResources().getDisplayMetrics().widthPixels * 2 - startX));
		playerView.scrollTo(x, 0);

		// dx is read back from the actual scroll after scrollTo, and it turns more negative as the
		// view scrolls right.
		float dx = (startX - playerView.getScrollX()) / (float) playerView.getResources().getDisplayMetrics().widthPixels;

		playerView.layouts[1].setRotation(baseRotation + 5.0f * dx);
	}
}
