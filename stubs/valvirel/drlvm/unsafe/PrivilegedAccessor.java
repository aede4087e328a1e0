// Stand-in for the container VM's PrivilegedAccessor base class, whose subclasses the VM lets reach
// package-private JDK members. A plain JVM grants no such access.
package drlvm.unsafe;

public abstract class PrivilegedAccessor {
}
