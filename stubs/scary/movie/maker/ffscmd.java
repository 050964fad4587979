/*
 * Blocks the caller until the process ends, discarding everything it prints.
 */
package scary.movie.maker;

import java.io.IOException;

/**
 * Stand-in for the native ffmpeg bridge of the same name, which can't be had here. It hands the
 * same arguments to the machine's ffmpeg program (Debian's package) and waits for it to finish.
 */
public class ffscmd {

    // args[0] is the program's name ("ffmpeg"); returns its exit code, or -1 when it can't run.
    public static int ffmpeg(String... args) {
        try {
            Process process = new ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return process.waitFor();
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
