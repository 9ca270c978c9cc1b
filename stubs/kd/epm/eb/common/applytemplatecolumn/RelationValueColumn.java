// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

public class RelationValueColumn extends BaseColumn {

    public String getHcolumnkey() {
        return null;
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return null;
    }

    public boolean isIssummary() {
        return false;
    }

    public void setHcolumnkey(Object object) {
    }
}
