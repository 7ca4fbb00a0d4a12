/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

import java.util.List;

/** A KML <Document> holding child features. */
public class Document extends Feature {

    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }
}
