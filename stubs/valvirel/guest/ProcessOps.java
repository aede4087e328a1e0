// Stand-in for the guest JDK's java.lang.Runtime and java.lang.ProcessBuilder as the recompiler
// rewrites them: each operation starts a command through the agent's process backends.
package guest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import valvirel.host.lang.ProcessBackend;
import valvirel.host.lang.ProcessBuilderBackend;
import valvirel.host.lang.RuntimeBackend;

/**
 * Each operation starts the command, prints what it reads back and the exit status, and returns,
 * unlike Runtime.exec and ProcessBuilder.start, which return the running Process to their caller.
 */
public final class ProcessOps {

    private ProcessOps() {
    }

    /** exec command [args]: Runtime.exec(command), with the guest's environment. */
    public static void exec(String[] args) throws IOException, InterruptedException {
        List<String> env = new ArrayList<String>();
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            env.add(e.getKey() + "=" + e.getValue());
        }
        print(ProcessBackend.attachToPrime(new RuntimeBackend(), args, env.toArray(new String[0]), null, null));
    }

    /**
     * start [-in file] [-out file] [-err file] command [args]: ProcessBuilder.start(), with the
     * streams redirected from or to the files given.
     */
    public static void start(String[] args) throws IOException, InterruptedException {
        String[] files = new String[3];
        int i = 0;
        for (; i + 1 < args.length && args[i].matches("-in|-out|-err"); i += 2) {
            files[Arrays.asList("-in", "-out", "-err").indexOf(args[i])] = args[i + 1];
        }
        ProcessBackend process = new ProcessBuilderBackend().startProcessInHost(Arrays.copyOfRange(args, i, args.length),
                null, null, files[0] == null ? "PIPE" : "READ", files[0], files[1] == null ? "PIPE" : "WRITE", files[1],
                files[2] == null ? "PIPE" : "WRITE", files[2], false, null);
        print(process);
    }

    // Prints the command's output and exit status.
    private static void print(ProcessBackend process) throws IOException, InterruptedException {
        process.setupInput();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.readIn(buffer, 0, buffer.length)) > 0;) {
            out.write(buffer, 0, n);
        }
        System.out.print(out);
        System.out.println("exit " + process.waitFor());
    }
}
