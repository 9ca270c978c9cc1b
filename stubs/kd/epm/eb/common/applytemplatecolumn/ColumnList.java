// Stand-in, not the real class: the columns of an apply template with its entity map, subtotal and business-plan tab
// configs, keeping what is set (a new one has an empty entity map, no columns and no tabs).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;

public class ColumnList {

    private List<BaseColumn> columns = new ArrayList<>();
    private List<BizTableConfig> bizTableConfigList = new ArrayList<>();
    private Map<String, String> entityinfomap = new LinkedHashMap<>();
    private ApplyTemplateSubTotal applyTemplateSubTotal;

    public ColumnList() {
    }

    public List<BaseColumn> getColumns() {
        return columns;
    }

    public List<BizTableConfig> getBizTableConfigList() {
        return bizTableConfigList;
    }

    public void setColumns(List baseColumns) {
        this.columns = baseColumns == null ? new ArrayList<>() : new ArrayList<>(baseColumns);
    }

    public Map<String, String> getEntityinfomap() {
        return entityinfomap;
    }

    public void setEntityinfomap(Map<String, String> entityinfomap) {
        this.entityinfomap = entityinfomap;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return applyTemplateSubTotal;
    }

    public void setApplyTemplateSubTotal(ApplyTemplateSubTotal applyTemplateSubTotal) {
        this.applyTemplateSubTotal = applyTemplateSubTotal;
    }

    public void setColumns(Collection columnsCopy) {
        this.columns = columnsCopy == null ? new ArrayList<>() : new ArrayList<>(columnsCopy);
    }

    public void addColumn(BaseColumn baseColumn) {
        columns.add(baseColumn);
    }

    public void setBizTableConfigList(List bizTableConfigList) {
        this.bizTableConfigList = bizTableConfigList == null ? new ArrayList<>() : new ArrayList<>(bizTableConfigList);
    }

    public BizTableConfig getBizTableConfig(Object tabKey) {
        return bizTableConfigList.stream().filter(c -> c.getTabKey() != null && c.getTabKey().equals(String.valueOf(tabKey))).findFirst().orElse(null);
    }

    public void addBizTableConfig(BizTableConfig bizTableConfig) {
        bizTableConfigList.add(bizTableConfig);
    }
}
