/*
 * Form plugin for the overall budget adjustment bill. It fills default header members, narrows
 * every member picker to what the selected adjustment rule allows, fills budget, final, balance
 * and limit amounts for each period column, and imports adjustment rows from a file. Handlers
 * share state through page-cache entries: completedRowDimsCache maps entry rows to a combination
 * key built by getDimMemsForRow; customDimsInfoCache and customdimjson hold the custom-dimension
 * layout; isShowBudgetBalance, isShowLimitBalance and isExistControlDim choose how balances are
 * filled. The entry entity holds one row per member combination with numbered per-period columns,
 * while the detail entity holds one row per combination and period, so most amount methods have a
 * branch for each. When the message box for a rule or business-model change closes,
 * confirmCallBack either clears and rebuilds the bill or restores the old value from the page
 * cache.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 全面预算预算调整单
 */
public class OverallBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {
    
    /**
     * Sets the row keys and the per-period column groups that the base edit plugin works from
     * before the form loads.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Entry keys come from the shared validator with false passed in. checkRowsCompleted and
        // cacheCustomDimJson prefix each key with adj to reach the entry fields, so this set
        // decides which columns count toward row completeness and which are treated as custom
        // dimensions.
        entryEntityKeys = AbstractAdjustValidator.getEntityKeys(false);
        // These names match the per-period entry fields written further down, such as
        // adjbudgetdata1, adjlimitbalanceshow1 and adjbeyond1, without the adj prefix and the
        // column number. budgetperiod is the key that identifies the period column of each group.
        periodGroupKeys = new String[]{"budgetperiod", "limitbalanceshow", "limitbalance", "budgetdata",
                "adjustdata", "finaldata", "adjexplain", "beyond"};
        periodKey = "budgetperiod";
    }

    @Override
    public void setF7Visible() {
        //隐藏年度、多期间；显示业务模型、预算期间
        getView().setVisible(false, "year", "multperiod");
        // Business model and the multi-select budget period field replace year and multperiod on
        // this bill. bizmodel is then hidden again when AdjustUtil reports the model as a BG
        // model, and because that call runs later, it decides the final visibility.
        getView().setVisible(true, "bizmodel", "budgetperiods");
        Long id = getModelId();
        boolean isBG = AdjustUtil.isBGModel(id);
        if (isBG) {
            getView().setVisible(false, "bizmodel"); // 预算管理 不显示业务模型
        }
    }

    @Override
    public boolean needResponseTheChanged() {
        return super.needResponseTheChanged();
    }

    @Override
    public void setDefDataTypeMember(Long modelId) {
        try {
            // Without a model nothing is set, so the datatype field keeps whatever value it had.
            if (IDUtils.isNull(modelId)) {
                return;
            }
            // Resolves the DataType member numbered Budget from the model cache. If it is absent,
            // the isLeaf call below fails, and the catch at the end turns that into a business
            // error.
            Dimension dataTypes = ModelCacheContext.getOrCreate(modelId).getModelobj()
                    .getDimension(SysDimensionEnum.DataType.getNumber());
            Member budget = dataTypes.getMember(0L, "Budget");
            //数据类型-为默认数据视图下权限指定的第一个-预算类-下的因子
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.DataType.getNumber(),
                    getModelId(), getBizModelId(), 0L, DimMembPermType.WRITE, true);
            // A null write-permission set counts as no restriction, so the member is applied. A
            // non-null set that lacks the member empties datatype instead of trying another one.
            // When Budget is a leaf it is the default itself; otherwise its first direct leaf
            // child by sequence is used.
            if (budget.isLeaf()) {
                if (writePermMembIds != null && !writePermMembIds.contains(budget.getId())) {
                    getModel().setValue("datatype", null);
                } else {
                    getModel().setValue("datatype", budget.getId());
                }
            } else {
                // The cached leaf list is copied into a new ArrayList before filtering and
                // sorting. Only leaves whose parent id equals Budget's id remain, and sorting by
                // seq puts the lowest sequence first: children with seq 3 and 1 make the seq-1
                // member the candidate.
                List<Member> leafMembers = new ArrayList<>(dataTypes.getLeafMembers());
                //过滤非预算的因子
                long budgetId = budget.getId();
                leafMembers.removeIf(p -> budgetId != p.getParentId());
                leafMembers.sort(Comparator.comparingInt(BaseCache::getSeq));
                // With no leaf directly under Budget, datatype is cleared. Permission is checked
                // only for the first child, so a later child the user may write is not tried when
                // the first is denied.
                if (leafMembers.size() > 0) {
                    if (writePermMembIds != null && !writePermMembIds.contains(leafMembers.get(0).getId())) {
                        getModel().setValue("datatype", null);
                    } else {
                        getModel().setValue("datatype", leafMembers.get(0).getId());
                    }
                } else {
                    getModel().setValue("datatype", null);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing Budget member, is rethrown as a business exception
            // with the caught exception's cause passed in as the message argument.
            throw new KDBizException(ResManager.loadResFormat("获取默认的数据类型成员“预算数”失败%1。",
                    "OverallBudgetAdjustPlugin_new_01", "epm-eb-formplugin", e.getCause()));
        }
    }
    
    @Override
    public void setDefChangeTypeMember(Long modelId) {
        // Without a model nothing is set. Otherwise the change-type member numbered CurrentPeriod
        // of this model is required: its absence throws, while a member the user cannot write only
        // leaves changetype empty.
        if (IDUtils.isNull(modelId)) {
            return;
        }
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", "CurrentPeriod");
        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", qb.toArray());
        if (memberObj != null) {//获取变动类型成员“本期”
            //变动类型成员-为默认数据视图下的，权限指定的第一个-本期
            Long dimViewId = AdjustHelper.getDimDefaultViewId(getModelId(), getBizModelId(),
                    SysDimensionEnum.ChangeType.getNumber());
            // Write permission is read against the ChangeType default view of the current business
            // model. As in setDefDataTypeMember, a null set means unrestricted.
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(SysDimensionEnum.ChangeType.getNumber(),
                    getModelId(), getBizModelId(), dimViewId, DimMembPermType.WRITE, true);
            if (writePermMembIds != null && !writePermMembIds.contains(memberObj.get("id"))) {
                getModel().setValue("changetype", null);
            } else {
                getModel().setValue("changetype", memberObj.get("id"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("获取默认的变动类型成员“本期”失败。",
                    "BaseEbAdjustBillEditPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Builds two dates for each selected budget period, effective date then expiry date, so n
     * periods give a list of 2n dates in selection order. Periods not found in this model's period
     * tree are skipped and leave no gap.
     */
    @Override
    public List<Date> getPeriodDateList() {
        List<Date> periodDateList = new ArrayList<>(16);
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        for (DynamicObject period : periods) {
            Long baseDataId = period.getLong("fbasedataid.id");
            String periodNumber = period.getString("fbasedataid.number");
            // Characters 2 to 5 of the period number serve as the year for both dates, so the
            // number must be at least six characters long. Month and day come from the period
            // member's eff and exp fields.
            String year = periodNumber.substring(2, 6);
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_bperiodmembertree",
                    "effmonth,effday,expmonth,expday",
                    new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("id", "=", baseDataId)});
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            try {
                // A new formatter is created for each period, so no SimpleDateFormat instance is
                // shared. The formatter is lenient by default, so a day past the month's end rolls
                // into the next month; only text that cannot be parsed reaches the catch, which
                // rethrows its message as a business error.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date effDate = dateFormat.parse(year + "/" + effMonth + "/" + effDay);
                periodDateList.add(effDate);
                Date expDate = dateFormat.parse(year + "/" + expMonth + "/" + expDay);
                periodDateList.add(expDate);
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return periodDateList;
    }
    
    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        return AdjustHelper.buildCustomDimInfo(getModelId(), getBizModelId());
    }
    
    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        // The adjustment project form opens with the business model id and an isBgm flag of true
        // as custom parameters.
        formShowParameter.setFormId("bgm_adjustproject");
        formShowParameter.setCustomParam("bizmodelId", getBizModelId());
        formShowParameter.setCustomParam("isBgm", true);
    }

    /**
     * <p>根据传入的按钮key制定不同的校验规则</p>
     * @param itemClickBar 按钮key
     * @return 校验结果
     */
    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();
        // Form type 1 goes to CheckAdjustment and form type 2 to CheckAdjust. Each receives the
        // plugin's form type and the one AdjustUtil reads from the data model. Any other form type
        // fails the check with false.
        if (getFormType().equals("1")) {
            return CheckAdjustment.bgmIsAdjustment(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType(),
                    AdjustUtil.getFormType(dataModel));
        } else if (getFormType().equals("2")) {
            return CheckAdjust.bgmIsAdjust(dataModel, customDimsInfoCache, getView(), itemClickBar, getFormType(),
                    AdjustUtil.getFormType(dataModel));
        } else {
            return false;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        super.beforeF7Select(arg0);
        int row = arg0.getRow();
        Long modelId = getModelId();
        String propName = arg0.getProperty().getName();
        ListShowParameter showP = (ListShowParameter) arg0.getFormShowParameter();
        // qs and datasetList gather rule-based limits first; then each field branch adds its own
        // filters and opens the member picker. The bizmodel, adjustrule and model branches
        // reassign qs to the list parameter's own filter list, so anything gathered before is not
        // used for them.
        List<QFilter> qs = new ArrayList<>(16);
        List<Long> datasetList = new ArrayList<>(16);
        //选择业务模型、调整规则时不按规则限定
        if (!"bizmodel".equalsIgnoreCase(propName) && !"adjustrule".equalsIgnoreCase(propName)) {
            // Rule limits apply to every field except bizmodel and adjustrule, and only once a
            // rule is chosen. setAdjustRuleFilter may also fill datasetList, which the account
            // branch reads.
            Long ruleId = getAdjustRuleId();
            if (IDUtils.isNotNull(ruleId)) {
                setAdjustRuleFilter(qs, propName, ruleId, row, datasetList);
            }
        }
        if ("bizmodel".equals(propName)) {
            // Adds to the list's own filter list in place, so only business models of the current
            // model are listed.
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(new QFilter("model", "=", modelId));
        } else if ("datatype".equals(propName)) {
            //预算类型必须是预算
            qs.add(new QFilter("longnumber", "like", "DataType!Budget%"));
            // The datatype picker is single-select, leaf-only and limited to writable members
            // whose long number starts with DataType!Budget, plus any rule number filter.
            // getCurrMembers passes the row's current members as the combination permission map.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.DataType.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setOnlySelLeaf(true);
            f7Param.setBusModelId(getBizModelId());
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(arg0, f7Param);
        } else if ("adjustrule".equals(propName)) {
            // A rule can be picked only after a business model is chosen; getBizModelId returning
            // 0 raises the prompt to choose one.
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(new QFilter("model", "=", getModelId()));
            qs.add(new QFilter("bizmodel", "=", getBizModelId()));
            // Only enabled rules (rulestate 1) of this model and business model are listed.
            // billtype must be 0 or the current form type, and either assigntype is 0 or the
            // userid field contains the current user id as text.
            qs.add(new QFilter("rulestate", "=", "1"));
            qs.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", getFormType())));//条件追加单据类型
            qs.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
        } else if ("adjentity".equals(propName)) {//选择组织
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Excludes the member numbered RatePreset. The organization picker is multi-select and
            // leaf-only, and it stays on the business model's default organization view. Its close
            // callback is keyed by the field name.
            qs.add(new QFilter("number", "!=", "RatePreset"));
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setViewId(AdjustHelper.getDefaultOrgViewId(modelId, getBizModelId()));
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(arg0, f7Param, new CloseCallBack(this, propName));
        } else if ("adjaccount".equals(propName)) {//选择科目
            showP.setCustomParam("account", "adjaccount");
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            // Accounts are limited to the datasets named by the rule rows. When none were
            // collected (no rule, no rule rows, or a rule row without a dataset), every dataset of
            // the business model is allowed.
            if (!datasetList.isEmpty()) {
                f7Param.setDatasetIds(datasetList);
            } else {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(f7Param.getBusModelId()));
            }
            f7Param.setOnlySelLeaf(true);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.addCustomFilter(qs);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(arg0, f7Param, new CloseCallBack(this, propName));
        } else if ("adjmetric".equals(propName)) {
            if (getBizModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。",
                        "OverallBudgetAdjustPlugin_2", "epm-eb-formplugin", new Object[0]));
            }
            // Only metric members whose data type is currency, non-monetary or rate can be chosen,
            // on top of any rule number filter.
            Set<String> metricMemNums = new HashSet<>(3);
            metricMemNums.add(MetricDataTypeEnum.CURRENCY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.NONMONETARY.getIndex());
            metricMemNums.add(MetricDataTypeEnum.RATE.getIndex());
            qs.add(new QFilter("datatype", "in", metricMemNums));
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, SysDimensionEnum.Metric.getNumber()),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(arg0, f7Param, new CloseCallBack(this, propName));
        } else if (propName.contains("customdim")) {
            //自定义维度
            String dimNumber = getCurrentDimNumber(propName);
            // Custom dimension pickers are multi-select and leaf-only, and they open on the
            // dimension's default view for the business model. View switching is off, so the
            // picker stays on that view.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            //获取默认数据视图
            f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId, getBizModelId(), dimNumber));
            f7Param.setSwitchViewBySelMem(false);
            f7Param.setOnlySelLeaf(true);
            f7Param.addCustomFilter(qs);
            f7Param.setPermType(DimMembPermType.WRITE);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(dimNumber));
            NewF7Utils.openF7(arg0, f7Param, new CloseCallBack(this, propName));
        } else if (!"model".equals(propName)) {
            // Fields not handled above, including budgetperiods and changetype, get a
            // single-select, leaf-only picker with any filter getDimQFilter returns plus the rule
            // filters.
            QFilter _filter = getDimQFilter(propName);
            if (_filter != null) {
                qs.add(_filter);
            }
            String dimNumber = getCurrentDimNumber(propName);
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber),
                    ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBizModelId());
            // budgetperiods is switched to multi-select. changetype is pinned to its default view,
            // as the custom dimensions are.
            if ("budgetperiods".equals(propName)) {
                f7Param.setMultiSelect(true);
            }
            if ("changetype".equals(propName)) {
                //获取默认数据视图
                f7Param.setViewId(AdjustHelper.getDimDefaultViewId(modelId, getBizModelId(), dimNumber));
                f7Param.setSwitchViewBySelMem(false);
            }
            f7Param.addCustomFilter(qs);
            f7Param.setOnlySelLeaf(true);
            f7Param.setCanSelectRoot(false);
            f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));
            NewF7Utils.openF7(arg0, f7Param);
        } else {
            // The model field lists only models belonging to the current app.
            qs = showP.getListFilterParameter().getQFilters();
            qs.add(ModelUtil.getModelQfilterByApp(this.getView()));
        }
    }

    /**
     * 根据所选数据逐条新增分录行
     *
     * @param entryWin 所选数据
     * @param count    自定义维度数量
     */
    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {
        // Turns off change responses through the base class flag before filling rows.
        setResponseTheChanged(false);
        Map<Integer, String> rowDimMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryWin) {
            // Each source row becomes a new entryentity row. Values go straight onto the row
            // entity rather than through setValue, and the custom dimensions adjcustomdim1 to
            // adjcustomdimN are copied, where N is count.
            int row = getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            rowEntity.set("adjmetric", dynamicObject.get("adjmetric"));
            //赋值自定义维度
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
            // Rows still missing entity, account or metric get an empty key and are left out of
            // the combination cache.
            String rowDims = getDimMemsForRow(dynamicObject);
            if (StringUtils.isNotEmpty(rowDims)) {
                rowDimMap.put(row, rowDims);
            }
        }
        // The map replaces the whole completedRowDimsCache value instead of merging into it, so
        // only the rows added here are keyed afterwards. getSameDimRowNums reads this cache.
        if (!rowDimMap.isEmpty()) {
            //缓存各行聚合维度
            getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
        }
    }
    
    /**
     * 填充完成行的预算数、调整数、最终数
     *
     * @param periodNums       预算期间
     * @param completedRowNums 完成行
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {
        //调整单已完成行，构建所有调整期间列的预算数信息
        Set<Integer> periodColumns = new HashSet<>(periodNums.size());
        // Column indexes here are 0-based, one for each selected period, so every period column of
        // the completed rows goes into the adjustment bill.
        for (int i = 0; i < periodNums.size(); i++) {
            periodColumns.add(i);
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // The OVERALL service turns the bill into a map from a dimension key to a list of (entry
        // row index, budget amount) pairs.
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(getModel(), completedRowNums, periodColumns);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        //根据调整单获取完成行对应的预算数
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        //根据每行的预算数，填充模型对应期间列的预算数
        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowBudgetData.entrySet()) {
            String key = entry.getKey();
            //根据预算期间把不同的行设置到对应的期间列
            String periodNum = key.substring(0, key.indexOf("!!")).split("@")[1];
            // The part of the key before the first !! is read as dimension@member, and its member
            // number is the period. Its position in periodNums plus one gives the column suffix:
            // the second selected period writes adjbudgetdata2.
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                //设置预算数
                getModel().setValue("adjbudgetdata" + periodIndex, rowValue.getValue(), rowValue.getKey());
                // Final amount = adjustment + budget, with an empty adjustment cell read as zero.
                // Budget 100 with adjustment -30 gives adjfinaldata 70.
                Object value = getModel().getValue("adjadjustdata" + periodIndex, rowValue.getKey());
                BigDecimal adjustData = BigDecimal.ZERO;
                if (value != null) {
                    adjustData = (BigDecimal) value;
                }
                //设置最终数
                getModel().setValue("adjfinaldata" + periodIndex, adjustData.add(rowValue.getValue()), rowValue.getKey());
            }
        }
        //设置余额和可控额
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        // The show flags are stored as strings in the page cache. A missing entry parses as false,
        // so with neither flag set no balance work runs.
        boolean isShowLimitBalance = Boolean.parseBoolean(getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            // With control dimensions, balances come from the control engine through
            // queryBudgetBalance. Without them, the else branch computes the balance from actual
            // amounts.
            boolean isExistControlDim = Boolean.parseBoolean(getPageCache().get("isExistControlDim"));
            if (isExistControlDim) {
                LimitBalance limitCalc = new LimitBalance();
                // Compare entries are built from the entry rows (true): one for each row and
                // filled period column, each with a submit value of zero.
                List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);
                log.info("queryBudgetBalance start");
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList, getFormType());
                log.info("queryBudgetBalance end");
                // Each balance is compared with every remaining compare entry that has the same
                // dimension members. Matched entries are removed, so each row and period is filled
                // once. There is no break, so one balance can fill several rows that share its
                // members.
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                        Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                        while (iterator.hasNext()) {
                            CompareDataPojo compareDataPojo = iterator.next();
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                String periodNum = compareDataPojo.getPreiod();
                                int periodIndex = periodNums.indexOf(periodNum) + 1;
                                //预算余额
                                BigDecimal balance = budgetBalance.getBalance();
                                //可控额
                                BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                                //可控额截低后
                                BigDecimal limitbalanceshow = limitCalc.calc(budgetBalance, getModel().getValue("adjbudgetdata" + periodIndex, compareDataPojo.getRow()));
                                // A missing balance, limit or capped limit is shown as zero. The
                                // capped limit is computed from the balance and the budget amount
                                // already written in this cell.
                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                if (limitbalance == null) {
                                    limitbalance = BigDecimal.ZERO;
                                }
                                if (limitbalanceshow == null) {
                                    limitbalanceshow = BigDecimal.ZERO;
                                }
                                if (isShowBudgetBalance) {
                                    getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                                }
                                // When limits are shown, beyond comes from the control setting and
                                // is true when no setting is attached. When they are hidden, the
                                // limit cells are cleared and beyond is set to true.
                                if (isShowLimitBalance) {
                                    boolean beyond = budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond();
                                    getModel().setValue("adjlimitbalance" + periodIndex, limitbalance, compareDataPojo.getRow());
                                    getModel().setValue("adjlimitbalanceshow" + periodIndex, limitbalanceshow, compareDataPojo.getRow());
                                    getModel().setValue("adjbeyond" + periodIndex, Boolean.valueOf(beyond), compareDataPojo.getRow());
                                } else {
                                    getModel().setValue("adjlimitbalance" + periodIndex, null, compareDataPojo.getRow());
                                    getModel().setValue("adjlimitbalanceshow" + periodIndex, null, compareDataPojo.getRow());
                                    getModel().setValue("adjbeyond" + periodIndex, Boolean.valueOf(true), compareDataPojo.getRow());
                                }
                                iterator.remove();
                            }
                        }
                    }
                }
            } else {
                // 没有控制维度的，去获取实际数
                adjustBill.setActual(true);
                // The same bill is queried again with the actual flag set. The result uses the
                // same key format, so the period column is found exactly as for the budget data
                // above.
                Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                //根据每行的实际数，填充对应期间列的预算余额
                for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowActualData.entrySet()) {
                    String key = entry.getKey();
                    //根据预算期间把不同的行设置到对应的期间列
                    String periodNum = key.substring(0, key.indexOf("!!")).split("@")[1];
                    int periodIndex = periodNums.indexOf(periodNum) + 1;
                    for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                        // Balance = budget - actual, with an empty budget cell read as zero.
                        // Budget 100 with actual 30 gives 70, while budget 100 with actual 100
                        // gives zero, which is written as an empty cell.
                        Object value = getModel().getValue("adjbudgetdata" + periodIndex, rowValue.getKey());
                        BigDecimal budgetData = BigDecimal.ZERO;
                        if (value != null) {
                            budgetData = (BigDecimal) value;
                        }
                        // 预算余额 = 预算数 - 实际数
                        BigDecimal budgetBalance = budgetData.subtract(rowValue.getValue());
                        //设置预算余额
                        getModel().setValue("adjbudgetbalance" + periodIndex, budgetBalance.compareTo(BigDecimal.ZERO) == 0 ? null : budgetBalance, rowValue.getKey());
                        // 可控额字段就是简单取最小值
                        getModel().setValue("adjlimitbalanceshow" + periodIndex, LimitBalance.getMinValue(budgetBalance, budgetData), rowValue.getKey());
                    }
                }
            }
        }
    }
    
    @Override
    public void updateDataAfterOpen() {
        // Runs only once the header is complete, and returns early for passed or discarded bills,
        // so their stored amounts are not recalculated.
        if (!billHeadOver()) {
            return;
        }
        IDataModel dataModel = getModel();
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }
        //检查已完成调整项数据
        checkRowsCompleted("adjdetailentity");
        // Completeness is checked on the detail entity, where each row carries a single period.
        // With no completed rows, nothing is refreshed.
        Set<Integer> completedRowNums = getCompletedRowNum();
        if (CollectionUtils.isEmpty(completedRowNums)) {
            return;
        }
        // Unlike changeBudgetDataForRow, the bill is built here without a column set. Results are
        // written by row index directly onto the detail row objects rather than through setValue.
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRowNums);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.OVERALL);
        //根据调整单获取完成行对应的预算数
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        //根据每行的预算数，填充明细行的预算数和最终数
        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                //设置最终数
                DynamicObject entityObj = (DynamicObject) entityRows.get(rowValue.getKey());
                // finaldata = stored adjustdata + fetched budget, so adjustdata must already hold
                // a value on every returned row. adjustdata 50 with budget 200 gives budgetdata
                // 200 and finaldata 250.
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                entityObj.set("finaldata", adjustData.add(rowValue.getValue()));
                entityObj.set("budgetdata", rowValue.getValue());
            }
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        //设置余额和可控额
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        boolean isShowLimitBalance = Boolean.parseBoolean(getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            boolean isExistControlDim = Boolean.parseBoolean(getPageCache().get("isExistControlDim"));
            if (isExistControlDim) {
                // Completed rows are read again for the balance step. An empty set ends the method
                // here, after the budget and final amounts have been written.
                Set<Integer> completedRowNum = getCompletedRowNum();
                if (CollectionUtils.isEmpty(completedRowNum)) {
                    return;
                }
                // Compare entries come from the detail rows (false). They carry each row's submit
                // value, merged by getCompareDataList across rows with the same member
                // combination.
                List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);
                LimitBalance limitCalc = new LimitBalance();
                log.info("updateDataAfterOpen queryBudgetBalance start");
                Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false, compareDataPojoList, getFormType());
                log.info("updateDataAfterOpen queryBudgetBalance end");
                for (IBudgetBalance budgetBalance : budgetBalances) {
                    if (CollectionUtils.isNotEmpty(compareDataPojoList)) {
                        Iterator<CompareDataPojo> iterator = compareDataPojoList.iterator();
                        while (iterator.hasNext()) {
                            CompareDataPojo compareDataPojo = iterator.next();
                            // Here the inner loop breaks after the first match, so each balance
                            // fills at most one detail row. The matched entry is also removed from
                            // later searches.
                            if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                                DynamicObject entityObj = (DynamicObject) entityRows.get(compareDataPojo.getRow());
                                //预算余额
                                BigDecimal balance = budgetBalance.getBalance();
                                //可控额
                                BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                                //可控额截低后
                                BigDecimal limitbalanceshow =
                                        limitCalc.calc(budgetBalance, entityObj.get("budgetdata"));
                                if (balance == null) {
                                    balance = BigDecimal.ZERO;
                                }
                                if (limitbalance == null) {
                                    limitbalance = BigDecimal.ZERO;
                                }
                                if (limitbalanceshow == null) {
                                    limitbalanceshow = BigDecimal.ZERO;
                                }
                                if (isShowBudgetBalance) {
                                    entityObj.set("budgetbalance", balance);
                                }
                                if (isShowLimitBalance) {
                                    boolean beyond = budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond();
                                    entityObj.set("limitbalance", limitbalance);
                                    entityObj.set("limitbalanceshow",
                                            limitbalanceshow);
                                    entityObj.set("beyond", Boolean.valueOf(beyond));
                                } else {
                                    entityObj.set("limitbalance", (Object) null);
                                    entityObj.set("limitbalanceshow",
                                            (Object) null);
                                    entityObj.set("beyond", Boolean.valueOf(true));
                                }
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
            } else {
                // 没有控制维度的，去获取实际数
                adjustBill.setActual(true);
                // Without control dimensions, budgetbalance = budgetdata - actual on each returned
                // detail row, using the budgetdata set just above. Unlike in the entry grid, a
                // zero balance is stored as zero rather than cleared.
                Map<String, List<Pair<Integer, BigDecimal>>> rowActualData = adjustBillService.getRowBudgetData(adjustBill);
                //根据每行的实际数，填充明细行的预算余额
                for (List<Pair<Integer, BigDecimal>> rowValueList : rowActualData.values()) {
                    for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                        //设置预算余额
                        DynamicObject entityObj = (DynamicObject) entityRows.get(rowValue.getKey());
                        BigDecimal budgetData = entityObj.getBigDecimal("budgetdata");
                        entityObj.set("budgetbalance", budgetData.subtract(rowValue.getValue()));
                        // 可控额字段就是简单取最小值
                        entityObj.set("limitbalanceshow",
                                LimitBalance.getMinValue(budgetData.subtract(rowValue.getValue()), budgetData));
                    }
                }
            }
        }
    }

    @Override
    public void buildCustomDimInfo(int index) {
        IFormView formView = getView();
        // All fifty custom dimension columns are hidden first. Only the dimensions in the cached
        // custom dimension info are shown again, with their names as column headers, so columns
        // from a previous business model do not stay visible.
        formView.setVisible(false, "adjcustomdim1", "adjcustomdim2", "adjcustomdim3",
                "adjcustomdim4", "adjcustomdim5", "adjcustomdim6", "adjcustomdim7",
                "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11",
                "adjcustomdim12", "adjcustomdim13", "adjcustomdim14", "adjcustomdim15",
                "adjcustomdim16", "adjcustomdim17", "adjcustomdim18", "adjcustomdim19",
                "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23",
                "adjcustomdim24", "adjcustomdim25", "adjcustomdim26", "adjcustomdim27",
                "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31",
                "adjcustomdim32", "adjcustomdim33", "adjcustomdim34", "adjcustomdim35",
                "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39",
                "adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43",
                "adjcustomdim44", "adjcustomdim45", "adjcustomdim46", "adjcustomdim47",
                "adjcustomdim48", "adjcustomdim49", "adjcustomdim50");
        //查询自定义维度
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        //缓存自定义维度
        getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
        // The info is serialized into customDimsInfoCache even when it is empty. Enabling cells
        // row by row happens only when there is at least one custom dimension.
        if (!customDimInfo.isEmpty()) {
            IDataModel dataModel = getModel();
            int rowCounts = getModel().getEntryRowCount("entryentity");
            EntryGrid grid = (EntryGrid) getControl("entryentity");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            //设置依据科目带出的自定义维度控件是否可填
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                // A custom cell is editable on a row only when its dimension id is among the
                // non-preset dimensions of the dataset of that row's account. Otherwise the cell
                // is disabled and its value cleared. Rows without an account, or whose account is
                // not in the cache, are left as they are.
                String controlKey = (String) info.getValueByPropName("controlkey");
                String id = (String) info.getValueByPropName("id");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, controlKey);
                // An index of -1 means every entry row; any other value is the single row to
                // update.
                if (index == -1) {//全行
                    for (int i = 0; i < rowCounts; i++) {
                        DynamicObject rowObj = (DynamicObject) entryEntity.get(i);
                        Long adjAccountId = rowObj.getLong("adjaccount.id");
                        if (IDUtils.isNull(adjAccountId)) {
                            continue;
                        }
                        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                                0L, adjAccountId);
                        if (accountMember != null) {
                            Long datasetId = accountMember.getDatasetId();
                            List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                            List<String> ids = new ArrayList<>();
                            for (Dimension dimension : dimensions) {
                                if (!(dimension.isPreset())) {
                                    ids.add(String.valueOf(dimension.getId()));
                                }
                            }
                            if (!ids.contains(id)) {
                                formView.setEnable(Boolean.valueOf(false), i, new String[]{controlKey});
                                dataModel.setValue(controlKey, null, i);
                            } else {
                                formView.setEnable(Boolean.valueOf(true), i, new String[]{controlKey});
                            }
                        }
                    }
                } else {//当前行，index指定行
                    // For a single row, continue moves on to the next custom dimension, so a row
                    // without a usable account is skipped for each column in turn.
                    DynamicObject rowObj = (DynamicObject) entryEntity.get(index);
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    if (IDUtils.isNull(adjAccountId)) {
                        continue;
                    }
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                            0L, adjAccountId);
                    if (accountMember == null) {
                        continue;
                    }
                    Long datasetId = accountMember.getDatasetId();
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    for (Dimension dimension : dimensions) {
                        if (!(dimension.isPreset())) {
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if (!ids.contains(id)) {
                        formView.setEnable(Boolean.valueOf(false), index, new String[]{controlKey});
                        dataModel.setValue(controlKey, null, index);
                    } else {
                        formView.setEnable(Boolean.valueOf(true), index, new String[]{controlKey});
                    }
                }
            }
        }
    }
    
    @Override
    public void checkRowsCompleted(String entryEntity) {
        // One method serves both entities. For adjdetailentity the field keys drop the adj prefix
        // and the account path is account.id, and no combination keys are cached for detail rows.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        boolean needReplace = StringUtils.equals("adjdetailentity", entryEntity);
        String accountIdKey = needReplace ? "account.id" : "adjaccount.id";
        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntity);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        //缓存一份已补充的行的聚合维度
        if (!rows.isEmpty()) {
            Map<Integer, String> rowDimMap = new HashMap<>(16);
            Set<Integer> rowNums = new HashSet<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                // A row with no account, with an account absent from the cache, or with any
                // required field empty is removed from completedRowDimsCache through
                // removeCompletedRow.
                Long accountId = ((DynamicObject) rows.get(i)).getLong(accountIdKey);
                if (IDUtils.isNull(accountId)) {
                    removeCompletedRow(i);
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                        0L, accountId);
                if (accountMember != null) {
                    Long datasetId = accountMember.getDatasetId();
                    // Custom dimension keys that are not in this row's dataset are skipped. A row
                    // is complete once every other key from entryEntityKeys, plus the custom
                    // dimensions of its dataset, has a value.
                    DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
                    List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                    boolean completed = true;
                    for (String key : entryEntityKeys) {
                        key = "adj" + key;
                        if (key.contains("customdim") && !customDimKeys.contains(key)) {
                            //校验自定义维度是否已补充时，如果当前行不存在该自定义维度，跳过
                            continue;
                        }
                        if (needReplace) {
                            // replace strips every occurrence of adj from the key, so adjaccount
                            // reads the account field on detail rows.
                            key = key.replace("adj", "");
                        }
                        if (((DynamicObject) rows.get(i)).get(key) == null) {
                            completed = false;
                            break;
                        }
                    }
                    if (completed) {
                        if (!needReplace) {
                            String rowDims = getDimMemsForRow((DynamicObject) rows.get(i));
                            if (StringUtils.isNotEmpty(rowDims)) {
                                rowDimMap.put(i, rowDims);
                            }
                        }
                        rowNums.add(i);
                    } else {
                        removeCompletedRow(i);
                    }
                } else {
                    removeCompletedRow(i);
                }
            }
            if (!rowDimMap.isEmpty()) {
                //缓存各行聚合维度
                getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
            }
            // Complete rows are passed to updateCompletedRowNum; toArray allocates a larger array
            // when the set holds more than one. When no row is complete, CompletedRowNum is set to
            // null in the page cache.
            if (!rowNums.isEmpty()) {
                updateCompletedRowNum(false, false, rowNums.toArray(new Integer[1]));
            } else {
                getPageCache().put("CompletedRowNum", null);
            }
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        // After base binding and filling the None members for newly added user-defined dimensions,
        // a saved bill gets its header locked with a tip when its rule is disabled or not
        // available to the current user.
        super.afterBindData(e);
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
        String billStatus = (String) getModel().getValue("billstatus");
        if (AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus)) {
            //如果规则不在规则下拉列表中，则置灰只可查看
            Long adjustRuleId = getAdjustRuleId();
            if (adjustRuleId == 0) {
                return;
            }
            // The rule is reloaded with the same user filter the rule picker uses: assigntype 0,
            // or a userid field containing the current user id. No result is treated as the user
            // not matching the rule.
            QFBuilder qb = new QFBuilder("id", "=", adjustRuleId);
            qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
            DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule",
                    "billno,rulestate", qb.toArray());
            if (adjustRule != null) {
                String ruleCode = adjustRule.getString("billno");
                boolean ruleState = adjustRule.getBoolean("rulestate");
                if (!ruleState) {
                    getView().setEnable(Boolean.valueOf(false), "bizmodel", "adjustrule", "budgetperiods", "version",
                            "datatype", "changetype", "currency", "adjustinfoap");
                    getView().showTipNotification(ResManager.loadResFormat("调整规则%1已禁用，仅可查看当前表单。",
                            "OverallBudgetAdjustPlugin_new_03", "epm-eb-formplugin", ruleCode));
                }
            } else {
                //当前用户与调整规则不匹配，则置灰
                getView().setEnable(Boolean.valueOf(false), "bizmodel", "adjustrule", "budgetperiods", "version",
                        "datatype", "changetype", "currency", "adjustinfoap");
                getView().showTipNotification(ResManager.loadKDString("当前用户与调整规则不匹配，仅可查看当前表单。",
                        "OverallBudgetAdjustPlugin_9", "epm-eb-formplugin", new Object[0]));
            }
            // Table import stays disabled on any saved bill that has a rule, whether or not the
            // rule checks passed.
            getView().setEnable(Boolean.valueOf(false), "projectimport");
        }
    }

    /**
     * 根据规则单据返回规则分录
     *
     * @return 规则分录
     */
    @Override
    public DynamicObjectCollection getAdjustRuleInfo() {
        // Loads the full rule by id on each call and returns its rule rows. Returns null when no
        // rule is chosen or the rule no longer loads.
        Object adjustrule = getModel().getValue("adjustrule");
        if (adjustrule == null) {
            return null;
        }
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(((DynamicObject) adjustrule).getLong("id"), "bgm_adjustrule");
        if (adjustRule == null) {
            return null;
        }
        return adjustRule.getDynamicObjectCollection("entryentity");
    }
    
    /**
     * 需要预设可填【非模型】，判断某单元格
     *
     * @param propName          当前某一维度
     * @param row               当前行索引
     * @param ruleDetailList    规则分录
     * @return 是否需要赋非模型成员
     */
    @Override
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection ruleDetailList) {
        // True means the cell may take the dimension's None member. That holds when there are no
        // rule rows, when the rule leaves this dimension open (null set), or when the allowed
        // numbers include the dimension number followed by None.
        if (ruleDetailList == null || ruleDetailList.size() == 0) {
            //无规则分录
            return true;
        }

        Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
        if (dimMemNums != null) {
            // If getCurrentDimNum returns X for this field, the check looks for a member numbered
            // XNone among the allowed numbers.
            return dimMemNums.contains(getCurrentDimNum(propName) + "None");
        }
        //规则未限定该维度成员
        return true;
    }

    /**
     * 弹窗确认回调方法
     *
     * @param messageBoxClosedEvent 弹窗关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // After the rule-change message box, Yes applies the chosen rule's header values and
        // clears the entry data. Any other answer puts the previous rule back.
        if ("adjustrule".equals(callBackId)) {
            if (MessageBoxResult.Yes == result) {
                //根据调整规则选择带出对应值到页面
                QFBuilder qb = new QFBuilder("id", "=", getModel().getValue("adjustrule") == null ? Long.parseLong("0") : ((DynamicObject) getModel().getValue("adjustrule")).getLong("id"));
                // An empty rule field queries id 0. When no rule loads, the header members and
                // periods are cleared, table import is enabled and the entry rows are deleted.
                DynamicObject adjustRule = BusinessDataServiceHelper.loadSingleFromCache("bgm_adjustrule",
                        "datatype,changetype,currency,budgetperiods", qb.toArray());
                if (adjustRule == null) {
                    getModel().setValue("datatype", null);
                    getModel().setValue("changetype", null);
                    getModel().setValue("currency", null);
                    getModel().setValue("budgetperiods", null);
                    getView().setEnable(Boolean.valueOf(true), new String[]{"projectimport"});
                    getModel().deleteEntryData("entryentity");
                    return;
                }
                // The rule's datatype is copied only when its member exists and is enabled.
                // changetype and currency are copied as they are, and periods are cleared so they
                // are chosen again under the new rule.
                IModelCacheHelper modelCache = getModelCache(getModelId());
                //如果规则预算类型禁用，则预算类型设置为空
                DynamicObject datatype = adjustRule.getDynamicObject("datatype");
                if (datatype != null) {
                    Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), 0L,
                            (Long) datatype.getLong("id"));
                    if (member != null && !member.isDisable()) {
                        getModel().setValue("datatype", datatype);
                    } else {
                        getModel().setValue("datatype", null);
                    }
                }
                getModel().setValue("changetype", adjustRule.get("changetype"));
                getModel().setValue("currency", adjustRule.get("currency"));
                getModel().setValue("budgetperiods", null);
                // Import stays off while a rule drives the bill. Both entry and detail rows are
                // deleted, so no rows built under the old rule remain.
                getView().setEnable(Boolean.valueOf(false), new String[]{"projectimport"});
                //清除分录数据
                getModel().deleteEntryData("entryentity");
                //清除明细分录数据
                getModel().deleteEntryData("adjdetailentity");
            }
            else {
                //取消时恢复原调整规则
                getModel().beginInit();
                // The earlier rule id is taken from oldRuleId in the page cache and set in init
                // mode, then updateView refreshes the field on the client. Without a cached id,
                // the field is emptied.
                String oldRuleId = getPageCache().get("oldRuleId");
                if (StringUtils.isNotEmpty(oldRuleId)) {
                    getModel().setValue("adjustrule", IDUtils.toLong(oldRuleId));
                }
                else {
                    getModel().setValue("adjustrule", null);
                }
                getModel().endInit();
                getView().updateView("adjustrule");
            }
        }
        else if ("bizModelChange".equals(callBackId)) {
            // Yes on a business-model change rebuilds the bill in order: entries and the
            // completed-row cache are cleared and the row-change flag is set; then the control
            // dimension cache, period groups and custom columns are refreshed; finally a default
            // rule is chosen, which may narrow the periods and call budgetPeriodChange.
            if (MessageBoxResult.Yes == result) {
                //清除分录数据
                getModel().deleteEntryData("entryentity");
                // 删除完成行缓存
                getPageCache().remove("CompletedRowNum");
                getPageCache().put("rowNumChangedCache", "true");
                // 更新控制维度缓存
                putControlDimCache();
                //重新调整期间分组
                adjustPeriodGroup(false);
                //自定义维度跟随业务模型字段变化而更新
                buildCustomDimInfo(-1);
                setAdjustRuleMember(getModelId());
            } else {
                // Any other answer restores oldBizModel from the page cache in init mode and
                // refreshes the field on the client.
                getModel().beginInit();
                Long oldBizModel = IDUtils.toLong(getPageCache().get("oldBizModel"));
                getModel().setValue("bizmodel", oldBizModel);
                getModel().endInit();
                getView().updateView("bizmodel");
            }
        }
    }

    /**
     * 根据当前模型选取最近修改的可用调整规则
     */
    @Override
    public void setAdjustRuleMember(Long modelId) {
        // Uses the same visibility filters as the rule picker and loads only the most recently
        // modified match (modifydate descending, limit 1).
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add(new QFilter("bizmodel", "=", getBizModelId()));
        qb.add(new QFilter("rulestate", "=", "1"));
        qb.add(new QFilter("billtype", "=", "0").or(new QFilter("billtype", "=", getFormType())));//条件追加单据类型
        qb.add(new QFilter("assigntype", "=", "0").or(new QFilter("userid", "like", "%" + UserUtils.getUserId() + "%")));
        DynamicObject[] adjustRuleList = BusinessDataServiceHelper.load("bgm_adjustrule",
                "id,datatype,changetype,currency,budgetperiods", qb.toArray(), "modifydate desc", 1);
        if (adjustRuleList != null && adjustRuleList.length > 0) {
            DynamicObject memberObj = adjustRuleList[0];
            // The rule id is written in init mode, and table import is disabled while a rule is
            // set. datatype is copied only when its member exists and is enabled, otherwise it is
            // emptied.
            getModel().beginInit();
            getModel().setValue("adjustrule", memberObj.get("id"));
            getModel().endInit();
            getView().setEnable(Boolean.valueOf(false), new String[]{"projectimport"});
            if (memberObj.get("datatype") != null) {
                //如果规则预算类型禁用，则预算类型带出默认为空
                IModelCacheHelper modelCache = getModelCache(getModelId());
                DynamicObject datatype = memberObj.getDynamicObject("datatype");
                Member member = modelCache.getMember(SysDimensionEnum.DataType.getNumber(), 0L, (Long) datatype.getLong("id"));
                if (member != null && !member.isDisable()) {
                    getModel().setValue("datatype", datatype);
                } else {
                    getModel().setValue("datatype", null);
                }
            }
            // changetype and currency are overwritten only when the rule has them, so the values
            // already on the form stay otherwise.
            if (memberObj.get("changetype") != null) {
                getModel().setValue("changetype", memberObj.get("changetype"));
            }
            if (memberObj.get("currency") != null) {
                getModel().setValue("currency", memberObj.get("currency"));
            }
            // Selected periods are narrowed to those the rule allows, keeping selection order
            // through a LinkedHashSet: selected A, B, C with rule periods B, C, D leave B, C. With
            // nothing selected the field is left as it is, and budgetPeriodChange runs only after
            // a narrowing.
            DynamicObjectCollection budgetperiods = memberObj.getDynamicObjectCollection("budgetperiods");
            if (budgetperiods != null && budgetperiods.size() > 0) {
                // 获取当前已选预算期间
                Set<Long> selectedPeriodIds = new LinkedHashSet<>(16);
                DynamicObjectCollection selectedPeriods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
                for (DynamicObject period : selectedPeriods) {
                    Long periodId = period.getLong("fbasedataid.id");
                    selectedPeriodIds.add(periodId);
                }
                if (!selectedPeriodIds.isEmpty()) {
                    // 规则单所指定的预算期间
                    Set<Long> rulePeriodIds = (Set)budgetperiods.stream().map((period)
                            -> period.getLong("fbasedataid.id")).collect(Collectors.toSet());
                    Iterator<Long> iterator = selectedPeriodIds.iterator();
                    while (iterator.hasNext()) {
                        Long selectedPeriodId = iterator.next();
                        if (!rulePeriodIds.contains(selectedPeriodId)) {
                            iterator.remove();
                        }
                    }
                    // Writing the id array replaces the whole multi-select value.
                    // budgetPeriodChange then rebuilds whatever depends on the period selection.
                    getModel().setValue("budgetperiods", selectedPeriodIds.toArray());
                    budgetPeriodChange();
                }
            }
        } else {
            // When no rule matches, the rule field is emptied in init mode and table import is
            // enabled again.
            getModel().beginInit();
            getModel().setValue("adjustrule", null);
            getModel().endInit();
            getView().setEnable(Boolean.valueOf(true), new String[]{"projectimport"});
        }
        getView().updateView("adjustrule");
    }

    @Override
    public void setBudgetPeriodsForCopy() {
        // 获取当前调整规则
        Object adjustRuleObj = getModel().getValue("adjustrule");
        // A copied bill gets the same period narrowing as setAdjustRuleMember, against its current
        // rule. Nothing happens without a rule, when the rule lists no periods, or when no period
        // is selected.
        if (adjustRuleObj == null) {
            return;
        }
        DynamicObject adjustRule = (DynamicObject) adjustRuleObj;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(adjustRule.getLong("id"),
                "bgm_adjustrule");
        // 获取预算期间。
        DynamicObjectCollection budgetPeriods = dynamicObject.getDynamicObjectCollection("budgetperiods");
        if (budgetPeriods != null && budgetPeriods.size() > 0) {
            // 获取当前已选预算期间
            Set<Long> selectedPeriodIds = new LinkedHashSet<>(16);
            DynamicObjectCollection selectedPeriods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
            for (DynamicObject period : selectedPeriods) {
                Long periodId = period.getLong("fbasedataid.id");
                selectedPeriodIds.add(periodId);
            }
            if (!selectedPeriodIds.isEmpty()) {
                // 规则单所指定的预算期间
                Set<Long> rulePeriodIds = (Set)budgetPeriods.stream().map((period)
                        -> period.getLong("fbasedataid.id")).collect(Collectors.toSet());
                Iterator<Long> iterator = selectedPeriodIds.iterator();
                while (iterator.hasNext()) {
                    Long selectedPeriodId = iterator.next();
                    if (!rulePeriodIds.contains(selectedPeriodId)) {
                        iterator.remove();
                    }
                }
                getModel().setValue("budgetperiods", selectedPeriodIds.toArray());
                budgetPeriodChange();
            }
        }
    }

    /**
     * 获取规则对各维度的限定
     *
     * @param qFilters      过滤器
     * @param propName      维度名称
     * @param ruleId        调整规则Id
     * @param row           当前行索引
     * @param datasetList   数据集
     */
    private void setAdjustRuleFilter(List<QFilter> qFilters, String propName, Long ruleId, int row, List<Long> datasetList) {
        // The rule is loaded fresh by id; if it no longer exists, no rule filter is added.
        DynamicObject adjustRule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
        if (adjustRule == null) {
            return;
        }
        if ("datatype".equals(propName) || "changetype".equals(propName) || "currency".equals(propName)) {
            // datatype, changetype and currency are pinned by number to the rule's member when the
            // rule sets one. An empty rule value leaves them open.
            String number = adjustRule.getString(propName + ".number");
            if (StringUtils.isNotEmpty(number)) {
                qFilters.add(new QFilter("number", "=", number));
            }
        } else if ("budgetperiods".equals(propName)) {
            // Budget periods are limited to the rule's period ids, which are put into a set before
            // the in filter so that duplicates are dropped.
            DynamicObjectCollection budgetperiod = adjustRule.getDynamicObjectCollection("budgetperiods");
            if (budgetperiod != null && budgetperiod.size() > 0) {
                //每次加filter之前要先去重
                Set<Long> ids = (Set) budgetperiod.stream().map(dynamicObject ->
                        dynamicObject.getLong("fbasedataid.id")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", ids));
            }
        } else if (propName.startsWith("adj")) {
            // For entry fields, the rule's datasets are collected into datasetList for the account
            // picker. A rule row without a dataset empties the list. For the entity dimension the
            // loop continues, so later rows may add datasets again; for any other dimension the
            // method returns without a member filter.
            DynamicObjectCollection ruleDetailList = adjustRule.getDynamicObjectCollection("entryentity");
            if (ruleDetailList == null || ruleDetailList.size() == 0) {
                return;
            }
            for (DynamicObject ruleDetail : ruleDetailList) {
                //适用数据集
                Long datasetId = ruleDetail.getLong("dataset.id");
                if (IDUtils.isNull(datasetId)) {
                    //只要有一行无数据集，清空已收集的数据集
                    datasetList.clear();
                    //非组织维度不再限定；组织维度继续处理其余规则行
                    if (SysDimensionEnum.Entity.getNumber().equals(getCurrentDimNumber(propName))) {
                        continue;
                    } else {
                        return;
                    }
                }
                // datasetList keeps each dataset once, in rule-row order.
                if (!datasetList.contains(datasetId)) {
                    datasetList.add(datasetId);
                }
            }
            // A null result leaves members open. Otherwise the picker is limited to the returned
            // numbers, which is an empty set when no rule row applies to this row.
            Set<String> dimMemNums = getRuleDimMembers(ruleDetailList, propName, row);
            if (dimMemNums != null) {
                qFilters.add(new QFilter("number", "in", dimMemNums));
            }
        }
    }
    
    /**
     * 根据当前行科目，选择带出调整规则的维度成员
     *
     * @param ruleDetailList    调整规则分录
     * @param propName          当前字段key
     * @param row               当前索引
     * @return 维度成员
     */
    private Set<String> getRuleDimMembers(DynamicObjectCollection ruleDetailList, String propName, int row) {
        // Returns null when the rule leaves the field open for this row. Otherwise it returns the
        // allowed member numbers after range expansion: dimMemSet collects raw rule entries and
        // dimMemNums the expanded numbers.
        Set<String> dimMemSet = new HashSet<>(16);
        Set<String> dimMemNums = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(getCurrentDimNumber(propName));
        if ("adjentity".equals(propName)) {//组织
            // For organizations, the entries of all rule rows are unioned, but one rule row with
            // an empty entity value means no restriction at all. Rows holding a;b and c give
            // entries a, b and c, while rows holding a and a blank return null.
            int i = 0;
            Set<String> entityMemSet = new HashSet<>(16);
            for (DynamicObject ruleDetail : ruleDetailList) {
                // propName without its adj prefix is the rule-row field name, so adjentity reads
                // entity.
                String dimMemberStr = ruleDetail.getString(propName.substring(3));
                if (StringUtils.isEmpty(dimMemberStr)) {
                    i++;
                    continue;
                }
                String[] dimMemberArr = dimMemberStr.split(";");
                entityMemSet.addAll(Arrays.asList(dimMemberArr));
            }
            if (i > 0) {
                //只要有一行未设置，不限定
                return null;
            } else {
                dimMemSet.addAll(entityMemSet);
            }
        } else if ("adjaccount".equals(propName)) {//科目
            //选择科目成员，必须满足【组织】限制
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", row);
            // Accounts are delegated to AdjustImpExpUtil with the row's organization number. Its
            // result is returned as is, without the expansion at the end of this method.
            String rowEntityMemNum = rowObj.getString("adjentity.number");
            return AdjustImpExpUtil.getAllAccountNumber(rowEntityMemNum, ruleDetailList, getModelId(), getBizModelId());
        } else {//其他维度
            //选择其他维度成员，必须满足【科目】限制：
            //规则行设置了科目范围时，按当前行科目是否在范围内取该规则行的维度条件；
            //规则行未设置科目范围时，按当前行科目的数据集是否与规则行一致取维度条件
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", row);
            // For metric and custom dimensions, the row's account decides which rule rows apply.
            // An empty value for this field on any applying rule row returns null.
            String rowAccountMemNum = rowObj.getString("adjaccount.number");
            for (DynamicObject ruleDetail : ruleDetailList) {
                Set<String> accountMemSet = new HashSet<>(16);
                String accountMemberStr = ruleDetail.getString("account");
                if (StringUtils.isNotEmpty(accountMemberStr)) {
                    String[] dimMemberArr = accountMemberStr.split(";");
                    //成员格式为number!!scope
                    for (String perDimMem : dimMemberArr) {
                        // Each account entry is split on !! into a member number and an integer
                        // range, and the model cache expands it into account member numbers.
                        // Lookups that return null add nothing.
                        String[] dimMemArr = perDimMem.split("!!");
                        String memNum = dimMemArr[0];
                        int memScope = Integer.parseInt(dimMemArr[1]);
                        List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, memNum, memScope);
                        if (memberList != null) {
                            List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            accountMemSet.addAll(memberNumbers);
                        }
                    }
                    //当前行有科目，按科目范围取
                    if (StringUtils.isNotEmpty(rowAccountMemNum)) {
                        // A rule row with an account range applies when the row's account falls in
                        // that range. If the row has no account yet, every rule row applies.
                        if (accountMemSet.contains(rowAccountMemNum)) {
                            String dimMemberStr = ruleDetail.getString(propName.substring(3));
                            if (StringUtils.isEmpty(dimMemberStr)) {
                                return null;
                            }
                            String[] accMemberArr = dimMemberStr.split(";");
                            dimMemSet.addAll(Arrays.asList(accMemberArr));
                        }
                    } else {//当前行科目为空
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                } else {
                    //当前行科目为空，按其他维度填
                    if (StringUtils.isEmpty(rowAccountMemNum)) {
                        // With no account on the row, rule rows without an account range apply
                        // too.
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    } else {
                        //当前科目的数据集是否与规则科目的数据集一致
                        long ruleDatasetId = ruleDetail.getLong("dataset.id");
                        // With an account on the row, a rule row without an account range applies
                        // only when it names the same dataset as that account. An account not
                        // found in the cache skips the rule row.
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, rowAccountMemNum);
                        if (member == null) {
                            continue;
                        }
                        Long billDatasetId = member.getDatasetId();
                        if (ruleDatasetId != billDatasetId) {
                            continue;
                        }
                        //命中数据集，取当前行
                        String dimMemberStr = ruleDetail.getString(propName.substring(3));
                        if (StringUtils.isEmpty(dimMemberStr)) {
                            return null;
                        }
                        String[] accMemberArr = dimMemberStr.split(";");
                        dimMemSet.addAll(Arrays.asList(accMemberArr));
                    }
                }
            }
        }
        // Organization entries are expanded through the business model's entity view by
        // AdjustImpExpUtil. Other entries are split as number!!range, so an entry M!!k gives
        // number M and range k, and are expanded in the dimension's view for the business model.
        // Entries matching no member add nothing.
        if (!dimMemSet.isEmpty()) {
            if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(),
                        SysDimensionEnum.Entity.getNumber());
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                for (String dimMem : dimMemSet) {
                    dimMemNums.addAll(AdjustImpExpUtil.getEntityMemberNumberSet(modelCacheHelper, memberPropCache, dimMem, viewId));
                }
            } else {
                //成员格式为number!!scope
                for (String dimMem : dimMemSet) {
                    String[] dimMemArr = dimMem.split("!!");
                    String memNum = dimMemArr[0];
                    int memScope = Integer.parseInt(dimMemArr[1]);
                    String dimNumber = getCurrentDimNumber(propName);
                    Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(getBizModelId(), dimNumber);
                    List<Member> memberList = modelCacheHelper.getMember(dimNumber, viewId, memNum, memScope);
                    if (CollectionUtils.isNotEmpty(memberList)) {
                        List<String> memberNumbers = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toList());
                        dimMemNums.addAll(memberNumbers);
                    }
                }
            }
        }
        return dimMemNums;
    }

    @Override
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum) {
        super.checkMetricAndCustomDimAfterSetAccount(e, rowNum);
        // After the base handling, rule-limited metric and custom dimension cells are filled or
        // cleared to fit the new account. Nothing happens without rule rows, when the account is
        // cleared, or when the account is not in the cache.
        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            //科目为空不处理
            return;
        }
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        long accountId = ((DynamicObject) newValue).getLong("id");
        if (IDUtils.isNull(accountId)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, (Long) accountId);
        if (accountMember == null) {
            return;
        }
        Long datasetId = accountMember.getDatasetId();
        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(datasetId);
        // Only the custom dimensions of the new account's dataset are considered, with adjmetric
        // checked first. Member lookups use the view the dataset maps to each dimension number.
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
        List<Object> customDimKeys = rowCustomDims.getAllValOfOneProp("controlkey");
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        customDimKeys.add(0, "adjmetric");
        Map<String, Long> dimMemMap = new HashMap<>(16);
        boolean needCheckPerm = false;
        for (Object dimKey : customDimKeys) {
            String propName = (String) dimKey;
            // A single enabled leaf among the allowed numbers is filled in and triggers a
            // permission check. For example, allowed M1 and M2 with M2 disabled leave only M1.
            // With zero or several candidates, a current value outside the allowed numbers is
            // marked for clearing instead.
            Set<String> dimMemNums = getRuleDimMembers(adjustRuleInfo, propName, rowNum);
            if (dimMemNums != null) {
                //维度有规定的取值范围，根据范围选择对应值
                List<Long> dimMemIds = new ArrayList<>(16);
                for (String dimNum : dimMemNums) {
                    String dimensionNumber = getCurrentDimNumber(propName);
                    Member member = modelCacheHelper.getMember(dimensionNumber, viewIds.get(dimensionNumber), dimNum);
                    if (member != null && member.isLeaf() && !member.isDisable()) {
                        dimMemIds.add(member.getId());
                    }
                }
                if (dimMemIds.size() == 1) {
                    dimMemMap.put(propName, dimMemIds.get(0));
                    needCheckPerm = true;
                } else {
                    //若维度非空，且不在规则设定范围内，则清空
                    Object dynamicObject = rowObj.get(propName);
                    if (dynamicObject != null) {
                        String number = ((DynamicObject) dynamicObject).getString("number");
                        if (!dimMemNums.contains(number)) {
                            dimMemMap.put(propName, null);
                        }
                    }
                }
            }
        }
        // Filled values are written only when the user may write them. Dimensions with group
        // permissions check the id against the members allowed together with the row's current
        // values; the rest go through a checker built for the permission-controlled dimensions.
        // Clears are always written.
        if (needCheckPerm) {
            Long modelId = getModelId();
            List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            Long userId = UserUtils.getUserId();
            List<String> permControlDim = new ArrayList<>(10);
            List<Dimension> dimensionList;
            // EB or BG models take every model dimension; other models take only those of the
            // current business model.
            if (ModelUtil.isEbOrBgModel(modelId)) {
                dimensionList = modelCacheHelper.getDimensionList();
            } else {
                dimensionList = modelCacheHelper.getDimensionListByBusModel(getBizModelId());
            }
            for (Dimension dimension : dimensionList) {
                if (permControlDims.contains(dimension.getNumber())) {
                    permControlDim.add(dimension.getNumber());
                }
            }
            DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(),
                    permControlDim, userId, DimMembPermType.WRITE);
            for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
                if (dimMem.getValue() == null) {
                    getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
                    continue;
                }
                Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
                String currentDimNumber = getCurrentDimNumber(dimMem.getKey());
                Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(getModelId(), currentDimNumber);
                if (!CollectionUtils.isEmpty(refDimGroupNums)) {
                    //当前维度存在组合维度权限
                    Map<String, Set<Long>> currMembers = getCurrMembers(currentDimNumber);
                    //获取维度默认视图
                    Long dimViewId = AdjustHelper.getDimDefaultViewId(getModelId(), getBizModelId(), currentDimNumber);
                    Set<Long> permMembIdsByGroup = DimMembPermHelper.getPermMembIdsByGroup(currentDimNumber,
                            modelId, getBizModelId(), dimViewId, currMembers, DimMembPermType.WRITE);
                    // A null group result means no group restriction; a non-null set that lacks
                    // the id skips the fill and leaves the cell as it was.
                    if (permMembIdsByGroup != null && !permMembIdsByGroup.contains(dimMem.getValue())) {
                        continue;
                    }
                    getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
                    continue;
                }
                MemberItem memberItem = new MemberItem(true, dimMem.getValue());
                memberGroup.put(currentDimNumber, memberItem);
                if (permChecker.check(memberGroup)) {
                    getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
                }
            }
        } else {
            for (Map.Entry<String, Long> dimMem : dimMemMap.entrySet()) {
                getModel().setValue(dimMem.getKey(), dimMem.getValue(), rowNum);
            }
        }

    }

    @Override
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
        super.checkAccountAfterSetEntity(e, propKey, rowNum);
        // Runs only with rule rows and an account already on the row. A new organization whose
        // allowed accounts exclude that account clears it; a null allowed set lets every account
        // pass.
        DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
        if (adjustRuleInfo == null || adjustRuleInfo.size() == 0) {
            return;
        }
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        String rowAccountMemNum = rowObj.getString("adjaccount.number");
        if (StringUtils.isEmpty(rowAccountMemNum)) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (newValue == null) {
            //组织为空不处理
            return;
        }
        String entityNumber = ((DynamicObject) newValue).getString("number");
        Set<String> accountNumberSet = AdjustImpExpUtil.getAllAccountNumber(entityNumber, adjustRuleInfo,
                getModelId(), getBizModelId());
        if (accountNumberSet != null && !accountNumberSet.contains(rowAccountMemNum)) {
            //科目不在范围内，则清空科目
            getModel().setValue("adjaccount", null, rowNum);
        }
    }

    @Override
    public void cacheCustomDimJson() {
        // Built once per page: an existing customdimjson makes the method return. Every entry key
        // other than Entity, Account and Metric is mapped from its adj field name to
        // getCurrentDimNum, keeping entryEntityKeys order in the LinkedHashMap, and the map is
        // stored as JSON only when it is not empty.
        String customdimjson = getPageCache().get("customdimjson");
        if (StringUtils.isNotEmpty(customdimjson)) {
            return;
        }
        Map<String, String> customDimJsonMap = new LinkedHashMap<>(16);
        for (String key : entryEntityKeys) {
            if (!"Entity".equals(key) && !"Account".equals(key) && !"Metric".equals(key)) {
                customDimJsonMap.put("adj" + key, getCurrentDimNum("adj" + key));
            }
        }
        if (customDimJsonMap.size() > 0) {
            String customDimJson = SerializationUtils.toJsonString(customDimJsonMap);
            getPageCache().put("customdimjson", customDimJson);
        }
    }

    @Override
    public Map<String, String> getCustomDimMap() {
        // Makes sure the cache exists, then reads it back as a LinkedHashMap. Returns null when
        // there are no custom keys.
        cacheCustomDimJson();
        String customdimjson = getPageCache().get("customdimjson");
        if (StringUtils.isNotEmpty(customdimjson)) {
            Map<String, String> customDimMap = SerializationUtils.fromJsonString(customdimjson, LinkedHashMap.class);
            return customDimMap;
        }
        return null;
    }

    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        // Builds one member map per cell to check. Each completed entry row gives one map per
        // selected period, so two rows and three periods give six maps; a completed detail row
        // gives a single map with its own period. Header datatype, changetype, version and
        // currency must be set, since their numbers are read without null checks.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        // The audit trail member for this model and form type is added to every map.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()));
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                Long accountId = rowObj.getLong("adjaccount.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = ((DynamicObject) periods.get(j)).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    // Only custom dimensions of the row's dataset that hold a value are added,
                    // keyed by dimension number.
                    for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    dimList.add(dimMap);
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                Long accountId = rowObj.getLong("account.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Detail rows name custom fields without adj, so the first three characters of
                    // the control key are cut and adjcustomdim2 becomes customdim2.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }
        }
        return dimList;
    }
    
    /**
     * 获取对比数据列表
     *
     * @param completedRowNums 完成行标识
     * @param isNew true 取分录行；false 取明细分录行
     * @return 对比数据列表
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        // Builds the entries that balances are matched against to find their row and period. Rows
        // whose object is absent, that have no account, or whose account is not cached are
        // skipped.
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        // The header model and business model must both be set; their ids go into every compare
        // entry.
        long model = ((DynamicObject) getModel().getValue("model")).getLong("id");
        long bizmodel = ((DynamicObject) getModel().getValue("bizmodel")).getLong("id");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        StringBuilder rowDimMembers = new StringBuilder();
        //按维度组合汇总提交金额
        Map<String, CompareDataPojo> rowDataMap = new HashMap<>(16);
        Map<String, List<CompareDataPojo>> rowListMap = new HashMap<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                if (rowObj == null) {
                    continue;
                }
                Long accountId = rowObj.getLong("adjaccount.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),
                        0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                String metricNumber = rowObj.getString("adjmetric.number");
                // Entry rows give one entry for each filled column from adjbudgetperiod1 to
                // adjbudgetperiodN, where N is the number of selected periods. Every entry has a
                // submit value of zero and is added to the result immediately.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod" + j);
                    if (periodObj != null) {
                        String periodNumber = periodObj.getString("number");
                        CompareDataPojo compareDataPojo = new CompareDataPojo();
                        compareDataPojo.setRow(i);
                        compareDataPojo.setPreiod(periodNumber);
                        compareDataPojo.setDatatypeNumber(dataTypeNumber);
                        compareDataPojo.setChangetypeNumber(changeTypeNumber);
                        compareDataPojo.setVersionNumber(versionNumber);
                        compareDataPojo.setCurrencyNumber(currencyNumber);
                        compareDataPojo.setOrgnumber(entryNumber);
                        compareDataPojo.setAccountNumber(accountNumber);
                        compareDataPojo.setMetricNumber(metricNumber);
                        //新增行提交金额为0
                        compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                        compareDataPojo.setModel(model);
                        compareDataPojo.setBizmodel(bizmodel);
                        Map<String, String> customDimMap = new HashMap<>(16);
                        Map<String, String> customDimMemberMap = new HashMap<>(16);
                        for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                            String controlKey = (String) customDim.getValueByPropName("controlkey");
                            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                            if (customDimObj != null) {
                                customDimMap.put(controlKey, customDimObj.getString("number"));
                                customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                            }
                        }
                        compareDataPojo.setCustomdimMap(customDimMap);
                        compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                        compareDataPojoList.add(compareDataPojo);
                    }
                }
            } else {
                DynamicObject rowObj = getModel().getEntryRowEntity("adjdetailentity", i);
                if (rowObj == null) {
                    continue;
                }
                Long accountId = rowObj.getLong("account.id");
                if (IDUtils.isNull(accountId)) {
                    continue;
                }
                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
                if (accountMember == null) {
                    continue;
                }
                Long datasetId = accountMember.getDatasetId();
                DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, modelId, datasetId);
                String periodNumber = rowObj.getString("budgetperiod.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                String metricNumber = rowObj.getString("metric.number");
                BigDecimal submitValue = rowObj.getBigDecimal("submitvalue");
                // Detail rows are keyed by period, entity, account, metric and any filled custom
                // dimensions. The first row with a key is stored in rowDataMap, and later rows
                // with the same key add their submit value to it; rowListMap keeps every row under
                // its key.
                rowDimMembers.append(SysDimensionEnum.BudgetPeriod.getNumber()).append("@").append(periodNumber).append("!!");
                rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entryNumber).append("!!");
                rowDimMembers.append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).append("!!");
                rowDimMembers.append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);
                compareDataPojo.setChangetypeNumber(changeTypeNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                compareDataPojo.setMetricNumber(metricNumber);
                compareDataPojo.setSubmitValue(submitValue);
                compareDataPojo.setModel(model);
                compareDataPojo.setBizmodel(bizmodel);
                Map<String, String> customDimMap = new HashMap<>(16);
                Map<String, String> customDimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customDimMap.put(controlKey, customDimObj.getString("number"));
                        customDimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        rowDimMembers.append("!!").append((String) customDim.getValueByPropName("number")).
                                append("@").append(customDimObj.getString("number")).append("!!");
                    }
                }
                compareDataPojo.setCustomdimMap(customDimMap);
                compareDataPojo.setCustomdimMemberMap(customDimMemberMap);
                if (rowDataMap.containsKey(rowDimMembers.toString())) {
                    CompareDataPojo dataPojo = rowDataMap.get(rowDimMembers.toString());
                    BigDecimal newSubmitValue = dataPojo.getSubmitValue().add(submitValue);
                    dataPojo.setSubmitValue(newSubmitValue);
                } else {
                    rowDataMap.put(rowDimMembers.toString(), compareDataPojo);
                }
                List<CompareDataPojo> dataList = rowListMap.computeIfAbsent(rowDimMembers.toString(), v -> new ArrayList<>(16));
                dataList.add(compareDataPojo);
                rowDimMembers.setLength(0);
            }
        }
        // Each key's summed submit value is then spread over its rows: when the sum is above zero
        // every row ends with zero, otherwise every row takes the sum. Rows of -20 and -30 both
        // carry -50, while rows of 40 and -10 (sum 30) both carry 0. Detail entries follow any
        // entry-row entries in the result.
        for (Map.Entry<String, List<CompareDataPojo>> entry : rowListMap.entrySet()) {
            CompareDataPojo dataPojo = rowDataMap.get(entry.getKey());
            List<CompareDataPojo> dataList = entry.getValue();
            for (CompareDataPojo data : dataList) {
                BigDecimal submitValue = dataPojo.getSubmitValue();
                if (submitValue.compareTo(BigDecimal.ZERO) > 0) {
                    dataPojo.setSubmitValue(BigDecimal.ZERO);
                } else {
                    data.setSubmitValue(submitValue);
                }
                compareDataPojoList.add(data);
            }
        }
        return compareDataPojoList;
    }

    /**
     * 查询预算余额
     *
     * @param completedRowNums 完成行标识
     * @param isNew true 取分录行；false 取明细分录行
     * @param compareDataPojoList 控制比较数据列表
     * @param formType 单据类型
     * @return 预算余额
     */
    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew,
                                                          List<CompareDataPojo> compareDataPojoList, String formType) {
        // types starts empty and is passed to isExitMixturePeriod before the query. That check
        // chooses between getBgmAllIbCollection and queryBgmBalance, and both receive the same
        // member maps, types, compare entries and form type.
        List<Map<String, String>> dimList = getDimList(completedRowNums, isNew);
        Collection<String> types = new ArrayList<>(16);
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getBgmAllIbCollection(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
        }
        return AdjustHelper.queryBgmBalance(getModelId(), getBizModelId(), dimList, types, compareDataPojoList, formType);
    }

    /**
     * Field keys for the model and the business-model range, returned as model and bizmodel.
     */
    public String getModelFieldKey() {
        return "model";
    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // After the base copy handling, marks the page as a copy by setting isCopyNew to 1.
        getPageCache().put("isCopyNew", "1");
    }

    /**
     * 打开预算表单，用于添加调整行
     */
    @Override
    protected void openBudgetForm() {
        // Requires a business model and at least one selected period; otherwise it shows a tip and
        // returns without opening anything.
        Long bizModelId = getBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "RpaSchemeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue("budgetperiods");
        if (CollectionUtils.isEmpty(periods)) {
            getView().showTipNotification(ResManager.loadKDString("请维护基本信息的预算期间后按表增行。", "AdjustBudgetForm_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //获取选中行的组织
        Long selectOrgId = getSelectOrgId();
        // The add-row form receives every period under the roots of the selected periods as JSON,
        // plus the organization of the first selected row (0 when none). It opens as a modal, and
        // closedCallBack handles its close under callback_add_row.
        Set<Long> periodIds = getAllPeriodIds(periods);
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("modelId", getModelId());
        paramMap.put("bizModelId", bizModelId);
        paramMap.put("periodIds", SerializationUtils.toJsonString(periodIds));
        paramMap.put("selectOrgId", selectOrgId);
        paramMap.put("isBudgetForm", "true");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(paramMap);
        showParameter.setFormId("bgm_adjust_addrow");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "callback_add_row"));
        getView().showForm(showParameter);
        getView().setVisible(true, "flex_budget_form");
    }

    @Override
    protected Set<Integer> getSameDimRowNums(int rowNum) {
        // Returns the cached entry rows whose combination key equals this row's current key.
        // Returns null when the cache is empty, when the row has no cached key, or when entity,
        // account or metric is empty.
        String completedDimRowCache = getPageCache().get("completedRowDimsCache");
        if (StringUtils.isEmpty(completedDimRowCache)) {
            return null;
        }
        Map<Integer, String> completedRowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(completedDimRowCache);
        if (!completedRowDimMap.containsKey(rowNum)) {
            return null;
        }
        // Cached keys are inverted into a map from key to rows, so rows 0 and 3 with the same key
        // map to {0, 3}.
        Map<String, Set<Integer>> sameDimRowMap = new HashMap<>(16);
        for (Map.Entry<Integer, String> entry : completedRowDimMap.entrySet()) {
            int row = entry.getKey();
            String rowDimMembers = entry.getValue();
            Set<Integer> rows = sameDimRowMap.computeIfAbsent(rowDimMembers, v -> new HashSet<>(16));
            rows.add(row);
        }
        // The key is rebuilt from the row's current values in the same form as getDimMemsForRow,
        // using the None number for empty custom cells, so the match follows the current values
        // rather than the cached ones.
        StringBuilder rowDimMembers = new StringBuilder();
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowNum);
        DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
        DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
        DynamicObject metricObj = rowObj.getDynamicObject("adjmetric");
        if (entityObj != null && accountObj != null && metricObj != null) {
            String entityNumber = entityObj.getString("number");
            String accountNumber = accountObj.getString("number");
            String metricNumber = metricObj.getString("number");
            rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).
                    append("!!").
                    append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).
                    append("!!").
                    append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
            Long accountId = rowObj.getLong("adjaccount.id");
            IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            Long datasetId = accountMember.getDatasetId();
            Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(getModelId(), getBizModelId());
            Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(getModelId(), datasetId, customDimMap);
            for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
                String dimKey = entry.getKey();
                Dimension dimension = entry.getValue();
                DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
                String customDimMem;
                if (customDimObj != null) {
                    customDimMem = customDimObj.getString("number");
                } else {
                    customDimMem = dimension.getNoneNumber();
                }
                rowDimMembers.append("!!").append(dimension.getNumber()).append("@").append(customDimMem);
            }
            return sameDimRowMap.get(rowDimMembers.toString());
        }
        return null;
    }

    /**
     * 获取已选预算期间所属年度下的所有预算期间ID
     *
     * @param periods 已选预算期间
     * @return 所有预算期间ID
     */
    private Set<Long> getAllPeriodIds(DynamicObjectCollection periods) {
        // The first six characters of each selected period number are taken as a root number, and
        // every member in that root's full range is collected. Two selected periods sharing those
        // six characters need only one lookup.
        Set<String> periodNumbers = new HashSet<>(16);
        for (DynamicObject period : periods) {
            String periodNumber = period.getString("fbasedataid.number");
            String rootNumber = periodNumber.substring(0, 6);
            periodNumbers.add(rootNumber);
        }
        Set<Long> allPeriodIds = new HashSet<>(16);
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        for (String periodNumber : periodNumbers) {
            List<Member> memberList = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodNumber, RangeEnum.ALL.getIndex());
            Set<Long> memberIds = memberList.stream().map(BaseCache::getId).collect(Collectors.toSet());
            allPeriodIds.addAll(memberIds);
        }
        return allPeriodIds;
    }

    /**
     * 获取当前选中行的组织
     *
     * @return 组织id
     */
    private Long getSelectOrgId() {
        // Only the first selected grid row counts. With no selection, or no organization on that
        // row, 0 is returned.
        Long selectOrgId = 0L;
        EntryGrid control = (EntryGrid)getView().getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows.length > 0) {
            int selectRow = selectRows[0];
            DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", selectRow);
            DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
            if (entityObj != null) {
                selectOrgId = entityObj.getLong("id");
            }
        }
        return selectOrgId;
    }

    /**
     * 删除某一行缓存
     *
     * @param row 行索引
     */
    private void removeCompletedRow(int row) {
        // Deserializes the cached row-to-key map, drops the row, and writes the map back. Nothing
        // happens when the cache is empty.
        String sameDimRowCache = getPageCache().get("completedRowDimsCache");
        if (StringUtils.isNotEmpty(sameDimRowCache)) {
            Map<Integer, String> rowDimMap = (Map<Integer, String>) SerializationUtils.deSerializeFromBase64(sameDimRowCache);
            if (rowDimMap.containsKey(row)) {
                rowDimMap.remove(row);
            }
            getPageCache().put("completedRowDimsCache", SerializationUtils.serializeToBase64(rowDimMap));
        }
    }

    @Override
    protected void updateEntryShowAfterImport(Object returnDataObj) {
        // Takes the import result map: hasError must be present because its text is parsed, and
        // data maps file row indexes to detail objects. Rows are filtered, grouped by member
        // combination and spread into entry rows with one period column per file row; then the
        // grid is refreshed and the outcome shown.
        if (returnDataObj == null) {
            return;
        }

        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object hasErrorStr = returnData.get("hasError");
        boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
        Object data = returnData.get("data");
        // A result without data ends the method with no message.
        if (data == null) {
            return;
        }
        //自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(getModelId(), getBizModelId());
        Map<Integer, DynamicObject> billDetailMap = (Map<Integer, DynamicObject>) data;
        // count is taken before any row is rejected and is compared with errorRowMap's size below
        // to tell a full failure from a partial one.
        int count = billDetailMap.size();
        // sameDimMemberMap lists, for each combination key from AdjustImpExpUtil, the file rows
        // that share it; it is used to spot repeats before any filtering.
        Map<String, List<Integer>> sameDimMemberMap = AdjustImpExpUtil.getRowCustomDimMap(billDetailMap, getModelId(), customDimMap);

        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObjectCollection periods = dataEntity.getDynamicObjectCollection("budgetperiods");
        List<String> periodNumbers = new ArrayList<>(periods.size());
        for (DynamicObject period : periods) {
            periodNumbers.add(period.getString("fbasedataid.number"));
        }
        // 是否允许相同组合维度的行存在
        boolean isAllowSameDim = AdjustHelper.isAllowSameDim(getModelId(), getFormType());
        Map<Integer, Set<String>> errorRowMap = new HashMap<>(billDetailMap.size());
        StringBuilder rowDimMemberStr = new StringBuilder();
        //存放相同组合维度的行
        Map<String, List<DynamicObject>> sameDimRowMap = new LinkedHashMap<>(billDetailMap.size());
        Iterator<Map.Entry<Integer, DynamicObject>> iterator = billDetailMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, DynamicObject> entry = iterator.next();
            DynamicObject row = entry.getValue();
            String periodNumber = row.getString("budgetperiod.number");
            // A row whose period is not selected on the bill is rejected and removed from
            // billDetailMap. Errors are reported at key + 3, so file row key 0 is reported as row
            // 3.
            if (!periodNumbers.contains(periodNumber)) {
                String errorMsg = ResManager.loadKDString("请选择单据体内所选期间。", "BaseEbAdjustBillEditPlugin_32", "epm-eb-formplugin", new Object[0]);
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                //本身从第三行开始
                errorRowMap.put(entry.getKey() + 3, errorMsgSet);
                iterator.remove();
                continue;
            }
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(row, getModelId(), customDimMap);
            List<Integer> rows = sameDimMemberMap.get(rowCustomDim);
            if (!isAllowSameDim && CollectionUtils.isNotEmpty(rows) && rows.size() > 1) {
                String errorMsg = ResManager.loadKDString("文件中存在相同维度组合数据。", "BaseEbAdjustBillEditPlugin_33", "epm-eb-formplugin", new Object[0]);
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                //本身从第三行开始
                errorRowMap.put(entry.getKey() + 3, errorMsgSet);
                iterator.remove();
                continue;
            }

            // 根据维度成员权限去掉无权限的行
            boolean permCheckPass = checkImportMemberPerm(dataEntity, row, errorRowMap, Sets.newHashSet(), entry.getKey());
            // Rows that fail the member permission check are removed as well;
            // checkImportMemberPerm receives errorRowMap and the file row key.
            if (!permCheckPass) {
                iterator.remove();
                continue;
            }

            Long entityId = row.getLong("entity.id");
            Long accountId = row.getLong("account.id");
            Long metricId = row.getLong("metric.id");
            // Surviving rows are grouped by entity, account, metric and any filled custom
            // dimension ids joined with !!, keeping first-seen order in the LinkedHashMap.
            rowDimMemberStr.append(entityId).append("!!").append(accountId).append("!!").append(metricId);
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    rowDimMemberStr.append("!!").append(customDimId);
                }
            }
            List<DynamicObject> rowList = sameDimRowMap.computeIfAbsent(rowDimMemberStr.toString(),
                    v -> new ArrayList<>(16));
            rowList.add(row);
            rowDimMemberStr.setLength(0);
        }
        //此时按维度相同分组，剔除不符合的行，需要对分组的组合重新定义
        int i = 0;
        // Each group is cut into entry rows holding as many file rows as there are selected
        // periods, and ordersign records the entry index and the 1-based period column. With three
        // periods and a group of four rows, the first three get entry 0 and the fourth gets entry
        // 1, so the next group starts at entry 2.
        for (Map.Entry<String, List<DynamicObject>> entry : sameDimRowMap.entrySet()) {
            List<DynamicObject> rowList = entry.getValue();
            for (int j = 0; j < rowList.size(); j++) {
                //每满一组期间，换到下一分录行
                if (j != 0 && j % periodNumbers.size() == 0) {
                    i++;
                }
                DynamicObject billDetail = rowList.get(j);
                String periodNumber = billDetail.getString("budgetperiod.number");
                int index = periodNumbers.indexOf(periodNumber);
                // ordersign格式：分录索引:预算期间序号
                billDetail.set("ordersign", i + ":" + (index + 1));
            }
            i ++;
        }

        //保存分录维度成员，去重，防重复导入
        Set<String> rowDimMembers = new HashSet<>(16);
        // Walks the remaining file rows in map order. The first file row with a given entry index
        // and combination creates the entry row, and later ones are skipped through the set.
        for (Map.Entry<Integer, DynamicObject> entry : billDetailMap.entrySet()) {
            DynamicObject row = entry.getValue();
            Long entityId = row.getLong("entity.id");
            Long accountId = row.getLong("account.id");
            Long metricId = row.getLong("metric.id");
            // The entry index is the part of ordersign before the colon.
            String rowSign = (row.getString("ordersign")).split(":")[0];

            StringBuilder rowSignDimMemberStr = new StringBuilder();
            StringBuilder dimKeys = new StringBuilder();
            rowSignDimMemberStr.append(rowSign).append("!!").append(entityId).append("!!")
                    .append(accountId).append("!!").append(metricId);
            dimKeys.append(entityId).append("!!").append(accountId).append("!!").append(metricId);
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    rowSignDimMemberStr.append("!!").append(customDimId);
                    dimKeys.append("!!").append(customDimId);
                }
            }
            // set的add方法当已存在时会返回false，防止重复数据
            if (!rowDimMembers.add(rowSignDimMemberStr.toString())) {
                continue;
            }
            // 赋值
            getModel().beginInit();
            // Each new row is appended after the last entry row in init mode, and updateCache runs
            // before any value is set on it.
            int rowCount = getModel().getEntryRowCount("entryentity");
            //追加到分录末尾
            int newEntryRow = getModel().insertEntryRow("entryentity", rowCount + 1);
            //刷新模型缓存
            getModel().updateCache();
            //设置维度成员
            getModel().setValue("adjentity", entityId, newEntryRow);
            getModel().setValue("adjaccount", accountId, newEntryRow);
            getModel().setValue("adjmetric", metricId, newEntryRow);
            // groupnum is copied only when the file row has one.
            String groupNum = row.getString("groupnum");
            if (StringUtils.isNotEmpty(groupNum)) {
                getModel().setValue("adjgroupnum", groupNum, newEntryRow);
            }
            // 设置自定义维度
            for (Map.Entry<String, Dimension> customDimEntry : customDimMap.entrySet()) {
                String key = customDimEntry.getKey();
                DynamicObject customDimObj = row.getDynamicObject(key);
                if (customDimObj != null) {
                    Long customDimId = customDimObj.getLong("id");
                    getModel().setValue("adj" + key, customDimId, newEntryRow);
                }
            }
            //设置调整数
            List<DynamicObject> rowList = sameDimRowMap.get(dimKeys.toString());
            // Adjustment amounts come from every file row of the same combination whose ordersign
            // entry index matches. Each is written to adjadjustdata plus its period column, so
            // ordersign 1:2 fills adjadjustdata2 of the row made for entry 1.
            if (CollectionUtils.isNotEmpty(rowList)) {
                for (int j = 1; j <= rowList.size(); j++) {
                    DynamicObject rowObj = rowList.get(j - 1);
                    String rowIndex = (rowObj.getString("ordersign")).split(":")[0];
                    String periodIndex = (rowObj.getString("ordersign")).split(":")[1];
                    if (rowIndex.equals(rowSign)) {
                        getModel().setValue("adjadjustdata" + periodIndex, rowObj.getBigDecimal("adjustdata"),
                                newEntryRow);
                    }
                }
            }
            getModel().endInit();
        }

        // Refresh runs in a fixed order: period groups, then budget data for all rows (-1), then
        // custom columns. With local errors, the refresh is skipped only when all counted rows
        // failed, and the details go to the downloadable error file either way.
        if (errorRowMap.size() > 0) {
            if (errorRowMap.size() == count) {
                getView().showErrorNotification(ResManager.loadKDString("导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            } else {
                adjustPeriodGroup(true);
                changeBudgetData(-1);
                buildCustomDimInfo(-1);
                getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin", new Object[0]));
            }
            AdjustImpExpUtil.downErrorFile(getView(), returnData, errorRowMap, hasError);
        } else {
            // With no local errors but hasError set in the result, a partial-failure tip and the
            // error file are shown together with the refresh.
            if (hasError) {
                getView().showTipNotification(ResManager.loadKDString("部分导入失败，失败原因请查看错误日志。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin", new Object[0]));
                AdjustImpExpUtil.downErrorFile(getView(), returnData, errorRowMap, true);
                if (errorRowMap.size() != count) {
                    adjustPeriodGroup(true);
                    changeBudgetData(-1);
                    buildCustomDimInfo(-1);
                }
            } else {
                adjustPeriodGroup(true);
                changeBudgetData(-1);
                buildCustomDimInfo(-1);
                getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseEbAdjustBillEditPlugin_40", "epm-eb-formplugin", new Object[0]));
            }

        }
    }

    /**
     * 关闭预算表单回调
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After the add-row form closes, the period ids serialized in needFreshBudgetDataCache are
        // written to budgetperiods. The cache is then set to an empty string so a later close does
        // not apply them again; an empty cache means there is nothing to refresh.
        String actionKey = closedCallBackEvent.getActionId();
        if ("callback_add_row".equals(actionKey)) {
            String needUpdateBudgetData = getPageCache().get("needFreshBudgetDataCache");
            if (StringUtils.isEmpty(needUpdateBudgetData)) {
                return;
            }
            Set<Long> periodIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(needUpdateBudgetData);
            getModel().setValue("budgetperiods", periodIds.toArray());
            // 刷新结束后，清理
            getView().getPageCache().put("needFreshBudgetDataCache", "");
        }
    }

    /**
     * 点击预算余额超链接，打开“预算余额计算明细”
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // Only balance cells open the detail: the field name must start with adjbudgetbalance. The
        // header members, the row's period, its cached account and its completed status must all
        // be present; otherwise the click does nothing.
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.isEmpty(fieldName) || !fieldName.startsWith("adjbudgetbalance")) {
            return;
        }
        DynamicObject dataTypeObj = (DynamicObject) getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
        if (dataTypeObj == null || changeTypeObj == null || versionObj == null || currencyObj == null) {
            return;
        }
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowIndex);
        if (rowObj == null) {
            return;
        }
        // adjbudgetbalance is 16 characters long, so the remainder is the period column, and
        // adjbudgetbalance3 reads adjbudgetperiod3.
        String periodIndex = fieldName.substring(16);
        DynamicObject periodObj = (DynamicObject) rowObj.get("adjbudgetperiod" + periodIndex);
        if (periodObj == null) {
            return;
        }
        String periodNumber = periodObj.getString("number");
        Long accountId = rowObj.getLong("adjaccount.id");
        if (IDUtils.isNull(accountId)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCache(getModelId());
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        if (accountMember == null) {
            return;
        }
        // The row must be among the completed rows that getBgmCompletedRowNum returns.
        Set<Integer> completedRowNums = getBgmCompletedRowNum();
        if (!completedRowNums.contains(rowIndex)) {
            return;
        }

        // The single member map is built the same way as a getDimList entry for one entry row and
        // one period.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), getFormType(), ModelUtil.isBGModel(getModelId()));
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        String entryNumber = rowObj.getString("adjentity.number");
        String accountNumber = rowObj.getString("adjaccount.number");
        String metricNumber = rowObj.getString("adjmetric.number");
        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
        dimMemberMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
        dimMemberMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
        dimMemberMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
        dimMemberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), periodNumber);
        dimMemberMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
        dimMemberMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
        dimMemberMap.put(SysDimensionEnum.Metric.getNumber(), metricNumber);
        dimMemberMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
        DynamicInfoCollection customDims = getCustomDimsInfoCache();
        DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), accountMember.getDatasetId());
        for (DynamicInfoCollection.InfoObject customDim : rowCustomDims.getValues()) {
            String controlKey = (String) customDim.getValueByPropName("controlkey");
            DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
            if (customDimObj != null) {
                dimMemberMap.put((String) customDim.getValueByPropName("number"), customDimObj.getString("number"));
            }
        }
        log.info("[OverallBudgetAdjust] showBudgetBalance dimMemberMap={}", dimMemberMap.toString());
        // The balance is queried with the MONTH control setting type and both flags true. Only the
        // first returned balance is used: its user-defined dimension members are added as
        // definedDimMem, and the whole map is serialized for the modal detail form.
        BgControlCallerImpl callerImpl = new BgControlCallerImpl();
        Collection<IBudgetBalance> balances = callerImpl.queryBalance(getModelId(),
                Lists.newArrayList(dimMemberMap),
                Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, getBizModelId());
        if (balances == null || balances.size() == 0) {
            return;
        }
        IBudgetBalance balance = balances.iterator().next();
        Collection<kd.epm.eb.common.model.Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
        Map<String, Object> params = new HashMap<>(16);
        Map<String, Object> toMaps = balance.toMap();
        toMaps.put("definedDimMem", memberString);
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(parameter);
    }

    /**
     * 是否为ebForm表单
     *
     * @return 否
     */
    public boolean isEbForm() {
        // Always false for this bill.
        return false;
    }

    /**
     * 获取某一行拼装的聚合维度成员
     *
     * @param rowObj 分录行
     * @return 聚合维度成员，行维度未补全时返回空串
     */
    @Override
    public String getDimMemsForRow(DynamicObject rowObj) {
        // Key format: entity, account and metric, then each custom dimension of the account's
        // dataset, each written as dimension number@member number and joined with !!; an empty
        // custom cell uses the dimension's None number. E1, A1, M1 and an empty custom dimension D
        // give entityDim@E1!!accountDim@A1!!metricDim@M1!!D@ followed by D's None number. The
        // account must exist in the model cache.
        StringBuilder rowDimMembers = new StringBuilder();
        DynamicObject entityObj = rowObj.getDynamicObject("adjentity");
        DynamicObject accountObj = rowObj.getDynamicObject("adjaccount");
        DynamicObject metricObj = rowObj.getDynamicObject("adjmetric");
        if (entityObj == null || accountObj == null || metricObj == null) {
            return "";
        }
        String entityNumber = entityObj.getString("number");
        String accountNumber = accountObj.getString("number");
        String metricNumber = metricObj.getString("number");
        rowDimMembers.append(SysDimensionEnum.Entity.getNumber()).append("@").append(entityNumber).
                append("!!").
                append(SysDimensionEnum.Account.getNumber()).append("@").append(accountNumber).
                append("!!").
                append(SysDimensionEnum.Metric.getNumber()).append("@").append(metricNumber);
        Long accountId = rowObj.getLong("adjaccount.id");
        Member accountMember = getModelCache(getModelId()).getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
        Long datasetId = accountMember.getDatasetId();
        //自定义维度
        Map<String, Dimension> customDimMap = AdjustHelper.getCustomDimsByBizModel(getModelId(), getBizModelId());
        Map<String, Dimension> rowCustomDimMap = AdjustHelper.getCustomDimsByDataset(getModelId(), datasetId, customDimMap);
        for (Map.Entry<String, Dimension> entry : rowCustomDimMap.entrySet()) {
            String dimKey = entry.getKey();
            Dimension dimension = entry.getValue();
            DynamicObject customDimObj = rowObj.getDynamicObject("adj" + dimKey);
            String customDimMem;
            if (customDimObj != null) {
                customDimMem = customDimObj.getString("number");
            } else {
                customDimMem = dimension.getNoneNumber();
            }
            rowDimMembers.append("!!").append(dimension.getNumber()).append("@").append(customDimMem);
        }
        return rowDimMembers.toString();
    }
}
