/* Stand-in for CityEngine's org.corebounce.util.TextUtilities (host API, not published): string and file name helpers. */
package org.corebounce.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class TextUtilities {
	private static final String GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** @return s with every character not in allowed replaced by replacement. */
	public static String filter(String s, String allowed, String replacement) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			if (allowed.indexOf(c) >= 0)
				b.append(c);
			else
				b.append(replacement);
		return b.toString();
	}

	/** @return s with every character not in allowed removed. */
	public static String filter(String s, String allowed) {
		return filter(s, allowed, "");
	}

	/** Like {@link #filter(String, String, String)} with "_", and a leading "_" if the result starts with a digit. */
	public static String filterFirstNotNumber(String s, String allowed) {
		String r = filter(s, allowed, "_");
		return !r.isEmpty() && Character.isDigit(r.charAt(0)) ? "_" + r : r;
	}

	/** Appends 1, 2, ... to repeated names; the first occurrence keeps its name. */
	public static String[] makeUniqueByNumber(String[] names, boolean ignoreCase) {
		String[] result = new String[names.length];
		Set<String> used = new HashSet<>();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			for (int n = 1; !used.add(ignoreCase ? name.toLowerCase(Locale.ROOT) : name); n++)
				name = names[i] + n;
			result[i] = name;
		}
		return result;
	}

	public static String toForwardSlashString(File file) {
		return file.getPath().replace('\\', '/');
	}

	/** @return the bytes of hex digit pairs, which may be separated by white space */
	public static byte[] fromHexString(String hex) {
		hex = hex.replaceAll("\\s", "");
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return result;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes)
			b.append(String.format("%02x", x & 0xff));
		return b.toString();
	}

	public static String toString(Object o) {
		return String.valueOf(o);
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	public static String stripFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String getFileNameWithoutExtension(String path) {
		return stripFileExtension(getFileName(path));
	}

	public static String getFileNameWithoutExtension(File file) {
		return stripFileExtension(file.getName());
	}

	/** @return whether the name ends with one of the extensions (given with their dot), ignoring case. */
	public static boolean hasFileExtension(String name, String[] extensions) {
		for (String ext : extensions)
			if (name.toLowerCase(Locale.ROOT).endsWith(ext.toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}

	public static boolean hasFileExtension(File file, String[] extensions) {
		return hasFileExtension(file.getName(), extensions);
	}

	public static String toGMTString(Date date) {
		return gmt().format(date);
	}

	public static Date fromGMTString(String s) throws ParseException {
		return gmt().parse(s);
	}

	private static SimpleDateFormat gmt() {
		SimpleDateFormat f = new SimpleDateFormat(GMT_FORMAT, Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}
}
