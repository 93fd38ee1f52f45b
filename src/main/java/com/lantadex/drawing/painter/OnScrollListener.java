/*
 * Callback interface with three hooks: one takes no arguments, and two take a pair of ints.
 */
package com.lantadex.drawing.painter;

public interface OnScrollListener {
	public abstract void onFinished();
	public abstract void onScrolled(int l, int t);
	public abstract void onOverScrolled(int l, int t);
}
