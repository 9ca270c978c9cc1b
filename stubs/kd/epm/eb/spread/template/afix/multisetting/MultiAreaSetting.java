// Stand-in, not the real class: only what this project calls, with plain defaults; an area of a fixed template keeps
// its range, start, row and column dimensions, viewpoints, the members of its dimensions and what else is set.
package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;
import java.util.Set;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleFormatDto;
import kd.epm.eb.spread.template.partition.RowColPartition;

public class MultiAreaSetting implements IMultiAreaSetting, java.io.Serializable {

    private String areaRange;
    private String startPosition;
    private int floatOnWhere;
    private List<String> rowdims = new java.util.ArrayList<>();
    private List<String> coldims = new java.util.ArrayList<>();
    private List<kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry> areaViewpointmembentry = new java.util.ArrayList<>();
    private java.util.Map<String, List<kd.epm.eb.spread.template.dimension.IDimensionMember>> dimMembers = new java.util.LinkedHashMap<>();
    private Object cellHyperLinkMap = new java.util.HashMap<>();
    private Object rowSeq;
    private Object floatInfos = new java.util.ArrayList<>();
    private Object dimPropertys = new java.util.HashMap<>();
    private Object rowHeaders = new java.util.ArrayList<>();
    private Object colHeaders = new java.util.ArrayList<>();
    private Object fixTemplateDynTitle = new java.util.ArrayList<>();
    private kd.epm.eb.spread.template.spreadmanager.sheet.ISheet areaSheet; // kept when a page hands the area to another

    public MultiAreaSetting() {
    }

    /** The members of the area's row and column dimensions, by dimension number (where the stand-in keeps them). */
    public java.util.Map<String, List<kd.epm.eb.spread.template.dimension.IDimensionMember>> getDimMembers() {
        return dimMembers;
    }

    public kd.epm.eb.spread.template.spreadmanager.sheet.ISheet getAreaSheet() {
        if (areaSheet == null) {
            areaSheet = new kd.epm.eb.spread.template.spreadmanager.sheet.ESheet();
        }
        return areaSheet;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public String getAreaRangeStart() {
        return areaRange == null ? null : areaRange.split(":")[0];
    }

    public void setAreaRange(Object areaRange) {
        this.areaRange = areaRange == null ? null : String.valueOf(areaRange);
    }

    public String getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(Object startPos) {
        this.startPosition = startPos == null ? null : String.valueOf(startPos);
    }

    public int getFloatOnWhere() {
        return floatOnWhere;
    }

    public void setFloatOnWhere(int value) {
        this.floatOnWhere = value;
    }

    public List<String> getRowdims() {
        return rowdims;
    }

    public List<String> getColdims() {
        return coldims;
    }

    public List<kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry> getAreaViewpointmembentry() {
        return areaViewpointmembentry;
    }

    public java.util.Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap() {
        return (java.util.Map<String, Set<CellHyperLinkPOJO>>) cellHyperLinkMap;
    }

    public void setCellHyperLinkMap(Object temp) {
        this.cellHyperLinkMap = temp;
    }

    public kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto getRowSeq() {
        return (kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto) rowSeq;
    }

    public void setRowSeq(Object fixReportRowSeqDto) {
        this.rowSeq = fixReportRowSeqDto;
    }

    public List<FloatInfo> getFloatInfos() {
        return (List<FloatInfo>) floatInfos;
    }

    public void setFloatInfos(Object floatInfos) {
        this.floatInfos = floatInfos;
    }

    public java.util.Map<String, List<kd.epm.eb.common.dimension.property.PropertyObj>> getDimPropertys() {
        return (java.util.Map<String, List<kd.epm.eb.common.dimension.property.PropertyObj>>) dimPropertys;
    }

    public void setDimPropertys(Object dimPropertys) {
        this.dimPropertys = dimPropertys;
    }

    public List<kd.epm.eb.spread.template.headerarea.IHeaderInfo> getRowHeaders() {
        return (List<kd.epm.eb.spread.template.headerarea.IHeaderInfo>) rowHeaders;
    }

    public void setRowHeaders(Object rowHeaders) {
        this.rowHeaders = rowHeaders;
    }

    public List<kd.epm.eb.spread.template.headerarea.IHeaderInfo> getColHeaders() {
        return (List<kd.epm.eb.spread.template.headerarea.IHeaderInfo>) colHeaders;
    }

    public void setColHeaders(Object colHeaders) {
        this.colHeaders = colHeaders;
    }

    public List<FixTemplateDynTitle> getFixTemplateDynTitle() {
        return (List<FixTemplateDynTitle>) fixTemplateDynTitle;
    }

    public void setFixTemplateDynTitle(Object fixTemplateDynTitles) {
        this.fixTemplateDynTitle = fixTemplateDynTitles;
    }

    /** A float block of the area: its row and column offsets, partition, range type and total-row settings, as set. */
    public static class FloatInfo implements java.io.Serializable {

        private int rowOffset;
        private int rowEndOffset;
        private int colOffset;
        private int colEndOffset;
        private int rangeType;
        private Object filterTopItems;
        private RowColPartition partition;
        private List<FixReportSortDiminfoDto> totalRowSortInfos;
        private List<FixReportTotalTitleFormatDto> totalRowFormatInfos;

        public FloatInfo() {
        }

        public List<FixReportTotalTitleFormatDto> getTotalRowFormatInfos() {
            return totalRowFormatInfos;
        }

        public int getRowEnd_offset() {
            return rowEndOffset;
        }

        public int getRow_offset() {
            return rowOffset;
        }

        public int getRangeType() {
            return rangeType;
        }

        public RowColPartition getPartition() {
            return partition;
        }

        public List<FixReportSortDiminfoDto> getTotalRowSortInfos() {
            return totalRowSortInfos;
        }

        public int getCol_offset() {
            return colOffset;
        }

        public int getColEnd_offset() {
            return colEndOffset;
        }

        public Set<Integer> getLockCols() {
            return null;
        }

        public void setLockCols(Object lockCols) {
        }

        public Object isFilterTopItems() {
            return filterTopItems;
        }

        public void setRow_offset(Object value) {
            this.rowOffset = ((Number) value).intValue();
        }

        public void setRowEnd_offset(Object value) {
            this.rowEndOffset = ((Number) value).intValue();
        }

        public void setCol_offset(int value) {
            this.colOffset = value;
        }

        public void setColEnd_offset(int rowCount) {
            this.colEndOffset = rowCount;
        }

        public void setRangeType(int value) {
            this.rangeType = value;
        }

        public void setFilterTopItems(Object filterTopItems) {
            this.filterTopItems = filterTopItems;
        }

        public void setTotalRowSortInfos(List sortInfos) {
            this.totalRowSortInfos = sortInfos;
        }

        public void setTotalRowFormatInfos(List formatInfos) {
            this.totalRowFormatInfos = formatInfos;
        }

        public void setPartition(RowColPartition partition) {
            this.partition = partition;
        }
    }
}
