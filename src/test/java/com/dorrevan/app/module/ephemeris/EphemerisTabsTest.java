/*
 * Tests that the ephemeris fragments show what SunMoonDataModel computed for London at noon on 21
 * June 2024. The fragments cover the sun day tab, the sun and moon year lists, the moon phases,
 * the event list and the screen-orientation rule. setUp fills the shared model and builds a bare
 * FragmentActivity; show() attaches a fragment with commitNow and idles the main looper so its
 * views are filled. AsyncTasks run inline on the calling thread unless a test swaps the executor,
 * and tearDown restores it. Expected times come from the same model instance and are formatted in
 * London time with FormatUtil, so the checks compare text the way the screens show it.
 */
package com.dorrevan.app.module.ephemeris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Looper;
import android.text.format.Time;
import android.view.Surface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dorrevan.app.dialog.DialogHelperTest;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.lite.app.module.ephemeris.EphemerisTabFragment;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTabsTest {

    /**
     * Used for the model and for formatting; in June London is on summer time, UTC+1.
     */
    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");
    private FragmentActivity activity;
    private SunMoonDataModel model;

    /** London, 21 June 2024 at noon. */
    @Before
    public void setUp() {
        // Runs each AsyncTask at once on the calling thread, so background work ends before show()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Location location = new Location("test");
        location.setLatitude(51.5074);
        location.setLongitude(-0.1278);
        // Results are read back from this same shared instance in the tests.
        model = SunMoonDataModel.getSharedInstance();
        model.setTimeZone(LONDON);
        model.calculateFor(RuntimeEnvironment.getApplication(), location, localTime(2024, 6, 21, 12, 0));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Takes a 1-based month and converts it to Calendar's 0-based one; clear() zeroes seconds and
     * milliseconds. localTime(2024, 6, 21, 12, 0) is 11:00 UTC.
     */
    private static long localTime(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(LONDON);
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private View show(Fragment fragment) {
        // commitNow attaches at once; idling then runs posted work so the returned root view is
        // filled in.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getView();
    }

    private String formatTime(long millis) {
        // android.text.format.Time set to the London zone, so the instant is formatted in local
        // time.
        Time time = new Time(LONDON.getID());
        time.set(millis);
        return FormatUtil.formatTime(activity, time).toString();
    }

    /** The shown time is the model's, give or take the minute the two calculations may round to. */
    private void assertShowsTime(String what, long expected, String text) {
        // Accepts the expected minute or one either side: for 04:43 a text beginning 04:42, 04:43
        // or 04:44 passes.
        assertTrue(what + ": " + text, text.startsWith(formatTime(expected)) || text.startsWith(formatTime(expected - 60000))
                || text.startsWith(formatTime(expected + 60000)));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void sunTabShowsTheDaysEvents() {
        View root = show(SunEphemerisFragment.newInstance());
        DaySchedule sun = model.getResults().getSunCurrentDay();

        // Only the time before " (@ " is checked; the rest of the text is not.
        assertTrue(text(root, R.id.ephemeris_sun_rise).startsWith(
                formatTime(sun.getEventByType(CelestialEvent.EventType.Sunrise).getTimeMillis()) + " (@ "));
        assertEquals(formatTime(sun.getEventByType(CelestialEvent.EventType.DuskCivil).getTimeMillis()),
                text(root, R.id.ephemeris_sun_twi_dusk_c));
        // Daylight in London at the solstice lasts over sixteen hours, so the text starts with
        // "16".
        assertTrue(text(root, R.id.ephemeris_sun_day_length).startsWith("16"));
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhoneHeldSidewaysStaysInLandscapeWhenTheScreenOpens() {
        // With the landscape qualifier, the display is reported as turned 90°.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        show(EphemerisFragment.newInstance());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // the ephemeris screen that the drawer opens
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        show(EphemerisTabFragment.newInstance());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void sunYearListHoldsOneRowPerDayWithTheModelsTimes() {
        View root = show(EphemerisSunYearFragment.newInstance());
        ListView list = root.findViewById(R.id.ephemeris_sun_times_item_list);

        // 2024 is a leap year, hence 366 rows.
        assertEquals(366, list.getAdapter().getCount());
        // Row 172 is 21 June: 31+29+31+30+31 = 152 days precede June, plus 21 makes day 173, index
        // 172.
        View row = list.getAdapter().getView(172, null, list);
        DaySchedule sun = model.getResults().getSunCurrentDay();
        assertShowsTime("sunrise", sun.getEventByType(CelestialEvent.EventType.Sunrise).getTimeMillis(), text(row, R.id.ephemeris_item_2));
        assertShowsTime("sunset", sun.getEventByType(CelestialEvent.EventType.Sunset).getTimeMillis(), text(row, R.id.ephemeris_item_3));
        // the solstice falls on 20 June 2024 in London
        assertTrue(text(list.getAdapter().getView(171, null, list), R.id.ephemeris_item_1).contains(activity.getString(R.string.solstice)));
        // Row 171 (20 June) carries the solstice label, and 21 June does not.
        assertFalse(text(row, R.id.ephemeris_item_1).contains(activity.getString(R.string.solstice)));
    }

    @Test
    public void moonYearListHoldsOneRowPerDayWithTheModelsTimes() {
        View root = show(EphemerisMoonYearFragment.newInstance());
        ListView list = root.findViewById(R.id.ephemeris_moon_times_item_list);

        assertEquals(366, list.getAdapter().getCount());
        View row = list.getAdapter().getView(172, null, list);
        DaySchedule moon = model.getResults().getMoonCurrentDay();
        CelestialEvent rise = moon.getEventByType(CelestialEvent.EventType.Moonrise);
        CelestialEvent set = moon.getEventByType(CelestialEvent.EventType.Moonset);
        // The moon may not rise or set on a given day; a missing event is skipped rather than
        // compared.
        if (!rise.missing) {
            assertShowsTime("moonrise", rise.getTimeMillis(), text(row, R.id.ephemeris_item_2));
        }
        if (!set.missing) {
            assertShowsTime("moonset", set.getTimeMillis(), text(row, R.id.ephemeris_item_3));
        }
        // At least one of the two events must exist on that day.
        assertFalse(rise.missing && set.missing);
    }

    @Test
    public void moonYearTaskEndingAfterTheScreenIsLeftDoesNotCrash() {
        List<Runnable> pending = new ArrayList<>();
        // Queues tasks instead of running them, so the fragment can be removed first.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        Location paris = new Location("test");
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        // Recomputes the model for Paris at the same time before the fragment is shown.
        model.calculateFor(RuntimeEnvironment.getApplication(), paris, localTime(2024, 6, 21, 12, 0));
        Fragment fragment = EphemerisMoonYearFragment.newInstance();
        show(fragment);
        // The fragment is gone before any of its queued work runs.
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();

        // Showing the fragment must have queued at least one task.
        assertFalse(pending.isEmpty());
        for (Runnable task : pending) {
            task.run();
        }
        // Runs the tasks and their main-thread follow-ups after removal; the test passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moonPhasesListGivesTheNextPrincipalPhasesInOrder() {
        View root = show(MoonPhasesFragment.newInstance());
        ListView list = root.findViewById(R.id.ephemeris_moon_phase_list);

        // At least four rows, one of each principal phase.
        assertTrue(list.getAdapter().getCount() >= 4);
        long last = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            CelestialEvent phase = (CelestialEvent) list.getAdapter().getItem(i);
            // Times must rise strictly from row to row.
            assertTrue(phase.getTimeMillis() > last);
            last = phase.getTimeMillis();
            String name = text(list.getAdapter().getView(i, null, list), R.id.ephemeris_moon_phase_name);
            switch (phase.getOwner()) {
                case FullMoon:
                    // 22 June 2024, 01:08 UTC
                    assertTrue(name, name.equals(activity.getString(R.string.moon_phase_full_moon))
                            || name.equals(activity.getString(R.string.moon_phase_super_moon)));
                    break;
                case NewMoon:
                    assertEquals(activity.getString(R.string.moon_phase_new_moon), name);
                    break;
                case FirstQuarter:
                    assertEquals(activity.getString(R.string.moon_phase_first_quarter), name);
                    break;
                default:
                    // Any other phase must be a last quarter; its label is not checked.
                    assertEquals(CelestialEvent.EventType.LastQuarter, phase.getOwner());
            }
        }
        CelestialEvent first = (CelestialEvent) list.getAdapter().getItem(0);
        assertEquals(CelestialEvent.EventType.FullMoon, first.getOwner());
        // localTime(2024, 6, 22, 2, 8) is 01:08 UTC. Dividing by 600000 gives ten-minute buckets,
        // and a delta of 1 lets the first phase fall in the next bucket either way.
        assertEquals(Math.floorDiv(localTime(2024, 6, 22, 2, 8), 600000L), Math.floorDiv(first.getTimeMillis(), 600000L), 1);
    }

    @Test
    public void tapOnAListRowPublishesItsTime() {
        View root = show(EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.SUN));
        ListView list = root.findViewById(R.id.ephemeris_item_list);
        List<Long> ticks = new ArrayList<>();
        // Records the times published to TimeTickNotifier; the observer is removed in finally so
        // it does not stay on the singleton for later tests.
        TimeTickNotifier.TimeTickObserver observer = DialogHelperTest.recordTicks(ticks);
        try {
            assertTrue(list.getAdapter().getCount() > 2);
            CelestialEvent row = (CelestialEvent) list.getAdapter().getItem(2);
            // Passes no view and position 2, as a tap on the third row would.
            list.performItemClick(null, 2, 2);
            // The last published time is the tapped row's event time.
            assertEquals(row.getTimeMillis(), (long) ticks.get(ticks.size() - 1));
        } finally {
            TimeTickNotifier.getInstance().removeObserver(observer);
        }
    }
}
