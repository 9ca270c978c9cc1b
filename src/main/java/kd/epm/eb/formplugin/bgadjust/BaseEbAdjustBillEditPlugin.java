/*
 * Runs the edit page of a budget adjustment bill and keeps two entries in step. The visible grid
 * "entryentity" holds one row per dimension combination, with numbered column groups per selected
 * period (adjbudgetdataN, adjadjustdataN, adjfinaldataN and others). The hidden "adjdetailentity"
 * stores one record per grid row and period. changeDataB4SaveData flattens the grid into the
 * detail entry, and addEmptyData plus backFillData rebuild the grid from it when the bill is
 * loaded. Shared state lives in the page cache: the response flag, completed row numbers, per-row
 * dimension strings, selected period info and a per-period snapshot of adjustments. Field edits
 * flow through propertyChanged, which clears budget data, refetches it through the subclass's
 * changeBudgetDataForRow and recomputes final = budget + adjustment.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillValidator;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.adjust.validator.IAdjustValidatorSource;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for the bill's form plugins. registerListener attaches the instance to the grid
 * (cell and hyperlink clicks), the toolbars and the F7 fields. As an IAdjustValidatorSource it is
 * handed to AbstractAdjustValidator.getInstance, which reads the form back through accessors such
 * as getEntryEntity, getValue, setEnable and getCurrentDimNumber. Subclasses supply the abstract
 * hooks: default members, custom dimension info, the budget fetch per row, the row import and
 * checkAdjustment.
 */
