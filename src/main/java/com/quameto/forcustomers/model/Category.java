/*
 * Fixed id, name and picture of a category; CategoryPagerAdapter reads the id for each catalog
 * page and the name for its tab title.
 */
package com.quameto.forcustomers.model;

/**
 * A category of partners or of a partner's products.
 */
public class Category {
    private String id;
    private String name;
    private String picture;

    public Category(String id, String name, String picture) {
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
