/*
 * Three static methods that take no input and each return the empty string.
 */
package app.placeholders;

public class Placeholders {

    public static final String emptyStringA() {
        return "";
    }

    public static final String emptyStringB() {
        return "";
    }

    public static final String emptyStringC() {
        return "";
    }
}