public abstract class BaseEbAdjustBillEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener,
        HyperLinkClickListener, IAdjustValidatorSource {

    protected static final Log log = LogFactory.getLog(BaseEbAdjustBillEditPlugin.class);

    protected static final String BTN_ADDROW_FORM = "btn_addrow_form";

    /**
     * Sentinel returned by checkRowDimsRepetitive when a row's account id is not found in the
     * model cache. It has to differ from -1 ("no duplicate") and from every row index (0 or more),
     * because checkRowDimSame tells the three cases apart by this value.
     */
    private static final int ACCOUNT_MEMBER_NULL = -2;
    private static final String BTN_SUBMIT = "btn_submit";
    private static final String PROJECT_IMPORT = "projectimport";
    private static final String PROJECT_EXPORT = "projectexport";
    protected static final String ADJ_DETAIL_ENTITY = "adjdetailentity";
    protected static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRY_IMPORT = "btn_import";
    private static final String ENTRY_EXPORT = "btn_export";
    /**
     * Page-cache key where adjustPeriodGroup stores the selected periods as a serialized
     * DynamicInfoCollection with id, number, name and 1-based order. changeBudgetData, afterAddRow
     * and checkAllAdjDataStyle read it through getCachePeriodInfo.
     */
    private static final String PERIODS_INFO_CACHE = "periodsInfoCache";
    protected static final String CUSTOM_DIMS_INFO_CACHE = "customDimsInfoCache";

    /**
     * Holds "true" or "false". Methods set it to false around their own setValue calls so that
     * changeFinalData and changeAdjustData do not answer their own writes. needResponseTheChanged
     * reads it.
     */
    protected static final String NEED_RESPONSE_THE_CHANGED_CACHE = "needResponseTheChangedCache";
    /**
     * Set by afterDeleteRow. Its presence makes changeDataB4SaveData rebuild the detail entry even
     * when no remaining row is flagged as changed, and the rebuild removes it.
     */
    private static final String ROW_NUM_CHANGE_CACHE = "rowNumChangedCache";
    /**
     * Maps a grid row index to the dimension string from getDimMemsForRow for rows whose
     * dimensions are complete. getBgmCompletedRowNum reads its keys, and afterDeleteRow shifts the
     * indices after a delete.
     */
    protected static final String COMPLETED_ROW_DIMS_CACHE = "completedRowDimsCache";

    /**
     * Dimension keys without the "adj" prefix. Grid fields are "adj" + key, and detail-entry
     * fields are the key itself. afterCopyData, beforeDoOperation, afterLoadData and
     * updateEntryShowAfterImport switch the set by the model's reporttype, so code that runs
     * before these may still see the default set.
     */
    protected List<String> entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
    protected String[] periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(false);
    /**
     * Name of the period field in the detail entry, either "period" or "budgetperiod".
     * addEmptyData writes the period object into this field.
     */
    protected String periodKey = "period";
    /**
     * Number of period column groups the loops here visit (suffixes 1 to 19). budgetPeriodChange
     * rejects a larger selection, and invokeControlMethod hides the groups after the selected
     * count up to this number.
     */
    private static final int PERIOD_GROUP_COUNTS = 19;
    /**
     * Detail-entry field holding "gridRow:periodOrder". For example "2:3" marks the record for
     * grid row 2 in the third selected period. changeDataB4SaveData writes it and addEmptyData
     * splits it on the colon.
     */
    private static final String ORDER_SIGN_KEY = "ordersign";

    private static final String ADJUST_CHECK = "adjustcheck";

    protected static final String IS_SHOW_BUDGET_BALANCE = "isShowBudgetBalance";
    protected static final String IS_SHOW_LIMIT_BALANCE = "isShowLimitBalance";
    protected static final String IS_EXIST_CONTROL_DIM = "isExistControlDim";

    /**
     * Nesting counter behind needUpdateView. Each setNeedUpdateView(false) adds one and each
     * setNeedUpdateView(true) takes one away. Updates are allowed only at zero, so nested
     * suppressions have to be paired.
     */
    protected int needUpdateViewCount = 0;
    /**
     * Same nesting counter for needChangeProperty. checkRowDimSame raises it while it writes back
     * an old value, so the write's own property change skips the duplicate check.
     */
    private int needChangePropertyCount = 0;


    /**
     * Set by beforeItemClick when the clicked item is btn_copy and read by afterAddRow, which runs
     * the duplicate and permission checks only for copied rows.
     */
    protected boolean isCopy;

    /**
     * Result of AdjustUtil.isEB for the view and model. Much of the class branches on it: true
     * selects the "multperiod"/"period" field names, false selects "budgetperiods"/"budgetperiod".
     */
    public boolean isExpenseBudget() {
        return AdjustUtil.isEB(getView(), getModelId());
    }

    public abstract void setF7Visible();

    /**
     * The order of these steps matters. The key sets are chosen first because every later step
     * reads entryEntityKeys. The period columns are rebuilt without clearing (false) so copied
     * period values stay, and the grid is filled from the detail entry before budget data are
     * refetched and final values recomputed. The adjustment snapshot is taken last, so it holds
     * the copied adjustments.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A reporttype equal to the EB application index picks the expense-budget key sets and
        // "period". Any other value picks the other sets and "budgetperiod".
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject) getModel().getValue("model")).getString("reporttype"))) {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(true);
            periodKey = "period";
        } else {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            periodGroupKeys = AbstractAdjustValidator.getPeriodGroupKeys(false);
            periodKey = "budgetperiod";
        }

        cacheCustomDimJson();
        setDefaultData();
        setBudgetPeriodsForCopy();

        // 原申请人与当前用户不同时，重新设置申请信息
        String sourceApplier = (String) getView().getFormShowParameter().getCustomParam("applier");
        // The source bill's applier arrives as the custom parameter "applier". When it is a
        // different user from the current one, updateUserInfoObject rewrites the applicant,
        // department and related fields before they are shown.
        if (!getUserId().equals(IDUtils.toLong(sourceApplier))) {
            updateUserInfoObject();
        }
        updateUserInfoShow();

        adjustPeriodGroup(false);

        // 填充调整后预算数
        backFillData(false);

        changeBudgetData(-1);
        setFinalData();

        checkAllAdjDataStyle();

        setF7Visible();

        // The response flag is left false after a copy. needResponseTheChanged still returns true
        // for bills that are not expense budget once the head is complete.
        setResponseTheChanged(false);

        setWorkFlowVisible();
        cachePeriodAdjustDataMap();
    }

    /**
     * Builds a map from period base-data id to a map of row index to non-zero adjustment, read
     * from the adjadjustdataN columns, and caches it as "periodAdjustCache". It does nothing while
     * "needUpdateAdjustCache" is set, which happens during a period change. Example: periods P1,
     * P2 and row 0 with adjadjustdata2 = 50 give {P2: {0: 50}}. Zero cells are left out, so
     * backAdjustData later writes null for them.
     */
    private void cachePeriodAdjustDataMap() {
        String needUpdateAdjustCache = getPageCache().get("needUpdateAdjustCache");
        if (StringUtils.isNotEmpty(needUpdateAdjustCache))
            return;
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection periodList = dataEntity.getDynamicObjectCollection(getPeriodNameForHead());
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        Map<Long, Map<Integer, BigDecimal>> periodAdjustCacheMap = new HashMap<>(16);
        // j runs from 1 because the column suffixes start at 1, while the period collection is
        // indexed from 0.
        for (int j = 1; j <= periodList.size(); j++) {
            DynamicObject period = periodList.get(j - 1);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject rowObject = entryEntity.get(i);
                BigDecimal adjustData = rowObject.getBigDecimal("adjadjustdata" + j);
                // getBigDecimal is compared with compareTo, so 0 and 0.00 both count as zero and
                // are left out of the snapshot.
                if (adjustData.compareTo(BigDecimal.ZERO) != 0) {
                    Map<Integer, BigDecimal> rowData = periodAdjustCacheMap.computeIfAbsent(period.getLong("fbasedataid_id"), v -> new HashMap<>(16));
                    rowData.put(i, adjustData);
                }
            }
        }
        getPageCache().put("periodAdjustCache", SerializationUtils.serializeToBase64(periodAdjustCacheMap));
    }

    /**
     * Recomputes adjfinaldataN = adjbudgetdataN + adjadjustdataN for every row and every selected
     * period. Example: budget 100 and adjustment -30 give 70. It returns at once when no period is
     * selected. Each setValue here can reach propertyChanged, whose final-data branch is gated by
     * needResponseTheChanged.
     */
    private void setFinalData() {
        IDataModel dataModel = getModel();
        int periodSize = ((DynamicObjectCollection) dataModel.getValue(getPeriodNameForHead())).size();
        if (periodSize == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 1; i <= periodSize; i++) {
            for (int j = 0; j < entryEntity.size(); j++) {
                BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + i, j);
                BigDecimal adjustData = (BigDecimal) dataModel.getValue("adjadjustdata" + i, j);
                dataModel.setValue("adjfinaldata" + i, budgetData.add(adjustData), j);
            }
        }
    }

    /**
     * New bill setup. The model must be set first, because defaults, user choices and rule members
     * all read getModelId. setUserSelect may then fill year, currency and periods from the user's
     * latest bill of the same type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addModel();
        cacheCustomDimJson();
        setDefaultData();
        updateUserInfoObject();
        updateUserInfoShow();
        setUserSelect();
        setAdjustRuleMember(getModelId());
        setF7Visible();
        buildCustomDimInfo(-1);
        setWorkFlowVisible();
    }

    /**
     * Shows or hides the right panel of "splitcontainerap" by bill status: hidden for "A", "H" and
     * "I", shown for "B" to "E", unchanged for anything else. A null status would fail in the
     * switch.
     */
    private void setWorkFlowVisible() {
        String billStatus = (String) getModel().getValue("billstatus");
        SplitContainer splitcontainerap = getControl("splitcontainerap");
        switch (billStatus) {
            case "A":
            case "H":
            case "I":
                splitcontainerap.hidePanel(SplitDirection.right, true);
                break;
            case "B":
            case "C":
            case "D":
            case "E":
                splitcontainerap.hidePanel(SplitDirection.right, false);
                break;
            default:
                break;
        }

        String appId = getView().getFormShowParameter().getAppId();
        // The app check runs after the status switch, so for apps listed in wfApps the panel stays
        // hidden whatever the status.
        if (wfApps.contains(appId)) {
            splitcontainerap.hidePanel(SplitDirection.right, true);
        }
    }

    /**
     * 给体系、业务模型赋值
     */
    private void addModel() {
        Object modelId = getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null) {
            getModel().setValue("model", modelId);
        }
        Object bizModelId = getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModelId != null) {
            getModel().setValue("bizmodel", bizModelId);
        }
        setDefDataTypeMember(IDUtils.toLong(modelId));
        setDefChangeTypeMember(IDUtils.toLong(modelId));
    }

    /**
     * Hook, empty here. afterCreateNewData calls it with the model id so a subclass can preset
     * adjustment rule members.
     */
    public void setAdjustRuleMember(Long modelId) {

    }

    /**
     * Hook, empty here. afterCopyData calls it so a subclass can set the periods of a copied bill.
     */
    public void setBudgetPeriodsForCopy() {

    }

    /**
     * 设置默认数据
     */
    public void setDefaultData() {
        // 申请人
        Long userId = UserUtils.getUserId();
        IDataModel dataModel = getModel();
        dataModel.setValue("applier", userId);
        // 单据编码
        dataModel.setValue("billno", null);
        // 状态
        dataModel.setValue("billstatus", "A");
        // 申请日期
        dataModel.setValue("applydate", TimeServiceHelper.now());
        // The flag passed to ControlParamsSettingUtil is true for expense-budget bills and also
        // for BG models.
        boolean isEbParam = isExpenseBudget() || AdjustUtil.isBGModel(getModelId());
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(getModelId(), getFormType(), isEbParam);
        getPageCache().put(IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(getModelId(), getFormType(), isEbParam);
        getPageCache().put(IS_SHOW_LIMIT_BALANCE, isShowLimitBalance ? "true" : "false");
        if ((isShowBudgetBalance || isShowLimitBalance) && !isExpenseBudget()) {
            putControlDimCache();
        }
    }


    /**
     * 设置数据类型默认值
     */
    public abstract void setDefDataTypeMember(Long modelId);

    /**
     * 设置变动类型默认值
     */
    public abstract void setDefChangeTypeMember(Long modelId);

    /**
     * The response flag is off while checkRowsCompleted rescans the rows and is set back to true
     * afterwards. The "dataChange" marker left by afterLoadData is used here once, to clear the
     * dirty state that the load-time value writes caused, and is then removed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        LogStats stats = new LogStats("adjustBill-afterBindData-log:");
        stats.addInfo("adjustBill-afterBindData-start.");

        setResponseTheChanged(false);

        // 找出维度已填完整的分录行
        checkRowsCompleted(ENTRY_ENTITY);
        stats.add("checkRowsCompleted end.");

        changeItemStatusByFormType();
        setResponseTheChanged(true);
        setF7Visible();
        buildCustomDimInfo(-1);
        stats.add("buildCustomDimInfo end.");
        cacheCustomDimJson();
        setWorkFlowVisible();
        String dataChange = getPageCache().get("dataChange");
        if (StringUtils.equals("false", dataChange)) {
            getModel().setDataChanged(false);
            getPageCache().remove("dataChange");
        }
        stats.addInfo("adjustBill-afterBindData-end.");
        log.info(stats.toString());
    }

    /**
     * 非保存、打回状态下，为科目所属数据集包含的自定义维度中值为空的分录设置默认成员
     */
    public void setEntryEntityNewAddUserDefinedDimNoneMember() {
        String billStatus = (String) getModel().getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)
        ) {
            return;
        }
        IFormView formView = getView();
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = getModel();
            boolean updateEntryEntity = false;
            int rowCounts = getModel().getEntryRowCount("entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String defMemberId = (String) info.getValueByPropName("defMemberId");
                for (int i = 0; i < rowCounts; i++) {
                    DynamicObject rowObj = entryEntity.get(i);
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    // Rows without an account, or whose account is not in the model cache, are
                    // skipped, because without a dataset it is not known which custom dimensions
                    // apply.
                    if (!IDUtils.isNull(adjAccountId)) {
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, adjAccountId);
                        if (accountMember != null) {
                            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                            List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                            List<String> ids = new ArrayList<>();
                            for (Dimension dimension : dimensions) {
                                if (!dimension.isPreset()) {
                                    ids.add(String.valueOf(dimension.getId()));
                                }
                            }
                            // Ids are compared as strings: dimension ids are turned into strings
                            // to match the "id" values held in the custom dimension info.
                            if (ids.contains(id)) {
                                String controlKeyValue = rowObj.getString(controlKey);
                                if (StringUtils.isEmpty(controlKeyValue) && judgeNeedPresetDefined(controlKey, i, adjustRuleInfo)) {
                                    dataModel.setValue(controlKey, IDUtils.toLong(defMemberId), i);
                                    updateEntryEntity = true;
                                }
                            }
                        }
                    }
                }
            }

            // The grid is refreshed once, after all rows are written. The dirty flag is then
            // cleared so these automatic defaults do not prompt the user to save.
            if (updateEntryEntity) {
                formView.updateView(ENTRY_ENTITY);
                if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {  // 非保存态下，不要提示用户保存
                    getModel().setDataChanged(false);
                }
            }
        }
    }

    /**
     * 获取调整规则信息
     *
     * @return 调整规则信息
     */
    public DynamicObjectCollection getAdjustRuleInfo() {
        return null;
    }

    /**
     * 是否需要给该维度设置预设成员
     *
     * @param ctrlKey           维度控制key
     * @param row               行号
     * @param adjustRuleInfoSet 调整规则信息
     * @return boolean
     */
    public boolean judgeNeedPresetDefined(String ctrlKey, int row, DynamicObjectCollection adjustRuleInfoSet) {
        return true;
    }

    /**
     * 根据单据状态，重置面板状态
     */
    public void changeItemStatusByFormType() {
        String billStatus = (String) getModel().getValue("billstatus");
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)
                && !AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {   // 非保存、打回状态不能再编辑
            getView().setEnable(false, "entryentity", "baseinfoap", "accessoryap");
            getView().setEnable(false, "bnt_save", "btn_submit", "btn_audit", PROJECT_IMPORT);
            getView().setVisible(false, ADJUST_CHECK);
            getView().setEnable(false, new String[]{"btn_addrow", "btn_delrow", "btn_copy", ENTRY_IMPORT,
                    BTN_ADDROW_FORM});
        }

        if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {   // 提交态，允许审核
            getView().setEnable(true, "btn_audit");
        }

        if (isExpenseBudget()) {
            // 费用预算隐藏度量和变动类型
            getView().setVisible(false, "adjmetric", "changetype");
        }
    }


    /**
     * Bill type as AbstractAdjustValidator decides it for this plugin. Elsewhere the value "2"
     * selects the adjpst variants of entity keys and names instead of adjust.
     */
    public final String getFormType() {
        return AbstractAdjustValidator.getFormType(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = this.getControl("entryentity");
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap");
        // Registers the same F7 listener on 50 custom-dimension fields and the head and grid
        // dimension fields. addF7SelectListeners skips keys the form does not have, so forms with
        // fewer fields still work.
        addF7SelectListeners("adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5",
                "adjcustomdim6", "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10",
                "adjcustomdim11", "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19", "adjcustomdim20",
                "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30",
                "adjcustomdim31", "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39", "adjcustomdim40",
                "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45",
                "adjcustomdim46", "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50",
                "model", "multperiod", "ChangeType", "Year", "Currency", "Version", "DataType", "adjAccount",
                "adjEntity", "adjMetric", "budgetperiods", "bizmodel", "adjustrule");
        this.addClickListeners("switchdept");
    }

    /**
     * getControl returns null for keys that are not on the form, and those keys are skipped.
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Only the first entry of the change set is read, so a batch change is handled as its one
     * first row. The switch handles field-specific work first. The trailing if then sends
     * budgetdata/adjustdata changes to changeFinalData, adjfinaldata changes to changeAdjustData,
     * and every other field to the permission check. An early return inside the switch also skips
     * that trailing dispatch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newData = e.getChangeSet()[0].getNewValue();
        int rowNum = e.getChangeSet()[0].getRowIndex();
        switch (propKey) {
            case "adjustrule":
                // The id of the previous rule is kept under "oldRuleId" (null when there was
                // none). The confirm dialog with callback id "adjustrule" decides whether the
                // switch goes ahead, and this method only asks.
                if (oldValue != null) {
                    long oldRuleId = ((DynamicObject) oldValue).getLong("id");
                    getPageCache().put("oldRuleId", String.valueOf(oldRuleId));
                } else {
                    getPageCache().put("oldRuleId", null);
                }
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(propKey, this);
                getView().showConfirm(ResManager.loadKDString("切换调整规则将清空分录行的维度数据，是否继续？", "BaseEbAdjustBillEditPlugin_3", "epm-eb-formplugin"), MessageBoxOptions.YesNo, confirmCallBackListener);
                break;

            case "version":
            case "year":
            case "currency":
                DynamicObjectCollection multperiod = (DynamicObjectCollection) getModel().getValue("multperiod");
                // Control versions are reselected when the year changes while periods are already
                // chosen. Version and currency changes skip this.
                if ("year".equals(propKey) && multperiod.size() > 0) {
                    selectControlVersions();
                }

                // When responses are off the method returns before clearing and refetching. That
                // return also skips the final-data and permission dispatch at the end.
                if (!needResponseTheChanged()) {
                    return;
                }
                // 维度变动，清空并重取预算数
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            case "multperiod":
                if (getModel().getValue("year") != null) {
                    selectControlVersions();
                }
                // "needUpdateAdjustCache" stops the snapshot methods from writing while the
                // columns are cleared and rebuilt. backAdjustData then puts adjustments back by
                // period id, so a period that stays selected keeps its values even if its column
                // moves. Example: going from [P1, P2] to [P2] moves P2's adjustments from group 2
                // to group 1.
                getPageCache().put("needUpdateAdjustCache", "false");
                adjustPeriodGroup(true);
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                // 期间变更后检查维度权限
                getAdjustValidator("other").checkDimPerm();
                backAdjustData();
                getPageCache().remove("needUpdateAdjustCache");
                break;
            case "budgetperiods":
                // A cleared selection (null) is ignored. A new selection goes through
                // budgetPeriodChange with the snapshot write blocked, as in the multperiod branch.
                if (getModel().getValue("budgetperiods") == null) {
                    return;
                }
                getPageCache().put("needUpdateAdjustCache", "false");
                budgetPeriodChange();
                // 期间变更后检查维度权限
                getAdjustValidator("other").checkDimPerm();
                getPageCache().remove("needUpdateAdjustCache");
                break;
            case "adjaccount":
                // An account change first checks for duplicates and refetches, then lets the
                // subclass check the metric and custom dimensions that belong with the new
                // account.
                checkRowDimSame(e, propKey, rowNum);
                checkMetricAndCustomDimAfterSetAccount(e, rowNum);
                break;
            case "adjentity":
            case "adjmetric":
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
            case "adjcustomdim21":
            case "adjcustomdim22":
            case "adjcustomdim23":
            case "adjcustomdim24":
            case "adjcustomdim25":
            case "adjcustomdim26":
            case "adjcustomdim27":
            case "adjcustomdim28":
            case "adjcustomdim29":
            case "adjcustomdim30":
            case "adjcustomdim31":
            case "adjcustomdim32":
            case "adjcustomdim33":
            case "adjcustomdim34":
            case "adjcustomdim35":
            case "adjcustomdim36":
            case "adjcustomdim37":
            case "adjcustomdim38":
            case "adjcustomdim39":
            case "adjcustomdim40":
            case "adjcustomdim41":
            case "adjcustomdim42":
            case "adjcustomdim43":
            case "adjcustomdim44":
            case "adjcustomdim45":
            case "adjcustomdim46":
            case "adjcustomdim47":
            case "adjcustomdim48":
            case "adjcustomdim49":
            case "adjcustomdim50":
                // 调整项目变动，检查维度是否一致
                if ("adjentity".equals(propKey)) {
                    checkAccountAfterSetEntity(e, propKey, rowNum);
                }
                checkRowDimSame(e, propKey, rowNum);
                break;
            case "adjgroupnum":
                // The group number may hold only letters and digits. Removing every run of them
                // leaves the other characters. Example: "A1-2" leaves "-", which is not empty, so
                // a tip is shown and the cell is set back to null.
                if (newData != null) {
                    String newGropNum = String.valueOf(newData);
                    newGropNum = newGropNum.replaceAll("[a-zA-Z0-9]+", "");
                    if (StringUtils.isNotEmpty(newGropNum)) {
                        this.getView().showTipNotification(ResManager.loadKDString("调剂组号只能包含数值和字母。", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin"));
                        getModel().setValue(propKey, null, rowNum);
                    }
                }
                break;
            case "bizmodel":
                bizModelChange(oldValue);
                break;
            case "datatype":
            // Data type and change type always clear and refetch all rows. Unlike version, year
            // and currency, they do not check needResponseTheChanged.
            case "changetype":
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            default:
                break;
        }

        // "adjfinaldata" contains neither "budgetdata" nor "adjustdata", so each numeric column
        // goes to exactly one of the two recalculations.
        if (propKey.contains("budgetdata") || propKey.contains("adjustdata")) { // 预算数或调整数变化，更新最终预算数
            changeFinalData(propKey, rowNum);
        } else if (propKey.contains("adjfinaldata")) {  // 最终预算数变化，更新调整数
            changeAdjustData(propKey, rowNum);
        } else {
            checkGroupMemberPerm(propKey, rowNum);
        }
    }

    /**
     * Checks the user's write permission on the member combination that the change touches, and
     * enables or disables adjadjustdataN and adjfinaldataN for columns 1 to 20 to match. It
     * returns early for adjustreason, for a bill without a model, for a key whose dimension is not
     * permission-controlled, and for non-head fields that fail the entryEntityKeys test.
     * afterAddRow passes a null key, which skips these filters and checks the given row.
     */
    private void checkGroupMemberPerm(String propKey, int rowNum) {
        if ("adjustreason".equals(propKey)) {
            return;
        }
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;
        // Expense-budget and BG models read the model's full dimension list. Other models read the
        // dimensions of the bill's business model.
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = getModelCache(modelId).getDimensionList();
        } else {
            dimensionList = getModelCache(modelId).getDimensionListByBusModel(getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                //自定义维度
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }
        // Change type, data type and version sit in the head, so changing one of them affects
        // every row rather than one.
        boolean isHeadDimension = "changetype".equals(propKey)
                || "datatype".equals(propKey)
                || "version".equals(propKey);
        if (StringUtils.isNotEmpty(propKey)) {
            String currentDimNumber = getCurrentDimNumber(propKey);
            if (!permControlDim.contains(currentDimNumber)) {
                return;
            }

            if (!isHeadDimension) {
                if (!entryEntityKeys.contains("adj" + propKey.toLowerCase())) {
                    return;
                }
            }
        }

        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(),
                    permControlDim, userId, DimMembPermType.WRITE);
        // includeDetail is true when any controlled dimension is held per row: Entity, Account,
        // any custom dimension (not in SysDimensionEnum), or Metric outside EB/BG models.
        // Row-level dimensions force one check per row. Otherwise a single check on the head
        // members covers the whole grid.
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                    || SysDimensionEnum.Account.getNumber().equals(dimNum)
                    || SysDimensionEnum.getEnumByNumber(dimNum) == null
                    || !ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                includeDetail = true;
                break;
            }
        }
        if (isHeadDimension) {
            if (includeDetail) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each row's member map takes data type, change type and version from the head
                    // and Entity, Account, Metric and custom dimensions from the row. Empty
                    // dimensions are left out of the map. The member numbers are joined with
                    // commas for the tip.
                    for (String dim : permControlDim) {
                        if (SysDimensionEnum.DataType.getNumber().equals(dim)
                                || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                                || SysDimensionEnum.Version.getNumber().equals(dim)) {
                            Object value = getModel().getValue(dim.toLowerCase());
                            if (value != null) {
                                MemberItem memberItem = new MemberItem(true, ((DynamicObject)value).getLong("id"));
                                memberItemMap.put(dim, memberItem);
                                stringBuilder.append(((DynamicObject)value).getString("number")).append(",");
                            }
                        } else {
                            DynamicObject object = null;
                            if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                                int index = definedDim.indexOf(dim) + 1;
                                object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                            } else if (SysDimensionEnum.Entity.getNumber().equals(dim)
                                    || SysDimensionEnum.Account.getNumber().equals(dim)
                                    || SysDimensionEnum.Metric.getNumber().equals(dim)) {
                                object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                            }
                            if (object != null) {
                                MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                                memberItemMap.put(dim, memberItem);
                                stringBuilder.append(object.getString("number")).append(",");
                            }
                        }
                    }
                    boolean check = permChecker.check(memberItemMap);
                    // Columns 1 to 20 are switched for this row whatever number of periods is
                    // selected.
                    for (int j = 1; j < 21; j++) {
                        getView().setEnable(check, i, "adjadjustdata" + j,"adjfinaldata" + j);
                    }
                    if (!check) {
                        // The trailing comma is cut off before the numbers are placed into the "%1
                        // has no permission" message.
                        getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                                "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin",
                                stringBuilder.substring(0, (stringBuilder.length() - 1))));
                    }
                }
            } else {
                // No controlled dimension lives in the rows, so one check on the head members
                // decides, and the same result is applied to every row.
                Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                StringBuilder stringBuilder = new StringBuilder();
                for (String dim : permControlDim) {
                    if (SysDimensionEnum.DataType.getNumber().equals(dim)
                            || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                            || SysDimensionEnum.Version.getNumber().equals(dim)) {
                        Object value = getModel().getValue(dim.toLowerCase());
                        if (value != null) {
                            MemberItem memberItem = new MemberItem(true, ((DynamicObject)value).getLong("id"));
                            memberItemMap.put(dim, memberItem);
                            stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                        }
                    }
                }
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                boolean check = permChecker.check(memberItemMap);
                for (int i = 0; i < entryEntity.size(); i++) {
                    for (int j = 1; j < 21; j++) {
                        getView().setEnable(check, i, "adjadjustdata" + j,"adjfinaldata" + j);
                    }
                }
                if (!check) {
                    getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                            "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin",
                            stringBuilder.substring(0, (stringBuilder.length() - 1))));
                }
            }
        } else {
            // Single-row path, used for a grid field change or a row added by copy. It builds the
            // member map from the head plus this row only and locks or unlocks this row's columns.
            DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", rowNum);
            Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
            StringBuilder stringBuilder = new StringBuilder();
            for (String dim : permControlDim) {
                if (SysDimensionEnum.DataType.getNumber().equals(dim)
                    || SysDimensionEnum.ChangeType.getNumber().equals(dim)
                    || SysDimensionEnum.Version.getNumber().equals(dim)) {
                    Object value = getModel().getValue(dim.toLowerCase());
                    if (value != null) {
                        MemberItem memberItem = new MemberItem(true, ((DynamicObject)value).getLong("id"));
                        memberItemMap.put(dim, memberItem);
                        stringBuilder.append(((DynamicObject)value).getString("number")).append(",");
                    }
                } else {
                    DynamicObject object = null;
                    if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                        int index = definedDim.indexOf(dim) + 1;
                        object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                    } else if (SysDimensionEnum.Entity.getNumber().equals(dim)
                            || SysDimensionEnum.Account.getNumber().equals(dim)
                            || SysDimensionEnum.Metric.getNumber().equals(dim)) {
                        object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                    }
                    if (object != null) {
                        MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                        memberItemMap.put(dim, memberItem);
                        stringBuilder.append(object.getString("number")).append(",");
                    }
                }
            }
            boolean check = permChecker.check(memberItemMap);
            for (int j = 1; j < 21; j++) {
                getView().setEnable(check, rowNum, "adjadjustdata" + j,"adjfinaldata" + j);
            }
            if (!check) {
                getView().showTipNotification(ResManager.loadResFormat("维度组合%1无权，对应数据已锁定。",
                        "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin",
                        stringBuilder.substring(0, (stringBuilder.length() - 1))));
            }
        }
    }

    /**
     * Hook, empty here. propertyChanged calls it after an account change so a subclass can check
     * or reset the metric and custom dimensions for that account.
     */
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {

    }

    /**
     * A selection of more than PERIOD_GROUP_COUNTS periods is refused: a tip is shown, the
     * selection is cleared and the columns are rebuilt for the empty selection. Otherwise, in
     * order: versions are reselected, columns rebuilt with clearing, budget data cleared and
     * refetched, custom dimension columns rebuilt, and cached adjustments put back by period id.
     */
    public void budgetPeriodChange() {
        DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        if (budgetPeriods.size() > PERIOD_GROUP_COUNTS) {
            getView().showTipNotification(ResManager.loadKDString("请选择20个以内的期间。", "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin"));
            getModel().setValue("budgetperiods", "");
            adjustPeriodGroup(true);
            return;
        }
        selectControlVersions();
        adjustPeriodGroup(true);
        clearAdjDataWhenDimChanged(-1);
        changeBudgetData(-1);
        buildCustomDimInfo(-1);
        backAdjustData();
    }

    /**
     * Writes the cached adjustments back into the rebuilt columns. For period j (1-based in head
     * order) it looks up that period's row map and writes each row's value, or null when the
     * period has no cached entries. A row missing from a non-empty map also gets null, from
     * Map.get. An empty cache leaves the grid as it is.
     */
    private void backAdjustData() {
        String periodAdjustCache = getPageCache().get("periodAdjustCache");
        if (StringUtils.isEmpty(periodAdjustCache))
            return;
        Map<Long, Map<Integer, BigDecimal>> periodAdjustMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils.deSerializeFromBase64(periodAdjustCache);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection(getPeriodNameForHead());
        for (int j = 1; j <= dynamicObjectCollection.size(); j++) {
            DynamicObject object = dynamicObjectCollection.get(j - 1);
            Map<Integer, BigDecimal> rowData = periodAdjustMap.get(object.getLong("fbasedataid_id"));
            for (int i = 0; i < entryEntity.size(); i++) {
                if (MapUtils.isNotEmpty(rowData)) {
                    BigDecimal bigDecimal = rowData.get(i);
                    getModel().setValue("adjadjustdata" + j, bigDecimal, i);
                } else {
                    getModel().setValue("adjadjustdata" + j, null, i);
                }
            }
        }

    }

    /**
     * A prompt is shown only when a previous business model existed. Its id is kept under
     * "oldBizModel" for the "bizModelChange" confirm callback. A first selection (old value null)
     * goes through without a prompt.
     */
    private void bizModelChange(Object oldValue) {
        if (oldValue != null) {
            getPageCache().put("oldBizModel", ((DynamicObject) oldValue).getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizModelChange", this);
            getView().showConfirm(ResManager.loadKDString("切换业务模型将清空分录行的维度数据，是否继续？", "BaseEbAdjustBillEditPlugin_29", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {

    }

    /**
     * 维度变动，检查维度，如果维度相同提示，并还原维度；否则重取预算数
     *
     * @param e       维度值变化事件参数
     * @param propKey 维度字段标识
     * @param rowNum  变化所在行
     */
    private void checkRowDimSame(PropertyChangedArgs e, String propKey, int rowNum) {
        if (!needChangeProperty()) {
            return;
        }

        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        checkRowsCompleted(ENTRY_ENTITY);
        int resultRow = checkRowDimsRepetitive(rowNum);
        if (resultRow != -1) { // 维度重复 还原
            // 还原维度值时不再触发维度校验
            setNeedChangeProperty(false);
            // Puts the old member back. The messages use 1-based row numbers, so resultRow 2 is
            // shown as row 3.
            getModel().setValue(propKey, oldValue, rowNum);//设置维度值
            setNeedChangeProperty(true);
            if (resultRow == ACCOUNT_MEMBER_NULL) {
                getView().showTipNotification(ResManager.loadResFormat("第%1行科目成员不允许为空。",
                        "BaseEbAdjustBillEditPlugin_new_02", "epm-eb-formplugin", rowNum + 1));
            } else {
                getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。",
                        "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
            }
        } else { // 维度不重复
            // For bills that are not expense budget, custom dimension columns depend on the
            // account's dataset. They are rebuilt for this row only when the dataset actually
            // changes.
            if ("adjaccount".equals(propKey) && !isExpenseBudget()) {
                if (!isSameDataSet(oldValue, newValue)) {
                    // 科目所属数据集变化，重建自定义维度列
                    buildCustomDimInfo(rowNum);
                }
            }
            // 维度变动，清空并重取预算数
            clearAdjDataWhenDimChanged(rowNum);
            changeBudgetData(rowNum);
        }
    }

    /**
     * Old and new values may be Longs or DynamicObjects, depending on how the change was made, so
     * both forms are handled. Any other value, or an account missing from the cache, counts as
     * dataset 0. Example: old null and new account in dataset 5 give 0 against 5, so false. Two
     * empty values compare as equal.
     */
    protected boolean isSameDataSet(Object oldValue, Object newValue) {
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = getModelCache(modelId);
        long oldDataSet = 0;
        if (oldValue instanceof Long) {
            Long accountId = (Long) oldValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                oldDataSet = accountMember.getDatasetId();
            }
        } else if (oldValue instanceof DynamicObject) {
            Long accountId = ((DynamicObject) oldValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                oldDataSet = accountMember.getDatasetId();
            }
        }
        long newDataSet = 0;
        if (newValue instanceof Long) {
            Long accountId = (Long) newValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                newDataSet = accountMember.getDatasetId();
            }
        } else if (newValue instanceof DynamicObject) {
            Long accountId = ((DynamicObject) newValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember != null) {
                newDataSet = accountMember.getDatasetId();
            }
        }
        return oldDataSet == newDataSet;
    }

    /**
     * 最终预算数变化会计算调整数
     * @param propKey   String 最终预算数key
     * @param rowNum    int  变化所在行
     */
    private void changeAdjustData(String propKey, int rowNum) {
        if (!needResponseTheChanged()) {
            return;
        }

        IDataModel dataModel = this.getModel();
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        BigDecimal finalData = (BigDecimal) dataModel.getValue("adjfinaldata" + periodOrder, rowNum);//该期间的最终预算数
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);//该期间的预算数
        setResponseTheChanged(false);
        dataModel.setValue("adjadjustdata" + periodOrder, finalData.subtract(budgetData), rowNum);//设置调整数
        setResponseTheChanged(true);
    }

    /**
     * 维度变动后清空所涉及期间的余额、预算数，并重设调整原因样式
     *
     * @param rowNum 要清空的行号, -1为全部
     */
    private void clearAdjDataWhenDimChanged(int rowNum) {
        // 仅保存状态清空
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!"A".equals(billStatus)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        int beginRowNum = 0;
        int endRowNum = dataModel.getEntryRowCount(ENTRY_ENTITY); // 变动行
        // Example: rowNum 3 limits the loop to rows 3 to 3. -1 keeps 0 up to the row count.
        if (rowNum != -1) { // 按照选择行号改变，否则是所有行
            beginRowNum = rowNum;
            endRowNum = rowNum + 1;
        }
        // 清数据
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(16);
        boolean done = false;
        for (int i = beginRowNum; i < endRowNum; i++) {
            for (int j = 1; j <= PERIOD_GROUP_COUNTS; j++) {
                if (dataModel.getValue(isExpenseBudget() ? "adjperiod" + j : "adjbudgetperiod" + j) != null) {
                    dataModel.setValue("adjbudgetbalance" + j, null, i);
                    dataModel.setValue("adjlimitbalance" + j, null, i);
                    dataModel.setValue("adjlimitbalanceshow" + j, null, i);
                    dataModel.setValue("adjbeyond" + j, true, i);
                    dataModel.setValue("adjbudgetdata" + j, null, i);
                    if (!done) {
                        colNums.add(String.valueOf(j));
                    }
                }
            }
            position.put(i, colNums);
            done = true;
        }
        checkReasonAndSetStyle(position);
        this.setResponseTheChanged(true);
    }

    /**
     * 基于调整维度重新抄取初期预算 未执行更改的表体行跳过不查询
     *
     * @param rowNum 需要改变初期预算的行号, -1为全部
     */
    public void changeBudgetData(int rowNum) {
        // 表头未填完，直接返回
        if (!billHeadOver()) {
            return;
        }

        // The completion cache is rebuilt before it is read, so rows filled since the last check
        // are included.
        checkRowsCompleted(ENTRY_ENTITY);

        IDataModel dataModel = getModel();
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (rowCount == 0) {
            return;
        }
        DynamicObject firstRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, 0);
        if (firstRow == null) {
            return;
        }

        // 备选期间
        DynamicInfoCollection periodInfos = getCachePeriodInfo();
        List<Object> periodNums = periodInfos.getAllValOfOneProp("number");
        if (periodNums.isEmpty()) {
            return;
        }

        // 明细行完整行的行号
        Set<Integer> completedRowNums;
        if (AdjustUtil.isEBModel(getModelId())) {
            completedRowNums = getCompletedRowNum();
        } else {
            completedRowNums = getBgmCompletedRowNum();
        }
        if (completedRowNums.isEmpty()) {
            return;
        }

        // 已审核、已废弃的单据不重取
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }

        // For a single row, EB models narrow the set to that row if it is complete and to nothing
        // if it is not. Other models switch to the rows returned by getSameDimRowNums. When that
        // returns null or an empty set (the default returns null), all completed rows stay in the
        // set, so one edit refetches every completed row.
        if (rowNum != -1) { // 按照选择行号改变，否则是所有行
            if (AdjustUtil.isEBModel(getModelId())) {
                if (completedRowNums.contains(rowNum)) {
                    completedRowNums.clear();
                    completedRowNums.add(rowNum);
                } else {
                    completedRowNums.clear();
                }
            } else {
                if (completedRowNums.contains(rowNum)) {
                    Set<Integer> sameDimRowNums = getSameDimRowNums(rowNum);
                    if (CollectionUtils.isNotEmpty(sameDimRowNums)) {
                        completedRowNums = sameDimRowNums;
                    }
                } else {
                    completedRowNums.clear();
                }
            }
        }

        if (completedRowNums.isEmpty()) {
            return;
        }
        changeBudgetDataForRow(periodNums, completedRowNums);
    }

    public abstract void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums);

    /**
     * 预算数或调整数变化，重算最终预算数
     *
     * @param propKey String 预算数或调整数key
     * @param rowNum  int 变化所在行
     */
    private void changeFinalData(String propKey, int rowNum) {
        if (!needResponseTheChanged()) {
            return;
        }
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        if (propKey.contains("adjadjustdata")) {
            Map<Integer, List<String>> position = new HashMap<>(16);
            position.put(rowNum, Collections.singletonList(periodOrder));
            checkReasonAndSetStyle(position);// 检查原因
        }
        IDataModel dataModel = getModel();
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);
        BigDecimal adjustData = dataModel.getValue("adjadjustdata" + periodOrder, rowNum) == null
                ? BigDecimal.ZERO
                : (BigDecimal) dataModel.getValue("adjadjustdata" + periodOrder, rowNum);
        setResponseTheChanged(false);
        dataModel.setValue("adjfinaldata" + periodOrder, budgetData.add(adjustData), rowNum);
        setResponseTheChanged(true);
        cachePeriodAdjustRowMap(Integer.parseInt(periodOrder), rowNum, adjustData);

        Set<Integer> sameDimRowNums = getSameDimRowNums(rowNum);
        if (CollectionUtils.isNotEmpty(sameDimRowNums)
                && propKey.contains("adjadjustdata")
                && sameDimRowNums.size() > 1) {
            changeBudgetData(rowNum);
        }
    }

    /**
     * Updates one cell of the "periodAdjustCache" snapshot: the period order is mapped to a period
     * id through the head collection at index order-1, and the adjustment is stored under the row
     * index. Unlike cachePeriodAdjustDataMap, this stores zero values too. It is skipped while
     * "needUpdateAdjustCache" is set, so the column rebuild during a period change cannot
     * overwrite the snapshot.
     */
    private void cachePeriodAdjustRowMap(Integer periodOrder, int rowNum, BigDecimal adjustData) {
        String needUpdateAdjustCache = getPageCache().get("needUpdateAdjustCache");
        if (StringUtils.isNotEmpty(needUpdateAdjustCache))
            return;

        String periodAdjustCache = getPageCache().get("periodAdjustCache");
        Map<Long, Map<Integer, BigDecimal>> periodAdjustCacheMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(periodAdjustCache)) {
            periodAdjustCacheMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils.deSerializeFromBase64(periodAdjustCache);
        }
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection(getPeriodNameForHead());
        DynamicObject object = dynamicObjectCollection.get(periodOrder - 1);
        Map<Integer, BigDecimal> rowData = periodAdjustCacheMap.computeIfAbsent(object.getLong("fbasedataid_id"), v -> new HashMap<>(16));
        rowData.put(rowNum, adjustData);
        getPageCache().put("periodAdjustCache", SerializationUtils.serializeToBase64(periodAdjustCacheMap));
    }

    /**
     * Only cells that already have a reason get a style. A zero adjustment clears the reason
     * directly on the row object and resets the colour. A non-zero adjustment gets the highlight
     * colour again. All styles are sent to the grid in one call, and nothing is sent when the list
     * is empty.
     */
    private void checkReasonAndSetStyle(Map<Integer, List<String>> reasonPosition) {
        if (reasonPosition == null) {
            return;
        }
        EntryGrid entry = this.getControl("entryentity");
        List<CellStyle> cellStyles = new ArrayList<>(16);
        IDataModel dataModel = getModel();
        reasonPosition.forEach((rowIndex, colNums) -> {
            DynamicObject rowObj = dataModel.getEntryRowEntity("entryentity", rowIndex);
            colNums.forEach(rolNum -> {
                BigDecimal adjustData = rowObj.getBigDecimal("adjadjustdata" + rolNum);
                String reason = rowObj.getString("adjadjexplain" + rolNum);
                if (StringUtils.isNotEmpty(reason)) {
                    if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                        // rowObj.set writes the data object without going through
                        // IDataModel.setValue, so clearing the reason does not trigger
                        // propertyChanged.
                        rowObj.set("adjadjexplain" + rolNum, null);
                        // 调整数为0，清空原因，清除调整原因标识
                        cellStyles.add(this.getAdjustDataStyle(rowIndex, rolNum, true));
                    } else {   // 更新时样式也需要更新
                        cellStyles.add(this.getAdjustDataStyle(rowIndex, rolNum, false));
                    }
                }
            });
        });
        if (!cellStyles.isEmpty()) {
            entry.setCellStyle(cellStyles);
        }
    }

    /**
     * 明细行已填维度与是否重复 -1：不重复，-2：科目成员不存在，其他数字：与第N行重复
     *
     * @param rowNum 修改的维度值变化行号
     * @return int -1：不重复，-2：科目成员不存在，其他数字：与第N行重复
     */
    private int checkRowDimsRepetitive(int rowNum) {

        int resultRowNum = -1;
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        IDataModel dataModel = getModel();

        DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowNum);//获取行
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        // Without the custom dimension cache no check is possible, and the row is treated as not
        // duplicated.
        if (customDimStr == null) {
            return resultRowNum;
        }
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey;
        //费用预算的自定义维度与科目没有关联关系
        if (isExpenseBudget()) {
            customControlKey = customDims.getAllValOfOneProp("controlkey");
        } else {
            Long accountId = rowObj.getLong("adjaccount.id");
            if (IDUtils.isNull(accountId)) {
                return resultRowNum;
            }
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (accountMember == null) {
                return ACCOUNT_MEMBER_NULL;
            }
            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
        }
        boolean rowCompleted = true;//维度录入完整
        for (String key : entryEntityKeys) {
            //自定义维度key都是adj+customdim+index 其他维度为adj+维度number
            if (customControlKey.contains("adj" + key) || !key.contains("custom")) {
                if (rowObj.get("adj" + key) == null) {
                    rowCompleted = false;
                    break;
                }
            }
        }

        if (rowCompleted) { //维度录入完整再判断重复
            if (isExpenseBudget()) {
                // 与其他行比较是否重复,只与完整行比较
                Set<Integer> completedRowNums = getCompletedRowNum();
                for (int num : completedRowNums) {
                    if (num != rowNum) { // 排除自身
                        boolean isSame = true;
                        DynamicObject anotherRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, num);
                        for (String key : entryEntityKeys) {
                            key = "adj" + key;
                            // Custom dimensions that do not apply are skipped, so two rows
                            // differing only in an unused custom column still count as the same.
                            if (!customControlKey.contains(key) && key.contains("custom")) {
                                continue;
                            }
                            String valOne = rowObj.getString(key + ".id");
                            String valTwo = anotherRow.getString(key + ".id");
                            if (!valOne.equals(valTwo)) {
                                isSame = false;
                                break;
                            }
                        }
                        if (isSame) {
                            return num;
                        }
                    }
                }
            } else {
                Map<Integer, String> rowDimMap = getRowDimMap();
                String rowDims = getDimMemsForRow(rowObj);
                if (StringUtils.isNotEmpty(rowDims)) {
                    rowDimMap.put(rowNum, rowDims);
                    getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(rowDimMap));
                }
            }
            // 更新完整行
            updateCompletedRowNum(false, false, rowNum);
        }
        return resultRowNum;
    }

    /**
     * 更新已填完整维度行号
     *
     * @param delOrAdd   为true删除完整行下标
     * @param isDelRow   是否是删行  如不是删行则delOrAdd为false
     * @param rowNumProp 修改的行号
     */
    public void updateCompletedRowNum(boolean delOrAdd, boolean isDelRow, Integer... rowNumProp) {
        Set<Integer> rowNums = new HashSet<>(16);
        if (delOrAdd) {
            rowNums = getCompletedRowNum();
            rowNums.remove(rowNumProp[0]); // 移除删除行
            if (isDelRow) { // 数字重组
                Set<Integer> newNums = new HashSet<>(16);
                Iterator<Integer> iterator = rowNums.iterator();
                while (iterator.hasNext()) {
                    Integer rowNum = iterator.next(); // 比删除数组大的数减1再放入缓存
                    if (rowNum > rowNumProp[0]) {
                        iterator.remove();
                        newNums.add(rowNum - 1);
                    }
                }
                if (newNums.size() != 0) {
                    rowNums.addAll(newNums);
                }
            }
        } else {
            rowNums.addAll(Arrays.asList(rowNumProp));
        }
        getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));
    }

    /**
     * 获取已填完整维度行号
     *
     * @return Set (int)
     */
    public Set<Integer> getCompletedRowNum() {
        String cacheStr = getPageCache().get("CompletedRowNum");
        Set<Integer> rowNums;
        if (cacheStr == null) {
            rowNums = new HashSet<>(16);
        } else {
            rowNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return rowNums;
    }

    /**
     * Toolbar dispatch. The adjust check stops on missing required fields, refreshes budget data
     * unless the bill is PASS or DISCARD, then runs checkAdjustment. Grid import and export need
     * at least one selected period first.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        switch (actionKey) {
            case PROJECT_IMPORT:
                openAdjustCollect(null,PROJECT_IMPORT);
                break;
            case PROJECT_EXPORT:
                openAdjustCollect(null,PROJECT_EXPORT);
                break;
            case ADJUST_CHECK:
                // 校验必填项
                List<String> checkInfos = checkMustInput(ADJUST_CHECK);
                if (checkInfos != null) {
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                String billStatus = (String) this.getModel().getValue("billstatus");
                if (!AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                        && !AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
                    // 刷新预算余额、预算数
                    changeBudgetData(-1);
                }
                checkAdjustment(ADJUST_CHECK);
                break;
            case ENTRY_IMPORT:
                if (verifyPeriod()) {
                    entryImport();
                }
                break;
            case ENTRY_EXPORT:
                if (verifyPeriod()) {
                    entryExport();
                }
                break;
            case BTN_ADDROW_FORM:
                openBudgetForm();
                break;
            default:
                break;
        }
    }

    /**
     * 是否已选择期间
     */
    public boolean verifyPeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object value = dataEntity.get(getPeriodNameForHead());
        if (value == null || ((DynamicObjectCollection) value).size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择期间，再操作。", "BaseEbAdjustBillEditPlugin_30", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 调整明细导入
     */
    private void entryImport() {
        CloseCallBack callBack = new CloseCallBack(this, "importEntryEntity");
        Map<String, Object> paramMap = new HashMap<>(16);
        String handlerClassName;
        String entityKey;
        String entityName;
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
        if (AdjustUtil.isBGModel(getModelId()) || AdjustUtil.isBGMModel(getModelId()) || specialBGRPApp) {
            entityKey = "bgm_adjustbill";
            entityName = ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin");
            boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(getModelId());
            if (AdjustUtil.isBGModel(getModelId()) || isBGRPBgModel) {
                entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin");
            }
            if ("2".equals(getFormType())) {
                entityKey = "bgm_adjpstbill";
                entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin");
                if (AdjustUtil.isBGModel(getModelId()) || isBGRPBgModel) {
                    entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin");
                }
            }
            handlerClassName = "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryImportHandler";
            paramMap.put("bizmodel", getBizModelId());
            Object adjustrule = getModel().getDataEntity().get("adjustrule");
            if (adjustrule != null) {
                paramMap.put("adjustrule", ((DynamicObject) adjustrule).getLong("id"));
            }
        } else {
            entityKey = "eb_adjustbill";
            entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin");
            if ("2".equals(getFormType())) {
                entityKey = "eb_adjpstbill";
                entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin");
            }
            handlerClassName = "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryImportHandler";
        }

        paramMap.put("model", getModelId());
        paramMap.put("bizModel", getBizModelId());
        paramMap.put("billtype", getFormType());
        paramMap.put("importCategory", "adjustEntryEntity");
        paramMap.put("entityKey", entityKey);
        paramMap.put("IMPORTHANDLERCLASSNAME", handlerClassName);
        BillImpExpUtils.openImportPage(getView(), entityKey, entityName, paramMap, callBack);
    }

    /**
     * 分录导出
     */
    private void entryExport() {
        IDataModel dataModel = getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("无可导出数据", "BaseEbAdjustBillEditPlugin_31", "epm-eb-formplugin"));
            return;
        }
        if (isExpenseBudget()) {
            getPageCache().put("exportEntry", "true");
        }
        changeDataB4SaveData();
        String handlerClassName;
        Map<String, Object> params = new HashMap<>(16);
        String billKey;
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(getView());
        if (AdjustUtil.isBGModel(getModelId()) || AdjustUtil.isBGMModel(getModelId()) || specialBGRPApp) {
            billKey = "bgm_adjustbill";
            if ("2".equals(getFormType())) {
                billKey = "bgm_adjpstbill";
            }
            params.put("bizmodel", getBizModelId());
            handlerClassName = "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryExportHandler";
        } else {
            billKey = "eb_adjustbill";
            if ("2".equals(getFormType())) {
                billKey = "eb_adjpstbill";
            }
            handlerClassName = "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryExportHandler";
        }
        params.put("model", getModelId());
        params.put("specialBGRPApp", String.valueOf(specialBGRPApp));
        params.put("billtype", getFormType());
        params.put("dataModel", dataModel);
        params.put("exportCategory", "adjustEntryEntity");
        params.put("IMPORTHANDLERCLASSNAME", handlerClassName);
        BillExportStart entryExportStart = BillImpExpStarFactory.getExportStart(billKey, params);
        entryExportStart.exportData(this.getView(), params);
        dataModel.setDataChanged(false);
    }

    /**
     * "switchdept" opens a modal user-department list with the current user, department and
     * position. The department is passed only with a user, and the position only with a
     * department. The choice comes back through the "switchdept" callback.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("switchdept".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId("eb_userdeptlist");
            Object user = this.getModel().getValue("applier");
            Object dept = this.getModel().getValue("department");
            String position = (String) this.getModel().getValue("position");
            if (user instanceof DynamicObject) {
                formShowParameter.setCustomParam("user", ((DynamicObject) user).getString("id"));
                if (dept instanceof DynamicObject) {
                    formShowParameter.setCustomParam("dept.id",
                            ((DynamicObject) dept).getString("id"));
                    if (position != null) {
                        formShowParameter.setCustomParam("position", position);
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
            this.getView().showForm(formShowParameter);
        }
    }

    protected AbstractAdjustValidator getAdjustValidator(@NotNull String operation) {
        return AbstractAdjustValidator.getInstance(this, operation);
    }

    /**
     * The key sets are selected again by reporttype before any check reads them. Save and submit
     * then run in this order: beforeCheck, dimension permissions, budget refetch, removal of empty
     * rows, flattening into the detail entry, and NOPASS reset to SAVE. Models that are not EB
     * then get singleValidate. Submit adds required-field, organization-permission and adjustment
     * checks, a bill number and the belonging organization. Any failure cancels the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject)getModel().getValue("model")).getString("reporttype"))) {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            periodKey = "period";
        } else {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            periodKey = "budgetperiod";
        }
        String opType = ((FormOperate) args.getSource()).getType();
        if (("save".equals(opType) || "submit".equals(opType))) {
            if (!beforeCheck(args)) {
                //如果没有通过检查，就不需要继续往下走了
                return;
            }
            LogStats stats = new LogStats("adjustBill-submit-log:");
            stats.addInfo("adjustBill-submit-start.");
            List<String> errors = getAdjustValidator(opType).checkDimPerm();
            stats.add("checkDimPerm end.");
            if (CollectionUtils.isNotEmpty(errors)) {
                args.setCancel(true);
                getView().showErrorNotification(String.join("\n", errors));
                return;
            }
            // 保存前重新计算预算数
            changeBudgetData(-1);
            stats.add("changeBudgetData end.");
            clearEmptyRow();
            changeDataB4SaveData();
            stats.add("changeDataB4SaveData end.");
            // 被打回的单据在保存、提交时需要将状态变成"保存"
            String billStatus = (String) this.getModel().getValue("billstatus");
            if (AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
                this.getModel().setValue("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
                // When a returned bill is submitted, the status change to SAVE is stored at once,
                // before the remaining submit checks. A submit that fails later leaves the bill
                // saved with that status.
                if ("submit".equals(opType)) {
                    DynamicObject dataEntity = getModel().getDataEntity();
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
            }
            if (!AdjustUtil.isEBModel(getModelId())) {
                singleValidate(opType);
                stats.add("singleValidate end.");
            }
            if ("submit".equals(opType)) {
                // 提交校验必填项
                List<String> checkInfos = checkMustInput("submit");
                stats.add("checkMustInput end.");
                if (checkInfos != null) {
                    args.setCancel(true);
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                //判断组织是否有权限
                try {
                    String entityNumber = ((BaseView) getView()).getFormId();
                    getAdjustValidator(opType).checkOrgPerm(entityNumber, getBizAppId());
                    stats.add("checkOrgPerm end.");
                    if (checkAdjustment("submit")) {
                        args.setCancel(true);
                        return;
                    }
                    stats.add("checkAdjustment end.");
                    //提交动作需要设置单据编号
                    DynamicObject dataEntity = getModel().getDataEntity();
                    String billno = dataEntity.getString("billno");
                    if (StringUtils.isEmpty(billno)) {
                        // A bill number is taken from the code rule service only when the bill has
                        // none, so resubmitting keeps the number.
                        ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
                        String billNumber = service.getNumber(this.getView().getEntityId(), dataEntity, null);
                        dataEntity.set("billno", billNumber);
                    }
                    //归属实体和归属组织赋值
                    AdjustUtil.fillEntityBailOrg(getModelId(), dataEntity);
                    stats.add("fillEntityBailOrg end.");
                } catch (Exception ex) {
                    log.error("checkAdjustment error: ", ex);
                    getView().showErrorNotification(ex.getMessage());
                    args.setCancel(true);
                }
            }
            stats.addInfo("adjustBill-submit-end.");
            log.info(stats.toString());
        }
    }

    /**
     * Hook, empty here. A subclass stores the custom dimension info under CUSTOM_DIMS_INFO_CACHE,
     * which other methods deserialize.
     */
    public void cacheCustomDimJson() {

    }

    /**
     * Returns null by default, for subclasses to override.
     */
    public Map<String, String> getCustomDimMap() {
        return null;
    }

    /**
     * A non-null message from the validator's beforeCheck is shown as a tip and cancels the
     * operation. Null lets it go on.
     */
    private boolean beforeCheck(BeforeDoOperationEventArgs args) {
        String result = getAdjustValidator("other").beforeCheck();
        if (result != null) {
            this.getView().showTipNotification(result);
            args.setCancel(true);
            return false;
        }
        return true;
    }


    /**
     * 编辑界面打开调整集合
     *
     * @param dynamicObjects     初始数据
     * @param operateKey 功能key
     */
    public void openAdjustCollect(DynamicObjectCollection dynamicObjects, String operateKey) {
        if(!isExpenseBudget() && getBizModelId() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "BaseEbAdjustBillEditPlugin_10",
                    "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("custom", getPageCache().get(CUSTOM_DIMS_INFO_CACHE));
        formShowParameter.setCustomParam("pageId", getView().getPageId());
        setFormShowParameter(formShowParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "entryWin"));
        if (operateKey.equals(PROJECT_EXPORT)){
            if (dynamicObjects != null){
                formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(dynamicObjects));
                formShowParameter.setCustomParam("ag", "1");
            }else {
                int count = 0;
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
                DynamicInfoCollection customDimsInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get(CUSTOM_DIMS_INFO_CACHE));
                int size = customDimsInfo.getValues().size();
                for (DynamicObject dynamicObject : entryEntity) {
                    String adjentity = dynamicObject.getString("adjentity.id");
                    String adjaccount = dynamicObject.getString("adjaccount.id");
                    if (StringUtils.isEmpty(adjentity) || StringUtils.isEmpty(adjaccount)) {
                        count++;
                    }
                    if (!isExpenseBudget()) {
                        String metricNumber = dynamicObject.getString("adjmetric.number");
                        if (StringUtils.isEmpty(metricNumber)) {
                            count++;
                        }
                    }
                    if (size > 0) {
                        for (int i = 1; i <= size; i++) {
                            String objectString = dynamicObject.getString("adjcustomdim" + i + ".id");
                            if (isExpenseBudget() &&  StringUtils.isEmpty(objectString)) {
                                count++;
                            }
                        }
                    }
                }
                if  (entryEntity.size() == 0 || count != 0) {
                    throw new KDBizException(ResManager.loadKDString("请填写完整的调整明细。", "BaseEbAdjustBillEditPlugin_11",
                            "epm-eb-formplugin"));
                }
                formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(entryEntity));
                formShowParameter.setCustomParam("ag", "1");
            }
        }
        getView().showForm(formShowParameter);
    }

    /**
     * Subclass adds its form id and other parameters to the adjustment-collection dialog before it
     * opens.
     */
    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /**
     * 设定用户默认选择值
     */
    private void setUserSelect() {
        // 取当前用户最近一张同类单据的年度、币种、期间
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("applier", "=", UserUtils.getUserId()));
        qfBuilder.add(new QFilter("billtype", "=", getFormType()));
        DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load(!isExpenseBudget()? "bgm_adjustbill" : "eb_adjustbill",
                "id,model,year,currency,multperiod,applydate,budgetperiods", qfBuilder.toArray(), "applydate desc", 1);
        if (adjustBillArr.length > 0) {
            DynamicObject dynamicObject = adjustBillArr[0];
            getModel().setValue("year", dynamicObject.get("year"));
            getModel().setValue("currency", dynamicObject.get("currency"));
            getModel().setValue("multperiod", dynamicObject.get("multperiod"));
            getModel().setValue("budgetperiods", dynamicObject.get("budgetperiods"));
            selectControlVersions();
            adjustPeriodGroup(true);
            clearAdjDataWhenDimChanged(-1);
            changeBudgetData(-1);
        }
    }

    /**
     * 自动选择体系生效/失效日期包含期间的控制版本
     */
    public void selectControlVersions() {
        List<Date> periodDateList = getPeriodDateList();
        if (periodDateList.size() < 2) {
            return;
        }
        // 按照期间升序
        periodDateList = periodDateList.stream().sorted().collect(Collectors.toList());
        Date startDate = periodDateList.get(0);
        Date endDate = periodDateList.get(periodDateList.size() - 1);

        List<Long> versionList = new ArrayList<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        if (!isExpenseBudget()) {
            qfBuilder.add("bussmodel", "=", getBizModelId());
        }
        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
                "model,version,effectivetime,invalidtime", qfBuilder.toArray());
        // 选择生效区间与期间范围有交叉的版本
        for (DynamicObject versionObj : controlVersions) {
            try {
                Date effectiveTime = (Date) versionObj.get("effectivetime");
                Date effectiveDate = null;
                if (effectiveTime != null) {
                    effectiveDate = DateTimeUtils.parseDate(DateTimeUtils.format(effectiveTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                Date invalidTime = (Date) versionObj.get("invalidtime");
                Date invalidDate = null;
                if (invalidTime != null) {
                    invalidDate = DateTimeUtils.parseDate(DateTimeUtils.format(invalidTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                if (this.isDateCross(startDate, endDate, effectiveDate, invalidDate)) {
                    versionList.add((Long) versionObj.get("version"));
                }
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        // 只有一个版本成员，直接为默认值
        if (versionList.size() == 1) {
            getModel().beginInit();
            Long bizModelId = isExpenseBudget() ? 0L : getBizModelId();
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(
                    SysDimensionEnum.Version.getNumber(), getModelId(), bizModelId, 0L, DimMembPermType.WRITE, true);
            if (writePermMembIds != null && !writePermMembIds.contains(versionList.get(0))) {
                getModel().setValue("version", null);
            } else {
                getModel().setValue("version", versionList.get(0));
            }
            getModel().endInit();
            getView().updateView();
        }
    }

    /**
     * 抽象方法获取期间列表
     *
     * @return List<Date>
     */
    public abstract List<Date> getPeriodDateList();

    /**
     * Overlap test of [startDate, endDate] against a version's validity. A null effectDate counts
     * as time 0, an open start. A null invalidDate means an open end, so the version overlaps when
     * it starts inside the range or on or before its start. Example: a range of January to March
     * against a version valid from April with no end gives false, since April is after March and
     * not on or before January.
     */
    public boolean isDateCross(Date startDate, Date endDate, Date effectDate, Date invalidDate) {
        boolean flag = false;
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        long effectTime = 0;
        if (effectDate != null) {
            effectTime = effectDate.getTime();
        }

        if (invalidDate != null) {
            long invalidTime = invalidDate.getTime();
            if ((startTime <= effectTime && effectTime <= endTime)
                    || (startTime <= invalidTime && invalidTime <= endTime)
                    || (effectTime <= startTime && startTime <= invalidTime)
                    || (effectTime <= endTime && endTime <= invalidTime)
            ) {
                flag = true;
            }
        } else {
            if ((startTime <= effectTime && effectTime <= endTime)
                    || (effectTime <= startTime)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * After a successful save or submit the dirty flag is cleared, so closing does not ask to
     * discard edits, and the controls are locked or unlocked for the new status. Submit also
     * updates the workflow panel.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 保存成功更新为非修改状态，不然会提示是否放弃编辑
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            this.getModel().setDataChanged(false);
            this.changeItemStatusByFormType();
        } else if ("submit".equals(opType)) {
            this.getModel().setDataChanged(false);
            this.changeItemStatusByFormType();
            this.setWorkFlowVisible();
        }
    }


    /**
     * 校验必填项
     *
     * @param operation String 操作标识
     */
    public final List<String> checkMustInput(String operation) {
        return getAdjustValidator(operation).checkMustInput();
    }

    /**
     * 将单据体分录按期间展开，写入调整明细分录
     */
    public void changeDataB4SaveData() {
        IDataModel dataModel = getModel();
        MainEntityType mainType = getModel().getDataEntityType();                // 实体类型
        DynamicProperty prop = mainType.getProperty(ENTRY_ENTITY);           // 属性 键值
        DynamicObjectCollection dataRows = (DynamicObjectCollection) prop.getValueFast(dataModel.getDataEntity(true));
        // 调整明细行
        List<String> propKeys = new ArrayList<>(entryEntityKeys);
        Collections.addAll(propKeys, "groupnum", getPeriodNameForGroup(), "limitbalanceshow",
                "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond",
                ORDER_SIGN_KEY);
        DynamicInfoCollection entryRowInfo = new DynamicInfoCollection(
                ResManager.loadKDString("将单据体转换为要存储的多行记录", "BaseEbAdjustBillEditPlugin_19", "epm-eb-formplugin"),
                propKeys.toArray(new String[1]));
        int periodSize = ((DynamicObjectCollection) dataModel.getValue(getPeriodNameForHead())).size();
        int propCounts = entryRowInfo.getProps().size();
        int rowNum = 0;
        boolean isEntryChanged = false;
        for (DynamicObject row : dataRows) {
            // isEntryChanged becomes true when any grid row reports a business change. It is one
            // of the conditions for rebuilding the detail entry.
            if (row.getDataEntityState().isBizChanged()) {
                isEntryChanged = true;
            }
            if (periodSize == 0) {
                List<Object> infoVals = new ArrayList<>(propCounts);
                // 维度值
                for (String key : entryEntityKeys) {
                    infoVals.add(row.get("adj" + key));
                }
                entryRowInfo.addInfo(infoVals.toArray());
            } else {
                for (int i = 1; i <= periodSize; i++) {
                    List<Object> infoVals = new ArrayList<>(propCounts);
                    // 维度值
                    for (String key : entryEntityKeys) {
                        infoVals.add(row.get("adj" + key));
                    }
                    DynamicObject period = (DynamicObject) row.getDynamicObject("adj" + getPeriodNameForGroup() + i); // 期间
                    infoVals.add(row.get("adjgroupnum"));     // 组号
                    if (period != null) {
                        infoVals.add(period);   // 期间
                        // 余额、预算数、调整数、调整说明、超预算
                        infoVals.add(row.getBigDecimal("adjlimitbalanceshow" + i));
                        infoVals.add(row.getBigDecimal("adjlimitbalance" + i));
                        infoVals.add(row.getBigDecimal("adjbudgetbalance" + i));
                        infoVals.add(row.getBigDecimal("adjbudgetdata" + i));
                        infoVals.add(row.getBigDecimal("adjadjustdata" + i));
                        infoVals.add(row.getBigDecimal("adjfinaldata" + i));
                        infoVals.add(row.getString("adjadjexplain" + i));
                        infoVals.add(row.getBoolean("adjbeyond" + i));
                        infoVals.add(rowNum + ":" + i);
                        entryRowInfo.addInfo(infoVals.toArray());
                    }
                }
            }
            // Every grid row is flagged through setBizChanged, and rowNum tracks the grid position
            // used in the order sign.
            row.getDataEntityState().setBizChanged(2, true);
            rowNum++;
        }
        //entryEntity变更或者rowCache发生变更后再操作
        if (isEntryChanged || this.getPageCache().get(ROW_NUM_CHANGE_CACHE) != null || isCopyNew() || this.getPageCache().get("exportEntry") != null) {
            // 清空调整明细
            dataModel.deleteEntryData(ADJ_DETAIL_ENTITY);
            if (entryRowInfo.getValues().size() > 0) {
                // 创建调整明细行
                dataModel.batchCreateNewEntryRow(ADJ_DETAIL_ENTITY, entryRowInfo.getValues().size());
                rowNum = 0;
                // 给调整明细行赋值
                for (DynamicInfoCollection.InfoObject row : entryRowInfo.getValues()) {
                    DynamicObject newRow = dataModel.getEntryRowEntity(ADJ_DETAIL_ENTITY, rowNum++);
                    for (String key : entryRowInfo.getProps()) {
                        newRow.set(key, row.getValueByPropName(key));
                    }
                }
            }
            this.getPageCache().remove(ROW_NUM_CHANGE_CACHE);
            this.getPageCache().remove("exportEntry");
            this.getPageCache().remove("isCopyNew");
        }
    }


    /**
     * 根据模型是EB还是BG获取期间字段标识
     *
     * @return 表头期间字段标识
     */
    private String getPeriodNameForHead() {
        return isExpenseBudget() ? "multperiod" : "budgetperiods";
    }

    /**
     * 根据模型是EB还是BG获取分录期间字段标识
     *
     * @return 分录期间字段标识
     */
    private String getPeriodNameForGroup() {
        return isExpenseBudget() ? "period" : "budgetperiod";
    }

    /**
     * 删除所有维度为空且各期间调整数、最终预算数都为0的行
     */
    private void clearEmptyRow() {
        IDataModel dataModel = getModel();
        DynamicObjectCollection rows = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (!rows.isEmpty()) {
            int periodSize = ((DynamicObjectCollection) dataModel.getValue("multperiod")).size();
            List<Integer> delRowIndexs = new ArrayList<>(16);
            int rowNum = 0;
            for (DynamicObject row : rows) {
                boolean isEmpty = true;
                // 维度值
                for (String key : entryEntityKeys) {
                    key = "adj" + key;
                    if (row.get(key) != null) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    // 各期间调整数或最终预算数不为0，不删除行
                    for (int i = 1; i <= periodSize; i++) {
                        if (row.getBigDecimal("adjadjustdata" + i).compareTo(BigDecimal.ZERO) != 0
                                || row.getBigDecimal("adjfinaldata" + i).compareTo(BigDecimal.ZERO) != 0) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
                if (isEmpty) {
                    delRowIndexs.add(rowNum);
                }
                rowNum++;
            }
            if (!delRowIndexs.isEmpty()) {
                int[] indexs = new int[delRowIndexs.size()];
                for (int i = 0; i < delRowIndexs.size(); i++) {
                    indexs[i] = delRowIndexs.get(i);
                }
                dataModel.deleteEntryRows(ENTRY_ENTITY, indexs);
            }
        }
    }


    /**
     * 构建自定义维度信息
     *
     * @param rowNum 修改的科目行号
     */
    public void buildCustomDimInfo(int rowNum) {

    }

    /**
     * 根据选择的期间调整分录期间组的可见性及列属性
     *
     * @param needClearData 是否需要重设分录期间
     */
    public void adjustPeriodGroup(boolean needClearData) {
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get(IS_SHOW_BUDGET_BALANCE));
        boolean isShowLimitBalance = Boolean.parseBoolean(getPageCache().get(IS_SHOW_LIMIT_BALANCE));
        boolean isExistControlDim = Boolean.parseBoolean(getPageCache().get(IS_EXIST_CONTROL_DIM));
        String billStatus = (String) this.getModel().getValue("billstatus");
        boolean isAuditOrDisCard = AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus)
                || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus);
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = isExpenseBudget() ? (DynamicObjectCollection) this.getModel().getValue("multperiod")
                : (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (needClearData) {
            for (int j = 0; j < rowCount; j++) {
                DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, j);
                for (int i = 1; i <= PERIOD_GROUP_COUNTS; i++) {
                    row.set("adj" + this.getPeriodNameForGroup() + i, null);
                }
            }
        }
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        // num counts the selected periods from 1 and becomes both the group suffix and the "order"
        // stored in the period info.
        int num = 1;
        List<String> groupNums = new ArrayList<>(16);
        DynamicInfoCollection periodInfos = new DynamicInfoCollection(
                ResManager.loadKDString("多选期间信息-id,编码，名称，序号",
                        "BaseEbAdjustBillEditPlugin_20", "epm-eb-formplugin"),
                new String[]{"id", "number", "name", "order"});
        for (DynamicObject period : periods) {
            String name = period.getString("fbasedataid.name");
            String id = period.getString("fbasedataid.id");
            String number = period.getString("fbasedataid.number");
            periodInfos.addInfo(new Object[]{id, number, name, num});
            groupNums.add("adjperiodgroup" + num);
            if (needClearData) {
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, i);
                    row.set("adj" + this.getPeriodNameForGroup() + num, period.get("fbasedataid"));
                }
            }
            this.getView().setVisible(isShowBudgetBalance, "adjbudgetbalance" + num);
            this.getView().setVisible(isShowLimitBalance, "adjlimitbalanceshow" + num);
            this.getView().setVisible(false, "adjbeyond" + num);
            this.getView().setVisible(false, "adjlimitbalance" + num);
            grid.setColumnProperty("adjperiodgroup" + num, "header", new LocaleString(name));
            if (isShowBudgetBalance && isExistControlDim && !isAuditOrDisCard) {
                grid.setColumnProperty("adjbudgetbalance" + num, "ln", Boolean.TRUE);
            } else {
                grid.setColumnProperty("adjbudgetbalance" + num, "ln", Boolean.FALSE);
            }
            num++;

        }
        this.getView().updateView(ENTRY_ENTITY);
        invokeControlMethod(groupNums);
        getPageCache().put(PERIODS_INFO_CACHE, SerializationUtils.serializeToBase64(periodInfos));
    }

    /**
     * Sends one "visible" client call for the grid. Groups adjperiodgroup1 to k are made visible
     * and the groups after k up to PERIOD_GROUP_COUNTS hidden. Example: 3 selected periods show
     * groups 1 to 3 and hide 4 to 19. When the selection fills all groups, only the visible part
     * is sent.
     */
    private void invokeControlMethod(List<String> groupNums) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> args = new HashMap<>(16);
        Map<String, Object> argTrueVals = new HashMap<>(16);
        argTrueVals.put("vi", true);
        argTrueVals.put("k", groupNums.toArray());
        args.put("o", "s");
        if (groupNums.size() < PERIOD_GROUP_COUNTS) {
            Map<String, Object> argFalseVals = new HashMap<>(16);
            argFalseVals.put("vi", false);
            List<String> falseKeys = new ArrayList<>(PERIOD_GROUP_COUNTS - groupNums.size());
            for (int i = groupNums.size() + 1; i <= PERIOD_GROUP_COUNTS; i++) {
                falseKeys.add("adjperiodgroup" + i);
            }
            argFalseVals.put("k", falseKeys.toArray());
            args.put("v", new Object[]{argTrueVals, argFalseVals});
        } else {
            args.put("v", new Object[]{argTrueVals});
        }
        JSONObject jsonObj = new JSONObject(args);
        clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "visible", new Object[]{new Object[]{jsonObj}});
    }

    /**
     * Without a cached value this returns an empty collection with the same four properties, so
     * callers such as changeBudgetData find no periods and stop.
     */
    public DynamicInfoCollection getCachePeriodInfo() {
        String periodStr = getPageCache().get(PERIODS_INFO_CACHE);
        DynamicInfoCollection periodInfos;
        if (periodStr == null) {
            periodInfos = new DynamicInfoCollection(
                    ResManager.loadKDString("多选期间信息-id,编码，名称，序号",
                            "BaseEbAdjustBillEditPlugin_20", "epm-eb-formplugin"),
                    new String[]{"id", "number", "name", "order"});
        } else {
            periodInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(periodStr);
        }
        return periodInfos;
    }

    /**
     * 设置申请信息
     */
    public void updateUserInfoObject() {
        IDataModel dataModel = this.getModel();
        BasicInfoHelper.setFormInfo(dataModel, this.getView(), true);
    }

    /**
     * 显示申请信息
     */
    public void updateUserInfoShow() {
        IDataModel dataModel = this.getModel();
        // 未获取到申请人时提示
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取用户信息失败。", "BaseEbAdjustBillEditPlugin_22", "epm-eb-formplugin"));
            return;
        }
        Label label = this.getControl("appliertag");
        label.setText(object.getString("name"));

        label = this.getControl("userphone");
        label.setText(object.getString("phone"));

        Image pic = this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));

        label = this.getControl("positiontag");
        label.setText((String) dataModel.getValue("position"));

        label = this.getControl("companytag");
        object = (DynamicObject) dataModel.getValue("company");
        if (object != null) {
            label.setText(object.getString("name"));
        }

        object = (DynamicObject) dataModel.getValue("department");
        label = this.getControl("departmenttag");
        if (object != null) {
            label.setText(object.getString("name"));
        }

    }

    /**
     * Load order matters. Key sets and column flags come first. addEmptyData fills in missing
     * period records before the grid is rebuilt from them. adjustPeriodGroup(false) caches the
     * period info that backFillData and the styling read. The adjustment snapshot is then taken,
     * and "dataChange" is left for afterBindData, which clears the dirty state caused by these
     * writes.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        LogStats stats = new LogStats("adjustBill-afterLoadData-log:");
        stats.addInfo("adjustBill-afterLoadData-start.");
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject) getModel().getValue("model")).getString("reporttype"))) {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            periodKey = "period";
        } else {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            periodKey = "budgetperiod";
        }
        boolean isEbParam = isExpenseBudget() || AdjustUtil.isBGModel(getModelId());
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(getModelId(), getFormType(), isEbParam);
        getPageCache().put(IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
        boolean isShowLimitBalance = ControlParamsSettingUtil.isShowLimitBalance(getModelId(), getFormType(), isEbParam);
        getPageCache().put(IS_SHOW_LIMIT_BALANCE, isShowLimitBalance ? "true" : "false");
        if ((isShowBudgetBalance || isShowLimitBalance) && !isExpenseBudget()) {
            putControlDimCache();
        }

        // 申请人信息加载
        this.updateUserInfoShow();
        stats.add("updateUserInfoShow end.");

        // 补全调整明细中缺少的期间行
        this.addEmptyData();
        // 根据所选期间设置期间组的可见性
        this.adjustPeriodGroup(false);
        stats.add("adjustPeriodGroup end.");

        this.updateDataAfterOpen();
        stats.add("updateDataAfterOpen end.");
        // 填充调整后预算数
        this.backFillData(false);
        stats.add("backFillData end.");
        checkAllAdjDataStyle();
        this.setF7Visible();

        cachePeriodAdjustDataMap();
        stats.add("cachePeriodAdjustDataMap end.");
        // 绑定数据后重置修改状态
        getPageCache().put("dataChange", "false");
        stats.addInfo("adjustBill-afterLoadData-end.");
        log.info(stats.toString());
    }

    /**
     * Re-evaluates the reason colour of every adjustment cell: all rows share one list of the
     * period orders 1 to n.
     */
    private void checkAllAdjDataStyle() {
        int periodCount = getCachePeriodInfo().getValues().size();

        int rowCount = this.getModel().getEntryRowCount("entryentity");
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(10);
        for (int i = 1; i <= periodCount; i++) {
            colNums.add(String.valueOf(i));
        }
        for (int i = 0; i < rowCount; i++) {
            position.put(i, colNums);
        }
        checkReasonAndSetStyle(position);
    }

    /**
     * 补全调整明细中缺少期间的行
     */
    private void addEmptyData() {
        DynamicObject billEntity = getModel().getDataEntity();
        DynamicObjectCollection adjDetail = billEntity.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);

        Map<String, Set<Integer>> rowPeriodGroupCount = new HashMap<>(16);
        Map<String, DynamicObject> rowData4Copy = new HashMap<>(16);
        for (DynamicObject row : adjDetail) {
            String orderSign = row.getString(ORDER_SIGN_KEY);
            if (StringUtils.isNotEmpty(orderSign)) {    // 带有行号排序
                String rowNum = orderSign.split(":")[0];
                String periodOrder = orderSign.split(":")[1];
                if (!rowData4Copy.containsKey(rowNum)) {
                    rowData4Copy.put(rowNum, row);
                }
                Set<Integer> countNum = rowPeriodGroupCount.computeIfAbsent(rowNum, (key) -> new HashSet<>(16));
                countNum.add(Integer.valueOf(periodOrder));
            }
        }

        // 表头所选期间
        List<DynamicObject> periodObjs = loadPeriodObjs();

        for (Map.Entry<String, Set<Integer>> groupCount : rowPeriodGroupCount.entrySet()) {
            String rowNum = groupCount.getKey();
            Set<Integer> countNum = groupCount.getValue();
            DynamicObject copySource = rowData4Copy.get(rowNum);
            if (countNum.size() != periodObjs.size() && copySource != null) {   // 期间数量不一致，补全
                for (int i = 1; i <= periodObjs.size(); i++) {
                    if (!countNum.contains(i)) {    // 不包含该期间则添加复制一部分数据
                        DynamicObject newRow = adjDetail.addNew();
                        for (String key : entryEntityKeys) {
                            newRow.set(key, copySource.get(key));
                        }
                        newRow.set("groupnum", copySource.get("groupnum"));
                        newRow.set(ORDER_SIGN_KEY, rowNum + ":" + i);
                        newRow.set(periodKey, periodObjs.get(i - 1));   // 期间
                    }
                }
            }
        }
    }

    /**
     * 将调整明细转换为单据体分录并刷新
     */
    public void backFillData(boolean needQuery) {
        this.convertToAdjustEntity(needQuery);
        this.getView().updateView(ENTRY_ENTITY);
        if (this.getView().getFormShowParameter().getStatusValue() == OperationStatus.EDIT.getValue()) {   // 编辑状态打开时重置修改状态
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Loads the selected period objects from the base-data cache, in head order. result.get(i - 1)
     * therefore belongs to period order i, and an id missing from the returned map gives null at
     * its position.
     */
    private List<DynamicObject> loadPeriodObjs() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue(getPeriodNameForHead());
        List<Long> ids = new ArrayList<>(periods.size());
        periods.forEach(info -> ids.add(info.getLong("fbasedataid.id")));
        String entityKey = isExpenseBudget() ? SysDimensionEnum.Period.getMemberTreemodel() : SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityKey);
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            result.add(objs.get(id));
        }
        return result;
    }

    /**
     * Hook, empty here. afterLoadData calls it after the period columns are laid out and before
     * the grid is filled.
     */
    public void updateDataAfterOpen() {

    }

    /**
     * 找出明细行已填完整维度行号
     */
    public void checkRowsCompleted(String entryEntity) {
        boolean needReplace = StringUtils.equals(ADJ_DETAIL_ENTITY, entryEntity);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.getRowCount());
            DynamicInfoCollection customDims = getCustomDimsInfoCache();
            List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
            int rowNum = 0;
            Map<Integer, String> rowDimMap = new HashMap<>(16);
            for (DynamicObject row : rows) {
                boolean completed = true;
                for (String key : entryEntityKeys) {
                    key = "adj" + key;
                    //自定义维度key都是adj+customdim+index 其他维度为adj+维度number
                    if (!key.contains("customdim") || customDimKeys.contains(key)) {
                        if (needReplace) {
                            key = key.replace("adj", "");
                        }
                        if (row.get(key) == null) {
                            completed = false;
                            break;
                        }
                    }
                }
                if (completed) {
                    if (!needReplace) {
                        String rowDims = getDimMemsForRow(row);
                        if (StringUtils.isNotEmpty(rowDims)) {
                            rowDimMap.put(rowNum, rowDims);
                        }
                    }
                    rowNums.add(rowNum);
                }
                rowNum++;
            }

            if (!rowDimMap.isEmpty()) {
                getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(rowDimMap));
            }

            if (!rowNums.isEmpty()) {
                updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                getPageCache().put("CompletedRowNum", null);
            }
        }
    }

    /**
     * 调整明细行数据变化是否需要响应
     */
    public boolean needResponseTheChanged() {
        boolean result = true;
        String responseTheChanged = this.getPageCache().get(NEED_RESPONSE_THE_CHANGED_CACHE);
        if ("false".equals(responseTheChanged)) {
            result = false;
        }
        return !isExpenseBudget() ? result || billHeadOver() : result;
    }

    /**
     * 设置是否需要响应表体变化
     */
    public void setResponseTheChanged(boolean need) {
        String responseTheChanged = String.valueOf(need);
        this.getPageCache().put(NEED_RESPONSE_THE_CHANGED_CACHE, responseTheChanged);
    }

    /**
     * Empty here. Subclasses add member filters for the registered F7 fields.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 用于重写维度的数据过滤
    }

    /**
     * Runs the admin-mode check for every item except btn_close. A copy with no selected grid rows
     * is cancelled with a tip. A submit is cancelled when the validator reports missing adjustment
     * reasons.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("btn_close"));
        String key = evt.getItemKey();
        isCopy = "btn_copy".equals(key);
        if (isCopy) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的分录行。", "BgCenterSchemeListPlugin_24", "epm-eb-formplugin"));
                evt.setCancel(true);
            }
        } else if ("btn_submit".equals(key)) {
            String error = getAdjustValidator("submit").checkAdjustReason();
            if (StringUtils.isNotEmpty(error)) {
                this.getView().showTipNotification(error);
                evt.setCancel(true);
            }
        }
    }

    /**
     * Only grid additions are handled, and only the first added row. For a copied row (index above
     * 0 and the copy button clicked), the method checks duplicates, rebuilds custom dimensions,
     * checks permissions with a null key, refreshes the snapshot and refetches budget data. Every
     * added row then gets the cached period ids written into its period fields by order.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityKey = e.getEntryProp().getName();
        if (!entityKey.equals(ENTRY_ENTITY)) {
            return;
        }
        IDataModel dataModel = getModel();
        RowDataEntity newRow = e.getRowDataEntities()[0];
        int rowIndex = newRow.getRowIndex();
        if (rowIndex != 0 && isCopy) {
            copyCheckSameRow(rowIndex);
            this.buildCustomDimInfo(rowIndex);
            this.checkGroupMemberPerm(null, rowIndex);
            this.cachePeriodAdjustDataMap();
            changeBudgetData(rowIndex);
        }
        // 设置期间
        DynamicInfoCollection periods = getCachePeriodInfo();
        for (DynamicInfoCollection.InfoObject period : periods.getValues()) {
            String id = (String) period.getValueByPropName("id");
            int order = (int) period.getValueByPropName("order");
            dataModel.setValue("adj" + getPeriodNameForGroup() + order, id, rowIndex);
        }
    }

    /**
     * When the copied row duplicates another, one dimension is cleared to break the match: the
     * last applicable custom dimension, or the account for expense budget and the metric
     * otherwise. An account missing from the cache returns without clearing anything or showing a
     * message. Without an account, nothing is cleared on the other path but the message still
     * appears.
     */
    private void copyCheckSameRow(int rowIndex) {
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        int resultRow = this.checkRowDimsRepetitive(rowIndex);
        if (resultRow != -1) { // 维度有重复 清空相关维度
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            DynamicObject account = entryRowEntity.getDynamicObject("adjaccount");
            if (isExpenseBudget()) {
                DynamicInfoCollection customDims = getCustomDimsInfo();
                List<Object> customDimCtlKeys = customDims.getAllValOfOneProp("controlkey");
                if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                    getModel().setValue((String) customDimCtlKeys.get(customDimCtlKeys.size() - 1), null, rowIndex);
                } else {
                    getModel().setValue("adjaccount", null, rowIndex);
                }
            } else {
                if (account != null) {
                    Long accountId = account.getLong("id");
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                    if (accountMember == null) {
                        return;
                    }
                    Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                    DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(getCustomDimsInfoCache(), getModelId(), datasetId);
                    List<Object> customDimCtlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                    if (customDimCtlKeys != null && customDimCtlKeys.size() > 0) {
                        getModel().setValue((String) customDimCtlKeys.get(customDimCtlKeys.size() - 1), null, rowIndex);
                    } else {
                        getModel().setValue("adjmetric", null, rowIndex);
                    }
                }
            }
            this.getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。",
                    "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
        }
    }

    /**
     * 删除明细行后更新完整行缓存并重取预算数
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int delRowNum = e.getRowIndexs()[0];
        // 移除完整行下标，并将大于删除下标的行号减一
        this.updateCompletedRowNum(true, true, delRowNum);
        // 告知需要更新缓存，此缓存在保存事件起作用
        this.getPageCache().put(ROW_NUM_CHANGE_CACHE, "true");
        // 删除相同维度组合行
        String sameDimRowCache = getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        if (StringUtils.isNotEmpty(sameDimRowCache)) {
            Map<Integer, String> rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
            Map<Integer, String> newRowDimMap = new HashMap<>(16);
            for (Map.Entry<Integer, String> entry : rowDimMap.entrySet()) {
                int rowNum = entry.getKey();
                if (rowNum == delRowNum) {
                    continue;
                }
                if (rowNum > delRowNum) {
                    rowNum--;
                }
                newRowDimMap.put(rowNum, entry.getValue());
            }
            getPageCache().put(COMPLETED_ROW_DIMS_CACHE, SerializationUtils.serializeToBase64(newRowDimMap));
            changeBudgetData(-1);
        }

    }

    /**
     * 获取维度数据过滤
     *
     * @param ctrlKey 控制key（列表）
     * @return QFilter
     */
    public QFilter getDimQFilter(String ctrlKey) {

        long modelId = getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系",
                    "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin"));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", true));
        String dimNum = getCurrentDimNum(ctrlKey);
        if (ctrlKey.contains("custom")) { // 过滤自定义维度拥有的成员
            qf.and(new QFilter("dimension.number", "=", dimNum));
        } else if ("adjentity".equals(ctrlKey)) {
            qf.and(new QFilter("number", "!=", "RatePreset"));
        } else if ("version".equals(ctrlKey)) {
            qf.and("isactual", "!=", "1");
        } else if ("year".equals(ctrlKey)) {
            qf.and("longnumber", "like", "Year!AllYear!%");
        } else if ("changetype".equals(ctrlKey)) {
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");
            Map<String, Long> viewIds = getModelCache(modelId).getViewsByBusModel(getBizModelId());
            Member actualChangesMember = getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(),
                    viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qf.and(new QFilter("number", "not in", noIn));
        }
        return qf;
    }

    /**
     * List form of the extra filters only. It has no model, level or leaf condition, nothing for
     * year, and does not exclude DataIntegration from change types.
     */
    public List<QFilter> getDimQFilters(String ctrlKey) {
        QFBuilder builder = new QFBuilder();
        long modelId = getModelId();
        if (ctrlKey.contains("custom")) {
            // 自定义维度不加过滤
        } else if ("adjentity".equals(ctrlKey)) {
            builder.add("number", "!=", "RatePreset");
        } else if ("version".equals(ctrlKey)) {
            builder.add("isactual", "!=", "1");
        } else if ("year".equals(ctrlKey)) {
        } else if ("changetype".equals(ctrlKey)) {
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            Map<String, Long> viewIds = getModelCache(modelId).getViewsByBusModel(getBizModelId());
            Member actualChangesMember = getModelCache(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(),
                    viewIds.get(SysDimensionEnum.ChangeType.getNumber()), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            builder.add("number", "not in", noIn);
        }
        return builder.toList();
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getCurrentDimNum(controlKey);
    }

    /**
     * Custom keys are looked up by control key in the cached custom info, which is built through
     * getCustomDimsInfoCache when the cache is empty. Other keys are matched against each system
     * dimension's lower-cased number, and the last matching constant in declaration order wins.
     * Example: "adjaccount" contains "account" and gives the Account number. No match returns
     * null.
     */
    protected String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        if (ctrlKey.contains("custom")) { // 自定义维度从缓存的维度信息中取编码
            String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims = null;
            if (StringUtils.isEmpty(customDimStr)) {
                customDims = getCustomDimsInfoCache();
            } else {
                customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            }
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        } else {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }


    /**
     * 获取自定义维度信息
     *
     * @return DynamicInfoCollection
     */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        return getCustomDimsInfo();
    }

    public abstract DynamicInfoCollection getCustomDimsInfo();

    /**
     * 获取单据设置的体系
     *
     * @return Long
     */
    @Override
    public Long getModelId() {
        long modelId = 0;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }


    /**
     * 获取单据设置的业务模型
     *
     * @return Long
     */
    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        return bizModel == null ? 0 : bizModel.getLong("id");
    }

    /**
     * Filled on the first getModelCache call and returned afterwards whatever model id is passed.
     * backMultipleSelect reads the field directly.
     */
    private IModelCacheHelper modelCacheHelper = null;

    public IModelCacheHelper getModelCache(Long modelId) {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * 检查调整数据，返回true时中止操作
     *
     * @param operation String 操作标识
     * @return bool
     */
    public abstract boolean checkAdjustment(String operation);

    /**
     * Only adjustment cells react. A zero adjustment refuses the reason dialog. The dialog is
     * locked for any status other than "A", and the existing reason is passed unless it is the
     * empty string. The edited reason returns through the "adjexplain" callback to
     * changeRowAdjReason.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        String fieldName = cellClickEvent.getFieldKey();
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (fieldName.contains("adjustdata")) { // 调整数
            int rowNum = cellClickEvent.getRow();
            String order = fieldName.replaceAll("[^0-9]", "");
            BigDecimal adjustdata = (BigDecimal) this.getModel().getValue("adjadjustdata" + order, rowNum);
            if (adjustdata.compareTo(BigDecimal.ZERO) == 0) { // 调整数未填写，不允许增加调整原因
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先填写调整数，再添加调整原因。", "BaseEbAdjustBillEditPlugin_26", "epm-eb-formplugin"));
                return;
            }
            String reason = (String) this.getModel().getValue("adjadjexplain" + order, rowNum);
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("eb_adjustreason_show");
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setCloseCallBack(new CloseCallBack(this, "adjexplain"));
            if (billStatus != null && !"A".equals(billStatus)) {
                formShow.setCustomParam("lock", "true");
            }
            if (!"".equals(reason)) {
                formShow.setCustomParam("reason", reason);
            }
            this.getView().showForm(formShow);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        // The reason is trimmed before it is stored. A null return, from a dialog closed without
        // confirming, leaves the cell unchanged.
        if ("adjexplain".equals(actionKey)) {// 指定返参标识
            Object reason = closedCallBackEvent.getReturnData();
            if (reason != null) {
                String reasonStr = String.valueOf(reason).trim();
                this.changeRowAdjReason(reasonStr);
            }
        } else if ("entryWin".equals(actionKey)) {
            // Rows returned under "import" replace the grid, and a dimension-permission failure is
            // reported as an error.
            Map<String, DynamicObjectCollection> entryWinMap = (Map<String, DynamicObjectCollection>) closedCallBackEvent.getReturnData();
            if (entryWinMap != null) {
                for (Map.Entry<String, DynamicObjectCollection> entry : entryWinMap.entrySet()) {
                    if ("import".equals(entry.getKey())) {
                        this.initEntityRow(entry.getValue());
                        List<String> errors = getAdjustValidator("import").checkDimPerm();
                        if (CollectionUtils.isNotEmpty(errors)) {
                            getView().showErrorNotification(String.join("\n", errors));
                            return;
                        }
                    }
                }
            }
        } else if ("switchdept".equals(actionKey)) {
            String data = (String) closedCallBackEvent.getReturnData();
            if (data != null) {
                IDataModel dataModel = getModel();
                // The department dialog returns JSON, which is read as a map and applied to the
                // applicant fields.
                Map<String, String> dataMap = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel, this.getView(), dataMap);
            }
        } else if ("importEntryEntity".equals(actionKey)) {
            Object returnDataObj = closedCallBackEvent.getReturnData();
            updateEntryShowAfterImport(returnDataObj);
            cachePeriodAdjustDataMap();
        } else if (isEntryGridKey(actionKey)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(returnData)){
                backMultipleSelect(returnData,actionKey);
            }
        }
    }

    /**
     * Removes every "adj" from the callback id and compares the rest with the dimension keys,
     * ignoring case. Example: "adjaccount" gives "account", which matches "Account".
     */
    protected boolean isEntryGridKey(String actionKey) {
        String key = actionKey.replace("adj", "");
        for (String entryEntityKey : entryEntityKeys) {
            if (key.equalsIgnoreCase(entryEntityKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first selection goes into the first selected grid row. Each further selection inserts a
     * new row below, in order, copying the other dimensions from the original row. Example:
     * choosing A1, A2 and A3 on row 4 gives row 4 = A1 and new rows 5 and 6 with A2 and A3. For an
     * Account selection, custom dimensions are copied only if they belong to the new account's
     * dataset, or to the model when it has none.
     */
    private void backMultipleSelect(ListSelectedRowCollection returnData, String dimensionKey) {
        EntryGrid control = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = control.getSelectRows();
        int selectRow = selectRows[0];
        getModel().setValue(dimensionKey, returnData.get(0).getPrimaryKeyValue(), selectRow);
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRY_ENTITY, selectRow);
        String dimensionNumber = dimensionKey.replace( "adj", "");
        boolean backAccount = false;
        DynamicInfoCollection customDimInfo = null;
        Set<Long> ids = new HashSet<>(16);
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNumber)){
            backAccount=true;
            customDimInfo = getCustomDimsInfoCache();
        }
        if (returnData.size() > 1) {
            // The first selection is removed from the returned collection, so the loop index i
            // counts only the extra rows.
            returnData.remove(0);
            for (int i = 0; i < returnData.size(); i++) {
                ListSelectedRow returnDatum = returnData.get(i);
                int newEntryRow = getModel().insertEntryRow(ENTRY_ENTITY, selectRow + 1 + i);
                getModel().updateCache();
                List<String> keys = new ArrayList<>( entryEntityKeys );
                if (backAccount) {
                    Member member = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber()).getMember(null, IDUtils.toLong(returnDatum.getPrimaryKeyValue()));
                    Long datasetId = member.getDatasetId();
                    List<Dimension> dimensionList = new ArrayList<>(10);
                    if (IDUtils.isNull(datasetId)) {
                        dimensionList = modelCacheHelper.getDimensionList();
                    } else {
                        dimensionList = modelCacheHelper.getDimensionList(datasetId);
                    }
                    ids = dimensionList.stream().filter(dimension ->  !dimension.isPreset()).map(BaseCache::getId).collect(Collectors.toSet());
                }
                for (String entryEntityKey : keys) {
                    String key = "adj" + entryEntityKey;
                    if (entryEntityKey.equalsIgnoreCase(dimensionNumber)) {
                        getModel().setValue(dimensionKey, returnDatum.getPrimaryKeyValue(), newEntryRow);
                    } else if (!"Entity".equals(entryEntityKey) && !"Metric".equals(entryEntityKey) && backAccount){
                        if (customDimInfo != null) {
                            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                                String controlKey = (String) info.getValueByPropName("controlkey");
                                if (controlKey.equals(key)) {
                                    String id = (String) info.getValueByPropName("id");
                                    if (ids.contains(IDUtils.toLong(id))) {
                                        getModel().setValue(key, entryRowEntity.get(key), newEntryRow);
                                    }
                                }
                            }
                        }
                    }else {
                        getModel().setValue(key, entryRowEntity.get(key), newEntryRow);
                    }
                }
            }
        }
    }

    /**
     * 分录导入后，更新相关的分录体展示、调整明细、缓存等
     *
     * @param returnDataObj 导入后返回值
     */
    protected void updateEntryShowAfterImport(Object returnDataObj) {
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject) getModel().getValue("model")).getString("reporttype"))) {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
            periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "period";
        } else {
            entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
            periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
            this.periodKey = "budgetperiod";
        }
        if (returnDataObj == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object data = returnData.get("data");
        Object hasErrorStr = returnData.get("hasError");
        boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
        if (data == null) {
            return;
        }
        // The grid is flattened into the detail entry first, so edits not yet saved are merged
        // with the import instead of lost.
        changeDataB4SaveData();
        Map<Integer, DynamicObject> detailObjMap = (Map<Integer, DynamicObject>) data;
        DynamicObject dataEntity = getModel().getDataEntity();
        String periodsKey = "budgetperiods";
        String periodKey = "budgetperiod.id";
        if (AdjustUtil.isEBModel(getModelId())){
            periodKey = "period.id";
            periodsKey = "multperiod";
        }
        Set<Long> periodIds = getAllPeriodNumber(dataEntity, periodsKey);
        Map<String, Dimension> customDimMap = AdjustImpExpUtil.getCustomDimMap(getModelId(), getBizModelId());
        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
        Map<String, DynamicObject> customDimObjMap = new HashMap<>(adjdetailentity.size());
        // Existing detail records are indexed by their combination string. If several share one,
        // the last replaces the earlier ones in the map.
        for (DynamicObject dynamicObject : adjdetailentity) {
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(dynamicObject, getModelId(), customDimMap);
            customDimObjMap.put(rowCustomDim, dynamicObject);
        }
        int seq = adjdetailentity.size();
        int beginSize = seq;
        Map<Integer, Set<String>> errorRow = new HashMap<>(detailObjMap.size());
        Map<String, List<Integer>> fileCustomDimMap = AdjustImpExpUtil.getRowCustomDimMap(detailObjMap, getModelId(), customDimMap);
        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            DynamicObject value = entry.getValue();
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(value, getModelId(), customDimMap);
            long periodId = value.getLong(periodKey);
            if (!periodIds.contains(periodId)) {
                String errorMsg = ResManager.loadKDString("请选择单据体内所选期间。", "BaseEbAdjustBillEditPlugin_32", "epm-eb-formplugin");
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                errorRow.put(entry.getKey() + 3, errorMsgSet);
                continue;
            }
            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (!customDimObjMap.containsKey(rowCustomDim)) {
                if (integers != null && integers.size() == 1) {
                    if (checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())) {
                        value.set("seq", ++seq);
                        adjdetailentity.add(value);
                    }
                } else {
                    String errorMsg = ResManager.loadKDString("文件中存在相同维度组合数据。", "BaseEbAdjustBillEditPlugin_33", "epm-eb-formplugin");
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                }
            } else {
                if (integers != null && integers.size() == 1) {
                    DynamicObject dynamicObject = customDimObjMap.get(rowCustomDim);
                    if (checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())){
                        adjdetailentity.remove(dynamicObject);
                        value.set("seq", dynamicObject.get("seq"));
                        adjdetailentity.add(value);
                    }
                } else {
                    String errorMsg = ResManager.loadKDString("单据分录中存在相同的维度组合数据。", "BaseEbAdjustBillEditPlugin_34", "epm-eb-formplugin");
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                }
            }
        }
        // seq grows only when a record is appended, so a run whose valid rows all replaced
        // existing records, with some errors, is reported as a full failure. Errors with appended
        // rows, or a handler error flag with appended rows, give a partial message. All other
        // cases report success.
        if (errorRow.size() > 0 && seq == beginSize) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_35",
                    "epm-eb-formplugin"));

            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
            return;
        } else if (errorRow.size() > 0 && seq > beginSize) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "部分导入失败，失败原因请查看错误日志。",
                    "BaseEbAdjustBillEditPlugin_37",
                    "epm-eb-formplugin"));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
        } else if (errorRow.size() == 0 && seq > beginSize && hasError) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "部分导入失败，失败原因请查看错误日志。",
                    "BaseEbAdjustBillEditPlugin_37",
                    "epm-eb-formplugin"));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, true);
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("导入成功。",
                            "BaseEbAdjustBillEditPlugin_40",
                            "epm-eb-formplugin"));
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(getPeriodNameForHead());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        List<String> periodNums = dynamicObjectCollection.stream().map((dynamicObject -> dynamicObject.getString("fbasedataid.number"))).collect(Collectors.toList());
        AdjustImpExpUtil.setHiddenEntryData(adjdetailentity, getModelId(), customDimMap, getPeriodNameForGroup(), periodNums);
        addEmptyData();
        backFillData(true);
        this.buildCustomDimInfo(-1);
        changeBudgetData(-1);
        changeDataB4SaveData();
        String billno = dataEntity.getString("billno");
        // A new bill, or one without a number, gets a code-rule number. An existing bill with that
        // number stops the import with an error before anything is saved.
        if (IDUtils.isNull(dataEntity.getLong("id")) || StringUtils.isEmpty(billno)) {
            ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String billNumber = service.getNumber(this.getView().getEntityId(), dataEntity, null);
            boolean exists = QueryServiceHelper.exists(getView().getEntityId(), new QFilter[]{new QFilter("billno", "=", billNumber)});
            if (exists) {
                throw new KDBizException(ResManager.loadKDString("配置工具获取单据编码异常，请联系管理员。",
                        "BaseEbAdjustBillEditPlugin_41", "epm-eb-formplugin"));
            }
            getModel().setValue("billno", billNumber);
        }
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        getModel().setDataChanged(false);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 检查导入明细行维度成员组合的写权限，无权时记录错误信息
     * @param dataEntity 单据
     * @param detail     导入的调整明细行
     * @param errorRow   错误行信息
     * @param newHashSet 错误信息集合
     * @param rowIndex   导入行号
     * @return 是否有权
     */
    protected boolean checkImportMemberPerm(DynamicObject dataEntity, DynamicObject detail, Map<Integer, Set<String>> errorRow, Set<String> newHashSet, Integer rowIndex) {
        Long modelId = getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream()
                .map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = modelCacheHelper.getDimensionList();
        } else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                //自定义维度
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())) {
                permControlDim.add(dimension.getNumber());
            }
        }
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(),
                permControlDim, userId, DimMembPermType.WRITE);
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                    || SysDimensionEnum.Account.getNumber().equals(dimNum)
                    || SysDimensionEnum.getEnumByNumber(dimNum) == null
                    || !ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                includeDetail = true;
                break;
            }
        }
        if (includeDetail) {
            Set<String> headNeedCheck = Sets.newHashSet(
                    SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(),
                    SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
            for (String dimNum : permControlDim) {
                DynamicObject dyObj = null;
                if (SysDimensionEnum.getEnumByNumber(dimNum) != null) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum)
                            || SysDimensionEnum.Account.getNumber().equals(dimNum)
                            || SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                        dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                    } else if (headNeedCheck.contains(dimNum)) {
                        dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                    }
                } else {
                    int index = definedDim.indexOf(dimNum) + 1;
                    dyObj = detail.getDynamicObject("customdim" + index);
                }
                if (dyObj != null) {
                    MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");
                    memberGroup.put(dimNum, memberItem);
                }
            }
            boolean check = permChecker.check(memberGroup);
            if (!check) {
                newHashSet.add(ResManager.loadResFormat("%1的成员编码“%2”中存在无权的成员",
                        "BaseEbAdjustBillEditPlugin_42", "epm-eb-formplugin",
                        dimensionStr.substring(0, (dimensionStr.length() - 1)),
                        stringBuilder.substring(0, (stringBuilder.length() - 1))));
                errorRow.put(rowIndex + 3, newHashSet);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取单据所选期间的id集合
     *
     * @param dataEntity 单据
     * @param periodsKey 期间字段标识
     * @return Set<Long> 期间id集合
     */
    protected Set<Long> getAllPeriodNumber(DynamicObject dataEntity, String periodsKey) {
        DynamicObjectCollection periods = dataEntity.getDynamicObjectCollection(periodsKey);
        Set<Long> periodIds = new HashSet<>(periods.size());
        for (DynamicObject period : periods) {
            periodIds.add(period.getLong("fbasedataid_id"));
        }
        return periodIds;
    }

    /**
     * 导入后改变分录行
     *
     * @param entryWin DynamicObjectCollection导入成功的行
     */
    public void initEntityRow(DynamicObjectCollection entryWin) {

        this.getModel().deleteEntryData(ENTRY_ENTITY);
        this.getPageCache().remove(COMPLETED_ROW_DIMS_CACHE);
        String customList = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        int count = 0;
        if (StringUtils.isNotEmpty(customList)) {
            DynamicInfoCollection custom = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customList);
            count = custom.getValues().size();
        }
        this.setRowEntity(entryWin, count);
        this.getView().updateView(ENTRY_ENTITY);
        //将导入的数据行放入完整行
        Set<Integer> rowNums = new HashSet<>(entryWin.size());
        for (int i = 0; i < entryWin.size(); i++) {
            rowNums.add(i);
        }
        this.getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));

        // 先构建自定义维度信息，再取预算数
        if (!isExpenseBudget()) {
            this.buildCustomDimInfo(-1);
        }
        // 根据明细行已填项取预算数及期间余额
        this.changeBudgetData(-1);
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 导入后给每行赋值
     *
     * @param entryWin DynamicObjectCollection要赋值的对象
     * @param count    int 自定义维度个数
     */
    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /**
     * 表头必填项是否都已填写
     *
     * @return bool 必选是否都完成
     */
    public final boolean billHeadOver() {
        return getAdjustValidator("other").billHeadOver();
    }

    /**
     * 修改行调整原因，并设置单元格样式
     *
     * @param reason String 调整原因
     */
    public void changeRowAdjReason(String reason) {
        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        String fieldKey = entry.getEntryState().getFocusField();
        int row = entry.getEntryState().getFocusRow();
        String order = fieldKey.replaceAll("[^0-9]", "");
        this.getModel().setValue("adjadjexplain" + order, reason, row);
        List<CellStyle> list = new ArrayList<>(16);
        CellStyle cellStyle;
        if (StringUtils.isEmpty(reason)) {
            cellStyle = this.getAdjustDataStyle(row, order, true);
        } else {
            cellStyle = this.getAdjustDataStyle(row, order, false);
        }
        list.add(cellStyle);
        entry.setCellStyle(list);
    }

    /**
     * 设置调整数单元格样式
     *
     * @param row          int 设置样式的行
     * @param order        String 设置样式的期间位置
     * @param isClearStyle bool 是否是清空样式
     * @return CellStyle
     */
    public CellStyle getAdjustDataStyle(int row, String order, boolean isClearStyle) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(row);
        cellStyle.setFieldKey("adjadjustdata" + order);
        if (isClearStyle) { // 清除样式
            cellStyle.setForeColor("#000000");
        } else {  // 添加样式
            cellStyle.setForeColor("#007fff");
        }
        return cellStyle;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    /**
     * 获取调整规则
     *
     * @return Long
     */
    public Long getAdjustRuleId() {
        DynamicObject adjustRule = (DynamicObject) this.getModel().getValue("adjustrule");
        return adjustRule == null ? 0 : adjustRule.getLong("id");
    }

    /**
     * 业务模型字段key
     *
     * @return key
     */
    public String getBizModelKey() {
        return "dataset";
    }

    /**
     * Hook, empty here, for subclasses to show the metric and custom dimensions for an account on
     * a row.
     */
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {

    }

    public abstract List<Map<String, String>> getDimList(Set<Integer> rowNums, boolean isDerivative);

    /**
     * 是否需要更新分录缓存
     *
     * @param needUpdate true需要更新，false禁止更新
     */
    protected void setNeedUpdateView(boolean needUpdate) {
        if (needUpdate) {
            needUpdateViewCount--;
        } else {
            needUpdateViewCount++;
        }
    }

    /**
     * 是否需要更新分录缓存
     *
     * @return true需要更新，false禁止更新
     */
    protected boolean needUpdateView() {
        if (needUpdateViewCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * 设置是否需要维度校验
     *
     * @param needChange true需要校验，false禁止校验
     */
    protected void setNeedChangeProperty(boolean needChange) {
        if (needChange) {
            needChangePropertyCount--;
        } else {
            needChangePropertyCount++;
        }
    }

    /**
     * 是否需要维度校验
     *
     * @return true需要校验，false禁止校验
     */
    protected boolean needChangeProperty() {
        if (needChangePropertyCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * The "isCopyNew" page-cache marker is removed by changeDataB4SaveData once it has rebuilt the
     * detail entry.
     */
    protected Boolean isCopyNew() {
        return this.getPageCache().get("isCopyNew") != null;
    }

    /**
     * The form's enabled plugin classes are created in order, and the first that implements
     * EpmCustomInterface decides: the answer is the opposite of its isCheckOrg. No such plugin, no
     * view, no form config, or any exception while creating one gives true.
     */
    @Override
    public boolean isCheckModel() {
        IFormView formView = getView();
        if (formView == null) {
            return true;
        }
        String entityId = ((BaseView) formView).getFormId();
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);
        if (formConfig != null) {
            List<Plugin> plugins = formConfig.getPlugins();
            try {
                for (Plugin plugin : plugins) {
                    String className = plugin.getClassName();
                    if (className != null && plugin.isEnabled()) {
                        Object instance = TypesContainer.createInstance(className);
                        if (instance instanceof EpmCustomInterface) {
                            EpmCustomInterface customInterface = (EpmCustomInterface) instance;
                            return !customInterface.isCheckOrg();
                        }
                    }
                }
            } catch (Exception e) {
                return true;
            }
        }
        return true;
    }

    /**
     * 获取当前行的维度成员设置信息
     *
     * @param dimensionStr 维度编码
     * @return Map<String, Set < Long>>   维度编码和成员id
     */
    protected Map<String, Set<Long>> getCurrMembers(String dimensionStr) {
        Map<String, Set<Long>> combMembers = new HashMap<>();

        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        if (customDimStr == null) {
            return combMembers;
        }
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey = new ArrayList<>(10);
        Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(), dimensionStr);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
        modelCacheHelper.getDimensionList().forEach(dimension -> {
            if (refDimGroupNums.contains(dimension.getNumber())){
                dimgroups.add(dimension.getNumber());
            }
        });
        boolean isHeadDimension = SysDimensionEnum.DataType.getNumber().equals(dimensionStr)
                || SysDimensionEnum.Version.getNumber().equals(dimensionStr)
                || SysDimensionEnum.ChangeType.getNumber().equals(dimensionStr);
        for (String refDimGroupNum : dimgroups) {
            if (SysDimensionEnum.DataType.getNumber().equals(refDimGroupNum)
                    || SysDimensionEnum.Version.getNumber().equals(refDimGroupNum)
                    || SysDimensionEnum.ChangeType.getNumber().equals(refDimGroupNum)) {
                putMemberId(combMembers, refDimGroupNum, (DynamicObject) this.getModel().getValue(refDimGroupNum.toLowerCase()));
                continue;
            }
            if (isHeadDimension) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                if (entryEntity == null) {
                    return null;
                }
                for (DynamicObject rowObj : entryEntity){
                    if (SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                        putMemberId(combMembers, refDimGroupNum, rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase()));
                    } else {
                        customControlKey = customDims.getAllValOfOneProp("controlkey");
                        // 有科目时按科目所属数据集取自定义维度
                        Long accountId = rowObj.getLong("adjaccount.id");
                        if (IDUtils.isNotNull(accountId)) {
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                            if (accountMember == null) {
                                continue;
                            }
                            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                        }
                        for (Object key : customControlKey){
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(String.valueOf(key));
                            if (customDimObj != null) {
                                String longnumber = customDimObj.getString("longnumber");
                                if (longnumber.contains(refDimGroupNum)) {
                                    putMemberId(combMembers, longnumber.split("!")[0], customDimObj);
                                }
                            }
                        }
                    }
                }
            } else {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                if (rowIndex < 0) {
                    return null;
                }
                DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                if (rowObj != null) {
                    if (SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum)
                            || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                        putMemberId(combMembers, refDimGroupNum, rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase()));
                    } else {
                        customControlKey = customDims.getAllValOfOneProp("controlkey");
                        // 有科目时按科目所属数据集取自定义维度
                        Long accountId = rowObj.getLong("adjaccount.id");
                        if (IDUtils.isNotNull(accountId)) {
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                            if (accountMember == null) {
                                continue;
                            }
                            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                        }
                        for (Object key : customControlKey){
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(String.valueOf(key));
                            if (customDimObj != null) {
                                String longnumber = customDimObj.getString("longnumber");
                                if (longnumber.contains(refDimGroupNum)) {
                                    putMemberId(combMembers, longnumber.split("!")[0], customDimObj);
                                }
                            }
                        }
                    }
                }
            }
        }
        return combMembers;
    }

    /**
     * Null map, number or member are ignored, and each member id is added to the set for its
     * dimension.
     */
    private void putMemberId(Map<String, Set<Long>> memberMap, String dimensionNumber, DynamicObject member) {
        if (memberMap != null && dimensionNumber != null && member != null) {
            Set<Long> longs = memberMap.get(dimensionNumber);
            if (longs == null) {
                longs = new HashSet<>(16);
            }
            longs.add(member.getLong("id"));
            memberMap.put(dimensionNumber, longs);
        }
    }

    /**
     * Hook, empty here, for the "add rows from form" button.
     */
    protected void openBudgetForm() {
    }

    /**
     * Returns null by default. changeBudgetData and changeFinalData treat null as "no group of
     * rows with the same dimensions".
     */
    protected Set<Integer> getSameDimRowNums(int rowNum) {
        return null;
    }

    /**
     * Completed rows for models that are not EB are the keys of the row-dimension cache. Without
     * that cache the set is empty.
     */
    protected Set<Integer> getBgmCompletedRowNum() {
        Set<Integer> completedRows = new HashSet<>(16);
        String sameDimRowCache = getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        if (StringUtils.isNotEmpty(sameDimRowCache)) {
            Map<Integer, String> rowDimMap =
                    (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
            completedRows = rowDimMap.keySet();
        }
        return completedRows;
    }

    /**
     * Caches whether the model and business model have any control-dimension setting.
     * adjustPeriodGroup uses it for the budget balance column and isExistControlDim exposes it.
     */
    protected void putControlDimCache() {
        QFilter modelQF = new QFilter("model", "=", getModelId());
        QFilter bizModelQF = new QFilter("businessmodel", "=", getBizModelId());
        boolean exists = QueryServiceHelper.exists("eb_bgmcontroldimension", new QFilter[]{modelQF, bizModelQF});
        getPageCache().put(IS_EXIST_CONTROL_DIM, exists ? "true" : "false");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Thin accessors used by the validator through IAdjustValidatorSource.
     */
    public DynamicObjectCollection getEntryEntity(String prop) {
        return this.getModel().getEntryEntity(prop);
    }

    public Object getValue(String prop) {
        return this.getModel().getValue(prop);
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        this.getView().setEnable(enable, row, keys);
    }

    /**
     * Per-bill validation for models that are not EB, given the completed rows from the
     * row-dimension cache.
     */
    public void singleValidate(String opType) {
        AdjustBillValidator.singleValidate(this.getModel(), getBgmCompletedRowNum(), opType);
    }

    public void batchCreateNewEntryRow(String prop, int rowNum) {
        this.getModel().batchCreateNewEntryRow(prop, rowNum);
    }

    public void deleteEntryData(String prop) {
        this.getModel().deleteEntryData(prop);
    }

    public DynamicObject getEntryRowEntity(String prop, int rowindex) {
        return this.getModel().getEntryRowEntity(prop, rowindex);
    }
    public boolean isExistControlDim() {
        return Boolean.parseBoolean(getPageCache().get(IS_EXIST_CONTROL_DIM));
    }

    /**
     * Returns an empty string by default, so unless a subclass overrides it no row reaches the
     * row-dimension cache and getBgmCompletedRowNum stays empty.
     */
    public String getDimMemsForRow(DynamicObject rowObj) {
        return "";
    }

    /**
     * Returns a new empty map when nothing is cached. Changes reach the cache only when the caller
     * writes the map back, as checkRowDimsRepetitive does.
     */
    public Map<Integer, String> getRowDimMap() {
        String sameDimRowCache = getPageCache().get(COMPLETED_ROW_DIMS_CACHE);
        Map<Integer, String> rowDimMap;
        if (StringUtils.isEmpty(sameDimRowCache)) {
            rowDimMap = new HashMap<>(16);
        } else {
            rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
        }
        return rowDimMap;
    }

}
