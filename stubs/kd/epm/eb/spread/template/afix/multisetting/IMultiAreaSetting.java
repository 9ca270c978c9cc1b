// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public interface IMultiAreaSetting {

    default String getStartPosition() {
        return null;
    }

    default List<MultiAreaSetting.FloatInfo> getFloatInfos() {
        return null;
    }

    default List<String> getColdims() {
        return null;
    }

    default List<String> getRowdims() {
        return null;
    }

    default int getFloatOnWhere() {
        return 0;
    }

    default String getAreaRange() {
        return null;
    }

    default String getAreaRangeStart() {
        return null;
    }

    default List<IHeaderInfo> getRowHeaders() {
        return null;
    }

    default Map<String, List<PropertyObj>> getDimPropertys() {
        return null;
    }

    default List<IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return null;
    }

    default Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap() {
        return null;
    }

    default List<FixTemplateDynTitle> getFixTemplateDynTitle() {
        return null;
    }

    default ISheet getAreaSheet() {
        return null;
    }

    default void setAreaRange(Object areaRange) {
    }

    default void setFloatOnWhere(int value) {
    }

    default List<IHeaderInfo> getColHeaders() {
        return null;
    }

    default FixReportRowSeqDto getRowSeq() {
        return null;
    }

    default void setFixTemplateDynTitle(Object fixTemplateDynTitles) {
    }

    default void setCellHyperLinkMap(Object temp) {
    }

    default void setRowSeq(Object fixReportRowSeqDto) {
    }

    default void setFloatInfos(Object floatInfos) {
    }

    default void setDimPropertys(Object dimPropertys) {
    }

    default void setRowHeaders(Object rowHeaders) {
    }

    default void setColHeaders(Object colHeaders) {
    }

    default void setStartPosition(Object startPos) {
    }

    default void setUserStyle(boolean userStyleFromSysParam) {
    }
}
