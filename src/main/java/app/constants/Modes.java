/*
 * Holds three integer mode constants, 0 to 2, restricted to the library group. The private
 * constructor blocks instantiation, so the class only acts as a namespace for them.
 */
package app.constants;

import androidx.annotation.RestrictTo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class Modes {
    public static final int MODE_DEFAULT = 0;

    public static final int MODE_ALTERNATE = 1;

    public static final int MODE_EXTENDED = 2;

    private Modes() { }

    /** Source-only marker for the mode values above. */
    @Retention(RetentionPolicy.SOURCE)
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public @interface LibraryGroupRestricted {}
}
