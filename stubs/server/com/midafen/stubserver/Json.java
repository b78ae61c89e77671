/*
 * Reads JSON text with one cursor, mPos, that every reader method advances; readValue picks a
 * branch from the next character and recurses for object members and array items. parse fails with
 * an IllegalArgumentException, giving the cursor position, unless the whole text is used up. write
 * builds the text back by recursing over maps, lists, strings and other values.
 */
package com.midafen.stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Minimal JSON for the stub server: objects become Map<String,Object>,
 * arrays List<Object>, numbers Long or Double.
 */
final class Json {
	private final String mText;
	private int mPos;

	private Json(String text) {
		mText = text;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		p.skipSpace();
		Object value = p.readValue();
		p.skipSpace();
		if (p.mPos != text.length()) {
			throw p.error("trailing text");
		}
		return value;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("Bad JSON (" + what + ") at " + mPos);
	}

	private void skipSpace() {
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
			mPos++;
		}
	}

	private char next() {
		if (mPos >= mText.length()) {
			throw error("unexpected end");
		}
		return mText.charAt(mPos++);
	}

	private void expect(String word) {
		if (!mText.startsWith(word, mPos)) {
			throw error("expected " + word);
		}
		mPos += word.length();
	}

	private Object readValue() {
		if (mPos >= mText.length()) {
			throw error("unexpected end");
		}
		char c = mText.charAt(mPos);
		if (c == '{') {
			mPos++;
			Map<String, Object> obj = new LinkedHashMap<String, Object>();
			skipSpace();
			if (mText.charAt(mPos) == '}') {
				mPos++;
				return obj;
			}
			while (true) {
				skipSpace();
				if (next() != '"') {
					throw error("expected key");
				}
				String key = readString();
				skipSpace();
				if (next() != ':') {
					throw error("expected ':'");
				}
				skipSpace();
				obj.put(key, readValue());
				skipSpace();
				char d = next();
				if (d == '}') {
					return obj;
				} else if (d != ',') {
					throw error("expected ',' or '}'");
				}
			}
		} else if (c == '[') {
			mPos++;
			List<Object> arr = new ArrayList<Object>();
			skipSpace();
			if (mText.charAt(mPos) == ']') {
				mPos++;
				return arr;
			}
			while (true) {
				skipSpace();
				arr.add(readValue());
				skipSpace();
				char d = next();
				if (d == ']') {
					return arr;
				} else if (d != ',') {
					throw error("expected ',' or ']'");
				}
			}
		} else if (c == '"') {
			mPos++;
			return readString();
		} else if (c == 't') {
			expect("true");
			return Boolean.TRUE;
		} else if (c == 'f') {
			expect("false");
			return Boolean.FALSE;
		} else if (c == 'n') {
			expect("null");
			return null;
		} else {
			int start = mPos;
			// Any run of these characters counts as a number and goes to Long.valueOf or
			// Double.valueOf, so "+5" and "07" come through as 5 and 7, and ".5" as 0.5, although
			// standard JSON rejects all three.
			while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
				mPos++;
			}
			String num = mText.substring(start, mPos);
			if (num.length() == 0) {
				throw error("unexpected character");
			}
			if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
				return Double.valueOf(num);
			}
			return Long.valueOf(num);
		}
	}

	// After the opening quote
	private String readString() {
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = next();
			if (c == '"') {
				return sb.toString();
			} else if (c == '\\') {
				char e = next();
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
						mPos += 4;
						break;
					// An unknown escape letter is kept as that letter, so "\x" gives "x" where
					// standard JSON rejects it.
					default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
	}

	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(sb, value);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object value) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			sb.append('"');
			String s = (String) value;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = it.next();
				write(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				write(sb, list.get(i));
			}
			sb.append(']');
		} else {
			// Numbers and booleans
			sb.append(value.toString());
		}
	}
}
