package kd.epm.eb.formplugin.template.templateview;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.TemplateCellHyperLinkUpdateUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private ITemplateModel templateModel = null;

    /**
     * 校验行列规则：多个区域间需保持横向、纵向或无交叉其中一种排列方式，否则提示并返回true
     *
     * @return true=已提示错误信息
     */
    private boolean checkRangeRule() {
        // With a single area there is nothing to compare, so the overlap check runs only for two
        // or more areas.
        if (getTemplateModel().getAreaRanges().size() > 1) {
            String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            if ("rowcol".equals(existingOverlap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }


    private boolean hasMutexPageOpen(String formId) {
        if (("eb_batchdimemsetting".equals(formId)
            || "eb_fixtemplateareasetting".equals(formId)
            || "eb_floatsetting".equals(formId)
            || "eb_mobreportsetting".equals(formId))) {
            String pageId = this.getView().getPageId();
            // Child pages are looked up by the parent page id plus form id, so any one of these
            // four setting pages being open blocks opening another of them.
            return (this.getView().getView(pageId + "eb_batchdimemsetting") != null
                || this.getView().getView(pageId + "eb_fixtemplateareasetting") != null
                || this.getView().getView(pageId + "eb_floatsetting") != null
                || this.getView().getView(pageId + "eb_mobreportsetting") != null);
        }
        return false;
    }

    private Map<String, Map<String, String>> getTemplateVars() {
        Map<String, Map<String, String>> returns = new HashMap(16);
        // Variable names are loaded only when the referenced members flag variable use with "1";
        // otherwise an empty map is returned.
        if ("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))) {
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", getModelId());
        }
        return returns;
    }

    private String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap) {
        return TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
    }

    /**
     * 构建行列维度区域名称
     *
     * @param memberDisplayType 成员显示类型
     * @param needRefreshName   是否从模型缓存刷新成员名称
     */
    private void buildSpreadRowColDimension(int memberDisplayType, boolean needRefreshName) {
        List<String> longDisplayDimNums = new ArrayList<>(16);
        Map<String, Map<String, String>> varNumberNameMap = getTemplateVars();
        Map<String, List<ECell>> areaCells = getListECellFromAreaRanges(false);
        List<ECell> cells = new LinkedList();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        if (areaCells != null) {
            Map<String, Long> viewIdCache = new HashMap<>(16);
            for (Map.Entry<String, List<ECell>> entry : areaCells.entrySet()) {
                String areaIndex = entry.getKey();
                for (ECell e : entry.getValue()) {
                    if (TemplateHelper.checkPropertyCell(e) ||
                        e.getUserObject("templateId") != null) {
                        continue;
                    }
                    String memNumber = String.valueOf(e.getValue());
                    String memName = String.valueOf(e.getUserObject("name"));
                    if (needRefreshName) {
                        String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                        // View ids are cached per dimension and area start so the dimension-view
                        // lookup runs once per pair rather than once per cell.
                        Long viewId = viewIdCache.get(dimNumber + "_" + areaIndex);
                        if (viewId == null) {
                            viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(getTemplateModel().getDimensionView(), dimNumber, areaIndex));
                            viewIdCache.put(dimNumber + "_" + areaIndex, viewId);
                        }
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        if (member != null) {
                            memName = member.getName();

                            String simpleName = member.getSimpleName();
                            if(StringUtils.isNotEmpty(simpleName)){
                                e.setUserObject("simplename", simpleName);
                            }
                        }
                    }
                    // Variable members are renamed after the cache refresh, so a variable's
                    // display name wins over the cached member name.
                    memName = getVarDimName(memName, memNumber, String.valueOf(e.getUserObject("dimnumber")), varNumberNameMap);
                    setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);
                    cells.add(e);
                }
            }
            // All changed cells are pushed to the spread in one update call after every area has
            // been walked.
            getspreadContainer().updateCellValue2(cells);
        }
    }

    private void buildSpreadRowColDimension(int memberDisplayType) {
        buildSpreadRowColDimension(memberDisplayType, false);
    }

    /**
     * 将 areaRanges 里面的 iSheet 数据，转为 ECell
     */
    private Map<String, List<ECell>> getListECellFromAreaRanges(boolean includeFloatCell) {
        List<IMultiAreaSetting> areaSettings = getTemplateModel().getAreaRanges();
        if (areaSettings != null) {
            Map<String, List<ECell>> areaCells = new HashMap<>(16);
            areaSettings.forEach(area -> {
                List<ECell> eCells = new ArrayList<>(16);
                // The map is keyed by the area's start position string, so two areas with the same
                // start would share one key and the later area's cell list replaces the earlier
                // one.
                areaCells.put(area.getAreaRangeStart(), eCells);
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                int startCol = startPoint.x;
                int startRow = startPoint.y;
                ISheet sheet = area.getAreaSheet();
                List<ECell> originCells = sheet.packageIntoECells();
                for (ECell cell : originCells) {
                    // The flag name reads as inclusion, but when it is true float cells are
                    // skipped; when false they are copied along with fixed cells.
                    if (includeFloatCell && cell.isFloatCell()) {
                        continue;
                    }
                    if (TemplateHelper.checkPropertyCell(cell)) {
                        continue;
                    }
                    ECell c = new ECell();
                    // Sheet cells are relative to the area; adding the area's absolute start
                    // converts them to spread coordinates, e.g. a cell at row 2 col 1 in an area
                    // starting at row 5 col 3 lands at row 7 col 4.
                    c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
                    c.setValue(cell.getValue());
                    if (cell.hasUserObject()) {
                        cell.getUserObject().entrySet().forEach(e -> {
                            c.setUserObject(e.getKey(), e.getValue());
                        });
                    }
                    if (cell.getUserObject("templateId") != null) {
                        // A cell carrying a templateId keeps its sheet-local position instead of
                        // the area offset applied above, overwriting the shifted coordinates set
                        // when the copy was made.
                        c.setRowAndCol(cell.getRow(), cell.getCol());
                    }
                    eCells.add(c);
                }
            });
            return areaCells;
        }
        // Returns null, not an empty map, when the model has no area list; the caller checks for
        // null before using the result.
        return null;
    }

    /**
     * 保存固定区域信息保存
     */
    private void actionSave() {
        // checkMember returns true when saving must stop; only then are the spread update and JSON
        // fetch skipped.
        if (!checkMember()) {
            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaSetting : areaSettings) {
                String areaRangeStart = areaSetting.getAreaRangeStart();
                Point areaStartPoint = ExcelUtils.pos2Point(areaRangeStart);
                List<ECell> dynamicTitleCells = FixReportDynamicTitleUtils.getDynamicTitleCells(areaSetting, null, getModelCacheHelper(), areaStartPoint, false);
                // 更新区域的动态标题单元格的显示
                getspreadContainer().updateCellValue2(dynamicTitleCells);
            }

            //更新当前选区
            getspreadContainer().setSelections(new CellArea(0, 0, 1, 1));
            // 获取 spread 数据
            getspreadContainer().getSpreadJson("saveSpreadJson");
        }
        getView().setEnable(true, "btn_publish");
        // The snapshots taken here are what checkMember compares against on the next save, and
        // they are refreshed even when the save was blocked.
        this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(this.getTemplateModel().getRowcolDims()));
        this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
    }

    /**
     * 保存 spreadjson
     *
     * @param o 参数
     */
    public void saveSpreadJson(Object o) {
        if (getTemplateModel() == null) {
            return;
        }
        if (!(o instanceof Map)) {
            return;
        }
        String spreadserial = ((Map) o).get("data") + "";
        JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
        List<Integer[]> lockedCells = DataAndJsonTranslator.getLockedCells(spreadJson);
        JSONObject dataTable = DataAndJsonTranslator.getDataTable(spreadJson, "Sheet1");
        // Locked cells must be applied to the model before the serial is stored and the template
        // saved, so the saved model carries the lock state.
        FixTemplateProcessHelper.applyLockedCells(lockedCells, getTemplateModel());
        this.getTemplateModel().setSpreadSerilal(spreadserial);
        // 去除重复的单元格信息
        updateCellInfo(spreadJson, dataTable, true);
        // 保存区域信息
        saveTemplateModel(spreadJson);
        getPageCache().put("edit", "1");
    }

    /**
     * 更新单元格信息
     *
     * @param o 参数
     */
    public void updateCellInfo(Object o) {
        if (o instanceof Map) {
            String spreadserial = ((Map) o).get("data") + "";
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
            updateCellInfo(spreadJson, null, false);
        }
    }

    /**
     * 更新单元格信息
     *
     * @param spreadJson spread的json
     * @param dataTable  sheet的json
     * @param isSave     是否为保存时调用，非保存时直接写回模板并提示修复成功
     */
    public void updateCellInfo(JSONObject spreadJson, JSONObject dataTable, boolean isSave) {
        if (getTemplateModel() == null) {
            return;
        }
        ITemplateModel templateModel = getTemplateModel();
        // 去除重复的单元格信息
        TemplateCellHyperLinkUpdateUtils.removeRepeatCellInfo(spreadJson, dataTable, templateModel);
        // During a save the template model is persisted by saveSpreadJson; only a standalone
        // repair writes the data field directly and notifies the user.
        if (!isSave) {
            DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity", "data",
                    new QFilter[]{new QFilter("id", "=", this.getTemplateModel().getTemplateBaseInfo().getId())});
            if (t != null) {
                t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                SaveServiceHelper.save(new DynamicObject[]{t});
            }
            cacheTemplateModel();
            this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "FixTemplateProcess_63", "epm-eb-formplugin", new Object[0]));
        }

    }

    private Boolean checkMember() {
        Boolean isPageChanged = false;
        Map<String, Collection<String>> collectionMap = dealWithMember();
        // The cached snapshots are written by actionSave, so on the first save they may be absent;
        // the emptiness checks below rely on deserialization of a missing entry yielding a usable
        // value.
        Map<String, Collection<String>> cachedCollectionMap = SerializationUtils.deSerializeFromBase64(getPageCache().get("members"));
        List<String> rowColDims = getTemplateModel().getRowcolDims();
        List<String> cachedRowColDims = SerializationUtils.deSerializeFromBase64(getPageCache().get("rowcoldims"));
        if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
            if (rowColDims.size() != cachedRowColDims.size()) {
                isPageChanged = true;
            }
            for (String rowColDim : rowColDims) {
                if (!cachedRowColDims.contains(rowColDim)) {
                    isPageChanged = true;
                }
            }
        }
        Collection<String> accountNumbers = collectionMap.get(SysDimensionEnum.Account.getNumber());
        if (accountNumbers != null) {
            List<String> accountNum = accountNumbers.stream().filter(e -> e.startsWith("@"))
                .collect(Collectors.toList());
            String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, getModelId(),
                getTemplateModel().getTemplateBaseInfo().getDatasetID());
            if (StringUtils.isNotEmpty(checkResult)) {
                getView().showErrorNotification(checkResult);
                // Returning true stops the save: an account variable that does not fit the
                // template's dataset blocks saving.
                return true;
            }
        }
        // Member changes are compared only when both current and cached maps are non-empty; a key
        // present only in the cache is not detected, just size differences and new keys.
        if (!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()) {
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if (cachedCollectionMap.containsKey(key)) {
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if (value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if (!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                } else {
                    isPageChanged = true;
                }
            }
        }

        MobReportDisplayConfig mobReportDisplayConfig = null;
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        // An empty cache entry means the mobile config has not been read yet, so it is loaded from
        // the database; the value "clear" means it was removed and no mobile check is done.
        if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig",
                    "mobconfig", new QFilter[]{new QFilter("template", "=", getTemplateModel().getTemplateBaseInfo().getId())});
            if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
                // The stored mobile config is Base64 text wrapping GZIP-compressed JSON, decoded
                // in that order.
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
                    mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        } else if (!"clear".equals(mobReportDisplayConfigStr)) {
            mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
        }

        if (mobReportDisplayConfig != null) {
            // The loaded config is cached so later saves skip the database read.
            getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = dealWithMember();
            for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {
                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                if (members == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin", new Object[0]));
                    return true;
                }

                if (!members.containsAll(stringCollectionEntry.getValue())) {
                    Collection<String> value = stringCollectionEntry.getValue();
                    // This removes from the config's own collection, leaving only members outside
                    // the template for the message; the cached JSON was written before this, so it
                    // is unaffected.
                    value.removeAll(members);
                    this.getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", value)}));
                    return true;
                }
            }

            // A dimension-combination change alone only warns; unlike the checks above it does not
            // block saving.
            if (isPageChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14", "epm-eb-formplugin", new Object[0]));
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * 对成员关联的子成员、变量进行处理
     *
     * @return 维度编码与其成员编码集合的映射
     */
    private Map<String, Collection<String>> dealWithMember() {
        // 从保存的模板获取所有维度 对应的成员，其中数据结构为： <key=模板中维度的number,value=维度成员集合>
        Map<String, Collection<String>> tempMap = getTemplateModel().retrieveQuoteMembersWithChildren(getModelId(), null);
        // 获取模板中的维度信息，其数据结构为：<key=模板中维度的number,value=（自定义、变量）维度集合>，用于后续获取变量、自定义维度中的子成员使用
        Map<String, Collection<kd.epm.eb.common.model.Member>> tempMemberMap = getTemplateModel().retrieveQuoteMembersWithScope();
        // 获取本年度变量的编码
        List<String> vmemberNumers = new ArrayList(8);
        // 本年度变量引用的成员集合
        Collection<String> yearMembers = new ArrayList(8);

        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            Collection<kd.epm.eb.common.model.Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if (vmembers != null) {
                for (kd.epm.eb.common.model.Member vmember : vmembers) {
                    if (vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                        && vmember.getRange() != RangeEnum.ONLY.getIndex()
                        && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())) {
                        // Only the member collection of the last matching period variable is kept
                        // here; it is later used to avoid adding period numbers that are already
                        // present.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    } else {
                        // 其他成员，将其编码加入对应的成员集合
                        if (!members.contains(vmember.getNumber()) && vmember.getNumber() != null) {
                            members.add(vmember.getNumber());
                        }
                    }
                }
            }

        }
        // 如果预算期间维度中存在变量，需要根据变量获取对应的子成员
        if (CollectionUtils.isNotEmpty(vmemberNumers)) {
            List<QFilter> qFilters = new ArrayList<>(8);
            // 获取eb_periodvariable本年度数据
            qFilters.add(new QFilter("model", "=", getModelId()));
            qFilters.add(new QFilter("number", "in", vmemberNumers));

            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", qFilters.toArray(new QFilter[0]));
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());
            // 这里用递归获取子项的信息
            queryAllChild(obj, selectIdString);
            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                // 未在成员集合中且期间类型为3的，加入预算期间成员集合
                if (!yearMembers.contains(number) && "3".equals(periodType)) {
                    // Assumes the budget-period entry exists in the map; if a period variable was
                    // found, its dimension key was present in the loop above.
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }
        }
        return tempMap;
    }

    /**
     * 递归循环数据
     *
     * @param baseQuery     父集合
     * @param selectIdString 父id
     */
    private void queryAllChild (DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        // Children are found by parent id; recursion stops when a level returns no rows, so a
        // cycle in parent ids would never end.
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable", "id,number,periodtype", new QFilter("parentid", "in", selectIdString).toArray());
        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            // Ids are taken with getString here but with getLong then String.valueOf for the first
            // level; both must give the same text form for the "in" filter to match.
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            queryAllChild(baseQuery, childIds);
        }
    }


    /**
     * 获取表格显示类型，默认为1
     */
    private int getSpreadShowType() {
        int spreadShowType = 1;
        if (getPageCache().get("spreadShowType") != null) {
            // The stored value is always written by setSpreadShowType, so it parses as an int;
            // without an entry the type defaults to 1.
            spreadShowType = Integer.parseInt(getPageCache().get("spreadShowType"));
        }
        return spreadShowType;
    }

    private void setSpreadShowType(int spreadShowType) {
        getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
    }

}
