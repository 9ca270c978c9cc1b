// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applyTemplate.entity;

import java.util.List;
import kd.epm.eb.common.applyTemplate.entity.dto.TableColumn;

public class ApplyTemplateTableCfgEntity {

    public ApplyTemplateTableCfgEntity() {
    }

    public String getTablename() {
        return null;
    }

    public void setColumnList(List dimRangeTableCols) {
    }

    public void setColumnjson(Object columnJson) {
    }

    public void setTablename(String table) {
    }

    public void setId(Long tableCfgId) {
    }

    public Object getId() {
        return null;
    }

    public List<TableColumn> getColumnList() {
        return null;
    }

    public void setApplytemplateid(Long templateId) {
    }

    public void setApplytemplatenumber(String templateNumber) {
    }

    public void setApplytemplateid(long copyId) {
    }

    public String getColumnjson() {
        return null;
    }
}
