/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.lantadex.drawing.painter;

public interface OnCompleteListener {
	public abstract void onComplete();
}
