package valvirel.core.tainting;

import drlvm.misc.LogCategory;
import drlvm.misc.VMLog;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

import valvirel.core.utils.ArraysUtils;

public final class URLCoderTainter {

	/**
	 * Propagates taint data from a plain text string to the URL encoded
	 * equivalent. *
	 * 
	 * @return array of tainting or empty array or null if error has occurred.
	 */
	public static TaintData[] propagateTaintingFromPlainToEncode(
			final TaintData[] taint, final String plain, final String encoded,
			final String enc) throws UnsupportedEncodingException {

		// Log textBefore & textAfter for encode and decode processes in order
		// to support an assumption that in general case string before
		// transformation and string after transfotmation have almost all
		// matching chars in a row with some interspersed part which is
		// need for URL encoded process.

		final TaintData[] ret = new TaintData[encoded.length()];

		// i walks plain and j indexes encoded. encoded must be encode(plain, enc), and taint needs
		// one entry per plain char. The result has one entry per encoded char.
		int j = 0;
		for (int i = 0; i < plain.length(); i++) {
			// A plain '%' is escaped too ("%25"): its '%' does not match the plain one.
			if ((encoded.charAt(j) == plain.charAt(i) && plain.charAt(i) != '%')
					|| (encoded.charAt(j) == '+' && plain.charAt(i) == ' ')) {
				ret[j] = taint[i];
				j++;
			} else if (encoded.charAt(j) == '%') {
				// len is the length of this char's escape. For example, 'é' in UTF-8 gives
				// "%C3%A9", so six entries receive taint[i]. A null taint leaves those entries
				// null. A surrogate pair is one code point with one escape, so both its chars go.
				final int chars = Character.charCount(plain.codePointAt(i));
				final int len = encode(plain.substring(i, i + chars), enc)
						.length();
				if (taint[i] != null) {
					ArraysUtils.fill(ret, j, j + len, taint[i]);
				}
				j = j + len;
				i = i + chars - 1;
			} else {
				// recordError logs at debug level and returns null, so the caller receives null.
				return recordError(
						"URLEncodeDecodeTaintUtils.encode() found a case that was not expected.",
						plain, encoded, enc);
			}
		}

		return ret;
	}

	/**
	 * Propagates taint data from a URL encoded string to the URL decoded
	 * equivalent. *
	 * 
	 * @return array of tainting or empty array or null if error has occurred.
	 */
	public static TaintData[] propagateTaintingFromEncodeToDecode(
			final TaintData[] taint, final String encoded, final String decoded,
			final String enc) throws UnsupportedEncodingException {

		// Log textBefore & textAfter for encode and decode processes in order
		// to support an assumption that in general case string before
		// transformation and string after transfotmation have almost all
		// matching chars in a row with some interspersed part which is
		// need for URL encoded process.

		final TaintData[] ret = new TaintData[decoded.length()];

		// i walks the decoded text and j the encoded source, giving one entry per decoded char.
		int j = 0;
		for (int i = 0; i < decoded.length(); i++) {
			// A '%' of the source always starts an escape, also that of a decoded '%' ("%25").
			if ((decoded.charAt(i) == encoded.charAt(j) && encoded.charAt(j) != '%')
					|| (decoded.charAt(i) == ' ' && encoded.charAt(j) == '+')) {
				ret[i] = taint[j];
				j++;
			} else if (encoded.charAt(j) == '%') {
				// The source escape holds one "%XX" per byte of the char under enc, whichever char it
				// is (a space as "%20", a letter as "%41"), and one for both chars of a surrogate
				// pair. The loop below takes the first non-null taint among those len entries.
				final int chars = Character.charCount(decoded.codePointAt(i));
				final int len = 3 * decoded.substring(i, i + chars).getBytes(enc).length;
				// return first found taint data. Nonconformance with
				// case sensitivity is not a big problem
				for (int k = j; k < j + len; k++) {
					if (taint[k] != null) {
						ret[i] = taint[k];
						break;
					}
				}
				// the second char of a pair takes the same taint
				ret[i + chars - 1] = ret[i];
				i = i + chars - 1;
				j = j + len;
			} else {
				return recordError(
						"URLEncodeDecodeTaintUtils.decode() found a case that was not expected.",
						encoded, decoded, enc);
			}
		}

		return ret;
	}

