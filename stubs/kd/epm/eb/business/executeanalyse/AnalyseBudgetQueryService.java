// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; a column is a
// dimension column when its key is a dimension of the model; a row dimension's control key is the column key that maps to it.
package kd.epm.eb.business.executeanalyse;

import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SplitDimRange;
import kd.epm.eb.olap.api.metadata.IDataRow;

public class AnalyseBudgetQueryService {

    public static AnalyseBudgetQueryService getInstance() {
        return new AnalyseBudgetQueryService();
    }

    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        return false;
    }

    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        return false;
    }

    public boolean isAllColNotHasPerm(String string, AnalyseQueryParameter queryParameter) {
        return false;
    }

    public void reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter, Map olapDataMap, List dataKeyList) {
    }

    public void getControlDimensions(AnalyseQueryParameter queryParameter) {
    }

    public List<IDataRow> convertToDataRows(List schemeColSettings, AnalyseQueryParameter queryParameter) {
        return null;
    }

    public boolean existOlapData(Object[] tmp, AnalyseQueryParameter queryParameter, List rowDimControlKeys, List colKeyList, List dataKeyList, StringBuilder memberKey, boolean flag, int dimSize) {
        return false;
    }

    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter, Map olapDataMap, List dataKeyList, Object[] tmp, StringBuilder memberKey, int dimSize) {
        return false;
    }

    public void fillOtherData(AnalyseQueryParameter queryParameter, Object[] tmp, Map olapDataMap, Map colSettingMap, List dataRows, boolean flag) {
    }

    public List<String> getControlDimensions(Long modelId, Long dataSetId) {
        return null;
    }

    public String getCtlKey(Object dimMemberValueMap, List controlDimensions) {
        return null;
    }

    public AnalyseColTypeGroup classifyAnalyseColType(AnalyseQueryParameter queryParameter) {
        return null;
    }

    public boolean isDimensionCol(String string, IModelCacheHelper modelCacheHelper) {
        return string != null && modelCacheHelper.getDimension(string) != null;
    }

    public void filterColDimPerm(AnalyseQueryParameter queryParameter, Object flag) {
    }

    public List<Object[]> getAnalyseData(AnalyseQueryParameter queryParameter) {
        return null;
    }

    public Map<String, Object[]> convertMap(List analyseData, AnalyseQueryParameter queryParameter) {
        return null;
    }

    public List<String> getRowDimControlKeys(List rowDimKeys, Object curColKeyMap) {
        Map<String, String> keys = getRowDimControlKeyMap(rowDimKeys, (Map) curColKeyMap);
        List<String> controlKeys = new java.util.ArrayList<>();
        for (Object dim : rowDimKeys) {
            controlKeys.add(keys.get(String.valueOf(dim)));
        }
        return controlKeys;
    }

    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
    }

    public void dealControlCols(AnalyseQueryParameter queryParameter, Object allBalances, AnalyseExportParameter exportParameter) {
    }

    public Object getAllBalances(AnalyseQueryParameter queryParameter) {
        return null;
    }

    public int getNextAllDimMemberSize(AnalyseQueryParameter queryParameter, int value) {
        return 0;
    }

    public boolean checkIsContainsAll(int retainSize, int preSize, int curDimRetainSize) {
        return false;
    }

    public int getRangeSize(AnalyseQueryParameter queryParameter, SplitDimRange range, int value, Map firstRowMemberSum, List firstDimMemberList) {
        return 0;
    }

    public Map<String, String> getRowDimControlKeyMap(List rowDimKeys, Map curColKeyMap) {
        Map<String, String> keys = new java.util.LinkedHashMap<>(); // row dimension → the column key mapped to it
        ((Map<?, ?>) curColKeyMap).forEach((colKey, dim) -> {
            if (rowDimKeys.contains(dim) && !keys.containsKey(String.valueOf(dim))) {
                keys.put(String.valueOf(dim), String.valueOf(colKey));
            }
        });
        return keys;
    }

    public void queryMemberPerms(AnalyseQueryParameter queryParameter) {
    }

    public TreeNode getDimMemberTree(IModelCacheHelper modelCacheHelper, String dimKey, Long viewId, List options) {
        return null;
    }

    public boolean isPreMemberSame(String[] curRange, String[] nextPageStartRowMembers, int dimSize) {
        return false;
    }

    public String getMinOrMaxPeriodNumber(Object period, IModelCacheHelper modelCacheHelper, boolean isMin) {
        return null;
    }

    public List<String> getControlDimensions(Long modelId, Long bizModelId, long dataSetId) {
        return null;
    }
}
