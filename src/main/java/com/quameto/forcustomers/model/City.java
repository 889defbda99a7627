/*
 * Fixed id, name and picture of a city; CityListViewAdapter shows the name, loads the picture
 * under the server root and passes on the id.
 */
package com.quameto.forcustomers.model;

/**
 * A city the service runs in.
 */
public class City {
    private String id;
    private String name;
    private String picture;

    public City(String id, String name, String picture) {
        this.id = id;
        this.name = name;
        this.picture = picture;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }
}
