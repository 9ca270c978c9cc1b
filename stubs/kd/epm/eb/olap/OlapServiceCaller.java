// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap;

import java.util.List;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

public class OlapServiceCaller implements IOlapServiceCaller {

    public OlapServiceCaller() {
    }

    public List<IKDCell> get(IKDOlapRequest olapRequest) {
        return null;
    }
}
