/*
 * Adapts a platform font strike to plain numeric arrays, so callers get glyph and font
 * measurements as float[], int[] or long values rather than AWT geometry objects. Each public
 * method delegates to the single wrapped strike, mostly through the nested accessor's MethodAccess
 * handles, and then copies the fields of the returned point, rectangle or metrics object into a
 * new array. Two methods need the strike to be a FileFontStrike, and getGlyphImageBounds needs the
 * Pair to carry a Point2D.Float.
 */
package valvirel.host.awt;

import drlvm.unsafe.Inaccessible;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import valvirel.core.cache.Pair;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

import sun.font.FileFontStrike;
import sun.font.FontStrike;
import sun.font.StrikeMetrics;

@Inaccessible
public class FontStrikeBackend {

	/**
	 * The strike every public method reads; it is set only by the constructor.
	 */
	private FontStrike platf;

	/**
	 * Groups one MethodAccess handle per strike method used here. Each handle is built from the
	 * AWT self-test category and a JVM-style descriptor of owner, name and signature, and each
	 * static helper forwards its arguments to the matching handle.
	 */
	@Inaccessible
	private static final class PrivilegedAccessor extends drlvm.unsafe.PrivilegedAccessor {

		private static final MethodAccess<Float> GET_GLYPH_ADVANCE = new MethodAccess<Float>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphAdvance(I)F");
		private static final MethodAccess<StrikeMetrics> GET_FONT_METRICS = new MethodAccess<StrikeMetrics>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getFontMetrics()Lsun/font/StrikeMetrics;");
		private static final MethodAccess<Point2D.Float> GET_GLYPH_METRICS = new MethodAccess<Point2D.Float>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphMetrics(I)Ljava/awt/geom/Point2D$Float;");
		private static final MethodAccess<Rectangle2D.Float> GET_GLYPH_OUTLINE_BOUNDS = new MethodAccess<Rectangle2D.Float>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphOutlineBounds(I)Ljava/awt/geom/Rectangle2D$Float;");
		private static final MethodAccess<Void> GET_GLYPH_IMAGE_BOUNDS = new MethodAccess<Void>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphImageBounds(ILjava/awt/geom/Point2D$Float;Ljava/awt/Rectangle;)V");
		private static final MethodAccess<Float> GET_CODE_POINT_ADVANCE = new MethodAccess<Float>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getCodePointAdvance(I)F");
		private static final MethodAccess<Point2D.Float> GET_CHAR_METRICS = new MethodAccess<Point2D.Float>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getCharMetrics(C)Ljava/awt/geom/Point2D$Float;");
		private static final MethodAccess<Long> GET_GLYPH_IMAGE_PTR = new MethodAccess<Long>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphImagePtr(I)J");
		private static final MethodAccess<Void> GET_GLYPH_IMAGE_PTRS = new MethodAccess<Void>(BuiltInSelfTest.AWT, "sun/font/FontStrike.getGlyphImagePtrs([I[JI)V");
		/**
		 * Unlike the other handles, this descriptor names PhysicalStrike as the owner, and its
		 * helper takes a FileFontStrike.
		 */
		private static final MethodAccess<Point2D.Float> GET_GLYPH_POINT = new MethodAccess<Point2D.Float>(BuiltInSelfTest.AWT, "sun/font/PhysicalStrike.getGlyphPoint(II)Ljava/awt/geom/Point2D$Float;");

		private static float getGlyphAdvance(FontStrike fs, int glyphCode) {
			return GET_GLYPH_ADVANCE.invoke(fs, glyphCode);
		}

		private static StrikeMetrics getFontMetrics(FontStrike fs) {
			return GET_FONT_METRICS.invoke(fs);
		}

		private static Point2D.Float getGlyphMetrics(FontStrike fs, int glyphCode) {
			return GET_GLYPH_METRICS.invoke(fs, glyphCode);
		}

		private static Rectangle2D.Float getGlyphOutlineBounds(FontStrike fs, int glyphCode) {
			return GET_GLYPH_OUTLINE_BOUNDS.invoke(fs, glyphCode);
		}

		private static void getGlyphImageBounds(FontStrike fs, int glyphCode, Point2D.Float pt, Rectangle rect) {
			GET_GLYPH_IMAGE_BOUNDS.invoke(fs, glyphCode, pt, rect);
		}

		private static float getCodePointAdvance(FontStrike fs, int codePt) {
			return GET_CODE_POINT_ADVANCE.invoke(fs, codePt);
		}

		private static Point2D.Float getCharMetrics(FontStrike fs, char ch) {
			return GET_CHAR_METRICS.invoke(fs, ch);
		}

		private static long getGlyphImagePtr(FontStrike fs, int glyphCode) {
			// Uses invokeLong rather than the generic invoke, so the image pointer comes back as a
			// primitive long.
			return GET_GLYPH_IMAGE_PTR.invokeLong(fs, glyphCode);
		}

		private static void getGlyphImagePtrs(FontStrike fs, int[] glyphCodes, long[] imgs, int len) {
			GET_GLYPH_IMAGE_PTRS.invoke(fs, glyphCodes, imgs, len);
		}

		private static Point2D.Float getGlyphPoint(FileFontStrike fs, int glyphCode, int ptNum) {
			return GET_GLYPH_POINT.invoke(fs, glyphCode, ptNum);
		}
	}

	public FontStrikeBackend(FontStrike platformFontStrike) {
		platf = platformFontStrike;
	}

	public float getGlyphAdvance(int glyphCode) {
		return PrivilegedAccessor.getGlyphAdvance(platf, glyphCode);
	}

