package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import org.jetbrains.annotations.NotNull;

/**
 * Report plugin for fixed-layout templates. It handles quick-adding a typed member in a float
 * area, filling formula and out-of-area link cells, the data-details page, F7 lookups and marking
 * cells that failed an examine check.
 */
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport {

    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;

    /**
     * Runs only when row, column and value are all present and the value is not blank after
     * trimming. It returns silently when the cell is outside every area, has no scope cell, or its
     * entry lacks a dimension or default parent number. Excel clients get the result in the page
     * cache under "floatPasteInfo"; other clients get the floating paste form.
     */
    public void doQuickAddNew(Map cell) {
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");
        if (r != null && c != null && v != null && StringUtils.isNotEmpty(String.valueOf(v).trim())) {
            AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(r, c);
            if (areaInfo == null) {
                return;
            }
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            ECell scopeCell = multiAreaManager.getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
            if (scopeCell != null) {
                String stringValue = String.valueOf(v);
                IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject("scope");
                IDimension dimension = dimensionEntry.getDimension();
                String parentNum = dimensionEntry.getDefaultParentNum();
                if (dimension != null && parentNum != null) {
                    String dimNumber = dimension.getNumber();
                    Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber, multiAreaManager.getAreaIndex());
                    FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                    floatPasteInfo.setDimNumber(dimNumber);
                    floatPasteInfo.setViewId(viewId);
                    floatPasteInfo.setPosition(new Point(c, r).toString());
                    floatPasteInfo.setPasteValue(stringValue);
                    floatPasteInfo.setParentNumber(parentNum);
                    floatPasteInfo.setQuickAddNew(dimensionEntry.isQuickAddNew());
                    Map<String, List<PropertyObj>> dimPropertys = multiAreaManager.getDimPropertys();
                    if (dimPropertys != null) {
                        List<PropertyObj> propertyObjs = dimPropertys.get(dimensionEntry.getDimension().getNumber());
                        floatPasteInfo.setDimPropertys(propertyObjs);
                        // This uses getPageCache() while the later check uses
                        // getView().getPageCache(). Both read the same "sourceFrom" key.
                        String sourceFrom = getPageCache().get("sourceFrom");
                        boolean excelClient = "excel".equals(sourceFrom);
                        if (propertyObjs != null && propertyObjs.size() > 0 && excelClient) {
                            PasteCheckUtils.getInstance().setPropMemberObj(propertyObjs,
                                    floatPasteInfo);
                        }
                    }
                    Member latestMember = null;
                    if (IDUtils.isNotNull(viewId)) {
                        ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
                    }
                    Set<Member> searchResult = new HashSet<>(16);
                    Set<Member> scopeMembers = multiAreaManager.getEbSpreadManager().resolveScopeByDimensionEntry(dimensionEntry, multiAreaManager.getAreaIndex());
                    if (scopeMembers != null) {
                        for (Member member : scopeMembers) {
                            // Matching uses the untrimmed value and is exact and case-sensitive
                            // against either the member name or number. Surrounding spaces typed
                            // by the user therefore prevent a match.
                            if (!stringValue.equals(member.getName()) && !stringValue.equals(member.getNumber())) {
                                continue;
                            }
                            // Only the first match met while iterating the scope set is selected.
                            // Every match still goes into searchResult, so defaultProp can cover
                            // members other than the selected one.
                            if (latestMember == null) {
                                latestMember = member;
                            }
                            searchResult.add(member);
                        }
                    }
                    Map<String, Map<String, String>> defaultProp = PasteCheckUtils.getInstance().getPropByMember(searchResult);
                    floatPasteInfo.setDefaultProp(defaultProp);
                    // A match sets check result 1 and deal 2 plus the member's id, number and
                    // name. No match sets 0 and 1 and leaves those fields unset.
                    if (latestMember != null) {
                        floatPasteInfo.setCheckResult(1);
                        floatPasteInfo.setDeal(2);
                        floatPasteInfo.setSelectedId(latestMember.getId());
                        floatPasteInfo.setNumber(latestMember.getNumber());
                        floatPasteInfo.setName(latestMember.getName());
                    } else {
                        floatPasteInfo.setCheckResult(0);
                        floatPasteInfo.setDeal(1);
                    }
                    floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
                    String sourceFrom = getView().getPageCache().get("sourceFrom");
                    boolean excelClient = "excel".equals(sourceFrom);
                    if (excelClient) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        try {
                            getView().getPageCache().put("floatPasteInfo", objectMapper.writeValueAsString(floatPasteInfo));
                        } catch (JsonProcessingException e) {
                            // The Jackson cause is not attached, so only this fixed message
                            // reaches the caller.
                            throw new KDBizException("floatPasteInfos Serialization error");
                        }
                    } else {
                        FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                        floatPasteCheckPlugin.setModelId(getModelId());
                        floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
                        try {
                            // The form takes a map from dimension number to paste infos. A single
                            // quick add becomes one entry with a one-element list.
                            Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(1);
                            floatPasteInfoMap.put(floatPasteInfo.getDimNumber(), Lists.newArrayList(floatPasteInfo));
                            FormShowParameter form = createForm(floatPasteInfoMap);
                            getView().showForm(form);
                        } catch (Exception e) {
                            getView().showErrorNotification(e.getMessage());
                        }
                    }
                }

            }

        }
    }


    @NotNull
    private FormShowParameter createForm(Map<String, List<FloatPasteInfo>> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        form.setCustomParam("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", getModelCacheHelper().getModelobj().getId());
        form.setCustomParam("reportVersion", ((IPageCache) this.getView().getService(IPageCache.class)).get("reportVersion"));
        form.setCaption(ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin"));
        return form;
    }


    /**
     * Nothing is done when the template has neither formulas nor out-of-area hyperlinks. A blank
     * current entity view id is passed on as 0.
     */
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        ITemplateModel templateModel = getTemplateModel();
        if ((templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty())
                && (templateModel.getOutAreaHyperLink() == null || templateModel.getOutAreaHyperLink().isEmpty())) {
            return;
        }
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }
        String entityPageView = null;
        // The entity name is only resolved when Entity is not a row/column dimension. Otherwise
        // entityPageView stays null.
        if (!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {
                // If several entity numbers are present, the one the set iterator yields first is
                // used.
                String entityNumberPageView = numbers.iterator().next();
                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }
        }
        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), getSpreadManager().getFormulaMap(), datasMap);
        TemplateFormulaUtil.getInstance().replaceOutAreaLinkInfoCellValue(getspreadContainer(), getSpreadManager().getOutAreaHyperLink());
    }

    /**
     * The page cache receives three keys before the details page opens: the row/column dimensions
     * of every area, dimension number-to-name pairs, and per-cell dimension data for the current
     * selection.
     */
    @Override
    public void dataDetailsItem(Object param) {
        if (getSpreadManager() == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList<>(10);
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        // dimenCnName is a field and is never cleared here, so entries from earlier calls stay and
        // same-number entries are overwritten.
        getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }

        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
        int startCol = getSpreadSelector().getStartCol();
        int endCol = getSpreadSelector().getEndCol();
        int startRow = getSpreadSelector().getStartRow();
        int endRow = getSpreadSelector().getEndRow();
        // The selection bounds are inclusive. For example, rows 2..3 and columns 1..2 visit four
        // cells.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);
                Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                if (dimenData != null && dimenData.size() != 0) {
                    // Cells with no dimension data are left out instead of being stored as empty
                    // maps.
                    dimensionData.put(indexName, dimenData);
                }
            }
        }
        // When no selected cell has data, the key is not written, so whatever it held before stays
        // in the cache.
        if (dimensionData.size() > 0) {
            getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData, SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }

    /**
     * When ChangeType is a page dimension, data details are hidden only for member
     * "DataIntegration". Otherwise each area is checked in turn. The loop stops at the first area
     * that fails, so the hidden state it set is the one kept.
     */
    @Override
    protected void hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }

        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        if (pageViewDimMember == null) {
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            String number = pageViewDimMember.getNumber();
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }
    }

    /**
     * A page-level Entity member yields just that number. Otherwise entity numbers are gathered
     * from each area's rows, and columns are searched only when the rows give a negative index.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {

        FormShowParameter formShowParameter = new FormShowParameter();
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager
                            .getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    if (indexOf < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(), areaManager
                                .getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }
        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));
        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    /**
     * 收集期间成员并按键值降序排列，取第一个传给表单
     */
    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            @Override
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        IEbSpreadManager spreadManager = getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            // The member is looked up with a null view id.
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            List<Member> members = Collections.singletonList(member);
            loadAllLeafMember(map, members);
        } else {
            // 行列维度，取行列上的排布数据
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                int indexOf = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager
                        .getRowpartitionDimMems(), periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(), areaManager
                            .getColpartitionDimMems(), periodDimKey);
                    // The numbers set is shared across areas, so each later area reloads the
                    // numbers collected from earlier ones. Leaf loading happens only for areas
                    // where the period is not on the rows.
                    List<Member> collect = entitys.stream().map(number1 -> modelCacheHelper.
                            getMember(periodDimKey, null, number1)).collect(Collectors.toList());
                    loadAllLeafMember(map, collect);

                }
            }
        }
        // Without any period member, "BUDGETPERIOD_KEY" is not set on the form.
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }


    /**
     * Always reports true, whatever the arguments.
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew) {

        return true;
    }

    @Override
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // The F7 parameter is cached as JSON before the Excel F7 helper is initialized against
        // this same view.
        getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        // The event's source is a placeholder object. setFilter fills the event, and its merged
        // filters drive the query below.
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(getView());
        F7List.initialize();
        F7List.setFilter(evt);
        return queryF7Members(evt, F7List.getF7Parameter());
    }

    @Override
    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {
        List<String> data = new ArrayList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), f7Param.entityNumber(),
                "number", builder.toArrays(), f7Param.orderBy())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                data.add(row.getString("number"));
            }
        }
        return data;
    }

    /**
     * A null or empty set counts as nothing inserted.
     */
    public boolean floatMembersInserted() {
        return insertedRowCols != null && insertedRowCols.size() > 0;
    }

    /**
     * A null or empty set counts as nothing updated.
     */
    public boolean floatMembersUpdated() {
        return updatedRowCols != null && updatedRowCols.size() > 0;
    }

    @Override
    protected List<CellArea> getNeedUpdateCellArea(ExamineCheckMemGroup noPassMemberGroup) {
        FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        List<CellArea> needUpdateCellArea = new ArrayList<>(10);
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();

            Set<String> matchRowDimGroup = new HashSet<>(16);
            Set<String> matchColDimGroup = new HashSet<>(16);
            Set<Map<String, String>> noPassRowColDimGroup = new HashSet<>(16);
            getMatchRowDimGroupMap(pageViewDims, noPassMemberGroup, multiAreaManager, matchRowDimGroup, matchColDimGroup,
                    noPassRowColDimGroup);
            List<Integer> matchRows = new ArrayList<>(10);
            List<Integer> matchCols = new ArrayList<>(10);

            findMatchRowCols(multiAreaManager, matchRowDimGroup, matchColDimGroup, matchRows, matchCols);

            // Areas with no matching rows or no matching columns cannot contain a marked cell and
            // are skipped.
            if (matchCols.size() < 1 || matchRows.size() < 1) {
                continue;
            }

            for (Integer matchRow : matchRows) {
                for (Integer matchCol : matchCols) {
                    // Absolute sheet positions are turned into area-relative indexes. For example,
                    // rowStart 5 and matchRow 7 give row index 2. A true result means the cell is
                    // not marked.
                    if (checkExamineMatchCell(multiAreaManager.getRowpartitionDimMemsByRow(matchRow - rowStart),
                            multiAreaManager.getColpartitionDimMemsByCol(matchCol - colStart), noPassRowColDimGroup)) {
                        continue;
                    }
                    // Once 100 cells are collected, the next candidate triggers a 5-second tip and
                    // the 100 are returned. That candidate and any later ones are dropped.
                    if (needUpdateCellArea.size() > 99) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅支持前100个进行标记。了解更多详情，请查看检查报告。", "DynamicReportProcess_39", "epm-eb-formplugin"), 5000);
                        return needUpdateCellArea;
                    }
                    needUpdateCellArea.add(new CellArea(matchRow, matchCol, 1, 1));
                }
            }
        }
        return needUpdateCellArea;
    }
}
