/*
 * Holds the map's points as objects and lists that are created once and filled in place. One
 * overlay computes into them and the other reads the same objects to draw, so no copies pass
 * between them. Every accessor returns the live field, so a change made under either name is seen
 * under the other. The solstice and equinox rise and set points and the Milky Way centre pair can
 * be reached only through the first group. The ready flag and the moon values are written by the
 * first group's setters and read by the second group's getters.
 */
package mapoverlay;

import com.dorrevan.astronomy.MoonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's points for one computed day, filled by CelestialOverlay and drawn by
 * MapEventTextOverlay: compass points; sun and moon rise, set and current points; twilight;
 * solstice and equinox lines and paths; Milky Way points; moon phase data. The two callers know
 * each point under their own name, so each has two accessors.
 */
public class OverlayPoints {

    /**
     * Created once and never replaced, so a caller can keep a reference across recomputations;
     * only the contents change.
     */
    private final CelestialPoint north = new CelestialPoint(), south = new CelestialPoint(),
            east = new CelestialPoint(), west = new CelestialPoint();
    private final CelestialPoint dawn = new CelestialPoint(), dusk = new CelestialPoint();
    private final CelestialPoint sunrise = new CelestialPoint(), sunset = new CelestialPoint();
    private final CelestialPoint moonrise = new CelestialPoint(), moonset = new CelestialPoint();
    private final CelestialPoint sunriseJune = new CelestialPoint(), sunsetJune = new CelestialPoint();
    private final CelestialPoint sunriseDecember = new CelestialPoint(), sunsetDecember = new CelestialPoint();
    private final CelestialPoint sunriseMarch = new CelestialPoint(), sunsetMarch = new CelestialPoint();
    /** Current sun: at the compass circle, its anti-sun point, and its icon pulled in by altitude. */
    private final CelestialPoint sun = new CelestialPoint(), sunNadir = new CelestialPoint(), sunIcon = new CelestialPoint();
    private final CelestialPoint moon = new CelestialPoint(), moonIcon = new CelestialPoint();
    private final CelestialPoint milkyWayCenter = new CelestialPoint(), milkyWayCenterIcon = new CelestialPoint();

    /**
     * Final lists handed out directly; a caller refills one by clearing and adding to the returned
     * instance, and readers see the same list.
     */
    private final List<CelestialPoint> sunPath = new ArrayList<>(), moonPath = new ArrayList<>();
    private final List<CelestialPoint> juneSolstice = new ArrayList<>(), decemberSolstice = new ArrayList<>();
    private final List<CelestialPoint> marchEquinox = new ArrayList<>(), septemberEquinox = new ArrayList<>();
    private final List<CelestialPoint> milkyWay = new ArrayList<>();

    /**
     * False until set; readers can check it before drawing points that may not be filled yet.
     */
    private boolean ready;
    /**
     * Stored by setMoonVisibleTonight and returned by isMilkyWayVisible.
     */
    private boolean milkyWayVisible;
    /** Bright-limb angle, illuminated fraction and waxing/waning of the current moon. */
    private float moonRotation;
    private float moonIllumination;
    /**
     * Stays Waxing until setMoonWaxWaneState changes it.
     */
    private MoonUtil.WaxWaneState moonPhase = MoonUtil.WaxWaneState.Waxing;

