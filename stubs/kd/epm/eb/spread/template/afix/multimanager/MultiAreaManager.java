// Stand-in, not the real class: only what this project calls, with plain defaults; an area of the report keeps its range
// (from the template's area), data start and index, and a sheet of no cells.
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class MultiAreaManager {

    private RangeModel areaRange;
    private Point startpoint;
    private String areaIndex;
    private final ISheet data = new kd.epm.eb.spread.template.spreadmanager.sheet.ESheet();

    public MultiAreaManager() {
    }

    public MultiAreaManager(kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting area) {
        this.areaRange = new RangeModel(area.getAreaRange());
        this.areaIndex = area.getAreaRange();
        setStartpoint(area.getStartPosition());
    }

    public Map<String, List<PropertyObj>> getDimPropertys() {
        return null;
    }

    public RangeModel getAreaRange() {
        return areaRange;
    }

    public ISheet getData() {
        return data;
    }

    public int getFloatonWhere() {
        return 0;
    }

    public List<String> getColpartitionDims() {
        return null;
    }

    public List<String> getRowpartitionDims() {
        return null;
    }

    public Point getStartpoint() {
        return startpoint;
    }

    public void setStartpoint(String startpoint) {
        this.startpoint = startpoint == null ? null : new Point(startpoint.split(":")[0], startpoint.split(":")[1]);
    }

    public MultiAreaManager.ValueArea getValueAreaStart() {
        return null;
    }

    public List<IHeaderInfo> getRowHeaders() {
        return null;
    }

    public List<List<CellDimMember>> getRowpartitionDimMems() {
        return null;
    }

    public List<List<CellDimMember>> getColpartitionDimMems() {
        return null;
    }

    public Map<String, PageViewDimMember> getAreaPageViewDims() {
        return null;
    }

    public String getAreaIndex() {
        return areaIndex;
    }

    public Map<String, Integer> getRowDimPosMap() {
        return null;
    }

    public Map<String, Integer> getColDimPosMap() {
        return null;
    }

    public kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqDto getFixReportRowSeqDto() {
        return null;
    }

    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return null;
    }

    public List<IHeaderInfo> getColHeaders() {
        return null;
    }

    public Set<String> getToDeleteData() {
        return null;
    }

    public Set<String> getUpdatedData() {
        return null;
    }

    public List<Member> resolveScopeFuzzySearch(IRowColDimensionEntry dimensionEntry, Object searchText, int size, Boolean inDimRelation, Set relationMems, Map varValus, Object currentEntityNumber, Object currentEntityLongNumber, Integer rangeType, Set filterMember) {
        return null;
    }

    public boolean isHasCellHyperLinkInfo() {
        return false;
    }

    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Object relativerow) {
        return null;
    }

    public ECell getScopeCell(Object relativerow, Object relativecol) {
        return null;
    }

    public IEbSpreadManager getEbSpreadManager() {
        return null;
    }

    public static class ValueArea {

        public int getRow_start() {
            return 0;
        }

        public int getCol_start() {
            return 0;
        }

        public int getData_row_start() {
            return 0;
        }

        public int getData_col_start() {
            return 0;
        }
    }
}
