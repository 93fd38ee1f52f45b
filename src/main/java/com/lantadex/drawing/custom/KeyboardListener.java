/*
 * Receives onStarted when the watched edge first moves and onSettled when it returns.
 */
package com.lantadex.drawing.custom;

public interface KeyboardListener {
	
	public abstract void onStarted();

	public abstract void onSettled();

}
