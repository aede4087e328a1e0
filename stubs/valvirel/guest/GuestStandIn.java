// Stand-in for the guest JDK, JDBC drivers and servlet containers that the container's bytecode
// recompiler rewrites. Run as the guest (java -javaagent:obnonex.jar obnonex.Container
// -cp obnonex.jar guest.GuestStandIn <operation> [args]): each operation makes the one call that the
// rewritten class would make into the agent, then prints what the guest would see, the result or
// the exception.
package guest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class GuestStandIn {

    // Each group is a class of this package whose public static void methods (String[]) are operations.
    private static final String[] GROUPS = { "guest.ProcessOps", "guest.FileOps", "guest.NetworkOps", "guest.TaintOps",
            "guest.WebOps", "guest.AgentOps", "guest.HostOps" };

    public static void main(String[] args) throws Throwable {
        if (args.length == 0) {
            System.out.println("usage: guest.GuestStandIn <operation> [args]");
            System.exit(2);
        }
        Method operation = find(args[0]);
        if (operation == null) {
            System.out.println("unknown operation: " + args[0]);
            System.exit(2);
        }
        try {
            operation.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            // The exception is printed to stdout and main returns normally. An uncaught exception
            // in a real guest's main prints a stack trace to stderr and ends the JVM with a
            // nonzero status.
            System.out.println(e.getCause());
        }
    }

    private static Method find(String name) {
        for (String group : GROUPS) {
            try {
                return Class.forName(group).getMethod(name, String[].class);
            } catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
                // not in this group, or a group whose libraries this guest does not have
            }
        }
        return null;
    }
}
