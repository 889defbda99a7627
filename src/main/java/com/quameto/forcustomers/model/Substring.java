/*
 * Holds an offset and a length in private fields, with no methods.
 */
package com.quameto.forcustomers.model;

public class Substring {
    private int offset;
    private int length;
}
