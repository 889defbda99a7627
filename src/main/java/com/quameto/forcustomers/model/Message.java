package com.quameto.forcustomers.model;

/**
 * One chat bubble. isLeft is true for a received message and false for one the user sent; time
 * is also used as the sending status ("Mengirim...", "Tidak terkirim").
 */
public class Message {
    private String body;
    private String time;
    private boolean isLeft;

    public Message(String body, String time, boolean isLeft) {
        this.body = body;
        this.time = time;
        this.isLeft = isLeft;
    }

    public String getBody() {
        return body;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isLeft() {
        return isLeft;
    }
}
