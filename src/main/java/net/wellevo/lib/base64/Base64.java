package net.wellevo.lib.base64;

/**
 * Base64 over the platform codec; the encoded text has no line breaks.
 */
public class Base64 {

	private Base64() {
	}

	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		try {
			// DEFAULT accepts line breaks in the input. Text that is not valid Base64 becomes the
			// checked exception below, with the input in its message.
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("not Base64: " + s, e);
		}
	}
}
