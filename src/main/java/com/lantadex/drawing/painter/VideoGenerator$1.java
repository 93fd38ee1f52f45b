/*
 * Background task that starts one video encode: it builds the encoder object, hooks the progress
 * dialog's cancel to it, assembles an argument list and passes it to the encoder with a
 * VideoGenerator$1$2 callback, which pulls frames from the generator and reports completion. All
 * six fields are captured by exportVideo and reached by the nested callbacks through owner.
 */
package com.lantadex.drawing.painter;

import android.app.ProgressDialog;
import android.os.Handler;

import a.a.a.a_2;

import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;

import java.util.ArrayList;

class VideoGenerator$1 implements Runnable {
	VideoGenerator$1( VideoGenerator generator, ProgressDialog dialog, Callback listener, int frameRate, String outputPath, Handler handler ) { 
		this.generator = generator;
		this.dialog = dialog;
		this.listener = listener;
		this.frameRate = frameRate;
		this.outputPath = outputPath;
		this.handler = handler;
	}


	@Override
	public void run() {
		try {
            long time = System.currentTimeMillis();
            a_2 encoder = new a_2(generator.context, null);
            encoder.a(generator.context, false);

            // Set once the encoder exists, so the cancel listener can hold it and stop it.
            dialog.setOnCancelListener(new VideoGenerator$1$1(this, encoder));


            ArrayList<String> commands = new ArrayList<String>();

            commands.add(encoder.a());

            // The options read JPEG images from standard input at frameRate and write an H.264
            // file at outputPath, overwriting any earlier one, with crf 18, the ultrafast preset
            // and yuv420p output.
            commands.add("-y");
            commands.add("-f");
            commands.add("image2pipe");
            commands.add("-framerate");
            commands.add(String.valueOf(frameRate));
            commands.add("-vcodec");
            commands.add("mjpeg");
            commands.add("-i");
            commands.add("-");
            commands.add("-vcodec");

            commands.add("libx264");
            commands.add("-preset");
            commands.add("ultrafast");
            commands.add("-crf");
            commands.add("18");

            commands.add("-pix_fmt");
            commands.add("yuv420p");

            commands.add("-threads");
            commands.add("2");

            commands.add(outputPath);


            encoder.a(commands, new VideoGenerator$1$2(this, time));

        } catch (Exception e) {
            // On any exception an error toast is posted to the main thread and the listener gets
            // onComplete(false, null).
            AppUtils.stackTraceToString(e);

            handler.post(new VideoGenerator$1$3(this));
            if (listener != null) {
                listener.onComplete(false, null);
            }

        } finally {
            // Runs on both the normal and the exception path, so the dialog is closed whenever run
            // returns.
            dialog.dismiss();
        }
	}
	final VideoGenerator generator;
	final ProgressDialog dialog;
	final Callback listener;
	final int frameRate;
	final String outputPath;
	final Handler handler;
}
