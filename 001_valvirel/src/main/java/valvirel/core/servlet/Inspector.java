/*
 * Walks an object graph built from request data: String values are passed through
 * ServletRequestTraps.tainter, and when sanitization is enabled String, byte[] and char[] leaves
 * go to the sanitizer along with the request URI. A changed String is written back into the map,
 * array slot or String field that held it. A visited set kept per Inspector instance stops the
 * walk at shared references and cycles. An ATTACK result aborts the walk with the shared
 * SanitizerException.
 */
package valvirel.core.servlet;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;

import valvirel.core.cache.ThreadEvent;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.Flag;

public class Inspector {
    /**
     * Read once at class initialization; when true, the deserialization hooks return their result
     * without inspecting it.
     */
    public static final boolean DISABLE_XML_JSON_TAINTING = Flag.getBoolean("com.obnonex.DisableXmlJsonTainting");

    /**
     * One instance, created up front, is thrown for every ATTACK result; callers catch it by type
     * and rethrow their own exception.
     */
    private static final SanitizerException SANITIZER_EXCEPTION = new SanitizerException();

    private static final Object DUMMY_VALUE = new Object();

    /**
     * Keyed by identity, so equal but distinct objects are each inspected. It is created lazily
     * and kept for the life of this instance, so each new Inspector starts with nothing seen.
     */
    Map<Object, Object> INSPECTED_OBJECTS = null;

    public Object inspect(Object obj) throws Exception {
        return inspect(obj, new Sanitizer.LoggingDetails());
    }

    /**
     * Returns obj without walking it when there is no current thread event or no request URI.
     * Otherwise the result is obj, or its tainted replacement if obj is a String.
     */
    public Object inspect(Object obj, Sanitizer.LoggingDetails loggingDetails) throws Exception {
        if (obj == null) {
            return null;
        }

        ThreadEvent threadEvent = ServletServiceEvent.getCurrentEvent();
        if(threadEvent == null) {
            return obj;
        }

        String requestURI = (String)threadEvent.getState(ServletServiceEventKeys.HTTP_REQUEST_URI);
        if(requestURI == null) {
            return obj;
        }

        // create this instance when there is a servlet context
        if (INSPECTED_OBJECTS == null) {
            INSPECTED_OBJECTS = new IdentityHashMap<Object, Object>();
        }

        return inspectObject(obj, loggingDetails);
    }

    Object inspectObject(Object obj) throws Exception {
        // The map may not exist yet, so create it
        if (INSPECTED_OBJECTS == null) {
            INSPECTED_OBJECTS = new IdentityHashMap<Object, Object>();
        }
        return inspectObject(obj, new Sanitizer.LoggingDetails());
    }

    private Object inspectObject(Object obj, Sanitizer.LoggingDetails loggingDetails) throws Exception {
        // A revisited object comes back as itself, which callers read as no replacement.
        if (INSPECTED_OBJECTS.containsKey(obj)) {
            return obj;
        }

        // Marked before recursing, so an object that refers back to itself ends at the check
        // above.
        addInspectedObject(obj);

        Class<?> type = obj.getClass();
        if (type == String.class) {
            // The tainted value replaces obj, so the sanitizer checks it and this method returns
            // it.
            obj = ServletRequestTraps.tainter.taintString((String) obj);
        }

        // Only these three types are sanitized directly. Maps are walked by entry, object arrays
        // (also those behind a list) by element, and everything else field by field.
        if (type == String.class || type == byte[].class || type == char[].class) {
            if (Sanitizer.isSanitizationEnabled()) {
                // Trimmed before matching; determineString decodes byte arrays with the platform
                // default charset.
                String value = Inspector.determineString(obj).trim();
                Sanitizer.SanitizerResult sanitizerResult = Sanitizer.logAndSanitize(value, loggingDetails, (String)ServletServiceEvent.getCurrentEvent().getState(ServletServiceEventKeys.HTTP_REQUEST_URI));
                if (sanitizerResult == Sanitizer.SanitizerResult.ATTACK) {
                    throw SANITIZER_EXCEPTION;
                }
            }
        } else if (Map.class.isAssignableFrom(type)){
            inspectMap((Map<Object, Object>) obj, loggingDetails);
        } else if (obj instanceof Object[]) {
            inspectArray((Object[]) obj, loggingDetails);
        } else {
            inspectFields(obj, loggingDetails);
        }

        return obj;
    }

