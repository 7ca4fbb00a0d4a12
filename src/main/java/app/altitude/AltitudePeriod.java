package app.altitude;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.astro.RiseSetCalculator;

/**
 * A span of Julian days marked as above or below a threshold value: the horizon altitude for
 * rise/set periods, or an illuminated fraction for moon phase periods.
 */
public class AltitudePeriod
{
	// alt
	private double altitude;
	// start,end
	private DoubleRange range;
	// above or below - the altitude line
	private Side position;

	public enum Side { ABOVE, BELOW }

	public AltitudePeriod(DoubleRange period, Side position, double altitude){
		this.altitude = altitude;
		this.range = period;
		this.position = position;
	}

	/**
	 * Creates lists of altitude periods for consecutive one day intervals
	 * starting at the given julian time, split at the rise and set times.
	 * Adjacent periods on the same side are merged.
	 *
	 * @param provider
	 * @param julianStart
	 * @param julianDeltaDays
	 * @param latitude
	 * @param longitude
	 * @param forDegrees
	 * @param side only periods on this side are returned, all if null
	 * @return
	 */
	public static List<AltitudePeriod> getAltitudePeriods2(AstroProvider provider, double julianStart,
														   int julianDeltaDays, double latitude, double longitude,
														   boolean forDegrees, Side side)
	{
		List<AltitudePeriod> list = new ArrayList<AltitudePeriod>();

		for (int i = 0; i < julianDeltaDays; i++)
		{
			// One Julian Day period
			double jStart = julianStart + i;
			double jEnd = jStart + 1;

			// Compute rise and set times
			double[] result = RiseSetCalculator.computeRiseSetTimes(provider, jStart, latitude,
					longitude, forDegrees);

			double jRise = result[0];
			double jSet = result[1];
			int state = (int) result[2]; // rise/set state

			// Handle missing rise or set time
			switch (state)
			{
				// The state codes from RiseSetCalculator are 1 (set only), 2 (rise only), 3 (above
				// all day) and 4 (below all day). Any other value falls through to the two-event
				// handling below.
				case 1:
				{
					// Handle case where it set but did not rise during day
					try
					{
						// Add above horizon period from start of day to set
						double startTime = jStart;
						double endTime = jSet;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.ABOVE, provider.getHorizonAltitude()));

						// Add below horizon period from set to end of day
						startTime = jSet;
						endTime = jEnd;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.BELOW, provider.getHorizonAltitude()));
					}
					catch (IllegalArgumentException e)
					{
						// ignore
					}
					continue;
				}
				case 2:
				{
					// Handle case where it rose but did not set during day
					try
					{
						// Add below horizon period from start of day to rise
						double startTime = jStart;
						double endTime = jRise;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.BELOW, provider.getHorizonAltitude()));

						// Add above horizon period from rise to end of day
						startTime = jRise;
						endTime = jEnd;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.ABOVE, provider.getHorizonAltitude()));
					}
					catch (IllegalArgumentException e)
					{
						System.out.println("getAltitudePeriods():RISE_SET_STATE_NO_SET exception caught:"
								+ e.getMessage());
					}
					continue;
				}
				case 3:
					// above for the whole day
					try
					{
						double startTime = jStart;
						double endTime = jEnd;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.ABOVE, provider.getHorizonAltitude()));
					}
					catch (IllegalArgumentException e)
					{
						// ignore
					}
					continue;
				case 4:
					// below for the whole day
					try
					{
						double startTime = jStart;
						double endTime = jEnd;
						list.add(new AltitudePeriod(new DoubleRange(startTime, endTime),
								Side.BELOW, provider.getHorizonAltitude()));
					}
					catch (IllegalArgumentException e)
					{
						// ignore
					}
					continue;
			}

			// Handle normal rise/set cases
			if (jRise < jSet)
			{
				try
				{
					// Add below horizon period from start of day to sunrise
					if (jRise > jStart)
					{
						list.add(new AltitudePeriod(new DoubleRange(jStart, jRise), Side.BELOW,
								provider.getHorizonAltitude()));
					}

					// Add above horizon period from sunrise to sunset
					list.add(new AltitudePeriod(new DoubleRange(jRise, jSet), Side.ABOVE,
							provider.getHorizonAltitude()));

					// Add below horizon period from sunset to end of day
					if (jEnd > jSet)
					{
						list.add(new AltitudePeriod(new DoubleRange(jSet, jEnd), Side.BELOW,
								provider.getHorizonAltitude()));
					}
				}
				catch (IllegalArgumentException e)
				{
					// ignore
				}
			}
			else
			{
				// When the set comes first, the day runs above, below, above. If any range is
				// invalid because a time falls outside the day, the fallback below rebuilds the
				// valid pieces.
				try
				{
					// Add above horizon period from start of day to sunset
					list.add(new AltitudePeriod(new DoubleRange(jStart, jSet), Side.ABOVE,
							provider.getHorizonAltitude()));

					// Add below horizon period from sunset to sunrise
					list.add(new AltitudePeriod(new DoubleRange(jSet, jRise), Side.BELOW,
							provider.getHorizonAltitude()));

					// Add above horizon period from sunrise to end of day
					if (jEnd > jRise)
					{
						list.add(new AltitudePeriod(new DoubleRange(jRise, jEnd), Side.ABOVE,
								provider.getHorizonAltitude()));
					}
				}
				catch (IllegalArgumentException e)
				{
					// The set falls before the start of the day, so the pieces begin at the set
					// time, which may extend back into the previous day.
					if (jSet < jStart)
					{
						// Add below horizon period sunset to sunrise
						list.add(new AltitudePeriod(new DoubleRange(jSet, jRise), Side.BELOW,
								provider.getHorizonAltitude()));

						// Add above horizon period from sunrise to end of day
						if (jEnd > jRise)
						{
							list.add(new AltitudePeriod(new DoubleRange(jRise, jEnd), Side.ABOVE,
									provider.getHorizonAltitude()));
						}
					}
					else if (jEnd < jRise)
					{
						// above from start of day until sunset
						list.add(new AltitudePeriod(new DoubleRange(jStart, jSet), Side.ABOVE,
								provider.getHorizonAltitude()));

						// from sunset to sunrise
						list.add(new AltitudePeriod(new DoubleRange(jSet, jRise), Side.BELOW,
								provider.getHorizonAltitude()));
					}
				}
			}
		}

		// Filtering happens before merging. This lets same-side periods from consecutive days join
		// into one span when one ends exactly where the next starts.
		if (side == null)
		{
			return mergeAdjacent(list);
		}
		else
		{
			List<AltitudePeriod> returnList = new ArrayList<AltitudePeriod>();
			for (AltitudePeriod period : list)
			{
				if (period.getPosition() == side)
				{
					returnList.add(period);
				}
			}
			
			return mergeAdjacent(returnList);
		}
		
	}

	public static List<DoubleRange> toRanges(List<AltitudePeriod> list)
	{
		List<DoubleRange> rangeList = new ArrayList<DoubleRange>();
		for (AltitudePeriod ap : list)
		{
			rangeList.add(ap.getRange());
		}

		return rangeList;
	}

	/**
	 * Find the next time greater than the passed in time of
	 * particular illuminated fraction in the moon phase cycle.
	 *
	 * The search runs between the next new or full moon and the
	 * new or full moon following it.
	 *
	 * @param fromTime Julian time
	 * @param illuminatedFraction value between 0 and 1
	 * @return the time found, or 0 if none was found
	 */
	public static double findNextAltitudeTime(final double fromTime, final double illuminatedFraction)
	{
		// use moon utils to segment the phases
		MoonUtil.MoonPhase phase =
				MoonUtil.getNextPrincipalPhase(MoonUtil.getMoonPhase(fromTime));
		
		double previousPhaseTime = MoonUtil.findPhaseJulianDay(fromTime, phase);

		// seek the next new or full phase, which starts the interval
		// in which the value is estimated

		while (phase != MoonUtil.MoonPhase.PhaseNew &&
				phase != MoonUtil.MoonPhase.PhaseFull)
		{
			phase = MoonUtil.getNextPrincipalPhase(phase);

			previousPhaseTime =
					MoonUtil.findPhaseJulianDay(previousPhaseTime, phase);
		}

		// seek the following new or full phase, which ends the interval
		MoonUtil.MoonPhase lastPhase = MoonUtil.getNextPrincipalPhase(phase);

		double lastPhaseTime = MoonUtil.findPhaseJulianDay(previousPhaseTime, lastPhase);

		while (lastPhase != MoonUtil.MoonPhase.PhaseNew &&
				lastPhase != MoonUtil.MoonPhase.PhaseFull)
		{
			lastPhase = MoonUtil.getNextPrincipalPhase(lastPhase);

			lastPhaseTime =
					MoonUtil.findPhaseJulianDay(lastPhaseTime, lastPhase);
		}

		// the illuminated fraction grows when the interval ends at a full moon
		boolean waxing = lastPhase == MoonUtil.MoonPhase.PhaseFull;

		// binary search on illumination fraction with error tolerance
		while (previousPhaseTime < lastPhaseTime)
		{
			// Midpoint bisection: the half kept depends on whether the fraction is rising or
			// falling across the interval. The loop returns at the first sample within 0.00005 of
			// the target, and returns 0.0 only if the bounds stop differing.
			double testTime = previousPhaseTime + (lastPhaseTime - previousPhaseTime) / 2;

			double value = MoonUtil.getIlluminatedFraction(testTime);

			if (Math.abs(illuminatedFraction - value) < .00005)
			{
				return testTime;
			}
			else
			{
				if (value < illuminatedFraction)
				{
					if (waxing)
					{
						previousPhaseTime = testTime;
					}
					else
					{
						lastPhaseTime = testTime;
					}
				}
				else
				{
					if (waxing)
					{
						lastPhaseTime = testTime;
					}
					else
					{
						previousPhaseTime = testTime;
					}
				}
			}
		}

		return 0.0;
	}

	public static List<DoubleRange> intersectPeriods(List<AltitudePeriod> periods1, List<AltitudePeriod> periods2)
	{
		List<DoubleRange> returnValue = new ArrayList<DoubleRange>();

		if (periods1 == null || periods1.isEmpty()
				|| periods2 == null || periods2.isEmpty())
		{
			return returnValue;
		}

		int n1 = periods1.size();
		int n2 = periods2.size();

		int i = 0;
		int j = 0;
		
		// Two-pointer sweep. Both lists must be sorted by start and non-overlapping within
		// themselves. On each step the range that ends first is advanced, so the other one can
		// still match later ranges.
		while (i < n1 && j < n2)
		{
			AltitudePeriod ap1 = periods1.get(i);
			AltitudePeriod ap2 = periods2.get(j);
			DoubleRange r1 = ap1.getRange();
			DoubleRange r2 = ap2.getRange();

			if (r1.intersects(r2))
			{
				// set range
				returnValue.add(r1.intersect(r2));

				if (r2.contains(r1))
				{
					// advance on first list to next range
					// and perform test again
					i++;
				}
				else if (r1.contains(r2) || (r1.getEnd() > r2.getEnd()))
				{
					// advance on second list to next period and try again
					// when 2 is contained in 1, or 1 ends later
					j++;
				}
				else
				{
					i++;
				}
			}
			// case where r1 is *after* or *before* r2, so track the remainder
			else if (r1.isBefore(r2))
			{
				i++;
			}
			else
			{
				j++;
			}
		}

		return returnValue;
	}

	public static List<DoubleRange> intersectWithRanges(List<AltitudePeriod> periods, List<DoubleRange> ranges)
	{
		List<DoubleRange> returnValue = new ArrayList<DoubleRange>();

		if (periods == null || periods.isEmpty()
				|| ranges == null || ranges.isEmpty())
		{
			return returnValue;
		}

		int n1 = periods.size();
		int n2 = ranges.size();

		int i = 0;
		int j = 0;

		// Same two-pointer sweep as in intersectPeriods, applied to plain ranges, with the same
		// requirement that both lists be sorted.
		while (i < n1 && j < n2)
		{
			AltitudePeriod ap1 = periods.get(i);
			DoubleRange r1 = ap1.getRange();
			DoubleRange r2 = ranges.get(j);

			if (r1.intersects(r2))
			{
				// set range
				returnValue.add(r1.intersect(r2));

				if (r2.contains(r1))
				{
					// advance on first list to next range
					// and perform test again
					i++;
				}
				else if (r1.contains(r2) || (r1.getEnd() > r2.getEnd()))
				{
					// advance on second list to next range and try again
					// when 2 is contained in 1, or 1 ends later
					j++;
				}
				else
				{
					i++;
				}
			}
			// case where r1 is *after* or *before* r2, so track the remainder
			else if (r1.isBefore(r2))
			{
				i++;
			}
			else
			{
				j++;
			}
		}

		return returnValue;
	}

	/**
	 * Return periods stepped over a startTime up to lengthInDays, split at the
	 * times the Moon's illuminated fraction crosses the given value, marked as
	 * above or below that value.
	 * @param jStartTime
	 * @param lengthInDays
	 * @param illuminatedFraction
	 * @param position only periods on this side are returned, all if null
	 * @return
	 */
	public static List<AltitudePeriod> findPeriodsInRange(double jStartTime,
												   int lengthInDays,
												   double illuminatedFraction,
												   Side position)
	{
		// keep the fraction away from the extremes 0 and 1

		if (illuminatedFraction < .003)
		{
			// A target of exactly 0 or 1 is touched only at the turning point, where the bisection
			// may never land within tolerance, so the value is clamped to 0.003 through 0.998.
			illuminatedFraction = .003;
		} else if (illuminatedFraction >= .998)
		{
			illuminatedFraction = .998;
		}

		List<AltitudePeriod> returnValue = new ArrayList<AltitudePeriod>();

		// seek first fraction, starting from offset
		double offset = jStartTime;

		offset = findFirstAltitudeTime(offset, illuminatedFraction);

		double futureTime = (double) jStartTime + (double) lengthInDays;

		// search at most 1 day past the requested interval

		double safeEndTime = 1 + jStartTime + (double) lengthInDays;

		while (offset < futureTime && offset < safeEndTime)
		{
			double newTime = findNextAltitudeTime(offset, illuminatedFraction);

			// using 3% offset from offset time to position, get a sense of whether it's
			// above or below
			double sampleTime = offset + (newTime - offset) * 0.03d;

			double altitude = MoonUtil.getIlluminatedFraction(sampleTime);

			// create time period
			AltitudePeriod entry = new AltitudePeriod(new DoubleRange(offset, newTime),
					altitude > illuminatedFraction ? Side.ABOVE : Side.BELOW,
					illuminatedFraction);

			// don't allow ranges to move beyond the safe bounds
			if (entry.getRange().containsValue(safeEndTime))
			{
				entry.setRange(DoubleRange.extendTo(entry.getRange(), safeEndTime));
			}

			returnValue.add(entry);

			// The loop body emits two periods per pass. This break keeps the second one from
			// starting past the bound.
			if (newTime >= safeEndTime)
			{
				break;
			}

			offset = newTime;

			newTime = findNextAltitudeTime(offset, illuminatedFraction);

			// using 3% offset from offset time to position, get a sense of whether it's
			// above or below
			sampleTime = offset + (newTime - offset) * .03d;

			altitude = MoonUtil.getIlluminatedFraction(sampleTime);

			// create time period
			entry = new AltitudePeriod(new DoubleRange(offset, newTime),
					altitude > illuminatedFraction ? Side.ABOVE : Side.BELOW,
					illuminatedFraction);

			// don't allow ranges to move beyond the safe bounds
			if (entry.getRange().containsValue(safeEndTime))
			{
				entry.setRange(DoubleRange.extendTo(entry.getRange(), safeEndTime));
			}

			returnValue.add(entry);

			offset = newTime;
		}

		if (position == null)
		{
			return returnValue;
		}
		else
		{
			List<AltitudePeriod> returnList = new ArrayList<AltitudePeriod>();
			for (AltitudePeriod period : returnValue)
			{
				if (period.getPosition() == position)
				{
					returnList.add(period);
				}
			}

			return returnList;
		}
	}

	/**
	 * Find the first time from the given julian time at which the
	 * Moon's illuminated fraction equals the given value.
	 *
	 * @param jDate
	 * @param illuminatedFraction
	 * @return the time found, or 0 if none was found
	 */
	public static double findFirstAltitudeTime(final double jDate, final double illuminatedFraction)
	{

		// use moon utils to segment the phases
		MoonUtil.MoonPhase phase =
				MoonUtil.getNextPrincipalPhase(MoonUtil.getMoonPhase(jDate));

		double previousPhaseTime = MoonUtil.findPhaseJulianDay(jDate, phase);

		// seek the next new or full phase
		while (phase != MoonUtil.MoonPhase.PhaseNew &&
				phase != MoonUtil.MoonPhase.PhaseFull)
		{
			phase = MoonUtil.getNextPrincipalPhase(phase);

			previousPhaseTime = MoonUtil.findPhaseJulianDay(previousPhaseTime, phase);
		}

		// fraction reached at that phase
		double phaseFraction = (phase == MoonUtil.MoonPhase.PhaseFull) ? 1d : 0d;

		// Sampling halfway between the start time and the next new or full phase gives the
		// direction of change over that stretch, away from the turning points where it flips.
		boolean gaugeIfWaxing = MoonUtil.isWaxing((previousPhaseTime - jDate) / 2d + jDate);

		double value = MoonUtil.getIlluminatedFraction(jDate);

		double newLow = jDate;
		double newHi = previousPhaseTime;

		// if the fraction is not passed before that phase, search the
		// interval up to the following new or full phase instead
		if ((gaugeIfWaxing &&
				(value > illuminatedFraction || illuminatedFraction > phaseFraction)) ||
				(!gaugeIfWaxing &&
						(value < illuminatedFraction || illuminatedFraction < phaseFraction)))
		{
			phase = MoonUtil.getNextPrincipalPhase(phase);

			double nextPhaseTime = MoonUtil.findPhaseJulianDay(previousPhaseTime, phase);

			while (phase != MoonUtil.MoonPhase.PhaseNew &&
					phase != MoonUtil.MoonPhase.PhaseFull)
			{
				phase = MoonUtil.getNextPrincipalPhase(phase);

				nextPhaseTime = MoonUtil.findPhaseJulianDay(nextPhaseTime, phase);
			}

			newLow = previousPhaseTime;
			newHi = nextPhaseTime;
		}

		// the fraction grows when the interval ends at a full moon
		boolean waxing = phase == MoonUtil.MoonPhase.PhaseFull;

		// binary search on illumination fraction with error tolerance
		while (newLow < newHi)
		{
			// Same bisection as in findNextAltitudeTime, with a tolerance of 0.00005, and 0
			// returned if nothing matches.
			double testTime = ((double)newHi - (double)newLow) / 2d + newLow;

			double testValue = MoonUtil.getIlluminatedFraction(testTime);

			if (Math.abs(illuminatedFraction - testValue) < .00005)
			{
				return testTime;
			}
			else
			{
				if (testValue < illuminatedFraction)
				{
					if (waxing)
					{
						newLow = testTime;
					}
					else
					{
						newHi = testTime;
					}
				}
				else
				{
					if (waxing)
					{
						newHi = testTime;
					}
					else
					{
						newLow = testTime;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Return a range around the start or end of each period,
	 * reaching extendBefore days before and extendAfter days after it.
	 *
	 * @param list
	 * @param extendAfter
	 * @param extendBefore
	 * @param compareSides true to use the period starts, false for the ends
	 * @return
	 */
	public static List<DoubleRange> expandRanges(List<AltitudePeriod> list, double extendAfter, double extendBefore, boolean compareSides)
	{

		// Negative extensions are rejected, and zero is allowed for either one. The error message
		// names the parameters daysPlus and daysMinus.
		if (extendAfter < 0 || extendBefore < 0)
		{
			throw new IllegalArgumentException("daysPlus (" + extendAfter +
					") and daysMinus (" + extendBefore + ") must be positive and greater than 0");
		}

		// Extend ranges by a minute if no values were passed in
		if (extendAfter == 0 && extendBefore == 0)
		{
			// This is one minute in days: 1 / 1440 ≈ 0.000694.
			extendAfter = 0.0006944444444444445;
			extendBefore = 0.0006944444444444445;
		}

		List<DoubleRange> returnValue = new ArrayList<DoubleRange>();
		for (AltitudePeriod period : list)
		{
			DoubleRange range = period.getRange();
			// The ranges are centred on a single instant, the start or end of the period, not on
			// the whole span. Example: an end of 100.5 with both extensions at 0.01 gives
			// 100.49–100.51.
			double valueToAdjust = compareSides ? range.getStart() : range.getEnd();
			double newStart = valueToAdjust - extendBefore;
			double newEnd = valueToAdjust + extendAfter;

			returnValue.add(new DoubleRange(newStart, newEnd));
		}

		return returnValue;
	}

	public static List<DoubleRange> unionRanges(List<AltitudePeriod> list1, List<AltitudePeriod> list2)
	{
		List<DoubleRange> returnValue = new ArrayList<DoubleRange>();

		if (list1 == null && list2 == null)
		{
			return returnValue;
		}

		if (list1 == null || list1.isEmpty())
		{
			if (list2 == null || list2.isEmpty())
			{
				return returnValue;
			}
			else
			{
				for (AltitudePeriod x : list2)
					returnValue.add(x.getRange());
				return returnValue;
			}
		}

		if (list2 == null || list2.isEmpty())
		{
			for (AltitudePeriod x : list1)
				returnValue.add(x.getRange());
			return returnValue;
		}

		int n1 = list1.size();
		int n2 = list2.size();

		int i = 0;
		int j = 0;

		DoubleRange lastRange = null;

		// This is a merge step: it always takes the range with the lower start, and on ties it
		// takes list2. Overlapping ranges are combined with the last one kept, which requires each
		// input list to be sorted by start.
		while (i < n1 || j < n2)
		{
			DoubleRange d1 = null;
			DoubleRange d2 = null;
			DoubleRange current = null;

			// take the range starting first from either list
			if (i < n1)
			{
				if (j < n2)
				{
					d1 = list1.get(i).getRange();
					d2 = list2.get(j).getRange();

					if (d1.getStart() < d2.getStart())
					{
						current = d1;
						i++;
					}
					else
					{
						current = d2;
						j++;
					}
				}
				else
				{
					d1 = list1.get(i).getRange();

					current = d1;
					i++;
				}
			}
			else
			{
				d2 = list2.get(j).getRange();

				current = d2;
				j++;
			}

			if (lastRange != null)
			{
				// Ranges that merely touch are merged only if DoubleRange.intersects counts shared
				// endpoints.
				if (lastRange.intersects(current))
				{
					// perform union
					lastRange = lastRange.union(current);
				}
				else
				{
					// set range
					returnValue.add(lastRange);
					lastRange = current;
				}
			}
			else
			{
				lastRange = current;
			}
		}

		if (lastRange != null)
		{
			// add last range for return
			returnValue.add(lastRange);
		}

		return returnValue;
	}

	/**
	 * Merge periods into a new list, merging adjacent
	 * periods with the same side
	 *
	 * @param list
	 * @return
	 */
	public static List<AltitudePeriod> mergeAdjacent(List<AltitudePeriod> list)
	{
		List<AltitudePeriod> _returnValue = new ArrayList<AltitudePeriod>();
		for (AltitudePeriod neu : list)
		{
			final int ndx = _returnValue.size() - 1;

			final AltitudePeriod old = _returnValue.size() > 0 ? _returnValue.get(ndx) : null;

			// Periods are merged only on an exact floating-point match of end to start, so a small
			// gap keeps them separate. The merged period takes the later period's altitude.
			if (old != null &&
				old.getPosition() == neu.getPosition() &&
				old.getRange().getEnd() == neu.getRange().getStart())
			{
				AltitudePeriod newValue =  new AltitudePeriod(
						new DoubleRange(
								old.getRange().getStart(),
								neu.getRange().getEnd()),
						neu.getPosition(),
						neu.getAltitude());
				_returnValue.set(ndx, newValue);

			}
			else
			{
				_returnValue.add(neu);
			}
		}

		return _returnValue;
	}

	public Side getPosition()
	{
		return position;
	}

	public double getAltitude()
	{
		return altitude;
	}

	public DoubleRange getRange()
	{
		return range;
	}

	public void setPosition(Side position)
	{
		this.position = position;
	}

	public void setAltitude(double altitude)
	{
		this.altitude = altitude;
	}

	public void setRange(DoubleRange range)
	{
		this.range = range;
	}

	public String formatInZone(TimeZone zone)
	{
		// In the pattern, "yy" is the calendar year.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy hh:mm a");
		sdf.setTimeZone(zone);

		// ABOVE is padded with three spaces so it lines up with BELOW in the output. The whole
		// string is lowercased, including the AM/PM marker.
		return ((this.position == Side.ABOVE?"   ":"") + this.position.name() + " [" + sdf.format(AstronomyUtil
						.julianDayToMillis(range.getStart())) + "] - ["
						+ sdf.format(AstronomyUtil.julianDayToMillis(range.getEnd())) +
				"]").toLowerCase();
	}
}
