package org.brilalio.probe;

/**
 * Scrubs the literals of an SQL statement, so that no value of the application reaches the
 * rawdata: "select * from t where a = 'x' and b = 12" gives "select * from t where a = ? and b = ?".
 */
public class Anonymizer {

    /**
     * A null query gives null. A doubled quote inside a string stays in that one literal, so
     * 'it''s' gives a single ?.
     */
    public String anonymiseSql(String sql) {
        if (null == sql) {
            return null;
        }
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'') {
                // a quoted string, where a doubled quote stands for one quote character
                i++;
                while (i < sql.length()) {
                    if (sql.charAt(i) == '\'') {
                        if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    i++;
                }
                // Steps past the closing quote; with no closing quote, the rest of the query
                // becomes one ?.
                i++;
                out.append('?');
            } else if (Character.isDigit(c) && (i == 0 || !isWordChar(sql.charAt(i - 1)))) {
                // a number that is not part of a name such as t1
                while (i < sql.length() && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                out.append('?');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /**
     * The dot counts as a word character, so a digit right after a dot is kept, as in t.1.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
}
