/*
 * Builds a RemoteViews by passing the raw map, unchanged, to the map-taking RemoteViews
 * constructor.
 */
package com.dorrevan.app.widget;

import android.widget.RemoteViews;

import java.util.Map;

/**
 * Wrapper for the RemoteViews map constructor.
 */
public final class RemoteViewsCreator
{
    public static RemoteViews create(Map rcvIntentBundle)
    {
        return new RemoteViews(rcvIntentBundle);
    }
}
