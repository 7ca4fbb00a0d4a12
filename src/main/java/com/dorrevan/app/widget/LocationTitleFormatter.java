package com.dorrevan.app.widget;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import logging.Logger;

/**
 * Holds no per-call state; the shared DecimalFormat is not thread-safe, so concurrent
 * formatCoordinate calls can interfere.
 */
public class LocationTitleFormatter {
    /**
     * Rounds to at most three decimals and drops trailing zeros, e.g. 37.77493 -> "37.775", 12.5
     * -> "12.5".
     */
    private static DecimalFormat coordinateFormat = new DecimalFormat("###.###");

    /**
     * Return first two tokens of a string, tokenized on whitespace.
     *
     * @param original: string to operate on
     * @return: first two whitespace delimited substrings, separated by one space
     *
     * Used for building location names from Geocoder address lines.
     */
    private static String firstTwoTokens(String original) {
        if (original == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        StringTokenizer tokens = new StringTokenizer(original);
        // Stops after two tokens even if more remain; a one-token input yields that token plus a
        // trailing space, e.g. "Paris" -> "Paris ".
        for (int tokenNum = 0; tokens.hasMoreTokens() && tokenNum < 2; tokenNum += 1) {
            result.append(tokens.nextToken());
            // The separator follows only the first token, so "Main St North" gives "Main St" with
            // no trailing space.
            if (tokenNum == 0) {
                result.append(' ');
            }
        }

        return result.toString();
    }

    public static String formatCoordinate(double value) {
        return coordinateFormat.format(value);
    }

    /**
     * Formats a title suitable for use in the widget/config title.  If address
     * is null, the raw coordinates are used instead.
     *
     * @param location location to titleize.  must not be null.  location is passed to allow
     *                 synthesizing a title even if address is null.
     * @param address address to retrieve information from.  can be null.
     * @return the locality, a shortened address line, or the formatted coordinates
     */
    private static String formatWidgetTitle(Location location, Address address) {
        if (address != null && (address.getLocality() != null || address.getMaxAddressLineIndex() >= 0)) {
            if (address.getLocality() != null) {
                String locality = address.getLocality();
                Logger.log("WidgetIntentService.formatWidgetTitle(): address locality used: " + locality);
                return locality;
            } else if (address.getMaxAddressLineIndex() > 0) {
                // No locality: fall back to the first two tokens of the second to last
                // address line.
                String localeDependentResult = firstTwoTokens(address.getAddressLine(address.getMaxAddressLineIndex() - 1));
                Logger.log("WidgetIntentService.formatWidgetTitle(): address second to last line used: " + localeDependentResult);
                return localeDependentResult;
            } else {
                // Only one address line is available; use its first two tokens.
                String localeDependentResult = firstTwoTokens(address.getAddressLine(address.getMaxAddressLineIndex()));
                Logger.log("WidgetIntentService.formatWidgetTitle(): address only has one line: " + localeDependentResult);
                return localeDependentResult;
            }
        } else {
            // With no address the title is the rounded coordinates, e.g. "37.775, -122.419".
            return formatCoordinate(location.getLatitude()) + ", " + formatCoordinate(location.getLongitude());
        }
    }

    /**
     * Returns a title even when geocoding fails; both failures fall through to the coordinate
     * title.
     */
    public static String resolveLocationTitle(Context c, Location l) {
        List<Address> addresses = null;
        try {
            Geocoder geocoder = new Geocoder(c, Locale.getDefault());
            // Asks for at most one result, so only the first address is ever considered.
            addresses = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
        } catch (Exception e) {
            Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): geocode exception: " + e.getMessage());
            // A single retry with a fresh Geocoder; a second failure leaves addresses null.
            try {
                Geocoder geocoder = new Geocoder(c, Locale.getDefault());
                addresses = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
            } catch (Exception e2) {
                Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): geocode exception (take 2, giving up...): " + e2.getMessage());
            }
        }

        Address bestAddress = null;
        // An empty result list is treated like a failed lookup.
        if (addresses != null && addresses.size() > 0) {
            bestAddress = addresses.get(0);
        }

        return formatWidgetTitle(l, bestAddress);
    }
}
