// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public interface ITemplateModel {

    default BgTemplate getTemplateBaseInfo() {
        return null;
    }

    default List<IPageDimensionEntry> getPagemembentry() {
        return null;
    }

    default Map<String, Collection<Member>> retrieveQuoteMembersWithScope() {
        return null;
    }

    default Map<String, Long> getDimemsionViews() {
        return null;
    }

    default IAreaRangeEntry getAreaRangeEntry() {
        return null;
    }

    default List<IViewPointDimensionEntry> getViewpointmembentry() {
        return null;
    }

    default IPartitionSetting getPartitionSetting() {
        return null;
    }

    default Object getSpreadSerial() {
        return null;
    }

    default List<IMultiAreaSetting> getAreaRanges() {
        return null;
    }

    default Long getModelId() {
        return null;
    }

    default Map<String, Map<String, String>> getFormulaMap() {
        return null;
    }

    default Map<String, Map<String, String>> getOutAreaHyperLink() {
        return null;
    }

    default boolean getIsHideMetric() {
        return false;
    }

    default void initDimensionViewsFromDataSet() {
    }

    default Map<String, List<ReportRelation>> getReportRelationList(Long modelId, MemberPropCache memberPropCache, Map varValues) {
        return null;
    }

    default List<String> getFilterDims() {
        return null;
    }

    default List<MetricCellStyleInfo> getMetricCellStyleInfo() {
        return null;
    }

    default Map<String, Long> getDimensionView() {
        return null;
    }

    default List<String> getRowcolDims() {
        return null;
    }

    default IMultiAreaSetting getAreaRangeByArea(String rect) {
        return null;
    }

    default java.util.List<kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry> getHidedimentry() {
        return null;
    }

    default Object getPagemembpropentry() {
        return null;
    }

    default Object getHeadAreaSetting() {
        return null;
    }

    default IModelCacheHelper getModelCache(Long modelId) {
        return null;
    }

    default void setModelId(Object modelId) {
    }

    default void addPagemembentry(IPageDimensionEntry pageDimensionEntry) {
    }

    default void setPartitionSetting(IPartitionSetting partitionSetting) {
    }

    default void setHeadAreaSetting(IHeaderAreaSetting headerAreaSetting) {
    }

    default void addHidedimentry(IViewPointDimensionEntry dimEntry) {
    }

    default Map<String, Map<Long, Collection<String>>> retrieveQuoteMembersWithViewInfo() {
        return null;
    }

    default void setTemplateBaseInfo(Object templateBaseInfo) {
    }

    default void setFilterDims(List filterDimNumbers) {
    }

    default void setIsHideMetric(Boolean hideMetric) {
    }

    default void setDimemsionViews(Object dimemsionViews) {
    }

    default Map<String, Collection<String>> retrieveQuoteMembersWithChildren(Long modelId, Object object) {
        return null;
    }

    default StyleInfo getStyleInfo() {
        return null;
    }

    default void setStyleInfo(StyleInfo styleInfo) {
    }

    default Object retrieveQuoteMembers() {
        return null;
    }

    default void setSpreadSerilal(Object spreadserial) {
    }

    default void addAreaRange(IMultiAreaSetting newAreaSet) {
    }

    default void addViewpointmembentry(IViewPointDimensionEntry viewpoint) {
    }

    default void setMetricCellStyleInfo(Object metricCellStyleInfo) {
    }

    default void setRowcolDims(List rowcolDims) {
    }
}
