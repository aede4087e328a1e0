// Stand-in for the guest JDK's java.lang.System, Thread and Class, com.sun.management.GcInfo,
// OperatingSystemMXBean, java.text.Bidi and sun.font's strikes as the recompiler rewrites them: each
// passes its call through to a backend, which makes it on the host JDK.
package guest;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;

import com.sun.management.GarbageCollectorMXBean;

import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.FontStrikeBackend;
import valvirel.host.jvc.Container;
import valvirel.host.lang.ClassBackend;
import valvirel.host.lang.SystemBackend;
import valvirel.host.lang.ThreadBackend;
import valvirel.host.lang.ThreadProxy;
import valvirel.host.lang.management.GcInfoBackend;
import valvirel.host.lang.management.OperatingSystemMXBeanBackend;
import valvirel.host.text.BidiBackend;

public final class HostOps {

    private HostOps() {
    }

    /** host: System.getProperty, Thread.start, Class.getGenericSignature, GcInfo, OS MXBean, Bidi, FontStrike. */
    public static void host(String[] args) throws InterruptedException {
        System.out.println("System: java.version " + SystemBackend.getHostProperty("java.version") + ", class path "
                + SystemBackend.getClassPathString());

        final boolean[] ran = new boolean[1];
        ThreadBackend thread = ThreadBackend.attachToPrime(new ThreadProxy() {
            public void invokeRun() {
                ran[0] = true;
            }
        }, Thread.NORM_PRIORITY, Container.instance().getClassLoader().getContainerReference());
        thread.start();
        thread.getLocalThread().join();
        System.out.println("Thread: run executed " + ran[0] + " on " + thread.getLocalThread().getName());

        System.out.println("Class: ArrayList " + ClassBackend.getGenericSignature(ArrayList.class));

        System.gc();
        for (GarbageCollectorMXBean gc : ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class)) {
            Object gcInfo = gc.getLastGcInfo();
            if (gcInfo != null) {
                System.out.println("GcInfo: " + gc.getName() + " #" + GcInfoBackend.getId(gcInfo) + ", "
                        + GcInfoBackend.getMemoryUsageAfterGc(gcInfo).length + " pools after");
                break;
            }
        }

        OperatingSystemMXBeanBackend os = new OperatingSystemMXBeanBackend();
        System.out.println("OperatingSystemMXBean: " + os.getName() + " " + os.getArch() + ", "
                + os.getAvailableProcessors() + " processors");

        char[] text = "abc \u05d0\u05d1".toCharArray();
        Object bidi = BidiBackend.getHostBidiBase(text, 0, null, 0, text.length, 0);
        System.out.println("Bidi: requires " + BidiBackend.requiresBidi(text, 0, text.length) + ", "
                + BidiBackend.countRuns(bidi) + " runs");

        // The host's strike, made as the host side makes it: sun.font is open to the agent, not to the guest.
        Font font = new Font(Font.DIALOG, Font.PLAIN, 12);
        Object font2D = new MethodAccess<Object>("sun/font/FontUtilities.getFont2D(Ljava/awt/Font;)Lsun/font/Font2D;")
                .invoke(null, font);
        Object strike = new MethodAccess<Object>(
                "sun/font/Font2D.getStrike(Ljava/awt/Font;Ljava/awt/font/FontRenderContext;)Lsun/font/FontStrike;")
                .invoke(font2D, font, new FontRenderContext(null, false, false));
        FontStrikeBackend backend = (FontStrikeBackend) new ConstructorAccess(null,
                "valvirel/host/awt/FontStrikeBackend.<init>(Lsun/font/FontStrike;)V").newInstance(strike);
        System.out.println("FontStrike: advance of W " + backend.getCodePointAdvance('W') + ", of i "
                + backend.getCodePointAdvance('i'));
    }
}
