package com.minelia.core.utils;

/**
 * An order bound by the test JiBX binding (src/test/jibx).
 */
public class Order {

    String id;
    String item;
    int quantity;
    Integer total;
}
