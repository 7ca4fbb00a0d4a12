package com.dorrevan.app.module.ephemeris.photoopportunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity.OpportunityType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PhotoOpportunityListManagerTest {

    private static final TimeZone LONDON = TimeZone.getTimeZone("Europe/London");

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // the filter is process-wide: give the next test the default selection back
        PhotoOpportunityFilter.getInstance().setSelectedFlags(new boolean[]{true, true, true, true, true}, RuntimeEnvironment.getApplication());
    }

    /** The month's list for London, November 2024 (two full-moon sunrises: 99.6 % and 96.9 % lit); only the requested month is computed, not its neighbours. */
    private static List<PhotoOpportunity> monthList(Set<OpportunityType> types, Map<OpportunityType, PhotoOpportunityConfig> configs) {
        final List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        PhotoOpportunityListManager manager = PhotoOpportunityListManager.getInstance();
        manager.setConfigVersion(System.nanoTime());
        Calendar calendar = Calendar.getInstance(LONDON);
        calendar.clear();
        calendar.set(2024, Calendar.NOVEMBER, 15, 12, 0);
        final List<PhotoOpportunity> result = new ArrayList<>();
        manager.requestMonthList(new PhotoOpportunityListManager.OpportunityRequest(51.5074, -0.1278, calendar.getTimeInMillis(), LONDON),
                new PhotoOpportunityListManager.ResultCallback() {
                    @Override
                    public void onStarted() {
                    }

                    @Override
                    public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache) {
                        result.addAll(opportunities);
                    }
                }, types, configs);
        queued.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void monthListHoldsOnlyTimesThatMeetTheSavedLimits() {
        Context context = RuntimeEnvironment.getApplication();
        Set<OpportunityType> sunrise = EnumSet.of(OpportunityType.FULL_MOON_AT_SUNRISE);
        PhotoOpportunityConfig config = PhotoOpportunityConfig.getConfigMap(context).get(OpportunityType.FULL_MOON_AT_SUNRISE);
        assertEquals(96, config.getIlluminationMin());
        List<PhotoOpportunity> atDefault = monthList(sunrise, PhotoOpportunityConfig.getConfigMap(context));
        config.setIlluminationMin(98);
        assertTrue(PhotoOpportunityConfig.saveOpportunityConfig(context, config));

        List<PhotoOpportunity> list = monthList(sunrise, PhotoOpportunityConfig.getConfigMap(context));

        assertFalse(list.isEmpty());
        // a day allowed at 96 % drops out at 98 %
        assertTrue(list.size() < atDefault.size());
        double last = 0;
        for (PhotoOpportunity opportunity : list) {
            double start = opportunity.getTimeRange().getStart();
            assertTrue(start >= last);
            last = start;
            assertTrue(MoonUtil.getIlluminatedFraction(start) >= 0.98);
            assertTrue(atDefault.contains(opportunity));
        }
    }

    @Test
    public void fewerSelectedTypesNarrowTheList() {
        Context context = RuntimeEnvironment.getApplication();
        Map<OpportunityType, PhotoOpportunityConfig> configs = PhotoOpportunityConfig.getConfigMap(context);
        PhotoOpportunityFilter filter = PhotoOpportunityFilter.getInstance();
        filter.setSelectedFlags(new boolean[]{true, true}, context);
        List<PhotoOpportunity> all = monthList(EnumSet.copyOf(filter.getSelectedOpportunityTypes(context)), configs);
        // the user unticks "full moon at sunrise"
        filter.setSelected(filter.indexOf(OpportunityType.FULL_MOON_AT_SUNRISE), false, context);
        List<PhotoOpportunity> sunsetOnly = monthList(EnumSet.copyOf(filter.getSelectedOpportunityTypes(context)), configs);

        assertFalse(sunsetOnly.isEmpty());
        assertTrue(sunsetOnly.size() < all.size());
        for (PhotoOpportunity opportunity : sunsetOnly) {
            assertEquals(OpportunityType.FULL_MOON_AT_SUNSET, opportunity.getOpportunityType());
            assertTrue(all.contains(opportunity));
        }
    }
}
