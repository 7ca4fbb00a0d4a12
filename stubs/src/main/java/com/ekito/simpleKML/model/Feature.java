/* Stand-in for the simpleKML library (com.ekito.simpleKML), which is not served: only the members the app calls. */
package com.ekito.simpleKML.model;

/** A named KML feature (placemark, document or folder). */
public abstract class Feature {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
