/*
 * Wraps a host ZipFile or JarFile for a guest, checking filesystem rules before opening and
 * handing out entry and enumeration wrappers that refer back to this backend. Entry lookups go
 * through a ZipEntryCache built over the host file. When the opened file is the container's
 * rt.jar, its manifest is read once at construction, and getInputStream serves that translated
 * copy in place of the host stream. Charset names are mapped to host Charsets through a last-used
 * pair backed by a synchronized map, and META-INF entry names are computed once per backend and
 * kept in an Item.
 */
package valvirel.host.util.zip;

import renlera.api.core.ArmrRuleType;

import drlvm.unsafe.Inaccessible;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.cache.Item;
import valvirel.core.cache.Pair;
import valvirel.core.cache.ZipEntryCache;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;
import valvirel.core.utils.MethodAccess;

/**
 * Host side of the ZipFile/JarFile virtualisation.<br>
 * When the container's own rt.jar is opened, its manifest is served in a translated form in which the
 * "Virtual-Specification-Version" and "Virtual-Implementation-Version" attributes are renamed to
 * "Specification-Version" and "Implementation-Version".
 */
@Inaccessible
public final class ZipFileBackend {

    /**
     * This is null unless the container home flag is set, manifest virtualisation is enabled and a
     * non-empty rt.jar exists. When it is null, no constructor attempts manifest translation.
     */
    private static final Path GUEST_RT_JAR;

    static {
        String home = Flag.getValue("com.obnonex.ContainerHome");
        Path guestRTJar = null;

        if (home != null && Flag.getBoolean("com.obnonex.VirtualizeRTJarManifest")) {
            File possible = new File(home, "lib" + File.separatorChar + "rt.jar");

            // lib/rt.jar is tried first, and jre/lib/rt.jar only when the first is not a regular
            // file.
            if (!possible.isFile()) {
                possible = new File(home, "jre" + File.separatorChar + "lib" + File.separatorChar + "rt.jar");
            }
            possible = possible.getAbsoluteFile();

            if (possible.isFile() && possible.length() > 0) {
                guestRTJar = possible.toPath();
            }
        }
        GUEST_RT_JAR = guestRTJar;
    }

    public static final String UTF_8 = StandardCharsets.UTF_8.name();

    /**
     * Holds the most recently resolved non-UTF-8 name and Charset. toHostCharset reads it without
     * a lock, and slowCharsetLookup replaces it under the class lock.
     */
    private static Pair lastCustomCharset;
    /**
     * This map is created lazily in slowCharsetLookup. Unsupported names are stored mapped to
     * UTF-8, so they are not looked up again.
     */
    private static Map<String /* Charset Guest Name */, Charset /* Charset Guest Value */> previousCharsets;
    /**
     * Created on the first getMetaInfEntryNames call on a JarFile and then shared by every
     * backend.
     */
    private static MethodAccess<String[]> fastMetaInfEntryNames;

    /**
     * Adapts the host entry enumeration so that each element comes back as a ZipEntryBackend tied
     * to the same file backend.
     */
    static final class EnumerationBackend implements Enumeration {
        private final ZipFileBackend fileBackend;
        private final Enumeration hostEnum;

        EnumerationBackend(final ZipFileBackend fileBackend, final Enumeration hostEnum) {
            this.fileBackend = fileBackend;
            this.hostEnum = hostEnum;
        }

        @Override
        public boolean hasMoreElements() {
            return hostEnum.hasMoreElements();
        }

        @Override
        public Object nextElement() {
            return fileBackend.toZipEntryBackend((ZipEntry) hostEnum.nextElement());
        }
    }

    //------------------------------------------------------------------------------------------------------------------

    private byte[] virtualManifest;
    /**
     * Once set, even when it holds null names, a non-null Item marks the lookup as done, so
     * getMetaInfEntryNames returns at once.
     */
    private Item metaInfEntryNames;
    private final ZipEntryCache entryCache;
    private final ZipFile hostZipFile;

