/*
 * Holds one search area as a centre latitude and longitude, a locality name and a radius; the
 * constructor sets all four.
 */
package nl.norrotor.jobtease.model;

public class JobLocation {

    public double latitude = 0.0;
    public double longitude = 0.0;
    public String locality = "";
    public int radius = -1;

    public JobLocation(double latitude, double longitude, String locality, int radius) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.locality = locality;
        this.radius = radius;
    }
}
