// Stand-in for the container VM (the JVC), which runs the guest application on a guest JDK of its
// own. This one runs the guest on the host JDK, as the java launcher would: its class path in a
// class loader of its own, its main on a thread "main" of its own thread group.
package valvirel.host.jvc;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.Permission;
import java.util.Arrays;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvirel.host.ClassLoaderBackend;
import valvirel.host.ContainerInitException;
import valvirel.host.HostThread;
import valvirel.host.launcher.Launcher;

public final class Container {

	private static Container instance;

	private final String classpath;
	private final Properties jvcProperties;
	private final String mainClassName;
	private final String[] mainArgs;
	private final ClassLoaderBackend classLoader;
	private final ThreadGroup threadGroup = new ThreadGroup("main");
	private final ThreadPriorityControl threadPriorityControl = new ThreadPriorityControl();
	private final GuestThreadMXBean threadMXBean = new GuestThreadMXBean();

	private Launcher.Process launcherProcess;
	private volatile boolean booted;
	private boolean shuttingDown;

	private Container(String classpath, Properties jvcProperties, String mainClassName, String[] mainArgs) throws IOException {
		this.classpath = classpath;
		this.jvcProperties = jvcProperties;
		this.mainClassName = mainClassName;
		this.mainArgs = mainArgs;
		String[] entries = classpath.split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++) {
			urls[i] = new File(entries[i].isEmpty() ? "." : entries[i]).toURI().toURL();
		}
		this.classLoader = new ClassLoaderBackend(urls, new ContainerReference(this));
	}

	/**
	 * Reads the guest command line: [-cp|-classpath|--class-path path] [-Dkey=value] then
	 * {@code <MainClass>} or {@code -jar <file>}, then the guest's arguments.
	 */
	public static Container createInstance(String[] args) throws ContainerInitException {
		String classpath = ".";
		String jar = null;
		Properties properties = new Properties();
		int i = 0;
		for (; jar == null && i < args.length && args[i].startsWith("-"); i++) {
			String arg = args[i];
			if (arg.equals("-jar") && i + 1 < args.length) {
				jar = args[++i];
			} else if ((arg.equals("-cp") || arg.equals("-classpath") || arg.equals("--class-path")) && i + 1 < args.length) {
				classpath = args[++i];
			} else if (arg.startsWith("-D")) {
				int eq = arg.indexOf('=');
				String key = arg.substring(2, eq < 0 ? arg.length() : eq);
				String value = eq < 0 ? "" : arg.substring(eq + 1);
				properties.setProperty(key, value);
				System.setProperty(key, value);
			} else {
				VMLog.warn(LogCategory.LAUNCHER, "Ignoring guest option " + arg);
			}
		}
		try {
			String mainClassName;
			if (jar != null) {
				classpath = jar;
				try (JarFile file = new JarFile(jar)) {
					Manifest manifest = file.getManifest();
					mainClassName = manifest == null ? null : manifest.getMainAttributes().getValue("Main-Class");
				}
				if (mainClassName == null) {
					throw new ContainerInitException("no main manifest attribute, in " + jar, null);
				}
			} else if (i < args.length) {
				mainClassName = args[i++];
			} else {
				throw new ContainerInitException("No main class given", null);
			}
			instance = new Container(classpath, properties, mainClassName, Arrays.copyOfRange(args, i, args.length));
			return instance;
		} catch (IOException e) {
			throw new ContainerInitException("Cannot read the guest class path " + classpath, e);
		}
	}

	public static Container instance() {
		return instance;
	}

	public void setLauncherProcess(Launcher.Process launcherProcess) {
		this.launcherProcess = launcherProcess;
	}

	/**
	 * Starts the guest's main on its own thread and returns.
	 */
	@SuppressWarnings("removal")
	public void start() {
		System.setSecurityManager(new ExitListener());
		Thread main = HostThread.newInstance(threadGroup, this::runGuest);
		main.setName("main");
		main.setContextClassLoader(classLoader);
		booted = true;
		main.start();
	}

	// Runs main, then waits for the guest's other non-daemon threads, as the java launcher does.
	private void runGuest() {
		int exitStatus = 1;
		try {
			new Boot().launch(mainArgs);
			exitStatus = 0;
		} catch (InvocationTargetException e) {
			uncaught(e.getCause());
		} catch (ClassNotFoundException e) {
			System.err.println("Error: Could not find or load main class " + mainClassName);
			System.err.println("Caused by: " + e);
		} catch (NoSuchMethodException e) {
			System.err.println("Error: " + e.getMessage());
		} catch (Throwable e) {
			uncaught(e);
		}
		try {
			for (Thread t = nonDaemonGuestThread(); t != null; t = nonDaemonGuestThread()) {
				t.join();
			}
		} catch (InterruptedException e) {
			// exits at once
		}
		doExit(exitStatus);
	}

	private static void uncaught(Throwable e) {
		Thread t = Thread.currentThread();
		t.getUncaughtExceptionHandler().uncaughtException(t, e);
	}

	private Thread nonDaemonGuestThread() {
		Thread[] threads = new Thread[threadGroup.activeCount() * 2 + 8];
		int count = threadGroup.enumerate(threads, true);
		for (int i = 0; i < count; i++) {
			if (!threads[i].isDaemon() && threads[i] != Thread.currentThread()) {
				return threads[i];
			}
		}
		return null;
	}

	public boolean isBooted() {
		return booted;
	}

	public synchronized boolean shuttingDown() {
		return shuttingDown;
	}

	public void doExit(int exitStatus) {
		exited(exitStatus);
	}

	public void doHalt(int exitStatus) {
		exited(exitStatus);
	}

	// The first exit or halt wins: the launcher hears its status once.
	private void exited(int exitStatus) {
		synchronized (this) {
			if (shuttingDown) {
				return;
			}
			shuttingDown = true;
		}
		if (launcherProcess != null) {
			launcherProcess.containerExited(exitStatus);
		}
	}

	public ThreadGroup getThreadGroup() {
		return threadGroup;
	}

	public Properties getJvcProperties() {
		return jvcProperties;
	}

	public String getClasspath() {
		return classpath;
	}

	public ClassLoaderBackend getClassLoader() {
		return classLoader;
	}

	public ThreadPriorityControl getThreadPriorityControl() {
		return threadPriorityControl;
	}

	public GuestThreadMXBean getThreadMXBean() {
		return threadMXBean;
	}

	// Finds and invokes the guest's main.
	private final class Boot extends BootHelper {

		@Override
		public void launch(String[] args) throws Throwable {
			Class<?> mainClass = Class.forName(mainClassName, false, classLoader);
			setGlobalMain(mainClass, new Class<?>[] {String[].class});
			doPostInit();
			invokeGlobalMain(new Object[] {args});
		}
	}

	// A guest's System.exit(n) reaches the host Runtime directly: the container hears n first, so
	// the launcher ends with n and not with the -1 of its shutdown hook. The guest's exit does not go
	// on: the launcher ends the JVM, halting it or running the shutdown hooks as it chooses.
	// Everything else is allowed.
	@SuppressWarnings("removal")
	private static final class ExitListener extends SecurityManager {

		@Override
		public void checkExit(int status) {
			instance.doExit(status);
			if (instance.threadGroup.parentOf(Thread.currentThread().getThreadGroup())) {
				for (;;) {
					try {
						Thread.sleep(Long.MAX_VALUE);
					} catch (InterruptedException e) {
						// the JVM's end is awaited all the same
					}
				}
			}
		}

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}
}
