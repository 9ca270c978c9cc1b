// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ColumnsContext {

    public ColumnsContext() {
    }

    public ColumnsContext(List main_collect, List biz_collect, int entityseq) {
    }

    public List<BaseColumn> getMainColumns() {
        return null;
    }

    public int getEntitySeq() {
        return 0;
    }

    public List<BaseColumn> getBizColumns() {
        return null;
    }
}
