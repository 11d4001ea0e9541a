package utility.text;

import java.nio.charset.StandardCharsets;

public class Base64 {
	/** The Base64 form of the text's UTF-8 bytes, on one line, as HTTP Basic auth wants it. */
	public static String encode(String text) {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
