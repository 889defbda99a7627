// Stand-in for the Places SDK class com.google.android.libraries.places.api.model.Place,
// for runs and tests on this machine (no Google services here).
// Tests build one with Place.builder().setId(..).setName(..).build().
package com.google.android.libraries.places.api.model;

public final class Place {

    public enum Field {
        ID,
        NAME
    }

    private final String id;
    private final String name;
    private final String address;

    private Place(Builder builder) {
        id = builder.id;
        name = builder.name;
        address = builder.address;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Null unless set: the address is not among the fields the app asks for. */
    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", name=" + name + ", address=" + address + "}";
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String id;
        private String name;
        private String address;

        private Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Place build() {
            return new Place(this);
        }
    }
}
