// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * Every default here ignores its arguments and returns null or false, or returns nothing at all. A
 * class that overrides only some of them, as EbSpreadManager and FixSpreadManager do, therefore
 * gets null from the rest, including the maps, lists and area info.
 */
public interface IEbSpreadManager {

    default Map<String, Long> getDimemsionViews() {
        return null;
    }

    default List<MultiAreaManager> getMultiAreaManager() {
        return null;
    }

    default void buildReportManager(ITemplateModel templateModel) {
    }

    default Map getFormulaMap() {
        return null;
    }

    default Map<String, Map<String, String>> getOutAreaHyperLink() {
        return null;
    }

    default void setFormulaMap(Map formulaMap) {
    }

    default void setOutAreaHyperLink(Map hyperLink) {
    }

    default Map<String, Set<String>> getAlldimensionWithMembers() {
        return null;
    }

    default Map<String, PageViewDimMember> getPageViewDims() {
        return null;
    }

    default IEBook getEbook() {
        return null;
    }

    default Map<Integer, Boolean> getIndentParents() {
        return null;
    }

    default Integer getMetricColIndex() {
        return null;
    }

    default Integer getMetricRowIndex() {
        return null;
    }

    default List<String> getColpartitionDims() {
        return null;
    }

    default void setEbook(IEBook ieBook) {
    }

    default Map<Integer, List<ECell>> getIndentcells() {
        return null;
    }

    default Object getDatasetid() {
        return null;
    }

    default boolean isHasFloat() {
        return false;
    }

    default List<String> getRowpartitionDims() {
        return null;
    }

    default List<List<CellDimMember>> getRowpartitionDimMems() {
        return null;
    }

    default Map<Integer, List<CellDimMember>> getColpartitionDimMems() {
        return null;
    }

    default void setProcessId(Object processId) {
    }

    default void setVarFlagStr(String varFlagStr) {
    }

    default void initModelObj(ITemplateModel templateModel) {
    }

    default Long getBusModelid() {
        return null;
    }

    default java.util.Set<String> getToDeleteData() {
        return null;
    }

    default void setShowNumber(boolean isshowdimnumber) {
    }

    default void setShowMetricNumber(boolean isshowmetricnumber) {
    }

    default Map<String, Integer> getMetricDatatypeMap() {
        return null;
    }

    default kd.epm.eb.common.cache.impl.Model getModelobj() {
        return null;
    }

    default String getDeleteSepar() {
        return null;
    }

    default Long getReportProcessId() {
        return null;
    }

    default Map<String, CellDimMember> getRowpartitionDimMemsByRow(Object matchRow) {
        return null;
    }

    default Map<String, CellDimMember> getColpartitionDimMemsByCol(Object matchCol) {
        return null;
    }

    default Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel) {
        return null;
    }

    default Object getProcessId() {
        return null;
    }

    default Object getProcessType() {
        return null;
    }

    default void setProcessType(Object processType) {
    }

    default void setNeedCheckPerm(boolean needCheckPerm) {
    }

    default void setIsPreview(boolean isPreview) {
    }

    default AreaInfo getAreaInfoByRowCol(Object startRow, Object col) {
        return null;
    }

    default void setMaxSize(int value) {
    }

    default Set<Member> resolveScopeByDimensionEntry(IRowColDimensionEntry dimensionEntry, String areaIndex) {
        return null;
    }
}
