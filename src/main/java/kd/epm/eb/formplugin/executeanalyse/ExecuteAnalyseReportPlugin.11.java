package kd.epm.eb.formplugin.executeanalyse;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.LoadRowParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.spread.utils.ReportHelper;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private ExecuteAnalyseShowSetting showSetting = null;

    private static final ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    /**
     * 缓存 是否显示空行
     */
    private void setShowEmpty(boolean showEmpty) {
        this.getPageCache().put("showEmpty", String.valueOf(showEmpty));
    }

    private boolean isShowEmpty() {
        String showEmptyJson = this.getPageCache().get("showEmpty");
        // With no cached value, empty rows are hidden by default.
        if (showEmptyJson == null) {
            return false;
        }
        return Convert.toBool(showEmptyJson);
    }

    /**
     * 缓存 数字显示方式
     */
    private void setShowType(String type) {
        this.getPageCache().put("showType", type);
    }

    private MemberShowType getShowType() {
        return executeAnalyseUtil.getShowType(this.getView());
    }

    /**
     * 缓存 金额单位
     */
    private void setUnit(String unit) {
        this.getPageCache().put("unit", unit);
    }

    private int getUnit() {
        String unit = this.getPageCache().get("unit");
        // With no cached unit the unit defaults to 0.
        if (unit == null) {
            return 0;
        }
        return Integer.parseInt(unit);
    }

    private void setDefaultShowSetting() {
        // 显示设置
        ExecuteAnalyseShowSetting showSetting = this.getShowSetting();
        // 数字显示方式
        this.setShowType(showSetting.getMemberShowType().getValue());

        ReportHelper.refreshBtnMemberShowStyle(showSetting.getMemberShowType(), getView(), "btn_shownumber");

        // 是否显示空行
        this.setShowEmpty(showSetting.isShowEmptyRow());
        ReportHelper.refreshBtnEmptyRowStyle(showSetting.isShowEmptyRow(), getView(), "btn_changeshowepmty");

        // 默认金额单位
        this.setDefaultUnit(showSetting.getUnit().getUnit());

        Map<String, String> hideDimToMemNumMap = showSetting.getHideDimToMemNumMap();
        if (CollectionUtils.isNotEmpty(hideDimToMemNumMap)) {
            Set<String> hideControlKeys = new HashSet<>(16);
            // Panel controls are hidden by matching their mapped dimension number against the
            // hidden-dimension keys; the member numbers in the map are not used here.
            this.getDynamicKeyMapping().getPanelKeyMapping().forEach((controlKey, dimNum) -> {
                if (hideDimToMemNumMap.containsKey(dimNum)) {
                    hideControlKeys.add(controlKey);
                }
            });
            if (!hideControlKeys.isEmpty()) {
                this.getView().setVisible(false, hideControlKeys.toArray(new String[0]));
            }
        }
    }

    private ExecuteAnalyseShowSetting getShowSetting() {
        // The show setting is loaded once per plugin instance and reused afterwards.
        if (this.showSetting == null) {
            this.showSetting = executeAnalyseUtil.getExecuteAnalyseShowSetting(this.getModelId(), this.getSchemeId(),
                    this.getOrCacheMetricMember(null));
        }
        return this.showSetting;
    }

    private void setDefaultUnit(int defaultUnit) {
        // In a shared view the unit comes from the current user's saved default for this share id,
        // overriding the scheme setting.
        if (this.isFormEnjoy()) {
            defaultUnit = executeAnalyseUtil.getCurUserDefaultUnit(IDUtils.toLong(this.getFormCustomParam("shareId")));
        }
        this.setUnit(String.valueOf(defaultUnit));
        ReportHelper.refreshBtnUnitStyle(defaultUnit, this.getView(), "btn_unit");
    }

    private void saveDefaultUnit(int defaultUnit) {
        // Units are saved per share id in a shared view and per scheme id otherwise, matching how
        // setDefaultUnit reads them.
        Long reportId = this.isFormEnjoy() ? IDUtils.toLong(this.getFormCustomParam("shareId")) : this.getSchemeId();
        executeAnalyseUtil.saveCurUserDefaultUnit(reportId, defaultUnit);
    }

    private void selectShareUsers() {
        List<String> errInfo = new ArrayList<>(16);
        this.getQueryDimRange(errInfo, null);
        // Any error while collecting the dimension range blocks sharing, since an empty report
        // cannot be shared.
        if (errInfo.size() != 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择分析条件，空报表无法分享。", "ExecuteAnalyseReportPlugin_20", "epm-eb-formplugin"));
            return;
        }
        Map<String, String> cardMap = new HashMap<>(3);
        DynamicObject scheme = this.getCurScheme(null);
        cardMap.put("reportName", scheme.getString("name"));
        cardMap.put("datasetId", String.valueOf(this.getDataSetId()));
        cardMap.put("reportId", scheme.getString("id"));
        cardMap.put("reportType", "execute");
        // Report details are cached here because the user picker closes in a separate callback
        // that reads them back.
        this.putCache("shareCache", cardMap);

        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The current user is filtered out of the picker so a report is not shared with its own
        // user.
        qFilters.add(new QFilter("id", "!=", this.getUserId()));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
        this.getView().showForm(listShowParameter);
    }

    private void shareRecord(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        // A null return means the picker was closed without a selection.
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (ListSelectedRow selectedRow : returnData) {
            Long userId = ((Long) selectedRow.getPrimaryKeyValue());
            receivers.add(userId);
        }
        Map<String, List<MemberCondition>> queryDimRange = this.getSchemeDimFilterMap();
        this.addTotalInfos(queryDimRange);
        this.addSchemeId(queryDimRange);
        // The filter map is serialized to JSON before the async task starts, so the saved share
        // data reflects the filters at the moment of sharing, not later edits.
        String dataJson = SerializationUtils.toJsonString(queryDimRange);
        String shareCache = this.getPageCache().get("shareCache");
        Map<String,String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Map<Long, Pair<Long, Long>> userIdToPairMsgIdShareId = ReportShareHelper.sendMessageToReceivers(receivers,
                reportId, reportType, getModelId(), getDataSetId(), this.isNewEbForm());
        // An empty result from sending messages counts as a failed share; logging and saving run
        // only when at least one receiver got a message.
        if (userIdToPairMsgIdShareId.size() > 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseReportPlugin_21", "epm-eb-formplugin"));
            String traceId = RequestContext.getOrCreate().getTraceId();
            // The trace id is read on the request thread and copied into the pool thread, because
            // the pool thread does not carry the caller's request context.
            EpmThreadPools.CommPools.execute(() -> {
                //在异步线程中传递traceId
                RequestContext.getOrCreate().setTraceId(traceId);
                ReportShareHelper.saveReportShare(userIdToPairMsgIdShareId, this.getModelId(), shareCache, dataJson,
                        this.getUnit());
            });
            MultiLangEnumBridge opName = new MultiLangEnumBridge("分享", "ExecuteAnalyseReportPlugin_37", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("分享报表%1$s给用户%2$s。",
                    "ExecuteAnalyseReportPlugin_38", "epm-eb-formplugin");
            String reportName = shareMap.get("reportName");
            // The log lists only users who actually received the message, not every selected user.
            Set<Long> set = userIdToPairMsgIdShareId.keySet();
            String userInfo = JSONUtils.toString(set);
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null,
                    "share", opName,opDesc, new String[]{reportName, userInfo});
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseReportPlugin_22", "epm-eb-formplugin"));
        }
    }

    private void addTotalInfos(Map<String, List<MemberCondition>> queryDimRange) {
        Object amountRange = this.getModel().getValue("amountrange");
        // Range bounds are added only when the period is a column dimension with a single-year max
        // member and the amount range switch is on; a missing bound is left out of the map.
        if (this.showTotal(queryDimRange.get(SysDimensionEnum.BudgetPeriod.getNumber()))
                && Convert.toBool(amountRange, false)) {
            Long preId = this.getBaseDataId("range_pre");
            if (preId != null) {
                queryDimRange.put("range_pre", Collections.singletonList(new MemberCondition(preId)));
            }
            Long afterId = this.getBaseDataId("range_after");
            if (afterId != null) {
                queryDimRange.put("range_after", Collections.singletonList(new MemberCondition(afterId)));
            }
        }
    }

    private Long getBaseDataId(String property) {
        Object value = this.getModel().getValue(property);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return null;
    }

    private boolean checkSchemeExist() {
        return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{
                new QFilter("id", "=", this.getSchemeId())});
    }

    private boolean check(String itemKey) {
        // Closing skips every check so the page can always be closed.
        if ("close".equals(itemKey)) {
            return false;
        }
        //验证方案是否存在
        if (!this.checkSchemeExist()) {
            // A null tip makes openTipPage show the deleted-scheme message.
            this.openTipPage(null);
            return true;
        }
        if (!this.checkShared()) {
            this.openTipPage(ResManager.loadKDString("执行分析表已取消分享。",
                    "ExecuteAnalyseReportPlugin_23", "epm-eb-formplugin"));
            return true;
        }
        if (this.checkControlDimChanged()) {
            this.openTipPage(ResManager.loadKDString("该执行分析表控制维度发生变化，请退出后重试。",
                    "ExecuteAnalyseReportPlugin_36", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    private boolean checkControlDimChanged() {
        Set<Long> dimensionIds = new HashSet<>(executeAnalyseUtil.getControlDimension(this.getBizModelId()));
        String cacheControlDimensionIds = this.getPageCache().get("cacheControlDimensionIds");
        if (StringUtils.isEmpty(cacheControlDimensionIds)) {
            // The set is serialized to Base64 so it can be stored in the string-only page cache
            // and restored as the same set type later.
            this.getPageCache().put("cacheControlDimensionIds",
                    SerializationUtils.serializeToBase64(dimensionIds));
            return false;
        }
        Set<Long> cacheDimensionIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheControlDimensionIds);
        // Changed means the sets differ in size or content; order is ignored. The first check on a
        // page only records the current control dimensions and returns false, so a change is
        // detected only from the second check onwards.
        return cacheDimensionIds.size() != dimensionIds.size() || !dimensionIds.containsAll(cacheDimensionIds);
    }

    private boolean checkShared() {
        // Pages not opened from a share always pass this check.
        if (!this.isFormEnjoy()) {
            return true;
        }
        return ReportShareHelper.checkSingleEnjoyed(this.getSchemeId());
    }

    private boolean isFormEnjoy() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isFormEnjoy = formShowParameter.getCustomParam("isFormEnjoy");
        // Only the presence of the isFormEnjoy parameter matters, not its value.
        return isFormEnjoy != null;
    }

    private void openTipPage(String tipInfo){
        if(tipInfo == null){
            tipInfo = ResManager.loadKDString("执行分析表对应的方案已删除。",
                    "ExecuteAnalyseReportPlugin_24", "epm-eb-formplugin");
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeTip");
        executeAnalyseUtil.openTipPage(tipInfo, this.getView(), closeCallBack);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (name.startsWith("panel_")) {
            this.filterPanelDimFilterChanged(name, newValue);
        } else if (name.startsWith("range_")) {
            this.amountRangePeriodPropertyChanged(name, newValue);
        } else if ("amountrange".equals(name)) {
            this.amountRangeStatusPropertyChanged(newValue);
        }
    }

    private void amountRangeStatusPropertyChanged(Object newValue) {
        Boolean amountCountStatus = Convert.toBool(newValue, false);
        if (amountCountStatus) {
            this.getPageCache().put("needTotal_change", "true");
        } else {
            this.getPageCache().remove("needTotal_change");
        }

        // The cached column key map is dropped because turning the range totals on or off changes
        // the set of columns.
        this.getPageCache().remove("curColKeyMap");
        // 本年成本范围，全年累计范围开关 对应值 1：开启，0：关闭
        this.updateSchemeFilterJson("amountrange",
                Collections.singletonList(new MemberCondition(amountCountStatus ? 1L : 0L)), false);
    }

    private void filterPanelDimFilterChanged(String dimControlKey, Object newValue) {
        String dimNumber = this.getDynamicKeyMapping().getPanelKeyMapping().get(dimControlKey);
        List<Dimension> pageDimensions = this.getSchemeDimension().getPageDimensions();
        Set<String> pageDimNumbers = pageDimensions.stream().map(Dimension::getNumber).collect(Collectors.toSet());
        // Page dimensions always take the selected member, or null when cleared; other dimensions
        // are written here only when the value was cleared.
        if (pageDimNumbers.contains(dimNumber)) {
            List<MemberCondition> memberConditions = null;
            if (newValue instanceof DynamicObject) {
                Long periodMemberId = ((DynamicObject) newValue).getLong("id");
                memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
            }
            this.updateSchemeFilterJson(dimControlKey, memberConditions, true);
        } else if (isEmpty(newValue)) {
            this.updateSchemeFilterJson(dimControlKey, null, true);
        }
    }

    private void amountRangePeriodPropertyChanged(String rangePeriodControlKey, Object newValue) {
        List<MemberCondition> memberConditions = null;
        if (newValue instanceof DynamicObject) {
            Long periodMemberId = ((DynamicObject) newValue).getLong("id");
            memberConditions = Collections.singletonList(new MemberCondition(periodMemberId));
        }
        this.updateSchemeFilterJson(rangePeriodControlKey, memberConditions, false);
    }

    private void updateSchemeFilterJson(String controlKey, List<MemberCondition> members, boolean isDim) {
        // Dimension panels store their filter under the dimension number mapped from the control
        // key, while range and switch values keep the raw control key as the map key.
        controlKey = isDim ? this.getDynamicKeyMapping().getPanelKeyMapping().get(controlKey) : controlKey;
        Map<String, List<MemberCondition>> queryRange = new HashMap<>(16);
        String schemeFilterJson = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(schemeFilterJson)) {
            queryRange = ObjectSerialUtil.parseObject(schemeFilterJson, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
        }
        // A null member list is stored as-is, which clears that key's filter rather than removing
        // the entry; getSchemeDimFilterMap later skips null or empty lists.
        queryRange.put(controlKey, members);
        this.getModel().setValue("schemefilter_tag", SerializationUtils.toJsonString(queryRange));
    }

    private Map<String, List<MemberCondition>> getSchemeFilterMap() {
        String cache = (String) this.getModel().getValue("schemefilter_tag");
        if (StringUtils.isNotEmpty(cache)) {
            return ObjectSerialUtil.parseObject(cache, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
        }
        return new HashMap<>(0);
    }

    private Map<String, List<MemberCondition>> getSchemeDimFilterMap() {
        Map<String, List<MemberCondition>> schemeFilterMap = this.getSchemeFilterMap();
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();
        Map<String, List<MemberCondition>> dimQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, String> param : queryParam.entrySet()) {
            String dimKey = param.getValue();
            List<MemberCondition> memberConditions = schemeFilterMap.get(dimKey);
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                dimQueryInfo.put(dimKey, memberConditions);
            }
        }
        return dimQueryInfo;
    }

    private List<MemberCondition> getDimMemberQueryFilter(String dimNumber) {
        List<MemberCondition> memberConditions = this.getSchemeFilterMap().get(dimNumber);
        // A missing filter yields a new empty list so callers can iterate without a null check.
        if (memberConditions == null) {
            return new ArrayList<>(0);
        }
        return memberConditions;
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String schemeFilterJson = scheme.getString("schemefilter_tag");
        Map<String, List<MemberCondition>> memberQueryRange = executeAnalyseUtil.upgradeCurScheme(schemeFilterJson);
        if (CollectionUtils.isEmpty(memberQueryRange)) {
            return;
        }
        this.setSavedMembers(memberQueryRange, null);
        this.setSchemeFilterJson(memberQueryRange, null);
        // The isReset flag is consumed once: it is removed before reloading, so later model loads
        // do not redraw the rows again.
        if (this.getPageCache().get("isReset") != null){
            this.getPageCache().remove("isReset");
            List<PathItem> pathItems = this.getPathItems();
            int size = pathItems.size();
            // With no path items there is nothing to restore, so the reload stops after the
            // filters are applied.
            if (size == 0) {
                return;
            }
            AnalyseQueryParameter queryParameter = new AnalyseQueryParameter(this.getModelId(), this.getDataSetId(),
                    this.getCache("amountPeriods", HashSet.class, () -> {
                        return new HashSet<>(16);
                    }),
                    this.getCache("maxMonthMap", HashMap.class, () -> {
                        return new HashMap<>(16);
                    }),
                    this.getRowDimKeys(),
                    this.getPageIndex(),
                    this.isShowEmpty());
            // The last path item is the current drill level; the default item reloads the initial
            // rows, any other item replays that path.
            PathItem pathItem = pathItems.get(size - 1);
            if (this.isDefaultPathItem(pathItem)) {
                queryParameter.setQueryParam(this.getCache("initQueryParam", HashMap.class, () -> {
                    return new HashMap<>(16);
                }));
                initRows(queryParameter,new LoadRowParameter());
                this.updateDefaultPathPanel();
            } else {
                this.clickPathItem(queryParameter, pathItem);
            }
        }
    }

    private boolean isDefaultPathItem(PathItem pathItem) {
        return executeAnalyseUtil.isDefaultPathItem(pathItem.getKey());
    }

    private boolean needShowTotal(){
        Object amountRange = this.getModel().getValue("amountrange");
        return Convert.toBool(amountRange, false) && this.showTotal();
    }

    private Boolean showTotal(){
        return showTotal(null);
    }

    private Boolean showTotal(List<MemberCondition> memberConditions){
        // Totals need the period dimension on columns and a single-year max period member for the
        // given conditions.
        return isPeriodCol() && this.getSingleYearMaxMember(memberConditions) != null;
    }

    private Boolean isPeriodCol(){
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        return this.getDimension(colDimensions, periodNumber) != null;
    }

}
