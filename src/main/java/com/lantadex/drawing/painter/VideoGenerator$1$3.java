/*
 * Runnable posted to the main-thread handler that shows a short toast with the share-error string,
 * using the generator's context.
 */
package com.lantadex.drawing.painter;

import android.widget.Toast;

import com.lantadex.drawing.R;

class VideoGenerator$1$3 implements Runnable {
	VideoGenerator$1$3( VideoGenerator$1 owner ) { 
		this.owner = owner;
	}


	@Override
	public void run() {
		Toast.makeText(owner.generator.context, owner.generator.context.getResources().getString(R.string.receiveMessage_shareError_msg), Toast.LENGTH_SHORT).show();

	}
	final VideoGenerator$1 owner;
}
