// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.Date;

public class OffsetExecuteParam {

    public OffsetExecuteParam() {
    }

    public OffsetExecuteParam(long modelId, long bizModelId, String datatype, String version, Object date, Object date2, Long viewId, ArrayList arrayList) {
    }

    public Date getStartDate() {
        return null;
    }

    public Date getEndDate() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public String getDatatype() {
        return null;
    }
}
