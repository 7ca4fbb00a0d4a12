package app.markers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.DslMarker;

/**
 * Inserting annotated into the scope of the builder helps with "nested calls":
 * <p>
 * If there is a calculation done on a field of the receiver
 * and a nested block that has it's own receiver,
 * this annotation helps prevent to use the
 * outer receiver field without explicitly labeling it.
 */
@DslMarker
@Retention(RetentionPolicy.RUNTIME)
public @interface DslScope {
}
