package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaExtend;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener,
        Serializable {

    /**
     * Placeholder character that marks each formula member position in the formula text while it
     * is being reduced for storage.
     */
    private static final Character markStr2 = '?';

    /**
     * 重建容差值字段：值为 "A" 时范围为 [0,9999999]，否则为 [0,1]
     *
     * @param newVal
     */
    private void updateFailoverVal(Object newVal) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("容差值", "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0])));
        DecimalField field = new DecimalField();
        field.setKey("failoverval");
        fieldAp.setField((Field) field);
        field.setMustInput(true);
        field.setScale(10);
        field.setZeroShow(true);
        // With "A" the tolerance is an absolute amount up to 9999999. With any other value it is a
        // ratio between 0 and 1. A null newVal throws here.
        if (newVal.equals("A")) {
            field.setDataScope("[0,9999999]");
        } else {
            field.setDataScope("[0,1]");
        }
        // A freshly built control replaces the existing failoverval control, so the new range,
        // scale 10, and the mandatory flag take effect on the page.
        getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            String opType = ((FormOperate) args.getSource()).getType();
            if ("save".equals(opType)) {
                OperationStatus status = getView().getFormShowParameter().getStatus();
                if (OperationStatus.ADDNEW.equals(status)) {
                    writeLog("addnew", new MultiLangEnumBridge("勾稽关系新增", "ExamineListPlugin_50", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("勾稽关系新增成功", "ExamineListPlugin_51", "epm-eb-formplugin"));
                } else {
                    writeLog("save", new MultiLangEnumBridge("勾稽关系修改", "ExamineListPlugin_59", "epm-eb-formplugin"),
                            new MultiLangEnumBridge("勾稽关系修改成功", "ExamineListPlugin_60", "epm-eb-formplugin"));
                }
                // The examine cache of the model is cleared after a save so that later reads pick
                // up the changed rule.
                ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                Long modelId = getModelId();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();
                List<MemberQuoteDao> quotes = Lists.newLinkedList();
                Long resourceId = (Long) getModel().getValue("id");
                String rangeStrs = (String) getModel().getValue("rangediminfo");
                if (StringUtils.isNotBlank(rangeStrs)) {
                    // rangediminfo is JSON that maps a dimension number to its member conditions.
                    // Each condition becomes one member-quote record for this rule.
                    Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
                    });
                    for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                        String dimensionNumber = dimMemberConditionEntry.getKey();
                        Dimension dimension = dimensionMap.get(dimensionNumber);
                        List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                        if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
                            for (MemberCondition memberCondition : dimMemberCondition) {
                                String memberNumber = memberCondition.getNumber();
                                // Period variables are not dimension members. They are looked up
                                // in eb_periodvariable and recorded as VARIABLE quotes; when no
                                // variable matches, nothing is recorded.
                                if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
                                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                                    if (dynamicObject != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                    }
                                } else {
                                    // Range members are resolved within the view given by the
                                    // condition. Formula members below are resolved through the
                                    // dimension structure by number only.
                                    Member member = dimension.getMember(IDUtils.toLong(memberCondition.getViewId()), memberNumber);
                                    if (member != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                    }
                                }
                            }
                        }
                    }
                }
                // Members used in the formula itself are also recorded as quotes, in addition to
                // those in the check range.
                for (ExamineFormulaInfo examineFormulaInfo : getFormulaInfo().values()) {
                    for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                        String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
                        String memberNumber = (String) tempList.getValueByPropName("number");
                        Dimension dimension = dimensionMap.get(dimensionNumber);
                        if (TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())) {
                            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model", "=", modelId).and("dimension.id", "=", dimension.getId()).and("number", "=", memberNumber).toArray());
                            if (dynamicObject != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), Long.valueOf(dynamicObject.getLong("id")), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        } else {
                            Member member = dimension.getStructOfMember(memberNumber);
                            if (member != null) {
                                quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                            }
                        }
                    }
                }
                // The quote service is called only when at least one reference was resolved.
                if (!quotes.isEmpty()) {
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                            new Object[]{quotes});
                }
                String currentMemberKey = getPageCache().get("currentmemberkey");
                Boolean isApply = (Boolean) getModel().getValue("templatetype");
                // The formula dimension display is refreshed after a save only for rules that are
                // not of template type.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(currentMemberKey) && !isApply) {
                    showFormulaDimByCurrMemKey(currentMemberKey);
                }
                // The page is marked unchanged after a successful save, both in the page cache
                // flag and in the data model.
                getPageCache().put("datachange", "false");
                getModel().setDataChanged(Boolean.FALSE);
            } else if ("new".equals(opType)) {
                showExamineBaseInfo();
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            // Cross-dataset validation runs only for the Save operation.
            if (args.getSource() instanceof Save) {
                MulBasedataDynamicObjectCollection mutigroup = (MulBasedataDynamicObjectCollection) getModel().getValue("mutigroup");
                // This collects the Account members from the range of every selected group, so
                // that they can be checked against the rule's own Account range.
                Set<String> allGroupAccount = new HashSet<String>(16);
                if (CollectionUtils.isNotEmpty(mutigroup)) {
                    Set<Long> ids = mutigroup.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids);
                    examineGroups.forEach(x -> {
                        Set<String> memNum = x.getDimMemberRangeMap().get(SysDimensionEnum.Account.getNumber());
                        if (CollectionUtils.isNotEmpty(memNum)) {
                            allGroupAccount.addAll(memNum);
                        }
                    });
                }
                String rangeStrs = (String) getModel().getValue("rangediminfo");
                checkRange(rangeStrs, allGroupAccount);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            this.log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。",
                    "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * Every Account member in the check range, together with every Account member of the selected
     * groups, must belong to one dataset. The first range member fixes that dataset. When the
     * range has no Account members, the group accounts are not checked at all.
     */
    private void checkRange(String rangeStrs, Set<String> allGroupAccount) {
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        if (org.apache.commons.lang.StringUtils.isNotBlank(rangeStrs)) {
            Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangeStrs, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
            for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                String dimensionNumber = dimMemberConditionEntry.getKey();
                List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                Long datasetIdLong = null;
                if (CollectionUtils.isNotEmpty(dimMemberCondition)) {
                    for (MemberCondition memberCondition : dimMemberCondition) {
                        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, memberCondition.getNumber());
                            Long itemDatasetIdLong = accountMember.getDatasetId();
                            // datasetIdLong is reset per dimension entry, so only entries for the
                            // Account dimension ever set or compare it.
                            if (datasetIdLong == null) {
                                datasetIdLong = itemDatasetIdLong;
                            } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                                throw new KDBizException(ResManager.loadKDString("检查范围中科目的所有成员必须属于同一个数据集，请检查。", "EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
                            }
                            // The group accounts are re-checked against the fixed dataset for each
                            // range condition. The result is the same each time; only the cost
                            // grows.
                            for (String number : allGroupAccount) {
                                Member accountMember1 = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, number);
                                if (!datasetIdLong.equals(accountMember1.getDatasetId())) {
                                    throw new KDBizException(ResManager.loadKDString("检查范围中科目的所有成员必须属于同一个数据集，请检查。", "EbExamineEditPlugin_54", "epm-eb-formplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Validates the edited formula and writes the formula, formula extension, and dimension range
     * into the model in storage form. It throws KDBizException on a format error, on a missing
     * main-dimension member, on a parse failure, or on a range overlap with another enabled rule.
     */
    private void changeObject2StrB4Save(String number, String formulaStr) {
        Map<String, ExamineFormulaInfo> formulaMembInfo = getFormulaInfo();
        // Drops cached member infos whose display key no longer occurs anywhere in the formula
        // text. This keeps only the members the user still references before the formula is
        // reduced.
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);
        // Turns every "$$pp$$" placeholder left by dealFormulaStr into a single '?' marker, so
        // that the positional filtering below can count members one character at a time.
        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());
        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<>(16);
        // i is the position of each key in the key set's iteration order. It is later matched
        // against the position of each '?' marker.
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                // The formula is reduced so that each member position is a single '?'. Any other
                // character is kept. Each '?' is dropped only if its position among all '?' marks
                // is listed in errorIndex. Because of the short-circuit, i advances only on '?'
                // characters. For example, "a?b?c" with errorIndex [1] becomes "a?bc".
                if (chars[j] != markStr2 || !errorIndex.contains(i++)) {
                    sb.append(chars[j]);
                }
            }
            formulaStr = sb.toString();
        }
        String errorInfo = checkFormulaFormat(formulaStr);
        if (org.apache.commons.lang.StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }

        if (org.apache.commons.lang.StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        updataFormulaInfoCache(formulaMembInfo);
        List<ExamineFormulaExtend> examineFormulaExtends = formulaMembInfo.values().stream().map(x -> ExamineFormulaExtend.mapOf(x)).collect(Collectors.toList());
        IDataModel dataModel = getModel();
        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);
        dataModel.setValue("rangediminfo", rangeDimStr);
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", getMainDimensionNumber());
            // Every member referenced in the formula must carry a member of the main dimension;
            // otherwise saving is rejected.
            if (dimNum == null) {
                throw new KDBizException(ResManager.loadKDString("请设置公式的勾稽关系维度成员。", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]));
            }
        }
        // Parsing has to run on the reduced storage string, because that is the form that is
        // persisted and later evaluated.
        String finalFormulaStr = ExamineServiceHelper.reduceFormulaModel2DBStr(formulaStr, formulaMembs);
        //校验公式是否有错误
        IExpress express;
        try {
            express = ExamineUtils.parse(finalFormulaStr);
        } catch (Exception e) {
            this.log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("公式格式不正确，请仔细检查。", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }
        //检查公式格式是否是真公式
        ExamineUtils.tryOnceMockCheck(number, express, getModelId());

        dataModel.setValue("formula", finalFormulaStr);
        dataModel.setValue("formulaextend", JsonUtils.getJsonString(examineFormulaExtends));
        String currId = dataModel.getValue("id").toString();
        //启用状态下校验与其他相同公式的维度范围是否重复（排除自己）
        String status = dataModel.getValue("status").toString();
        // The duplicate-range check applies only when the rule is enabled.
        if ("true".equals(status)) {
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }
    }

    /**
     * Rejects the rule when another cached rule has the identical stored formula and its scope
     * overlaps this one. Two scopes overlap when they share at least one dimension and, for every
     * shared dimension where both sides list members, the member sets intersect. A dimension that
     * is empty on either side does not separate them. For example, this rule {Account:[a1,a2]}
     * against another {Account:[a2]} conflicts. Against {Account:[a3]}, or against a rule sharing
     * no dimension, it does not.
     */
    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromLocalCache(getModelId()).getExamineDtoList();
        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), getBizModelId());
        if (examineDtos != null) {
            for (ExamineDto examineDto : examineDtos) {
                // The rule itself is excluded by comparing ids as strings.
                if (examineDto.getId().toString().equals(id)) {
                    continue;
                }
                if (examineDto.getFormulaStr().equals(finalFormulaStr)) {
                    final Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(), examineDto.getScopes().keySet());
                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                        continue;
                    }
                    boolean existEmptyMemberNumberStringIntersectionSet = false;
                    for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                        final Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                        final Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet) || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                            continue;
                        }
                        final Collection<String> memberNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                        if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                            existEmptyMemberNumberStringIntersectionSet = true;
                            // A single disjoint shared dimension is enough to make the two scopes
                            // non-overlapping.
                            break;
                        }
                    }
                    if (!existEmptyMemberNumberStringIntersectionSet) {
                        throw new KDBizException(ResManager.loadResFormat("%1与%2勾稽关系的适用范围重复，请检查",
                                "EbExamineEditPlugin_66", "epm-eb-formplugin",
                                new Object[]{getModel().getValue("number"), examineDto.getNumber()}));
                    }
                }
            }
        }
    }

}
