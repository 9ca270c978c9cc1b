/*
 * Narrows the member list of a shared-dimension picker to what the parent bill's budget control
 * setup allows. The override clones the parent form's data, resolves the bill's business org unit
 * and time through the control registry, picks the matching budget model and its start version,
 * then loads the bill's control schemes and turns them into control params through
 * getControlParams and builderParams. When filterNoneData is set, each param is expanded into
 * per-dimension leaf member sets and passed to an OLAP range analysis, and only the
 * shared-dimension members that come back are kept. Otherwise members are kept by matching each
 * param's own shared-dimension member. With no control params the inherited filtering runs
 * instead, and in every case the result is written into the caller's memberNumbers list in place.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekExecuteServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.control.ConditionUtils;
import kd.epm.eb.common.utils.obj.ObjectUtils;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.CalcObjectParameter;
import kd.epm.eb.control.impl.ControlParameter;
import kd.epm.eb.control.impl.model.BgControlData;
import kd.epm.eb.control.impl.model.BgControlScheme;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.utils.BgControlParamUtils;
import kd.epm.eb.control.utils.BgControlSchemeUtils;
import kd.epm.eb.control.utils.BgRegisterUtils;
import kd.epm.eb.control.utils.OQLBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Picker plugin that filters shared-dimension members through budget control schemes; it relies on
 * the inherited getBillNumber, getDimmensionNumber, getBizModelId and the log field.
 */
public class EbShareDimensionTreef7ByControlPlugin extends EbShareDimensionTreef7Plugin {

