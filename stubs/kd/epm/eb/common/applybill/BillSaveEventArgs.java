// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillSaveEventArgs {

    public BillSaveEventArgs() {
    }

    public void setAllEntitySourceData(Map allSourceData) {
    }

    public boolean isReloadPage() {
        return false;
    }

    public Map<String, List<Integer>> getToDelRowIndexs() {
        return null;
    }

    public void setReloadPage(boolean reloadPage) {
    }

    public void setHasNewRow(boolean hasNewRow) {
    }

    public void setToSaveRowsData(List toSaveRowsData) {
    }

    public void setToUpdateRowsData(List toUpdateRowsData) {
    }

    public void setAllChangeRecord(Map allAuditRecordObjs) {
    }

    public void setToDelRowIndexs(Map allToDelRowIndex) {
    }

    public void setNewRowIndexMapId(Map allNewRowIndexMapId) {
    }

    public Map<String, List<AuditRecordObj>> getAllChangeRecord() {
        return null;
    }

    public void setNewRowIdsToLock(Map newRowIdMapTempNum) {
    }

    public Map<String, Map<Long, Map<String, Object>>> getDetailRowSplitData() {
        return null;
    }

    public Map<String, Set<Long>> getNewRowIdsToLock() {
        return null;
    }

    public void setBlendedSaveOlap(boolean blendedSaveOlap) {
    }

    public void setDetailRowSplitData(Map detailRowSplitData) {
    }

    public List<Object[]> getToSaveRowsData() {
        return null;
    }

    public List<Object[]> getToUpdateRowsData() {
        return null;
    }

    public Map<String, Map<Integer, Long>> getNewRowIndexMapId() {
        return null;
    }

    public void setOpKey(String opKey) {
    }

    public void setSubmit(boolean isSubmit) {
    }

    public String getOpKey() {
        return null;
    }

    public java.util.Map<String, Object> getAllEntitySourceData() {
        return null;
    }

    public Object isBlendedSaveOlap() {
        return null;
    }
}
