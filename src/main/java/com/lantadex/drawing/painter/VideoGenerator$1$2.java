package com.lantadex.drawing.painter;

import android.graphics.Bitmap;

import a.a.a.d;

import com.lantadex.drawing.utils.AppUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encoder callbacks: each output line, the exit code, and the stream that receives the frames.
 */
class VideoGenerator$1$2 implements d {
	VideoGenerator$1$2( VideoGenerator$1 owner, long startTime ) { 
		this.owner = owner;
		this.startTime = startTime;
	}


	@Override
	public void a(String output) {
        if (!owner.generator.cancelled) {
            AppUtils.debugLog("PlayerView", ">" + output);
            int frame = VideoGenerator.parseFrameNumber(output);
            // Maps encoding progress onto 50..100. Example: at 25 fps, frame 25 gives 25 / 50 * 50
            // + 50 = 75.
            if (frame > 0) {
                owner.dialog.setProgress((int) (((float) frame / (float) (owner.frameRate + owner.frameRate)) * 50) + 50);
            }
        }


	}

	@Override
	public void a(int exitCode) {
        // A cancelled run was reported by the cancel listener; the flag is cleared, so the same
        // generator can export again. Only a clean exit shares the file.
        if (owner.generator.cancelled) {
            owner.generator.cancelled = false;
        } else if (exitCode == 0) {
            VideoGenerator.shareFile(owner.dialog, owner.outputPath, owner.generator.context);
            AppUtils.debugLog("PlayerView", "tempo codifica:" + (System.currentTimeMillis() - startTime));
            if (owner.listener != null) {
                owner.listener.onComplete(true, null);
            }
        } else {
            // A failed encoder shows the share error and reports false, as a failed start does.
            owner.handler.post(new VideoGenerator$1$3(owner));
            if (owner.listener != null) {
                owner.listener.onComplete(false, null);
            }
        }


	}

	@Override
	public void a(OutputStream os) {
        if (!owner.generator.cancelled) {
            Bitmap frame = null;

            // Writes every rendered frame as a quality-100 JPEG until renderFrame returns null,
            // then closes the stream to end the input. The same bitmap is redrawn each time, so
            // each frame is compressed before the next render.
            while ((frame = owner.generator.renderFrame(owner.dialog)) != null) {
                frame.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }

            try {
                os.close();
            } catch (IOException e) {
                AppUtils.stackTraceToString(e);
            }
        }


	}
	final VideoGenerator$1 owner;
	final long startTime;
}
