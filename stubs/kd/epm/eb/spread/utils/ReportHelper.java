// Stand-in, not the real class: only what this project calls, with plain defaults; getVrRptProcessId keeps the report process given (no variable reports).
package kd.epm.eb.spread.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.form.IFormView;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ReportHelper {

    public static void removeDimRelationCache(Object pageCache, Long processId) {
    }

    public static void removeDimMemRelationCache(Object pageCache, Long processId) {
    }

    public static Long getVrRptProcessId(Long reportProcessId, Object approveBillId, IEbSpreadManager spreadManager, RptProcessQInfo processQInfo) {
        return reportProcessId;
    }

    public static Map<String, String> getMemberMapByCellFix(IEbSpreadManager spreadManager, int row, int col) {
        return null;
    }

    public static Map<String, String> getMemberMapByCell(Object spreadManager, int row, int col) {
        return null;
    }

    public static String getReportProcessId4ApproveLock(Object pageCache, Object approveBillId, Object spreadManager) {
        return null;
    }

    public static void setLongNameNumDisVisible(Long modelId, Object view) {
    }

    public static Long getVrRptProcessId(Long reportProcessId, IEbSpreadManager spreadManager, RptProcessQInfo processQInfo) {
        return reportProcessId;
    }

    public static Map<String, Set<String>> getDimRelationMap(Object view, Long reportProcssId) {
        return null;
    }

    public static List<Long> getDimRelation(Object view, Long reportProcssId) {
        return null;
    }

    public static String getDataUnitName(Object dataUnit) {
        return null;
    }

    public static boolean isRptSchemeClosed(Object schemeAssignId) {
        return false;
    }

    public static void refreshBtnMemberShowStyle(Object memberShowType, Object view, String btnKey) {
    }

    public static void refreshBtnEmptyRowStyle(Object showEmptyRow, Object view, String btnKey) {
    }

    public static void refreshBtnUnitStyle(int value, Object formView, String btnKey) {
    }

    public static List<String> getLongDisplayDimNums(Object memberDisplayType, Object modelCacheHelper) {
        return null;
    }

    public static List<Long> getDimRelation(IFormView view, long reportProcessId) {
        return null;
    }

    public static Map<String, Set<String>> getDimRelationMap(IFormView view, long reportProcessId) {
        return null;
    }
}
