// Stand-in, not the real class: only what this project calls; the main and business columns of a template's entries
// and the entries' number, as given.
package kd.epm.eb.common.applybill;

import java.util.List;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ColumnsContext {

    private List<BaseColumn> mainColumns;
    private List<BaseColumn> bizColumns;
    private int entitySeq;

    public ColumnsContext() {
    }

    public ColumnsContext(List main_collect, List biz_collect, int entityseq) {
        this.mainColumns = main_collect;
        this.bizColumns = biz_collect;
        this.entitySeq = entityseq;
    }

    public List<BaseColumn> getMainColumns() {
        return mainColumns;
    }

    public int getEntitySeq() {
        return entitySeq;
    }

    public List<BaseColumn> getBizColumns() {
        return bizColumns;
    }
}
