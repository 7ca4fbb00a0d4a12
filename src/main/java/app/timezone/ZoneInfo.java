/*
 * Plain holder for one time zone entry, with country, display name, raw offset, id and a
 * coordinate pair, filled through setters. parseCoordinates turns a compact
 * sign-degrees-minutes(-seconds) string into decimal degrees.
 */
package app.timezone;

public class ZoneInfo {

    private String countryCode;
    private String countryName;
    private String displayName;
    /**
     * Decimal degrees written only by parseCoordinates. They are kept as float, so roughly seven
     * significant digits survive.
     */
    private float latitude;
    private float longitude;
    private int rawOffset;
    private String timeZoneId;

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getRawOffset() {
        return rawOffset;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setCountryCode(String code) {
        countryCode = code;
    }

    public void setCountryName(String name) {
        countryName = name;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    /**
     * Parses a geo coordinate string. The accepted format for latitude is:
     * ±DDMM or ±DDMMSS. The accepted format for longitude is ±DDDMM or ±DDDMMSS
     */
    public void parseCoordinates(String coord) {
        // ±DDMM±DDDMM
        if (coord.length() == 11) {
            // Only an exact '+' counts as positive, so any other sign character makes the value
            // negative. The longitude sign follows the five latitude characters at index 5.
            // Strings of any other length leave both coordinates unchanged.
            boolean latPositive = coord.charAt(0) == '+';
            boolean lonPositive = coord.charAt(5) == '+';
            // Degrees and minutes/60 are each rounded to six decimals, then summed. For example,
            // +4043-07400 gives latitude 40 + 0.716667 = 40.716667 and longitude -(74 + 0) =
            // -74.0.
            latitude = ((latPositive ? 1 : -1)
                    * (Math.round(Float.valueOf(coord.substring(1, 3)) * 1_000_000) / 1_000_000f
                    + Math.round(
                            Float.valueOf(coord.substring(3, 5)) / 60f * 1_000_000)
                    / 1_000_000f));
            longitude = ((lonPositive ? 1 : -1)
                    * (Math.round(Float.valueOf(coord.substring(6, 9))
                    * 1_000_000) / 1_000_000f
                    + Math.round(Float.valueOf(coord.substring(9, 11)) / 60f
                    * 1_000_000) / 1_000_000f));
        } else if (coord.length() == 15) {
            // ±DDMMSS±DDDMMSS
            boolean latPositive = coord.charAt(0) == '+';
            // With seconds, the latitude takes seven characters, so the longitude sign moves to
            // index 7.
            boolean lonPositive = coord.charAt(7) == '+';
            // Seconds add /3600 as a third rounded term. For example, +404251-0740023 gives 40 +
            // 0.7 + 0.014167 = 40.714167 and -(74 + 0 + 0.006389) = -74.006389. A field that is
            // not a number makes Float.valueOf throw NumberFormatException.
            latitude = ((latPositive ? 1 : -1)
                    * (Math.round(Float.valueOf(coord.substring(1, 3)) * 1_000_000) / 1_000_000f
                    + Math.round(
                            Float.valueOf(coord.substring(3, 5)) / 60f * 1_000_000)
                    / 1_000_000f
                    + Math.round(
                            Float.valueOf(coord.substring(5, 7))
                                    / 3600f * 1_000_000) / 1_000_000f));

            longitude = ((lonPositive ? 1 : -1)
                    * (Math.round(Float.valueOf(coord.substring(8, 11))
                    * 1_000_000) / 1_000_000f
                    + Math.round(Float.valueOf(coord.substring(11, 13))
                    / 60f * 1_000_000) / 1_000_000f
                    + Math.round(Float.valueOf(coord.substring(13, 15))
                    / 3600f * 1_000_000) / 1_000_000f));
       }
    }

    public void setRawOffset(int offset) {
        rawOffset = offset;
    }

    public void setTimeZoneId(String id) {
        timeZoneId = id;
    }
}
