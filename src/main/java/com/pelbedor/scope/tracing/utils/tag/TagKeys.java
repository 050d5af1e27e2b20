/*
 * Tag-name constants, grouped into top-level, network and database classes. Because reflection
 * looks them up by field name, renaming or moving a field breaks those readers without any compile
 * error.
 */
package com.pelbedor.scope.tracing.utils.tag;

/**
 * Tag names. The advices woven into JDK classes read these fields by name through reflection.
 */
public class TagKeys {

    public static final String SPAN_KIND = "span.kind";
    /**
     * Same string as EventValues.General.ERROR, but used here as a tag name.
     */
    public static final String ERROR = "error";

    public static class Network {
        public static final String HTTP_URL = "http.url";
        public static final String HTTP_METHOD = "http.method";
        public static final String HTTP_STATUS_CODE = "http.status_code";
        public static final String PEER_HOSTNAME = "peer.hostname";
        public static final String PEER_IPV4 = "peer.ipv4";
        public static final String PEER_PORT = "peer.port";
    }

    public static class DB {
        public static final String DB_TYPE = "db.type";
        public static final String DB_USER = "db.user";
        public static final String DB_INSTANCE = "db.instance";
        public static final String DB_STATEMENT = "db.statement";
    }
}