    // -- CelestialOverlay's names -- //
    public CelestialPoint compassNorth() { return north; }
    /**
     * A name in this group and one in the next refer to the same point only when both return the
     * same field, so trace a point by the field a method returns.
     */
    public CelestialPoint compassSouth() { return south; }
    public CelestialPoint compassEast() { return east; }
    public CelestialPoint compassWest() { return west; }
    public CelestialPoint dawnHorizon() { return dawn; }
    public CelestialPoint duskCivil() { return dusk; }
    public CelestialPoint sunriseCivil() { return sunrise; }
    public CelestialPoint sunsetHorizon() { return sunset; }
    public CelestialPoint moonriseHorizon() { return moonrise; }
    public CelestialPoint moonsetHorizon() { return moonset; }
    public CelestialPoint sunriseSolsticeJune() { return sunriseJune; }
    public CelestialPoint sunsetSolsticeJune() { return sunsetJune; }
    public CelestialPoint sunriseHorizon() { return sunriseDecember; }
    public CelestialPoint sunsetCivil() { return sunsetDecember; }
    public CelestialPoint sunriseEquinoxMarch() { return sunriseMarch; }
    public CelestialPoint sunsetEquinoxMarch() { return sunsetMarch; }
    public CelestialPoint currentSunPosition() { return sun; }
    public CelestialPoint antiSunPosition() { return sunNadir; }
    public CelestialPoint sunriseLimb() { return sunIcon; }
    public CelestialPoint currentMoonHorizon() { return moon; }
    public CelestialPoint currentMoonLimb() { return moonIcon; }
    public CelestialPoint currentSunHorizon() { return milkyWayCenter; }
    public CelestialPoint currentSunLimb() { return milkyWayCenterIcon; }
    public List<CelestialPoint> sunTwilightPoints() { return sunPath; }
    public List<CelestialPoint> moonTwilightPoints() { return moonPath; }
    public List<CelestialPoint> sunEventPoints() { return juneSolstice; }
    public List<CelestialPoint> sunEventPointsLower() { return decemberSolstice; }
    public List<CelestialPoint> dawnTwilightPoints() { return marchEquinox; }
    public List<CelestialPoint> duskTwilightPoints() { return septemberEquinox; }
    public List<CelestialPoint> milkyWayPoints() { return milkyWay; }
    /**
     * Each setter here only stores its value; nothing is recomputed or redrawn.
     */
    public void setInitialized(boolean initialized) { ready = initialized; }
    public void setMoonVisibleTonight(boolean visible) { milkyWayVisible = visible; }
    /**
     * setMoonDistance, setMoonElevation and setMoonWaxWaneState store the values that
     * getMoonRotation, getMoonIllumination and getMoonPhase return.
     */
    public void setMoonDistance(float brightLimbAngle) { moonRotation = brightLimbAngle; }
    public void setMoonElevation(float illuminatedFraction) { moonIllumination = illuminatedFraction; }
    public void setMoonWaxWaneState(MoonUtil.WaxWaneState state) { moonPhase = state; }

    // -- MapEventTextOverlay's names -- //
    public CelestialPoint getNorthPoint() { return north; }
    public CelestialPoint getSouthPoint() { return south; }
    public CelestialPoint getEastPoint() { return east; }
    public CelestialPoint getWestPoint() { return west; }
    public CelestialPoint getDawnPoint() { return dawn; }
    public CelestialPoint getDuskPoint() { return dusk; }
    public CelestialPoint getSunrisePoint() { return sunrise; }
    public CelestialPoint getSunsetPoint() { return sunset; }
    public CelestialPoint getMoonrisePoint() { return moonrise; }
    public CelestialPoint getMoonsetPoint() { return moonset; }
    public CelestialPoint getSunPoint() { return sun; }
    public CelestialPoint getSunNadirPoint() { return sunNadir; }
    public CelestialPoint getSunIconPoint() { return sunIcon; }
    public CelestialPoint getMoonPoint() { return moon; }
    public CelestialPoint getMoonIconPoint() { return moonIcon; }
    /**
     * These are the same list instances returned by the first group's list accessors.
     */
    public List<CelestialPoint> getSunPathPoints() { return sunPath; }
    public List<CelestialPoint> getMoonPathPoints() { return moonPath; }
    public List<CelestialPoint> getJuneSolsticePoints() { return juneSolstice; }
    public List<CelestialPoint> getDecemberSolsticePoints() { return decemberSolstice; }
    public List<CelestialPoint> getMarchEquinoxPoints() { return marchEquinox; }
    public List<CelestialPoint> getSeptemberEquinoxPoints() { return septemberEquinox; }
    public List<CelestialPoint> getMilkyWayPoints() { return milkyWay; }
    /**
     * This group has no setters, so the flags and moon values can be changed only through the
     * first group, although the returned points and lists are still mutable.
     */
    public boolean isReady() { return ready; }
    public boolean isMilkyWayVisible() { return milkyWayVisible; }
    public float getMoonRotation() { return moonRotation; }
    public float getMoonIllumination() { return moonIllumination; }
    public MoonUtil.WaxWaneState getMoonPhase() { return moonPhase; }
}
