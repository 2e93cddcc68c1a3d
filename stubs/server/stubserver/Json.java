/*
 * Stand-in web server (test code): a tiny JSON reader and writer for the stand-in of the app's
 * web API, so that the server needs no JSON library on the test class path. Objects are
 * LinkedHashMap<String, Object>, arrays ArrayList<Object>, numbers Long or Double; members whose
 * value is null are not written.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance exists per parse call: s is the whole text and i the cursor that every reading
 * method moves past what it consumed; writing needs no instance and is all static.
 */
public final class Json {

    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses one JSON value; throws IllegalArgumentException on bad input. */
    public static Object parse(String text) {
        // Whitespace is allowed around the single value, but nothing else may follow it: for "1 2"
        // the number stops at index 1, skip moves to 2, and the call fails with trailing
        // characters at 2.
        Json p = new Json(text);
        p.skip();
        Object v = p.value();
        p.skip();
        if (p.i != text.length()) {
            throw p.error("trailing characters");
        }
        return v;
    }

    /** A new, ordered JSON object from key, value pairs. */
    public static Map<String, Object> obj(Object... kv) {
        // Elements alternate key, value; an odd last element is dropped and a non-String key
        // throws ClassCastException. A repeated key keeps its first position with the last value,
        // so obj("a", 1, "b", 2, "a", 3) gives {"a":3,"b":2}.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k + 1 < kv.length; k += 2) {
            m.put((String) kv[k], kv[k + 1]);
        }
        return m;
    }

    public static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    /**
     * Double and Float are tested before Number, so NaN and the infinities, which JSON cannot
     * express, come out as null; Long, Integer and Boolean use their toString, and any other
     * object is written as its quoted toString.
     */
    static void write(Object v, StringBuilder sb) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            quote((String) v, sb);
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append("null");
            } else {
                sb.append(d);
            }
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // A null member is left out: the app reads a missing key as "none".
                if (e.getValue() == null) {
                    continue;
                }
                // first turns false only after a member is written, so skipped null members never
                // leave a leading comma.
                if (!first) {
                    sb.append(',');
                }
                first = false;
                quote(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            // Unlike map members, null list elements are kept and written as null, so indexes are
            // preserved.
            for (Object o : (List<?>) v) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(o, sb);
            }
            sb.append(']');
        } else {
            quote(v.toString(), sb);
        }
    }

    static void quote(String str, StringBuilder sb) {
        sb.append('"');
        for (int k = 0; k < str.length(); k++) {
            char c = str.charAt(k);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    // Reading

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + i);
    }

    private void skip() {
        // Character.isWhitespace accepts more than JSON's space, tab, CR and LF, so this reader is
        // looser than the standard there.
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
    }

    private Object value() {
        // The first character picks the kind; the literals match by prefix only, so "nullx" reads
        // null and leaves "x" for the caller to reject. Anything unrecognised falls to number,
        // which throws when no number character is there.
        if (i >= s.length()) {
            throw error("unexpected end");
        }
        char c = s.charAt(i);
        if (c == '{') {
            return object();
        } else if (c == '[') {
            return array();
        } else if (c == '"') {
            return string();
        } else if (s.startsWith("true", i)) {
            i += 4;
            return Boolean.TRUE;
        } else if (s.startsWith("false", i)) {
            i += 5;
            return Boolean.FALSE;
        } else if (s.startsWith("null", i)) {
            i += 4;
            return null;
        }
        return number();
    }

    private Map<String, Object> object() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Skips the opening brace; an empty object returns at once, otherwise each member needs a
        // quoted key, a colon and a value, then a comma or the closing brace. A trailing comma, as
        // in {"a":1,}, fails with expected a key; a repeated key keeps its last value.
        i++;
        skip();
        if (i < s.length() && s.charAt(i) == '}') {
            i++;
            return m;
        }
        while (true) {
            skip();
            if (i >= s.length() || s.charAt(i) != '"') {
                throw error("expected a key");
            }
            String key = string();
            skip();
            expect(':');
            skip();
            m.put(key, value());
            skip();
            if (i < s.length() && s.charAt(i) == ',') {
                i++;
            } else {
                expect('}');
                return m;
            }
        }
    }

    private List<Object> array() {
        List<Object> list = new ArrayList<>();
        // A trailing comma, as in [1,], sends the ']' to value and on to number, which fails with
        // unexpected character.
        i++;
        skip();
        if (i < s.length() && s.charAt(i) == ']') {
            i++;
            return list;
        }
        while (true) {
            skip();
            list.add(value());
            skip();
            if (i < s.length() && s.charAt(i) == ',') {
                i++;
            } else {
                expect(']');
                return list;
            }
        }
    }

    private void expect(char c) {
        if (i >= s.length() || s.charAt(i) != c) {
            throw error("expected '" + c + "'");
        }
        i++;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        // Skips the opening quote; raw control characters inside the string are accepted as they
        // stand.
        i++;
        while (true) {
            if (i >= s.length()) {
                throw error("unterminated string");
            }
            char c = s.charAt(i++);
            if (c == '"') {
                return sb.toString();
            } else if (c == '\\') {
                if (i >= s.length()) {
                    throw error("bad escape");
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'u':
                        if (i + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        // Exactly four hex digits are read; non-hex digits make Integer.parseInt
                        // throw NumberFormatException, a subclass of IllegalArgumentException, so
                        // parse's promise holds. A surrogate pair arrives as two such escapes and
                        // is rebuilt by appending both chars.
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default:
                        // An escaped quote, backslash or slash, and any unknown escape letter,
                        // yields that character itself.
                        sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * Takes the longest run of digits, signs, dots and exponent letters and lets the Java parsers
     * judge it: "12" gives Long 12, "1.5e3" Double 1500.0, while "1-2" or a value beyond the long
     * range throws NumberFormatException, an IllegalArgumentException.
     */
    private Number number() {
        int start = i;
        boolean real = false;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '.' || c == 'e' || c == 'E') {
                real = true;
            } else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
                break;
            }
            i++;
        }
        if (start == i) {
            throw error("unexpected character");
        }
        String n = s.substring(start, i);
        return real ? (Number) Double.valueOf(n) : (Number) Long.valueOf(n);
    }
}
