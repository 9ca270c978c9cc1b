// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.db;

public class DBRoute {

    public DBRoute() {
    }

    public static Object meta;

    public static Object permission;

    public DBRoute(String routeKey) {
    }

    /**
     * Always null here, not a route.
     */
    public static DBRoute of(String routeKey) {
        return null;
    }
}
