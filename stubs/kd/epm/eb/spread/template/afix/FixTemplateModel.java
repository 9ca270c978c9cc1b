// Stand-in, not the real class: a fixed template's model without any spreadsheet engine: it keeps the base info, the
// page, viewpoint and hidden dimensions with their members, the areas (range, row/column dimensions and their members),
// dimension views and the sheet JSON; the quoted members are those it keeps. FixtemplateSerializerUtil writes and reads it.
package kd.epm.eb.spread.template.afix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class FixTemplateModel implements kd.epm.eb.spread.template.ITemplateModel {

    private BgTemplate templateBaseInfo;
    private Long modelId;
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>();
    private final List<IViewPointDimensionEntry> viewpointmembentry = new ArrayList<>();
    private final List<IViewPointDimensionEntry> hidedimentry = new ArrayList<>();
    private final List<IMultiAreaSetting> areaRanges = new ArrayList<>();
    private List<String> rowcolDims = new ArrayList<>();
    private List<String> filterDims = new ArrayList<>();
    private Map<String, Long> dimemsionViews = new HashMap<>();
    private Object spreadSerial;
    private Boolean hideMetric = false;
    private final Map<String, Map<String, String>> formulaMap = new HashMap<>();
    private final Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>();
    private Object metricCellStyleInfo = new ArrayList<>();
    private kd.epm.eb.spread.template.spread.style.StyleInfo styleInfo;
    private kd.epm.eb.spread.template.partition.IPartitionSetting partitionSetting;
    private Object headAreaSetting;

    public FixTemplateModel() {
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

    public List<IMultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    public void addAreaRange(IMultiAreaSetting newAreaSet) {
        areaRanges.add(newAreaSet);
    }

    public IMultiAreaSetting getAreaRangeByArea(String rect) {
        return areaRanges.stream().filter(a -> rect != null && rect.equals(a.getAreaRange())).findFirst().orElse(null);
    }

    public List<String> getRowcolDims() {
        return rowcolDims;
    }

    public void setRowcolDims(List rowcolDims) {
        this.rowcolDims = rowcolDims;
    }

    public List<String> getFilterDims() {
        return filterDims;
    }

    public void setFilterDims(List filterDimNumbers) {
        this.filterDims = filterDimNumbers;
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

    public Object getSpreadSerial() {
        return spreadSerial;
    }

    public void setSpreadSerilal(Object spreadserial) {
        this.spreadSerial = spreadserial;
    }

    public boolean getIsHideMetric() {
        return Boolean.TRUE.equals(hideMetric);
    }

    public void setIsHideMetric(Boolean hideMetric) {
        this.hideMetric = hideMetric;
    }

    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    public Map<String, Map<String, String>> getOutAreaHyperLink() {
        return outAreaHyperLink;
    }

    public List<kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo> getMetricCellStyleInfo() {
        return (List<kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo>) metricCellStyleInfo;
    }

    public void setMetricCellStyleInfo(Object metricCellStyleInfo) {
        this.metricCellStyleInfo = metricCellStyleInfo;
    }

    public kd.epm.eb.spread.template.spread.style.StyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(kd.epm.eb.spread.template.spread.style.StyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public kd.epm.eb.spread.template.partition.IPartitionSetting getPartitionSetting() {
        return partitionSetting;
    }

    public void setPartitionSetting(kd.epm.eb.spread.template.partition.IPartitionSetting partitionSetting) {
        this.partitionSetting = partitionSetting;
    }

    public Object getHeadAreaSetting() {
        return headAreaSetting;
    }

    public void setHeadAreaSetting(kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting headerAreaSetting) {
        this.headAreaSetting = headerAreaSetting;
    }

    public Map<String, List<kd.epm.eb.common.examine.request.ReportRelation>> getReportRelationList(Long modelId,
            kd.epm.eb.common.cache.propertycache.entity.MemberPropCache memberPropCache, Map varValues) {
        return new HashMap<>();
    }

    /** The members the template quotes, by dimension number: page, viewpoint, hidden and area dimensions (of the area starting at areaIndex). */
    public Map<String, Collection<IDimensionMember>> quotedMembers(String areaIndex) {
        Map<String, Collection<IDimensionMember>> quoted = new LinkedHashMap<>();
        if (areaIndex == null) {
            pagemembentry.forEach(e -> quoted.computeIfAbsent(e.getDimension().getNumber(), k -> new ArrayList<>()).addAll(e.getMembers()));
            viewpointmembentry.forEach(e -> quoted.computeIfAbsent(e.getDimension().getNumber(), k -> new ArrayList<>()).add(e.getMember()));
            hidedimentry.forEach(e -> quoted.computeIfAbsent(e.getDimension().getNumber(), k -> new ArrayList<>()).add(e.getMember()));
        }
        for (IMultiAreaSetting area : areaRanges) {
            if (areaIndex == null || areaIndex.equals(area.getAreaRangeStart())) {
                area.getAreaViewpointmembentry().forEach(e -> quoted.computeIfAbsent(e.getDimension().getNumber(), k -> new ArrayList<>()).add(e.getMember()));
                ((MultiAreaSetting) area).getDimMembers().forEach((dim, members) -> quoted.computeIfAbsent(dim, k -> new ArrayList<>()).addAll(members));
            }
        }
        return quoted;
    }

    private static Map<String, Collection<Member>> asMembers(Map<String, Collection<IDimensionMember>> quoted) {
        Map<String, Collection<Member>> result = new LinkedHashMap<>();
        quoted.forEach((dim, members) -> {
            Collection<Member> dimMembers = result.computeIfAbsent(dim, k -> new ArrayList<>());
            for (IDimensionMember m : members) {
                Member member = new Member();
                member.setId(m.getId());
                member.setNumber(m.getNumber());
                member.setName(m.getName());
                kd.epm.eb.common.cache.impl.Dimension dimension = new kd.epm.eb.common.cache.impl.Dimension();
                dimension.setNumber(dim);
                member.setDimension(dimension);
                member.setRange(m.getScope());
                dimMembers.add(member);
            }
        });
        return result;
    }

    private static Map<String, Collection<String>> numbers(Map<String, Collection<IDimensionMember>> quoted) {
        Map<String, Collection<String>> result = new LinkedHashMap<>();
        quoted.forEach((dim, members) -> members.forEach(m -> result.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(m.getNumber())));
        return result;
    }

    public Map<String, Collection<String>> retrieveQuoteMembers() {
        return numbers(quotedMembers(null));
    }

    public Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Object object) {
        return numbers(quotedMembers(null));
    }

    public Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        return asMembers(quotedMembers(null));
    }

    public Map<String, Collection<Member>> retrieveRowColMembersWithScope(String areaIndex) {
        return asMembers(quotedMembers(areaIndex));
    }

    public Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() {
        Map<String, Map<Long, Collection<String>>> result = new LinkedHashMap<>();
        retrieveQuoteMembers().forEach((dim, members) -> result.computeIfAbsent(dim, k -> new HashMap<>())
                .put(dimemsionViews.getOrDefault(dim, 0L), members));
        return result;
    }
}
