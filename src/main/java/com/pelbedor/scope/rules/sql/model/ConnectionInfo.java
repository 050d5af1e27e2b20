/*
 * Holds six descriptive strings about a JDBC connection's database and driver, filled in through
 * the nested Builder and read back through getters. Each with-method of the builder sets one field
 * and returns the builder for chaining, and build() copies the current values into a new instance
 * whose fields are final. Later builder changes therefore do not reach instances already built,
 * and any field never set stays null.
 */
package com.pelbedor.scope.rules.sql.model;

/**
 * What a JDBC connection tells about its database and driver.
 */
public class ConnectionInfo {

    private final String productName;
    private final String productVersion;
    private final String url;
    private final String userName;
    private final String driverName;
    private final String driverVersion;

    /**
     * Private, so instances come only from Builder.build(), which passes the builder whose values
     * are copied at that moment.
     */
    private ConnectionInfo(Builder builder) {
        this.productName = builder.productName;
        this.productVersion = builder.productVersion;
        this.url = builder.url;
        this.userName = builder.userName;
        this.driverName = builder.driverName;
        this.driverVersion = builder.driverVersion;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVersion;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Mutable and unsynchronized; one builder can produce several instances, each a snapshot of
     * the values it held when build() ran.
     */
    public static class Builder {
        private String productName;
        private String productVersion;
        private String url;
        private String userName;
        private String driverName;
        private String driverVersion;

        public Builder withProductName(String productName) {
            this.productName = productName;
            return this;
        }

        public Builder withProductVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public Builder withUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder withDriverName(String driverName) {
            this.driverName = driverName;
            return this;
        }

        public Builder withDriverVersion(String driverVersion) {
            this.driverVersion = driverVersion;
            return this;
        }

        public ConnectionInfo build() {
            return new ConnectionInfo(this);
        }
    }
}
