package com.quameto.forcustomers.model;

/**
 * A saved location. Only used as the element type of GetJekApplication.locations, which nothing
 * reads or fills yet.
 */
public class CustomLocation {
}
