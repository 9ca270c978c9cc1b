// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList {

    public ColumnList() {
    }

    public List<BaseColumn> getColumns() {
        return null;
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return null;
    }

    public void setColumns(List baseColumns) {
    }

    public Map<String, String> getEntityinfomap() {
        return null;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return null;
    }

    public void setColumns(Collection columnsCopy) {
    }

    public void addColumn(BaseColumn baseColumn) {
    }

    public void setBizTableConfigList(List bizTableConfigList) {
    }

    public BizTableConfig getBizTableConfig(Object tabKey) {
        return null;
    }

    public void addBizTableConfig(BizTableConfig bizTableConfig) {
    }
}
