/*
 * Declares a final class with no members, which no other class can extend.
 */
package com.dorrevan.app.util;

public final class EmptyUtilHolder {
}
