package com.lantadex.drawing.custom;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each cycle waits for wake(), then polls the owner's visible bottom until it changes and settles
 * again.
 */
class KeyboardWatcher extends Thread {

	final KeyboardFocusHelper owner;
	private KeyboardListener listener = null;

	public void setListener(KeyboardListener listener) {
		this.listener = listener;
	}

	/**
	 * Read by this thread and cleared by cancel() from another.
	 */
	private AtomicBoolean running = new AtomicBoolean(true);

	public KeyboardWatcher(KeyboardFocusHelper kbHelper) {
		super();
		owner = kbHelper;
	}

	public void run() {
		while(running.get()) {
			synchronized(this) {
				try {
					// Wait until we are woken up (happens when an EditText
					// gets focus). The flag is read under the lock, so a
					// cancel() that came before this wait is not lost.
					if(running.get()) {
						wait();
					}
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Once we are awake, wait until the keyboard's fully
			// hidden or shown.

			// Starting? If coordinate of bottom of screen is still
			// same as when we were woken up, we haven't started to
			// hide or show yet.
			int newBottom = owner.getVisibleBottom();
			// Busy-polls until the bottom first moves away from the snapshot.
			while(newBottom == owner.keyboardTop && running.get()) {
				newBottom = owner.getVisibleBottom();
			}

			// If running isn't true anymore, we got canceled.
			if(running.get()) {
				listener.onStarted();
			}

			// Showing?
			while(newBottom >= owner.keyboardTop && running.get()) {
				newBottom = owner.getVisibleBottom();
			}

			// Settling?
			while(newBottom != owner.keyboardTop && running.get()) {
				synchronized(this) {
					try {
						// Sleep for a bit. This lessens CPU load a bit but also
						// ensures that we won't accidentally catch the keyboard
						// mid-flight.
						this.wait(500);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Between polls the thread waits 500ms, and cancel() can cut that wait short.
				newBottom = owner.getVisibleBottom();
			}

			if(running.get()) {
				listener.onSettled();
			}

			if(owner.keyboardShown && running.get()) {
				// Resetting the flag lets the next focus or showKeyboard start a new cycle.
				owner.keyboardShown = false;
			}

			// Remove focus from EditText, but only if we actually got
			// unpaused.
			if(running.get()) {
				// Focus must be cleared on the handler's thread, so it is sent as message 0.
				owner.handler.obtainMessage(0).sendToTarget();
			}
		}
	}

	public void wake() {
		synchronized(this) {
			// A wake() that arrives while the thread is not in wait() is lost.
			notify();
		}
	}

	public void cancel() {
		synchronized(this) {
			// The flag is cleared under the lock before notifying, so a woken thread sees the
			// cancellation.
			running.set(false);
			notify();
		}
	}
}
