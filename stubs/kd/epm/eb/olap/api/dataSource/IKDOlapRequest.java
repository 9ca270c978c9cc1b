// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.dataSource;

public class IKDOlapRequest {

    public Properties getProperties() {
        return new Properties();
    }

    /** The request's query options. */
    public static class Properties {

        public void setPropertyValue(String key, Object value) {
        }
    }
}
