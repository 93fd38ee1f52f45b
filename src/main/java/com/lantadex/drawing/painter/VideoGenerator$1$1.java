package com.lantadex.drawing.painter;

import android.content.DialogInterface;

import a.a.a.a_2;

import java.io.IOException;

/**
 * Stops the encoder when the user cancels the progress dialog.
 */
class VideoGenerator$1$1 implements DialogInterface.OnCancelListener {
	VideoGenerator$1$1( VideoGenerator$1 owner, a_2 encoder ) { 
		this.owner = owner;
		this.encoder = encoder;
	}


	@Override
	public void onCancel(DialogInterface dialog) {

            try {
                if (encoder != null) {
                    // The flag is set before stopping, so callbacks that fire during the stop skip
                    // their work; the cancel is reported here only.
                    owner.generator.cancelled = true;
                    encoder.a(false,false);
                    if (owner.listener != null) {
                        owner.listener.onComplete(false, null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }


    
	}
	final VideoGenerator$1 owner;
	final a_2 encoder;
}
