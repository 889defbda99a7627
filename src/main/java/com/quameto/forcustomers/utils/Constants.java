package com.quameto.forcustomers.utils;

/**
 * Addresses of the app's server and of the web services it uses. Each base is a setting (a system
 * property) whose default is the production address, so that runs and tests can point it at a
 * server on this machine.
 */
public class Constants {

    private static final String server = System.getProperty("forcustomers.server", "https://ride-app.example/");
    private static final String google = System.getProperty("forcustomers.google", "https://maps.googleapis.com/maps/api/");

    public static final String baseUrl = server + "sync/";
    public static final String base2Url = server + "api/";
    public static final String rootUrl = server;
    public static final String googleDirectionApiUrl = google + "directions/";
    public static final String googlePlaceApiUrl = google + "place/";
    public static final String ipaymuUrl = System.getProperty("forcustomers.ipaymu", "https://my.ipaymu.com/");
    public static final String ipaymuKey = System.getProperty("forcustomers.ipaymuKey", "");
}
