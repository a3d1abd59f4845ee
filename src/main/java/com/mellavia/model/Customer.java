package com.mellavia.model;

/**
 * The order's customer; the module reads none of its fields.
 */
public class Customer {
}
