/*
 * Gives access to the host JDK's internal bidirectional-text engine, so callers can build a host
 * BidiBase object from text and embedding levels and then query its direction, levels, runs and
 * direction properties. Every accessor is set up once, in static initialisers, against a class
 * name chosen by whether the sun/text/bidi package can be reached. The per-object methods take the
 * opaque Object returned by getHostBidiBase, so that call must come first and its result is passed
 * to the rest.
 */
package valvirel.host.text;

import drlvm.unsafe.Inaccessible;

import java.text.Bidi;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;

@Inaccessible
public final class BidiBackend {

    /**
     * Every member lookup below is built from this prefix, so all of them target whichever of the
     * two class names was chosen here.
     */
    private static final String BIDI_BASE_CLASS_NAME = new ObjectAccess<>(BuiltInSelfTest.IO, "sun/text/bidi/BidiBase").isSupported() ? "sun/text/bidi/BidiBase": "jdk/internal/icu/text/BidiBase";

    private static final FieldAccess LEVEL_OVERRIDE_FIELD;
    static {
        // INTERNAL_LEVEL_OVERRIDE is preferred, and LEVEL_OVERRIDE is used when isSupported()
        // reports the first as unavailable.
        FieldAccess acc = new FieldAccess<>(BIDI_BASE_CLASS_NAME + ".INTERNAL_LEVEL_OVERRIDE");
        LEVEL_OVERRIDE_FIELD = acc.isSupported() ? acc : new FieldAccess<>(BIDI_BASE_CLASS_NAME + ".LEVEL_OVERRIDE");
    }

    private static final MethodAccess DIR_PROP_FLAG_METHOD;
    static {
        // The same fallback pattern applies here, DirPropFlagNC first and then DirPropFlag; both
        // take a byte and return an int.
        MethodAccess acc = new MethodAccess<>(BIDI_BASE_CLASS_NAME + ".DirPropFlagNC(B)I");
        DIR_PROP_FLAG_METHOD = acc.isSupported() ? acc : new MethodAccess<>(BIDI_BASE_CLASS_NAME + ".DirPropFlag(B)I");
    }

    /**
     * The descriptor takes char[], int, byte[], int, int and int, in the order getHostBidiBase
     * passes its arguments.
     */
    private static final ConstructorAccess BIDI_BASE_CONSTRUCTOR                                               = new ConstructorAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".<init>([CI[BIII)V");
    private static final MethodAccess      BIDI_BASE_GET_DIRECTION                                             = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".getDirection()B");
    private static final MethodAccess      BIDI_BASE_GET_BASE_LEVEL                                            = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".getBaseLevel()I");
    private static final MethodAccess      BIDI_BASE_GET_LENGTH                                                = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".getLength()I");
    private static final MethodAccess      BIDI_BASE_IS_MIXED                                                  = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".isMixed()Z");
    private static final FieldAccess       BIDI_BASE_LEVELS                                                    = new FieldAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".levels");
    private static final MethodAccess      BIDI_BASE_COUNT_RUNS                                                = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".countRuns()I");
    private static final MethodAccess      BIDI_BASE_GET_PARA_LEVEL                                            = new MethodAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".getParaLevel()B");
    private static final FieldAccess BIDI_BASE_DIR_PROPS                                         = new FieldAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".dirProps");
    private static final FieldAccess BIDI_BASE_MASK_WS                                                    = new FieldAccess(BuiltInSelfTest.IO, BIDI_BASE_CLASS_NAME + ".MASK_WS");

    public static boolean requiresBidi(char[] paragraph, int start, int length) {
        // This delegates to the public java.text.Bidi check, so unlike the other methods it needs
        // no internal access.
        return Bidi.requiresBidi(paragraph, start, length);
    }

    public static Object getHostBidiBase(char[] text, int textStart, byte[] embeddings, int embStart, int paragraphLength, int flags) {
        return BIDI_BASE_CONSTRUCTOR.newInstance(text, textStart, embeddings, embStart, paragraphLength, flags);
    }

    public static byte getDirection(Object hostBidi) {
        return BIDI_BASE_GET_DIRECTION.invokeByte(hostBidi);
    }

    public static int getBaseLevel(Object hostBidi) {
        return BIDI_BASE_GET_BASE_LEVEL.invokeInt(hostBidi);
    }

    public static int getLength(Object hostBidi) {
        return BIDI_BASE_GET_LENGTH.invokeInt(hostBidi);
    }

    public static boolean isMixed(Object hostBidi) {
        return BIDI_BASE_IS_MIXED.invokeBoolean(hostBidi);
    }

    public static byte[] getLevels(Object hostBidi) {
        // The levels array is read straight from the host object's field rather than through a
        // method call.
        return (byte[]) BIDI_BASE_LEVELS.getObject(hostBidi);
    }

    public static int countRuns(Object hostBidi) {
        return BIDI_BASE_COUNT_RUNS.invokeInt(hostBidi);
    }

    public static int getParaLevel(Object hostBidi) {
        // The host method returns a byte, which is widened to int for callers.
        return BIDI_BASE_GET_PARA_LEVEL.invokeByte(hostBidi);
    }

    public static byte[] getDirProps(Object hostBidi) {
        return (byte[]) BIDI_BASE_DIR_PROPS.getObject(hostBidi);
    }

    public static int dirPropFlagNC(byte dirProp) {
        // The target is static, so it is invoked with a null receiver.
        return DIR_PROP_FLAG_METHOD.invokeInt(null, dirProp);
    }

    public static int getMaskWS() {
        // MASK_WS is a static field, read with a null receiver.
        return BIDI_BASE_MASK_WS.getInt(null);
    }

    public static byte getInternalLevelOverride() {
        // This reads whichever override field was chosen in the static initialiser above.
        return LEVEL_OVERRIDE_FIELD.getByte(null);
    }
}
