/*
 * Pairs a zip entry with its file backend so that the manifest entry can be read from bytes held
 * in memory instead of from the archive.
 */
package valvirel.host.util.zip;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Host side of a guest ZipEntry. The manifest entry of the container's rt.jar is served from the
 * translated manifest of its ZipFileBackend.
 */
final class ZipEntryBackend {

    final ZipEntry entry;
    private final ZipFileBackend fileBackend;

    ZipEntryBackend(final ZipFileBackend fileBackend, final ZipEntry entry) {
        this.fileBackend = fileBackend;
        this.entry = entry;
    }

    boolean hasVirtualManifest() {
        // Both conditions must hold: a file without a virtual manifest, or any entry other than
        // META-INF/MANIFEST.MF, is read normally.
        return fileBackend.getVirtualManifest() != null && JarFile.MANIFEST_NAME.equals(entry.getName());
    }

    InputStream getVirtualManifestInputStream() {
        // Call this only when hasVirtualManifest is true; each call gets a fresh stream over the
        // same bytes.
        return new ByteArrayInputStream(fileBackend.getVirtualManifest());
    }
}
