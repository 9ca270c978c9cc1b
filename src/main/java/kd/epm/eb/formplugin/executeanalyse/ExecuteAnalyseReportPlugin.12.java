package kd.epm.eb.formplugin.executeanalyse;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlUtils;

public class ExecuteAnalyseReportPlugin extends ReportFormPlugin implements HyperLinkClickListener {

    private SchemeDimension schemeDimension = null;

    private final static ExecuteAnalyseUtil executeAnalyseUtil = ExecuteAnalyseUtil.getInstance();

    private static final Log log = LogFactory.getLog(ExecuteAnalyseReportPlugin.class);

    /**
     * 所选预算期间同属一个年度时返回对应的期间编码，跨年度时返回 null
     */
    private String getSingleYearMaxMember(List<MemberCondition> memberConditions) {
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        DynamicKeyMapping dynamicKeyMapping = getDynamicKeyMapping();
        Map<String, String> queryParam = dynamicKeyMapping.getPanelKeyMapping();
        String controlKey = executeAnalyseUtil.getControlKey(SysDimensionEnum.BudgetPeriod.getNumber(), queryParam);
        String budgetPeriodNumber;
        // A null list means the caller has no conditions, so they are read from the budget period
        // filter on the page; an empty result returns null.
        if (memberConditions == null) {
            memberConditions = this.getDimMemberQueryFilter(SysDimensionEnum.BudgetPeriod.getNumber());
        }
        if (CollectionUtils.isEmpty(memberConditions)) {
            return null;
        }
        Object memberObj = this.getModel().getValue(controlKey);
        // A String value in the period control means a multi-member filter, so the result is
        // derived from all filtered members; a DynamicObject means a single member, whose number
        // is returned as is.
        if (memberObj instanceof String) {
            List<kd.epm.eb.common.cache.impl.Member> finalFilterMembers = getFinalFilterMembers(memberConditions, modelCacheHelper, memberPropCache,
                    SysDimensionEnum.BudgetPeriod.getNumber(), bizModelId);
            String yearNumber = null;
            String periodNumber = null;
            for (kd.epm.eb.common.cache.impl.Member member : finalFilterMembers) {
                String number = member.getNumber();
                // Member numbers are split on the first dot into year and period. A number with no
                // dot yields a single element and counts as a year-level member.
                String[] split = number.split("\\.");
                if (yearNumber == null) {
                    yearNumber = split[0];
                    if (split.length > 1) {
                        periodNumber = split[1];
                    }
                } else {
                    // 非同年
                    if (!yearNumber.equals(split[0]))
                        return null;
                    // A member with no period part means a whole year was selected, so the year
                    // alone becomes the result and later period comparisons restart from null.
                    if (split.length == 1) {
                        periodNumber = null;
                    } else {
                        // Keeps the period picked by comparePeriod across all selected members of
                        // the same year, so the result is one "year.period" number, for example
                        // "FY2024.M03".
                        periodNumber = executeAnalyseUtil.comparePeriod(periodNumber, split[1]);
                    }
                }
            }
            if (periodNumber == null) {
                budgetPeriodNumber = yearNumber;
            } else {
                budgetPeriodNumber = yearNumber + "." + periodNumber;
            }
            return budgetPeriodNumber;
        }

        if (memberObj instanceof DynamicObject) {
            return ((DynamicObject) memberObj).getString("number");
        }

        return null;
    }

    private Dimension getPeriodDimension(List<Dimension> colDimensions) {
        String periodNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        return getDimension(colDimensions, periodNumber);
    }

    @Override
    public void initialize() {
        super.initialize();
        dealQueryString();
        EntryGrid entryGrid = this.getControl("entryentity1");
        entryGrid.addHyperClickListener(this);
    }

