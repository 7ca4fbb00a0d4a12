/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorrevan.app.widget;

public final class WidgetReserved {
}
