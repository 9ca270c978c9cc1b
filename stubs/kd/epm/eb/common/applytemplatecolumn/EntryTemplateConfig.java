// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;

public class EntryTemplateConfig {

    public List<String> getDimKeysList() {
        return null;
    }

    public Map<String, String> selectColumnMapDimNum() {
        return null;
    }

    public Map<String, Integer> getColumnIndex() {
        return null;
    }

    public java.util.Set<String> getAggKeys() {
        return null;
    }

    public List<BaseColumn> getEntryColumns() {
        return null;
    }

    public Long getDatasetId() {
        return null;
    }

    public String getUnit() {
        return null;
    }

    public Set<String> getCurrencyColumnKeys() {
        return null;
    }

    public Set<String> getDetailAtColumn() {
        return null;
    }

    public long getTemplateID() {
        return 0L;
    }

    public Map<String, List<String>> getRowDimisionAutoUpdateColumnKeys() {
        return null;
    }

    public List<BaseColumn> selectEntryColumnsNoDimText() {
        return null;
    }

    public String getSubtotalKey() {
        return null;
    }

    public Set<String> getModifKeys() {
        return null;
    }

    public List<String> getRowDimNums() {
        return null;
    }

    public List<String> getNotTreeDimKeys() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getBusPlanDetailKey() {
        return null;
    }

    public String getEntryTable() {
        return null;
    }

    public String getCombineDimensionKey() {
        return null;
    }

    public List<ApplyTemplateBizRange> getApplyTemplateBizRanges() {
        return null;
    }

    public Map<String, String> getBizSumColumns() {
        return null;
    }

    public String getBizPlanTabKey() {
        return null;
    }

    public Map<String, List<String>> getBizplanTabKeyFieldsMap() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Map<String, String> getSplitSubKeyMap() {
        return null;
    }

    public Map<String, BaseColumn> selectColumnMap() {
        return null;
    }

    public Map<String, String> getSplitColumnMap() {
        return null;
    }

    public Object getOrgColumnKey() {
        return null;
    }

    public Map getRefDimKeyMap() {
        return null;
    }

    public void setSplitSubKeyMap(Map splitSubKeyMap) {
    }

    public void setSplitColumnMap(Map splitColumnMap) {
    }

    public void setSummaryDisplayKeys(Set summaryDisplayKeys) {
    }

    public void setApplyTemplateSubTotal(Object applyTemplateSubTotal) {
    }

    public Set<String> getColDimNums() {
        return null;
    }

    public Map<String, Long> getHiddenDimMemMap() {
        return null;
    }

    public String getBizDetailKey() {
        return null;
    }

    public Long getModelId() {
        return null;
    }

    public Set<String> getSummaryDisplayKeys() {
        return null;
    }

    public ApplyTemplateSubTotal getApplyTemplateSubTotal() {
        return null;
    }

    public java.util.Set<String> getAdjDetailDimNums() {
        return null;
    }
}
