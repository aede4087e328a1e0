/*
 * Memoizes ZipFile.getEntry by name, misses included, behind one lock on the cache.
 */
package valvirel.core.cache;

import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Remembers the entries looked up in one zip file, absent ones included.
 */
public final class ZipEntryCache {

    private final ZipFile zipFile;
    private final HashMap<String, Item> entries = new HashMap<String, Item>();

    public ZipEntryCache(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * @return the entry, or null when the zip file has none of that name
     */
    public synchronized ZipEntry getEntry(String name) {
        // A null Item means the name was never asked; a stored Item with a null value records a
        // miss, so the zip file is asked only once per name.
        Item item = entries.get(name);
        if (item == null) {
            item = new Item(zipFile.getEntry(name));
            entries.put(name, item);
        }
        return (ZipEntry) item.value;
    }
}
