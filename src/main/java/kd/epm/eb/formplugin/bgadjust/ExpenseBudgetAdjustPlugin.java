/*
 * Drives an expense budget adjustment bill form: it fills the default data type and change type
 * members, sets up member pickers, and for completed entry rows fetches budget figures and
 * balances to fill the budget, final, balance and limit columns. It handles two grids: the new-row
 * grid entryentity, which keeps per-period values in numbered columns such as adjbudgetdata1, and
 * the detail grid adjdetailentity, which holds one period per row. changeBudgetDataForRow and
 * updateDataAfterOpen both turn the model into an AdjustBill and ask the expense adjust service
 * for budget data. They then call queryBudgetBalance, which builds dimension maps with getDimList
 * and compare records with getCompareDataList from the same rows, and match each balance back to a
 * row. Balance columns are filled only when the page cache flag isShowBudgetBalance or
 * isShowLimitBalance reads true.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustBillConvertor;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.calc.impl.LimitBalance;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Overrides hooks of BaseEbAdjustBillEditPlugin with expense bill behavior: the header takes a
 * year plus a multi-select period list, and the EXPENSE adjust service supplies the budget
 * figures.
 */
public class  ExpenseBudgetAdjustPlugin extends BaseEbAdjustBillEditPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // These three fields are assigned after super.initialize(), so they replace any values the
        // base initialization set.
        entryEntityKeys = AbstractAdjustValidator.getEntityKeys(true);
        periodGroupKeys = new String[]{"period", "limitbalanceshow", "limitbalance", "budgetbalance",
                "budgetdata", "adjustdata", "finaldata", "adjexplain","beyond"};
        periodKey = "period";
    }

    @Override
    public void setF7Visible() {
        // Periods are chosen from a year plus the multperiod field, so those pickers are shown and
        // the business model and budget period pickers are hidden.
        getView().setVisible(true, new String[]{"year", "multperiod"});
        getView().setVisible(false, new String[]{"bizmodel", "budgetperiods"});
    }

    @Override
    public void setDefDataTypeMember(Long modelId) {

        // A null model id leaves the data type unset without error. The error below is raised only
        // when the model's data type tree has no member numbered Budget.
        if (IDUtils.isNull(modelId)) {
            return;
        }

        // Looks up the member by model and the fixed number Budget; queryOne yields one row or
        // null.
        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", "Budget");

        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_datatypemembertree",
                "id", qb.toArray());

        if (memberObj != null) {
            getModel().setValue("datatype", memberObj.get("id"));
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("获取默认的数据类型成员预算数失败。", "OverallBudgetAdjustPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
        }
    }


    @Override
    public void setDefChangeTypeMember(Long modelId) {
        // Same pattern as setDefDataTypeMember, but it reads the change type tree and the number
        // CurrentPeriod.
        if (IDUtils.isNull(modelId)) {
            return;
        }

        QFBuilder qb = new QFBuilder("model", "=", modelId);
        qb.add("number", "=", "CurrentPeriod");

        DynamicObject memberObj = QueryServiceHelper.queryOne("epm_changetypemembertree",
                "id", qb.toArray());

        if (memberObj != null) {
            getModel().setValue("changetype", memberObj.get("id"));
        } else {
            throw new KDBizException(
                    ResManager.loadKDString("获取默认的变动类型成员“本期”失败。", "BaseEbAdjustBillEditPlugin_1",
                            "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public List<Date> getPeriodDateList() {
        // Returns two dates per period found, effective date then expiry date, in the order of the
        // multperiod selection. An unset year or period field yields an empty list.
        List<Date> periodDateList = new ArrayList<>(16);

        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        if (yearObj == null) {
            return periodDateList;
        }
        String yearNumber = (String) yearObj.get("number");
        // The year is the text after the first Y in the member number. For example, FY2024 splits
        // into F and 2024 and yields 2024. A number with no Y, or with Y only at its end, has no
        // element at index 1 and throws.
        String year = yearNumber.split("Y")[1];


        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        if (periods == null) {
            return periodDateList;
        }



        for (DynamicObject period : periods) {
            // Runs one query per selected period. fbasedataid_id holds the chosen period member
            // id, and the member must belong to the current model. Periods not found are skipped
            // and add no dates.
            Long baseDataId = period.getLong("fbasedataid_id");
            DynamicObject periodDim = QueryServiceHelper.queryOne("epm_periodmembertree",
                    "effmonth,effday,expmonth,expday", new QFilter[]{
                            new QFilter("model", "=", getModelId()), new QFilter("id", "=", baseDataId)
                    });
            if (periodDim == null) {
                continue;
            }
            String effMonth = periodDim.getString("effmonth");
            String effDay = periodDim.getString("effday");
            String expMonth = periodDim.getString("expmonth");
            String expDay = periodDim.getString("expday");
            try {

                // SimpleDateFormat is lenient by default, so out-of-range parts roll over:
                // 2024/2/30 parses as 1 March 2024. ParseException is thrown only for text that
                // cannot be read as a date, and it is rethrown as a business exception.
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
    public void buildCustomDimInfo(int index) {


        IFormView formView = this.getView();
        // All six custom dimension columns are hidden first. Then only the dimensions listed for
        // the model are shown, each with its dimension name as the header, so columns of
        // dimensions no longer listed stay hidden.
        formView.setVisible(false, new String[]{"adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6"});
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        if (!customDimInfo.isEmpty()) {
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()) {
                String controlKey = (String) info.getValueByPropName("controlkey");
                String name = (String) info.getValueByPropName("name");
                grid.setColumnProperty(controlKey, "header", new LocaleString(name));
                formView.setVisible(true, new String[]{controlKey});
            }
        }

        // The list is stored serialized in the page cache under customDimsInfoCache, even when it
        // is empty.
        getPageCache().put("customDimsInfoCache", SerializationUtils.serializeToBase64(customDimInfo));
    }

    @Override
    public DynamicInfoCollection getCustomDimsInfo() {
        // Builds the list fresh from the model's dimension setup through AdjustHelper, whereas
        // buildCustomDimInfo works from the cached copy.
        return AdjustHelper.buildCustomDimInfo(getModelId());
    }


    @Override
    public void setFormShowParameter(FormShowParameter formShowParameter) {
        formShowParameter.setFormId("eb_adjustproject");
    }

    @Override
    public boolean checkAdjustment(String itemClickBar) {
        IDataModel dataModel = this.getModel();
        DynamicInfoCollection customDimsInfoCache = getCustomDimsInfoCache();
        // Form types 1 and 2 use two different checkers; any other form type returns false.
        if (this.getFormType().equals("1")) {
            return CheckAdjustment.IsAdjustment(dataModel, customDimsInfoCache, this.getView(), itemClickBar, this.getFormType(), AdjustUtil.getFormType(dataModel));
        } else {
            return this.getFormType().equals("2") ? CheckAdjust.IsAdjust(dataModel, customDimsInfoCache, this.getView(), itemClickBar, this.getFormType(), AdjustUtil.getFormType(dataModel)) : false;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event){
        super.beforeF7Select(event);

        long modelId = getModelId();
        // Zero means no model has been chosen yet. Every picker needs one, because dimensions and
        // members are looked up per model.
        if (modelId == 0L) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择体系", "BaseEbAdjustBillEditPlugin_25",
                            "epm-eb-formplugin", new Object[0]));
        }

        String propName = event.getProperty().getName();

        // 参数准备
        DynamicObject dimObj = NewF7Utils.getDimension(getModelId(), getCurrentDimNumber(propName));
        // Fields matched by isEntryGridKey get a multi-select picker whose result comes back
        // through a close callback tagged with the field name. Other fields get a single-select
        // picker opened without a callback, except that multperiod has multi-select switched on
        // below.
        boolean entryGridKey = isEntryGridKey(propName);

        // 调用f7 中方法生成 f7参数
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), dimObj,
                ListSelectedRow.class.getName());
        if (entryGridKey) {
            f7Param = NewF7Utils.multipleF7(getModelId(), dimObj,
                    ListSelectedRow.class.getName());
        }
        // Every picker allows only leaf members with write permission and keeps the root from
        // being selected.
        f7Param.setOnlySelLeaf(true);
        f7Param.setPermType(DimMembPermType.WRITE);
        f7Param.setCanSelectRoot(false);

        if ("multperiod".equals(propName)) {
            f7Param.setMultiSelect(true);
        }
        // Extra filters come from getDimQFilters for this field. The combination permission map
        // comes from getCurrMembers for the field's dimension number.
        f7Param.addCustomFilter(getDimQFilters(propName));

        // 组合授权
        f7Param.setCombPermMap(getCurrMembers(getCurrentDimNumber(propName)));

        // 打开F7窗口
        if (entryGridKey) {
            NewF7Utils.openF7(event, f7Param, new CloseCallBack(this, propName));
        } else {
            NewF7Utils.openF7(event, f7Param);
        }
    }

    @Override
    public void setRowEntity(DynamicObjectCollection entryWin, int count) {

        for (DynamicObject dynamicObject : entryWin) {
            // Each source row becomes a new entryentity row carrying its entity, its account and
            // the first count custom dimension values, in fields adjcustomdim1 to adjcustomdimN. A
            // count of zero or less copies no custom dimensions.
            int row = getModel().createNewEntryRow("entryentity");
            DynamicObject rowEntity = getModel().getEntryRowEntity("entryentity", row);
            rowEntity.set("adjentity", dynamicObject.get("adjentity"));
            rowEntity.set("adjaccount", dynamicObject.get("adjaccount"));
            if (count > 0) {
                for (int i = 1; i <= count; i++) {
                    rowEntity.set("adjcustomdim" + i, dynamicObject.get("adjcustomdim" + i));
                }
            }
        }

    }

    /**
     * 计算台账数据。
     *
     * @param periodNums 期间数据
     * @param completedRowNums 完成的行
     */
    @Override
    public void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums) {

        // Period columns are plain indexes 0 to n-1, so every period is sent to the converter;
        // three periods give {0, 1, 2}.
        Set<Integer> periodColumns = new HashSet<>(periodNums.size());
        for (int i = 0; i < periodNums.size(); i++) {
            periodColumns.add(i);
        }
        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(getModel(),
                completedRowNums, periodColumns);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);

        for (Map.Entry<String, List<Pair<Integer, BigDecimal>>> entry : rowBudgetData.entrySet()) {
            String key = entry.getKey();

            // Each key from the service carries the period number before a !! separator. Its
            // position in periodNums plus one is the suffix of the per-period columns: with
            // periodNums [P1, P2], a key starting P2!! gives 2 and the column adjbudgetdata2. A
            // period not in the list gives suffix 0.
            String periodNum = key.substring(0, key.indexOf("!!"));
            int periodIndex = periodNums.indexOf(periodNum) + 1;
            for (Pair<Integer, BigDecimal> rowValue : entry.getValue()) {
                // Each pair is (entryentity row index, budget amount). The final value is adjust
                // plus budget, with an empty adjust counted as zero: budget 100 and adjust 20 give
                // 120.
                getModel().setValue("adjbudgetdata" + periodIndex, rowValue.getValue(), rowValue.getKey());
                Object value = getModel().getValue("adjadjustdata" + periodIndex, rowValue.getKey());
                BigDecimal adjustData = BigDecimal.ZERO;
                if (value != null) {
                    adjustData = (BigDecimal) value;
                }
                getModel().setValue("adjfinaldata" + periodIndex, adjustData.add(rowValue.getValue()), rowValue.getKey());


            }

        }

        // 获取预算占用
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        // The flags are strings in the page cache. A missing entry parses as false, so the balance
        // query runs only when at least one flag reads true.
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        boolean isShowLimitBalance = Boolean.parseBoolean(getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            LimitBalance limitCalc = new LimitBalance();
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNums, true);
            // Compare records are built from the same completed rows, one per row and filled
            // period column. The same list goes to the balance query and to the matching below.
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNums, true, compareDataPojoList,getFormType());

            for (IBudgetBalance budgetBalance : budgetBalances) {
                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    // Every balance is checked against every compare record, so a record that
                    // matches several balances keeps the values from the last match.
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, customDims)) {
                        String periodNum = compareDataPojo.getPreiod();
                        int periodIndex = periodNums.indexOf(periodNum) + 1;

                        BigDecimal balance = budgetBalance.getBalance();
                        // The displayed limit balance is calculated from the adjbudgetdata value
                        // written earlier for that row and period, so the budget loop above must
                        // run first.
                        BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                        //预算计算后的
                        BigDecimal limitbalanceshow = limitCalc.calc(budgetBalance,
                                getModel().getValue("adjbudgetdata" + periodIndex, compareDataPojo.getRow()));

                        // Missing amounts are shown as zero rather than left blank.
                        if (balance == null) {balance = BigDecimal.ZERO;}
                        if (limitbalance == null) {limitbalance = BigDecimal.ZERO;}
                        if (limitbalanceshow == null) {limitbalanceshow = BigDecimal.ZERO;}

                        if (isShowBudgetBalance) {
                            getModel().setValue("adjbudgetbalance" + periodIndex, balance, compareDataPojo.getRow());
                        }
                        if (isShowLimitBalance) {
                            boolean isBeyond = true;
                            // Beyond stays true unless the balance has a setting whose isBeyond is
                            // false.
                            if(budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond())
                                isBeyond = true;
                            else isBeyond = false;

                            getModel().setValue("adjlimitbalance" + periodIndex, limitbalance, compareDataPojo.getRow());
                            getModel().setValue("adjlimitbalanceshow" + periodIndex, limitbalanceshow, compareDataPojo.getRow());
                            getModel().setValue("adjbeyond" + periodIndex, isBeyond,          compareDataPojo.getRow());
                        } else {
                            // When only the budget balance flag is on, the limit columns are
                            // cleared and beyond is set to true.
                            getModel().setValue("adjlimitbalance" + periodIndex, null, compareDataPojo.getRow());
                            getModel().setValue("adjlimitbalanceshow" + periodIndex, null, compareDataPojo.getRow());
                            getModel().setValue("adjbeyond" + periodIndex, true, compareDataPojo.getRow());
                        }
                    }
                }
            }


        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Called after super.afterBindData, so the entry rows it works on are already bound.
        super.setEntryEntityNewAddUserDefinedDimNoneMember();
    }

    @Override
    public void updateDataAfterOpen() {

        // Nothing is refreshed until billHeadOver reports true. Bills in the passed or discarded
        // state keep their stored figures.
        if (!billHeadOver()) {
            return;
        }
        IDataModel dataModel = this.getModel();

        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber()
                .equals(billStatus)) {
            return;
        }

        // 检查行是否封闭
        checkRowsCompleted("adjdetailentity");
        // 获取完成的行
        Set<Integer> completedRowNum = this.getCompletedRowNum();
        // The detail rows are checked for completeness before the completed set is read; an empty
        // set ends the refresh.
        if (CollectionUtils.isEmpty(completedRowNum)) {
            return;
        }

        AdjustBill adjustBill = AdjustBillConvertor.dataModel2AdjustBill(dataModel, completedRowNum);
        IAdjustBillService adjustBillService = AdjustHelper.getInstance(AdjustBillEnum.EXPENSE);
        // Unlike changeBudgetDataForRow, the conversion gets no period columns. Each pair's key is
        // a row index in adjdetailentity, where every row already holds one period, so the result
        // map's keys are not used here.
        Map<String, List<Pair<Integer, BigDecimal>>> rowBudgetData = adjustBillService.getRowBudgetData(adjustBill);
        // 更新预算引用值

        DynamicObjectCollection entityRows = dataModel.getEntryEntity("adjdetailentity");
        for (List<Pair<Integer, BigDecimal>> rowValueList : rowBudgetData.values()) {
            for (Pair<Integer, BigDecimal> rowValue : rowValueList) {
                DynamicObject entityObj = (DynamicObject) entityRows.get(rowValue.getKey());
                BigDecimal adjustData = entityObj.getBigDecimal("adjustdata");
                // Values are set directly on the row objects. The final value is the stored
                // adjustdata plus the new budget figure: adjust -30 and budget 200 give 170.
                entityObj.set("finaldata", adjustData.add(rowValue.getValue()));
                entityObj.set("budgetdata", rowValue.getValue());
            }
        }
        boolean isShowBudgetBalance = Boolean.parseBoolean(getPageCache().get("isShowBudgetBalance"));
        boolean isShowLimitBalance = Boolean.parseBoolean(getPageCache().get("isShowLimitBalance"));
        if (isShowBudgetBalance || isShowLimitBalance) {
            // 获取预算占用
            LimitBalance limitCalc = new LimitBalance();
            // With isNew false, compare records come from adjdetailentity rows, one per row, and
            // the submitted value is taken from submitvalue.
            List<CompareDataPojo> compareDataPojoList = getCompareDataList(completedRowNum, false);
            Collection<IBudgetBalance> budgetBalances = queryBudgetBalance(completedRowNum, false,
                    compareDataPojoList,getFormType());
            for (IBudgetBalance budgetBalance : budgetBalances) {

                for (CompareDataPojo compareDataPojo : compareDataPojoList) {
                    if (AdjustHelper.isDimMemberSame(budgetBalance, compareDataPojo, getCustomDimsInfoCache())) {
                        DynamicObject entityObj = (DynamicObject) entityRows.get(compareDataPojo.getRow());

                        BigDecimal balance = budgetBalance.getBalance();
                        BigDecimal limitbalance = limitCalc.getLimitBalance(budgetBalance);
                        // The displayed limit balance is computed from the budgetdata just set in
                        // the loop above.
                        BigDecimal limitbalanceshow = limitCalc.calc(budgetBalance, entityObj.get("budgetdata"));

                        if (balance == null) {balance = BigDecimal.ZERO;}
                        if (limitbalance == null) {limitbalance = BigDecimal.ZERO;}
                        if (limitbalanceshow == null) {limitbalanceshow = BigDecimal.ZERO;}
                        if (isShowBudgetBalance) {
                            entityObj.set("budgetbalance", balance);
                        }
                        if (isShowLimitBalance) {
                            boolean beyond = true;
                            if(budgetBalance == null || budgetBalance.getSetting() == null || budgetBalance.getSetting().isBeyond())
                                beyond = true;
                            else beyond = false;
                            entityObj.set("limitbalance", limitbalance);
                            entityObj.set("limitbalanceshow", limitbalanceshow);
                            entityObj.set("beyond", beyond);
                            // The break stops at the first matching record, so each balance fills
                            // at most one detail row. Later records that match the same balance
                            // are not updated by it.
                            break;
                        } else {
                            entityObj.set("limitbalance", null);
                            entityObj.set("limitbalanceshow", null);
                            entityObj.set("beyond", true);
                            break;
                        }
                    }
                }

            }

        }

    }

    @Override
    public List<Map<String, String>> getDimList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        // The audit trail value comes from the control settings for the model and form type and is
        // the same in every map.
        String auditTrail = ControlParamsSettingUtil.getAuditTrailShow(getModelId(), this.getFormType(), ModelUtil.isEbOrBgModel(getModelId()));
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject dataTypeObj = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject changeTypeObj = (DynamicObject) this.getModel().getValue("changetype");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");

        // All these header fields must be set; their numbers are shared by every map built below.
        String yearNumber = yearObj.getString("number");
        String dataTypeNumber = dataTypeObj.getString("number");
        String changeTypeNumber = changeTypeObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");
        List<Map<String, String>> dimList = new ArrayList<>(16);


        for (Integer i : completedRowNums) {
            // For new rows there is one map per completed row per selected header period, so 2
            // rows and 3 periods give 6 maps. Periods come from multperiod, not from the row.
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");
                // 按照期间维度分

                for (int j = 0; j < periods.size(); j++) {
                    String periodNumber = periods.get(j).getString("fbasedataid.number");
                    Map<String, String> dimMap = new HashMap<>(16);
                    dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                    dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                    dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                    dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                    dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                    dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                    dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                    dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                    dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);
                    // Custom dimensions with no member on the row are left out of the map rather
                    // than mapped to null.
                    for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }

                    dimList.add(dimMap);
                }
            } else {
                // For detail rows there is one map per row, with the period taken from the row
                // itself.
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");

                Map<String, String> dimMap = new HashMap<>(16);
                dimMap.put(SysDimensionEnum.Year.getNumber(), yearNumber);
                dimMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeNumber);
                dimMap.put(SysDimensionEnum.ChangeType.getNumber(), changeTypeNumber);
                dimMap.put(SysDimensionEnum.Version.getNumber(), versionNumber);
                dimMap.put(SysDimensionEnum.Currency.getNumber(), currencyNumber);
                dimMap.put(SysDimensionEnum.Period.getNumber(), periodNumber);
                dimMap.put(SysDimensionEnum.Entity.getNumber(), entryNumber);
                dimMap.put(SysDimensionEnum.Account.getNumber(), accountNumber);
                dimMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrail);

                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Detail fields drop the first three characters of the grid control key, so
                    // adjcustomdim1 becomes customdim1.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        dimMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }
                dimList.add(dimMap);
            }

        }

        return dimList;
    }

    /**
     * Builds the records that queryBudgetBalance passes on with the dimension maps, and that the
     * refresh loops use to map each balance back to a row and period. It follows the same row and
     * field rules as getDimList.
     */
    private List<CompareDataPojo> getCompareDataList(Set<Integer> completedRowNums, boolean isNew) {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject versionObj = (DynamicObject) this.getModel().getValue("version");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
        DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("multperiod");
        long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        String dataTypeNumber = ((DynamicObject) this.getModel().getValue("datatype")).getString("number");

        String yearNumber = yearObj.getString("number");
        String versionNumber = versionObj.getString("number");
        String currencyNumber = currencyObj.getString("number");

        List<CompareDataPojo> compareDataPojoList = new ArrayList<>(16);
        for (Integer i : completedRowNums) {
            if (isNew) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", i);
                String entryNumber = rowObj.getString("adjentity.number");
                String accountNumber = rowObj.getString("adjaccount.number");

                // Periods come from the row's own adjperiod1 to adjperiodN fields, where N is the
                // number of header periods. Empty fields are skipped, so this list can be shorter
                // than the getDimList result for the same rows.
                for (int j = 1; j < periods.size() + 1; j++) {
                    DynamicObject periodObj = (DynamicObject) rowObj.get("adjperiod" + j);
                    if (periodObj == null) {continue;}
                    String periodNumber = periodObj.getString("number");
                    CompareDataPojo compareDataPojo = new CompareDataPojo();
                    compareDataPojo.setRow(i);
                    compareDataPojo.setPreiod(periodNumber);
                    compareDataPojo.setYearNumber(yearNumber);
                    compareDataPojo.setVersionNumber(versionNumber);
                    compareDataPojo.setCurrencyNumber(currencyNumber);
                    compareDataPojo.setOrgnumber(entryNumber);
                    compareDataPojo.setAccountNumber(accountNumber);
                    // New rows have nothing submitted, so the submitted value is zero.
                    compareDataPojo.setSubmitValue(BigDecimal.ZERO);
                    compareDataPojo.setModel(model);
                    compareDataPojo.setDatatypeNumber(dataTypeNumber);
                    // 放维度
                    Map<String, String> customdimMap = new HashMap<>(16);
                    Map<String, String> customdimMemberMap = new HashMap<>(16);
                    for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                        String controlKey = (String) customDim.getValueByPropName("controlkey");
                        DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                        if (customDimObj != null) {
                            // 这边是 controlKey 带编码的,customdimMap 用于上层方法判断维度,
                            customdimMap.put(controlKey, customDimObj.getString("number"));
                            // 这边customdimMemberMap 用于下级方法获取值
                            customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                        }
                    }
                    compareDataPojo.setCustomdimMap(customdimMap);
                    compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                    compareDataPojoList.add(compareDataPojo);
                }

            } else {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("adjdetailentity", i);
                String periodNumber = rowObj.getString("period.number");
                String entryNumber = rowObj.getString("entity.number");
                String accountNumber = rowObj.getString("account.number");
                CompareDataPojo compareDataPojo = new CompareDataPojo();
                compareDataPojo.setRow(i);
                compareDataPojo.setPreiod(periodNumber);
                compareDataPojo.setYearNumber(yearNumber);
                compareDataPojo.setVersionNumber(versionNumber);
                compareDataPojo.setCurrencyNumber(currencyNumber);
                compareDataPojo.setOrgnumber(entryNumber);
                compareDataPojo.setAccountNumber(accountNumber);
                //已提交值获取
                compareDataPojo.setSubmitValue(rowObj.getBigDecimal("submitvalue"));
                compareDataPojo.setModel(model);
                compareDataPojo.setDatatypeNumber(dataTypeNumber);

                Map<String, String> customdimMap = new HashMap<>(16);
                Map<String, String> customdimMemberMap = new HashMap<>(16);
                for (DynamicInfoCollection.InfoObject customDim : customDims.getValues()) {
                    String controlKey = (String) customDim.getValueByPropName("controlkey");
                    // Uses the same three-character trim as getDimList, so customdimMap here is
                    // keyed by the trimmed detail field name.
                    controlKey = controlKey.substring(3);
                    DynamicObject customDimObj = (DynamicObject) rowObj.get(controlKey);
                    if (customDimObj != null) {
                        customdimMap.put(controlKey, customDimObj.getString("number"));
                        customdimMemberMap.put(customDim.getValueByPropName("number"), customDimObj.getString("number"));
                    }
                }

                compareDataPojo.setCustomdimMap(customdimMap);
                compareDataPojo.setCustomdimMemberMap(customdimMemberMap);
                compareDataPojoList.add(compareDataPojo);

            }

        }
        return compareDataPojoList;
    }


    private Collection<IBudgetBalance> queryBudgetBalance(Set<Integer> completedRowNums, boolean isNew,
    List<CompareDataPojo> compareDataPojoList,String formType) {


        // The maps and compareDataPojoList must come from the same rows and isNew flag; both
        // callers build them that way.
        List<Map<String, String>> dimList = getDimList(completedRowNums, isNew);

        log.info("[ExpenseBudgetAdjust] queryBudgetBalance dimList={}",dimList.toString());
        // types starts empty and goes to isExitMixturePeriod. Whichever query that check selects
        // receives the same model id, maps, types, compare records and form type.
        Collection<String> types = new ArrayList<>(16);
        if (!AdjustHelper.isExitMixturePeriod(dimList, types)) {
            return AdjustHelper.getAllIbCollection(getModelId(), dimList, types,compareDataPojoList,formType);
        } else {
            return AdjustHelper.queryBalance(getModelId(), dimList, types,compareDataPojoList,formType);
        }
    }


    /**
     * Returns true unconditionally for this plugin.
     */
    public boolean isEbForm(){
        return true;
    }
}