    /**
     * Rewrites memberNumbers in place; shareMemberNumbers is the candidate set and is only read.
     * It returns unchanged when the parent page is gone. Missing models, a missing start version
     * or missing schemes are reported through ControlException, and the last two are followed by a
     * return. A model whose control business model id differs from this picker's business model id
     * raises KDBizException.
     */
    @Override
    public void getFilterDataMemberNumbers(List<String> memberNumbers, Set<String> shareMemberNumbers, Boolean filterNoneData) {
        log.info("EbShareDimensionTreef7ByControl begin");
        String billNumber = super.getBillNumber();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        IControlParameter parameter = new ControlParameter();
        // The parent page is the bill that opened this picker; without it there is nothing to
        // derive control from, so the list stays as given.
        IFormView parentView = getView().getViewNoPlugin(formShowParameter.getParentPageId());
        if(parentView == null){
            return;
        }
        DynamicObject dataEntity = parentView.getModel().getDataEntity(true);
        // The control parameter is built from a clone of the parent's data entity rather than from
        // the parent view's live object.
        DynamicObject bizObjClone = (DynamicObject)OrmUtils.clone(dataEntity, true, false);
        parameter.setCalcParameter(new CalcObjectParameter(bizObjClone, (List)null));
        parameter.setHasShareQuery(true);

        LogStats logStats = new LogStats("budget-control-log : ");
        logStats.addInfo("begin ebShareByControl");
        // The registry gives the bill's business unit properties. objProps is read by position
        // below, index 0 as the org unit and index 1 as the business date, after checkDefaultProps
        // has checked them.
        String[] props = BgRegisterUtils.queryRegisterBizUnit(parameter.getEntityNumber());
        if (props == null)
            ControlException.notDefaultBizProp(parameter.getEntityNumber());

        Object[] objProps = BgRegisterUtils.getBizUnit(logStats, parameter, props);
        BgRegisterUtils.checkDefaultProps(logStats, objProps, props);

        BizOrgUnit bizOrgUnit = (BizOrgUnit) objProps[0];
        Date bizTime = (Date)objProps[1];
        BgControlData controlData = new BgControlData(null, bizOrgUnit, bizTime, logStats);
        controlData.setMultiControl(BgRegisterUtils.isMultiControl(props));

        logStats.add("bizOrgUnit(id = " + bizOrgUnit.getId() + "; number = " + bizOrgUnit.getNumber() + ")");
        logStats.add("bizTime = " + DateTimeUtils.format(DateTimeUtils.parse(bizTime)));

        //交易 模型列表
        Collection<BizModel> models = parameter.getBizUtils().queryModel(bizTime, false);
        //dims、bills、schemes等
        models = parameter.getBizUtils().filterModel(models, controlData);

        // Candidate models are those valid at bizTime, narrowed by filterModel against
        // controlData. More than one model is accepted only in multi-control mode, and even then
        // only the first model drives the dimensions, the business model check and the start
        // version below.
        if (models != null && !models.isEmpty()) {
            if (models.size() > 1 && !controlData.isMultiControl())
                ControlException.existMoreModel(models);

            //1. dim
            BizModel bizModel = models.iterator().next();
            List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(bizModel, false);
            dimensions = bizModel.filterControlDims(dimensions);
            bizModel.setDimension(dimensions);
            Long controlBusModelId = bizModel.getControlBusModelId();
            long bizModelId = super.getBizModelId();
            // Long.equals with the autoboxed long compares values, so 1001 against 1001 passes and
            // 1001 against 1002 throws. The picker's members only make sense for the business
            // model that the control resolved.
            if(!controlBusModelId.equals(bizModelId)){
                throw new KDBizException(ResManager.loadKDString("控制获取到的业务模型与共享的业务模型不一致。","EbShareDimensionTreef7Plugin_41", "epm-eb-formplugin", new Object[0]));
            }

            //2. version bgModel
            DynamicObject startVersion = bizModel.getStartVersion();
            if (startVersion == null) {
                ControlException.notModelOrVersion();
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bizModel.getId());

            //3.option record
            //数据类型
            long dataTypeId = startVersion.getLong("datatype.id");
            // The start version supplies the data type, audit trail and version members used to
            // scope the data query. Data type and audit trail fall back to the members numbered
            // Budget and ATTotal when their ids are not found. Version has no fallback and is left
            // out of the query when null.
            Member dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(),null, dataTypeId);
            if(dataTypeMember == null){
                dataTypeMember = modelCacheHelper.getMember(SysDimensionEnum.DataType.getNumber(),null, "Budget");
            }
            //审计跟踪
            long auditTrailId = startVersion.getLong("audittrail.id");
            Member auditTrailMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, auditTrailId);
            if(auditTrailMember == null){
                auditTrailMember = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, "ATTotal");
            }
            //版本
            long versionId = startVersion.getLong("version.id");
            Member versionMember = modelCacheHelper.getMember(SysDimensionEnum.Version.getNumber(), null, versionId);
            //单据数据
            controlData.setBizModels(models);

            //4.scheme
            Map<String, Collection<BgControlScheme>> schemas = BgControlSchemeUtils.query(controlData, billNumber, true);
            // An empty scheme map means the bill has no dimension mapping. It is reported per
            // entity in multi-control mode, and against the first model otherwise.
            if (schemas == null || schemas.isEmpty()) {
                if(controlData.isMultiControl()){
                    ControlException.notDimensionMappings(parameter.getEntityNumber());
                }else{
                    ControlException.notDimensionMapping(controlData.getBizModels().values().iterator().next(),parameter.getEntityNumber());
                }
                return;
            }

            //5.control Params
            Collection<IControlParam> controlParams = getControlParams(parameter, controlData, schemas);
            // No param means no control applies to this bill, so filtering falls back to the
            // inherited implementation.
            if (controlParams.isEmpty()) {
                //不存在控制
                super.getFilterDataMemberNumbers(memberNumbers,shareMemberNumbers,filterNoneData);
                return;
            }

            // One connection variable serves all datasets of a param. It is closed before each new
            // one is opened and again in the finally block, so at most one is open at a time.
            OlapConnection connection = null;
            String shareDimNumber = super.getDimmensionNumber();
            // Union of the shared members found across every param and dataset; the set drops
            // duplicates.
            Set<String> existDataMemberNumbers = new HashSet<>(shareMemberNumbers.size());
            if(filterNoneData){
                for (IControlParam controlParam : controlParams) {
                    // Zero means no dataset restriction. When the param's account member number
                    // differs from the account dimension number and the member is found, its
                    // dataset id is used. For example, an account member in dataset 7 limits the
                    // scan below to dataset 7, while a member numbered like the dimension, or an
                    // unknown number, lets every dataset through.
                    Long accountDatasetId = 0L;
                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);

                    //获取科目对应的数据集
                    String accountDimNumber = SysDimensionEnum.Account.getNumber();
                    kd.epm.eb.common.model.Member accountMem = ((BudgetBalance) controlParam).getMember(true, accountDimNumber);
                    if(!accountDimNumber.equals(accountMem.getNumber())){
                        Member member = helper.getMember(accountDimNumber, null, accountMem.getNumber());
                        if(member != null){
                            accountDatasetId = member.getDatasetId();
                        }
                    }
                    try {
                        //遍历数据集，理论怎么会有多个数据集。。。
                        List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
                        for(Dataset dataset:allDatasets){
                            if(accountDatasetId >0 && !accountDatasetId.equals(dataset.getId())){
                                continue;
                            }
                            //初始化map
                            Map<String, Set<String>> executeMap = new HashMap<>(16);
                            //初始化可用的成员
                            executeMap.put(SysDimensionEnum.DataType.getNumber(), dataTypeMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            executeMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrailMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            if(versionMember != null) {
                                executeMap.put(SysDimensionEnum.Version.getNumber(), versionMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                            }
                            //遍历维度
                            List<String> dimNumList = helper.getDimensionList(dataset.getId())
                                    .stream()
                                    .map(BaseCache::getNumber).collect(Collectors.toList());
                            for(String dimNumber:dimNumList){
                                // Version, data type and audit trail were already filled from the
                                // start version, so they are skipped here to keep those values.
                                if(dimNumber.equals(SysDimensionEnum.Version.getNumber()) ||
                                        dimNumber.equals(SysDimensionEnum.DataType.getNumber())||
                                        dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())){
                                    continue;
                                }
                                kd.epm.eb.common.model.Member budMember = ((BudgetBalance) controlParam).getMember(true, dimNumber);
                                //viewId 一定要换成切换业务模型前的id
                                Long viewId = BusinessModelServiceHelper.getInstance().getViewId(controlBusModelId, dimNumber, modelId);
                                Member member = helper.getMember(dimNumber, viewId, budMember.getNumber());
                                if(member != null) {
                                    executeMap.put(dimNumber, member.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                                }
                            }
                            //根据上述结构查询，看掉哪些模型的dataset上对这个共享维度没有筛选
                            if (connection != null) {
                                connection.Close();
                                connection = null;
                            }
                            connection = ShrekOlapServiceHelper.getConnection(helper.getModelobj(),dataset);
                            // The result is keyed by dimension number, and only the shared
                            // dimension's entry is read. A missing or empty entry adds nothing.
                            Map<String, Set<String>> hasTrimRightMap = ShrekExecuteServiceHelper.analyzeRange(helper.getModelobj(), dataset, null, executeMap);
                            Set<String> members = hasTrimRightMap.get(shareDimNumber);
                            if(CollectionUtils.isNotEmpty(members)){
                                existDataMemberNumbers.addAll(members);
                            }
                        }
                    }finally {
                        if (connection != null) {
                            connection.Close();
                            connection = null;
                        }
                    }
                }
                // The found members replace memberNumbers rather than being intersected with
                // shareMemberNumbers. If no dataset returned any, the picker gets an empty list.
                memberNumbers.clear();
                memberNumbers.addAll(existDataMemberNumbers);
            }else{
                //不再过滤无数据的成员，但是仍然需要过滤共享维度未在控制维度中建立的成员
                Set<String> actShareMemberNumbers = new HashSet<>(shareMemberNumbers.size());
                for (IControlParam controlParam : controlParams) {
                    Long modelId = controlParam.getBizModel().getId();
                    IModelCacheHelper helper = ModelCacheContext.getOrCreate(modelId);
                    kd.epm.eb.common.model.Member member = ((BudgetBalance) controlParam).getMember(true, shareDimNumber);
                    Long viewId = BusinessModelServiceHelper.getInstance().getViewId(controlBusModelId, shareDimNumber, modelId);
                    Member shareMember = helper.getMember(shareDimNumber, viewId, member.getNumber());
                    // A param whose member isn't found in the view, or is numbered like the
                    // dimension itself, restricts nothing, so all candidates are kept. Otherwise
                    // only that member survives, and only if it is a candidate. With candidates
                    // {E01, E02}, a param on E01 adds E01, a dimension-numbered one adds both, and
                    // one on E03 adds nothing.
                    if(shareMember == null || shareDimNumber.equals(shareMember.getNumber())){
                        actShareMemberNumbers.addAll(shareMemberNumbers);
                    }else{
                        if(shareMemberNumbers.contains(member.getNumber())){
                            actShareMemberNumbers.add(member.getNumber());
                        }
                    }
                }
                memberNumbers.clear();
                memberNumbers.addAll(actShareMemberNumbers);
            }
        } else {
            // No model matched the org unit and business time.
            ControlException.notModelOrVersion();
        }
        log.info("EbShareDimensionTreef7ByControl end memberNumbers "+ JSON.toJSONString(memberNumbers));
    }

    /**
     * Turns each scheme group into control params. Within a group, schemes are tried in order: per
     * business model key only the first scheme counts, and the group stops at the first scheme
     * whose builderParams result is non-null. Models not handled in a group are collected under
     * that group's key. Multi-control reports any such model, while single control reports only an
     * empty overall result, naming the first model. Returns the params in group order.
     */
    @NotNull
    private Collection<IControlParam> getControlParams(IControlParameter parameter, BgControlData controlData, Map<String, Collection<BgControlScheme>> schemas) {
        DynamicObject model = null;
        //是否存在启用方案。
        boolean hasSchema = false;
        // Holds the bill rows for the current scheme as field-to-value maps. It is cleared before
        // each scheme and may be replaced by the ObjectUtils.toMap output.
        List<Map<String, Object>> propsMap = new LinkedList<>();
        OQLBuilder oqlBuilder = new OQLBuilder();
        // Business model keys already handled in the current group. It is reset at the start of
        // each group, so a key handled in one group is tried again in the next.
        Set<Long> hasSchemeKeys = new HashSet<>(10);
        BizModel bizModel = null;
        //所有模型，是否展示匹配不上维度映射
        Map<String, Collection<BizModel>> bizModelMap = new HashMap<>(10);

        //scheme、bizOrg、bizTime相同，针对所有职能
        //bizModel、budgetOrg、biz相同，控制维度相同
        Collection<IControlParam> controlParams = new LinkedList<>();
        for (Map.Entry<String, Collection<BgControlScheme>> _schemas : schemas.entrySet()) {
            hasSchemeKeys.clear();
            hasSchema = false;
            for (BgControlScheme schema : _schemas.getValue()) {
                //排除掉schema相同，模型相同的情况。只需要选择第一个模型即可。
                if (hasSchemeKeys.contains(schema.getBizModelKey()))
                    continue;

                bizModel = controlData.getBizModels().get(schema.getBizModelKey());
                if (bizModel == null) {
                    log.info("budget-control-log : nofound-scheme=" + schema.getBizModelKey());
                    continue;
                }
                propsMap.clear();
                // The OQL builder derives the field list and filter from the scheme, the bill
                // entity and controlData. Both loading branches below read them.
                oqlBuilder.builder(parameter, parameter.getEntityNumber(), controlData, schema, true);
                //业务单据
                if (parameter.getControlManager().isStandard()) {
                    // Standard bills load rows from the database when no bill object is attached.
                    // Otherwise the attached object is filtered with the same filter. The
                    // try-with-resources closes the DataSet.
                    if (parameter.getBizObj() == null) {
                        try(DataSet ds = QueryServiceHelper.queryDataSet("queryBizBill", parameter.getEntityNumber(), oqlBuilder.getFields(), oqlBuilder.getBuilder().toArrays(), null)) {
                            propsMap.addAll(CommonServiceHelper.transDataSet(ds));
                        }
                    } else {
                        model = ObjectUtils.filterObject(parameter.getBizObj(), oqlBuilder.getBuilder().toArrays(), true);
                        // A null filter result leaves propsMap empty, so the condition and params
                        // below run over no rows.
                        if (model != null) {
                            propsMap = ObjectUtils.toMap(model, oqlBuilder.getFields().split(","));
                        }
                    }
                //补录单据
                } else {
                    // Supplementary bills supply raw maps. Keys are lower-cased, so BizOrg becomes
                    // bizorg, and values are kept as they are.
                    Map.Entry<String, Object> entry = null;
                    Map<String, Object> propMap = null;
                    for (Map<String, Object> bizObj : parameter.getBizObjMaps()) {
                        propMap = Maps.newHashMapWithExpectedSize(bizObj.size());
                        Iterator<Map.Entry<String, Object>> iter = bizObj.entrySet().iterator();
                        while (iter.hasNext()) {
                            entry = iter.next();
                            propMap.put(entry.getKey().toLowerCase(), entry.getValue());
                        }
                        propsMap.add(propMap);
                    }
                }
                // A logging failure is swallowed so that it cannot stop building the params.
                try {
                    log.info("budget-control-log : " + JSONUtils.toString(propsMap));
                } catch (Throwable throwable) {
                }
                // A scheme with a condition keeps only the rows for which its filter evaluates
                // true, binding each row to the evaluator in turn. Matches go into a separate list
                // first and are then copied back, so propsMap isn't changed while it is being
                // iterated.
                if (StringUtils.isNotEmpty(schema.getCondition())) {
                    controlData.getStats().addInfo("begin-run-condition.");
                    log.info("budget-control-log : " + schema.getCondition());

                    List<Map<String, Object>> _filterProps = Lists.newArrayListWithCapacity(propsMap.size());
                    ConditionUtils utils = ConditionUtils.get();
                    ConditionUtils.QFilterEvaluator evaluator = new ConditionUtils.QFilterEvaluator();
                    for (Map<String, Object> variable : propsMap) {
                        evaluator.setValues(variable);
                        if (utils.run(schema.getFilter(), evaluator))
                            _filterProps.add(variable);
                    }

                    propsMap.clear();
                    propsMap.addAll(_filterProps);
                    controlData.getStats().add("end-run-condition.");
                }
                // The key counts as handled once its rows are ready, even if builderParams later
                // returns null, so later schemes for the same model in this group are skipped.
                hasSchemeKeys.add(schema.getBizModelKey());
                hasSchema = true;

                //加载方案指定的控制维度
                if (schema.hasMapping(controlData.getBizModels().get(schema.getBizModelKey())))
                    schema.loadMapping(controlData.getBizModels().get(schema.getBizModelKey()));

                // The first non-null result ends the group. A null result lets the next scheme
                // with a different model key be tried.
                Collection<IControlParam> _params = builderParams(parameter, schema, controlData, oqlBuilder.getProps(), propsMap);
                if (_params != null) {
                    controlParams.addAll(_params);
                    break;
                }
            }

            //到当前方案还未配置预算模型
            for (BizModel _bizModel : controlData.getBizModels().values())
                if (!hasSchemeKeys.contains(_bizModel.getKey()))
                    bizModelMap.computeIfAbsent(_schemas.getKey(), f -> new ArrayList<>(10)).add(_bizModel);
        }

        // In multi-control mode any model left unmapped in any group is reported. In single
        // control only an empty overall result is reported, against the first model.
        if (controlData.isMultiControl()) {
            if (!bizModelMap.isEmpty()) {
                ControlException.notDimensionMappings(bizModelMap, parameter.getEntityNumber(), null);
            }
        } else {
            if (controlParams.isEmpty()) {
                ControlException.notDimensionMapping(controlData.getBizModels().values().iterator().next(),parameter.getEntityNumber());
            }
        }
        return controlParams;
    }

    /**
     * Delegates to BgControlParamUtils, passing the scheme, the OQL builder's property map and the
     * prepared rows.
     */
    private Collection<IControlParam> builderParams(IControlParameter parameter, BgControlScheme schema, BgControlData controlData, Map<String, String> props, List<Map<String, Object>> propsMap){
        return BgControlParamUtils.get().setParameter(parameter).setScheme(schema).builderParams(controlData,props,propsMap);
    }
}
