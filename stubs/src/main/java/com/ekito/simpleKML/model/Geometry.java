/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

/** A KML geometry. */
public abstract class Geometry {
}
