// Stand-in for the recompiler's hook actions: a hook that returns NOP lets the hooked method go on.
package valvirel.core.recompiler;

public final class Action {

    public static final Action NOP = new Action();

    private Action() {
    }
}
