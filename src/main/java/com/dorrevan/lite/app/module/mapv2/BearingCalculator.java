package com.dorrevan.lite.app.module.mapv2;

import com.google.android.gms.maps.model.LatLng;

import geo.GeoUtil;

/**
 * Holds two map points plus start and end values and derives a bearing in degrees from them; each
 * value carries a "set" flag so a NaN input counts as absent.
 */
public class BearingCalculator {
	
	private LatLng pointA = null;
	private LatLng pointB = null;
	
	private double rawBearing = Double.NaN;
	private double bearing = Double.NaN;
	
	private double startValue = Double.NaN;
	private double endValue = Double.NaN;
	private double dx = Double.NaN;
	private double dy = Double.NaN;
	
	private boolean pointBSet = false;
	private boolean bearingSet = false;
	private boolean startValueSet = false;
	private boolean endValueSet = false;
	private boolean dxSet = false;
	private boolean startFixed = false;
	private boolean bearingLocked = false;
	private boolean pointASet = false;
	private boolean swapped = false;
	private boolean endValueFixed = false;
	
	/**
	 * The bearing is only defined once dx, both values and both points are present; otherwise both
	 * outputs fall back to NaN, which also clears hasBearing().
	 */
	private void updateBearing()
	{
		boolean hasDeltas = hasDx() && hasStartValue() && hasEndValue();
		boolean hasCoords = hasPointB() && hasPointA();

		if (hasDeltas && hasCoords)
		{
			// rawBearing is the difference of the values, for example end 30 and start 10 give 20.
			setRawBearing(endValue - startValue);
			
			// A zero difference or coincident points force a bearing of 0, so atan never sees a
			// 0/0 case.
			if (rawBearing != 0 && !GeoUtil.isSameLocation(pointA, pointB))
			{
				// atan of rawBearing over dx in degrees, for example 20 / 20 gives 45; the result
				// stays within -90 to 90, so the quadrant is not recovered here.
				setBearing(Math.toDegrees(Math.atan(rawBearing / dx)));
			}
			else
			{
				setBearing(0);
			}
		}
		else
		{
			setRawBearing(Double.NaN);
			setBearing(Double.NaN);
		}
	}
	
	/**
	 * @param startFixed the startFixed to set
	 */
	public void setStartFixed(boolean startFixed) {
		this.startFixed = startFixed;
	}

	/**
	 * @param dy the dy to set
	 */
	public void setDy(double dy) {
		this.dy = dy;
	}
	
	/**
	 * @param dx the dx to set
	 */
	public void setDx(double dx) {
		this.dx = dx;
		dxSet = !Double.isNaN(dx);
		updateBearing();
	}
	
	/**
	 * @param pointB the pointB to set
	 */
	public void setPointB(LatLng pointB) {
		this.pointB = pointB;
		this.pointBSet = true;
		updateBearing();
	}
	
	/**
	 * @param endValue the endValue to set
	 */
	public void setEndValue(double endValue) {
		this.endValue = endValue;
		this.endValueSet = !Double.isNaN(endValue);
		this.endValueFixed = false;
		updateBearing();
	}

	/**
	 * @param bearingLocked the bearingLocked to set
	 */
	public void setBearingLocked(boolean bearingLocked) {
		this.bearingLocked = bearingLocked;
	}
	
	/**
	 * @return the bearing
	 */
	public double getBearing() {
		return bearing;
	}
	/**
	 * @return the pointA
	 */
	public LatLng getPointA() {
		return pointA;
	}
	/**
	 * @return the startValue
	 */
	public double getStartValue() {
		return startValue;
	}
	/**
	 * @return the dy
	 */
	public double getDy() {
		return dy;
	}
	/**
	 * @return the dx
	 */
	public double getDx() {
		return dx;
	}
	/**
	 * @return the pointB
	 */
	public LatLng getPointB() {
		return pointB;
	}
	/**
	 * @return the endValue
	 */
	public double getEndValue() {
		return endValue;
	}
	/**
	 * @return the pointASet
	 */
	public boolean hasPointA() {
		return pointASet;
	}
	
	/**
	 * @return the pointBSet
	 */
	public boolean hasPointB() {
		return pointBSet;
	}
	/**
	 * @return the bearingSet
	 */
	public boolean hasBearing() {
		return bearingSet;
	}
	/**
	 * @return the swapped
	 */
	public boolean isSwapped() {
		return swapped;
	}
	/**
	 * @return the startValueSet
	 */
	public boolean hasStartValue() {
		return startValueSet;
	}
	/**
	 * @return the startFixed
	 */
	public boolean isStartFixed() {
		return startFixed;
	}
	/**
	 * @return the dxSet
	 */
	public boolean hasDx() {
		return dxSet;
	}
	
	/**
	 * @return the endValueFixed
	 */
	public boolean isEndValueFixed() {
		return endValueFixed;
	}
	
	/**
	 * @return the endValueSet
	 */
	public boolean hasEndValue() {
		return endValueSet;
	}
	
	/**
	 * @return the bearingLocked
	 */
	public boolean isBearingLocked() {
		return bearingLocked;
	}

	/**
	 * @param startValue the startValue to set
	 */
	public void setStartValueSwapped(double startValue) {
		this.startValue = startValue;
		this.startValueSet = !Double.isNaN(startValue);
		setSwapped(true);
		updateBearing();
	}
	
	/**
	 * @param endValue the endValue to set
	 */
	public void setEndValueSwapped(double endValue) {
		this.endValue = endValue;
		this.endValueSet = !Double.isNaN(endValue);
		this.endValueFixed = true;
		updateBearing();
	}
	
	/**
	 * @param bearing the bearing to set
	 */
	public void setBearing(double bearing) {
		this.bearing = bearing;
		this.bearingSet = !Double.isNaN(bearing);
	}
	
	/**
	 * @param rawBearing the rawBearing to set
	 */
	public void setRawBearing(double rawBearing) {
		this.rawBearing = rawBearing;
	}
	/**
	 * @param pointBSet the pointBSet to set
	 */
	public void setPointBSet(boolean pointBSet) {
		this.pointBSet = pointBSet;
	}
	
	/**
	 * @param pointA the pointA to set
	 */
	public void setPointA(LatLng pointA) {
		this.pointA = pointA;
		pointASet = true;
		updateBearing();
	}
	
	/**
	 * @param startValue the startValue to set
	 */
	public void setStartValue(double startValue) {
		this.startValue = startValue;
		this.startValueSet = !Double.isNaN(startValue);
		setSwapped(false);
		updateBearing();
	}
	
	/**
	 * @param swapped the swapped to set
	 */
	public void setSwapped(boolean swapped) {
		this.swapped = swapped;
	}
}
