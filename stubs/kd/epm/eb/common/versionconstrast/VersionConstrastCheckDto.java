// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VersionConstrastCheckDto {

    public VersionConstrastCheckDto() {
    }

    public void setCurrentEntityViewId(Object currentEntityViewId) {
    }

    public void setDimensions(Object dimensions) {
    }

    public void setDataSetId(Object datasetId) {
    }

    public void setViewGroupViewsMap(Object viewGroupViewsMap) {
    }

    public void setDefaultDimMember(Object object) {
    }

    public Map<String, String> getDefaultDimMember() {
        return null;
    }

    public Map<String, List<Long>> getViewGroupViewsMap() {
        return null;
    }

    public void add(Map memberMap, VersionConstrastData data, List points) {
    }

    public VersionConstrastData getData(Map memberMap) {
        return null;
    }

    public VersionConstrastNode getRoot() {
        return null;
    }

    public List<Long> getDimensions() {
        return null;
    }

    public List<Long> getShowDimensions() {
        return null;
    }

    public boolean isHasDeletedHistory() {
        return false;
    }

    public void setHasDeletedHistory(boolean flag) {
    }

    public void setTargetProcessType(Object object) {
    }

    public void setTargetSchemeId(Object object) {
    }

    public void setFloatRow(VersionConstrastData data) {
    }

    public Map<Long, List<Long>> getMemberIdList() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }


    public List<VersionConstrastNode> getSelectedNodes() {
        return null;
    }

    public <D extends VersionConstrastSimpleData> D getFloatRow() {
        return null;
    }

    public String getTargetProcessType() {
        return null;
    }

    public Long getTargetSchemeId() {
        return null;
    }

    public void filterCellClick(Object startRow, Object endRow, Object startCol, Object endCol) {
    }

    public void setSelectedNodes(Object object) {
    }

    public Object getCurrentEntityViewId() {
        return null;
    }
}
