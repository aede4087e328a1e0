// Stand-in for the container VM's Interrupt, thrown when a container refuses to attach a thread.
package drlvm.unsafe;

public class Interrupt extends Error {

    private static final long serialVersionUID = 1L;

    public Interrupt() {
    }
}
