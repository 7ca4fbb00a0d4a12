package com.dorrevan.app.widget.drawing;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import logging.Logger;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class WidgetTitleFormatter
{
   /**
    * DecimalFormat is not thread-safe, and this instance is shared by every caller of
    * formatCoordinate.
    */
   private static DecimalFormat coordinateFormat = new DecimalFormat("###.###");

   /**
    * Translate the given text to a new string with only the first two words.
    */
   private static String keepLeadingWords(String text)
   {
      if (text == null)
         return "";

      StringBuilder sb = new StringBuilder();

      StringTokenizer st = new StringTokenizer(text);
      int i = 0;
      while(st.hasMoreTokens() && (i < 2))
      {
         sb.append(st.nextToken());
         // A space follows only the first word, so a single-word line yields "word " with a
         // trailing space and two words yield "word1 word2" with none.
         if (i == 0)
            sb.append(' ');

         ++i;
      }
      return sb.toString();
   }

   /*
    * Format with at most three decimal places.
    */
   public static String formatCoordinate(double coordinate)
   {
      return coordinateFormat.format(coordinate);
   }

   private static String formatTitle(Location location, Address address)
   {
      // If we have an address, then use its locality.  Otherwise use the
      // first two words of the second to last line, or of the only line.
      // Without an address, we just use the raw coordinates.
      //
      if (address != null) {
         if (address.getLocality() != null) {
            final String title = address.getLocality();
            Logger.log("WidgetIntentService.formatWidgetTitle(): address locality used: " + title);
            return title;
         }
         if (address.getMaxAddressLineIndex() > 0) {
            // getMaxAddressLineIndex() is the last line's index, so subtracting one picks the
            // second to last line; this branch only runs when that index is at least 1.
            final String title = keepLeadingWords(address.getAddressLine(address.getMaxAddressLineIndex()-1));
            Logger.log("WidgetIntentService.formatWidgetTitle(): address second to last line used: " + title);
            return title;
         } else {
            // Reached when the index is 0 (one line) or -1 (no lines); with -1 the raw
            // coordinates are used instead.
            if (address.getMaxAddressLineIndex() < 0)
               return formatCoordinate(location.getLatitude()) + ", " + formatCoordinate(location.getLongitude());
            final String title = keepLeadingWords(address.getAddressLine(address.getMaxAddressLineIndex()));
            Logger.log("WidgetIntentService.formatWidgetTitle(): address only has one line: " + title);
            return title;
         }
      } else {
         // Example: latitude 37.77493 becomes "37.775" and a whole number like 10.0 becomes "10",
         // since '#' drops trailing zeros.
         return formatCoordinate(location.getLatitude()) + ", " + formatCoordinate(location.getLongitude());
      }
   }

   /**
    * Resolves a title for the given location, trying the geocoder a second time on failure.
    */
   public static String getLocationTitle(Context context, Location location)
   {
      List<Address> listAddresses = null;
      try {
         Locale locale = Locale.getDefault();
         Geocoder geo = new Geocoder(context, locale);
         listAddresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
      } catch (Exception e) {
         Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): geocode exception: " + e.getMessage());
         // The retry builds a fresh Geocoder with the same locale and arguments; if it also
         // throws, listAddresses stays null.
         try {
            Locale locale = Locale.getDefault();
            Geocoder geo = new Geocoder(context, locale);
            listAddresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
         } catch (Exception e2) {
            Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): geocode exception (take 2, giving up...): " + e2.getMessage());
         }
      }

      // An empty list is treated the same as a failed lookup, so the title falls back to raw
      // coordinates.
      if ((listAddresses != null) && (listAddresses.size()>0))
         return formatTitle(location, listAddresses.get(0));
      else
         return formatTitle(location, null);
   }
}
