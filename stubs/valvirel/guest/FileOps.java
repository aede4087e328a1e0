// Stand-in for the guest JDK's java.util.zip.ZipFile, java.util.jar.JarFile, java.io.File and
// java.lang.Runtime.load as the recompiler rewrites them: each operation asks the agent first.
package guest;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import valvirel.core.jaf.UncachedNativeSecurityInterceptor;
import valvirel.host.jaf.FileEntitySecurityWrapper;
import valvirel.host.util.zip.ZipFileBackend;

public final class FileOps {

    private FileOps() {
    }

    /** openZip path: new ZipFile(path). */
    public static void openZip(String[] args) throws IOException {
        print(ZipFileBackend.openZip(args[0], ZipFile.OPEN_READ, "UTF-8"));
    }

    /** openJar path: new JarFile(path). */
    public static void openJar(String[] args) throws IOException {
        print(ZipFileBackend.openJar(args[0], true, ZipFile.OPEN_READ));
    }

    /** canRead path: File.canRead(), false when a rule denies the read. */
    public static void canRead(String[] args) {
        File file = new File(args[0]);
        System.out.println(wrapper(file).canRead() && file.canRead());
    }

    /** canWrite path: File.canWrite(), false when a rule denies the write. */
    public static void canWrite(String[] args) {
        File file = new File(args[0]);
        System.out.println(wrapper(file).canWrite() && file.canWrite());
    }

    /** load path: System.load(path). */
    public static void load(String[] args) {
        // The path is made absolute against the working directory first, whereas System.load
        // throws UnsatisfiedLinkError when given a relative path.
        String path = new File(args[0]).getAbsolutePath();
        if (!UncachedNativeSecurityInterceptor.isAllowed(path)) {
            throw new UnsatisfiedLinkError("Can't load library: " + path);
        }
        System.load(path);
        System.out.println("loaded " + path);
    }

    private static FileEntitySecurityWrapper<File> wrapper(File file) {
        return new FileEntitySecurityWrapper<File>(file, file.getAbsolutePath());
    }

    private static void print(ZipFileBackend zip) throws IOException {
        System.out.println(zip.getName() + ": " + zip.size() + " entries");
        zip.close();
    }
}
