package com.quameto.forcustomers.model;

/**
 * A partner (merchant) as the server lists it. Every value is kept as the string it came in as,
 * so lat, lng and isOpen can go into intent extras as strings.
 */
public class Partner {
    private String id;
    private String userid;
    private String name;
    private String picture;
    private String location;
    private String isOpen;
    private String timeOpen;
    private String lat;
    private String lng;

    public Partner(String id, String userid, String name, String picture, String location, String isOpen,
                   String timeOpen, String lat, String lng) {
        this.id = id;
        this.userid = userid;
        this.name = name;
        this.picture = picture;
        this.location = location;
        this.isOpen = isOpen;
        this.timeOpen = timeOpen;
        this.lat = lat;
        this.lng = lng;
    }

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getLocation() {
        return location;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public String getTimeOpen() {
        return timeOpen;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
