// Stand-in for the callbacks of the video encoder wrapper (a.a.a.d) that painter.VideoGenerator
// uses: each line the encoder prints, its exit code, and the stream that feeds its standard input.
package a.a.a;

import java.io.OutputStream;

public interface d {
    void a(String line);

    void a(int exitCode);

    void a(OutputStream stdin);
}
