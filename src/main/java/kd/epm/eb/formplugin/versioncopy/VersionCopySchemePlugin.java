/*
 * Drives the edit dialog for a version copy or data validation scheme stored in
 * eb_versioncopyscheme. On creation it reads the model id and an optional record id ("pkid") from
 * the form's custom parameters. It then either loads the record or seeds the two preset dimension
 * rows (data type and budget period), and afterwards reacts to F7 openings, clicks, closed pickers
 * and field changes. Per-dimension member conditions live as a JSON list in the page cache under
 * "versionCopyCondition"; each handler that changes them reads the list, edits it and writes it
 * back. The save button runs the checks in click and, when they pass, writes the record, its
 * member references and an operation log, then closes the dialog.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 数据版本复制详细
 *
 */
public class VersionCopySchemePlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * Used only for info messages when no entry row is selected or a row has no dimension.
     */
    private static final Log log = LogFactory.getLog(VersionCopySchemePlugin.class);
    /**
     * Fields loaded in setSchemeDefaultValue when an existing scheme is opened, including the
     * trail, period and data type entry subfields that setDefaultValue and fillEntryByScheme read
     * back.
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,effectivedate,expirationdate,businessmodel,srcversion,tarversion,datalock,schemenum,billstatus,model,ent_period,ent_period.period,ent_datatype,ent_datatype.datatype,ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,orgview,dimmemberjson";

    /**
     * Dimensions hidden from the row dimension F7 when the scheme type is the copy type; versions,
     * trails and the preset rows cover them through their own fields.
     */
    private static final List<String> EXCLUDING_DIM = Arrays.asList(
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber()
    );
    /**
     * Exclusion used for the data validation type, which also hides the Entity dimension;
     * organisation scope for that type comes from the org view field.
     */
    private static final List<String> EXCLUDING_DIM_VALIDATION = Arrays.asList(
            SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.AuditTrail.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber(),
            SysDimensionEnum.Project.getNumber(),
            SysDimensionEnum.Entity.getNumber()
    );
    /**
     * Preset dimensions: their rows are created automatically, their dimension cell is locked,
     * their members cannot be cleared, their rows cannot be deleted, and save requires both. List
     * order gives row order in fillEntryByScheme: data type on row 0, budget period on row 1.
     */
    private static final List<String> DEFAULT_DIM = Arrays.asList(
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.BudgetPeriod.getNumber()
    );
    // 方案类型
    private static final String SCHEME_TYPE = "schemetype";
    // 方案名称
    private static final String SCHEME_NAME = "schemename";
    // 有效日期
    private static final String EFFECTIVE_DATE = "effectivedate";
    // 失效日期
    private static final String EXPRIATION_DATE = "expirationdate";
    // 业务模型
    private static final String BUSINESS_MODEL = "businessmodel";
    // 源版本
    private static final String SRC_VERSION = "srcversion";
    // 目标版本
    private static final String TAR_VERSION = "tarversion";
    // 版本锁定
    private static final String DATA_LOCK = "datalock";
    // 方案编号
    private static final String SCHEME_NUM = "schemenum";
    // 预算期间
    private static final String ENT_PERIOD = "ent_period";
    /**
     * Each *_NAME key is a text field showing comma-joined member names, while the matching ent_*
     * entry holds one member id per row in the subfield named here.
     */
    private static final String PERIOD = "period";
    private static final String PERIOD_NAME = "periodname";
    // 源线索
    private static final String ENT_SRC_TRIAL = "ent_srctrial";
    private static final String SRC_TRIAL = "srctrial";
    private static final String SRC_TRIAL_NAME = "srctrialname";
    // 目标线索
    private static final String ENT_TAR_TRIAL = "ent_tartrial";
    private static final String TAR_TRIAL = "tartrial";
    private static final String TAR_TRIAL_NAME = "tartrialname";
    // 数据类型
    private static final String ENT_DATATYPE = "ent_datatype";
    private static final String DATATYPE = "datatype";
    private static final String DATATYPE_NAME = "datatypename";
    // 表单状态
    private static final String BILL_STATUS = "billstatus";
    // 体系
    private static final String MODEL = "model";
    // 保存按钮
    private static final String SAVE_BTN = "savebtn";
    // 修改人
    private static final String MODIFIER = "modifier";
    // 修改时间
    private static final String MODIFY_TIME = "modifytime";
    // 组织视图
    private static final String ORG_VIEW = "orgview";
    // 条件校验结果
    private boolean flag = true;
    // 缓存动态成员条件参数
    private static final String DIMMEMBERJSON = "dimmemberjson";
    /**
     * Field keys of a dimension entry row: the dimension reference, the display text of the chosen
     * members, and the view id those members were picked in.
     */
    private static final String DIM = "dim";
    private static final String MEMBER = "member";
    private static final String DIMVIEW = "dimview";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Static, so one field for every instance of this class; only the branch of fillEntryByScheme
     * that rebuilds conditions from stored period and data type rows assigns it, while other
     * handlers work on lists read fresh from the page cache.
     */
    private static List<VersionCopyConditionDto> versionCopyConditionDtos = null;

    /**
     * Hooks this plugin in as the pre-F7 handler for the business model, version, org view and row
     * dimension fields, and as click handler for the member text, both trail text fields and the
     * save button. It is also the row click listener of the dimension entry when that grid exists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizmodel = (BasedataEdit) this.getControl(BUSINESS_MODEL);
        // The business model F7 is registered directly on its BasedataEdit, and beforeF7Select
        // routes it to bizmoelSelect.
        bizmodel.addBeforeF7SelectListener(this);
        addClickListeners(MEMBER, SRC_TRIAL_NAME, TAR_TRIAL_NAME, SAVE_BTN);
        addF7SelectListener(this, SRC_VERSION, TAR_VERSION, ORG_VIEW, DIM);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Narrows each F7 before it opens, dispatching on the field key; keys other than business
     * model, the two versions, org view and row dimension pass through unchanged. Any exception is
     * handed to CommonServiceHelper.dealException instead of escaping the event.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        try {
            String key = e.getProperty().getName();
            if (BUSINESS_MODEL.equals(key)) {
                bizmoelSelect(e);
                return;
            }
            if (SRC_VERSION.equals(key) || TAR_VERSION.equals(key)) {
                // 版本
                Long modelId = getModelId();
                // Version fields open a single-select, leaf-only picker on the Version dimension,
                // scoped to the chosen business model.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                        SysDimensionEnum.Version.getNumber()), ListSelectedRow.class.getName());
                DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
                if (businessModelDyn == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                    e.setCancel(true);
                } else {
                    // The business model record is reloaded by id, and only its id is read back
                    // into the F7 parameter.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
                    f7Param.setBusModelId(dynamicObject.getLong("id"));
                }
                f7Param.setOnlySelLeaf(true);
                NewF7Utils.openF7(e, f7Param);
                return;
            }
            if (ORG_VIEW.equals(key)) {
                // 组织视图
                DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
                if (businessModelDyn == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Ids of the Entity-dimension views grouped under the business model; together
                // with the model and Entity dimension filters below, only these views are
                // selectable.
                List<Long> number = this.getIModelCacheHelper()
                        .getViewGroupViewsByBusModelAndDimNumber(businessModelDyn
                                .getLong("id"), SysDimensionEnum.Entity.getNumber());
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                List<QFilter> qFilterList = new ArrayList<>(16);
                // 获取组织维度
                List<Dimension> dimensionListByBusModel = this.getIModelCacheHelper()
                        .getDimensionListByBusModel(businessModelDyn.getLong("id"));
                Optional<Dimension> first = dimensionListByBusModel.stream()
                        .filter(x -> x.getNumber().equals(SysDimensionEnum.Entity.getNumber()))
                        .findFirst();
                // When the business model has no Entity dimension, the F7 opens with its default
                // list.
                if (!first.isPresent()) {
                    return;
                }
                Dimension dimension = first.get();
                // The three filters replace the list's filter parameter rather than adding to it.
                qFilterList.add(new QFilter("model", "=", getModelId()));
                qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
                qFilterList.add(new QFilter("id", "in", number));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,
                        null));
                return;
            }
            // The remaining case is the row dimension F7; unrelated keys return here.
            if (!DIM.equals(key)) {
                return;
            }
            DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
            if (businessModelDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            // Candidate dimensions are every dimension of the business model, minus those the
            // scheme type excludes and those already used on a row. Example: with Account, Entity,
            // Version and DataType in the model and the copy type, Version and DataType are
            // removed; if a row already holds Account, only Entity is offered.
            List<Dimension> dimensionListByBusModel = getModelCacheHelper().getDimensionListByBusModel(getBizModel());
            List<String> allDimNumber = dimensionListByBusModel.stream()
                    .map(x -> x.getNumber())
                    .collect(Collectors.toList());
            Object value = this.getModel().getValue(SCHEME_TYPE);
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择方案类型。", "VersionCopySchemePlugin_19", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            String schemeType = (String) value;
            if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(schemeType)) {
                // A scheme type other than these two keeps every dimension in the list.
                allDimNumber.removeAll(EXCLUDING_DIM);
            } else if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeType)) {
                allDimNumber.removeAll(EXCLUDING_DIM_VALIDATION);
            }
            // 移除分录中已选的维度
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject dynamicObject1 = dynamicObject.getDynamicObject(DIM);
                    if (dynamicObject1 == null) {
                        continue;
                    }
                    if (StringUtils.isNotEmpty(dynamicObject1.getString("number"))) {
                        allDimNumber.remove(dynamicObject1.getString("number"));
                    }
                }
            }
            // 为空时，取消选择
            if (!CollectionUtils.isEmpty(allDimNumber)) {
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                QFilter qFilter = new QFilter("number", "in", allDimNumber);
                qFilter.and("model", "=", getModelId());
                showParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(qFilter),
                        null));
            } else {
                e.setCancel(true);
            }
        } catch (Exception ex) {
            // Failures anywhere above end in dealException, so the F7 may still open if the
            // exception came after filters were set.
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#beforeF7Select", ex);
        }
    }

    /**
     * 获取版本维度
     *
     * @param controlKey key
     * @return java.lang.String
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {
        if (!SRC_VERSION.equals(controlKey) && !TAR_VERSION.equals(controlKey)) {
            return null;
        }
        return SysDimensionEnum.Version.getNumber();
    }

    /**
     * Handles clicks on the two trail text fields, the row member text and the save button; the
     * first three open a picker whose close is handled in closedCallBack under the same key.
     */
    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control source = (Control) evt.getSource();
            String key = source.getKey();
            switch (key) {
                // The source trail picker allows non-leaf members; the target picker passes true
                // so only leaf members can be picked.
                case SRC_TRIAL_NAME:
                    // 打开源线索F7
                    openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, false);
                    break;
                case TAR_TRIAL_NAME:
                    // 打开目标线索F7
                    openF7Page(SysDimensionEnum.AuditTrail.getNumber(), key, true);
                    break;
                // 分录
                case MEMBER:
                    // The member picker needs a selected row that already has a dimension;
                    // otherwise nothing opens.
                    String dimNumber = getCurrentDimNumber();
                    if (dimNumber == null) {
                        return;
                    }
                    openMulSelectPage(dimNumber);
                    break;
                // 保存
                case SAVE_BTN:
                    // Save path. Most checks below show their own tip and lower the validation
                    // flag instead of returning, so several problems can be reported in one click;
                    // only the name and trail checks return at once.
                    Object value = this.getModel().getValue(SCHEME_TYPE);
                    // A present "pkid" means the save updates that record; without it a new record
                    // is created.
                    Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
                    OrmLocaleValue nameObj = (OrmLocaleValue) this.getModel().getValue(SCHEME_NAME);
                    if (nameObj != null) {
                        String schemename = nameObj.getLocaleValue();
                        // A name made only of spaces counts as empty. Example: "  " becomes ""
                        // after the replace and is rejected. The check runs only when a name value
                        // object exists.
                        if (StringUtils.isEmpty(schemename) || StringUtils.isEmpty(schemename.replace(" ", ""))) {
                            this.getView().showTipNotification(ResManager.loadKDString("请填写方案名称。", "VersionCopySchemePlugin_14", "epm-eb-formplugin"), 3000);
                            return;
                        }
                    }
                    // Without a scheme type the save branch ends with no message and no save.
                    if (value == null) {
                        break;
                    }
                    String srcTrialObj = (String) this.getModel().getValue(SRC_TRIAL_NAME);
                    String tarTrialObj = (String) this.getModel().getValue(TAR_TRIAL_NAME);
                    // A target trail may only be set when a source trail is set.
                    if (StringUtils.isNotEmpty(tarTrialObj) && StringUtils.isEmpty(srcTrialObj)) {
                        this.getView().showTipNotification(ResManager.loadKDString("源线索为空时，目标线索必须为空。", "VersionCopySchemePlugin_8", "epm-eb-formplugin"), 3000);
                        return;
                    }
                    String schemeTypeValue = (String) value;
                    // 检查有效在日期和失效日期的规则
                    if (SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                        // 只有在方案类型选择数据校验的情况下，才会去检查有效日期和失效日期
                        flag = checkDateRule(fid);
                    }
                    // 组织视图不能为空
                    DynamicObject orgViewDyn = (DynamicObject) getModel().getValue(ORG_VIEW);
                    // Data validation schemes need an org view; the date order check ran just
                    // before for that type only.
                    if (orgViewDyn == null && SchemeTypeEnum.DATA_VALIDATION.getValue().equals(schemeTypeValue)) {
                        this.getView().showTipNotification(ResManager.loadKDString("方案类型为数据生效时，组织视图不能为空。", "VersionCopySchemePlugin_16", "epm-eb-formplugin"));
                        flag = false;
                    }
                    // 源版本和目标版本的检查
                    boolean b = checkVersionDiff();
                    if (!b) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标版本和源版本不允许相同。", "VersionCopySchemePlugin_7", "epm-eb-formplugin"));
                        flag = b;
                    }
                    // 检查源线索和目标线索的数量规则
                    boolean c = checkTrialRule();
                    // Trail count check; see checkTrialRule for the four comparisons.
                    if (!c) {
                        this.getView().showTipNotification(ResManager.loadKDString("维度成员数量不匹配。", "VersionCopySchemePlugin_9", "epm-eb-formplugin"));
                        flag = c;
                    }
                    // 预算期间 和 数据类型必录
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                    // Collects which preset dimensions appear among the rows, and flags any row
                    // that has a dimension but no member text.
                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        List<String> defaultDim = new ArrayList<>(2);
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject dimNumberDyna = dynamicObject.getDynamicObject(DIM);
                            if (dimNumberDyna == null) {
                                continue;
                            }
                            String memberInfo = dynamicObject.getString(MEMBER);
                            if (StringUtils.isEmpty(memberInfo)) {
                                this.getView().showTipNotification(ResManager.loadKDString("分录维度不能为空。", "VersionCopySchemePlugin_12", "epm-eb-formplugin"));
                                flag = false;
                            }
                            // 检查预置维度
                            if (DEFAULT_DIM.contains(dimNumberDyna.getString("number"))) {
                                defaultDim.add(dimNumberDyna.getString("number"));
                            }
                        }
                        // Passes only when the collected list is non-empty, has as many entries as
                        // DEFAULT_DIM and contains only preset dimensions. Example: rows
                        // BudgetPeriod and Account give one entry where two are expected, so the
                        // tip is shown; rows DataType, BudgetPeriod and Account give two and pass.
                        if (!DEFAULT_DIM.containsAll(defaultDim)
                                || CollectionUtils.isEmpty(defaultDim)
                                || DEFAULT_DIM.size() != defaultDim.size()) {
                            this.getView().showTipNotification(ResManager.loadKDString("预算期间和数据类型必录",
                                    "VersionCopySchemePlugin_21", "epm-eb-formplugin"));
                            flag = false;
                        }
                    } else {
                        // No rows at all also fails the preset-dimension rule.
                        this.getView().showTipNotification(ResManager.loadKDString("预算期间和数据类型必录",
                                "VersionCopySchemePlugin_21", "epm-eb-formplugin"));
                        flag = false;
                    }
                    // 设置只读
                    this.getView().setEnable(!flag, SAVE_BTN);
                    // The save button has just been disabled when validation passed and enabled
                    // when it failed. On success the record is written, the parent view shows the
                    // notice because this dialog closes right after, and the log entry is written.
                    if (flag) {
                        // 保存，更新字段
                        buildUpdateData(fid, schemeTypeValue);
                        // 提示成功
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "VersionCopySchemePlugin_10", "epm-eb-formplugin"));
                        // 写日志
                        writeLog();
                        // 关闭弹窗
                        this.getView().close();
                    }
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#click", ex);
        }
    }

    /**
     * Dimension number of the selected row in the dimension entry, or null when no row is selected
     * or the row has no dimension yet.
     */
    @Nullable
    private String getCurrentDimNumber() {
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            log.info("currentIndexRow is null");
            return null;
        }
        DynamicObject dimNumberDyn = (DynamicObject) this.getModel().getValue(DIM, currentIndex);
        if (dimNumberDyn == null) {
            log.info("dimNumber is null");
            return null;
        }
        return dimNumberDyn.getString("number");
    }

    /**
     * The model id arrives as the string custom parameter "model"; a missing or empty value aborts
     * with a KDBizException, so callers never receive null from here.
     */
    @Override
    public Long getModelId() {
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isNotEmpty(modelId)) {
            return Long.valueOf(modelId);
        }
        throw new KDBizException(ResManager.loadKDString("请先选择体系。", "VersionCopySchemePlugin_0", "epm-eb-formplugin"));
    }

    /**
     * Receives the result of the pickers opened in click; the action id is the key passed to the
     * CloseCallBack. Exceptions go to dealException.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);
            String key = evt.getActionId();
            ListSelectedRowCollection list = null;
            switch (key) {
                case SRC_TRIAL_NAME:
                case TAR_TRIAL_NAME:
                    // A null result or an empty selection leaves the trail fields as they were.
                    if (evt.getReturnData() == null) {
                        return;
                    }
                    list = (ListSelectedRowCollection) evt.getReturnData();
                    if (list.size() == 0) {
                        return;
                    }
                    // A pick of several members must be all leaf members, and it is written to
                    // both source and target trails whichever picker was used, so the two stay the
                    // same length for checkTrialRule. Example: choosing three leaf trails in the
                    // source picker fills three rows in both trail entries with the same members.
                    if (list.size() > 1) {
                        if (!checkReturnData(list)) {
                            this.getView().showTipNotification(ResManager.loadKDString("选择多个成员时，不允许包含非明细成员。", "VersionCopySchemePlugin_2", "epm-eb-formplugin"), 3000);
                            return;
                        }
                        fillEntryEntity(list, SRC_TRIAL_NAME);
                        fillEntryEntity(list, TAR_TRIAL_NAME);
                    } else {
                        // A single pick into the target must be a leaf whose isleaf value is
                        // present, and needs an existing source trail; a single source pick has no
                        // extra checks.
                        if (TAR_TRIAL_NAME.equals(key)) {
                            ListSelectedRow listSelectedRow = list.get(0);
                            Map<String, Object> dataMap = listSelectedRow.getDataMap();
                            if (dataMap == null || dataMap.get("isleaf") == null) {
                                this.getView().showTipNotification(ResManager.loadKDString("成员“isleaf”的属性为空。", "VersionCopySchemePlugin_3", "epm-eb-formplugin"), 3000);
                                return;
                            }
                            boolean isleaf = (Boolean) dataMap.get("isleaf");
                            if (!isleaf) {
                                this.getView().showTipNotification(ResManager.loadKDString("目标线索必须为明细成员。", "VersionCopySchemePlugin_4", "epm-eb-formplugin"), 3000);
                                return;
                            }
                            // 判断源线索是否为空，为空的话，返回提示
                            String srcTrialObj = (String) this.getModel().getValue(SRC_TRIAL_NAME);
                            if (StringUtils.isEmpty(srcTrialObj)) {
                                this.getView().showTipNotification(ResManager.loadKDString("源线索为空时，目标线索必须为空。", "VersionCopySchemePlugin_5", "epm-eb-formplugin"), 3000);
                                return;
                            }
                        }
                        // Only the entry behind the picker that closed is rebuilt here.
                        fillEntryEntity(list, key);
                    }
                    break;
                // 分录
                case MEMBER:
                    Object returnData = evt.getReturnData();
                    String currentDimNumber = getCurrentDimNumber();
                    // The member result applies to the selected row's dimension; without one it is
                    // dropped.
                    if (StringUtils.isEmpty(currentDimNumber)) {
                        return;
                    }
                    if (returnData instanceof ListSelectedRowCollection) {
                        ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                        int currentIndex = getCurrentIndex();
                        if (currentIndex < 0) {
                            log.info("index is null");
                            return;
                        }
                        // An empty result clears the row, except on preset dimensions, which must
                        // keep members. The cached condition for the dimension is dropped and the
                        // row's member text and view are blanked.
                        if (CollectionUtils.isEmpty(result)) {
                            // 清空成员
                            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                            String dimNumber = getCurrentDimNumber();
                            if (DEFAULT_DIM.contains(dimNumber)) {
                                this.getView().showTipNotification(ResManager.loadKDString("预置维度分录不能删除。", "VersionCopySchemePlugin_20", "epm-eb-formplugin"));
                                return;
                            }
                            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)
                                    && StringUtils.isNotEmpty(dimNumber)) {
                                VersionCopyConditionDto needRemove = null;
                                for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                    if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                                        needRemove = versionCopyConditionDto;
                                        break;
                                    }
                                }
                                if (needRemove != null) {
                                    versionCopyConditionDtos.remove(needRemove);
                                    cacheVersionCopyConditions(versionCopyConditionDtos);
                                }
                                getModel().setValue(MEMBER, null, currentIndex);
                                getModel().setValue(DIMVIEW, null, currentIndex);
                            }
                            return;
                        }
                        // Builds the row text and the condition list in one pass over the selected
                        // rows; the view id kept is the one from the last row.
                        StringBuilder stringBuilder = new StringBuilder();
                        Long viewId = 0L;
                        // 缓存条件
                        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                        String dimNumber = getCurrentDimNumber();
                        // An existing condition for this dimension is updated in place; otherwise
                        // one is created from the first row's dimNumber, given the dimension id
                        // from the model cache, and appended to the list.
                        VersionCopyConditionDto history = null;
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)
                                && StringUtils.isNotEmpty(dimNumber)) {
                            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                if (versionCopyConditionDto.getDimNumber().equals(dimNumber)) {
                                    history = versionCopyConditionDto;
                                    break;
                                }
                            }
                        }
                        List<MemberCondition> conditions = new ArrayList<>(result.size());
                        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                        for (ListSelectedRow listSelectedRow : result) {
                            Map<String, Object> dataMap = listSelectedRow.getDataMap();
                            // A scope value RangeEnum does not know adds no range suffix to the
                            // text, but is still stored raw on the condition.
                            RangeEnum scope = RangeEnum.getRangeByVal((String) dataMap.get("scope"));
                            stringBuilder.append(dataMap.get("name"));
                            if (scope != null) {
                                stringBuilder.append(scope.getName());
                            }
                            stringBuilder.append(";");
                            viewId = IDUtils.toLong(dataMap.get("viewid"));
                            if (history == null) {
                                history = new VersionCopyConditionDto();
                                history.setDimNumber((String) dataMap.get("dimNumber"));
                                if (modelCacheHelper != null) {
                                    Dimension dimension = modelCacheHelper.getDimension(history.getDimNumber());
                                    if (dimension != null) {
                                        history.setDimId(dimension.getId());
                                    }
                                }
                                versionCopyConditionDtos.add(history);
                            }
                            history.setViewId(viewId);
                            // The scope string is stored as the condition's range;
                            // openMulSelectPage later parses it as an integer to preselect
                            // members.
                            conditions.add(
                                    new MemberCondition(IDUtils.toLong(dataMap.get("memberid")),
                                            String.valueOf(dataMap.get("number")),
                                            String.valueOf(dataMap.get("name")),
                                            null,
                                            (String) dataMap.get("scope"))
                            );
                        }
                        // The new conditions replace the previous selection for this dimension
                        // instead of merging with it.
                        if (history != null) {
                            history.setConditions(conditions);
                        }
                        // The list was deserialized from the page cache, so the changes are kept
                        // only once it is cached again.
                        cacheVersionCopyConditions(versionCopyConditionDtos);
                        String joined = stringBuilder.toString();
                        // Drops the trailing separator; the result is non-empty here, so at least
                        // one ";" was appended. Example: members A and B with no known scope give
                        // "A;B;", which becomes "A;B".
                        String trimmed = joined.substring(0, joined.length() - 1);
                        getModel().setValue(MEMBER, trimmed, currentIndex);
                        getModel().setValue(DIMVIEW, viewId, currentIndex);
                    }
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#closedCallBack", ex);
        }
    }

    /**
     * 新界面
     *
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Locks the model field, binds the model id from the custom parameter, keeps it in the
        // page cache and loads the scheme or the preset rows.
        super.afterCreateNewData(e);
        // 体系只读
        setViewEnable(MODEL);
        // 绑定体系
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("体系不存在。", "VersionCopySchemePlugin_6", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue(MODEL, modelId);
        // The page cache copy is stored under "model" as a string.
        this.getPageCache().put(MODEL, modelId.toString());
        // 默认值设置
        setSchemeDefaultValue();
        // For models ModelUtil reports as BG, the business model field is hidden.
        boolean isBGModel = ModelUtil.isBGModel(getModelId());
        if (isBGModel) {
            this.getView().setVisible(false, BUSINESS_MODEL);
        }
    }

    /**
     * 设置方案的默认值
     */
    private void setSchemeDefaultValue() {
        // When "pkid" is absent or no record matches it, the form starts with only the preset
        // rows.
        Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
        if (fid != null) {
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(fid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                    .load("eb_versioncopyscheme", SELECT_FILEDS, qFilter.toArray());
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                setDefaultValue(dynamicObjects[0]);
            } else {
                setDefaultValue(null);
            }
        } else {
            setDefaultValue(null);
        }
    }

    /**
     * 获取缓存帮助类
     *
     * @return kd.epm.eb.common.cache.IModelCacheHelper
     */
    private IModelCacheHelper getModelCacheHelper() {
        // Model cache helper for the current model id; getModelId throws when the model parameter
        // is missing.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }

    /**
     * 获取业务模型ID
     *
     * @return java.lang.Long
     */
    private Long getBizModel() {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(BUSINESS_MODEL);
        if (dynamicObject != null) {
            return dynamicObject.getLong("id");
        }
        // 0 stands for no business model selected; beforeF7Select calls this only after checking
        // that one is set.
        return 0L;
    }

    /**
     * Keeps dependent fields in step with edits: versions drive the scheme number, dates are
     * pinned to day boundaries, scheme type and business model changes reset dependent values,
     * cleared text fields clear their entries, and row dimension or member changes adjust the
     * cached conditions. Exceptions go to dealException.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String name = e.getProperty().getName();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (SRC_VERSION.equals(name) || TAR_VERSION.equals(name)) {
                DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
                DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
                // Runs only once both versions are set; equal ids show a tip and leave the scheme
                // number unchanged.
                if (srcVersion != null && tarVersion != null) {
                    // 检查源版本和目标版本
                    if (tarVersion.getLong("id") == srcVersion.getLong("id")) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标版本和源版本不允许相同。", "VersionCopySchemePlugin_7", "epm-eb-formplugin"));
                        return;
                    }
                    // 设置编码和名称
                    setNumberAndName();
                }
                return;
            }
            // The expiration date is set to 23:59:59 and, only when no expiration date is set, the
            // effective date to 00:00:00. Example: an expiration date picked at midnight becomes
            // 23:59:59 of the same day, so the whole day counts.
            if (EFFECTIVE_DATE.equals(name) || EXPRIATION_DATE.equals(name)) {
                // 如果选择了失效日期，设置失效日期时间为23:59:59
                if (getModel().getValue(EXPRIATION_DATE) != null) {
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime((Date) getModel().getValue(EXPRIATION_DATE));
                    endTime.set(Calendar.HOUR_OF_DAY, 23);
                    endTime.set(Calendar.MINUTE, 59);
                    endTime.set(Calendar.SECOND, 59);
                    getModel().setValue(EXPRIATION_DATE, endTime.getTime());
                    return;
                }
                // 如果选择了生效日期，设置生效日期时间为0:0:0
                if (getModel().getValue(EFFECTIVE_DATE) != null) {
                    Calendar endTime = Calendar.getInstance();
                    endTime.setTime((Date) getModel().getValue(EFFECTIVE_DATE));
                    endTime.set(Calendar.HOUR_OF_DAY, 0);
                    endTime.set(Calendar.MINUTE, 0);
                    endTime.set(Calendar.SECOND, 0);
                    getModel().setValue(EFFECTIVE_DATE, endTime.getTime());
                }
                return;
            }
            if (SCHEME_TYPE.equals(name)) {
                // 切换了方案
                // 将生效日期和失效日期清空
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                // For the value "0" both dates are cleared.
                if ("0".equals(newValue)) {
                    getModel().setValue(EFFECTIVE_DATE, null);
                    getModel().setValue(EXPRIATION_DATE, null);
                    this.getView().updateView(EFFECTIVE_DATE);
                }
                // For the value "1" the first row holding the Entity dimension is blanked and the
                // Entity condition is removed from the cache.
                if ("1".equals(newValue)) {
                    List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                    // 如果分录数据不为空，移除组织维度分录行，并删除对应的条件
                    if (CollectionUtils.isNotEmpty(entryEntity)) {
                        int index = 0;
                        for (DynamicObject dynamicObject : entryEntity) {
                            DynamicObject dimDyn = dynamicObject.getDynamicObject(DIM);
                            if (dimDyn != null
                                    && SysDimensionEnum.Entity.getNumber().equals(dimDyn.getString("number"))) {
                                getModel().setValue(DIM, null, index);
                                getModel().setValue(MEMBER, null, index);
                                getModel().setValue(DIMVIEW, null, index);
                                break;
                            }
                            index++;
                        }
                        // 清除条件
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                            // The condition is looked up by dimension number, since the cache
                            // holds at most one entry per dimension as kept by the handlers in
                            // this class.
                            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                                    .filter(x -> x.getDimNumber().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
                            if (first.isPresent()) {
                                versionCopyConditionDtos.remove(first.get());
                                cacheVersionCopyConditions(versionCopyConditionDtos);
                            }
                        }
                    }
                }
                return;
            }
            // Changing the business model clears what was picked under it: org view, dimension
            // rows (rebuilt as preset rows), both trails, both versions and the cached conditions.
            if (BUSINESS_MODEL.equals(name)) {
                // 切换业务模型
                this.getModel().setValue(ORG_VIEW, null);
                this.getView().updateView(ORG_VIEW);
                fillEntryByScheme(null);
                // An empty collection makes fillEntryEntity delete the trail entry and clear its
                // text field.
                fillEntryEntity(new ListSelectedRowCollection(), SRC_TRIAL_NAME);
                fillEntryEntity(new ListSelectedRowCollection(), TAR_TRIAL_NAME);
                // 当业务模型改变时，将源版本和目标版本以及版本条件缓存清空
                this.getModel().setValue(SRC_VERSION, null);
                this.getModel().setValue(TAR_VERSION, null);
                // Cleared last, after fillEntryByScheme(null), which leaves the cache alone.
                cacheVersionCopyConditions(null);
                return;
            }
            // Clearing one of these text fields also deletes the entry rows holding its member
            // ids; the default entry key covers the source trail.
            if (name.equals(DATATYPE_NAME) || name.equals(PERIOD_NAME)
                    || name.equals(TAR_TRIAL_NAME) || name.equals(SRC_TRIAL_NAME)) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null || "".equals(newValue)) {
                    // 清空名称，并删除对应的分录数据
                    this.getModel().setValue(name, null);
                    String entKey = ENT_SRC_TRIAL;
                    if (name.equals(DATATYPE_NAME)) {
                        entKey = ENT_DATATYPE;
                    } else if (name.equals(PERIOD_NAME)) {
                        entKey = ENT_PERIOD;
                    } else if (name.equals(TAR_TRIAL_NAME)) {
                        entKey = ENT_TAR_TRIAL;
                    }
                    this.getModel().deleteEntryData(entKey);
                }
                return;
            }
            if (!MEMBER.equals(name)) {
                // Switching a row from one dimension to another drops the old dimension's
                // condition and blanks the row's member text and view. A first assignment (old
                // value null) or a clear (new value null) changes nothing here.
                if (DIM.equals(name)) {
                    // 删除动态成员条件
                    DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    if (newValue != null && oldValue != null && !newValue.getString("number").equals(oldValue.getString("number"))) {
                        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                                    .filter(x -> x.getDimNumber().equals(oldValue.getString("number")))
                                    .findFirst();
                            if (first.isPresent()) {
                                VersionCopyConditionDto versionCopyConditionDto = first.get();
                                // 从List中移除
                                versionCopyConditionDtos.remove(versionCopyConditionDto);
                                // 重新缓存
                                cacheVersionCopyConditions(versionCopyConditionDtos);
                                // 删除成员
                                getModel().setValue(MEMBER, null, getCurrentIndex());
                                getModel().setValue(DIMVIEW, null, getCurrentIndex());
                            }
                        }
                    }
                }
                return;
            }
            // From here the change is to the row member text; only clearing it matters, so a
            // non-empty new value returns.
            String dimNumber = getCurrentDimNumber();
            if (!StringUtils.isNotEmpty(dimNumber)) {
                return;
            }
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                return;
            }
            // 设置成员为空的情況
            // 检查是否是预装的
            if (DEFAULT_DIM.contains(dimNumber)) {
                // Preset dimensions must keep their members, so the previous text is written back.
                this.getView().showTipNotification(ResManager.loadKDString("预置维度分录不能删除。", "VersionCopySchemePlugin_20", "epm-eb-formplugin"));
                // 还原成员值
                getModel().setValue(MEMBER, (String) e.getChangeSet()[0].getOldValue(), getCurrentIndex());
                return;
            }
            // 获取缓存的条件值，清空维度视图
            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
            // For other dimensions the condition stays in the cache but loses its view and
            // members, and the row's view is blanked.
            if (!CollectionUtils.isEmpty(versionCopyConditionDtos)) {
                Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                        .filter(x -> x.getDimNumber().equals(dimNumber))
                        .findFirst();
                if (first.isPresent()) {
                    VersionCopyConditionDto versionCopyConditionDto = first.get();
                    versionCopyConditionDto.setViewId(null);
                    versionCopyConditionDto.setConditions(null);
                    cacheVersionCopyConditions(versionCopyConditionDtos);
                    getModel().setValue(DIMVIEW, null, getCurrentIndex());
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#propertyChanged", ex);
        }
    }

    /**
     * 获取当前选择的分录行
     *
     * @return int
     */
    private int getCurrentIndex() {
        // First selected row of the dimension entry grid, or -1 when the grid is missing or
        // nothing is selected.
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                return selectRows[0];
            }
        }
        log.info("currentIndexRow is null");
        return -1;
    }

    /**
     * 业务模型F7
     */
    public void bizmoelSelect(BeforeF7SelectEvent e) {
        // Limits the business model F7 to the current model by adding a model.id filter to those
        // already on the control and appending them all to the list's filter parameter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit) getControl(BUSINESS_MODEL)).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>(16);
        }
        filters.add(new QFilter("model.id", "=", getModelId()));
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
    }

    /**
     * 设置编码和名称
     *
     */
    private void setNumberAndName() {
        DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
        // Only the scheme number is regenerated here; the name stays as entered.
        this.getModel().setValue(SCHEME_NUM, getOnlyNumber(srcVersion, tarVersion));
    }

    /**
     * 生成唯一编码
     *
     */
    private String getOnlyNumber(DynamicObject srcVersion, DynamicObject tarVersion) {
        // Builds "<source number>-copy-<target number>-NNN". The suffix continues from the latest
        // scheme by createdate with the same version pair, else starts at 001. Example: versions
        // V1 and V2 with latest "V1-copy-V2-001": the prefix has length 11, startIndex is 12,
        // substring "01" parses to 1, and the result is "V1-copy-V2-002". Errors go to
        // dealException and yield null.
        try {
            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter("srcversion", "=", srcVersion.getLong("id")));
            qFilters.add(new QFilter("tarversion", "=", tarVersion.getLong("id")));
            // 生成唯一编号
            StringBuilder startNumber = new StringBuilder(srcVersion.getString("number"));
            startNumber.append("-")
                    .append("copy")
                    .append("-")
                    .append(tarVersion.getString("number"))
                    .append("-");
            String numberIndex = "001";
            DynamicObjectCollection query = QueryServiceHelper
                    .query("eb_versioncopyscheme", "schemenum", qFilters.toArray(new QFilter[0]), "createdate desc", 1);
            if (query.size() > 0) {
                String preNumber = (query.get(0)).getString(SCHEME_NUM);
                int startIndex = startNumber.toString().length() + 1;
                numberIndex = String.valueOf(Integer.parseInt(preNumber.substring(startIndex)) + 1);
            }
            StringBuilder midNumber = new StringBuilder();
            // Left-pads to three digits; a suffix already three digits or longer is used as is.
            // Example: "2" becomes "002".
            for (int i = 0; i < 3 - numberIndex.length(); i++) {
                midNumber.append(0);
            }
            midNumber.append(numberIndex);
            startNumber.append(midNumber);
            return startNumber.toString();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#getOnlyNumber", ex);
            return null;
        }
    }

    /**
     * Before an entry row is deleted, rows of preset dimensions are protected, and the selected
     * row's dimension is kept in the page cache as "deleteDim" because afterDoOperation can no
     * longer read the removed row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 删除分录
        if ("deleteentry".equals(operateKey)) {
            String dimNumber = getCurrentDimNumber();
            // 检查预置维度
            if (DEFAULT_DIM.contains(dimNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("预置维度分录不能删除。", "VersionCopySchemePlugin_20", "epm-eb-formplugin"));
                args.setCancel(true);
            }
            getPageCache().put("deleteDim", dimNumber);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 删除分录
        if ("deleteentry".equals(operateKey)) {
            // After a non-preset row is removed, its dimension's cached condition is dropped and
            // the "deleteDim" key is cleared.
            String deleteDim = getPageCache().get("deleteDim");
            if (!DEFAULT_DIM.contains(deleteDim)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    // 移除已有
                    Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                            .filter(x -> x.getDimNumber().equals(deleteDim))
                            .findFirst();
                    if (first.isPresent()) {
                        versionCopyConditionDtos.remove(first.get());
                        // 重新缓存
                        cacheVersionCopyConditions(versionCopyConditionDtos);
                    }
                }
                getPageCache().remove("deleteDim");
            }
        }
    }

    /**
     * 写日志
     */
    private void writeLog() {
        // The description's %1$s placeholder is filled with the scheme name in the current locale.
        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "VersionCopySchemePlugin_17", "epm-eb-formplugin");
        MultiLangEnumBridge opDescription =
                new MultiLangEnumBridge("方案名称：%1$s已保存。", "VersionCopySchemePlugin_18", "epm-eb-formplugin");
        OrmLocaleValue value = (OrmLocaleValue) this.getModel().getValue(SCHEME_NAME);
        OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                this.getView().getFormShowParameter().getFormId(),
                null, "save", opName, opDescription, new String[]{value.getLocaleValue()});
    }

    /**
     * 更新
     *
     * @param fid  方案Id
     * @param sche 方案类型
     */
    private void buildUpdateData(Object fid, String sche) {
        // Maps form values onto a new record or, when fid is given, onto the loaded existing one,
        // then saves it and refreshes member references. Exceptions go to dealException.
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
            if (fid != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(fid, "eb_versioncopyscheme");
            }
            // 基础数据
            dynamicObject.set(BUSINESS_MODEL, this.getModel().getValue(BUSINESS_MODEL));
            dynamicObject.set(MODEL, this.getModel().getValue(MODEL));
            dynamicObject.set(SCHEME_NAME, this.getModel().getValue(SCHEME_NAME));
            dynamicObject.set(SCHEME_TYPE, this.getModel().getValue(SCHEME_TYPE));
            dynamicObject.set(SCHEME_NUM, this.getModel().getValue(SCHEME_NUM));
            dynamicObject.set(EFFECTIVE_DATE, this.getModel().getValue(EFFECTIVE_DATE));
            dynamicObject.set(EXPRIATION_DATE, this.getModel().getValue(EXPRIATION_DATE));
            dynamicObject.set(DATA_LOCK, this.getModel().getValue(DATA_LOCK));
            dynamicObject.set(SRC_VERSION, this.getModel().getValue(SRC_VERSION));
            dynamicObject.set(TAR_VERSION, this.getModel().getValue(TAR_VERSION));
            // Modifier and modify time are stamped on every save with the current user and time.
            dynamicObject.set(MODIFIER, UserUtils.getUserId());
            dynamicObject.set(MODIFY_TIME, new Date());
            dynamicObject.set(ORG_VIEW, this.getModel().getValue(ORG_VIEW));
            // Copy schemes store no dates and no org view, whatever the form holds.
            if (SchemeTypeEnum.COPY_SCHEME.getValue().equals(sche)) {
                // 复制方案，生效日期和失效日期，组织视图置空
                dynamicObject.set(EFFECTIVE_DATE, null);
                dynamicObject.set(EXPRIATION_DATE, null);
                dynamicObject.set(ORG_VIEW, null);
            }
            // 源线索
            DynamicObjectCollection ent_srctrial = new DynamicObjectCollection();
            // Trail entries are rebuilt from the form rows; period and data type choices are not
            // written as entries here but travel in the condition JSON with the other dimension
            // rows.
            fillSrcTrialEntity(ent_srctrial);
            dynamicObject.set(ENT_SRC_TRIAL, ent_srctrial);
            // 目标线索
            DynamicObjectCollection ent_tartrial = new DynamicObjectCollection();
            fillTarTrialEntity(ent_tartrial);
            dynamicObject.set(ENT_TAR_TRIAL, ent_tartrial);
            List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
            // The JSON column is written only when the cache holds conditions.
            if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                dynamicObject.set(DIMMEMBERJSON, SerializationUtils.toJsonString(versionCopyConditionDtos));
            }
            // Member references are recorded through VersionCopyQuoteUtils after the record is
            // saved.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // 保存数据引用
            saveMemberQuote(dynamicObject);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#buildUpdateData", ex);
        }
    }

    /**
     * 保存成员引用
     *
     * @param versionCopy 版本复制方案
     */
    private void saveMemberQuote(DynamicObject versionCopy) {
        VersionCopyQuoteUtils.get().saveMemberQuote(new DynamicObject[]{versionCopy});
    }

    /**
     * Copies target trail ids from the form entry into fresh rows of the same entry type and
     * appends them to the given collection; rows without a member (id 0) are skipped, and an empty
     * form entry adds nothing.
     */
    private void fillTarTrialEntity(DynamicObjectCollection ent_tartrial) {
        DynamicObjectCollection tartrialObj = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        if (CollectionUtils.isEmpty(tartrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : tartrialObj) {
            DynamicObject row = new DynamicObject(tartrialObj.getDynamicObjectType());
            long tarTrialId = dynamicObject.getLong(TAR_TRIAL + ".id");
            if (tarTrialId != 0) {
                row.set(TAR_TRIAL, tarTrialId);
                ent_tartrial.add(row);
            }
        }
    }

    /**
     * 填充源线索实体
     *
     * @param ent_srctrial 源线索
     */
    private void fillSrcTrialEntity(DynamicObjectCollection ent_srctrial) {
        // Source trail counterpart of fillTarTrialEntity, with the same skip of id 0.
        DynamicObjectCollection srctrialObj = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        if (CollectionUtils.isEmpty(srctrialObj)) {
            return;
        }
        for (DynamicObject dynamicObject : srctrialObj) {
            DynamicObject row = new DynamicObject(srctrialObj.getDynamicObjectType());
            long srcTrialId = dynamicObject.getLong(SRC_TRIAL + ".id");
            if (srcTrialId != 0) {
                row.set(SRC_TRIAL, srcTrialId);
                ent_srctrial.add(row);
            }
        }
    }

    /**
     * 打开多选页面
     *
     * @param dimNumber 维度
     */
    private void openMulSelectPage(String dimNumber) {
        // 获取已经缓存的数据
        List<VersionCopyConditionDto> versionCopyConditionDtos = getVersionCopyConditionDtos();
        // ID_RANGE
        Map<Long, Integer> selectIds = new HashMap<>(16);
        // Preselection for the picker maps member id to range code, taken with the view from this
        // dimension's cached condition; with no cached condition the picker opens with nothing
        // selected in view 0.
        Long viewId = 0L;
        // 直接取出第一个
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
            Optional<VersionCopyConditionDto> first = versionCopyConditionDtos.stream()
                    .filter(x -> x.getDimNumber().equals(dimNumber))
                    .findFirst();
            if (first.isPresent()) {
                VersionCopyConditionDto versionCopyConditionDto = first.get();
                viewId = versionCopyConditionDto.getViewId();
                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                if (CollectionUtils.isNotEmpty(conditions)) {
                    for (MemberCondition condition : conditions) {
                        // Ranges are stored as strings, and here each must parse as an integer.
                        selectIds.put(IDUtils.toLong(condition.getId()), Integer.parseInt(condition.getRange()));
                    }
                }
            }
        }
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        } else {
            // The business model record is reloaded by id only to pass that id to the F7
            // parameter.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }
        // Multi-select with a required pick, permission checks, view switching, every range type
        // and no root members; the CloseCallBack key MEMBER routes the result to closedCallBack.
        f7Param.setSelectIds(selectIds);
        f7Param.setCanSelectRoot(Boolean.FALSE);
        f7Param.setReturnAllData(true);
        f7Param.setMustSelected(true);
        f7Param.setCanSelectBudgetPeriodRoot(Boolean.FALSE);
        // 校验权限
        f7Param.setVerifyPermission(true);
        // 支持混合视图
        f7Param.setEnableView(true);
        // 默认为缓存中的视图
        f7Param.setViewId(viewId);
        f7Param.setRangeType(F7RangeTypeEnum.ALL);
        NewF7Utils.openF8(this.getView(), f7Param, new CloseCallBack(this, MEMBER));
    }

    /**
     * 打开F7
     *
     * @param dimNumber 维度
     * @param key       控件key
     * @param isLeaf    是否明细
     */
    private void openF7Page(String dimNumber, String key, boolean isLeaf) {
        // Multi-select F7 on the given dimension within the business model, preselected from the
        // ids in the entry behind the clicked text field; isLeaf restricts picks to leaf members.
        // The control key doubles as the callback action id.
        Long modelId = getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        DynamicObject businessModelDyn = (DynamicObject) this.getModel().getValue(BUSINESS_MODEL);
        if (businessModelDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "VersionCopySchemePlugin_15", "epm-eb-formplugin"));
            return;
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(businessModelDyn.getLong("id"), "eb_businessmodel");
            f7Param.setBusModelId(dynamicObject.getLong("id"));
        }
        f7Param.setSelectIds(getEchoIds(key));
        f7Param.setOnlySelLeaf(isLeaf);
        f7Param.setCanSelectRoot(Boolean.FALSE);
        f7Param.setReturnAllData(true);
        f7Param.setCanSelectBudgetPeriodRoot(Boolean.FALSE);
        // Audit trail pickers also list members that are not enabled.
        if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            f7Param.setShowNotEnable(true);
            f7Param.setHideDecompose(false);
        }
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
    }

    /**
     * 从分录中获取value数组
     *
     * @param key 方案类型
     * @return java.util.Set<java.lang.Long>
     */
    private Set<Long> getEchoIds(String key) {
        // Maps a text field key to its entry and id subfield, and returns the ids in entry order
        // without duplicates; unknown keys and empty entries give an empty set.
        Set<Long> list = new LinkedHashSet<>();
        DynamicObjectCollection values = null;
        String field = null;
        if (DATATYPE_NAME.equals(key)) {
            field = DATATYPE + ".id";
            values = this.getModel().getEntryEntity(ENT_DATATYPE);
        } else if (PERIOD_NAME.equals(key)) {
            field = PERIOD + ".id";
            values = this.getModel().getEntryEntity(ENT_PERIOD);
        } else if (SRC_TRIAL_NAME.equals(key)) {
            field = SRC_TRIAL + ".id";
            values = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        } else if (TAR_TRIAL_NAME.equals(key)) {
            field = TAR_TRIAL + ".id";
            values = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        } else {
            return list;
        }
        if (values == null || values.size() == 0) {
            return list;
        } else {
            for (DynamicObject value : values) {
                list.add(IDUtils.toLong(value.get(field)));
            }
            list.remove(null);
            return list;
        }
    }

    /**
     * 检查返回值集合中是否全部为明细成员，存在非明细成员或缺少isleaf属性时返回false。
     *
     * @param list f7返回值集合
     * @return boolean
     */
    private boolean checkReturnData(ListSelectedRowCollection list) {
        for (ListSelectedRow listSelectedRow : list) {
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            // A missing data map or isleaf value counts the same as a non-leaf member.
            if (dataMap != null && dataMap.get("isleaf") != null) {
                boolean isleaf = (Boolean) dataMap.get("isleaf");
                if (!isleaf) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据F7返回成员重建分录，并回写名称文本
     *
     * @param list F7返回成员
     * @param key  F7名称
     */
    private void fillEntryEntity(ListSelectedRowCollection list, String key) {
        List<String> name = new ArrayList<>(16);
        int rowIndex = 0;
        // 分录名称
        String entity = null;
        // 分录成员id
        String property = null;
        switch (key) {
            case DATATYPE_NAME:
                entity = ENT_DATATYPE;
                property = DATATYPE;
                break;
            case PERIOD_NAME:
                entity = ENT_PERIOD;
                property = PERIOD;
                break;
            case SRC_TRIAL_NAME:
                entity = ENT_SRC_TRIAL;
                property = SRC_TRIAL;
                break;
            case TAR_TRIAL_NAME:
                entity = ENT_TAR_TRIAL;
                property = TAR_TRIAL;
                break;
            default:
                break;
        }
        // Old rows are deleted before the size check, so an empty list just clears the entry and
        // the text field.
        this.getModel().deleteEntryData(entity);
        if (list.size() == 0) {
            this.getModel().setValue(key, null);
            return;
        }
        // One row per picked member, filled by position from the indexes batchCreateNewEntryRow
        // returns. Example: members A and B fill two rows and set the text to "A,B".
        int[] index = this.getModel().batchCreateNewEntryRow(entity, list.size());
        this.getModel().beginInit();
        for (ListSelectedRow row : list) {
            name.add(row.getName());
            this.getModel().setValue(property, row.getPrimaryKeyValue(), index[rowIndex]);
            rowIndex++;
        }
        this.getModel().endInit();
        this.getModel().setValue(key, String.join(",", name));
    }

    /**
     * 设置默认值,主要体现在分录显示的地方，
     *
     * @param dynamicObject 方案
     */
    private void setDefaultValue(DynamicObject dynamicObject) {
        try {
            if (dynamicObject != null) {
                // 基础数据
                this.getModel().setValue(MODEL, dynamicObject.getDynamicObject(MODEL).getLong("id"));
                // Loading relies on model, business model and both versions being present on the
                // record; an exception here goes to dealException and the remaining fields stay
                // unloaded.
                this.getModel().setValue(BUSINESS_MODEL, dynamicObject.getDynamicObject(BUSINESS_MODEL).getLong("id"));
                this.getModel().setValue(SCHEME_NAME, dynamicObject.getLocaleString(SCHEME_NAME));
                this.getModel().setValue(SCHEME_NUM, dynamicObject.getString(SCHEME_NUM));
                this.getModel().setValue(SCHEME_TYPE, dynamicObject.getInt(SCHEME_TYPE));
                this.getModel().setValue(DATA_LOCK, dynamicObject.getBoolean(DATA_LOCK));
                // 维度分录
                fillEntryByScheme(dynamicObject);
                // 源线索
                setTextValue(dynamicObject, ENT_SRC_TRIAL, SRC_TRIAL_NAME, SRC_TRIAL, SRC_TRIAL + ".name", SRC_TRIAL + ".id");
                // 目标线索
                setTextValue(dynamicObject, ENT_TAR_TRIAL, TAR_TRIAL_NAME, TAR_TRIAL, TAR_TRIAL + ".name", TAR_TRIAL + ".id");
                // 目标版本和源版本
                this.getModel().setValue(TAR_VERSION, dynamicObject.getDynamicObject(TAR_VERSION).getLong("id"));
                this.getModel().setValue(SRC_VERSION, dynamicObject.getDynamicObject(SRC_VERSION).getLong("id"));
                // 生效日期和失效日期
                this.getModel().setValue(EFFECTIVE_DATE, dynamicObject.getDate(EFFECTIVE_DATE));
                this.getModel().setValue(EXPRIATION_DATE, dynamicObject.getDate(EXPRIATION_DATE));
                this.getModel().setValue(BILL_STATUS, dynamicObject.getInt(BILL_STATUS));
                // 组织视图
                DynamicObject orgViewDyn = dynamicObject.getDynamicObject(ORG_VIEW);
                // A data validation scheme stored without an org view gets the business model's
                // default Entity view.
                if (orgViewDyn != null) {
                    this.getModel().setValue(ORG_VIEW, dynamicObject.getDynamicObject(ORG_VIEW).getLong("id"));
                } else if (orgViewDyn == null &&
                        SchemeTypeEnum.DATA_VALIDATION.getValue().equals(dynamicObject.getString(SCHEME_TYPE))) {
                    // 组织视图为空的，设置默认的组织视图
                    // 默认显示组织维度的默认混合视图
                    IModelCacheHelper modelCacheHelper = ModelCacheContext
                            .getOrCreate(dynamicObject.getDynamicObject(MODEL).getLong("id"));
                    // 获取默认混合视图
                    Long id = modelCacheHelper
                            .getViewByBusModelAndDimNumber(
                                    dynamicObject.getDynamicObject(BUSINESS_MODEL).getLong("id"),
                                    SysDimensionEnum.Entity.getNumber());
                    this.getModel().setValue(ORG_VIEW, id);
                }
                // 单据状态为1时，版本和组织视图只读
                int billStatus = dynamicObject.getInt(BILL_STATUS);
                // Bill status 1 locks both versions and the org view.
                if (billStatus == 1) {
                    setViewEnable(SRC_VERSION);
                    setViewEnable(TAR_VERSION);
                    setViewEnable(ORG_VIEW);
                }
                // 方案详情页面
                Object fid = this.getView().getFormShowParameter().getCustomParam("pkid");
                // An opened existing scheme cannot change its business model or type.
                if (fid != null) {
                    setViewEnable(BUSINESS_MODEL);
                    setViewEnable(SCHEME_TYPE);
                }
            } else {
                // A new scheme gets only the preset rows.
                fillEntryByScheme(null);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#setDefaultValue", ex);
        }
    }

    /**
     * 填充维度分录，默认包含预算期间和数据类型
     *
     * @param dynamicObject 方案复制对象
     */
    private void fillEntryByScheme(DynamicObject dynamicObject) {
        // Rebuilds the dimension entry in one of three ways: preset rows only when no record is
        // given, preset rows filled from the record's period and data type entries when it has no
        // dimmemberjson, otherwise one row per stored condition. Nothing happens when the grid
        // control is missing.
        try {
            EntryGrid entryGrid = (EntryGrid) getControl(ENTRYENTITY);
            if (entryGrid == null) {
                return;
            }
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(ENTRYENTITY);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            int index = 0;
            if (dynamicObject == null) {
                // Two rows, one per DEFAULT_DIM entry, with locked dimension cells and no members;
                // the cached conditions are not touched here.
                dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
                for (String dimNumber : DEFAULT_DIM) {
                    Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                    this.getModel().setValue(DIM, dimension.getId(), index);
                    getView().setEnable(false, index, DIM);
                    index++;
                }
            } else {
                String dimJson = dynamicObject.getString(DIMMEMBERJSON);
                if (StringUtils.isEmpty(dimJson)) {
                    dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
                    // The static field is filled here and then cached as the page's condition
                    // list.
                    versionCopyConditionDtos = new ArrayList<>(2);
                    for (String dimNumber : DEFAULT_DIM) {
                        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                        this.getModel().setValue(DIM, dimension.getId(), index);
                        getView().setEnable(false, index, DIM);
                        // The data type row reads ent_datatype and its datatype.id; the budget
                        // period row reads ent_period and period.id.
                        String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                                ? ENT_DATATYPE : ENT_PERIOD;
                        String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                                ? DATATYPE + ".id" : PERIOD + ".id";
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                        // A preset dimension with no stored members gets its row but no condition.
                        if (!dynamicObjectCollection.isEmpty()) {
                            VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                            versionCopyConditionDto.setDimId(dimension.getId());
                            // 默认视图为0，方便打开F8
                            versionCopyConditionDto.setViewId(0L);
                            versionCopyConditionDto.setDimNumber(dimNumber);
                            List<MemberCondition> conditions = new ArrayList<>(16);
                            List<String> names = new ArrayList<>(16);
                            for (DynamicObject object : dynamicObjectCollection) {
                                Member member = modelCacheHelper.getMember(
                                        dimNumber,
                                        null,
                                        object.getLong(idKey));
                                if (member == null) {
                                    continue;
                                }
                                // Each stored member becomes a condition with range ONLY and a
                                // "name + ONLY name" text entry; members missing from the model
                                // cache are skipped.
                                conditions.add(new MemberCondition(
                                        member.getId(),
                                        member.getNumber(),
                                        member.getName(),
                                        null,
                                        RangeEnum.ONLY.getIndStr()));
                                names.add(member.getName() + RangeEnum.ONLY.getName());
                            }
                            versionCopyConditionDto.setConditions(conditions);
                            versionCopyConditionDtos.add(versionCopyConditionDto);
                            // 分录默认值
                            if (CollectionUtils.isNotEmpty(names)) {
                                this.getModel().setValue(MEMBER, String.join(";", names), index);
                            }
                        }
                        index++;
                    }
                    // 缓存动态成员条件
                    cacheVersionCopyConditions(versionCopyConditionDtos);
                } else {
                    String json = dynamicObject.getString(DIMMEMBERJSON);
                    if (StringUtils.isNotEmpty(json)) {
                        List<VersionCopyConditionDto> versionCopyConditionDtos =
                                SerializationUtils.fromJsonStringToList(json, VersionCopyConditionDto.class);
                        if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                            // Rows are created per stored condition; a condition whose dimension
                            // is no longer in the cache is skipped without advancing the index, so
                            // the last pre-created row is left unfilled.
                            dataModel.batchCreateNewEntryRow(ENTRYENTITY, versionCopyConditionDtos.size());
                            for (VersionCopyConditionDto versionCopyConditionDto : versionCopyConditionDtos) {
                                Dimension dimension = modelCacheHelper
                                        .getDimension(versionCopyConditionDto.getDimNumber());
                                if (dimension == null) {
                                    continue;
                                }
                                this.getModel().setValue(DIM, dimension.getId(), index);
                                // Only preset dimension cells are locked; rows the user added stay
                                // editable.
                                getView().setEnable(!DEFAULT_DIM.contains(dimension.getNumber()), index, DIM);
                                List<MemberCondition> conditions = versionCopyConditionDto.getConditions();
                                // 获取成员信息
                                List<String> names = new ArrayList<>(16);
                                Long viewId = versionCopyConditionDto.getViewId();
                                for (MemberCondition condition : conditions) {
                                    // Members are looked up by number within the stored view;
                                    // those not found, or whose range RangeEnum does not know, are
                                    // left out of the text but stay in the cached condition.
                                    Member member = modelCacheHelper.getMember(
                                            dimension.getNumber(),
                                            viewId,
                                            condition.getNumber()
                                    );
                                    if (member == null) {
                                        continue;
                                    }
                                    RangeEnum rangeByNumber = RangeEnum.getRangeByVal(condition.getRange());
                                    if (rangeByNumber != null) {
                                        names.add(member.getName() + rangeByNumber.getName());
                                    }
                                }
                                // The stored view id is written to the row, so the member picker
                                // reopens in the same view.
                                this.getModel().setValue(DIMVIEW, viewId, index);
                                if (CollectionUtils.isNotEmpty(names)) {
                                    this.getModel().setValue(MEMBER, String.join(";", names), index);
                                }
                                index++;
                            }
                            // 缓存动态成员条件
                            cacheVersionCopyConditions(versionCopyConditionDtos);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "VersionCopySchemePlugin#fillEntryByScheme", ex);
        }
    }

    /**
     * 缓存条件值
     *
     * @param versionCopyConditionDtos 条件
     */
    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos) {
        // A null or empty list removes the key, so getVersionCopyConditionDtos then returns a new
        // empty list.
        if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            this.getPageCache().remove("versionCopyCondition");
            return;
        }
        this.getPageCache().put("versionCopyCondition", SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    /**
     * 从页面缓存中获取条件
     *
     * @return java.util.List<kd.epm.eb.common.versioncopy.VersionCopyConditionDto>
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos() {
        // Deserializes on every call, so each caller gets its own objects; changes only last
        // through cacheVersionCopyConditions. An empty cache yields a new mutable list callers may
        // add to.
        String versionCopyCondition = this.getPageCache().get("versionCopyCondition");
        if (StringUtils.isNotEmpty(versionCopyCondition)) {
            return SerializationUtils.fromJsonStringToList(versionCopyCondition, VersionCopyConditionDto.class);
        }
        return new ArrayList<>(16);
    }

    /**
     * 填充文本框的值
     *
     * @param dynamicObject 方案
     * @param entName       分录
     * @param textKey       主表控件
     * @param property      赋值key
     * @param namePros      名称属性
     * @param idPros        ID属性
     */
    private void setTextValue(DynamicObject dynamicObject, String entName, String textKey, String property
            , String namePros, String idPros) {
        // Copies a stored trail entry into the form, recreating one row per stored row. Ids are
        // set only for rows with a name, and the text field gets the comma-joined names. A record
        // with no rows leaves the form entry and text unchanged.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entName);
        if (!dynamicObjectCollection.isEmpty()) {
            List<String> name = new ArrayList<>(16);
            this.getModel().deleteEntryData(entName);
            if (dynamicObjectCollection.size() == 0) {
                this.getModel().setValue(textKey, null);
                return;
            }
            int rowIndex = 0;
            int[] index = this.getModel().batchCreateNewEntryRow(entName, dynamicObjectCollection.size());
            this.getModel().beginInit();
            for (DynamicObject dynamicObject1 : dynamicObjectCollection) {
                if (StringUtils.isNotEmpty(dynamicObject1.getString(namePros))) {
                    name.add(dynamicObject1.getString(namePros));
                    this.getModel().setValue(property, dynamicObject1.getLong(idPros), index[rowIndex]);
                }
                rowIndex++;
            }
            this.getModel().endInit();
            if (CollectionUtils.isNotEmpty(name)) {
                this.getModel().setValue(textKey, String.join(",", name));
            }
        }
    }

    /**
     * 设置控件只读
     *
     */
    private void setViewEnable(String propertyName) {
        this.getView().setEnable(false, propertyName);
    }

    /**
     * 检查方案的生效日期和失效日期的规则
     *
     * @param fid 方案ID
     * @return boolean
     */
    private boolean checkDateRule(Object fid) {
        // Only the order is checked: when both dates are set, the effective date must not be after
        // the expiration date, and a missing date passes.
        Date expriationDate = (Date) this.getModel().getValue(EXPRIATION_DATE);
        Date effectiveDate = (Date) this.getModel().getValue(EFFECTIVE_DATE);
        if (effectiveDate != null && expriationDate != null
                && effectiveDate.compareTo(expriationDate) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("失效日期需大于等于生效日期。", "VersionCopySchemePlugin_11", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 检查方案的源版本和目标版本
     *
     * @return boolean
     */
    private boolean checkVersionDiff() {
        // Compares the ids of the source and target versions; getLong is called on both, so both
        // must be set.
        DynamicObject srcVersion = (DynamicObject) this.getModel().getValue(SRC_VERSION);
        DynamicObject tarVersion = (DynamicObject) this.getModel().getValue(TAR_VERSION);
        return srcVersion.getLong("id") != tarVersion.getLong("id");
    }

    /**
     * 检查界面的源线索和目标线索的规则
     *
     * @return boolean
     */
    private boolean checkTrialRule() {
        // The trails must match in four ways: entry row counts, comma-separated names in the text
        // fields, distinct ids, and distinct ids after removing 0 (rows without a member).
        // Example: source A,B against target C,C has two rows and two names on each side, but two
        // distinct source ids against one target id, so it fails.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_TAR_TRIAL);
        DynamicObjectCollection entryEntity1 = this.getModel().getEntryEntity(ENT_SRC_TRIAL);
        // 分录的大小不同
        if (entryEntity.size() != entryEntity1.size()) {
            return false;
        }
        // 控件的大小不同
        String src_trial_name = (String) this.getModel().getValue(SRC_TRIAL_NAME);
        String tar_trial_name = (String) this.getModel().getValue(TAR_TRIAL_NAME);
        if (src_trial_name.split(",").length != tar_trial_name.split(",").length) {
            return false;
        }
        // 遍历分录，比较去重后的大小
        Set<Long> tarTrialIds = entryEntity.stream()
                .map(x -> x.getLong(TAR_TRIAL + ".id")).collect(Collectors.toSet());
        Set<Long> srcTrialIds = entryEntity1.stream()
                .map(x -> x.getLong(SRC_TRIAL + ".id")).collect(Collectors.toSet());
        if (tarTrialIds.size() != srcTrialIds.size()) {
            return false;
        }
        // 移除0
        tarTrialIds.remove(0L);
        srcTrialIds.remove(0L);
        if (tarTrialIds.size() != srcTrialIds.size()) {
            return false;
        }
        return true;
    }

    /**
     * 决定控制F7控件的业务模型
     */
    public String getBizCtrlRangeKey() {
        // Returns the business model field key as the control range key.
        return "businessmodel";
    }
}
