// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; no control
// dimension, column setting or grid column exists in the stand-in (getControlDimension, getSchemeColSettingsById,
// createRowDimRelCols(Long, SchemeDimension) and convertSettingToCols(.., ArrayList, ..) give empty lists); the scheme's
// dimensions by number ("custom": the user-defined ones), its default column order (the row dimensions), no group titles.
package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExecuteAnalyseUtil {

    public static ExecuteAnalyseUtil getInstance() {
        return new ExecuteAnalyseUtil();
    }

    public void deleteSXSSFTempFiles(SXSSFWorkbook workBook) {
        workBook.dispose();
    }

    public List<Dimension> getDimensions(List pageDimensions, String e) {
        List<Dimension> found = new ArrayList<>();
        for (Object o : pageDimensions) {
            Dimension dim = (Dimension) o;
            boolean custom = java.util.Arrays.stream(kd.epm.eb.common.enums.SysDimensionEnum.values()).noneMatch(d -> d.getNumber().equals(dim.getNumber()));
            if ("custom".equals(e) ? custom : e.equals(dim.getNumber())) {
                found.add(dim);
            }
        }
        return found;
    }

    public boolean isAmountTotalColType(SchemeColSetting schemeColSetting) {
        return false;
    }

    public List<String> getSchemeDefaultDimColOrder(SchemeDimension schemeDimension) {
        List<String> order = new ArrayList<>();
        schemeDimension.getRowDimensions().forEach(d -> order.add(d.getNumber()));
        return order;
    }

    public Map<String, String> getRowDimOrPropGroupTitle(List rowDimensions, List dimColOrder, MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper) {
        return new java.util.HashMap<>();
    }

    public Dimension getDimension(List rowDimensions, Object dimOrder) {
        for (Object o : rowDimensions) {
            if (((Dimension) o).getNumber().equals(dimOrder)) {
                return (Dimension) o;
            }
        }
        return null;
    }

    public List<Long> getControlDimension(Long bizModelId) {
        return new ArrayList<>();
    }

    public List<BaseColumn> convertSettingToCols(List schemeColSettings, Dimension dimension, Map colKeyMap, ArrayList arrayList, Object view) {
        return new ArrayList<>();
    }

    public void addCtrlTip(EntryAp entryAp, Map colKeyMap) {
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, SchemeDimension schemeDimension) {
        return new ArrayList<>();
    }

    public List<kd.epm.eb.common.execanalyse.SchemeColSetting> getSchemeColSettingsById(Long longValue) {
        return new ArrayList<>();
    }

    public List<kd.epm.eb.common.execanalyse.SchemeColSetting> getSchemeColSettingsById(long schemeId) {
        return new ArrayList<>();
    }

    public void dealNoExistPropertyObjs(SchemeDimension schemeDimension, Long modelId) {
    }

    public void updateGridColumns(EntryAp entryAp, Object view, String string) {
    }

    public List<DynamicObject> convertSchemeSettingToDyn(List schemeSettings) {
        return null;
    }

    public List<FilterScheme> filterSchemeByPkId(List filterSchemes, long schemeId) {
        return null;
    }

    public String getCurBizAppIndex(Object view) {
        return null;
    }

    public void cacheMemberInfo(Object modelCacheHelper, Object viewId, Object pageCache, Object number, Object members) {
    }

    public void openTipPage(String tipInfo, Object view, CloseCallBack closeCallBack) {
    }

    public List<FilterScheme> filterSchemeByPkIds(List filterSchemes, List allPkIds) {
        return null;
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, Map colKeyMap, List colKeyList, SchemeDimension schemeDimension) {
        return null;
    }

    public kd.epm.eb.common.applytemplatecolumn.BaseColumn createTextColumn(String string, String string2, String string3, boolean showLevel) {
        return null;
    }

    public List<BaseColumn> convertSettingToCols(List schemeColSettings, Dimension dimension, Map colKeyMap, List colKeyList, Object view) {
        return null;
    }

    public void addColumn(Map colKeyMap, List colKeyList, List schemeColSettings, List dataCols, String string, Object object, String totalShowName) {
    }

    public Map<String, List<MemberCondition>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        return null;
    }

    public Map<String, List<MemberCondition>> upgradeCurScheme(String data) {
        return null;
    }

    public FlexPanelAp getFlexPanelAp(Object object, SchemeDimension schemeDimension) {
        return null;
    }

    public int getPathItemIndex(String pathKey, List pathItems) {
        return 0;
    }

    public String getMemberShowTypeShow(String showTypeNumber) {
        return null;
    }

    public String getEmptyTypeShow(boolean flag) {
        return null;
    }

    public String getCopyIndex(String number, String string, Long modelId) {
        return null;
    }

    public kd.epm.eb.common.execanalyse.PathItem createDefaultPathItem() {
        return null;
    }

    public boolean isPathItemEquals(PathItem lastPathItem, String number, int value) {
        return false;
    }

    public boolean isDefaultPathItem(Object key) {
        return false;
    }

    public PathItem createPathItem(Object object, String dimKey, List memberList, String controlKey, int value, boolean flag) {
        return null;
    }

    public boolean isRateFormula(String dimNumber, Map schemeColSettingMap) {
        return false;
    }

    public void addThisViewToContainer(Container entryGrid, List fieldEdits, Object view) {
    }

    public void addThisViewToEntryGrid(EntryGrid entryGrid, List fieldEdits, Object view) {
    }

    public String getControlKey(Object number, Map queryParam) {
        return null;
    }

    public MemberShowType getShowType(Object view) {
        return null;
    }

    public ExecuteAnalyseShowSetting getExecuteAnalyseShowSetting(Long modelId, Long schemeId, String orCacheMetricMember) {
        return null;
    }

    public int getCurUserDefaultUnit(Object object) {
        return 0;
    }

    public void saveCurUserDefaultUnit(Long reportId, int defaultUnit) {
    }

    public String comparePeriod(String periodNumber, String string) {
        return null;
    }

    public String getCopyIndex(String string, Object metadata, Long longValue, QFilter qBizModel) {
        return null;
    }

    public void sortByOrder(List schemeColSettings) {
    }

    public List<DynamicObject> convertDiffToDyn(Map copySchemes_diff) {
        return null;
    }

    public List<SchemeColSetting> getSchemeColSettingsById(Long pkId, boolean flag) {
        return null;
    }

    public QFilter getQFilter(Object object, String string, String string2, Long modelId, boolean flag, boolean flag2) {
        return null;
    }

    public boolean isNotLong(String replace) {
        return false;
    }

    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        return false;
    }
}