    private void dealQueryString() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString))
            return;

        // The query string is expected to hold exactly one "&ac=" segment. With none or more than
        // one, the page cache is left untouched.
        String[] split = queryString.split("&ac=");
        if (split.length != 2)
            return;

        IPageCache pageCache = this.getView().getPageCache();
        if ("search".equals(split[1])) {
            // On search, the pending column members and total flag staged under the "_change" keys
            // become the active ones. An empty pending total flag clears the active one, so the
            // total is not carried over.
            String colMembers_change = pageCache.get("colMembers_change");
            if (StringUtils.isNotEmpty(colMembers_change)) {
                pageCache.put("colMembers", colMembers_change);
            }
            // 合计
            String needTotal_change = pageCache.get("needTotal_change");
            if (StringUtils.isNotEmpty(needTotal_change)) {
                pageCache.put("needTotal", needTotal_change);
            } else {
                pageCache.remove("needTotal");
            }

        } else if ("loadScheme".equals(split[1])) {
            pageCache.put("loadScheme", "true");
        }
    }

    private boolean isFilterSchemeLoadOp() {
        RequestContext requestContext = RequestContext.getOrCreate();
        String queryString = requestContext.getQueryString();
        if (StringUtils.isEmpty(queryString))
            return false;

        String[] split = queryString.split("&ac=");
        if (split.length != 2)
            return false;

        //加载方案重置op
        return "reset".equals(split[1]);
    }

    @Override
    public String getBizAppId() {
        return getBizAppId4WF(false);
    }

    public String getAppIdFromMsgCentral(String appId, Long modelId) {
        return getAppIdFromMsgCentral4BGRP(appId, modelId);
    }

    public boolean notCheckPermInWorkFlow() {
        return false;
    }

    private void updateBtnShow(String btnKey, String emptyTypeShow) {

        Map<String, Object> language = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        // Only the zh_CN text of the control is replaced.
        language.put(LanguageUtils.getLang(Lang.zh_CN).toString(), emptyTypeShow);
        param.put("text", language);
        this.getView().updateControlMetadata(btnKey, param);
    }

    private void addNewCustomDim(SchemeDimension schemeDimension, DynamicObject curScheme,
                                 FormShowParameter formShowParameter) {

        long dataset = curScheme.getLong("bizmodel.id");
        long modelId = curScheme.getLong("model.id");

        List<Dimension> dimensions = DatasetServiceHelper.getInstance().listDimensionByDatasetId_Exec(dataset);
        Long bizModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(dataset);
        List<Long> controlDimension = executeAnalyseUtil.getControlDimension(bizModelId);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // 固定维度
        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();

        for (Dimension dimension : dimensions) {

            Long dimensionId = dimension.getId();
            // 只处理控制维度
            if (!controlDimension.contains(dimensionId)) {
                continue;
            }
            // 先判断维度 存不存在
            if (checkContain(schemeDimension.getRowDimensions(), dimensionId)
                    || checkContain(schemeDimension.getColDimensions(), dimensionId)
                    || checkContain(pageDimensions, dimensionId)) {
                continue;
            }
            // 再判断 内部公司
            if (SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }

            pageDimensions.add(dimension);

            String number = dimension.getNumber();
            // The new page dimension starts from its root member with range ALL, so by default it
            // covers the whole dimension.
            Member member = Member.loadFormCache(modelCacheHelper.getRootMember(number, dimension.getViewId()));

            // A missing root member stops scheme loading with a business exception rather than
            // adding a page dimension with no members.
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败。", "ExecuteAnalyseSchemeEditPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
            // 更新范围为全部
            member.setRange(RangeEnum.ALL.getIndex());
            List<Member> members = Collections.singletonList(member);

            dimension.setMembers(members);
        }
        boolean newEbForm;
        // The form is treated as new-style if the show parameter says so or the view itself
        // reports it; without a show parameter, only the view is checked.
        if (formShowParameter != null)
            newEbForm = "true".equals(formShowParameter.getCustomParam("newEbForm")) || NewEbAppUtil.isNewEbForm(this.getView());
        else
            newEbForm = NewEbAppUtil.isNewEbForm(this.getView());
        if (!newEbForm) {
            return;
        }

        // 新版表单移除内部公司维度
        Dimension dimension = null;
        // Only the first internal company dimension found is removed. The loop above never adds
        // one, but the scheme may already contain it.
        for (Dimension pageDimension : pageDimensions) {
            if (SysDimensionEnum.InternalCompany.getNumber().equals(pageDimension.getNumber())) {
                dimension = pageDimension;
                break;
            }
        }

        if (dimension != null) {
            pageDimensions.remove(dimension);
        }
    }

    private boolean checkContain(List<Dimension> dimensions, Long dimensionId) {
        // Returns false for an empty list or a null id. Dimensions with a null id would throw in
        // the comparison.
        if (dimensions.size() == 0 || dimensionId == null) {
            return false;
        }
        for (Dimension dimension : dimensions) {
            Long id = dimension.getId();
            if (id.equals(dimensionId)) {
                return true;
            }
        }
        return false;
    }

    private String memberConditionToString(List<MemberCondition> conditions, IModelCacheHelper modelCacheHelper,
                                           MemberPropCache memberPropCache, String dimNumber) {
        if (CollectionUtils.isEmpty(conditions)) {
            return "";
        }

        Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(this.getBizModelId(), dimNumber);
        List<String> list = new ArrayList<>(conditions.size());

        for (MemberCondition condition : conditions) {

            StringBuilder showItemValue = new StringBuilder();

            if (condition.isProp()) {
                //条件维度属性
                CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(IDUtils.toLong(condition.getId()));
                if (propertyValue == null) {
                    continue;
                }

                showItemValue.append(propertyValue.getName());
            } else {

                // 成员
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, IDUtils.toLong(condition.getId()));
                if (member == null) {
                    continue;
                }

                showItemValue.append(member.getName());
            }

            RangeEnum rangeEnum = RangeEnum.getRangeByVal(condition.getRange());

            // The range name is appended for every range except ONLY, giving text like
            // "name_range"; items are joined with ";".
            if (rangeEnum != null && RangeEnum.ONLY != rangeEnum) {
                showItemValue.append("_").append(rangeEnum.getName());
            }

            if (showItemValue.length() > 0) {
                list.add(showItemValue.toString());
            }
        }

        return StringUtils.join(list.toArray(), ";");
    }

    private boolean isShowLevel() {
        return (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_execanalysereport", "showlevel", () -> false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        Map<String, String> colKeyMap = this.getCurColKeyMap();
        String colKey = colKeyMap.get(fieldName);
        AnalysePreColType preColType = AnalysePreColType.getColByNumber(colKey);
        // Only control-balance columns open the detail form. Any other column type, or an unknown
        // column key, ends the click here.
        if (AnalysePreColType.CONTROL_BALANCE != preColType) {
            return;
        }
        if (StringUtils.isEmpty(colKey)) {
            return;
        }
        // Removing the "entryentity_" prefix and the "_" + colKey suffix leaves the column member
        // key used to look up colKeyMap.
        String colMember = fieldName.replace("entryentity_", "");
        colMember = colMember.replace("_" + colKey, "");
        Long modelId = this.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String member = null;
        SchemeDimension schemeDimension = this.getSchemeDimension();
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        if (colDimensions == null || colDimensions.size() == 0) {
            return;
        }
        // Only the first column dimension supplies the clicked column's member.
        Dimension dimension = colDimensions.get(0);
        if (StringUtils.isNotEmpty(colMember)) {
            // The amount range column takes its period from the "range_after" field; budget period
            // columns map to a period number; other columns use the mapped member number directly.
            if ("amountrange".equals(colMember)) {
                member = getMinOrMaxPeriodNumber(this.getModel().getValue("range_after"), modelCacheHelper, false);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                member = getMinOrMaxPeriodNumber(colKeyMap.get(colMember), modelCacheHelper, false);
            } else {
                member = colKeyMap.get(colMember);
            }

        }
        if (StringUtils.isEmpty(member)) {
            return;
        }

        Map<String, String> dimMemberMap = new HashMap<>(16);
        dimMemberMap.put(dimension.getNumber(), member);

        // 页维度设置的值
        Map<String, String> queryParam = this.getDynamicKeyMapping().getPanelKeyMapping();

        List<Dimension> pageDimensions = schemeDimension.getPageDimensions();
        for (Dimension pageDimension : pageDimensions) {
            String number = pageDimension.getNumber();
            String controlKey = executeAnalyseUtil.getControlKey(number, queryParam);
            String memberNumber = (String) this.getValue(controlKey, "number");
            // Budget period members from the page are replaced by the period number from
            // getMinOrMaxPeriodNumber, and only when that number is not empty; other page
            // dimensions keep their own number.
            if ("BudgetPeriod".equals(number)) {
                String maxPeriodNumber = getMinOrMaxPeriodNumber(memberNumber, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(number, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(number, memberNumber);
            }
        }
        long dataSetId = getDataSetId();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dataSetId);
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(bizModelId);
        //行维度
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity1", rowIndex);
        List<String> rowDimKeys = this.getRowDimKeys();
        List<String> rowDimControlKeys = AnalyseBudgetQueryService.getInstance().getRowDimControlKeys(rowDimKeys, getCurColKeyMap());
        // rowDimKeys and rowDimControlKeys are read by the same index, so they must have matching
        // order. A row member that cannot be resolved leaves any page value for that dimension in
        // place.
        for (int i = 0; i < rowDimControlKeys.size(); i++) {
            String dimKey = rowDimKeys.get(i);
            String rowDimControlKey = rowDimControlKeys.get(i);
            String rowMemberIdStr = entryRowEntity.getString(rowDimControlKey);
            Long rowMemberId = ConvertUtils.toLong(rowMemberIdStr);
            kd.epm.eb.common.cache.impl.Member rowMember = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), rowMemberId);
            if (rowMember == null) {
                continue;
            }
            if ("BudgetPeriod".equals(dimKey)) {
                String maxPeriodNumber = getMinOrMaxPeriodNumber(rowMember, modelCacheHelper, false);
                if (StringUtils.isNotEmpty(maxPeriodNumber)) {
                    dimMemberMap.put(dimKey, maxPeriodNumber);
                }
            } else {
                dimMemberMap.put(dimKey, rowMember.getNumber());
            }
        }
        log.info("dimMemberMap: " + SerializationUtils.toJsonString(dimMemberMap));
        // Row values override page values for the same dimension, because they are put into the
        // map later. Only the first returned balance is shown.
        Collection<IBudgetBalance> balances = new BgControlCallerImpl().queryBalance(modelId, Lists.newArrayList(dimMemberMap), Lists.newArrayList(BgControlSettingTypeEnum.MONTH.getNumber()), true, true, bizModelId);
        if (balances == null || balances.size() == 0) {
            return;
        }
        IBudgetBalance balance = balances.iterator().next();
        Map<String, Object> params = new HashMap<>(16);
        Collection<Dimension> userDefineDims = balance.getBizModel().getUserDefinedDimensions();
        String memberString = BgControlUtils.getMemberString(balance, true, userDefineDims);
        // 获取业务建模管控维度
        List<String> controlDimensions = AnalyseBudgetQueryService.getInstance().getControlDimensions(modelId, bizModelId, dataSetId);
        Map<String, Member> map = new HashMap<>(controlDimensions.size());
        for (String controlDimension : controlDimensions) {
            Member dimMember;
            // Each control dimension's member comes from the budget or actual side, as chosen by
            // isBudget; the map is sent serialized to the detail form.
            dimMember = balance.getMember(isBudget(balance), controlDimension);
            map.put(controlDimension, dimMember);

        }
        params.put("memberData", SerializationUtils.serializeToBase64(map));

        Map<String, Object> toMaps = balance.toMap();
        toMaps.put("definedDimMem", memberString);
        log.info("balances: " + SerializationUtils.toJsonString(toMaps));
        params.put("budgetBalance", SerializationUtils.serializeToBase64(toMaps));
        FormShowParameter parameter = new FormShowParameter();

        parameter.setFormId("eb_balancecaldetail");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);

    }

    private boolean isBudget(IBudgetBalance bgBalance) {
        Member bgEntity = bgBalance.getMember(true, SysDimensionEnum.Entity.getNumber());
        Member acEntity = bgBalance.getMember(false, SysDimensionEnum.Entity.getNumber());
        Member bgAccount = bgBalance.getMember(true, SysDimensionEnum.Account.getNumber());
        Member acAccount = bgBalance.getMember(false, SysDimensionEnum.Account.getNumber());
        // Returns true only when both the actual-side entity and account long numbers contain
        // their budget-side long numbers; otherwise the hyperlink handler reads control-dimension
        // members from the actual side. Any null member from the balance fails with a
        // NullPointerException.
        if (acEntity.getLongNumber().contains(bgEntity.getLongNumber()) && acAccount.getLongNumber().contains(bgAccount.getLongNumber()))
            return true;
        return false;
    }

}
