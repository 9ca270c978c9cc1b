package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.Reset;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecAnalyseConstant;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * Report plugin for the execution analysis page. It builds dynamic query fields and grid columns,
 * expands and collapses row dimension members, and keeps the drill path in step with the grid.
 */
public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

	private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();


    private Integer cellClickRow;


    private int baseLevel = 0;


    /**
     * 取编码最大的成员（编码相同时取靠后的）
     *
     * @param members 候选成员
     * @return 编码最大的成员，列表为空时返回 null
     */
    private kd.epm.eb.common.cache.impl.Member getMaxMember(List<kd.epm.eb.common.cache.impl.Member> members) {

        kd.epm.eb.common.cache.impl.Member retMember = null;
        for (kd.epm.eb.common.cache.impl.Member member : members) {
            if (retMember == null) {
                retMember = member;
            } else {
                String number = retMember.getNumber();
                // Throws if the current member's number is null.
                if (number.compareTo(member.getNumber()) <= 0) {
                    retMember = member;
                }
            }
        }

        return retMember;
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 将动态生成的控件添加到 querypanel 中
        Container container = (Container) this.getControl("querypanel");
        FlexPanelAp flexPanelAp = executeAnalyseUtil.getFlexPanelAp(null, getSchemeDimension());
        Container tmpContainer = (Container) flexPanelAp.buildRuntimeControl();
        List<Control> fieldEdits0 = tmpContainer.getItems();
        for (Control fieldEdit : fieldEdits0) {
            fieldEdit.setView(this.getView());
            container.getItems().add(fieldEdit);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When check(null) reports a problem, every operation is cancelled, including Reset.
        if (check(null)) {
            args.setCancel(true);
            return;
        }

        Object source = args.getSource();
        // 重置按钮
        if (source instanceof Reset) {
            // The default reset is cancelled. Only the F7 filter values are cleared, and each
            // field is refreshed so the emptied value shows at once.
            args.setCancel(true);
            Set<String> allF7Keys = getAllF7Keys();
            allF7Keys.forEach(e -> {
                this.getModel().setValue(e, null);
                this.getView().updateView(e);
            });

            // Drops the flag set on filter scheme load, so later logic no longer treats the page
            // as freshly reset.
            getPageCache().remove("isReset");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addSearchListener(this::search);
        reportFilter.addClickListener(this);
        Set<String> allF7Keys = this.getAllF7Keys();
        // 添加clickEvent
        allF7Keys.add("range_pre");
        allF7Keys.add("range_after");
        for (String f7Key : allF7Keys) {
            Control control = this.getControl(f7Key);
            // Text fields open the member selector through click(); basedata fields use the
            // standard F7 hook.
            if (control instanceof TextEdit) {
                addClickListeners(f7Key);
            } else if (control instanceof BasedataEdit) {
                addF7SelectListener(this::beforeF7Select, f7Key);
            }
        }
        addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getView().getControl("entryentity1");
        // Marks a filter scheme load so other handlers can tell it apart from a user edit.
        if (isFilterSchemeLoadOp()) {
            getPageCache().put("isReset", "true");
        }
        EntryAp dynamicEntryAp = this.getEntryAp(this.getModelId(), null, getSchemeDimension(), getSchemeColSettings(null));
        Container tmpContainer = (Container) dynamicEntryAp.buildRuntimeControl();
        List<Control> fieldEdits = tmpContainer.getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
            // Nested containers need the view set on their children too, or those controls cannot
            // reach the page.
            if(fieldEdit instanceof Container){
                Container container=(Container) fieldEdit;
                    List<Control> items = container.getItems();
                    for (Control item : items) {
                        item.setView(this.getView());
                    }
            }


        }
        entryGrid.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent cellClickEvent) {
                String fieldKey = cellClickEvent.getFieldKey();
                // Column key "0" gets no click handling.
                if ("0".equals(fieldKey)) {
                    return;
                }
                EntryGrid control = getView().getControl("entryentity1");
                // 获取选中行
                int[] selectRows = control.getSelectRows();
                // With more than one row selected, the click is ignored so the expand target is
                // unambiguous.
                if (selectRows != null && selectRows.length > 1) {
                    return;
                }
                int rowIndex = cellClickEvent.getRow();
                if (rowIndex == -1) {
                    return;
                }

                // 维度行的control key
                String controlKey = fieldKey.replace("_text", "");
                Map<String, String> colKeyMap = getCurColKeyMap();
                List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(getRowDimKeys(), colKeyMap);
                if (rowDimControlKeys.contains(controlKey)) {
                    // 点击的是行维度
                    expandOrShrinkRow(rowDimControlKeys, controlKey, rowIndex, true);
                } else {
                    //点击的是预置列
                    String colKey = colKeyMap.get(controlKey);
                    if (StringUtils.isNotEmpty(colKey)) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
                        // Turns a key like "entryentity_X_col" with colKey "col" into "X", which
                        // is then looked up in colKeyMap.
                        String colMember = controlKey.replace("entryentity_", "");
                        colMember = colMember.replace("_" + colKey, "");
                        if(preColType != null && ExecAnalyseConstant.canClickRows.contains(preColType)){
                            // 点击的是可联查的预置列，打开查询分析页面
                            openQueryAnalysePage(colKeyMap.get(colMember), true);
                        }
                    }
                }
            }

            @Override
            public void cellDoubleClick(CellClickEvent cellClickEvent) {


            }
        });
    }

    /**
     * 展开或收起行数据
     */
    private void expandOrShrinkRow(List<String> rowDimControlKeys, String controlKey, int rowIndex, boolean updatePath) {

        // Remembers the clicked row for the row loading that follows.
        this.cellClickRow = rowIndex;

        //  判断是否展开或收起
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        String showName = entryRowEntity.getString(controlKey + "_text").trim();
        // The leading "+" or "-" of the displayed name decides the action. Any other first
        // character means there is nothing to toggle.
        int type = getExpandOrShrinkType(showName);
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), getDataSetId(),
                this.getCache("amountPeriods", HashSet.class, () -> new HashSet(16)),
                this.getCache("maxMonthMap", HashMap.class, () -> new HashMap(16)), this.getRowDimKeys(), getPageIndex(),
                isShowEmpty());

        List<String> rowDimKeys = this.getRowDimKeys();
        IModelCacheHelper modelCacheHelper = queryParameter.getModelCacheHelper();
        // The first pass skips the leaf check, so the path can still be updated for a leaf.
        List<String> memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, false);
        // 当前请求参数
        Map<String, List<String>> curQueryParam = this.getCache("curQueryParam", HashMap.class, () -> new HashMap<>(16));
        int dimIndex = rowDimControlKeys.indexOf(controlKey);
        String dimKey = rowDimKeys.get(dimIndex);

        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        List<PathItem> pathItems = this.getPathItems();
        boolean isSameDim = isSameDim(pathItems, dimKey);

        // The path changes only for a toggleable row, or for a repeat click in the same dimension.
        if (updatePath && (isSameDim || type != 0)) {
            // 展开或收起 修改路径
            if (memberList.size() > dimIndex) {
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewId, memberList.get(dimIndex));
                updatePathPanel_new(member, dimKey, memberList, controlKey);
            }
        }


        // The second pass returns an empty list for a leaf, or for any blank dimension value,
        // which stops the load below.
        memberList = getRowMemberList(rowDimControlKeys, modelCacheHelper, rowDimKeys, controlKey, rowIndex, true);

        if (memberList.size() == 0) {
            return;
        }

        // Placed after the path update on purpose, so the path still changes when there is nothing
        // to toggle.
        if (type == 0) {
            // 没有可展开或收起的行数据
            return;
        }
        boolean isExpand = 1 == type;
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        loadRowParameter.setExpand(isExpand);
        loadRowParameter.setSameDim(isSameDim);


        // 更新请求参数
        replaceQueryParam(curQueryParam, modelCacheHelper, rowDimKeys, memberList, loadRowParameter, dimIndex);

        this.putCache("curQueryParam", curQueryParam);
        queryParameter.setQueryParam(curQueryParam);
        if (isExpand && rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // 如果时间维度存在时
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            // Every budget period in the query gets its last month recorded, keyed by period
            // number.
            List<String> bPeriods = curQueryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod, getMinOrMaxPeriodNumber(bPeriod, modelCacheHelper, false));
            }
        }

        // 不是展开同一维度时清除缓存
        if (isSameDim) {
            // Falls back to 0 when spec_level_count is empty or not numeric.
            this.baseLevel = Convert.toInt(entryRowEntity.getString("spec_level_count"), 0);
        } else {
            clearPageRowCache(); // 清除副列数据缓存
        }

        this.initRows(queryParameter, loadRowParameter);

        // 判断是否是同一维度优化
        if (isExpand && isSameDim) {
            // Recorded only on expand, so isSameDim can compare the next click against it.
            this.putCache("preExpandDim", dimKey);
        }

    }

    /**
     * Clears all state used by same-dimension expand optimisation. Call this before any full
     * reload of rows.
     */
    private void removeExpandOptimizationCaches() {
        this.removeCache("preExpandDim");
        this.removeCache("expandRows");
        this.removeCache("insertMaxLimitRow");
        this.removeCache("expandMember");
        this.removeCache("expandFocusRow");
    }

    /**
     * With no path items, the result is false. With one item, the last expanded dimension is
     * compared, and true is returned if none is recorded. Otherwise the last path item's dimension
     * is compared.
     */
    private boolean isSameDim(List<PathItem> pathItems, String dimKey) {

        if (pathItems.size() == 0 || StringUtils.isEmpty(dimKey)) {
            return false;
        }

        String _dimKey = null;
        if (pathItems.size() == 1) {
            _dimKey = this.getCache("preExpandDim", String.class);
            if (StringUtils.isEmpty(_dimKey)) {
                // 没有记录上次展开的维度，视为同一维度
                return true;
            }
        } else {
            PathItem pathItem = pathItems.get(pathItems.size() - 1);
            _dimKey = pathItem.getDimKey();
        }

        return dimKey.equals(_dimKey);

    }

    /**
     * Rebuilds the query so each row dimension holds exactly its row's member. When expanding, the
     * dimension at dimIndex also gets the member's direct children. memberList must have at least
     * as many entries as rowDimKeys.
     */
    private void replaceQueryParam(Map<String, List<String>> curQueryParam, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, List<String> memberList, LoadRowParameter loadRowParameter, int dimIndex) {
        for (int i = 0; i < rowDimKeys.size(); i++) {
            String rowDimKey = rowDimKeys.get(i);
            List<String> tmp = new ArrayList<>(16);

            String member = memberList.get(i);
            tmp.add(member);
            if (dimIndex == i && loadRowParameter.getExpand()) {
                tmp.addAll(getDirectSortMember(modelCacheHelper, rowDimKey, member));
            }
            curQueryParam.put(rowDimKey, tmp);
        }
    }

    /**
     * Returns 1 to expand, -1 to collapse, 0 for neither.
     */
    private int getExpandOrShrinkType(String showName) {
        // +号为展开 -号为收起
        int type = 0;
        if (showName.startsWith("+")) {
            type = 1;
        } else if (showName.startsWith("-")) {
            type = -1;
        }
        return type;
    }

    /**
     * Returns member numbers in row dimension order. A blank cell, or a leaf in the clicked column
     * when checkLeaf is set, gives an empty list. Members not found are skipped.
     */
    private List<String> getRowMemberList(List<String> rowDimControlKeys, IModelCacheHelper modelCacheHelper, List<String> rowDimKeys, String controlKey, int rowIndex, boolean checkLeaf) {
        List<String> memberList = new ArrayList<>(16); // 行数据参数
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(this.getBizModelId());
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String rowDimControlKey = rowDimControlKeys.get(i);
            Object value = this.getModel().getValue(rowDimControlKey, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                return new ArrayList<>(16);
            }
            String dimKey = rowDimKeys.get(i);
            kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), ConvertUtils.toLong(value));
            if (member != null) {
                if (controlKey.equals(rowDimControlKey) && checkLeaf) {
                    // 判断是否为叶子节点
                    if (member.isLeaf()) {
                        return new ArrayList<>(16);
                    }
                }

                memberList.add(member.getNumber());
            }
        }
        return memberList;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        // Dynamic "panel_" controls open the member F7; "_path" controls are drill path items.
        if (controlKey.startsWith("panel_")) {
            memberF7Select(controlKey);
        } else if (controlKey.endsWith("_path")) {
            pathItemClick(controlKey);
        }
    }

    /**
     * 处理路径点击
     *
     * @param pathKey 路径项控件标识
     */
    private void pathItemClick(String pathKey) {
        // Any path click reloads the rows, so the secondary column cache is stale.
        clearPageRowCache();
        AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
                this.getCache("amountPeriods", HashSet.class, () -> new HashSet(16)),
                this.getCache("maxMonthMap", HashMap.class, () -> new HashMap(16)), this.getRowDimKeys(), getPageIndex(),
                isShowEmpty());
        // 点击默认路径，回到初始化状态
        if (executeAnalyseUtil.isDefaultPathItem(pathKey)) {
            // The default path restores the initial query as both the loaded rows and the current
            // query.
            HashMap<String, List<String>> params = this.getCache("initQueryParam", HashMap.class, () -> new HashMap(16));
            queryParameter.setQueryParam(params);
            LoadRowParameter loadRowParameter = new LoadRowParameter();
            removeExpandOptimizationCaches();
            this.initRows(queryParameter, loadRowParameter);
            this.putCache("curQueryParam", params);
            updateDefaultPathPanel();
            return;
        }

        List<PathItem> pathItems = getPathItems();
        int index = executeAnalyseUtil.getPathItemIndex(pathKey, pathItems);
        // Clicking an earlier path item drops every item after it, e.g. clicking item 1 of 4 keeps
        // items 0 and 1.
        if (pathItems.size() > index + 1) {
            // 路径变少 后面的元素应该去掉
            pathItems.subList(index + 1, pathItems.size()).clear();
        }
        refreshPathPanel(pathItems);
        PathItem pathItem = pathItems.get(index);
        // Rows are queried for the parent path first. expandToSpecMember then opens the levels
        // down to the clicked member.
        clickPathItem(queryParameter, pathItem.getParentPath() != null ? pathItem.getParentPath() : pathItem);
        cachePathItems(pathItems);
        expandToSpecMember(pathItem);

    }

    /**
     * Replays expansions from the parent path member down to the path item member, one level at a
     * time.
     */
    private void expandToSpecMember(PathItem pathItem) {
        if (pathItem.getParentPath() == null) {
            return;
        }
        //需要展开到指定成员
        String dimKey = pathItem.getDimKey();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimKey);
        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimKey);
        List<String> rowDimKeys = this.getRowDimKeys();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        // 获取控件key
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        String controlKey = rowDimControlKeys.get(dimIndex);
        kd.epm.eb.common.cache.impl.Member dimensionMember = dimension.getMember(viewId, pathItem.getMember());
        // Long numbers are "!"-separated ancestor chains. Removing the parent's chain leaves only
        // the levels to expand, e.g. "A!B!C" minus "A!B" leaves "C".
        List<String> members = dimensionMember == null ? new ArrayList<>(0) : Lists.newArrayList(dimensionMember.getLongNumber().split("!"));
        kd.epm.eb.common.cache.impl.Member _member = dimension.getMember(viewId, pathItem.getParentPath().getMember());
        List<String> _members = _member == null ? new ArrayList<>(0) : Lists.newArrayList(_member.getLongNumber().split("!"));
        //需要展开的行
        members.removeAll(_members);
        int baseRow = 0;
        for (String member : members) {
            if (_member == null) {
                continue;
            }
            baseRow = getRowIndex(_member, member, controlKey, baseRow);
            // Stops when the expected row is not in the grid.
            if (baseRow == -1) {
                return;
            }
            _member = dimension.getMember(viewId, member);
            // The path is not updated here because it is already set.
            expandOrShrinkRow(rowDimControlKeys, controlKey, baseRow, false);
        }
    }

    /**
     * Walks the parent's children in order, starting at the row after baseRow. baseRow moves on by
     * one for each child found in the next row, and the walk stops at the target member. Returns
     * -1 when there is no such row.
     */
    private int getRowIndex(kd.epm.eb.common.cache.impl.Member parent, String member, String controlKey, int baseRow) {
        List<kd.epm.eb.common.cache.impl.Member> children = parent.getChildren();
        for (kd.epm.eb.common.cache.impl.Member child : children) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", baseRow + 1);
            if (entryRowEntity == null) {
                return -1;
            }
            //以当前行为基准，下一级都要往后移位
            Long memberId = ConvertUtils.toLong(entryRowEntity.getString(controlKey));
            if (memberId.equals(child.getId())) {
                baseRow++;
            }
            if (child.getNumber().equals(member)) {
                break;
            }
        }
        return baseRow;
    }

    /**
     * 点击路径，重新查询数据并初始化行
     *
     * @param queryParameter 查询数据参数
     * @param pathItem       路径项
     */
    private void clickPathItem(AnalyseQueryParameter queryParameter, PathItem pathItem) {

        String dimKey = pathItem.getDimKey();
        List<String> rowDimKeys = this.getRowDimKeys();
        Map<String, List<String>> queryParam = this.getCache("initQueryParam", HashMap.class, () -> new HashMap(16));
        List<String> memberList = pathItem.getMemberList();
        int dimIndex = rowDimKeys.indexOf(dimKey);
        LoadRowParameter loadRowParameter = new LoadRowParameter(null, memberList, dimIndex);
        // The grid is rebuilt from scratch and the target member is expanded.
        loadRowParameter.setClearAll(true);
        loadRowParameter.setExpand(true);
        // The cached initial query map is changed in place and then stored as the current query.
        replaceQueryParam(queryParam, queryParameter.getModelCacheHelper(), rowDimKeys, memberList, loadRowParameter, dimIndex);
        queryParameter.setQueryParam(queryParam);
        if (rowDimKeys.contains(SysDimensionEnum.BudgetPeriod.getNumber())) {
            // 如果时间维度存在时
            Map<String, String> maxMonthMap = queryParameter.getMaxMonthMap();
            if (maxMonthMap == null) {
                maxMonthMap = new HashMap<>(16);
                queryParameter.setMaxMonthMap(maxMonthMap);
            }
            List<String> bPeriods = queryParam.get(SysDimensionEnum.BudgetPeriod.getNumber());
            for (String bPeriod : bPeriods) {
                maxMonthMap.put(bPeriod,
                        getMinOrMaxPeriodNumber(bPeriod, queryParameter.getModelCacheHelper(), false));
            }
        }

        this.putCache("curQueryParam", queryParam);
        removeExpandOptimizationCaches();

        this.initRows(queryParameter, loadRowParameter);
    }

    /**
     * 维度成员选择
     *
     * @param controlKey 控件标识
     */
    private void memberF7Select(String controlKey) {
        Map<String, String> panelKeyMapping = getDynamicKeyMapping().getPanelKeyMapping();
        if (panelKeyMapping == null || panelKeyMapping.get(controlKey) == null) {
            return;
        }

        Long bizModelId = getBizModelId();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        String dimNumber = panelKeyMapping.get(controlKey);
        RangeF7Param param = new RangeF7Param();
        // The close callback is keyed by the panel control, so the returned selection can be
        // matched to its dimension.
        param.setCloseCallBack(new CloseCallBack(this, controlKey));
        param.setBizModelId(bizModelId);
        param.setDatasetId(getDataSetId());
        param.setEnableView(false);
        param.setNeedPermCheck(true);
        param.setCon_list(getDimMemberQueryFilter(dimNumber));
        // Member properties are offered only for dimensions used as rows.
        param.setOpenProperty(getRowDimKeys().contains(dimNumber));

        List<QFilter> filters = new ArrayList<>();
        // 限定在视图中的成员
        Set<String> viewDimMembers = getViewDimMembers(dimNumber, bizModelId);
        if (viewDimMembers != null) {
            filters.add(new QFilter("number", "in", viewDimMembers));
        }
        addSpecialQFilter(filters, dimNumber);
        param.setqFilters(filters);

        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
        // 不允许跨视图选择
        param.setSwitchViewBySelMem(false);
        param.setCanSelectBudgetPeriodRoot(false);
        CustomF7utils.openCustomF7Range(getModelId(), dimNumber, viewId, getView(), param);
    }


}
