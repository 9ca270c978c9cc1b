// Stand-in, not the real class: a dynamic template's model without any spreadsheet engine: it keeps the base info, the
// page, viewpoint and hidden dimensions with their members, the area's row and column dimensions (getRowcolDims) and headers, the
// partition and header-area settings, dimension views, filter dimensions, formulas and style info (not written), and gives the members it quotes. FixtemplateSerializerUtil writes and
// reads it ("type":"dynamic").
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class DefaultTemplateModel implements ITemplateModel {

    private BgTemplate templateBaseInfo;
    private Long modelId;
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    private final AreaRangeEntry areaRangeEntry = new AreaRangeEntry();
    private IPartitionSetting partitionSetting;
    private Object headAreaSetting;
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private List<String> filterDims = new ArrayList<>();
    private final Map<String, Map<String, String>> formulaMap = new HashMap<>();
    private Object metricCellStyleInfo = new ArrayList<>();
    private Boolean hideMetric = false;
    private Object spreadSerial;

    public DefaultTemplateModel() {
    }

    /** The dynamic template's one area: its row and column dimensions and headers, and where the metrics are. */
    public static class AreaRangeEntry implements IAreaRangeEntry {

        private List<IDimension> rowdimensions = new ArrayList<>();
        private List<IDimension> coldimensions = new ArrayList<>();
        private List<IHeaderInfo> rowHeaders = new ArrayList<>();
        private List<IHeaderInfo> colHeaders = new ArrayList<>();
        private Boolean metricInRow;

        public Boolean isMetricInRow() {
            return metricInRow;
        }

        public void setMetricInRow(Object metricInRow) {
            this.metricInRow = metricInRow == null ? null : Boolean.valueOf(String.valueOf(metricInRow));
        }

        public List<IDimension> getRowdimensions() {
            return rowdimensions;
        }

        public List<IDimension> getColdimensions() {
            return coldimensions;
        }

        public void addRowdimension(DefaultDimension dimEntity) {
            rowdimensions.add(dimEntity);
        }

        public void addColdimension(DefaultDimension dimEntity) {
            coldimensions.add(dimEntity);
        }

        public List<IHeaderInfo> getRowHeaders() {
            return rowHeaders;
        }

        public List<IHeaderInfo> getColHeaders() {
            return colHeaders;
        }

        public void setRowdimensions(List dimensions) {
            this.rowdimensions = dimensions;
        }

        public void setColdimensions(List dimensions) {
            this.coldimensions = dimensions;
        }

        public void setRowHeaders(List headerInfos) {
            this.rowHeaders = headerInfos;
        }

        public void setColHeaders(List headerInfos) {
            this.colHeaders = headerInfos;
        }
    }

    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    public void setTemplateBaseInfo(Object templateBaseInfo) {
        this.templateBaseInfo = (BgTemplate) templateBaseInfo;
    }

    public Long getModelId() {
        return modelId != null ? modelId : templateBaseInfo == null ? null : templateBaseInfo.getModelID();
    }

    public void setModelId(Object modelId) {
        this.modelId = modelId == null ? null : Long.valueOf(String.valueOf(modelId));
    }

    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    public void addPagemembentry(IPageDimensionEntry pageDimensionEntry) {
        pagemembentry.add(pageDimensionEntry);
    }

    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        return viewpointmembentry;
    }

    public void addViewpointmembentry(IViewPointDimensionEntry viewpoint) {
        viewpointmembentry.add(viewpoint);
    }

    public List<IViewPointDimensionEntry> getHidedimentry() {
        return hidedimentry;
    }

    public void addHidedimentry(IViewPointDimensionEntry dimEntry) {
        hidedimentry.add(dimEntry);
    }

    public IAreaRangeEntry getAreaRangeEntry() {
        return areaRangeEntry;
    }

    /** The numbers of the area's row dimensions, then of its column dimensions. */
    public List<String> getRowcolDims() {
        List<String> dims = new ArrayList<>();
        areaRangeEntry.getRowdimensions().forEach(dim -> dims.add(dim.getNumber()));
        areaRangeEntry.getColdimensions().forEach(dim -> dims.add(dim.getNumber()));
        return dims;
    }

    public IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    public void setPartitionSetting(IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    public Object getHeadAreaSetting() {
        return headAreaSetting;
    }

    public void setHeadAreaSetting(IHeaderAreaSetting headerAreaSetting) {
        this.headAreaSetting = headerAreaSetting;
    }

    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    public Map<String, Long> getDimensionView() {
        return dimemsionViews;
    }

    public void setDimemsionViews(Object dimemsionViews) {
        this.dimemsionViews = (Map<String, Long>) dimemsionViews;
    }

    public List<String> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List filterDimNumbers) {
        this.filterDims = filterDimNumbers;
    }

    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public List<kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo> getMetricCellStyleInfo() {
        return (List<kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo>) metricCellStyleInfo;
    }

    public void setMetricCellStyleInfo(Object metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    public boolean getIsHideMetric() {
        return Boolean.TRUE.equals(hideMetric);
    }

    public void setIsHideMetric(Boolean hideMetric) {
        this.hideMetric = hideMetric;
    }

    public Object getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerilal(Object spreadserial) {
        this.spreadSerial = spreadserial;
    }

    /** The members the template quotes, by dimension number: page, viewpoint and hidden dimensions, and the partitions' members and metrics. */
    private Map<String, java.util.Collection<kd.epm.eb.common.model.Member>> quotedMembers() {
        Map<String, java.util.Collection<kd.epm.eb.common.model.Member>> quoted = new java.util.LinkedHashMap<>();
        pagemembentry.forEach(e -> e.getMembers().forEach(m -> addQuoted(quoted, e.getDimension().getNumber(), m.getId(), m.getNumber(), m.getName(), m.getScope())));
        viewpointmembentry.forEach(e -> addQuoted(quoted, e.getDimension().getNumber(), e.getMember().getId(), e.getMember().getNumber(), e.getMember().getName(), e.getMember().getScope()));
        hidedimentry.forEach(e -> addQuoted(quoted, e.getDimension().getNumber(), e.getMember().getId(), e.getMember().getNumber(), e.getMember().getName(), e.getMember().getScope()));
        if (partitionSetting != null) {
            List<kd.epm.eb.spread.template.partition.RowColPartition> partitions = new ArrayList<>();
            if (partitionSetting.getRowPartition() != null) partitions.addAll(partitionSetting.getRowPartition());
            if (partitionSetting.getColPartition() != null) partitions.addAll(partitionSetting.getColPartition());
            for (kd.epm.eb.spread.template.partition.RowColPartition partition : partitions) {
                partition.getRowColDimensionEntries().forEach(e -> e.getMembers().forEach(m -> addQuoted(quoted, e.getDimension().getNumber(), m.getId(), m.getNumber(), m.getName(), m.getScope())));
                partition.getMetricDimMmebers().forEach(m -> addQuoted(quoted, "Metric", m.getId(), m.getNumber(), null, 10));
            }
        }
        return quoted;
    }

    private static void addQuoted(Map<String, java.util.Collection<kd.epm.eb.common.model.Member>> quoted, String dim, Long id, String number, Object name, int scope) {
        kd.epm.eb.common.model.Member member = new kd.epm.eb.common.model.Member();
        member.setId(id);
        member.setNumber(number);
        member.setName(name == null ? null : name.toString());
        kd.epm.eb.common.cache.impl.Dimension dimension = new kd.epm.eb.common.cache.impl.Dimension();
        dimension.setNumber(dim);
        member.setDimension(dimension);
        member.setRange(scope);
        quoted.computeIfAbsent(dim, k -> new ArrayList<>()).add(member);
    }

    public Map<String, java.util.Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Object object) {
        Map<String, java.util.Collection<String>> result = new java.util.LinkedHashMap<>();
        quotedMembers().forEach((dim, members) -> members.forEach(m -> result.computeIfAbsent(dim, k -> new java.util.LinkedHashSet<>()).add(m.getNumber())));
        return result;
    }

    public Map<String, java.util.Collection<kd.epm.eb.common.model.Member>> retrieveQuoteMembersWithScope() {
        return quotedMembers();
    }

    private kd.epm.eb.spread.template.spread.style.StyleInfo styleInfo;

    public kd.epm.eb.spread.template.spread.style.StyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(kd.epm.eb.spread.template.spread.style.StyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    /** A dynamic template has no fixed areas. */
    public List<kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting> getAreaRanges() {
        return new ArrayList<>();
    }
}
