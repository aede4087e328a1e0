// Stand-in for the container VM's bytecode recompiler of guest classes. It rewrites nothing: the
// guest's classes run as they are.
package valvirel.host.zones.recompiler;

import java.lang.instrument.Instrumentation;

import valvirel.core.recompiler.Recompiler;

public final class GuestRecompiler extends Recompiler {
  public GuestRecompiler(Instrumentation instrumentation) {
  }
}
