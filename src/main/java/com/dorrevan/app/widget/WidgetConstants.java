/*
 * Declares a final class for widget constants that currently has no members.
 */
package com.dorrevan.app.widget;

public final class WidgetConstants
{
}
