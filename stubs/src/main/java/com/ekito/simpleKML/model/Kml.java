/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

/** The KML root element with its one top feature. */
public class Kml {

    private Feature feature;

    public Feature getFeature() {
        return feature;
    }

    public void setFeature(Feature feature) {
        this.feature = feature;
    }
}