    private void inspectMap(Map<Object, Object> map, Sanitizer.LoggingDetails loggingDetails) throws Exception {
        for(Map.Entry<Object, Object> entry : map.entrySet()){
            Object value = entry.getValue();
            if (value == null) {
                continue;
            }
            Object replacement = null;
            Object key = entry.getKey();
            if (Sanitizer.isSanitizationEnabled()) {
                String keyStringValue = "null";
                if (key != null) {
                    // A null key is logged as "null" but stays null for map.put.
                    keyStringValue = key.toString();
                }
                loggingDetails.update(map, Sanitizer.LoggingDetails.mapKey(keyStringValue));
            }
            replacement = inspectObject(value, loggingDetails);
            if (replacement == value) {
                continue;
            }
            try {
                // Only a changed value is written back. If the map rejects put, as an unmodifiable
                // one does, the error is logged and the loop goes on.
                map.put(key, replacement);
            }
            catch (Throwable t) {
                VMLog.error(LogCategory.SERVLET, t);
            }
        }
    }

    private void inspectArray(Object[] array, Sanitizer.LoggingDetails loggingDetails) throws Exception {
        for (int i = 0; i < array.length; i++) {
            Object value = array[i];
            if (value == null) {
                continue;
            }
            // A finding is logged against the field or key that holds the array.
            Object replacement = inspectObject(value, loggingDetails);
            if (replacement != value) {
                array[i] = replacement;
            }
        }
    }

    private void inspectFields(Object obj, Sanitizer.LoggingDetails loggingDetails) throws Exception {
        try {
            Class<?> clazz = obj.getClass();
            do {
                // Walks the runtime class and each superclass below Object, so inherited fields
                // are covered.
                for (Field field : clazz.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType().isPrimitive()
                            || ClassLoader.class.isAssignableFrom(clazz)) {
                        continue;
                    }
                    String clazzName = clazz.getName();
                    // Skips this level's fields only; the walk still moves on to the superclass.
                    if (clazzName.startsWith("jdk.internal") || clazzName.startsWith("sun.misc")) {
                        continue;
                    }

                    try {
                        // If access is refused, as module rules can do, only this field is
                        // skipped.
                        field.setAccessible(true);
                    }
                    catch (Throwable t) {
                        VMLog.error(LogCategory.SERVLET, t);
                        continue;
                    }
                    Object value = field.get(obj);
                    if (value == null) {
                        continue;
                    }
                    Object replacement = null;
                    if (Sanitizer.isSanitizationEnabled()) {
                        loggingDetails.update(obj, Sanitizer.LoggingDetails.objectField(field.getName()));
                    }
                    replacement = inspectObject(value, loggingDetails);
                    if (replacement == value) {
                        continue;
                    }
                    Class<?> replacementClazz = replacement.getClass();
                    // Only String replacements are stored back into the field.
                    if (replacementClazz == String.class) {
                        try {
                            field.set(obj, replacement);
                        }
                        catch (Throwable t) {
                            VMLog.error(LogCategory.SERVLET, t);
                        }
                    }
                }
            } while ((clazz = clazz.getSuperclass()) != null && clazz != Object.class);
        }
        catch (SanitizerException se) {
            // Rethrown first so that a sanitizer finding is not swallowed by the general catch.
            throw se;
        }
        catch (Throwable t) {
            // Any other failure is logged and reported to the SERVLET self-test, and it ends this
            // object's field walk; the caller's walk goes on.
            VMLog.error(LogCategory.SERVLET, t);
            BuiltInSelfTest.SERVLET.failIfEnabled(t);
        }
    }

    private void addInspectedObject(Object obj) {
        INSPECTED_OBJECTS.put(obj, DUMMY_VALUE);
    }

    private static String determineString(Object obj) {
        Class<?> clazz = obj.getClass();
        if (clazz == String.class) {
            return (String) obj;
        } else if (clazz == byte[].class) {
            return new String((byte[]) obj);
        } else if (clazz == char[].class) {
            return new String((char[]) obj);
        } else {
            return "";
        }
    }
}
