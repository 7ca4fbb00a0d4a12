/*
 * Lists four camera feature kinds in declaration order. getEntries gives Kotlin-style callers an
 * EnumEntries view that is built once from values() at class initialization and then shared by
 * every call.
 */
package app.camera.config;

import androidx.annotation.RestrictTo;

import androidx.annotation.NonNull;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Class representing a camera feature
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public enum CameraFeature {
    DYNAMIC_RANGE,
    FPS_RANGE,
    VIDEO_STABILIZATION,
    IMAGE_FORMAT;

    @NonNull
    public static EnumEntries<CameraFeature> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
