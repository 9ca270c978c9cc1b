// Stand-in, not the real class: only what this project calls. A tree of cells: below the root one level per dimension of
// getDimensions (in that order), each child keyed by the index of its member in getMemberIdList of that dimension; add puts
// a cell's data and points (x column, y row) into its leaf, getData/getPoints find them by the cell's members. Keeps what is
// set; its JSON (fastjson out, Jackson in) gives it back.
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VersionConstrastCheckDto {

    private VersionConstrastNode root = new VersionConstrastNode();
    private List<Long> dimensions = new ArrayList<>();
    private List<Long> showDimensions = new ArrayList<>();
    private Map<Long, List<Long>> memberIdList = new LinkedHashMap<>();
    private Object currentEntityViewId;
    private Long dataSetId;
    private Map<String, List<Long>> viewGroupViewsMap;
    private Map<String, String> defaultDimMember;
    private boolean hasDeletedHistory;
    private String targetProcessType;
    private Long targetSchemeId;
    private VersionConstrastData floatRow;
    private List<VersionConstrastNode> selectedNodes;

    public VersionConstrastCheckDto() {
    }

    public void setCurrentEntityViewId(Object currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }

    public void setDimensions(Object dimensions) {
        this.dimensions = new ArrayList<>();
        if (dimensions != null) {
            ((List<?>) dimensions).forEach(d -> this.dimensions.add(kd.epm.eb.common.utils.IDUtils.toLong(d)));
        }
    }

    public void setDataSetId(Object datasetId) {
        this.dataSetId = kd.epm.eb.common.utils.IDUtils.toLong(datasetId);
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setViewGroupViewsMap(Object viewGroupViewsMap) {
        this.viewGroupViewsMap = null;
        if (viewGroupViewsMap != null) {
            this.viewGroupViewsMap = new LinkedHashMap<>();
            ((Map<?, ?>) viewGroupViewsMap).forEach((k, v) -> this.viewGroupViewsMap.put(String.valueOf(k),
                    new ArrayList<>(((List<?>) v).stream().map(kd.epm.eb.common.utils.IDUtils::toLong).toList())));
        }
    }

    public void setDefaultDimMember(Object defaultDimMember) {
        this.defaultDimMember = (Map<String, String>) defaultDimMember;
    }

    public Map<String, String> getDefaultDimMember() {
        return defaultDimMember;
    }

    public Map<String, List<Long>> getViewGroupViewsMap() {
        return viewGroupViewsMap;
    }

    /** Puts the cell of these members (dimension id to member id) into its leaf: its data (when given) and its points. */
    public void add(Map memberMap, VersionConstrastData data, List points) {
        VersionConstrastNode node = root;
        for (Long dimId : dimensions) {
            List<Long> ids = memberIdList.computeIfAbsent(dimId, k -> new ArrayList<>());
            Long memberId = kd.epm.eb.common.utils.IDUtils.toLong(memberMap.get(dimId));
            int index = ids.indexOf(memberId);
            if (index < 0) {
                ids.add(memberId);
                index = ids.size() - 1;
            }
            node = node.getChildNode().computeIfAbsent((long) index, k -> new VersionConstrastNode());
        }
        if (data != null) {
            node.setData(data);
        }
        if (points != null) {
            node.getPoints().addAll((List<Point>) points);
        }
    }

    private VersionConstrastNode find(Map memberMap) {
        VersionConstrastNode node = root;
        for (Long dimId : dimensions) {
            List<Long> ids = memberIdList.get(dimId);
            int index = ids == null ? -1 : ids.indexOf(kd.epm.eb.common.utils.IDUtils.toLong(memberMap.get(dimId)));
            node = index < 0 ? null : node.getChildNode().get((long) index);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    public VersionConstrastData getData(Map memberMap) {
        VersionConstrastNode node = find(memberMap);
        return node == null ? null : node.getData();
    }

    /** The points (x column, y row) of the cell of these members in the report, null when the report has no such cell. */
    public List<Point> getPoints(Map memberMap) {
        VersionConstrastNode node = find(memberMap);
        return node == null ? null : node.getPoints();
    }

    public VersionConstrastNode getRoot() {
        return root;
    }

    public void setRoot(VersionConstrastNode root) {
        this.root = root;
    }

    public List<Long> getDimensions() {
        return dimensions;
    }

    public List<Long> getShowDimensions() {
        return showDimensions;
    }

    public boolean isHasDeletedHistory() {
        return hasDeletedHistory;
    }

    public void setHasDeletedHistory(boolean hasDeletedHistory) {
        this.hasDeletedHistory = hasDeletedHistory;
    }

    public void setTargetProcessType(Object targetProcessType) {
        this.targetProcessType = targetProcessType == null ? null : targetProcessType.toString();
    }

    public void setTargetSchemeId(Object targetSchemeId) {
        this.targetSchemeId = kd.epm.eb.common.utils.IDUtils.toLong(targetSchemeId);
    }

    public void setFloatRow(VersionConstrastData data) {
        this.floatRow = data;
    }

    @com.alibaba.fastjson.annotation.JSONField(serialzeFeatures = com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString)
    public Map<Long, List<Long>> getMemberIdList() {
        return memberIdList;
    }

    public boolean isEmpty() {
        return root.getChildNode().isEmpty();
    }


    public List<VersionConstrastNode> getSelectedNodes() {
        return selectedNodes;
    }

    public <D extends VersionConstrastSimpleData> D getFloatRow() {
        return (D) floatRow;
    }

    public String getTargetProcessType() {
        return targetProcessType;
    }

    public Long getTargetSchemeId() {
        return targetSchemeId;
    }

    public void filterCellClick(Object startRow, Object endRow, Object startCol, Object endCol) {
    }

    public void setSelectedNodes(Object selectedNodes) {
        this.selectedNodes = (List<VersionConstrastNode>) selectedNodes;
    }

    public Object getCurrentEntityViewId() {
        return currentEntityViewId;
    }
}
