package sample;

/** A guest program for the launch tests: prints its arguments, then ends as the first one says. */
public class Guest {
    public static void main(String[] args) {
        System.out.println("guest " + String.join(" ", args));
        if (args.length > 1 && args[0].equals("exit")) {
            System.exit(Integer.parseInt(args[1]));
        }
        if (args.length > 0 && args[0].equals("throw")) {
            throw new IllegalStateException("guest failed");
        }
    }
}
