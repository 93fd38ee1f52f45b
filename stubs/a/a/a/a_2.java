// Stand-in for the video encoder wrapper (a.a.a.a_2) that painter.VideoGenerator calls: it hands on
// to the system's ffmpeg (Debian's /usr/bin/ffmpeg) instead of a bundled binary.
package a.a.a;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class a_2 {
    private static final String BINARY = "/usr/bin/ffmpeg";

    private final Context context;
    private Process process;

    public a_2(Context context, Object handler) {
        this.context = context;
    }

    /**
     * Install the encoder binary; the system one is used, so this only checks that it is there.
     */
    public void a(Context context, boolean force) throws IOException {
        if (!new File(BINARY).canExecute()) {
            throw new IOException("ffmpeg not found: " + BINARY);
        }
    }

    /**
     * Path of the encoder binary.
     */
    public String a() {
        return BINARY;
    }

    /**
     * Run a command list: the callbacks feed standard input, get every output line, then the exit
     * code. Returns when the process has ended.
     */
    public void a(List<String> commands, final d callbacks) throws IOException, InterruptedException {
        process = new ProcessBuilder(commands).redirectErrorStream(true).start();

        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread output = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ffmpeg ends its progress lines with \r
                    StringBuilder line = new StringBuilder();
                    int c;
                    while ((c = reader.read()) != -1) {
                        if (c == '\n' || c == '\r') {
                            if (line.length() > 0) {
                                callbacks.a(line.toString());
                            }
                            line.setLength(0);
                        } else {
                            line.append((char) c);
                        }
                    }
                } catch (IOException e) {
                    // process ended
                }
            }
        });
        output.start();

        callbacks.a(process.getOutputStream());

        int exitCode = process.waitFor();
        output.join();
        callbacks.a(exitCode);
    }

    /**
     * Stop the running process.
     */
    public void a(boolean wait, boolean force) throws IOException {
        if (process != null) {
            process.destroy();
        }
    }
}
