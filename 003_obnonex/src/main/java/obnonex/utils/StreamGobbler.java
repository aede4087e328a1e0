/*
 * Reads a child process's output to its end on a thread of its own, so the child never blocks on a
 * full pipe. Lines are printed only when echo is set and are otherwise read and dropped.
 */
package obnonex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Drains a child process stream, printing each line with a prefix when echo is on.
 */
public class StreamGobbler extends Thread {

    private final InputStream in;
    private final String prefix;
    private final boolean echo;

    public StreamGobbler(InputStream in, String prefix, boolean echo) {
        this.in = in;
        this.prefix = prefix;
        this.echo = echo;
        // A daemon thread, so a gobbler still reading does not keep the JVM from exiting.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // Bytes are decoded with the platform default charset.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (echo) {
                    System.out.println(prefix + line);
                }
            }
        } catch (IOException e) {
            // stream closed with the process
        }
    }
}
