// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; no control
// dimension, column setting or grid column exists in the stand-in (getControlDimension, getSchemeColSettingsById,
// createRowDimRelCols(Long, SchemeDimension) and convertSettingToCols(.., ArrayList, ..) give empty lists); the scheme's
// dimensions by number ("custom": the user-defined ones), its default column order (the row dimensions), no group titles.
// The report's query panel has a field "panel_<dimension>" per scheme dimension; its entry a column "entryentity_<dimension>"
// per row dimension and one "entryentity_<column member>_<setting number>" per column member (the page's "colMembers", else
// the dimension's members) and shown column setting; a scheme's column settings are the eb_execcolentity records of the
// scheme and those of scheme 0 (the preset ones, which every scheme shares), by seq; the show setting is the default one
// (names, empty rows hidden, unit of the yuan, scale 2); the show type is the page's "showType". The default path item (the
// analysis path's start) has the key "default_path" (a path label's key ends with "_path") and no name: its text is not known.
// getQFilter: the schemes of the model (in the given business models or data sets), no user or share rule.
// convertSchemeSettingToDyn and convertDiffToDyn give no records (no column or member setting records in the stand-in).
// getCopyIndex(number, entity, model): "_<n>", the first n free on the entity's numbers in the model; filterSchemeByPkIds the
// given filter schemes whose scheme text holds one of the ids.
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

    public List<BaseColumn> convertSettingToCols(List schemeColSettings, Dimension dimension, Map colKeyMap, ArrayList colKeyList, Object view) {
        return new ArrayList<>();
    }

    public void addCtrlTip(EntryAp entryAp, Map colKeyMap) {
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, SchemeDimension schemeDimension) {
        return new ArrayList<>();
    }

    public List<kd.epm.eb.common.execanalyse.SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        return new ArrayList<>();
    }

    public List<kd.epm.eb.common.execanalyse.SchemeColSetting> getSchemeColSettingsById(long schemeId) {
        List<SchemeColSetting> settings = new ArrayList<>();
        QFilter filter = new QFilter("scheme", "in", java.util.Arrays.asList(0L, schemeId));
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("eb_execcolentity", "id, number, showname, isshow, coltype, seq, scheme", new QFilter[] {filter}, "seq")) {
            SchemeColSetting setting = new SchemeColSetting();
            setting.setId(row.getLong("id"));
            setting.setNumber(row.getString("number"));
            setting.setShowName(row.getString("showname"));
            setting.setShow(row.getBoolean("isshow"));
            setting.setColType(kd.epm.eb.common.execanalyse.SchemeColType.valueOf(row.getString("coltype")));
            setting.setOrder(row.getInt("seq"));
            setting.setSchemeId(row.getLong("scheme"));
            settings.add(setting);
        }
        return settings;
    }

    public void dealNoExistPropertyObjs(SchemeDimension schemeDimension, Long modelId) {
    }

    public void updateGridColumns(EntryAp entryAp, Object view, String entryKey) {
    }

    public List<DynamicObject> convertSchemeSettingToDyn(List schemeSettings) {
        return new ArrayList<>();
    }

    public List<FilterScheme> filterSchemeByPkId(List filterSchemes, long schemeId) {
        List<FilterScheme> found = new ArrayList<>(); // the filter schemes saved for this analysis scheme (its "pkId" condition)
        for (Object o : filterSchemes) {
            Map<String, List<MemberCondition>> range = getQueryRangeFromFilterScheme((FilterScheme) o);
            if (range != null && range.get("pkId") != null && String.valueOf(schemeId).equals(String.valueOf(range.get("pkId").get(0).getId()))) {
                found.add((FilterScheme) o);
            }
        }
        return found;
    }

    public String getCurBizAppIndex(Object view) {
        return null;
    }

    public void cacheMemberInfo(Object modelCacheHelper, Object viewId, Object pageCache, Object number, Object members) {
    }

    public void openTipPage(String tipInfo, Object view, CloseCallBack closeCallBack) {
    }

    public List<FilterScheme> filterSchemeByPkIds(List filterSchemes, List allPkIds) {
        List<FilterScheme> found = new ArrayList<>(); // the given filter schemes whose scheme text holds one of the ids
        for (Object scheme : filterSchemes) {
            if (allPkIds.stream().anyMatch(id -> String.valueOf(((FilterScheme) scheme).getScheme()).contains(String.valueOf(id)))) {
                found.add((FilterScheme) scheme);
            }
        }
        return found;
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, Map colKeyMap, List colKeyList, SchemeDimension schemeDimension) {
        List<BaseColumn> cols = new ArrayList<>();
        for (Dimension dim : schemeDimension.getRowDimensions()) {
            String key = "entryentity_" + dim.getNumber().toLowerCase();
            colKeyMap.put(key, dim.getNumber());
            colKeyList.add(key);
            cols.add(createTextColumn(key, dim.getName(), "", true));
        }
        return cols;
    }

    public kd.epm.eb.common.applytemplatecolumn.BaseColumn createTextColumn(String key, String title, String string3, boolean showLevel) {
        kd.epm.eb.common.applytemplatecolumn.TextColumn col = new kd.epm.eb.common.applytemplatecolumn.TextColumn();
        col.setKey(key);
        col.setTitle(title);
        col.setBaseVisible(showLevel);
        return col;
    }

    public List<BaseColumn> convertSettingToCols(List schemeColSettings, Dimension dimension, Map colKeyMap, List colKeyList, Object view) {
        List<kd.epm.eb.common.model.Member> members = dimension.getMembers();
        String cached = view == null ? null : ((kd.bos.form.IFormView) view).getPageCache().get("colMembers");
        if (cached != null) {
            members = (List<kd.epm.eb.common.model.Member>) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cached);
        }
        List<BaseColumn> cols = new ArrayList<>();
        for (kd.epm.eb.common.model.Member member : members) {
            for (Object o : schemeColSettings) {
                SchemeColSetting setting = (SchemeColSetting) o;
                if (setting.getShow()) {
                    addColumn(colKeyMap, colKeyList, java.util.Collections.singletonList(setting), cols, member.getNumber(), member.getName(), setting.getShowName());
                }
            }
        }
        return cols;
    }

    public void addColumn(Map colKeyMap, List colKeyList, List schemeColSettings, List dataCols, String memberNumber, Object memberName, String totalShowName) {
        for (Object o : schemeColSettings) {
            SchemeColSetting setting = (SchemeColSetting) o;
            String key = "entryentity_" + memberNumber.replace(".", "_").toLowerCase() + "_" + setting.getNumber().toLowerCase();
            colKeyMap.put(key, setting.getNumber());
            colKeyList.add(key);
            kd.epm.eb.common.applytemplatecolumn.NumberColumn col = new kd.epm.eb.common.applytemplatecolumn.NumberColumn();
            col.setKey(key);
            col.setTitle(memberName == null ? totalShowName : memberName + " " + setting.getShowName());
            dataCols.add(col);
        }
    }

    public Map<String, List<MemberCondition>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        return null;
    }

    public Map<String, List<MemberCondition>> upgradeCurScheme(String data) {
        return null;
    }

    public FlexPanelAp getFlexPanelAp(Object dynamicKeyMapping, SchemeDimension schemeDimension) {
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("querypanel");
        List<Dimension> dims = new ArrayList<>(schemeDimension.getColDimensions());
        dims.addAll(schemeDimension.getRowDimensions());
        dims.addAll(schemeDimension.getPageDimensions());
        for (Dimension dim : dims) {
            String key = "panel_" + dim.getNumber().toLowerCase();
            ((kd.epm.eb.common.execanalyse.DynamicKeyMapping) dynamicKeyMapping).getPanelKeyMapping().put(key, dim.getNumber());
            FlexPanelAp field = new FlexPanelAp();
            field.setKey(key);
            panel.getItems().add(field);
        }
        return panel;
    }

    public int getPathItemIndex(String pathKey, List pathItems) {
        return 0;
    }

    public String getMemberShowTypeShow(String showTypeNumber) {
        return null;
    }

    public String getEmptyTypeShow(boolean showEmpty) {
        return null;
    }

    public String getCopyIndex(String number, String entityName, Long modelId) {
        int index = 1; // the first "_<n>" that no record of the entity and model has on the number yet
        while (!kd.bos.runner.Store.find(entityName, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number + "_" + index)}, null, 1).isEmpty()) {
            index++;
        }
        return "_" + index;
    }

    public kd.epm.eb.common.execanalyse.PathItem createDefaultPathItem() {
        PathItem item = new PathItem();
        item.setKey("default_path");
        return item;
    }

    public boolean isPathItemEquals(PathItem lastPathItem, String number, int index) {
        return false;
    }

    public boolean isDefaultPathItem(Object key) {
        return "default_path".equals(key);
    }

    public PathItem createPathItem(Object member, String dimKey, List memberList, String controlKey, int index, boolean isMainTrail) {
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
        for (Object e : queryParam.entrySet()) {
            if (((Map.Entry) e).getValue().equals(number)) {
                return (String) ((Map.Entry) e).getKey();
            }
        }
        return null;
    }

    public MemberShowType getShowType(Object view) {
        return MemberShowType.getEnumByValue(((kd.bos.form.IFormView) view).getPageCache().get("showType"));
    }

    public ExecuteAnalyseShowSetting getExecuteAnalyseShowSetting(Long modelId, Long schemeId, String orCacheMetricMember) {
        return new ExecuteAnalyseShowSetting();
    }

    public int getCurUserDefaultUnit(Object reportId) {
        return 0;
    }

    public void saveCurUserDefaultUnit(Long reportId, int defaultUnit) {
    }

    public String comparePeriod(String periodNumber, String otherPeriodNumber) {
        return null;
    }

    public String getCopyIndex(String number, Object metadata, Long modelId, QFilter qBizModel) {
        return null;
    }

    public void sortByOrder(List schemeColSettings) { // column settings by their order (a stable sort)
        ((List<SchemeColSetting>) schemeColSettings).sort(java.util.Comparator.comparingInt(SchemeColSetting::getOrder));
    }

    public List<DynamicObject> convertDiffToDyn(Map copySchemes_diff) {
        return new ArrayList<>();
    }

    public List<SchemeColSetting> getSchemeColSettingsById(Long pkId, boolean flag) {
        return new ArrayList<>();
    }

    public QFilter getQFilter(Object ids, String field, String creatorField, Long modelId, boolean flag, boolean flag2) {
        QFilter filter = new QFilter("model", "=", modelId); // the model's schemes, of the given business models/data sets if any
        return ids == null ? filter : filter.and(new QFilter(field, "in", ids));
    }

    public boolean isNotLong(String replace) {
        return false;
    }

    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        return false;
    }
}
