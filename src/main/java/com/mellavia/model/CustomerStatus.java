/*
 * Holds one customer-status record as Gson maps it from JSON. Each @SerializedName sets the JSON
 * key, and @Expose keeps the field when Gson is built to skip unannotated fields. The accessors
 * only read and write fields, with no checks or conversion.
 */
package com.mellavia.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CustomerStatus {
    /**
     * Typed as Object, so Gson picks the Java type from the JSON value itself: a number becomes a
     * Double, text a String and a nested object a map, and callers must check the type before
     * casting.
     */
    @SerializedName("distance")
    @Expose
    private Object distance;
    @SerializedName("lat")
    @Expose
    private double lat;
    /**
     * The field is named _long because long is a Java keyword. The JSON key "long" still lands
     * here, and like lat it stays 0.0 when the key is missing.
     */
    @SerializedName("long")
    @Expose
    private double _long;
    /**
     * Timestamps are kept as raw strings and are never parsed here.
     */
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * Also typed as Object, so its runtime type follows the JSON value, as with distance.
     */
    @SerializedName("arrival_time")
    @Expose
    private Object arrivalTime;
    @SerializedName("status")
    @Expose
    private String status;
    /**
     * Defaults to false when the key is absent, so a missing value reads the same as false.
     */
    @SerializedName("location_service")
    @Expose
    private boolean locationService;

    public Object getDistance() {
        return distance;
    }

    public void setDistance(Object distance) {
        this.distance = distance;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLong() {
        return _long;
    }

    public void setLong(double _long) {
        this._long = _long;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Object getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Object arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isLocationService() {
        return locationService;
    }

    public void setLocationService(boolean locationService) {
        this.locationService = locationService;
    }

}
