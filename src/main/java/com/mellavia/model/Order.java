/*
 * Carries one order as Gson maps it from JSON, nesting a Customer, a CustomerStatus and an
 * OrderStatus so that a single parse fills the whole object graph. Getters and setters assign and
 * return fields directly, without validation, so a nested object passed in or handed out is shared
 * by reference with the caller.
 */
package com.mellavia.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Order {
    /**
     * A primitive, so it is 0 when the JSON key is absent or null. A reader can't tell a missing
     * id from the value 0.
     */
    @SerializedName("user_id")
    @Expose
    private long userId;
    @SerializedName("customer")
    @Expose
    private Customer customer;
    /**
     * Kept as free text; no set of allowed event types is enforced here.
     */
    @SerializedName("event_type")
    @Expose
    private String eventType;
    /**
     * Stored as the raw JSON string; it is not parsed into a time.
     */
    @SerializedName("ready_time")
    @Expose
    private String readyTime;
    @SerializedName("contextual_arrival_info")
    @Expose
    private String contextualArrivalInfo;
    /**
     * Typed as Object, so Gson builds maps and lists from the JSON shape, and callers must cast
     * with care.
     */
    @SerializedName("vehicle_details")
    @Expose
    private Object vehicleDetails;
    /**
     * Stays null when the key is absent or null in the JSON, so check it before reading
     * coordinates or status from it.
     */
    @SerializedName("customer_status")
    @Expose
    private CustomerStatus customerStatus;
    /**
     * Held as text, so any leading zeros in a JSON string value are kept.
     */
    @SerializedName("store_number")
    @Expose
    private String storeNumber;
    @SerializedName("punchh_order_id")
    @Expose
    private String punchhOrderId;
    /**
     * Null when the JSON has no order_status key.
     */
    @SerializedName("order_status")
    @Expose
    private OrderStatus orderStatus;
    @SerializedName("handoff_mode")
    @Expose
    private String handoffMode;
    @SerializedName("user_name")
    @Expose
    private String userName;
    /**
     * A plain string with no link to the other order identifier field; nothing here keeps the two
     * consistent.
     */
    @SerializedName("order_id")
    @Expose
    private String orderId;
    /**
     * A primitive like userId, so an absent claim reads as 0 rather than null.
     */
    @SerializedName("claimed_user_id")
    @Expose
    private long claimedUserId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getReadyTime() {
        return readyTime;
    }

    public void setReadyTime(String readyTime) {
        this.readyTime = readyTime;
    }

    public String getContextualArrivalInfo() {
        return contextualArrivalInfo;
    }

    public void setContextualArrivalInfo(String contextualArrivalInfo) {
        this.contextualArrivalInfo = contextualArrivalInfo;
    }

    public Object getVehicleDetails() {
        return vehicleDetails;
    }

    public void setVehicleDetails(Object vehicleDetails) {
        this.vehicleDetails = vehicleDetails;
    }

    public CustomerStatus getCustomerStatus() {
        return customerStatus;
    }

    public void setCustomerStatus(CustomerStatus customerStatus) {
        this.customerStatus = customerStatus;
    }

    public String getStoreNumber() {
        return storeNumber;
    }

    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }

    public String getPunchhOrderId() {
        return punchhOrderId;
    }

    public void setPunchhOrderId(String punchhOrderId) {
        this.punchhOrderId = punchhOrderId;
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getHandoffMode() {
        return handoffMode;
    }

    public void setHandoffMode(String handoffMode) {
        this.handoffMode = handoffMode;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getClaimedUserId() {
        return claimedUserId;
    }

    public void setClaimedUserId(long claimedUserId) {
        this.claimedUserId = claimedUserId;
    }

}