	private static TaintData[] recordError(final String msg,
			final String textBefore, final String textAfter, final String encoding) {
		VMLog.debug(LogCategory.TAINTING, msg + " textBefore:" + textBefore
				+ " textAfter:" + textAfter + " ecoding:" + encoding);

		return null;
	}

	/*
	 * The BitSet stores the characters that don't need to be encoded.
	 */
	static final BitSet dontNeedEncoding;
	static {
		// Covers chars below 256. get() on a higher index returns false, so every other char is
		// encoded.
		dontNeedEncoding = new BitSet(256);
		int i;
		for (i = 'a'; i <= 'z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = 'A'; i <= 'Z'; i++) {
			dontNeedEncoding.set(i);
		}
		for (i = '0'; i <= '9'; i++) {
			dontNeedEncoding.set(i);
		}
		dontNeedEncoding.set(' '); /* encoding a space to a + is done in the encode(String s) method */
		dontNeedEncoding.set('-');
		dontNeedEncoding.set('_');
		dontNeedEncoding.set('.');
		dontNeedEncoding.set('*');
	}

	/*
	 * Offset subtracted from a lowercase hex letter to make it uppercase.
	 */
	static final int caseDiff = 32;

	/**
	 * Encodes the string <var>s</var> in the <var>enc</var> encoding scheme If
	 * the string <var>s</var> is null, an exception will be thrown.
	 * 
	 * @param s
	 *            java.lang.String the string to be encoded
	 * @param encoding
	 *            java.lang.String the name of the encoding scheme
	 * @return the resulting encoded string
	 * @exception NullPointerException
	 *                when s is null
	 * @exception UnsupportedEncodingException
	 *                when the encoding scheme is not supported
	 */
	public static String encode(final String s, final String encoding)
			throws UnsupportedEncodingException {
		boolean needToChange = false;
		int len = s.length();
		StringBuffer out = new StringBuffer(len);

		/*
		 * Collects the run of characters that need to be encoded
		 */
		CharArrayWriter charArrayWriter = new CharArrayWriter();

		// Checked before Charset.forName, which would raise IllegalArgumentException for null.
		if (encoding == null) {
			throw new NullPointerException("charsetName");
		}

		Charset charset;
		try {
			// Both charset failures are reported as UnsupportedEncodingException, the only checked
			// exception this method declares.
			charset = Charset.forName(encoding);
		} catch (IllegalCharsetNameException e) {
			throw new UnsupportedEncodingException(encoding);
		} catch (UnsupportedCharsetException e) {
			throw new UnsupportedEncodingException(encoding);
		}

		for (int i = 0; i < len;) {
			char c = s.charAt(i);
			/*
			 * if the char is in the dontNeedEncoding set
			 */
			if (dontNeedEncoding.get(c)) {
				if (c == ' ') {
					c = '+';
					needToChange = true;
				}
				out.append(c);
				i++;
			} else {
				// The charArrayWriter contains an unicode char which needs to be
				// converted.
				do {
					// The whole run of chars needing encoding is collected so it is converted to
					// bytes in one call. A high surrogate followed by a low one is kept together
					// as one code point.
					charArrayWriter.write(c);
					/*
					 * If this character represents the start of a Unicode
					 * surrogate pair, then pass in two characters. It's not
					 * clear what should be done if a bytes reserved in the
					 * surrogate pairs range occurs outside of a legal surrogate
					 * pair. For now, just treat it as if it were any other
					 * character.
					 */
					if (c >= 0xD800 && c <= 0xdbff) {
						if ((i + 1) < len) {
							char d = s.charAt(i + 1);
							if (d >= 0xdc00 && d <= 0xdfff) {
								charArrayWriter.write(d);
								i++;
							}
						}
					}
					i++;
				} while (i < len && !dontNeedEncoding.get(c = s.charAt(i)));

				charArrayWriter.flush();
				String str = new String(charArrayWriter.toCharArray());
				byte[] ba = str.getBytes(charset.name());
				for (int j = 0; j < ba.length; j++) {
					out.append('%');
					// The mask is needed because bytes are signed: (byte)0xC3 is -61, shifting
					// right by 4 gives -4, and & 0xF gives 0xC, appended as 'C'.
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of
					// the hex value if ch is a letter.
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch)) {
						ch -= caseDiff;
					}
					out.append(ch);
				}
				// Clears the run so the next run does not repeat these chars.
				charArrayWriter.reset();
				needToChange = true;
			}
		}

		// When nothing was escaped or replaced, the input instance itself is returned.
		return (needToChange ? out.toString() : s);
	}
}
