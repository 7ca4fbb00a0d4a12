/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

import java.util.List;

/** A KML <Placemark> with its geometries. */
public class Placemark extends Feature {

    private List<Geometry> geometryList;

    public List<Geometry> getGeometryList() {
        return geometryList;
    }

    public void setGeometryList(List<Geometry> geometryList) {
        this.geometryList = geometryList;
    }
}
