/*
 * Tests how a scroll fraction moves the time machine's time by the current span, and when the
 * delegate is told. Each test starts at START in UTC with a delegate that records every published
 * time in millis. The list is cleared again after setSpan, so only the scroll's publishes are
 * counted.
 */
package com.dorrevan.app.timemachine;

import static org.junit.Assert.assertEquals;

import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeMachineTest {

    private static final long START = 1718881200000L; // 2024-06-20 11:00 UTC, a whole minute

    private TimeMachine timeMachine;
    private final List<Long> published = new ArrayList<>();

    @Before
    public void setUp() {
        timeMachine = new TimeMachine(RuntimeEnvironment.getApplication());
        timeMachine.setTimeZone("UTC");
        timeMachine.setTime(START);
        timeMachine.setDelegate((span, time) -> published.add(time.toMillis(false)));
        published.clear();
    }

    @Test
    public void scrollMovesTimeBySpanAndPublishesIt() {
        timeMachine.setSpan(TimeMachine.Span.DAY);
        published.clear();

        // Half of a day span is 12 hours, and the time is published once.
        timeMachine.onScroll(0.5f);

        assertEquals(START + 12 * TimeMachine.MILLIS_PER_HOUR, timeMachine.getTime().toMillis(false));
        assertEquals(List.of(START + 12 * TimeMachine.MILLIS_PER_HOUR), published);
    }

    @Test
    public void yearScrollSnapsToWholeDays() {
        timeMachine.setSpan(TimeMachine.Span.YEAR);
        published.clear();

        // 10.4/365 of a year is 10.4 days. The result is 10 whole days, since the fraction is
        // dropped.
        timeMachine.onScroll(10.4f / 365f);

        assertEquals(START + 10 * TimeMachine.MILLIS_PER_DAY, timeMachine.getTime().toMillis(false));
        assertEquals(1, published.size());
    }

    @Test
    public void hourScrollUnderAMinuteWaitsAndPublishesNothing() {
        timeMachine.setSpan(TimeMachine.Span.HOUR);
        published.clear();

        // 0.01 of an hour is 36 s, under a minute, so the time stays put and nothing is published.
        timeMachine.onScroll(0.01f);

        assertEquals(START, timeMachine.getTime().toMillis(false));
        assertEquals(0, published.size());

        // A second 36 s brings the scrolled amount to 72 s. The time moves by one whole minute and
        // is published once.
        timeMachine.onScroll(0.01f);

        assertEquals(START + TimeMachine.MILLIS_PER_MINUTE, timeMachine.getTime().toMillis(false));
        assertEquals(1, published.size());
    }
}
