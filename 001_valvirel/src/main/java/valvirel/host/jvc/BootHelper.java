/*
 * Base for launchers that locate and run the application's static main method. setGlobalMain must
 * run before invokeGlobalMain, which uses the stored Method. Before calling main, invokeGlobalMain
 * tries a static live method on a container class and only logs if that fails. It then marks main
 * as invoked and converts exceptions thrown by main through CatchBackend. LAUNCHER_LOCK lets a
 * launcher wait until notifyLauncherToComplete wakes it.
 */
package valvirel.host.jvc;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import valvirel.host.HostInit;
import valvirel.host.lang.CatchBackend;
import valvirel.host.zones.NSLRManager;

@Inaccessible
public abstract class BootHelper {

	/**
	 * Static, so it is shared by all instances and subclasses.
	 */
	private static boolean hasMainBeenInvoked;

	protected final Object LAUNCHER_LOCK = new Object();

	public static boolean hasMainBeenInvoked() {
		return hasMainBeenInvoked;
	}

	public abstract void launch(String[] args) throws Throwable;

	protected static final void doPostInit() throws Throwable {
		HostInit.post_init();
	}

	private Method globalMain = null; // Application Main Method

	protected final void setGlobalMain(Class<?> mainClass , Class<?>[] parameterTypes) throws NoSuchMethodException {
		try {
			// getMethod finds only public methods, inherited ones included, and always looks for
			// main(String[]).
			globalMain = mainClass.getMethod("main", String[].class);
			globalMain.setAccessible(true);
		} catch(NoSuchMethodException e) {

			// Replaces the reflection error with a message that names the class through
			// NSLRManager.
			String classname = NSLRManager.getName(mainClass);
			throw new NoSuchMethodException(
					"Main method not found in class " + classname + ", please define the main method as:\n" +
							"\tpublic static void main(String[] args)"
			);
		}
	}

	protected final void invokeGlobalMain(Object[] args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {

		try {
			// A null loader means the bootstrap class loader, and false skips initialization at
			// load time.
			Class<?> containerClass = Class.forName("obnonex.Container", false, null);
			Method liveMethod = containerClass.getDeclaredMethod("live");
			liveMethod.setAccessible(true);
			liveMethod.invoke(null); // no args
		} catch (Throwable e) {
			VMLog.warn(e);
		}

		try {
			// Set before the call, so it reads true even if main throws.
			hasMainBeenInvoked = true;
			// The cast makes args the reflective argument array itself, so args must hold a single
			// String[] element.
			globalMain.invoke(null, (Object[]) args);
		} catch (InvocationTargetException e) {
			// The decoded throwable is thrown in place of the InvocationTargetException wrapper.
			throw CatchBackend.decodeInvocationTargetException(e, BootHelper.class);
		}
	}

	public final void notifyLauncherToComplete() {
		synchronized (LAUNCHER_LOCK) {
			// notify wakes at most one thread waiting on the lock.
			LAUNCHER_LOCK.notify();
		}
	}

	public static String getHostCharsetDescription() {
		Charset cs = Charset.defaultCharset();
		// Returns the charset name, or the text "null" when no charset is available.
		return (cs != null) ? cs.name() : "null";
	}
}
