/*
 * Holds the five strings of one balance change, set once in the constructor and afterwards only
 * read through getters. No value is parsed or checked here, so turning amounts or dates into
 * numbers or formatted text is left to whatever displays them.
 */
package com.quameto.forcustomers.model;

/**
 * One change of the user's balance, with every value kept as the server's string.
 */
public class Mutation {
    private String date;
    private String amount;
    private String balance;
    private String type;
    private String note;

    public Mutation(String date, String amount, String balance, String type, String note) {
        this.date = date;
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.note = note;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getBalance() {
        return balance;
    }

    public String getType() {
        return type;
    }

    public String getNote() {
        return note;
    }
}
