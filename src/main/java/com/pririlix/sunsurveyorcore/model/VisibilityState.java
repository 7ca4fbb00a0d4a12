/*
 * Visibility outcomes that computeRiseSet assigns and describe prints.
 */
package com.pririlix.sunsurveyorcore.model;

public enum VisibilityState {

    ALWAYS_BELOW,

    NONE,

    VISIBLE_DURING_TWILIGHT

}
