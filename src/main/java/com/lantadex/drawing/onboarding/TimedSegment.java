/*
 * Records where one stroke starts on the replay timeline and how long it lasts.
 */
package com.lantadex.drawing.onboarding;

class TimedSegment {

    final OnBoardingPlayerView playerView;

    long startTime;

    long duration;

    TimedSegment(OnBoardingPlayerView playerView) {
        this.playerView = playerView;
    }
}
