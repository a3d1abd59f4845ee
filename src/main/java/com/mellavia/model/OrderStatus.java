/*
 * Gson model of an order's status object; only its exposed status string is read.
 */
package com.mellavia.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderStatus {
    @SerializedName("status")
    @Expose
    private String status;

    public String getStatus() {
        return status;
    }

}
