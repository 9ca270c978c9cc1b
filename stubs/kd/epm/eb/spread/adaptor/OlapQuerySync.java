// Stand-in, not the real class: only what this project calls, with plain defaults; a ViewArea keeps its rows and columns.
package kd.epm.eb.spread.adaptor;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;

public class OlapQuerySync {

    public OlapQuerySync() {
    }

    public OlapQuerySync(Object templateModel, Object spreadManager, Object spreadContainer, Object modelcache) {
    }

    public OlapQuerySync(Object templateModel, Object spreadManager, Object spreadContainer, Object pageid, Object viewArea, Object refreshedRows, Map alldimMembersNotRefreshed, Object modelCacheHelper) {
    }

    public void setProcessId(Object taskProcessId) {
    }

    public void setProcessType(Object processType) {
    }

    public void setCurrentOrgNumber(Object number) {
    }

    public void setCurrentOrgLongNumber(Object longNumber) {
    }

    public void setFilterMemberNumberList(List filterMemberNumberList) {
    }

    public List<FloatRows> onlyQueryFloatMembers() {
        return null;
    }

    public static Map<String, Pair<Boolean, BigDecimal>> getUnitSettings(Object templateModel) {
        return null;
    }

    public static BigDecimal getDataUnit(Object dataUnit) {
        return null;
    }

    public void setBizRules(Set bizRuleSet) {
    }

    public void setRelationGraphPointMemberMap(Object relationGraphPointMemberMap) {
    }

    public void setIsRuleExecution(Object ruleExecution) {
    }

    public boolean isFindRelationGraphPointCell() {
        return false;
    }

    public Object getRelationGraphAreasStyle() {
        return null;
    }

    public void runSync(String pageid) {
    }

    public boolean isSyncSuccessed() {
        return false;
    }

    public kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager getEbSpreadManager() {
        return null;
    }

    public int refreshCellData(boolean clearOldData) {
        return 0;
    }

    public void setRptEntityId(Object currentReportId) {
    }

    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean flag) {
        return null;
    }

    public void refreshFixCellData(Map datas, Counter counter) {
    }

    public void setExport(boolean export) {
    }

    /** A sheet area (rows and columns); the first screen is rows and columns 0 to 100 (what a browser shows first). */
    public static class ViewArea implements java.io.Serializable {

        private int startrow;
        private int endrow;
        private Integer startcol;
        private Integer endcol;

        public ViewArea() {
        }

        public ViewArea(Object valueAreaRowStart, Object realMaxRows, Object valueAreaColStart, Object realMaxCols, Object now_sheet) {
            this(valueAreaRowStart, realMaxRows, valueAreaColStart, realMaxCols);
        }

        public ViewArea(Object valueRowStart, Object valueRowEnd, Object valueColStart, Object valueColEnd) {
            startrow = valueRowStart == null ? 0 : ((Number) valueRowStart).intValue();
            endrow = valueRowEnd == null ? 0 : ((Number) valueRowEnd).intValue();
            startcol = valueColStart == null ? null : ((Number) valueColStart).intValue();
            endcol = valueColEnd == null ? null : ((Number) valueColEnd).intValue();
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }

        public Integer getStartcol() {
            return startcol;
        }

        public Integer getEndcol() {
            return endcol;
        }

        public static OlapQuerySync.ViewArea ofFirstScreenView() {
            return new ViewArea(0, 100, 0, 100);
        }
    }
}
