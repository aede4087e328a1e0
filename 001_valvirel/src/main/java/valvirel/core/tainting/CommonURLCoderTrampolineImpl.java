/*
 * Re-taints the results of URL encoding and decoding. URLCoderTainter maps the input's
 * per-character taint onto the output, which is returned as a new tainted string, or unchanged
 * when nothing applies.
 */
package valvirel.core.tainting;

import java.io.UnsupportedEncodingException;

/**
 * The hooks of the rewritten URLEncoder.encode and URLDecoder.decode: the taint of the input moves
 * to the characters of the result that it produced.
 */
public class CommonURLCoderTrampolineImpl {

	public String encode(final String plain, final String enc, final String encoded) {
		final TaintData[] taint = TaintBackend.getTaintData(plain);
		// An untainted input or a null result needs no work, so the result passes through as it
		// is.
		if (taint == null || encoded == null) {
			return encoded;
		}
		try {
			return tainted(encoded, URLCoderTainter.propagateTaintingFromPlainToEncode(taint, plain, encoded, enc));
		} catch (UnsupportedEncodingException e) {
			// An encoding that URLCoderTainter rejects leaves the result untainted rather than
			// failing the call.
			return encoded;
		}
	}

	public String decode(final String encoded, final String enc, final String decoded) {
		final TaintData[] taint = TaintBackend.getTaintData(encoded);
		if (taint == null || decoded == null) {
			return decoded;
		}
		try {
			return tainted(decoded, URLCoderTainter.propagateTaintingFromEncodeToDecode(taint, encoded, decoded, enc));
		} catch (UnsupportedEncodingException e) {
			return decoded;
		}
	}

	private static String tainted(final String s, final TaintData[] taint) {
		return taint == null ? s : TaintBackend.newTaintedString(s, taint);
	}
}
