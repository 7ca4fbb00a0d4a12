package app.altitude;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable value class representing a double min max range. <br>
 * <br>
 * Can be checked to contain a value, another range, check for intersection, etc.
 */
public class DoubleRange {

    /**
     * Invariant: start <= end. create shifts a wrapped start below zero, e.g. create(350, 10)
     * gives [-10, 10].
     */
    private double start;
    private double end;

    /**
     * Creates a double range from "start to end".
     * if start is greater then end and IllegalArgumentException is thrown.
     */
    public DoubleRange(double start, double end) {
        if (end < start) {
            throw new IllegalArgumentException(
                    "invalid range: start:" + start + " is greater than end:" + end
            );
        }

        this.start = start;
        this.end = end;
    }

    /**
     * if the range contains the value, returns a new range from its start to the value;
     * otherwise returns the range unchanged
     */
    public static DoubleRange extendTo(DoubleRange dr, double val) {
        // Only shrinks or keeps the range, since val lies inside it; the range never grows.
        if (dr.containsValue(val)) {
            return new DoubleRange(dr.getStart(), val);
        }
        return dr;
    }

    /**
     * static constructor for the Range. If start is larger then end, the start is subtracted by 360,
     * producing a double wrapped range.
     */
    public static DoubleRange create(double start, double end) {
        if (start > end) {
            return new DoubleRange(start - 360, end);
        }
        return new DoubleRange(start, end);
    }

    /**
     * @return returns an ArrayList of {@link DoubleRange}s that intersect. Both lists
     * should be ordered ranges that do not intersect themselves. <br>
     * <br>
     * Examples: <br>
     * { -90, 90 } intersects { 80, 100 } will return {80, 90} <br>
     * <p>
     * { 80, 90 } and { 100, 170 } will return {} <br>
     * <p>
     * { -90, 90 } intersect { 80, 170 } will return { 80, 90 } <br>
     * <p>
     * { 80, 90 } intersects { -90, 90 } will return { 80, 90 } <br>
     */
    public static List<DoubleRange> intersectAll(List<DoubleRange> a, List<DoubleRange> b) {
        final List<DoubleRange> temp = new ArrayList<DoubleRange>();
        if (a != null && !a.isEmpty() && b != null && !b.isEmpty()) {
            final int larg = a.size();
            final int smal = b.size();
            int aIter = 0;
            int bIter = 0;
            // Two-pointer merge; both lists must be sorted and non-overlapping, or intersections
            // are missed.
            while (aIter < larg && bIter < smal) {
                DoubleRange aT = a.get(aIter);
                DoubleRange bT = b.get(bIter);
                if (aT.intersects(bT)) {
                    temp.add(aT.intersect(bT));
                    // Advances the range that ends first, so the other can still meet later
                    // ranges; when the ends are equal, a is advanced.
                    if (bT.contains(aT) || (!aT.contains(bT) && !(aT.getEnd() > bT.getEnd()))) {
                        aIter++;
                    } else {
                        bIter++;
                    }
                } else if (aT.isBefore(bT)) {
                    aIter++;
                } else {
                    bIter++;
                }
            }
        }
        return temp;
    }

    /**
     * @return the end
     */
    public double getEnd() {
        return end;
    }

    /**
     * Returns null for null or disjoint input; touching ends give a zero-length range.
     */
    public DoubleRange intersect(DoubleRange other) {
        if (other == null) {
            return null;
        }
        if (other.contains(this)) {
            return this;
        } else if (this.contains(other)) {
            return other;
        } else if (this.start <= other.start && this.end >= other.start
                && this.end <= other.end) {
            return new DoubleRange(other.start, this.end);
        } else if (other.start <= this.start && other.end >= this.start
                && other.end <= this.end) {
            return new DoubleRange(this.start, other.end);
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        DoubleRange other = (DoubleRange) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, matching
        // hashCode.
        if (Double.compare(other.start, start) != 0) return false;
        return Double.compare(other.end, end) == 0;
    }

    public double getLength() {
        return end - start;
    }

    public double getCenter() {
        return start + (end - start) / 2;
    }

    /**
     * @return the start
     */
    public double getStart() {
        return start;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result;
        long temp;
        temp = Double.doubleToLongBits(start);
        // Folds the 64-bit bits to 32 bits, the same way Double.hashCode does.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(end);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Creates a Unioned {@link DoubleRange} from this and the other range. <br>
     * <br>
     * If the range are duplicates this, or if this contains otherRange, this is returned. <br>
     * <br>
     * If otherRange contains this, otherRange is returned. <br>
     * <br>
     * If this and otherRange intersect, then a new point range is created starting from the least
     * value and continues to the most. Non-intersecting ranges throw an IllegalArgumentException.
     */
    public DoubleRange union(DoubleRange otherRange) {
        DoubleRange newRange = this;
        if (otherRange == null) {
            return newRange;
        }
        // Touching ranges count as intersecting, so [0,5] union [5,9] gives [0,9].
        if (intersects(otherRange) == false) {
            throw new IllegalArgumentException("can't union non-intersecting ranges" +
                    " this: " + this.toString() +
                    " otherRange: " + otherRange.toString());
        }

        if (contains(otherRange)) {
            return newRange;
        } else if (otherRange.contains(this)) {
            return otherRange;
        } else if (start <= otherRange.start && end >= otherRange.start
                && end <= otherRange.end) {
            newRange = new DoubleRange(start, otherRange.end);
        } else {
            newRange = new DoubleRange(otherRange.start, end);
        }

        return newRange;
    }


    /**
     * Same-endpoint touching counts as intersecting; other must not be null.
     */
    public boolean intersects(DoubleRange other) {
        if (contains(other) || other.contains(this)) {
            return true;
        } else if (start <= other.start && end >= other.start && end <= other.end) {
            return true;
        } else if (other.start <= start && other.end >= start && other.end <= end) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * will return true if the start of this range is greater then all points in the other range.
     */
    public boolean isAfter(DoubleRange val) {
        return val.isAfterValue(start);
    }

    /**
     * will return true if the end of this range is less then all points in the other range.
     */
    public boolean isBefore(DoubleRange val) {
        return val.isBeforeValue(end);
    }

    /**
     * does this range contain all values defined by the other range
     */
    public boolean contains(DoubleRange that) {
        return this.start <= that.start && this.end >= that.end;
    }

    /**
     * does this range contain the value, treating a negative start as wrapped past 360
     */
    public boolean containsWrapped(double value) {
        // A negative start means the range crosses 0 and 360: [-10, 10] contains 355 and 5 but not
        // 180.
        if (start < 0) {
            return value >= start + 360 || value <= end;
        } else {
            return this.containsValue(value);
        }
    }

    /**
     * will return true if value is greater then all points in the range.
     */
    public boolean isAfterValue(double val) {
        return val > this.start && val > this.end;
    }

    /**
     * will return true if value is less then all points in the range.
     */
    public boolean isBeforeValue(double val) {
        return val < this.start && val < this.end;
    }

    /**
     * does this range contain a value
     */
    public boolean containsValue(double val) {
        return val >= this.start && val <= this.end;
    }

    @Override
    public String toString() {
        return "DoubleRange [start=" + start + ", end=" + end + "]";
    }

}
