package kd.epm.eb.formplugin.analyze;
import com.google.common.collect.Sets;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analyze.command.DataUnitChangeCommand;
import kd.epm.eb.formplugin.analyze.command.HideShowEmptyRowsCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshCellDataCommand;
import kd.epm.eb.formplugin.analyze.command.RefreshMemberDisplayCommand;
import kd.epm.eb.formplugin.executeanalyse.ExecuteAnalyseSchemeListPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryHelper;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.command.stylecontroller.DiffAnalyzeStyleController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener,
        ClickListener, BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin,
        DiffAnalyzeMenuActions, DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener {

    private SpreadContainer spreadContainer = null;

    private SpreadSelector spreadSelector = null;

    private IDiffAnalyzeSpreadManager spreadManager = null;

    private Map<String, Object> configMap = null;

    private DiffAnalyzeScheme scheme = null;

    private IModelCacheHelper modelCacheHelper = null;

    private Set<String> hideDimensions = null;

    /**
     * 根据方案添加筛选条件
     */
    private void addFilterByScheme(String dimNumber, MemberF7Parameter f7Param) {
        Map<String, List<Map<String, String>>> memberQuotes = getSchemeConfig().getMulF7MemberQuotes();

        // The view id is read from the config map under dimNumber + "viewId" and may be absent.
        Long viewId = IDUtils.toLong(getConfigMap().get(dimNumber+"viewId"));

        // Quotes are keyed by the lower-cased dimension number. Locale.ROOT keeps the casing the
        // same whatever the server locale is.
        List<Map<String, String>> memberQuote = memberQuotes.get(dimNumber.toLowerCase(Locale.ROOT));
        // With no quoted members for this dimension, the F7 is left unfiltered.
        if (CollectionUtils.isNotEmpty(memberQuote)) {


            // 查询已处理的成员是否都有权限
            Set<Member> members = DiffAnalyzeHelper.resolveHasPermMember(getModelCacheHelper(), getBusModelId(), dimNumber, viewId, memberQuote);
            if (CollectionUtils.isNotEmpty(members)) {
                // 如果有权限，则限制在可选成员
                //获取可见成员值
                if (View.NoViewDimNums.contains(dimNumber)) {
                    // Dimensions without views are filtered on the member's own id, all others on
                    // "memberid".
                    f7Param.addCustomCommFilter(new QFilter("id", "in", members.stream().map(BaseCache::getId).collect(Collectors.toSet())));
                } else {
                    f7Param.addCustomCommFilter(new QFilter("memberid", "in", members.stream().map(BaseCache::getId).collect(Collectors.toSet())));
                }
            } else {
                // 如果没有权限，默认过滤掉全部
                if (View.NoViewDimNums.contains(dimNumber)){
                    //没有视图的维度，判断是否有根节点的查看权限
                    Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewId);
                    if(rootMember != null){
                        Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimNumber, modelCacheHelper.getModelobj().getId(), getBusModelId(), viewId, DimMembPermType.READ, true);
                        if(permMembNumbers == null || permMembNumbers.size() > 0){
                            // The user has read rights on this dimension (a null set also counts
                            // as having them), so the F7 is left without a member filter.
                            return;
                        }
                    }
                }else{
                    List<String> number = memberQuote.stream().map(x -> x.get("number")).collect(Collectors.toList());
                    Set<Long> numberId = new HashSet<>(members.size());
                    for (String s : number) {
                        Member memberByAnyView = getModelCacheHelper().getMemberByAnyView(dimNumber, s);
                        if(memberByAnyView != null){
                            numberId.add(memberByAnyView.getId());
                        }
                    }
                    if(CollectionUtils.isNotEmpty(numberId)){
                        Dimension dimension = getModelCacheHelper().getDimension(dimNumber);
                        Long viewGroupByBusModelAndDimNumber = getModelCacheHelper().getViewGroupByBusModelAndDimNumber(getBusModelId(), dimNumber);
                        if(dimension != null && IDUtils.isNotNull(viewGroupByBusModelAndDimNumber)){
                            //查询当前所有成员号所属的视图
                            Long aLong = DimensionViewServiceHelper.queryViewIdByMemberId(getModelId(), getBusModelId(), dimension.getId(), viewGroupByBusModelAndDimNumber, numberId, viewId);
                            // The quoted members sit in a view other than the current one. The
                            // root-permission check below decides whether the list stays open or
                            // is emptied.
                            if(IDUtils.isNotNull(viewId) && !viewId.equals(aLong)){
                                //成员所属视图不是当前视图时，判断是否有根节点的查看权限
                                Member rootMember = getModelCacheHelper().getRootMember(dimNumber, viewId);
                                if(rootMember != null){
                                    Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(getUserId(), dimNumber, modelCacheHelper.getModelobj().getId(), getBusModelId(), viewId, DimMembPermType.READ, true);
                                    if(permMembNumbers == null || permMembNumbers.size() > 0){
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                // Neither branch above found a readable root, so this filter is never true and the
                // F7 shows no members.
                f7Param.addCustomCommFilter(new QFilter("1", "!=", 1));
            }
        }
    }

    protected String getCheckPermEntityId() {
        return this.getView().getEntityId();
    }

    protected IFormView getCheckPermView() {
        return this.getView();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        String dimNumber = getCurrentDimNumber(key);
        if (StringUtils.isNotEmpty(dimNumber)) {
            if (isCommonDimF7(key)) {
                // Common F7s take their view from the page cache. The spread manager is cached
                // again so the new view survives the request.
                String viewId = getCache(key + "viewId");
                if (viewId != null) {
                    getDimensionViews().put(dimNumber, IDUtils.toLong(viewId));
                    cacheSpreadManager();
                }
            } else {
                int rowIndex = e.getCurrentRowIndex();
                String viewId = null;
                ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
                if(CollectionUtils.isNotEmpty(listSelectedRowCollection)){
                    // Only the first selected row's view is used. Rows without a valid view leave
                    // viewId null, and then nothing is cached.
                    Object viewid = listSelectedRowCollection.get(0).getDataMap().get("viewid");
                    if(viewid != null && IDUtils.isNotNull(IDUtils.toLong(viewid))){
                        viewId = IDUtils.toString(viewid);
                    }
                }
                if (isSchemeDimF7(key)) {
                    // Scheme entries are keyed by their "id" while second-page entries use
                    // "col_index1". Both are cached as dimNumber_entryId.
                    String entryId = ((DynamicObject) getModel().getEntryEntity("entryentity").get(rowIndex)).getString("id");
                    if (StringUtils.isNotEmpty(viewId)) {
                        cacheEntryDimensionViews(dimNumber + "_" + entryId, IDUtils.toLong(viewId));
                    }
                } else if (isSecondPageDimF7(key)){
                    String entryId = ((DynamicObject) getModel().getEntryEntity("entryentity1").get(rowIndex)).getString("col_index1");
                    if (StringUtils.isNotEmpty(viewId)) {
                        cacheEntryDimensionViews(dimNumber + "_" + entryId, IDUtils.toLong(viewId));
                    }
                }

            }
        }
    }

    private Map<String, Long> getCommonDimemsionViews() {
        Map<String, Long> dimViews = new HashMap<>(16);
        String colDim = getCurrentColDimension();
        String rowDim = getCurrentRowDimension();
        for (String key : F7_KEYS_PAGE) {
            String viewId;
            //这里有可能为空,比如左轴 行维度 是版本,但是右轴 没有版本参与的话,值就会为空
            if (key != null && (viewId = getCache(key + "viewId")) != null) {
                String dimNumber = getCurrentDimNumber(key);
                // The current row and column dimensions are left out, so only page dimensions get
                // a view here.
                if (StringUtils.isNotEmpty(dimNumber) && !dimNumber.equals(colDim) && !dimNumber.equals(rowDim)) {
                    dimViews.put(dimNumber, IDUtils.toLong(viewId));
                }
            }
        }
        return dimViews;
    }

    private long getDimViewId(String sign, String dimNumber, long dataSetId) {
        long viewId = 0;
        // A view id of 0, whether cached or not, falls back to the view taken from the data set. A
        // non-numeric cached value throws NumberFormatException.
        if (sign != null && getCache(sign + "viewId") != null) {
            viewId = Long.parseLong(getCache(sign + "viewId"));
        }
        if (viewId == 0) {
            viewId = ReportQueryHelper.getDimViewId(getModelCacheHelper(), dataSetId, dimNumber, true);
        }
        return viewId;
    }

    /**
     * 根据编辑框key,获取对应的维度编码
     *
     * @param controlKey key
     * @return 维度编码
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {

        if (controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))) {

            if (controlKey.startsWith("col_")) {

                // Column keys are turned into page F7 keys before the lookup. For example
                // "col_entity" becomes "ebf7_entity_p".
                controlKey = controlKey.replaceAll("col_", "ebf7_") + "_p";

            }
            // The maps are tried in a fixed order: single, second, multi-select, then page. The
            // first map holding the key wins, and null comes back if none does.
            String dimNumber = getF7KeyDimMap().containsKey(controlKey) ?
                    getF7KeyDimMap().get(controlKey) :
                    getF7KeyDimMap2().containsKey(controlKey) ?
                            getF7KeyDimMap2().get(controlKey) :
                            getF7KeyDimMapMul().containsKey(controlKey) ?
                                    getF7KeyDimMapMul().get(controlKey) :
                                    getF7KeyDimMapPage().get(controlKey);
            return dimNumber;
        }

        return null;
    }

    /**
     * 获取模型id
     *
     * @return Long
     */
    @Override
    public Long getModelId() {
        // Returns 0 when no model has been cached yet, never null.
        String modelId = getCache("KEY_MODEL_ID");
        if (modelId != null) {
            return Long.parseLong(modelId);
        }

        return 0L;
    }

    /**
     * 关闭回调
     *
     * @param closedCallBackEvent event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String key = closedCallBackEvent.getActionId();

        switch (key) {
            case "showFormEditExpr":
                String expr_row = getCache("expr_row");
                if (closedCallBackEvent.getReturnData() instanceof Map && expr_row != null) {
                    Map<String, String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
                    String expr = map.get("expr");
                    String exprdisplay = map.get("exprdisplay");
                    String fm = map.get("fm");
                    // The target row comes from "expr_row", cached when the expression editor was
                    // opened. Nothing is written if that entry is missing.
                    int row = Integer.parseInt(expr_row);

                    getModel().setValue("col_fm", fm, row);
                    getModel().setValue("col_expr", expr, row);
                    getModel().setValue("col_exprdisplay", exprdisplay, row);
                }
                break;
            case "closeTip":
                getView().close();
                break;
            case "showFormSchemeSave":

                if (closedCallBackEvent.getReturnData() instanceof Long) {
                    Object returnData = closedCallBackEvent.getReturnData();
                    getModel().setValue("analyzescheme", returnData);
                    getView().updateView("analyzescheme");

                    setCache("IS_EDIT_SCHEME_MODE", Boolean.toString(false));
                    setControlVisible(false);

                    Set<String> schemeDims = getSchemeDims();
                    if (schemeDims == null || schemeDims.isEmpty()) {
                        getView().setVisible(false, "entryentity1panel");
                    }

                    updateByWhichDimLabel(getCurrentColDimension());

                    // Everything that belonged to the old scheme is dropped before the views are
                    // rebuilt. Otherwise the new scheme would be rendered with stale config,
                    // settings and hidden dimensions.
                    clearCachedSchemeConfig();
                    clearCachedDisplaysettings();
                    hideDimensions = null;
                    resetSpreadManager();

                    initDimensionViewsFromDataSet();
                    // Scheme views are applied after the data-set views.
                    initDimensionViewsFromSchemeConfig();
                    refreshPageViewPanel(false);

                    refreshSpread();


                }
                break;
            case "displaysetting": {
                if (closedCallBackEvent.getReturnData() instanceof String) {

                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) closedCallBackEvent.getReturnData());

                    // In edit mode the settings are only stored, one cache entry per key. Strings
                    // are kept as they are and other values are stored as JSON.
                    if (isEditSchemeMode()) {
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            if (entry.getValue() instanceof String) {
                                setCache(entry.getKey(), (String) entry.getValue());
                            } else {
                                setCache(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
                            }
                        }
                    } else {
                        Collection<String> hideDimensions_old = getHideDimensions();
                        Collection<String> hideDimensions_new = (Collection<String>) map.get("hide_dimensions");

                        // The column dimension is still visible, so only the settings that changed
                        // are applied to the existing spread.
                        if (getCurrentColDimension() != null && (hideDimensions_new == null || !hideDimensions_new.contains(getCurrentColDimension()))) {
                            int memberDisplayType_old = getMemberDisplayType();
                            int memberDisplayType_new = Integer.parseInt(map.get("defmemberdisplay") + "");
                            boolean hideEmptyRows_old = isHideEmptyRows();
                            boolean hideEmptyRows_new = "2".equals(map.get("defemptyrowdisplay"));
                            String unitDisplay_old = getDataUnit();
                            String unitDisplay_new = (String) map.get("defunitdisplay");


                            if (memberDisplayType_new != memberDisplayType_old) {
                                this.getSpreadManager().setMemberDisplayType(memberDisplayType_new);
                                // These commands do not cache the spread manager themselves. It is
                                // cached once at the end of this branch.
                                new RefreshMemberDisplayCommand(memberDisplayType_new).setCacheSMAfterExecute(false).execute(this);
                                cacheMemberDisplayType(memberDisplayType_new);
                            }
                            if (Boolean.compare(hideEmptyRows_new, hideEmptyRows_old) != 0) {
                                new HideShowEmptyRowsCommand(hideEmptyRows_new ? "btn_hideemptyrows" : "btn_showemptyrows").setCacheSMAfterExecute(false).execute(this);
                            }
                            if (StringUtils.isNotEmpty(unitDisplay_new) && !unitDisplay_new.equals(unitDisplay_old)) {
                                new DataUnitChangeCommand(unitDisplay_new).setCacheSMAfterExecute(false).execute(this);
                            }
                            // A null on either side counts as a change, and the page panel is
                            // redrawn.
                            if (hideDimensions_new == null || hideDimensions_old == null || !hideDimensions_new.equals(hideDimensions_old)) {
                                this.hideDimensions = hideDimensions_new == null ? new HashSet<>(16) : new HashSet<>(hideDimensions_new);
                                refreshPageViewPanel(true);
                            }
                            String oldSettingStr = this.getCache("diffDisplaySettings");
                            Map<String, Object> oldSettingMap = new HashMap<>(16);
                            if (StringUtils.isNotEmpty(oldSettingStr)) {
                                oldSettingMap = SerializationUtils.fromJsonString(oldSettingStr, Map.class);
                            }
                            Collection<String> noSep_new = (Collection<String>) map.get("metricdisplay_no_sep");
                            Collection<String> noSep_old = (Collection<String>) oldSettingMap.get("metricdisplay_no_sep");
                            Map<String, Integer> mDisp_new = (Map<String, Integer>) map.get("metricdisplay");
                            Map<String, Integer> mDisp_old = (Map<String, Integer>) oldSettingMap.get("metricdisplay");
                            // Metric separator lists are compared as sets, so order and duplicates
                            // do not matter. A separator change is only seen when both the old and
                            // the new list exist. A display map change is seen whenever a new map
                            // differs, even if there was no old one.
                            if ((noSep_new != null && noSep_old != null && !Sets.newHashSet(noSep_new).equals(Sets.newHashSet(noSep_old)))
                                    || (mDisp_new != null && !mDisp_new.equals(mDisp_old))) {
                                //重新设置单元格样式
                                Set<Integer> rows = new RefreshCellDataCommand(this).getRefreshedRows();
                                Integer minRow = rows.stream().min(Integer::compareTo).get();
                                Integer maxRow = rows.stream().max(Integer::compareTo).get();
                                spreadManager = getSpreadManager();
                                spreadManager.setDiffAnalyzeScheme(this.getSchemeConfig());
                                DiffAnalyzeStyleController.setCellStyles(minRow, maxRow, spreadManager, this.getspreadContainer(), map);
                            }
                            // The new settings are stored only after the comparison, so the next
                            // dialog is compared against them.
                            this.getPageCache().put("diffDisplaySettings", SerializationUtils.toJsonString(map));
                            this.cacheSpreadManager();
                        } else {
                            // The chosen column dimension is now hidden. The scheme dimensions are
                            // cleared and the report is rebuilt from scratch.
                            getPageCache().put("diffDisplaySettings", SerializationUtils.toJsonString(map));
                            //非编辑态选择的列维不能为隐藏维度
                            //清空方案维度,重新渲染报表

                            cacheSchemeDims(null);
                            hideDimensions = hideDimensions_new == null ? new HashSet<>(16) : new HashSet<>(hideDimensions_new);
                            this.resetSpreadManager();
                            refreshPageViewPanel(true);
                            this.refreshSpread();
                            getView().updateView();
                        }
                    }
                }
                break;
            }
            case "share":
                // Sharing is handled by the scheme list plugin, bound to this view.
                ExecuteAnalyseSchemeListPlugin plugin = new ExecuteAnalyseSchemeListPlugin();
                plugin.setView(this.getView());
                plugin.closedCallBack(closedCallBackEvent);
                break;
            default:
                if (isF7Key(key) || "account_range".equals(key)) {
                    String viewIdStr;
                    // Multi-select keys end in "_mul". Their chosen view comes from the page cache
                    // and is recorded before the returned rows are handled.
                    if (key.endsWith("_mul") && StringUtils.isNotEmpty(viewIdStr = getCache(key + "viewId"))) {
                        String dimNumber = getF7KeyDimMapMul().get(key);
                        getDimensionViews().put(dimNumber, IDUtils.toLong(viewIdStr));
                        cacheSpreadManager();
                    }
                    boolean triggerPropertyChange = false;
                    String dimNumber = null;
                    Long viewId = null;
                    if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                        DynamicObjectCollection returnData = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                        if (returnData.size() > 0) {
                            // A DynamicObjectCollection carries the dimension under "dimNum",
                            // while a ListSelectedRowCollection uses "dimNumber". Both take only
                            // the first row.
                            viewId = ((DynamicObject) returnData.get(0)).getLong("viewid");
                            dimNumber = ((DynamicObject) returnData.get(0)).getString("dimNum");
                        }
                        triggerPropertyChange = DiffAnalyzeHelper.setMultiSelectF7Value(DiffAnalyzeHelper.toListOfMap((DynamicObjectCollection) closedCallBackEvent.getReturnData()), key, getView());
                    } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                        if (returnData.size() > 0) {
                            viewId = (Long) ((ListSelectedRowCollection) returnData).get(0).getDataMap().get("viewid");
                            dimNumber = (String) ((ListSelectedRowCollection) returnData).get(0).getDataMap().get("dimNumber");

                        }
                        triggerPropertyChange = DiffAnalyzeHelper.setMultiSelectF7Value(DiffAnalyzeHelper.toListOfMap((ListSelectedRowCollection) closedCallBackEvent.getReturnData()), key, getView());
                    }
                    if (StringUtils.isNotEmpty(dimNumber) && IDUtils.isNotNull(viewId)) {
                        cacheDimensionViews(dimNumber, viewId);
                    }
                    if (triggerPropertyChange) {
                        // This is the model Dimension class, not the cache Dimension imported
                        // above, hence the full name.
                        kd.epm.eb.common.model.Dimension dimension = new kd.epm.eb.common.model.Dimension();
                        dimension.setNumber(dimNumber);
                        this.getSpreadManager().setColDimension(dimension);
                        this.cacheSpreadManager();
                        this.clickBtnOK();
                    }
                }
                break;
        }
    }

    /**
     * Drops both the page-cache entry and the in-memory copies, so neither holds the old scheme.
     */
    public void clearCachedSchemeConfig() {
        clearCache("scheme_config_cache_key");
        scheme = null;
        configMap = null;
    }

    private void clearCachedDisplaysettings() {
        clearCache("diffDisplaySettings");
    }

    @Override
    public Long getUserId() {
        return UserUtils.getUserId();
    }

    @Override
    public String getSpreadKey() {
        return "report";
    }

    @Override
    public SpreadContainer getspreadContainer() {
        // Created once per plugin instance and reused.
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    /**
     * Always a new container on its own key, so export never touches the "report" spread.
     */
    public SpreadContainer getspreadContainer4Export() {
        return new SpreadContainer(getView(), "report4export");
    }

    @Override
    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null) {
            // Restored from the page cache on first use. It stays null if nothing has been cached.
            String serial = getCache("spread_selector_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(serial);
            }
        }

        return spreadSelector;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    public void cacheSpreadSelector() {
        // Caching a null selector clears the cache entry.
        if (spreadSelector == null) {
            setCache("spread_selector_cache_key", null);
        } else {
            setCache("spread_selector_cache_key", ObjectSerialUtil.toByteSerialized(spreadSelector));
        }
    }
}