    private byte[] getVirtualManifest(ZipFile zipFile) throws IOException {
        // The manifest entry is found through the entry cache. A missing entry or a null stream
        // returns null, which leaves virtualManifest unset.
        ZipEntry manifestEntry = entryCache.getEntry(JarFile.MANIFEST_NAME);

        if (manifestEntry == null) {
            return null;
        }

        InputStream in = zipFile.getInputStream(manifestEntry);

        if (in == null) {
            return null;
        }

        byte[] buffer = new byte[20 * 1024];// 20K Max manifest size
        int readSoFar = 0;
        // The loop reads until end of stream or until the buffer is full, whichever comes first.
        while (readSoFar < buffer.length) {
            int justRead = in.read(buffer, readSoFar, buffer.length - readSoFar);
            if (justRead < 0) {
                break;
            } else {
                readSoFar += justRead;
            }
        }
        in.close();

        // A read of exactly 20480 bytes also lands here, because the loop stops at a full buffer
        // without checking whether more bytes remain.
        if (readSoFar == buffer.length) {
            // Manifest too big to translate
            return null;
        }

        // Translate the manifest
        // A manifest is UTF-8, whatever the host's default charset.
        String manifestText = new String(buffer, 0, readSoFar, "UTF-8");
        // For example, a line "Virtual-Specification-Version: X" becomes "Specification-Version:
        // X"; the trailing colon limits the match to the attribute name.
        manifestText = manifestText.replace("Virtual-Specification-Version:", "Specification-Version:");
        manifestText = manifestText.replace("Virtual-Implementation-Version:", "Implementation-Version:");

        return manifestText.getBytes("UTF-8");
    }

    ZipFileBackend(final ZipFile hostZipFile, final File hostFile) throws IOException {
        this.hostZipFile = hostZipFile;
        this.entryCache = new ZipEntryCache(hostZipFile);

        // The cheap name-suffix test runs first; the file identity and size comparisons run only
        // after it passes. Any IOException simply leaves virtualManifest null, so opening still
        // succeeds.
        if (GUEST_RT_JAR != null && hostFile.getPath().endsWith("rt.jar")) {
            try {
                if (Files.isSameFile(GUEST_RT_JAR, hostFile.toPath()) && Files.size(GUEST_RT_JAR) == hostFile.length()) {
                    virtualManifest = getVirtualManifest(hostZipFile);
                }
            } catch (IOException ignored) {
            }
        }
    }

    byte[] getVirtualManifest() {
        return virtualManifest;
    }

