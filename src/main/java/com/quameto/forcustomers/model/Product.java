package com.quameto.forcustomers.model;

/**
 * One product of a partner's catalog together with the quantity picked for the cart. The field
 * names are the wire format: Gson writes them as they are into the "product" parameter.
 */
public class Product {
    private String product_id;
    private String product_name;
    private String product_price;
    private String product_qty;

    public Product(String product_id, String product_name, String product_price, String product_qty) {
        this.product_id = product_id;
        this.product_name = product_name;
        this.product_price = product_price;
        this.product_qty = product_qty;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getProduct_price() {
        return product_price;
    }

    public String getProduct_qty() {
        return product_qty;
    }

    public void setProduct_qty(String product_qty) {
        this.product_qty = product_qty;
    }
}
