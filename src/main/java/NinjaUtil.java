/**
 * String helpers for the screens. replace scans left to right and does not scan the inserted text
 * again, so replacing "a" with "aa" in "aa" gives "aaaa"; a null text, or a null or empty from,
 * returns text as is. numberToString puts a '.' before each digit whose count of digits from there
 * to the end is a multiple of 3, and it gives "" for null.
 */
public final class NinjaUtil {
	/** Every occurrence of from in text replaced by to. */
	public static String replace(final String text, final String from, final String to) {
		if (text == null || from == null || from.length() == 0) {
			return text;
		}
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int i;
		while ((i = text.indexOf(from, start)) >= 0) {
			sb.append(text.substring(start, i)).append(to);
			start = i + from.length();
		}
		sb.append(text.substring(start));
		return sb.toString();
	}

	/** Digits grouped by thousands with '.': "1234567" gives "1.234.567", "-1000" gives "-1.000". */
	public static String numberToString(final String number) {
		if (number == null) {
			return "";
		}
		String sign = "";
		String digits = number;
		if (digits.startsWith("-")) {
			sign = "-";
			digits = digits.substring(1);
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				sb.append('.');
			}
			sb.append(digits.charAt(i));
		}
		return sign + sb.toString();
	}
}