	/**
	 * Takes one metrics snapshot from the strike and flattens it into ten floats in a fixed order:
	 * ascent x and y, descent x and y, baseline x and y, leading x and y, then max advance x and
	 * y. Callers index the array by position, so the order is part of the contract.
	 */
	public float[] getFontMetricsInitParams() {
		StrikeMetrics fontMetrics = PrivilegedAccessor.getFontMetrics(platf);
		return new float[] {
				getAscentX(fontMetrics),
				getAscentY(fontMetrics),
				getDescentX(fontMetrics),
				getDescentY(fontMetrics),
				getBaselineX(fontMetrics),
				getBaselineY(fontMetrics),
				getLeadingX(fontMetrics),
				getLeadingY(fontMetrics),
				getMaxAdvanceX(fontMetrics),
				getMaxAdvanceY(fontMetrics)
		};
	}

	public float[] getGlyphMetrics(int glyphCode) {
		Point2D.Float pt = PrivilegedAccessor.getGlyphMetrics(platf, glyphCode);
		// Result layout is [x, y] of the glyph's metrics point.
		return new float[] {
				HostGraphicsConverters.Point2D_Float_x(pt),
				HostGraphicsConverters.Point2D_Float_y(pt)
		};
	}

	public float[] getGlyphOutlineBounds(int glyphCode) {
		Rectangle2D.Float r = PrivilegedAccessor.getGlyphOutlineBounds(platf, glyphCode);
		return new float[] {
				HostGraphicsConverters.Rectangle2D_Float_x(r),
				HostGraphicsConverters.Rectangle2D_Float_y(r),
				HostGraphicsConverters.Rectangle2D_Float_width(r),
				HostGraphicsConverters.Rectangle2D_Float_height(r)
		};
	}

	/**
	 * The Pair's valueRef must hold a Point2D.Float, or the cast throws ClassCastException. The
	 * accessor returns nothing, so a fresh Rectangle is passed as an out-parameter and its x, y,
	 * width and height are copied into the result afterwards.
	 */
	public int[] getGlyphImageBounds(int glyphcode, Pair pair) {
		Rectangle rect = new Rectangle();
		PrivilegedAccessor.getGlyphImageBounds(platf, glyphcode, (Point2D.Float) pair.valueRef, rect);
		return new int[] {
				HostGraphicsConverters.Rectangle_x(rect),
				HostGraphicsConverters.Rectangle_y(rect),
				HostGraphicsConverters.Rectangle_width(rect),
				HostGraphicsConverters.Rectangle_height(rect)
		};
	}

	public float getCodePointAdvance(int codePt) {
		return PrivilegedAccessor.getCodePointAdvance(platf, codePt);
	}

	public float[] getCharMetrics(char ch) {
		Point2D.Float pt = PrivilegedAccessor.getCharMetrics(platf, ch);
		return new float[] {
				HostGraphicsConverters.Point2D_Float_x(pt),
				HostGraphicsConverters.Point2D_Float_y(pt)
		};
	}

	public long getGlyphImagePtr(int glyphCode) {
		return PrivilegedAccessor.getGlyphImagePtr(platf, glyphCode);
	}

	public void getGlyphImagePtrs(int[] glyphCodes, long[] imgs, int len) {
		// imgs is the output array and len the count passed through unchanged; this method does no
		// bounds checking of its own.
		PrivilegedAccessor.getGlyphImagePtrs(platf, glyphCodes, imgs, len);
	}

	public float[] getOutlineBounds(int glyphCode) {
		// The cast throws ClassCastException unless the strike is a FileFontStrike.
		Rectangle2D.Float r = (Rectangle2D.Float) ((FileFontStrike) platf).getOutlineBounds(glyphCode);
		// Reads the rectangle's public fields directly, without going through
		// HostGraphicsConverters as the other methods do.
		return new float[] {
				r.x,
				r.y,
				r.width,
				r.height
		};
	}

	public float[] getGlyphPoint(int glyphCode, int ptNum) {
		// As in getOutlineBounds, the strike must be a FileFontStrike, or the cast throws
		// ClassCastException before the accessor is reached.
		Point2D.Float pt = PrivilegedAccessor.getGlyphPoint((FileFontStrike) platf, glyphCode, ptNum);
		return new float[] {
				pt.x,
				pt.y
		};
	}

	// type: StrikeMetrics
	private static float getAscentX(Object fontMetrics) {
		// Each of these getters casts its Object argument back to StrikeMetrics and reads one
		// public field, so any other argument type throws ClassCastException.
		return ((StrikeMetrics) fontMetrics).ascentX;
	}

	// type: StrikeMetrics
	private static float getAscentY(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).ascentY;
	}

	// type: StrikeMetrics
	private static float getDescentX(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).descentX;
	}

	// type: StrikeMetrics
	private static float getDescentY(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).descentY;
	}

	// type: StrikeMetrics
	private static float getBaselineX(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).baselineX;
	}

	// type: StrikeMetrics
	private static float getBaselineY(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).baselineY;
	}

	// type: StrikeMetrics
	private static float getLeadingX(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).leadingX;
	}

	// type: StrikeMetrics
	private static float getLeadingY(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).leadingY;
	}

	// type: StrikeMetrics
	private static float getMaxAdvanceX(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).maxAdvanceX;
	}

	// type: StrikeMetrics
	private static float getMaxAdvanceY(Object fontMetrics) {
		return ((StrikeMetrics) fontMetrics).maxAdvanceY;
	}
}