    private static void checkJafAccess(String name, int mode) throws IOException {
        // A leading "jar:file:\\" prefix is stripped, and the rest is resolved against user.dir;
        // an absolute name resolves to itself.
        String START = "jar:file:\\";
        String strippedName = name;

        if (name.startsWith(START)) {
            strippedName = name.substring(START.length());
        }
        String userDir = System.getProperty("user.dir");
        String expanded;

        try {
            expanded = Paths.get(userDir).resolve(strippedName).toString();
        } catch (InvalidPathException e) {
            // An unparseable path becomes an IOException, which lets openZip and openJar fail
            // through their declared exception.
            throw new IOException(e);
        }

        // Read or delete mode requires read permission, and delete mode also requires write
        // permission in the next block. A null rule storage applies no check, and a denial is
        // reported as a missing file.
        if (hasOpenedModeFor(mode, ZipFile.OPEN_READ) || hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
            FileSystemRuleStorage storage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

            if (storage != null && !storage.canReadTo(expanded)) {
                throw new FileNotFoundException(name + " (No such file or directory)");
            }
        }

        if (hasOpenedModeFor(mode, ZipFile.OPEN_DELETE)) {
            FileSystemRuleStorage storage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);

            if (storage != null && !storage.canWriteTo(expanded)) {
                throw new FileNotFoundException(name + " (No such file or directory)");
            }
        }
    }

    private static boolean hasOpenedModeFor(int mode, int check) {
        // For example, a mode of OPEN_READ|OPEN_DELETE (1|4 = 5) gives 5 & 4 = 4, which is
        // non-zero, so the delete check applies.
        return (mode & check) != 0;
    }

    public static ZipFileBackend openZip(String name, final int mode, final String charsetName) throws IOException {
        // The access check runs before any host file is opened, so a denied name never reaches the
        // ZipFile constructor.
        checkJafAccess(name, mode);
        Charset hostCharset = toHostCharset(charsetName);

        File file = new File(name);
        ZipFile hostZipFile = new ZipFile(file, mode, hostCharset);

        return new ZipFileBackend(hostZipFile, file);
    }

    private static Charset toHostCharset(final String guestValue) {
        if (guestValue == null) {
            // A null name passes through unchanged, as a null Charset, to the host ZipFile
            // constructor.
            return null;
        } else if (guestValue.equals(UTF_8)) {
            return StandardCharsets.UTF_8;
        } else {
            // Copying the field into a local means the key and the value come from the same Pair,
            // even if another thread replaces the field meanwhile.
            Pair lastCustomCharset = ZipFileBackend.lastCustomCharset;

            if (lastCustomCharset != null && guestValue.equals(lastCustomCharset.keyRef)) {
                return (Charset) lastCustomCharset.valueRef;
            }
        }
        // Reached for any name that is neither UTF-8 nor the last-used one.
        return slowCharsetLookup(guestValue);
    }

    private synchronized static Charset slowCharsetLookup(final String guestValue) {
        if (previousCharsets == null) {
            previousCharsets = new HashMap<>();
        }
        Charset custom = previousCharsets.get(guestValue);

        if (custom == null) {
            try {
                custom = Charset.forName(guestValue);
            } catch (UnsupportedCharsetException uce) {
                custom = StandardCharsets.UTF_8;
            }
            previousCharsets.put(guestValue, custom);
        }
        // The last-used pair is updated on map hits too, so a repeated lookup of the same name
        // skips the lock next time.
        lastCustomCharset = new Pair(guestValue, custom);
        return custom;
    }

    public static ZipFileBackend openJar(final String name, final boolean verify, final int mode) throws IOException {
        checkJafAccess(name, mode);

        File file = new File(name);
        JarFile hostJarFile = new JarFile(file, verify, mode);

        return new ZipFileBackend(hostJarFile, file);
    }

    public void free() throws IOException {
        hostZipFile.close();
    }

    public ZipFile getZipFile() {
        return hostZipFile;
    }

    final ZipEntryBackend toZipEntryBackend(final ZipEntry hostEntry) {
        // A missing host entry stays null instead of being wrapped.
        return (hostEntry == null) ? null : new ZipEntryBackend(this, hostEntry);
    }

    public Object getEntry(String name) {
        return toZipEntryBackend(entryCache.getEntry(name));
    }

    @SuppressWarnings("CastToConcreteClass")
    public ZipFileInputStreamBackend getInputStream(Object zipEntryBackend) throws IOException {
        ZipEntryBackend backend = (ZipEntryBackend) zipEntryBackend;
        InputStream hostInputStream;
        // When the entry backend reports a virtual manifest, its stream is used instead of reading
        // the entry from the host file.
        if (backend.hasVirtualManifest()) {
            hostInputStream = backend.getVirtualManifestInputStream();
        } else {
            hostInputStream = hostZipFile.getInputStream(backend.entry);
        }
        return ZipFileInputStreamBackend.newBackend(hostInputStream);
    }

    public String getName() {
        return hostZipFile.getName();
    }

    public Enumeration entries() {
        final Enumeration hostEnum = hostZipFile.entries();
        // A null host enumeration stays null instead of being wrapped.
        return hostEnum != null ? new EnumerationBackend(this, hostEnum) : null;
    }

    public int size() {
        return hostZipFile.size();
    }

    public void close() throws IOException {
        try {
            free();
        } catch (Throwable t) {
            // An IOException is rethrown as it is, and any other Throwable is wrapped in a new
            // IOException.
            throw (t instanceof IOException) ? (IOException) t : new IOException(t);
        }
    }

    public String getComment() {
        return hostZipFile.getComment();
    }

    public static boolean hasMoreElements(final Object ourEnumBackend) {
        return ((EnumerationBackend) ourEnumBackend).hasMoreElements();
    }

    public static Object nextElement(final Object enumerationBackend) throws NoSuchElementException {
        return ((EnumerationBackend) enumerationBackend).nextElement();
    }

    //------------------------------------------------------------------- Enhanced Manifest Bootstrapping --------------------------------------------

    public String[] getMetaInfEntryNames() {
        // A plain ZipFile returns null every time, and nothing is cached for it.
        if (!(hostZipFile instanceof JarFile)) {
            return null;
        } else if (metaInfEntryNames != null) {
            return (String[]) metaInfEntryNames.value;
        }

        if (fastMetaInfEntryNames == null) {
            fastMetaInfEntryNames = new MethodAccess<>(BuiltInSelfTest.IO, "java/util/jar/JarFile.getMetaInfEntryNames()[Ljava/lang/String;");
        }

        // When the host JarFile method can be reached, its result is cached and returned;
        // otherwise the entries are scanned by slowGetMetaInfEntryNames.
        if (fastMetaInfEntryNames.isSupported()) {
            String[] names = fastMetaInfEntryNames.invoke(hostZipFile);
            metaInfEntryNames = new Item(names);
            return names;
        }
        return slowGetMetaInfEntryNames();
    }

    private String[] slowGetMetaInfEntryNames() {
        // Names are collected only when the manifest exists. For example, entries
        // META-INF/MANIFEST.MF and a/B.class yield ["META-INF/MANIFEST.MF"], while a jar with no
        // manifest caches null.
        ZipEntry manifestEntry = entryCache.getEntry(JarFile.MANIFEST_NAME);
        // Only return the META-INF entries if the manifest is present
        String[] names = null;

        if (manifestEntry != null) {
            List<String> results = null;
            Enumeration entries = hostZipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String name = entry.getName();
                if (name.startsWith("META-INF/")) {
                    if (results == null) {
                        results = new ArrayList<>();
                    }
                    results.add(name);
                }
            }
            if (results != null && results.size() > 0) {
                names = results.toArray(new String[results.size()]);
            }
        }
        metaInfEntryNames = new Item(names);
        return names;
    }
}
