/*
 * Guest program that the launch tests start in a child JVM. It prints its arguments on one line,
 * and the first argument picks how it ends: exit with a given status after registering a shutdown
 * hook, throw, or check a tainted path before and after a file appears. With no recognised
 * command, it returns right after the echo.
 */
package sample;

import java.nio.file.Files;
import java.nio.file.Path;

import valvirel.core.file.FileTrampolineImpl;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;

/** A guest program for the launch tests: prints its arguments, then ends as the first one says. */
public class Guest {
    public static void main(String[] args) throws Exception {
        System.out.println("guest " + String.join(" ", args));
        // The length check guards parseInt on args[1]. The hook is registered before System.exit,
        // so "guest hook ran" follows on output while the JVM shuts down.
        if (args.length > 1 && args[0].equals("exit")) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("guest hook ran")));
            System.exit(Integer.parseInt(args[1]));
        }
        if (args.length > 0 && args[0].equals("throw")) {
            throw new IllegalStateException("guest failed");
        }
        if (args.length > 2 && args[0].equals("wait")) {
            // wait <file> <path>: opens the path given as tainted input before and after the file appears
            open(args[2]);
            System.out.println("waiting");
            // Polls every 100 ms with no timeout, so the guest keeps running until the file named
            // by args[1] exists.
            while (!Files.exists(Path.of(args[1]))) {
                Thread.sleep(100);
            }
            open(args[2]);
        }
    }

    /** As the rewritten java.io.File constructor checks a path from a request parameter. */
    private static void open(String path) {
        // Every character gets the same HTTP_SERVLET taint, so the whole path counts as request
        // input.
        String input = TaintBackend.newTaintedString(path, new TaintData(TaintSource.HTTP_SERVLET, TaintDescription.EMPTY));
        // pathEvent returning false means the rules in force refused the path.
        System.out.println(new FileTrampolineImpl().pathEvent(input) ? "opened " + path : "path traversal refused: " + path);
    }
}
