// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.api.dataSource;

public class IKDOlapRequest {

    public Object getProperties() {
        return null;
    }
}
