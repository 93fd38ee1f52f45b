/*
 * Callback interface with one method that receives a boolean paused flag.
 */
package com.lantadex.drawing.painter;

public interface OnToggleListener {
	public abstract void onToggled(boolean paused);
}
