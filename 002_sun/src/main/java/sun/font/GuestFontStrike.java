/*
 * Answers font-strike queries by forwarding them to a backend object supplied at construction,
 * then unpacking the plain float or int arrays it returns into the AWT geometry types that
 * PhysicalStrike callers expect. Apart from that backend reference the strike keeps no state and
 * caches nothing, so each call goes to the backend again. Glyph codes, characters and code points
 * pass through unchanged.
 */
package sun.font;

import drlvm.misc.VMLog;
import drlvm.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.handle.awt.GuestGraphicsConverters;
import valvirel.host.awt.FontStrikeBackend;

@Inaccessible
public final class GuestFontStrike extends PhysicalStrike {
    /**
     * Every forwarded query reads this reference; it is set once in the constructor and never
     * replaced.
     */
    private final FontStrikeBackend attachedBackend;

    public GuestFontStrike(final FontStrikeBackend attachedBackend) {
        this.attachedBackend = attachedBackend;
    }

    @Override
    public int getNumGlyphs() {
        // TODO: we can do this one
        VMLog.__assert(false, "we can do this one");
        return -1;
    }

    @Override
    StrikeMetrics getFontMetrics() {
        // Elements 0 through 9 go to the StrikeMetrics constructor in the same order, so the array
        // must hold at least ten entries or the unpacking throws ArrayIndexOutOfBoundsException.
        final float[] metrics = attachedBackend.getFontMetricsInitParams();
        return new StrikeMetrics(
                metrics[0], metrics[1],
                metrics[2], metrics[3], metrics[4],
                metrics[5], metrics[6],
                metrics[7], metrics[8],
                metrics[9]);
    }

    @Override
    void getGlyphImagePtrs(int[] glyphCodes, long[] images, int len) {
        // TODO: we would prefer not to implement that one
        VMLog.__assert(false, "would prefer not to implement this");
    }

    @Override
    long getGlyphImagePtr(int glyphCode) {
        // TODO: we would prefer not to implement that one
        VMLog.__assert(false, "would prefer not to implement this");
        return -1;
    }

    @Override
    void getGlyphImageBounds(int glyphCode, Point2D.Float pt, Rectangle result) {
        // The point is converted through GuestGraphicsConverters before it is handed over. The
        // backend answers with x, y, width and height at indices 0 to 3.
        final int[] rc = attachedBackend.getGlyphImageBounds(glyphCode, GuestGraphicsConverters.lookupPoint2D_Float(true, pt, true));
        // The caller's rectangle is overwritten in place rather than replaced, so any values it
        // held before are lost.
        result.x = rc[0];
        result.y = rc[1];
        result.width = rc[2];
        result.height = rc[3];
    }

    @Override
    Point2D.Float getGlyphMetrics(int glyphCode) {
        final float[] result = attachedBackend.getGlyphMetrics(glyphCode);
        // Elements 0 and 1 become the x and y of the returned metrics vector; any further elements
        // are ignored.
        return new Point2D.Float(result[0], result[1]);
    }

    @Override
    Point2D.Float getCharMetrics(char ch) {
        final float[] result = attachedBackend.getCharMetrics(ch);
        return new Point2D.Float(result[0], result[1]);
    }

    @Override
    float getGlyphAdvance(int glyphCode) {
        return attachedBackend.getGlyphAdvance(glyphCode);
    }

    @Override
    float getCodePointAdvance(int cp) {
        return attachedBackend.getCodePointAdvance(cp);
    }

    @Override
    Rectangle2D.Float getGlyphOutlineBounds(int glyphCode) {
        final float[] result = attachedBackend.getGlyphOutlineBounds(glyphCode);
        // The array is read as x, y, width and height, in that order.
        return new Rectangle2D.Float(result[0], result[1], result[2], result[3]);
    }

    @Override
    GeneralPath getGlyphOutline(int glyphCode, float x, float y) {
        // TODO: we can do this one
        VMLog.__assert(false, "we can do this one");
        return null;
    }

    @Override
    GeneralPath getGlyphVectorOutline(int[] glyphs, float x, float y) {
        // TODO: we can do this one
        VMLog.__assert(false, "we can do this one");
        return null;
    }
}
