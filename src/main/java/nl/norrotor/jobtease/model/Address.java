/*
 * Holds one postal address with coordinates and formats its street and city lines for display.
 */
package nl.norrotor.jobtease.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Address implements Parcelable {

    public String street = "";
    public String house_number = "";
    public String zip_code = "";
    public String city = "";
    public double latitude = 0.0;
    public double longitude = 0.0;

    public Address(String _street, String _house_number, String _zip_code, String _city, double _latitude, double _longitude) {

        this.street = _street;
        this.house_number = _house_number;
        this.zip_code = _zip_code;
        this.city = _city;
        this.latitude = _latitude;
        this.longitude = _longitude;
    }

    public String getAddress() {
        // Puts street and number on the first line and zip code and city on the second, so S, N, Z
        // and C give "S N\nZ C"; a null field prints as null.
        String address = String.format("%s %s\n%s %s",this.street, this.house_number, this.zip_code, this.city);
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
