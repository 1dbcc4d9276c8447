package kd.bos.db;

/**
 * Stand-in for the host platform: the database a raw SQL statement goes to (all routes share the
 * one embedded H2 database here).
 */
public class DBRoute {

    public DBRoute(String routeKey) {
        // one database serves every route
    }

}
