package com.renbezo.util;

/**
 * String helpers.
 */
public class StringUtilities {

    /**
     * Upper-cases the first letter of each word and leaves the other letters as they are, e.g.
     * "pizza margherita" gives "Pizza Margherita". Null stays null.
     */
    public static String toInitialCaps(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        boolean startOfWord = true;
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                sb.append(c);
            } else if (startOfWord) {
                sb.append(Character.toTitleCase(c));
                startOfWord = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
