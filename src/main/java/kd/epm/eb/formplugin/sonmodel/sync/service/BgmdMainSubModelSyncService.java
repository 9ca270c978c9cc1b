/*
 * Synchronises a sub-model with its main model. modelSync resolves both models from the sub-model
 * number, requires equal data sources and the executing user's model permission, and turns the
 * scheme's creation way into a per-form id scope for syncSubModel. syncSubModel holds a
 * distributed lock per sub-model and loads model JSON to sort rows into add, empty, modify,
 * modify-add and delete sets. It then pulls in members referenced by rule sets, examines and
 * templates, re-parents members, and deletes and imports inside one new transaction. A shared form
 * → number → message error map becomes log rows whose statuses set the sub-model's sync status.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.sonmodel.MainSubTransportRangeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.DataModelFormCommon;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubLoadModelJsonParam;
import kd.epm.eb.formplugin.dataModelTrans.api.MainSubModelTransApi;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelICUtil;
import kd.epm.eb.formplugin.dataModelTrans.part.DataModelViewUtil;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubConfig;
import kd.epm.eb.formplugin.rulemanage.utils.RuleRefMember;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubListDataFilterUtil;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.constant.BgmdMainSubModelSyncConstant;
import kd.epm.eb.formplugin.sonmodel.sync.entity.BgmdMainSubModelLog;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncStatusEnum;
import kd.epm.eb.formplugin.sonmodel.sync.enums.MainSubModelSyncTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.cache.TemplateCache;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;


/**
 * Used through the holder-based singleton below. Its only field is the logger, so each sync keeps
 * its state in local maps passed from method to method, and concurrent calls for different
 * sub-models share nothing here.
 */
public class BgmdMainSubModelSyncService {

    private final static Log log = LogFactory.getLog (BgmdMainSubModelSyncService.class);

    /**
     * Initialization-on-demand holder: the JVM initialises InnerClass, and so builds the instance,
     * only on the first getInstance call, and class initialisation is thread-safe without explicit
     * locking.
     */
    private static class InnerClass {

        private static final BgmdMainSubModelSyncService instance = new BgmdMainSubModelSyncService();
    }

    public static BgmdMainSubModelSyncService getInstance() {

        return InnerClass.instance;
    }

    /**
     * Switches for one sync run. Every category flag starts true, so the shorter constructors,
     * which set only the examine and rule flags, leave template, add, delete and modify sync
     * enabled. isAddSync starts false and formView null unless a constructor or setter changes
     * them.
     */
    public static class ModelSyncParam {
        private String subModelNumber;
        private boolean isSyncExamine = true;
        private boolean isSyncBizRule = true;
        private boolean isSyncTemplate = true;
        private boolean isSyncAdd = true;
        private boolean isSyncDelete = true;
        private boolean isSyncModify = true;
        /**
         * Checked against the main model in modelSync and written into every sync log row as the
         * executing user.
         */
        private Long executeUserId;
        /**
         * Read only by downLoadJsonFile, which returns at once when this is null, so a run without
         * a view never writes the JSON file.
         */
        private IFormView formView = null;

        /**
         * Under PARTIAL_SYNC, true makes both the modify and the add detection in syncSubModel
         * load the model with the BIZMODEL transport type instead of PARTIAL_SYNC.
         */
        private boolean isAddSync = false;

        /**
         * Sets every switch explicitly; formView stays null, so no JSON download happens for runs
         * built this way.
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, boolean isSyncTemplate
                , boolean isSyncAdd, boolean isSyncDelete, boolean isSyncModify, Long executeUserId, boolean isAddSync){
            this.subModelNumber = subModelNumber;
            this.isSyncExamine = isSyncExamine;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncTemplate = isSyncTemplate;
            this.isSyncAdd = isSyncAdd;
            this.isSyncDelete = isSyncDelete;
            this.isSyncModify = isSyncModify;
            this.executeUserId = executeUserId;
            this.isAddSync = isAddSync;
        }

        /**
         * 仅同步业务流程和业务规则的时候
         *
         * @param subModelNumber
         * @param isSyncExamine
         * @param isSyncBizRule
         * @param executeUserId
         * @param isAddSync
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId,
                              boolean isAddSync) {
            // Only the subject, the examine and rule flags, the user and isAddSync change;
            // template, add, delete and modify keep their default of true.
            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;
            this.isAddSync = isAddSync;
        }

        /**
         * 仅同步业务流程和业务规则的时候
         *
         * @param subModelNumber
         * @param isSyncExamine
         * @param isSyncBizRule
         * @param executeUserId
         * @param formView
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId
                , IFormView formView, boolean isAddSync){
            // Same as the constructor above but also keeps a form view, which lets
            // downLoadJsonFile read the download checkbox from it.
            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;
            this.isAddSync = isAddSync;
            this.formView = formView;
        }


        /**
         * 仅同步业务流程和业务规则的时候
         *
         * @param subModelNumber
         * @param isSyncExamine
         * @param isSyncBizRule
         * @param executeUserId
         * @param formView
         */
        public ModelSyncParam(String subModelNumber, boolean isSyncExamine, boolean isSyncBizRule, Long executeUserId, IFormView formView){
            // isAddSync keeps its default of false here, so a PARTIAL_SYNC run built this way uses
            // the full partial load for both detection passes.
            this.subModelNumber = subModelNumber;
            this.isSyncBizRule = isSyncBizRule;
            this.isSyncExamine = isSyncExamine;
            this.executeUserId = executeUserId;
            this.formView = formView;
        }

        public boolean isSyncTemplate() {
            return isSyncTemplate;
        }

        public void setSyncTemplate(boolean syncTemplate) {
            isSyncTemplate = syncTemplate;
        }

        public boolean isSyncAdd() {
            return isSyncAdd;
        }

        public void setSyncAdd(boolean syncAdd) {
            isSyncAdd = syncAdd;
        }

        public boolean isSyncDelete() {
            return isSyncDelete;
        }

        public void setSyncDelete(boolean syncDelete) {
            isSyncDelete = syncDelete;
        }

        public boolean isSyncModify() {
            return isSyncModify;
        }

        public void setSyncModify(boolean syncModify) {
            isSyncModify = syncModify;
        }

        public boolean isAddSync() {
            return isAddSync;
        }

        public void setAddSync(boolean addSync) {
            isAddSync = addSync;
        }

        public IFormView getFormView() {
            return formView;
        }

        public void setFormView(IFormView formView) {
            this.formView = formView;
        }

        public Long getExecuteUserId() {
            return executeUserId;
        }

        public void setExecuteUserId(Long executeUserId) {
            this.executeUserId = executeUserId;
        }

        public String getSubModelNumber() {
            return subModelNumber;
        }

        public void setSubModelNumber(String subModelNumber) {
            this.subModelNumber = subModelNumber;
        }

        public boolean isSyncExamine() {
            return isSyncExamine;
        }

        public void setSyncExamine(boolean syncExamine) {
            isSyncExamine = syncExamine;
        }

        public boolean isSyncBizRule() {
            return isSyncBizRule;
        }

        public void setSyncBizRule(boolean syncBizRule) {
            isSyncBizRule = syncBizRule;
        }
    }

    private Long queryModelDataSourceId(Long modelId) {
        // Returns 0L both for an empty id and for a model with no row, and the result is a boxed
        // Long, so callers compare it with equals.
        if (IDUtils.isEmptyLong(modelId)) {
            return 0L;
        }

        QFilter filter = new QFilter("id", "=", modelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "datasource", filter.toArray());
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("datasource");
    }

    public void modelSync(ModelSyncParam modelSyncParam) {
        // Entry point for one sub-model. Most precondition failures return quietly with at most an
        // info log; only a data source mismatch throws. The creation way stored on the scheme
        // picks how much of the main model is in scope before syncSubModel does the work.
        if (modelSyncParam == null) {
            return;
        }
        String subModelNumber = modelSyncParam.getSubModelNumber();

        DynamicObject mainModelObj = queryMainModelObj(subModelNumber);
        if (mainModelObj == null) {
            return;
        }

        DynamicObject subModelObj = queryModelObj(subModelNumber);
        if(subModelObj == null) {
            return;
        }

        // 主/子模型数据源不一致 不能同步
        long mainModelId = mainModelObj.getLong("id");
        long subModelId = subModelObj.getLong("id");
        Long mainModelDataSourceId = queryModelDataSourceId(mainModelId);
        Long subModelDataSourceId = queryModelDataSourceId(subModelId);

        // equals is needed because these are boxed Longs; comparing them with != would compare
        // references for ids outside the small-value cache.
        if (!mainModelDataSourceId.equals(subModelDataSourceId)) {
            addLog("0", "datasource not equal.");
            throw new KDBizException(ResManager.loadKDString("主子体系数据源不一致，不允许同步。", "BgmdMainSubModelSyncService_1", "epm-eb-formplugin", new Object[0]));
        }

        // 同步者为主模型管理员
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(null, modelSyncParam.getExecuteUserId());
        if (CollectionUtils.isEmpty(limitedModelListByUser)) {
            addLog("1", "no model manager perm");
            return;
        }

        if (!limitedModelListByUser.contains(mainModelObj.getLong("id"))) {
            addLog("2", "no model manager perm");
            return;
        }

        // The scheme row holds the creation way, the business models and the related base data
        // entries that decide the scope passed on.
        DynamicObject mainSubModelBaseScheme = MainSubModelService.getInstance().getMainSubModelId(subModelNumber);
        if (mainSubModelBaseScheme == null) {
            return;
        }

        String foundway = mainSubModelBaseScheme.getString("foundway"); // 1：按模型新建 2：按业务模型新建 3：按基础资料新建
        // Way 1 passes a null scope with OutputTypeEnum.ALL; syncSubModel then leaves the load
        // parameter null, so loading is not limited by id.
        if ("1".equalsIgnoreCase(foundway)) {
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, null, OutputTypeEnum.ALL,
                    modelSyncParam);
        } else if ("2".equalsIgnoreCase(foundway)) {
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            Set<Long> bizModelIdSet = new HashSet<>(bizmodel.size());
            bizmodel.forEach(p -> {
                bizModelIdSet.add(((DynamicObject) p.get("fbasedataid")).getLong("id"));
            });
            Map<String, Set<Long>> param = new HashMap<>(16);
            param.put("eb_businessmodel", bizModelIdSet);
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, param,
                    OutputTypeEnum.BIZMODEL, modelSyncParam);
        } else if ("3".equalsIgnoreCase(foundway)) {
            Map<String, Set<Long>> param = new HashMap<>(16);
            Map<String, Set<Long>> paramTemp = new HashMap<>(16);

            DynamicObjectCollection entryentity = mainSubModelBaseScheme.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                // 第一次 只收集主体系的 维度基础资料ID集合 不并行准备子体系者集合
                for (DynamicObject dynamicObject : entryentity) {
                    String reletype = dynamicObject.getString("reletype");
                    // 基础资料ID
                    long reledataid = dynamicObject.getLong("reledataid");
                    // A reletype known to MainSubModelEnum maps to its entity form; any other
                    // value is itself treated as a registered form id.
                    MainSubModelEnum enumByTree = MainSubModelEnum.getEnumByTree(reletype);

                    String formId;
                    if(enumByTree == null) {
                        // 注册的基础资料
                        formId = reletype;
                    } else {
                        formId = enumByTree.getEntity();
                    }

                    if (StringUtils.isBlank(formId)) {
                        continue;
                    }
                    // Custom property values are left out of the scope; queryBaseDataIdSet also
                    // returns nothing for that form.
                    if (DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)) {
                        continue;
                    }

                    Set<Long> strings = paramTemp.computeIfAbsent(formId, t -> new HashSet<>(16));
                    strings.add(reledataid);
                }
            }

            // Example: main ids {101, 102} with numbers {"A", "B"}, and the sub-model holds "A" as
            // id 201; the form's scope becomes {101, 102, 201}.
            for (Map.Entry<String, Set<Long>> entry : paramTemp.entrySet()) {
                String formId = entry.getKey();
                Set<Long> mainModelBaseDataIds = entry.getValue();
                if (CollectionUtils.isEmpty(mainModelBaseDataIds)) {
                    continue;
                }

                // param now holds the same set object as paramTemp, so the addAll below also grows
                // mainModelBaseDataIds, and the view member queries further down run on the main
                // and the matching sub-model ids together.
                param.put(formId, mainModelBaseDataIds);

                // 按编码添加子体系的同名基础资料
                Set<String> numbers = queryBaseDataNumberByIds(formId, mainModelBaseDataIds);
                Set<Long> subModelBaseDataIds = queryBaseDataIdSet(formId, numbers, subModelId);

                Set<Long> longs = param.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.addAll(subModelBaseDataIds);

                // Entity and user-defined members also need their view members, views and
                // dimension views, or the sub-model would receive members without their view
                // placement.
                if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.Entity.getFormID())
                        || StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.userdefine.getFormID())) {
                    QFilter filter = new QFilter("id", "in", mainModelBaseDataIds);
                    DynamicObjectCollection viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "id, number, view.id, view.number, dimension.number",
                            filter.toArray());
                    Set<Long> viewMemberIdSet = new HashSet<>(16);
                    Set<Long> dimensionViewIdSet = new HashSet<>(16);
                    // viewNumber is overwritten row by row, while dimensionNumber keeps the first
                    // row's value, so every sub-model lookup below uses that one dimension number.
                    String viewNumber = "";
                    String dimensionNumber = "";
                    // 存在已分配的视图成员 则把 依赖的 视图 维度视图传下去
                    Map<String, Set<String>> dimensionViewMemberNumMap = new HashMap<>(16);

                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        //  id为视图成员ID
                        viewMemberIdSet.add(viewMemberNumber.getLong("id"));
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                        viewNumber = viewMemberNumber.getString("view.number");
                        if (StringUtils.isBlank(dimensionNumber)) {
                            dimensionNumber = viewMemberNumber.getString("dimension.number");
                        }
                        String number = viewMemberNumber.getString("number");

                        // Groups view member numbers by view number, so each view needs only one
                        // sub-model query below.
                        Set<String> strings = dimensionViewMemberNumMap.computeIfAbsent(viewNumber, t -> new HashSet<>(16));
                        strings.add(number);
                    }

                    // For each main view, sub-model view members with the same dimension number,
                    // view number and member number are added, so rows present on both sides are
                    // in scope.
                    for (Map.Entry<String, Set<String>> stringSetEntry : dimensionViewMemberNumMap.entrySet()) {
                        viewNumber = stringSetEntry.getKey();
                        Set<String> value = stringSetEntry.getValue();

                        // 同维度相同视图成员编码的 子体系 视图成员对应视图ID 也要添加
                        QFilter filter1 = new QFilter("model", "=", subModelId);
                        filter1.and("dimension.number", "=", dimensionNumber);
                        filter1.and("view.number", "=", viewNumber);
                        filter1.and("number", "in", value);

                        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id, number, view.id, view.number, dimension.number"
                                , filter1.toArray());
                        for (DynamicObject dynamicObject : query) {
                            viewMemberIdSet.add(dynamicObject.getLong("id"));
                            dimensionViewIdSet.add(dynamicObject.getLong("view.id"));
                        }
                    }

                    // Merges into any view member and dimension view sets already gathered for
                    // earlier forms in this loop.
                    Set<Long> strings1 = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(),
                            t -> new HashSet<>(16));
                    strings1.addAll(viewMemberIdSet);

                    Set<Long> strings2 = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(),
                            t -> new HashSet<>(16));
                    strings2.addAll(dimensionViewIdSet);

                    // Rows whose view source is "1" are matched by member id rather than view
                    // member id, so their views are found here for the main and then the sub-model
                    // ids.
                    QFilter filter1 = new QFilter("view.source", "=", "1");
                    filter1.and("memberid", "in", mainModelBaseDataIds);
                    // 手动分配的视图成员, 需匹配对应的视图及维度
                    viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "view.id",
                            filter1.toArray());
                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                    }

                    QFilter filter2 = new QFilter("view.source", "=", "1");
                    filter2.and("memberid", "in", subModelBaseDataIds);
                    // 手动分配的视图成员, 需匹配对应的视图及维度
                    viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "view.id",
                            filter2.toArray());
                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                    }

                    // strings3 is the same set as strings2, but dimensionViewIdSet grew after that
                    // earlier addAll, so it is added again to take in the manually assigned views.
                    Set<Long> strings3 = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(),
                            t -> new HashSet<>(16));
                    strings3.addAll(dimensionViewIdSet);
                }
            }

            // Way 3 also scopes the scheme's business models; entries whose base data is null are
            // skipped, and this put replaces any set under that key.
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            Set<Long> bizModelIdSet = new HashSet<>(bizmodel.size());
            for (DynamicObject dynamicObject : bizmodel) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    continue;
                }
                bizModelIdSet.add(fbasedataid.getLong("id"));
            }
            param.put("eb_businessmodel", bizModelIdSet);
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, param,
                    OutputTypeEnum.PARTIAL_SYNC, modelSyncParam);
        }

    }



    /**
     * 查询基础资料的 id
     *
     * @param baseDataType
     * @param baseDataIdSet
     * @return
     */
    private Set<Long> queryBaseDataNumber(String baseDataType, Set<Long> baseDataIdSet) {
        String numberFlag = "id,number";

        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
            numberFlag = "id,code";
        }

        DynamicObjectCollection query = QueryServiceHelper.query(baseDataType, numberFlag,
                new QFilter[] { new QFilter("id", "in", baseDataIdSet) });

        if (CollectionUtils.isEmpty(query)) {
            // 生成的空集合
            return Sets.newHashSet();
        }

        Set<Long> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }

    /**
     * 查询基础资料的 编码
     *
     * @param baseDataType
     * @param baseDataIdSet
     * @return
     */
    private Set<String> queryBaseDataNumberByIds(String baseDataType, Set<Long> baseDataIdSet) {
        String numberFlag = "id,number";

        if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
            numberFlag = "id,code";
        }
        DynamicObjectCollection query = QueryServiceHelper.query(baseDataType, numberFlag,
                new QFilter[] { new QFilter("id", "in", baseDataIdSet) });

        if (CollectionUtils.isEmpty(query)) {
            // 生成的空集合
            return Sets.newHashSet();
        }
        Set<String> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : query) {
            if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(baseDataType)) {
                result.add(dynamicObject.getString("code"));
            } else {
                result.add(dynamicObject.getString("number"));
            }
        }
        return result;
    }

    private void addLog(String key, String info) {

        log.info("----subModelSync:" + key + ":" + info);
    }



    /**
     * Syncs one sub-model against its main model: loads the model JSON, computes adds and edits,
     * imports the result in a new transaction, and records the sync log and status.
     */
    public void syncSubModel(DynamicObject mainSubModelBaseScheme,
                             DynamicObject mainModelObj,
                             DynamicObject subModelObj,
                             String subModelNumber,
                             Map<String, Set<Long>> param,
                             OutputTypeEnum transTypeEnum,
                             ModelSyncParam modelSyncParam) {
        // The Javadoc above gives the stages. A single newSyncDate stamps every log row, the
        // imported rows and the model status, and the sub-model's previous syncdate and syncstatus
        // are kept to restore them when nothing needs syncing.
        addLog("subModelNumber", subModelNumber);
        // Any missing object ends the run without a log row or status change.
        if (Objects.isNull(mainModelObj) || Objects.isNull(subModelObj) || Objects.isNull(mainSubModelBaseScheme)) {
            return;
        }
        long mainModelId = mainModelObj.getLong("id");
        //主体系
        IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);
        long subModelId = subModelObj.getLong("id");
        //子体系
        IModelCacheHelper subModelCacheHelper = ModelCacheContext.getOrCreate(subModelId);
        //子体系名称
        String subModelName = subModelObj.getString("name");
        // Read before the sync starts: syncdate is the cut-off for what counts as new in the main
        // model, and both values are written back unchanged when nothing is found to sync.
        long subModelDataSourceId = subModelObj.getLong("datasource.id");
        Date syncdate = subModelObj.getDate("syncdate");
        String syncstatus = subModelObj.getString("syncstatus");
        //获取分布式锁
        DLock dLock = DLock.create("/subModelSync/" + subModelId);
        try {
            Map<String, List<BgmdMainSubModelLog>> subModelSyncLogListMap = null;
            // One timestamp for the whole run keeps the log rows, the imported model row and the
            // status update consistent.
            Date newSyncDate = TimeServiceHelper.now();
            // A one-element array lets importModel hand back its result; it stays null when no
            // import runs, which the tip checks below allow for.
            DataModelImportResult[] resultArr = new DataModelImportResult[1];
            MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
            Map<String, Set<Long>> paramTemp = null;
            if (param != null) {
                //处理业务模型同步  start
                Set<Long> mainModelBizModelIds = param.get(DataModelTransEnum.bizmodel.getFormID());
                if (CollectionUtils.isNotEmpty(mainModelBizModelIds)) {
                    QFilter filter = new QFilter("id", "in", mainModelBizModelIds);
                    DynamicObjectCollection query = QueryServiceHelper.query("eb_businessmodel", "id, number", filter.toArray());
                    Set<Long> subModelBizModelIds = new HashSet<>(16);
                    Set<String> subModelBizModelNumbers = new HashSet<>(16);
                    for (DynamicObject dynamicObject : query) {
                        String number = dynamicObject.getString("number");
                        subModelBizModelNumbers.add(number);
                    }
                    if (CollectionUtils.isNotEmpty(subModelBizModelNumbers)) {
                        QFilter filter1 = new QFilter("model", "=", subModelId);
                        filter1.and("number", "in", subModelBizModelNumbers);
                        DynamicObjectCollection query1 = QueryServiceHelper.query("eb_businessmodel", "id", filter1.toArray());
                        for (DynamicObject dynamicObject : query1) {
                            subModelBizModelIds.add(dynamicObject.getLong("id"));
                        }
                    }
                    if (CollectionUtils.isNotEmpty(subModelBizModelIds)) {
                        Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.bizmodel.getFormID(),
                                t -> new HashSet<>(16));
                        longs.addAll(subModelBizModelIds);
                    }
                }
                //处理业务模型同步 end
                paramTemp = new HashMap<>(16);
                mergeParam(param, paramTemp);
            }
            mainSubLoadModelJsonParam.setParam(paramTemp);
            mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setSubModelCacheHelper(subModelCacheHelper);
            mainSubLoadModelJsonParam.setTransType(transTypeEnum);
            // The modify pass loads with subModelSync on and the special filter off; the add pass
            // below flips both.
            mainSubLoadModelJsonParam.setSubModelSync(true);
            mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
            mainSubLoadModelJsonParam.setMainModelId(mainModelId);


            //尝试获取锁
            boolean b = dLock.tryLock();
            try {
                //子体系同步的分录数据map
                Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam = new LinkedHashMap<>(16);
                //无法获取锁，记录日志并抛出异常
                if (!b) {
                    // The lock message is saved as a log row under the SYNC_EMPTY code before
                    // throwing; the outer catch rethrows KDBizException as it is, so the model's
                    // sync status is not changed.
                    String exceptionInfo = ResManager.loadResFormat("体系“%1”正在同步，请勿同时进行。", "BgmdMainSubModelSyncService_2", "epm-eb-formplugin", subModelNumber);
                    BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                    subModelSyncLogListMap = new HashMap<>(16);
                    List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                            t -> new ArrayList<>(16));
                    bgmdMainSubModelLogs.add(exceptionErrorInfo);
                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                    throw new KDBizException(exceptionInfo);
                }
                //最终处理要的数据
                Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam = new LinkedHashMap<>(16);
                // Form id → sub-model numbers whose fsyncmainnumber is reset after a successful
                // import.
                Map<String, Set<String>> addEditParamToUpdateSubModel = new HashMap<>(16);
                //处理修改的数据
                if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    JSONObject subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId,modelSyncParam);
                } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                    JSONObject subModelJsonObjToGetModify;
                    //如果是增量同步，无论传输类型是什么，获取修改数据时只查询模型
                    if (modelSyncParam.isAddSync) {
                        mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                        subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    } else {
                        mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                        subModelJsonObjToGetModify = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    }
                    getMainModelModifyData(subModelJsonObjToGetModify, syncParam, syncLogParam, addEditParamToUpdateSubModel, mainModelId,modelSyncParam);
                }
                //处理新增的数据
                if (transTypeEnum == OutputTypeEnum.ALL || transTypeEnum == OutputTypeEnum.BIZMODEL) {
                    mainSubLoadModelJsonParam.setSubModelSync(false);
                    mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                    mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                    mainSubLoadModelJsonParam.setSyncDate(syncdate);
                    mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                    JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                    getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum, subModelNumber, mainModelId);
                } else if (transTypeEnum == OutputTypeEnum.PARTIAL_SYNC) {
                    //如果是增量同步，无论传输类型是什么，获取新增数据时只查询模型
                    if (modelSyncParam.isAddSync) {
                        //先查询
                        mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.BIZMODEL);
                        mainSubLoadModelJsonParam.setSubModelSync(false);
                        mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                        mainSubLoadModelJsonParam.setSyncSpecialFilter(true);
                        mainSubLoadModelJsonParam.setSyncDate(syncdate);
                        JSONObject subModelJsonObjToGetAdd = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                        getMainModelAddData(subModelJsonObjToGetAdd, syncParam, syncLogParam, syncdate, modelSyncParam, OutputTypeEnum.BIZMODEL, subModelNumber, mainModelId);

                    } else {
                        mainSubLoadModelJsonParam.setTransType(transTypeEnum);
                        mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
                        mainSubLoadModelJsonParam.setSubModelSync(false);
                        mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
                        mainSubLoadModelJsonParam.setSyncDate(null);
                        mainSubLoadModelJsonParam.setMainModelId(null);
                        JSONObject subModelJsonObjFromScheme = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
                        getMainModelAddData(subModelJsonObjFromScheme, syncParam, syncLogParam, syncdate, modelSyncParam, transTypeEnum, subModelNumber, mainModelId);

                    }
                }
                // Form id → member number → messages joined with ";". Filled by level handling,
                // relation checks, deletion and the import, then read when the log rows are built.
                Map<String, Map<String, String>> syncErrorNumberMap = new LinkedHashMap<>(16);
                // Form id of a template, rule set or examine → document id → member form → member
                // ids the document refers to.
                Map<String,Map<Long, Map<String, Set<Long>>>> relationParam = new HashMap<>(16);
                // View id → entity ids from IC mapping; filled by getSyncRelationDataParam and
                // passed to the import.
                Map<Long,Set<Long>> entityByIc = new HashMap<>(16);
                //查询需要处理的关联数据
                Map<String, Set<Long>> toSyncParam = getSyncRelationDataParam(syncParam,modelSyncParam,mainModelId,relationParam,entityByIc);
                //加载同步数据json
                JSONObject toSyncJson = loadToSyncJson(toSyncParam,param,mainModelCacheHelper,transTypeEnum);
                //补全模板的无分组成员
                completionNoneMemberForTemplate(toSyncJson,mainModelCacheHelper);
                JSONObject jsonObject;
                if (toSyncJson != null) {
                    //二次处理 移除平铺关联数据中，本次不能处理的数据，如果toSyncParam中存在相应数据，需要重新加载数据
                    boolean needReLoad = false;
                    // The base data levels are checked against the main and sub-model caches
                    // first, so the members that cannot be synced are in the error map before the
                    // related data is checked against it.
                    handleBaseDataSyncLevelSlip(toSyncJson,syncErrorNumberMap,subModelCacheHelper,mainModelCacheHelper);
                    // Only worth checking when documents have relations and some member already
                    // failed; otherwise no document is removed.
                    if (relationParam.size() > 0 && syncErrorNumberMap.size() > 0){
                        Map<Long, Map<String, Set<Long>>> templateRelationParam = relationParam.get(DataModelTransEnum.templateentity.getFormID());
                        Map<Long, Map<String, Set<Long>>> bizruleRelationParam = relationParam.get(DataModelTransEnum.bizruleset.getFormID());
                        Map<Long, Map<String, Set<Long>>> examineRelationParam = relationParam.get(DataModelTransEnum.examine.getFormID());
                        Set<Long> removeTemplateHasErrorRelationData = getRemoveHasErrorRelationData(templateRelationParam,syncErrorNumberMap,DataModelTransEnum.templateentity);
                        Set<Long> removeBizRuleHasErrorRelationData = getRemoveHasErrorRelationData(bizruleRelationParam,syncErrorNumberMap,DataModelTransEnum.bizruleset);
                        Set<Long> removeExamineHasErrorRelationData = getRemoveHasErrorRelationData(examineRelationParam,syncErrorNumberMap,DataModelTransEnum.examine);
                        //这里需要移除那些关联的数据，因为那些已经同步错误的
                        Set<Long> templateIds = toSyncParam.get(DataModelTransEnum.templateentity.getFormID());
                        Set<Long> bizRuleIds = toSyncParam.get(DataModelTransEnum.bizruleset.getFormID());
                        Set<Long> examineIds = toSyncParam.get(DataModelTransEnum.examine.getFormID());
                        if (CollectionUtils.isNotEmpty(removeTemplateHasErrorRelationData) && CollectionUtils.isNotEmpty(templateIds)){
                            needReLoad = true;
                            // removeIf edits the sets held inside toSyncParam, which is why a
                            // reload below picks up the reduced scope.
                            templateIds.removeIf(removeTemplateHasErrorRelationData::contains);
                        }
                        if (CollectionUtils.isNotEmpty(removeBizRuleHasErrorRelationData) && CollectionUtils.isNotEmpty(bizRuleIds)){
                            needReLoad = true;
                            bizRuleIds.removeIf(removeBizRuleHasErrorRelationData::contains);
                        }
                        if (CollectionUtils.isNotEmpty(removeExamineHasErrorRelationData) && CollectionUtils.isNotEmpty(examineIds)){
                            needReLoad = true;
                            examineIds.removeIf(removeExamineHasErrorRelationData::contains);
                        }
                    }
                    // Related template, rule-set or examine ids tied to items that already failed
                    // were removed from `toSyncParam`. The JSON is therefore rebuilt from the
                    // reduced ids, completed and its base data levels adjusted again; the errors
                    // already found stay in the error map.
                    if (needReLoad){
                        toSyncJson = loadToSyncJson(toSyncParam,param,mainModelCacheHelper,transTypeEnum);
                        completionNoneMemberForTemplate(toSyncJson,mainModelCacheHelper);
                        // The second level pass writes into a fresh map that is dropped
                        // afterwards, so only the first pass's errors reach the log.
                        handleBaseDataSyncLevelSlip(toSyncJson,new HashMap<>(16),subModelCacheHelper,mainModelCacheHelper);
                    }

                    // The model section is handled after the base data levels.
                    jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.model.getFormID());
                    //处理体系模型数据
                    handleModelSync(jsonObject, DataModelTransEnum.model.getTableName().toLowerCase(),subModelCacheHelper,newSyncDate);
                }
                log.info("syncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncParam));
                log.info("syncErrorNumberMap:" + subModelNumber + ":" + SerializationUtils.toJsonString(syncErrorNumberMap));
                log.info("toSyncParam:" + subModelNumber + ":" + SerializationUtils.toJsonString(toSyncParam));


                //基础数据同步规则
                String transportrange = mainSubModelBaseScheme.getString("transportrange");
                //构建不同步的数据标识
                Set<String> excludeFormIds = new HashSet<>(16);

                if (StringUtils.isNotBlank(transportrange)) {
                    String[] split = transportrange.split(",");
                    //参数上没有的
                    for (MainSubTransportRangeEnum value : MainSubTransportRangeEnum.values()) {
                        if (Arrays.stream(split).noneMatch( t -> value.getCode().equals(t))){
                            MainSubModelEnum mainSubModelEnum = value.getMainSubModelEnum();
                            if (Objects.nonNull(mainSubModelEnum)) {
                                excludeFormIds.add(mainSubModelEnum.getEntity());
                            }
                        }
                    }
                }
                //开启新事务，删除并导入同步数据
                TXHandle tx = TX.requiresNew("syncSubModel");
                try {
                    // The delete ids are checked for quotes and deleted as sub-model rows; members
                    // kept back get their reasons in the error map instead.
                    deleteSubModelSync(syncParam.get(MainSubModelSyncTypeEnum.SYNC_DELETE), syncErrorNumberMap, subModelId,subModelCacheHelper);
                    // An empty or null JSON skips the import, so resultArr[0] stays null and no
                    // import tip is logged.
                    if (toSyncJson != null && toSyncJson.size() > 0) {

                        downLoadJsonFile(toSyncJson, "toSyncJson", modelSyncParam.formView);
                        // resultArr receives the import result; the IC entity map and the excluded
                        // forms are handed to the import unchanged.
                        DataModelImportParam importParam
                                = MainSubModelTransApi.getInstance().importModel(toSyncJson, resultArr, subModelId, subModelNumber,
                                subModelName, 0L, subModelDataSourceId, "1",
                                true, newSyncDate, modelSyncParam.executeUserId, 0,"","",true,entityByIc,excludeFormIds);
                        Map<String, Map<String, Set<String>>> errorTransFormDataDesc
                                = importParam.getMainSubImportParam().getErrorTransFormDataDesc();
                        // Import messages per form and number are joined with ";" and replace any
                        // earlier message stored for that number.
                        if (errorTransFormDataDesc != null && errorTransFormDataDesc.size() > 0) {
                            for (Map.Entry<String, Map<String, Set<String>>> entry : errorTransFormDataDesc.entrySet()) {
                                String formId = entry.getKey();
                                Map<String, Set<String>> map = entry.getValue();
                                Map<String, String> errorDescMap = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                                for (Map.Entry<String, Set<String>> stringSetEntry : map.entrySet()) {
                                    errorDescMap.put(stringSetEntry.getKey(), String.join(";", stringSetEntry.getValue()));
                                }
                            }
                        }
                        // Only runs when the import ran; each form's numbers have their
                        // fsyncmainnumber reset through updateSyncMainNumber.
                        if (addEditParamToUpdateSubModel.size() > 0){
                            for (Map.Entry<String, Set<String>> entry : addEditParamToUpdateSubModel.entrySet()) {
                                Set<String> value = entry.getValue();
                                String key = entry.getKey();
                                DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(key);
                                if (enumByFormID != null){
                                    String tableName = enumByFormID.getTableName();
                                    String filterModelField = enumByFormID.getFilterModelField();
                                    updateSyncMainNumber(subModelId,filterModelField,tableName,enumByFormID.getFnumber(),value);
                                }
                            }
                        }
                    }
                } catch (Exception exception) {
                    log.error(exception);
                    // Marks the new transaction for rollback, then rethrows so the outer catch
                    // logs the failure and sets the model status.
                    tx.markRollback();
                    throw exception;
                } finally {
                    tx.close();
                }
                // Tip messages are keyed by table name; tables unknown to DataModelTransEnum are
                // skipped. Example: an existing "E1" and a new tip ["T1"] give "T1;E1".
                for (DataModelImportResult dataModelImportResult : resultArr) {
                    if (Objects.nonNull(dataModelImportResult)) {
                        Map<String, Map<String, List<Object>>> tipInfoMap = dataModelImportResult.getTipInfoMap();
                        if (tipInfoMap.size() > 0) {
                            for (Map.Entry<String, Map<String, List<Object>>> entry : tipInfoMap.entrySet()) {
                                String tableName = entry.getKey();
                                DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
                                if (enumByTableName == null) {
                                    continue;
                                }
                                String formId = enumByTableName.getFormID();
                                Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
                                Map<String, List<Object>> value = entry.getValue();
                                for (Map.Entry<String, List<Object>> stringListEntry : value.entrySet()) {
                                    String number = stringListEntry.getKey();
                                    List<Object> errorDesc = stringListEntry.getValue();
                                    String s = map.get(number);
                                    if (StringUtils.isBlank(s)) {
                                        map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                    } else {
                                        errorDesc.add(s);
                                        map.put(number, String.join(";", errorDesc.toArray(new String[0])));
                                    }
                                }
                            }
                        }
                    }
                }
                //构建同步日志
                subModelSyncLogListMap = createSubModelSyncLogList(syncLogParam, syncErrorNumberMap, excludeFormIds,mainModelId,subModelId, modelSyncParam.executeUserId,newSyncDate);


                //子体系处理，导入未执行时没有导入结果
                if (resultArr[0] != null && resultArr[0].getTipInfos().size() > 0) {
                    String errorInfo = ResManager.loadKDString("数据同步存在错误的关联数据，可能导致数据不完整。请联系管理员查看错误日志。",
                            "BgmdMainSubModelSyncService_10", "epm-eb-formplugin");

                    BgmdMainSubModelLog exceptionErrorInfo = createExceptionErrorInfo(errorInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                    List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                            t -> new ArrayList<>(16));
                    bgmdMainSubModelLogs.add(exceptionErrorInfo);
                }
                //处理同步结果
                if (subModelSyncLogListMap.size() > 0) {
                    List<BgmdMainSubModelLog> successLogs = subModelSyncLogListMap.get("0");
                    List<BgmdMainSubModelLog> errorLogs = subModelSyncLogListMap.get("1");
                    if (CollectionUtils.isNotEmpty(successLogs) && CollectionUtils.isNotEmpty(errorLogs)){
                        //部分同步成功，更新表
                        updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS_PART.getCode(), subModelId, newSyncDate);
                        //保存同步日志
                        BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                        throw new KDBizException(ResManager.loadResFormat("子体系“%1”部分同步成功，请查看同步日志。", "BgmdMainSubModelSyncService_5", "epm-eb-formplugin", subModelNumber));
                    }
                    if (!CollectionUtils.isEmpty(errorLogs)) {
                        //保存同步日志
                        BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                        throw new KDBizException(ResManager.loadResFormat("子体系“%1”同步失败，请查看同步日志。", "BgmdMainSubModelSyncService_6", "epm-eb-formplugin", subModelNumber));
                    }
                    //保存同步日志
                    BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                    //同步成功，更新表
                    updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_SUCCESS.getCode(), subModelId, newSyncDate);
                } else {
                    //没有需要同步的数据
                    updateModelSyncStatus(syncstatus, subModelId, syncdate);
                }
            } catch (Exception exception) {
                // KDBizException, including the lock, partial and failure messages raised above,
                // goes out unchanged; any other exception is logged with the trace id, the status
                // becomes failed and a generic KDBizException is thrown.
                log.error("sycmodel excption:");
                log.error(exception);
                //其他原因
                String exceptionInfo = ResManager.loadKDString("其他原因", "BgmdMainSubModelSyncService_8", "epm-eb-formplugin");
                if (exception instanceof KDBizException){
                    throw exception;
                }
                exceptionInfo += "traceId:[" + RequestContext.get().getTraceId() + "]";
                BgmdMainSubModelLog exceptionLog = createExceptionErrorInfo(exceptionInfo, mainModelId, subModelId, newSyncDate, modelSyncParam.executeUserId);
                if (subModelSyncLogListMap == null) {
                    subModelSyncLogListMap = new HashMap<>(16);
                }
                List<BgmdMainSubModelLog> bgmdMainSubModelLogs = subModelSyncLogListMap.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY.getCode(),
                        t -> new ArrayList<>(16));
                bgmdMainSubModelLogs.add(exceptionLog);
                //保存同步日志
                BgmdMainSubModelSyncLogService.getInstance().saveMainSubSyncLog(subModelSyncLogListMap,subModelId);
                //同步发生异常
                updateModelSyncStatus(MainSubModelSyncStatusEnum.SYNC_FAILED.getCode(), subModelId, null);
                throw new KDBizException(ResManager.loadResFormat("子体系“%1”同步发生异常，请查看同步日志。", "BgmdMainSubModelSyncService_7", "epm-eb-formplugin", subModelNumber));
            } finally {
                //释放锁
                if (b) {
                    dLock.unlock();
                }
                TemplateCache.remove();
            }
        } finally {
            // The outer finally closes the lock handle even when the run fails before tryLock is
            // reached.
            if (dLock != null) {
                dLock.close();
            }
        }
    }

    /**
     * 模板中缺少数据集的维度时，以该维度的None成员补充到视点维度中。
     * @param toSyncJson JSONObject
     * @param mainModelCacheHelper mainModelCacheHelper
     */
    private void completionNoneMemberForTemplate(JSONObject toSyncJson, IModelCacheHelper mainModelCacheHelper) {
        // Rewrites the FDATA of each template row in place in the JSON, so it needs no return
        // value; a missing template section or array leaves the JSON untouched.
        if (toSyncJson == null || mainModelCacheHelper == null) {
            log.info("completionNoneMemberForTemplate param is null.");
            return;
        }

        JSONObject templateJsonObj = toSyncJson.getJSONObject(DataModelTransEnum.templateentity.getFormID());
        if (templateJsonObj == null) {
            return;
        }
        JSONArray jsonArray = templateJsonObj.getJSONArray(DataModelTransEnum.templateentity.getTableName());
        if (jsonArray == null) {
            return;
        }
        // The first array element is never parsed as a template row.
        int index = 0;
        Map<Long, List<Dimension>> datasetDimensionListMap = new HashMap<>(16);
        for (Object o : jsonArray) {
            // 跳过第一行
            if (index++ == 0) {
                continue;
            }
            JSONObject object = (JSONObject) o;
            String fdata = object.getString("FDATA");
            Long fdataset = object.getLong("FDATASETID");
            if (StringUtils.isBlank(fdata) || IDUtils.isEmptyLong(fdataset)) {
                continue;
            }
            // Dimension lists are cached per dataset, since many templates share a dataset; the
            // dataset's dimension views are read for every row.
            List<Dimension> dims = datasetDimensionListMap.computeIfAbsent(fdataset, t -> mainModelCacheHelper.getDimensionList(fdataset));
            Map<String, Long> viewIds = mainModelCacheHelper.getViewsByDataSet(fdataset);
            String ftemplatetype = object.getString("FTEMPLATETYPE");
            ITemplateModel templateModel = null;
            // Only EBFIX and DYNAMIC templates are parsed, each with its own serializer; other
            // types are left as they are.
            if (BgTemplateTypeEnum.EBFIX.getNumber().equals(ftemplatetype)) {
                templateModel = FixtemplateSerializerUtil.read(fdata);
            } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(ftemplatetype)) {
                templateModel = TemplateModelJSONUtil.parseITemplateModel(fdata);
            }
            if (templateModel == null) {
                continue;
            }
            List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
            List<String> rowcolDims = templateModel.getRowcolDims();
            List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();

            // 模板存在哪些维度
            Set<String> inTemplateDimNumbers = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(pagemembentry)) {
                for (IPageDimensionEntry iPageDimensionEntry : pagemembentry) {
                    if (iPageDimensionEntry == null) {
                        continue;
                    }
                    IDimension dimension = iPageDimensionEntry.getDimension();
                    if (dimension != null) {
                        inTemplateDimNumbers.add(dimension.getNumber());
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(rowcolDims)) {
                for (String rowcolDim : rowcolDims) {
                    if (rowcolDim == null) {
                        continue;
                    }
                    inTemplateDimNumbers.add(rowcolDim);
                }
            }
            if (CollectionUtils.isNotEmpty(viewpointmembentry)) {
                for (IViewPointDimensionEntry iViewPointDimensionEntry : viewpointmembentry) {
                    if (iViewPointDimensionEntry == null) {
                        continue;
                    }
                    IDimension dimension = iViewPointDimensionEntry.getDimension();
                    if (dimension != null) {
                        inTemplateDimNumbers.add(dimension.getNumber());
                    }
                }
            }


            // Every dataset dimension absent from the page, row/column and viewpoint lists gets a
            // viewpoint entry. Example: a dimension with short number "XX" looks up member
            // "XXNone" in that dimension's dataset view; if none exists the entry is still added
            // with an empty member.
            boolean flag = false;
            for (Dimension newDim : dims) {
                if (newDim == null) {
                    continue;
                }
                if (inTemplateDimNumbers.contains(newDim.getNumber())) {
                    continue;
                }
                IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                IDimension dimension = new DefaultDimension();
                dimension.setId(newDim.getId());
                dimension.setNumber(newDim.getNumber());
                dimension.setShortNumber(newDim.getShortNumber());
                dimension.setName(newDim.getName());
                dimension.setDSeq(newDim.getSeq());
                IDimensionMember dimensionMember = new DefaultDimMember();
                Member member = mainModelCacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), newDim.getShortNumber() + "None");
                if (member != null) {
                    dimensionMember.setId(member.getId());
                    dimensionMember.setNumber(member.getNumber());
                    dimensionMember.setName(member.getName());
                }
                viewPointDimensionEntry.setDimension(dimension);
                viewPointDimensionEntry.setMember(dimensionMember);
                templateModel.getViewpointmembentry().add(viewPointDimensionEntry);
                flag = true;
            }

            // The same serializer that read the template writes it back, so FDATA keeps its
            // format.
            if (flag) {
                String newFData = null;
                if (BgTemplateTypeEnum.EBFIX.getNumber().equals(ftemplatetype)) {
                    newFData = FixtemplateSerializerUtil.toJson(templateModel);
                } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(ftemplatetype)) {
                    newFData = TemplateModelJSONUtil.toJSONString(templateModel);
                }
                if (newFData != null) {
                    object.put("FDATA", newFData);
                }
            }

        }


    }

    /**
     * Used for templates, rule sets and examines alike. Each document's related member ids are
     * turned into numbers and matched against the error map; a hit marks the document for removal
     * and records "number:error" entries, joined by ";", under the document's number in its own
     * form's error map.
     */
    private Set<Long> getRemoveHasErrorRelationData(Map<Long, Map<String, Set<Long>>> templateRelationParam,
        Map<String, Map<String, String>> syncErrorNumberMap, DataModelTransEnum dataModelTransEnum) {
        Set<Long> toRemoveTemplateIds = new HashSet<>(16);
        if (templateRelationParam == null || templateRelationParam.size() <= 0) {
            return toRemoveTemplateIds;
        }
        // Errors found here go into the document form's map, so they reach the log with the member
        // errors.
        Map<String, String> templateErrorMap = syncErrorNumberMap.computeIfAbsent(dataModelTransEnum.getFormID(), t -> new HashMap<>(16));
        QFilter filter1 = new QFilter("id", "in", templateRelationParam.keySet());
        DynamicObjectCollection query1 = QueryServiceHelper.query(dataModelTransEnum.getFormID(), "id, number", filter1.toArray());
        Map<Long, String> templateIdNumberMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query1) {
            templateIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }
        for (Map.Entry<Long, Map<String, Set<Long>>> entry : templateRelationParam.entrySet()) {
            Long templateId = entry.getKey();
            String templateNumber = templateIdNumberMap.get(templateId);
            List<String> errorDescList = new ArrayList<>(16);
            Map<String, Set<Long>> value = entry.getValue();
            for (Map.Entry<String, Set<Long>> stringSetEntry : value.entrySet()) {
                String formId = stringSetEntry.getKey();
                // Forms with no errors are skipped before querying, which saves one query per
                // related form without failures.
                Map<String, String> errorNumberMap = syncErrorNumberMap.get(formId);
                if (errorNumberMap == null) {
                    continue;
                }
                Set<Long> relationIds = stringSetEntry.getValue();
                QFilter filter = new QFilter("id", "in", relationIds);
                DynamicObjectCollection query = QueryServiceHelper.query(formId, "number", filter.toArray());
                for (DynamicObject dynamicObject : query) {
                    String number = dynamicObject.getString("number");
                    String errorInfo = errorNumberMap.get(number);
                    if (errorInfo == null) {
                        continue;
                    }
                    toRemoveTemplateIds.add(templateId);
                    errorDescList.add(number + ":" + errorInfo);
                }
            }
            if (CollectionUtils.isNotEmpty(errorDescList)) {
                templateErrorMap.put(templateNumber, String.join(";", errorDescList));
            }
        }
        return toRemoveTemplateIds;
    }

    /**
     * 下载json文件
     */
    private void downLoadJsonFile(JSONObject jsonObject, String logFileName, IFormView formView) {
        // Without a view there is no download option to read, so nothing is written.
        if (formView == null) {
            return;
        }

        // The file name is the main model's shownumber, "!" and the given name, e.g.
        // "M01!toSyncJson".
        Boolean isDownLoadJsonFile = (Boolean) formView.getModel().getValue("isdownloadjsonfile");
        if (isDownLoadJsonFile) {
            DynamicObject mainmodel = (DynamicObject) formView.getModel().getValue("mainmodel");
            String mainModelNumber = mainmodel.getString("shownumber");
            DataModelFormCommon.downLoadJsonFile(jsonObject, mainModelNumber + "!" + logFileName, formView);
        }
    }

    private BgmdMainSubModelLog createExceptionErrorInfo(String exceptionInfo, Long mainModelId, Long subModelId, Date newSyncDate, Long executeUserId) {
        // Gets a fresh global id and empty module, data and type fields, with status "1" and the
        // given reason as the failure text.
        BgmdMainSubModelLog exceptionLog = new BgmdMainSubModelLog(createGlobalId(), mainModelId, subModelId, "", "", "", newSyncDate, "1", executeUserId);
        exceptionLog.setSyncfailedreason(exceptionInfo);
        return exceptionLog;
    }


    private JSONObject loadToSyncJson(Map<String, Set<Long>> toSyncParam, Map<String, Set<Long>> param, IModelCacheHelper mainModelCacheHelper, OutputTypeEnum transTypeEnum) {
        // Returns null when there is nothing to sync; callers check for null before using the
        // result.
        JSONObject toSyncJson = null;
        Long mainModelId = mainModelCacheHelper.getModelobj().getId();
        if (toSyncParam.size() > 0) {
            // Outside ALL, the datasets of the scoped business models are added to toSyncParam
            // itself, so a reload adds them again, which the set absorbs.
            if (transTypeEnum != OutputTypeEnum.ALL && param != null) {
                Set<Long> bizModelIdSet = param.get(DataModelTransEnum.bizmodel.getFormID());
                // 补充业务模型下的数据集
                Set<Long> datasetIds = queryDatasetNumberList(bizModelIdSet, mainModelId);
                toSyncParam.computeIfAbsent("eb_dataset", t -> new HashSet<>(16)).addAll(datasetIds);
            }

            MainSubLoadModelJsonParam mainSubLoadModelJsonParam = new MainSubLoadModelJsonParam();
            mainSubLoadModelJsonParam.setParam(toSyncParam);
            mainSubLoadModelJsonParam.setMainModelCacheHelper(mainModelCacheHelper);
            // Both helpers point at the main model with the PARTIAL type, so the JSON holds
            // exactly the main-model rows named in toSyncParam.
            mainSubLoadModelJsonParam.setSubModelCacheHelper(mainModelCacheHelper);
            mainSubLoadModelJsonParam.setTransType(OutputTypeEnum.PARTIAL);
            mainSubLoadModelJsonParam.setSubModelSync(false);
            mainSubLoadModelJsonParam.setSyncSpecialFilter(false);
            mainSubLoadModelJsonParam.setSyncDate(null);
            mainSubLoadModelJsonParam.setMainModelId(null);
            toSyncJson = MainSubModelTransApi.getInstance().loadModelJson(mainSubLoadModelJsonParam);
        }

        return toSyncJson;
    }

    /**
     * 汇总各同步类型的参数，收集业务规则、审核流程、模板的关联数据，并补充视图、视图成员及IC映射组织。
     */
    private Map<String, Set<Long>> getSyncRelationDataParam(Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam, ModelSyncParam modelSyncParam,
        Long mainModelId, Map<String, Map<Long, Map<String, Set<Long>>>> relationDataMap, Map<Long, Set<Long>> entityByIc) {
        // An empty scope gives an empty map, so loadToSyncJson returns null and no import runs.
        if (syncParam == null || syncParam.size() == 0) {
            return new HashMap<>(16);
        }
        Map<String, Set<Long>> toSyncParam = new LinkedHashMap<>(16);
        // computeIfAbsent makes sure each sync type has a map to merge; the empty maps created
        // here stay in syncParam.
        Map<String, Set<Long>> addParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> emptyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> modifyParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
        Map<String, Set<Long>> addEditParam = syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));
        Map<Long, Set<String>> icEntityViewIdMap = new HashMap<>(16);
        // Each block builds its own copy of the four scopes, lets the relation lookup add
        // referenced members and view members to it, then merges it into toSyncParam. Rule and
        // examine relations depend on their switches; template relations are gathered in every
        // run.
        if (modelSyncParam.isSyncBizRule()) {
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> bizRuleRelationData = getBizRuleRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);

            relationDataMap.put(DataModelTransEnum.bizruleset.getFormID(), bizRuleRelationData);
        }
        if (modelSyncParam.isSyncExamine()) {
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> examineRelationData = getExamineRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);
            relationDataMap.put(DataModelTransEnum.examine.getFormID(), examineRelationData);

        }
        {
            Map<String, Set<Long>> param1 = new LinkedHashMap<>(16);
            mergeParam(addParam, param1);
            mergeParam(emptyParam, param1);
            mergeParam(addEditParam, param1);
            mergeParam(modifyParam, param1);
            Map<Long, Map<String, Set<Long>>> templateRelationData = getTemplateRelationData(param1, icEntityViewIdMap, mainModelId);
            mergeParam(param1, toSyncParam);
            relationDataMap.put(DataModelTransEnum.templateentity.getFormID(), templateRelationData);
        }

        //---------------------------------------视图以及视图成员使用默认值来处理
        DataModelViewUtil.getInstance().getViewAndDataSetDefaultIds(mainModelId, toSyncParam);

        //添加视图成员对应的视图及维度成员
        Set<Long> viewMemberIds = toSyncParam.get(DataModelTransEnum.viewmember.getFormID());
        if (CollectionUtils.isNotEmpty(viewMemberIds)) {
            Map<Long, Set<Long>> viewEntityIdMap = new HashMap<>(16);
            QFilter filter = new QFilter("id", "in", viewMemberIds);
            DynamicObjectCollection query = QueryServiceHelper.query(DataModelTransEnum.viewmember.getFormID(), "id, memberid, dimension.number, view",
                filter.toArray());
            String formId = "";
            for (DynamicObject dynamicObject : query) {
                long memberid = dynamicObject.getLong("memberid");
                String dimensionNum = dynamicObject.getString("dimension.number");
                long view = dynamicObject.getLong("view");

                Set<Long> longs1 = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
                longs1.add(view);
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimensionNum);
                if (enumByNumber == null) {
                    formId = DataModelTransEnum.userdefine.getFormID();
                } else {
                    formId = enumByNumber.getMemberTreemodel();
                }
                Set<Long> longs = toSyncParam.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.add(memberid);
                if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
                    Set<Long> longs2 = viewEntityIdMap.computeIfAbsent(view, t -> new HashSet<>(16));
                    long id = dynamicObject.getLong("id");
                    longs2.add(id);
                }
            }
        }
        //---------------------------------------

        //------------------------------------------修改的视图，补充其保存的选择成员
        Set<Long> modifyViewIds = modifyParam.get(DataModelTransEnum.dimensionview.getFormID());
        if (CollectionUtils.isNotEmpty(modifyViewIds)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_membersaveselect", "memberid,dimension.number",
                new QFilter("view", "in", modifyViewIds).toArray());
            for (DynamicObject dynamicObject : query) {
                String dimensionNumber = dynamicObject.getString("dimension.number");
                long memberId = dynamicObject.getLong("memberid");
                SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimensionNumber);
                String formId;
                if (enumByNumber == null) {
                    formId = DataModelTransEnum.userdefine.getFormID();
                } else {
                    formId = enumByNumber.getMemberTreemodel();
                }
                Set<Long> memberIds = toSyncParam.computeIfAbsent(formId, v -> new HashSet<>(16));
                memberIds.add(memberId);
            }
        }
        //------------------------------------------

        //--------------------IC映射的组织
        if (icEntityViewIdMap.size() > 0) {
            Map<Long, Set<Long>> entityByICs = DataModelICUtil.getInstance().getEntityByICs(mainModelId, icEntityViewIdMap);
            entityByIc.putAll(entityByICs);

            Long baseIcViewId = DataModelICUtil.getInstance().getOneBaseViewId(mainModelId, "IC_E001");
            Set<Long> longs = entityByIc.get(baseIcViewId);
            if (CollectionUtils.isNotEmpty(longs)) {
                entityByIc.put(0L, longs);
            }
            //同步IC映射涉及的视图及组织
            Set<Long> dimensionViewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(), t -> new HashSet<>(16));
            dimensionViewIds.addAll(entityByICs.keySet());
            Set<Long> entityIds = toSyncParam.computeIfAbsent(DataModelTransEnum.Entity.getFormID(), t -> new HashSet<>(16));
            Set<Long> ids = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> entry : entityByICs.entrySet()) {
                ids.addAll(entry.getValue());
            }
            entityIds.addAll(ids);

            //IC映射的成员一并加入视图成员
            Set<Long> viewIds = toSyncParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t -> new HashSet<>(16));
            viewIds.addAll(ids);
        }

        //--------------------------------------
        return toSyncParam;
    }

    /**
     * Returns dataset ids, not numbers, for datasets of the main model that belong to the given
     * business models; an empty input or model id gives an empty set.
     */
    private Set<Long> queryDatasetNumberList(Set<Long> bizModelIdSet, Long mainModelId) {
        Set<Long> result = new HashSet<>(16);
        if (CollectionUtils.isEmpty(bizModelIdSet) || IDUtils.isEmptyLong(mainModelId)) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", mainModelId);
        filter.and("businessmodel.id", "in", bizModelIdSet);
        DynamicObjectCollection datasetList =
            QueryServiceHelper.query("eb_dataset", "id,number", filter.toArray());
        if (CollectionUtils.isEmpty(datasetList)) {
            return result;
        }
        for (DynamicObject dynamicObject : datasetList) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }


	private void updateSyncMainNumber(Long subModelId, String filterModelField,
			String tableName, String fnumber,  Set<String> numbers){
		// An empty number set returns before any SQL is built, so no statement with an empty IN
		// list is run.
		if (CollectionUtils.isEmpty(numbers)){
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		// Table and column names come from DataModelTransEnum and the model id is appended as a
		// number, while the member numbers are bound through appendIn; matched rows get a single
		// space as their fsyncmainnumber.
		sqlBuilder.append("update "+tableName +
				" set fsyncmainnumber = ' ' where "+filterModelField +" = " + subModelId + " and ");
		sqlBuilder.appendIn(fnumber, numbers.toArray());
		DB.execute(DBRoute.of("epm"), sqlBuilder);
	}

	private void mergeParam(Map<String, Set<Long>> param, Map<String, Set<Long>> toParam) {
		// A union by key: existing target sets grow, missing keys get a new set, and no source set
		// object is placed in the target, so later edits to the target do not reach the source.
		for (Map.Entry<String, Set<Long>> entry : param.entrySet()){
			String key = entry.getKey();
			Set<Long> value = entry.getValue();
			Set<Long> strings = toParam.computeIfAbsent(key, t-> new HashSet<>(16));
			strings.addAll(value);
		}
	}


	private void updateModelSyncStatus(String syncStatus, Long modelId, Date syncDate) {
		// Loads the whole model object, changes only the fields given as non-null and saves it; a
		// null date keeps the stored sync date.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId,"epm_model");

		if (syncDate != null){
			dynamicObject.set("syncdate", syncDate);
		}
		if (syncStatus !=null) {
			dynamicObject.set("syncstatus", syncStatus);
		}
		SaveServiceHelper.update(dynamicObject);
	}


	private Map<Long,Map<String,Set<Long>>> getExamineRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		// Examines outside the main model end the lookup with an empty result.
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);


		Set<Long> examineIdSet = param.get(DataModelTransEnum.examine.getFormID());
		if (CollectionUtils.isEmpty(examineIdSet)){
			return relationParam;
		}
		QFilter qFilter = new QFilter("id","in",examineIdSet);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection examineList = QueryServiceHelper.query(DataModelTransEnum.examine.getFormID(), "id", qFilter.toArray());
		if (CollectionUtils.isEmpty(examineList)){
			return relationParam;
		}
		// Templates assigned to these examines are added to param so they are synced with them.
		Map<Long, Set<Long>> examineDisTemplate = ExamineServiceImpl.getInstance().getExamineDisTemplate(examineIdSet,"t_eb_examine_temp");
		// 先获取模板信息，再查询参数
		for (Map.Entry<Long, Set<Long>> entry : examineDisTemplate.entrySet()){
			Set<Long> value = entry.getValue();
			Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.templateentity.getFormID(), t -> new HashSet<>(16));
			longs.addAll(value);
		}
		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

		Map<Long, DynamicObject> map = MainSubModelService.getInstance().queryExamine(examineIdSet);
		for (Map.Entry<Long, DynamicObject> entry : map.entrySet()){
			DynamicObject value = entry.getValue();
			long id = value.getLong("id");
			Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t->new HashMap<>(16));
			// The range and formula text are parsed into dimension → view → member numbers, and
			// each group is resolved through addRelationMember.
			Map<String, Map<Long, Set<String>>> singDims =  ExamineServiceHelper.
					parseDimViewRangeStr2Map(mainModelId, entry.getValue().getLong("group.businessmodel.id"), entry.getValue().getString("rangediminfo"), entry.getValue().getString("formula"));

			for(Map.Entry<String, Map<Long, Set<String>>> entry1 : singDims.entrySet()){
				String dimNumber = entry1.getKey();
				Map<Long, Set<String>> value1 = entry1.getValue();
				for (Map.Entry<Long,Set<String>> longSetEntry : value1.entrySet()){
					Long viewId = longSetEntry.getKey();
					Set<String> numberSet = longSetEntry.getValue();
					addRelationMember(dimNumber, numberSet, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
				}

			}
		}
		return relationParam;
	}

	private Map<Long,Map<String,Set<Long>>> getTemplateRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		// Returns document id → member form → member ids for templates of the main model; an empty
		// scope gives an empty map.
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);
		if(param ==null || param.size() == 0){
			return relationParam;
		}
		Set<Long> templateIdSet = param.get(DataModelTransEnum.templateentity.getFormID());
		if (CollectionUtils.isEmpty(templateIdSet)){
			return relationParam;
		}
		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);
		QFilter qFilter = new QFilter("id","in",templateIdSet);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection templateList = QueryServiceHelper.query(DataModelTransEnum.templateentity.getFormID(), "id, data,dataset", qFilter.toArray());
		if (CollectionUtils.isEmpty(templateList)){
			return relationParam;
		}
		// 获取所有视图
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id", new QFilter[]{new QFilter("model","=",mainModelId)});
		Set<Long> viewIdsFromDb = new HashSet<>(16);
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				viewIdsFromDb.add(dynamicObject.getLong("id"));
			}
		}

		for (DynamicObject templateObj : templateList) {
			long dataset = templateObj.getLong("dataset");
			String data = templateObj.getString("data");
			long id = templateObj.getLong("id");
			if (StringUtils.isNotBlank(data)) {
				ITemplateModel iTemplateModel = TemplateModelJSONUtil.parseITemplateModel(data);
				if (iTemplateModel == null) {
					continue;
				}
				Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(id, t-> new HashMap<>(16));

				// getTemplateDimMap returns dimension number → view id → member numbers taken from
				// the template data and dataset.
				Map<String, Map<Long,Collection<String>>> stringCollectionMap = MainSubModelService.getInstance().getTemplateDimMap(data, dataset);
				for (Map.Entry<String, Map<Long, Collection<String>>> entry : stringCollectionMap.entrySet()){
					String dimNum = entry.getKey();
					Map<Long, Collection<String>> value = entry.getValue();
					for (Map.Entry<Long, Collection<String>> entry1 : value.entrySet()){
						Long viewId = entry1.getKey();
						if ( IDUtils.isNotEmptyLong(viewId) && CollectionUtils.isNotEmpty(viewIdsFromDb)
								&& !viewIdsFromDb.contains(viewId)) {
							log.info("mainsubmodel getTemplateRelationData viewId:"+viewId+" is not exist");
							continue;
						}
						Collection<String> memberNumber = entry1.getValue();
						addRelationMember(dimNum, memberNumber, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
					}
				}

			}
		}
		return relationParam;
	}

	private Map<Long, Map<String, Set<Long>>> getBizRuleRelationData(Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Long mainModelId) {
		// Returns rule set id → member form → member ids for rule sets of the main model
		// referenced in the scope.
		Map<Long,Map<String,Set<Long>>> relationParam = new HashMap<>(16);
		if(param ==null || param.size() == 0){
			return relationParam;
		}
		Set<Long> ruleIdList = param.get(DataModelTransEnum.bizruleset.getFormID());
		if (CollectionUtils.isEmpty(ruleIdList)){
			return relationParam;
		}
		QFilter qFilter = new QFilter("id","in",ruleIdList);
		qFilter.and(new QFilter("model","=",mainModelId));
		DynamicObjectCollection ruleList = QueryServiceHelper.query("eb_bizruleset", "id", qFilter.toArray());


		List<Long> ruleIds = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(ruleList)) {
			ruleIds.addAll((Collection<? extends Long>) ruleList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
		}

		IModelCacheHelper mainModelCacheHelper = ModelCacheContext.getOrCreate(mainModelId);

		// RuleUtils gives each rule's referenced members per dimension together with the view they
		// were chosen in.
		List<RuleRefMember> ruleRefMemberList = RuleUtils.getRuleRefMember(mainModelId, ruleIds);

		if(CollectionUtils.isNotEmpty(ruleRefMemberList)) {
			for (RuleRefMember ruleRefMember : ruleRefMemberList) {
				Map<String, RuleRefMember.RuleViewRefMember> refMemberMap = ruleRefMember.getRefMemberMap();
				Long ruleId = ruleRefMember.getRuleId();
				Map<String, Set<Long>> stringSetMap = relationParam.computeIfAbsent(ruleId, t-> new HashMap<>(16));
				for (Map.Entry<String, RuleRefMember.RuleViewRefMember> entry : refMemberMap.entrySet()) {
					String dimNumber = entry.getKey();
					RuleRefMember.RuleViewRefMember value = entry.getValue();
					Long viewId = value.getViewId();
					Set<String> memberNums= value.getMembers();
					addRelationMember(dimNumber, memberNums, mainModelCacheHelper, viewId, param, entityViewIdMap, stringSetMap);
				}
			}
		}
		return relationParam;
	}

	private void addRelationMember(String dimNum, Collection<String> memberNums, IModelCacheHelper mainModelCacheHelper,
								   Long viewId, Map<String, Set<Long>> param, Map<Long, Set<String>> entityViewIdMap, Map<String, Set<Long>> relationParam){

		// System dimensions map to their member forms; any other dimension counts as user-defined.
		// Account members are looked up without a view; others in the given view.
		String formId = "";
		SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNum);
		if (enumByNumber !=null){
			formId = enumByNumber.getMemberTreemodel();
		}else {
			formId = DataModelTransEnum.userdefine.getFormID();
		}
		List<Member> members = null;
		if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)){
			members = mainModelCacheHelper.getMembers(dimNum, null, memberNums);
		}else {
			members = mainModelCacheHelper.getMembers(dimNum, viewId, memberNums);
		}

		Set<Long> memberIds = new HashSet<>(16);
		// Each member id goes into the sync scope and into the document's relation map. For
		// internal company members the view also records the id as a string, which later drives
		// the IC mapping.
		for (Member member : members){
			memberIds.add(member.getId());
			Set<Long> strings = param.computeIfAbsent(formId, t->new HashSet<>(16));
			strings.add(member.getId());
			Set<Long> longs = relationParam.computeIfAbsent(formId, t->new HashSet<>(16));
			longs.add(member.getId());

			if (DataModelTransEnum.InternalCompany.getFormID().equalsIgnoreCase(formId)){
				Set<String> strings1 = entityViewIdMap.computeIfAbsent(viewId, t->new HashSet<>(16));
				strings1.add(member.getId()+"");
			}
		}
		// Outside accounts, the view member rows for (model, view, members) join both maps.
		// Example: members {7, 8} in view 3 add the eb_viewmember ids of those pairs.
		if (!SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimNum)){
			Set<Long> viewMemberIds = queryViewMemberIds(mainModelCacheHelper.getModelobj().getId(), viewId, memberIds);

			Set<Long> longs = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t->new HashSet<>(16));
			longs.addAll(viewMemberIds);

			Set<Long> longs1 = relationParam.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(), t->new HashSet<>(16));
			longs1.addAll(viewMemberIds);
		}

	}

	/**
	 * Looks up eb_viewmember ids of the model's view for the given member ids; an empty result
	 * gives an empty set.
	 */
	private Set<Long> queryViewMemberIds(Long modelId, Long viewId, Set<Long> memberIds){
		Set<Long> result = new HashSet<>(16);
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and("view", "=", viewId);
		filter.and("memberid", "in", memberIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "id", filter.toArray());
		for (DynamicObject dynamicObject : query){
			result.add(dynamicObject.getLong("id"));
		}
		return result;
	}

	private Set<Long> queryBaseDataIdSet(String formId, Set<String> numberSet, Long modelId){
		// Finds ids in the given model by number, using code for examine categories. Custom
		// property values return an empty set before any query.
		Set<Long> result = new HashSet<>(16);
		String numberFlag = "number";
		if (DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formId)){
			numberFlag = "code";
		}
		if (DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)){
			return new HashSet<>(16);
		}

		QFilter filter = new QFilter("model","=",modelId);
		filter.and(new QFilter(numberFlag, "in",numberSet));
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(formId, "id", filter.toArray());
		if (CollectionUtils.isEmpty(dynamicObjectCollection)){
			return result;
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection){
			result.add(dynamicObject.getLong("id"));
		}
		return result;
	}

	private Long createGlobalId() {
		// Ids come from the platform's global id generator, so log rows need no database sequence.
		return DB.genGlobalLongId();
	}

	private Map<String, List<BgmdMainSubModelLog>> createSubModelSyncLogList(
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Map<String, String>> syncErrorNumberMap,
			Set<String> excludeFormIds,
			Long mainModelId,
			Long subModelId,
			Long syncUserId,
			Date syncDate) {

		// An empty log scope gives an empty map, which syncSubModel reads as nothing synced.
		Map<String, List<BgmdMainSubModelLog>> result = new HashMap<>(16);

		if (syncLogParam == null || syncLogParam.size() == 0){
			return result;
		}
		Map<Long,String> userDimensionIdNameMap = new LinkedHashMap<>(16);
		for (Map.Entry<MainSubModelSyncTypeEnum, Map<String, Set<String>>> entryType : syncLogParam.entrySet()){
			MainSubModelSyncTypeEnum key = entryType.getKey();
			Map<String, Set<String>> value = entryType.getValue();
			// One id per sync type, shared by all rows of that type.
			Long id = createGlobalId();
			for (Map.Entry<String, Set<String>> entry : value.entrySet()){
				String formId = entry.getKey();
				// Excluded forms and forms without a DataModelTransEnum entry produce no rows; the
				// two variable forms get their own module names.
				if (excludeFormIds.contains(formId)){
					continue;
				}
				DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);
				if (dataModelTransEnum == null){
					continue;
				}
				String moduleName = dataModelTransEnum.getChineseName();
				if (dataModelTransEnum == DataModelTransEnum.dimensionvariable){
					moduleName = ResManager.loadKDString("变量-维度", "DataModelTransEnum_38", "epm-eb-formplugin");
				}
				if (dataModelTransEnum == DataModelTransEnum.periodvariable){
					moduleName = ResManager.loadKDString("变量", "DataModelTransEnum_14", "epm-eb-formplugin");
				}

				Set<String> numberSet = entry.getValue();
				Map<String, String> errorCodeDescMap = null;
				if (syncErrorNumberMap !=null){
					errorCodeDescMap = syncErrorNumberMap.get(formId);
				}


				for (String number : numberSet) {
					String syncbasedata;
					// User-defined numbers arrive as "dimensionId#number". Example: "123#M01" logs
					// "M01" under the name of dimension 123, queried once and then cached in
					// userDimensionIdNameMap.
					if(StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(),formId)){
						// 自定义维度
						Long dimensionId = IDUtils.toLong(number.split("#")[0]);
						syncbasedata =  number.split("#")[1];
						String dimensionName = userDimensionIdNameMap.get(dimensionId);
						if (StringUtils.isBlank(dimensionName)) {
							dimensionName = queryDimensionName(dimensionId);
							userDimensionIdNameMap.put(dimensionId, dimensionName);
						}
						moduleName = dimensionName;
					}else {
						syncbasedata = number;
					}

					String errorDesc = null;
					if (errorCodeDescMap != null){
						// Numbers with exactly one "#" are looked up by the part after it, because
						// error maps are keyed by the plain member number.
						if (StringUtils.isNotEmpty(number) && number.contains("#") && number.split("#").length == 2){
							errorDesc = errorCodeDescMap.get(number.split("#")[1]);
						}else {
							errorDesc = errorCodeDescMap.get(number);
						}
					}

					String syncStatus;
					// A non-blank error makes the row status "1", otherwise "0"; rows are grouped
					// under those keys for the result check in syncSubModel.
					if (StringUtils.isNotBlank(errorDesc)){
						syncStatus = "1";
					}else {
						syncStatus = "0";
					}
					BgmdMainSubModelLog bgmdMainSubModelLog = new BgmdMainSubModelLog(id, mainModelId, subModelId, moduleName, syncbasedata,
							key.getNumber(), syncDate, syncStatus, syncUserId);
					bgmdMainSubModelLog.setSyncfailedreason(errorDesc);
					List<BgmdMainSubModelLog> bgmdMainSubModelLogs = result.computeIfAbsent(syncStatus, t-> new ArrayList<>(16));
					bgmdMainSubModelLogs.add(bgmdMainSubModelLog);
				}
			}
		}

		return result;
	}

	private String queryDimensionName(Long dimensionId) {
		// Returns the name in the current locale, or "" when the dimension is missing.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("epm_dimension", "id, name", new QFilter[]{new QFilter("id","=",dimensionId)});
		if (dynamicObject == null){
			return "";
		}
		return ((OrmLocaleValue)dynamicObject.get("name")).getLocaleValue();
	}
	
	/**
	 * 处理主模型有同步状态的修改数据
	 * 
	 * @param jsonObjectValue 主模型差异数据Json对象
	 * @param syncParam 待同步主模型参数
	 * @param syncLogParam 日志参数
	 * @param addEditParamToUpdateSubModel 被【主模型修改】影响的子模型成员编码
	 * @param mainModelId 主模型
	 * @param modelSyncParam 同步参数
	 * @param icEntityDimensionIds 内部公司维度ID
	 */
	private void handleMainModifyDataForHasSyncStatus(JSONObject jsonObjectValue,
    		Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
    		Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Set<String>> addEditParamToUpdateSubModel,
    		Long mainModelId, 
    		ModelSyncParam modelSyncParam,
    		Set<Long> icEntityDimensionIds) {
		// Each row's outcome depends on its sync markers. A non-blank FSYNCMAINNUMBER with modify
		// enabled makes it a modify-add keyed by the main number; otherwise status "2" means
		// delete and "3" means modify. Any other status is ignored.
		Map<String,Set<Long>> modifyParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> deleteParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> addEditParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));
		
		Map<String,Set<String>> modifyParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> deleteParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_DELETE, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> addEditParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_MODIFY_ADD, t -> new LinkedHashMap<>(16));


		//传递编码类参数（从主模型数据库获取编码）
		Map<String,Set<String>> addEditNumberParam=new HashMap<>(16);
		// Keys of this object are table names, mapped back to forms through DataModelTransEnum.
		for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {
			String tableName = stringObjectEntry.getKey();
			DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
			if (null == enumByTableName) continue;//模型字段有配置没有枚举
			String formIdName = enumByTableName.getFormID();
			//标识
			String numberFlag = (enumByTableName.getFnumber()).toUpperCase();
			// Custom property values read their number from FNUMBER.
			if (DataModelTransEnum.custompropertyvalue == enumByTableName) {
				numberFlag = "FNUMBER";
			}

			
			if(StringUtils.isBlank(formIdName)) {
				continue;
			}
			//模型反向同步取得的是所有同步过的模型数据
			if(StringUtils.equalsIgnoreCase(formIdName, DataModelTransEnum.model.getFormID())) {
				continue;
			}
			if(!DMMainSubConfig.subModelSyncFormIds.contains(formIdName)) {
				continue;
			}
			Object valueArrayObj = stringObjectEntry.getValue();
			if(valueArrayObj instanceof JSONArray) {
				JSONArray valueArray=(JSONArray)valueArrayObj;
				for (Object o : valueArray) {
					JSONObject valueJson=(JSONObject)o;
					//编码
					String fnumber = valueJson.getString(numberFlag);
					if(StringUtils.isBlank(fnumber)) {
						continue;
					}
					long fid = valueJson.getLong("FID");
					//同步状态
					String fsyncstatus = valueJson.getString("FSYNCSTATUS");
					
					// View members in internal company dimensions are left out, as
					// getMainModelAddData also does.
					if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
						//(内部公司成员)公司不操作
						Long dimensionId = valueJson.getLong("FDIMENSIONID");
						if(icEntityDimensionIds!=null&& icEntityDimensionIds.size()>0) {
							if(icEntityDimensionIds.contains(dimensionId)) {
								continue;
							}
						}
					}

					//主模型反向同步子模型,有相应的编码
					if(valueJson.containsKey("FSYNCMAINNUMBER")) {
						String fsyncmainnumber=valueJson.getString("FSYNCMAINNUMBER");
						// On this path only the examine and template switches are checked; the
						// sub-model number is kept so its fsyncmainnumber can be reset after the
						// import.
						if(StringUtils.isNotBlank(fsyncmainnumber)) {
							//允许 修改同步
							if(modelSyncParam.isSyncModify()) {
								//不同步审核范围和模板
								if((!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
										||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))
										
										) {
									continue;
								}
								Set<String> addEditNumberSet=addEditNumberParam.computeIfAbsent(formIdName,t->new HashSet<>(16));
								addEditNumberSet.add(fsyncmainnumber);
								
								Set<String> addEditToUpdateSet=addEditParamToUpdateSubModel.computeIfAbsent(formIdName,t->new HashSet<>(16));
								addEditToUpdateSet.add(fnumber);
								
								addLogParam(addEditParamLog, formIdName, fsyncmainnumber,valueJson);
								continue;
							}
						}
					}
					
					// Delete and modify rows are added only when their category switch is on; rows
					// skipped here do not appear in the log scope either.
					if("2".equalsIgnoreCase(fsyncstatus)) {
						//不同步业务规则、审核范围和模板
						//允许 删除同步
						if(modelSyncParam.isSyncDelete()) {
							
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))) {
								continue;
							}
							
							Set<Long> deleteIdSet=deleteParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
							deleteIdSet.add(fid);
							addLogParam(deleteParamLog, formIdName, fnumber, valueJson);
						}
						continue;
					}
					//不同步业务规则、审核范围和模板
					if("3".equalsIgnoreCase(fsyncstatus)) {
						//允许 编辑同步
						if(modelSyncParam.isSyncModify()) {
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formIdName))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formIdName))) {
								continue;
							}
							Set<Long> modifyIdSet=modifyParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
							modifyIdSet.add(fid);
							addLogParam(modifyParamLog, formIdName, fnumber, valueJson);
						}
						continue;
					}
				}
			}
				
			//编辑同步 编码转为ID
			if(modifyParam.size()>0) {
				//ID
				Set<Long> subModelBaseDataIds = modifyParam.get(formIdName);
				//从主模型根据编码获取ID
				numberFlag = "number";//编码标识
				if(DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {
					numberFlag="code";
				}
				String selectFields = "";
				if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
					selectFields =selectFields+ numberFlag+",view.number,dimension.number";
				}else {
					selectFields =selectFields+ numberFlag;
				}
				
				QFilter filter=new QFilter("id","in",subModelBaseDataIds);
				DynamicObjectCollection query = QueryServiceHelper.query(formIdName, selectFields, filter.toArray());
				
				
				
				Set<String> mainModelBaseDataNumbers = new HashSet<>(16);
				//视图维度
				Map<String, Set<String>> dimensionViewNumberMap=new HashMap<String, Set<String>>(16);
				// View members are matched per "dimension#view" key. Example: "D1#V1" with numbers
				// {a, b} finds the main-model rows of dimension D1, view V1 and those numbers.
				if(DataModelTransEnum.viewmember.getFormID().equalsIgnoreCase(formIdName)) {
					
					
					//按【维度，视图】分组编码
					for (DynamicObject dynamicObject : query) {
						String dimNum = dynamicObject.getString("dimension.number");//维度编码
						String viewNumber = dynamicObject.getString("view.number");//维度视图Number
						String number = dynamicObject.getString(numberFlag);//编码
						Set<String> viewNumberSet = dimensionViewNumberMap.computeIfAbsent(dimNum+"#"+viewNumber,t->new HashSet<>(16));
						viewNumberSet.add(number);
					}
					
					//构建所需要同步的数据
					Set<Long> ids = new HashSet<>(16);
					for (Map.Entry<String, Set<String>> entry : dimensionViewNumberMap.entrySet()) {
						String key = entry.getKey();//维度编码+视图number
						Set<String> value = entry.getValue();//编码list
						String dimNum = key.split("#")[0];
						String viewNum = key.split("#")[1];
						
						QFilter filter1=new QFilter("model","=",mainModelId);
						filter1.and("dimension.number","=",dimNum);
						filter1.and("view.number","=",viewNum);
						filter1.and("number","in",value);
						DynamicObjectCollection id = QueryServiceHelper.query("eb_viewmember", "id", filter1.toArray());
						for (DynamicObject dynamicObject : id) {
							ids.add(dynamicObject.getLong("id"));
						}
					
						modifyParam.put(formIdName, ids);
					}
					
					
				}else {
					
					for (DynamicObject dynamicObject : query) {
						if(DataModelTransEnum.examinecategory.getFormID().equalsIgnoreCase(formIdName)) {

							mainModelBaseDataNumbers.add(dynamicObject.getString("code"));
							
							continue;
						}
						mainModelBaseDataNumbers.add(dynamicObject.getString("number"));
						
					}
					
					
					//转换成ID
					Set<Long> modifiedBaseDataIds = queryBaseDataIdSet(formIdName, mainModelBaseDataNumbers, mainModelId);
					modifyParam.put(formIdName, modifiedBaseDataIds);
					
				}
			}
			
			//修改同步 编码转为ID
			if(addEditNumberParam.size()>0) {
				Set<String> value = addEditNumberParam.get(formIdName);
				//转换为ID
				Set<Long> addEditBaseDataIds = queryBaseDataIdSet(formIdName, value, mainModelId);
				Set<Long> addEditIds = addEditParam.computeIfAbsent(formIdName, t->new HashSet<>(16));
				addEditIds.addAll(addEditBaseDataIds);
			}
		}
	
	}
		
	
	private void addLogParam(Map<String, Set<String>> syncLogParam, String formId, String fnumber, JSONObject valueJson) {
		// User-defined members are logged as "dimensionId#number", which createSubModelSyncLogList
		// splits again.
		if(StringUtils.equalsIgnoreCase(DataModelTransEnum.userdefine.getFormID(), formId)) {
			
			Set<String> logSet = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
			String dimensionid = valueJson.getString("FDIMENSIONID");
			logSet.add(dimensionid+"#"+fnumber);
		}else {
			Set<String> logSet = syncLogParam.computeIfAbsent(formId, t -> new HashSet<>(16));
			logSet.add(fnumber);
		}
	}
	
	
	private Set<Long> queryIcEntityDimensionIds(){
		// Finds every dimension whose member table is the internal company member table.
		Set<Long> result=new HashSet<Long>(16);
		QFilter[] qFiltersDim=new QFilter[1];
		qFiltersDim[0]= new QFilter("membertable", "=", SysDimensionEnum.InternalCompany.getMemberTreetable());
		DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id",qFiltersDim);
		for (DynamicObject dynamicObject : query) {
			result.add(dynamicObject.getLong("id"));
		}
		
		return result;
	}
	
	/**
	 * @功能描述:获取主模型修改的数据
	 */
	public void getMainModelModifyData(JSONObject subModelJsonObj, 
			Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			Map<String, Set<String>> addEditParamToUpdateSubModel,
    		Long mainModelId, ModelSyncParam modelSyncParam) {
    	
    	//内部公司维度ID（其视图成员不同步）
    	Set<Long> icEntityDimensionIds=queryIcEntityDimensionIds();
        // Only JSON objects for forms configured for sub-model sync are handled; the internal
        // company form is skipped entirely.
        for (Map.Entry<String, Object> entry : subModelJsonObj.entrySet()) {
            String formId = entry.getKey();
			Object value = entry.getValue();
            if (!(value instanceof JSONObject)) {
                continue;
            }

            JSONObject jsonObjectValue = (JSONObject) value;
            //只取出需要同步的数据
            if(!DMMainSubConfig.subModelSyncFormIds.contains(formId)) {
            	continue;
            }
            //跳过内部公司
            if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.InternalCompany.getFormID())) {
            	continue;
            }

			handleMainModifyDataForHasSyncStatus(jsonObjectValue,syncParam,syncLogParam,addEditParamToUpdateSubModel,mainModelId,modelSyncParam,
					icEntityDimensionIds);
		}
	}
	/**
	 * @功能描述:获取主模型新增的数据
	 */
	public void getMainModelAddData(JSONObject subModelJsonObj, 
			Map<MainSubModelSyncTypeEnum, Map<String, Set<Long>>> syncParam,
			Map<MainSubModelSyncTypeEnum, Map<String, Set<String>>> syncLogParam,
			final Date syncdate,final ModelSyncParam modelSyncParam,
			OutputTypeEnum transTypeEnum, String subModelNumber,Long mainModelId) {
		
		// Rows missing from the sub-model go to the empty scope; rows created after the last sync
		// date go to the add scope when add sync and their category switch allow it. Both also get
		// log entries.
		Map<String,Set<Long>> addParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
		Map<String,Set<Long>> emptyParam=syncParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
		
		Map<String,Set<String>> addParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_ADD, t -> new LinkedHashMap<>(16));
		Map<String,Set<String>> emptyParamLog=syncLogParam.computeIfAbsent(MainSubModelSyncTypeEnum.SYNC_EMPTY, t -> new LinkedHashMap<>(16));
		
		//内部公司维度ID（其视图成员不同步）
    	Set<Long> icEntityDimensionIds=queryIcEntityDimensionIds();
        // The internal company and model forms are left out, as are forms without a table name,
        // enum entry or sync configuration.
        for (Map.Entry<String, Object> entry : subModelJsonObj.entrySet()) {
            String formId = entry.getKey();
            //不同步内部公司，模型组
            if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.InternalCompany.getFormID())
            		||StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.model.getFormID())) {
            	continue;
            }
			Object value = entry.getValue();
			if(value==null) {
				continue;
			}
			String tableName = DataModelTransEnum.getTableNameByFormID(formId);
			if(StringUtils.isBlank(tableName)) {
				continue;
			}
			DataModelTransEnum dataModelTransEnum=DataModelTransEnum.getEnumByTableName(tableName);
			if(dataModelTransEnum==null) {
				continue;
			}
			//标识
			String FnumberFlag = (dataModelTransEnum.getFnumber()).toUpperCase();
			String numberFlag = "number";
			if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.examinecategory.getFormID())) {
				numberFlag="code";
			}
			

			//只取出需要同步的数据
	        boolean contains = DMMainSubConfig.subModelSyncFormIds.contains(formId);
	        if(!contains) {
	        	continue;
	        }
	        //模型反向同步取得的是所有同步过的模型数据
	        if(DataModelTransEnum.model.getFormID().equalsIgnoreCase(formId)) {
	        	continue;
	        }
	        
	        
	        JSONObject jsonObjectValue = (JSONObject)value;
	        //子模型成员编码
			Set<String> numbers=new LinkedHashSet<>(16);
		
			Map<Long, Set<String>> subModelViewMemberNumberMap = null;
			Map<String, Long> subModelViewNumberIdMap=new HashMap<String, Long>(16);//子模型视图number+维度number与视图ID
			Map<Long, String> mainModelViewIdNumberMap=new HashMap<Long, String>(16);//主模型视图ID与视图number+维度number
			//部分同步的或者是视图成员时 获取子模型成员编码
			if(transTypeEnum == OutputTypeEnum.PARTIAL_SYNC 
					|| StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
				
				List<String> selectFields=new ArrayList<>(16);
				selectFields.add(numberFlag);
				if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
					
					selectFields.add("view");
					selectFields.add("view.number");
					selectFields.add("view.dimension.number");
				}
				DynamicObjectCollection collection = QueryServiceHelper.query(formId, String.join(",",selectFields),
		        		new QFilter[] {new QFilter("model.number","=", subModelNumber)});
				
				
				if(CollectionUtils.isNotEmpty(collection)) {
					subModelViewMemberNumberMap=new HashMap<>(16);
					for (DynamicObject dynamicObject : collection) {
						String number = dynamicObject.getString(numberFlag);
						//部分同步 数据
						numbers.add(number);
						
						if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
							long view = dynamicObject.getLong("view");
							// Views are matched by view number joined with dimension number.
							// Example: "V01" and "D01" give key "V01D01" on both sides.
							subModelViewNumberIdMap.put(dynamicObject.getString("view.number")+dynamicObject.getString("view.dimension.number"), view);
							
							Set<String> memberNumberSet = subModelViewMemberNumberMap.computeIfAbsent(view, t->new HashSet<>(16));
							memberNumberSet.add(number);
						}
					}
				}
				
				if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
					//获取主模型视图 和维度的编码
					DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id, number,dimension.number", 
			        		new QFilter[] {new QFilter("model","=", mainModelId)});
					for (DynamicObject dynamicObject : query) {
						mainModelViewIdNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number")+dynamicObject.getString("dimension.number"));
					}
				}
				
			}
			
		
			
			for (Map.Entry<String, Object> stringObjectEntry : jsonObjectValue.entrySet()) {
				Object valueArrayObj = stringObjectEntry.getValue();
				if(valueArrayObj instanceof JSONArray) {
					JSONArray valueArray=(JSONArray)valueArrayObj;
					for (Object o : valueArray) {
						JSONObject valueJson=(JSONObject)o;
						if(!valueJson.containsKey(FnumberFlag)) {
							continue;
						}
						String fnumber=valueJson.getString(FnumberFlag);
						Long fid = valueJson.getLong("FID");
						if(StringUtils.isBlank(fnumber)) {
							continue;
						}
						// The date used is the first present of FCREATEDATE, FCREATETIME,
						// FMODIFYDATE and FMODIFYTIME; rows without any are skipped.
						Date fcreatedate = valueJson.getDate("FCREATEDATE");
						if(fcreatedate==null) {
							fcreatedate = valueJson.getDate("FCREATETIME");
						}
						if(fcreatedate==null) {
							fcreatedate = valueJson.getDate("FMODIFYDATE");
								if(fcreatedate==null) {
									fcreatedate = valueJson.getDate("FMODIFYTIME");
							}
						}
						if(fcreatedate==null) {
						    continue;
						 }
							
						if(StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
							//(内部公司成员)公司不操作
							Long dimensionId = valueJson.getLong("FDIMENSIONID");
							if(icEntityDimensionIds.size()>0&&icEntityDimensionIds.contains(dimensionId)) {
								continue;
							}
							Set<Long> emptyViewNumbers=emptyParam.computeIfAbsent(formId, t->new HashSet<>(16));
							
							
							// A main view member becomes an empty-scope row when the sub-model has
							// no view members, no matching view, or no member with that number in
							// the matching view.
							if(subModelViewMemberNumberMap!=null) {
								Long mainViewId = valueJson.getLong("FVIEWID");
								String mainViewNumber=null;
								if(mainViewId!=null) {
									mainViewNumber = mainModelViewIdNumberMap.get(mainViewId);
								}
								Long subViewId=null;
								if(mainViewNumber!=null) {
									subViewId=subModelViewNumberIdMap.get(mainViewNumber);
								}
								if(subViewId!=null) {
									Set<String> memberNumbers = subModelViewMemberNumberMap.get(subViewId);
									if(!memberNumbers.contains(fnumber)) {
										emptyViewNumbers.add(fid);
										addLogParam(emptyParamLog, formId, fnumber, valueJson);
									}
								}else {
									emptyViewNumbers.add(fid);
									addLogParam(emptyParamLog, formId, fnumber, valueJson);
								}
							}else {
								emptyViewNumbers.add(fid);
								addLogParam(emptyParamLog, formId, fnumber, valueJson);
							}
							continue;
						}else {
							//排除部分同步时，子模型缺少的主模型有的成员
							if(transTypeEnum == OutputTypeEnum.PARTIAL_SYNC&&!numbers.contains(fnumber)) {
								Set<Long> emptyIdSet=emptyParam.computeIfAbsent(formId, t->new HashSet<>(16));
								emptyIdSet.add(fid);
								addLogParam(emptyParamLog, formId, fnumber, valueJson);
								continue;
							}
						}
						 //只获取同步时间之后新增的数据
						 //排除视图成员
					if((syncdate==null||fcreatedate.getTime()>syncdate.getTime())
							&&!StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
						//不同步业务规则、审核范围和模板
						//允许 新增同步
						if(modelSyncParam.isSyncAdd()) {
							
							if((!modelSyncParam.isSyncBizRule()&&DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId))
									||(!modelSyncParam.isSyncExamine()&&DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId))
									||(!modelSyncParam.isSyncTemplate()&&DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId))) {
								continue;
							}
							
							Set<Long> addIdSet=addParam.computeIfAbsent(formId, t->new HashSet<>(16));
							addIdSet.add(fid);
							addLogParam(addParamLog, formId, fnumber, valueJson);
						}
					}
					}
				}
			}
		}
	}

	private Map<String, List<String>> checkTemplateIsReferenced(Set<Long> idSet) {
		// Returns template number → reasons the template can't be deleted: use by tasks, by roll
		// configurations, and by template organisation or user permission rows.
		Map<String, List<String>> result = new HashMap<>(16);
		if (CollectionUtils.isEmpty(idSet)) {
			return result;
		}
		QFilter filter;
		filter = new QFilter("id", "in", idSet);
		Map<Long, String> idNumberMap = new HashMap<>(16);
		DynamicObjectCollection templateList = QueryServiceHelper.query("eb_templateentity", "id, number", filter.toArray());
		if (CollectionUtils.isEmpty(templateList)) {
			return result;
		}
		for (DynamicObject dynamicObject : templateList) {
			idNumberMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
		}
		Set<Long> toDeleteTemplateIds = idNumberMap.keySet();
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_task", "name, entryentity.templateid"
				, new QFilter[]{new QFilter("entryentity.templateid", "in", toDeleteTemplateIds)});
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			for (DynamicObject dynamicObject : dynamicObjects) {
				Long templateId = dynamicObject.getLong("entryentity.templateid");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				// The task message is formatted with the set of task names from every row of the
				// query, not only the row's own task.
				errorResultList.add(
						ResManager.loadKDString(
								"所选模板已被任务“%s”引用，不允许删除。",
								"BgTemplateListPlugin_16", "epm-eb-formplugin", dynamicObjects.stream().map(e -> e.getString("name")).collect(Collectors.toSet())));
			}
		}

		// 检查滚动预算有没有引用
		DynamicObjectCollection query = QueryServiceHelper.query("eb_rollconfig"
				, "rolltemplate.fbasedataid"
				, new QFilter[]{new QFilter("rolltemplate.fbasedataid", "in", toDeleteTemplateIds)});
		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				Long templateId = dynamicObject.getLong("rolltemplate.fbasedataid");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"所选模板已被滚动预算引用，不允许删除。",
								"BgTemplateListPlugin_40", "epm-eb-formplugin"));
			}
		}

		// 模板是否被预算模板或编制方案权限引用
		DynamicObjectCollection query1 = QueryServiceHelper.query("eb_templateorg", "template", new QFilter[]{new QFilter("template", "in", toDeleteTemplateIds)});
		DynamicObjectCollection query2 = QueryServiceHelper.query("eb_templateuser_entity", "templateid", new QFilter[]{new QFilter("templateid", "in", toDeleteTemplateIds)});
		if (CollectionUtils.isNotEmpty(query1) || CollectionUtils.isNotEmpty(query2)) {
			for (DynamicObject dynamicObject : query1) {
				Long templateId = dynamicObject.getLong("template");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"模板已被编制方案或预算模板权限引用，不允许删除。",
								"BgTemplateListPlugin_42", "epm-eb-formplugin"));
			}
			for (DynamicObject dynamicObject : query2) {
				Long templateId = dynamicObject.getLong("templateid");
				List<String> errorResultList = result.computeIfAbsent(idNumberMap.get(templateId), t-> new ArrayList<>(16));
				errorResultList.add(
						ResManager.loadKDString(
								"模板已被编制方案或预算模板权限引用，不允许删除。",
								"BgTemplateListPlugin_42", "epm-eb-formplugin"));
			}
		}
		return result;
	}

	private void deleteSubModelSync(Map<String, Set<Long>> deleteParam, Map<String, Map<String, String>> syncErrorNumberMap, Long subModelId, IModelCacheHelper subModelCacheHelper) {
		// Works form by form: rows that must stay are taken out of the id set with a reason in the
		// error map, then main-sub relation entries and rows are deleted and parents that lost all
		// children are reset to leaves.
		if (deleteParam == null || deleteParam.size() <= 0) {
			return;
		}
		Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);
		String entityHasInnerOrOutOrgErrorInfo = ResManager.loadKDString(
				"该组织在子体系中存在往来组织，同步删除失败。",
				"",
				"epm-eb-formplugin");
		for (Map.Entry<String, Set<Long>> entry : deleteParam.entrySet()) {
			String formId = entry.getKey();
			Set<Long> idSet = entry.getValue();
			if (StringUtils.equals(DataModelTransEnum.model.getFormID(), formId) || CollectionUtils.isEmpty(idSet)) {
				continue;
			}
			DataModelTransEnum dataModelTransEnum = DataModelTransEnum.getEnumByFormID(formId);
			if (dataModelTransEnum == null) {
				continue;
			}

			Set<Long> toDeleteParentIds = new HashSet<>(16);
			// This iterator walks the same set that filtering edits; for view members it is used
			// up in the loop below, so later steps make new iterators where needed.
			Iterator<Long> iterator = idSet.iterator();

			// 视图成员，如果有往来组织类型的成员，过滤掉,不参与删除
			if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.viewmember.getFormID())) {
				QFilter filter;
				filter = new QFilter("id", "in", idSet);
				DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember"
						, "id, number, view, parent, memberid, dimension.number, dimension, isouterorg,isinnerorg"
						, filter.toArray());
				Map<Long, DynamicObject> viewMemberObjMap = new HashMap<>(16);
				for (DynamicObject dynamicObject : query) {
					viewMemberObjMap.put(dynamicObject.getLong("id"), dynamicObject);
				}
				while (iterator.hasNext()) {
					Long next = iterator.next();
					DynamicObject dynamicObject = viewMemberObjMap.get(next);
					if (dynamicObject != null) {
						String baseDataNum = dynamicObject.getString("number");
						boolean isouterorg = dynamicObject.getBoolean("isouterorg");
						boolean isinnerorg = dynamicObject.getBoolean("isinnerorg");
						// View members flagged as inner or outer organisations are kept, with the
						// organisation message placed before any message already stored.
						if (isouterorg || isinnerorg) {
							Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
							String errorInfoStr = map.get(baseDataNum);
							if (StringUtils.isBlank(errorInfoStr)) {
								map.put(baseDataNum, entityHasInnerOrOutOrgErrorInfo);
							} else {
								String errorInfo = String.join(";", entityHasInnerOrOutOrgErrorInfo, errorInfoStr);
								map.put(baseDataNum, errorInfo);
							}
							iterator.remove();
						}
					}
				}
			}

			// 模板有引用，则过滤掉
			if (DataModelTransEnum.templateentity.getFormID().equalsIgnoreCase(formId)) {
				// Referenced templates are reported by number, so numbers are mapped back to ids
				// to remove them from the delete set.
				Map<String, List<String>> errorIdMap = checkTemplateIsReferenced(idSet);
				// 引用结果按模板编码返回，需换算回模板id
				Map<String, Long> templateNumberIdMap = new HashMap<>(16);
				if (!errorIdMap.isEmpty()) {
					DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity", "id, number", new QFilter("id", "in", idSet).toArray());
					for (DynamicObject template : templates) {
						templateNumberIdMap.put(template.getString("number"), template.getLong("id"));
					}
				}
				for (Map.Entry<String, List<String>> stringListEntry : errorIdMap.entrySet()) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
					String key = stringListEntry.getKey();
					List<String> value = stringListEntry.getValue();
					// computeIfAbsent keeps an earlier message for the same template number.
					map.computeIfAbsent(key, t -> String.join(";", value));
					Long templateId = templateNumberIdMap.get(key);
					if (templateId != null) {
						idSet.remove(templateId);
					}
				}
			} else if (DataModelTransEnum.examine.getFormID().equalsIgnoreCase(formId) || DataModelTransEnum.bizruleset.getFormID().equalsIgnoreCase(formId)) {
				// 这两类数据不检查引用，直接删除
			} else {
				SysDimensionEnum enumByMemberTreemodel = SysDimensionEnum.getEnumByMemberTreemodel(formId);
				if (DataModelTransEnum.userdefine.getFormID().equalsIgnoreCase(formId)) {
					QFilter filter = new QFilter("id", "in", idSet);
					DynamicObjectCollection query = QueryServiceHelper.query(formId, "id, dimension", filter.toArray());
					Map<Long, Set<Long>> userdefineDimensionIdsMap = new HashMap<>(16);
					for (DynamicObject dynamicObject : query) {
						long dimension = dynamicObject.getLong("dimension");
						long id = dynamicObject.getLong("id");
						Set<Long> longs = userdefineDimensionIdsMap.computeIfAbsent(dimension, t -> new HashSet<>(16));
						longs.add(id);
					}
					Set<Long> hasQuoteIds = null;
					// User-defined members are grouped by dimension because a quote check is built
					// per sub-model dimension.
					for (Map.Entry<Long, Set<Long>> entry1 : userdefineDimensionIdsMap.entrySet()) {
						Long dimensionId = entry1.getKey();
						Set<Long> value = entry1.getValue();
						QFilter filter2 = new QFilter("id", "in", idSet);
						DynamicObjectCollection query2 = QueryServiceHelper.query(formId, "id, number, parent", filter2.toArray());
						Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
						for (DynamicObject dynamicObject : query2) {
							wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
						}

						// CheckQuote objects are cached per dimension id; a dimension seen before
						// reuses its earlier check and ids.
						CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, value));
						checkQuote.setCheckChild(true);
						hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);
						QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
						String errorInfo = quoteCheckResult.getMsg();
						removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, idSet.iterator(), formId, toDeleteParentIds, errorInfo, syncErrorNumberMap);
					}
				} else {
					// 从数据模型中获取维度类型表单的，维度id
					if (enumByMemberTreemodel != null) {
						String number = enumByMemberTreemodel.getNumber();
						Dimension dimension = subModelCacheHelper.getDimension(number);
						Set<Long> hasQuoteIds = null;
						QFilter filter = new QFilter("id", "in", idSet);
						String selectFields = "id, number, parent";
						if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
							selectFields += ", isouterorg, isinnerorg";
						}
						DynamicObjectCollection query = QueryServiceHelper.query(formId, selectFields, filter.toArray());
						Map<Long, DynamicObject> wantToDeleteMap = new HashMap<>(16);
						for (DynamicObject dynamicObject : query) {
							wantToDeleteMap.put(dynamicObject.getLong("id"), dynamicObject);
						}
						if (dimension != null) {
							CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimension.getId(), t -> QuoteBuilder.build(subModelId, dimension.getId(), idSet));
							checkQuote.setCheckChild(true);
							hasQuoteIds = MemberQuote.get().checkQuote(checkQuote);
							QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(checkQuote);
							String errorInfo = quoteCheckResult.getMsg();
							removeMemberIdIfHasQuote(hasQuoteIds, wantToDeleteMap, iterator, formId, toDeleteParentIds, errorInfo, syncErrorNumberMap);
							// 过滤掉往来组织
							if (DataModelTransEnum.Entity.getFormID().equalsIgnoreCase(formId)) {
								// The earlier iterator is used up by the quote step, so a new one
								// walks the remaining ids to drop inner and outer organisations.
								iterator = idSet.iterator();
								while (iterator.hasNext()) {
									Long next = iterator.next();
									DynamicObject dynamicObject = wantToDeleteMap.get(next);
									if (dynamicObject == null) {
										continue;
									}
									String baseDataNum = dynamicObject.getString("number");
									boolean isouterorg = dynamicObject.getBoolean("isouterorg");
									boolean isinnerorg = dynamicObject.getBoolean("isinnerorg");
									if (isouterorg || isinnerorg) {
										Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
										String errorInfoStr = map.get(baseDataNum);
										if (StringUtils.isBlank(errorInfoStr)) {
											map.put(baseDataNum, entityHasInnerOrOutOrgErrorInfo);
										} else {
											errorInfo = String.join(";", entityHasInnerOrOutOrgErrorInfo, errorInfoStr);
											map.put(baseDataNum, errorInfo);
										}
										iterator.remove();
									}
								}
							}
						}
					}
				}

			}

			// 删除
			String tableName = dataModelTransEnum.getTableName();

			// Relation entries are removed first, then the rows; both run inside the transaction
			// opened by syncSubModel.
			if (CollectionUtils.isNotEmpty(idSet)) {
				String subModelNumber = subModelCacheHelper.getModelobj().getNumber();
				if (CollectionUtils.isNotEmpty(idSet)) {
					// 查询主子体系数据集关系
					Set<Long> toDeleteMainSubModelBaseReleIds = queryDeleteMainSubModelBaseRele(subModelNumber, idSet);
					// 删除主子体系数据集关系
					deleteMainSubModelBaseRele(toDeleteMainSubModelBaseReleIds);
				}
				deleteSubModelData(dataModelTransEnum, idSet);
			}

			// 是否需要更新父成员的状态为叶子
			updateParentIsLeaf(toDeleteParentIds, formId, tableName);
		}
	}

	private void updateParentIsLeaf(Set<Long> toDeleteParentIds, String formId, String tableName) {
		// Runs after deletion, so only surviving children count. Example: parents {10, 20}, and a
		// remaining row still has parent 20; only 10 is set to leaf.
		if (CollectionUtils.isNotEmpty(toDeleteParentIds)) {
			DynamicObjectCollection parent = QueryServiceHelper.query(formId, "id, parent", new QFilter[]{new QFilter("parent", "in", toDeleteParentIds)});
			if (CollectionUtils.isEmpty(parent)) {
				updateMemberToLeaf(toDeleteParentIds, tableName);
			} else {
				// 更新父成员为叶子成员
				Set<Long> toUpdateParentIds = new HashSet<>(16);
				Set<Long> hasParentIds = new HashSet<>(16);
				for (DynamicObject dynamicObject : parent) {
					long parentId = dynamicObject.getLong("parent");
					hasParentIds.add(parentId);
				}
				for (Long toDeleteParentId : toDeleteParentIds) {
					if (hasParentIds.contains(toDeleteParentId)) {
						continue;
					}
					toUpdateParentIds.add(toDeleteParentId);
				}
				updateMemberToLeaf(toUpdateParentIds, tableName);
			}
		}
	}

	/**
	 * Removes quoted ids from the set behind the iterator and records their error under the member
	 * number. Unquoted members add their parent to toDeleteParentIds so the parent can be reset to
	 * leaf. If hasQuoteIds is null nothing runs, so no parents are collected at all in that case.
	 */
	private void removeMemberIdIfHasQuote(Set<Long> hasQuoteIds, Map<Long, DynamicObject> wantToDeleteMap, Iterator<Long> iterator, String formId, Set<Long> toDeleteParentIds, String errorInfo, Map<String, Map<String, String>> syncErrorNumberMap) {
		// The quote check result comes from MemberQuote; this loop only splits the ids by that
		// result.
		if (hasQuoteIds != null) {
			while (iterator.hasNext()) {
				Long id = iterator.next();
				DynamicObject dynamicObject = wantToDeleteMap.get(id);
				if (dynamicObject == null) {
					continue;
				}
				String baseDataNum = dynamicObject.getString("number");
				long parent = dynamicObject.getLong("parent");
				if (hasQuoteIds.contains(id)) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(formId, t -> new HashMap<>(16));
					String errorInfoStr = map.get(baseDataNum);
					if (StringUtils.isBlank(errorInfoStr)) {
						map.put(baseDataNum, errorInfo);
					} else {
						errorInfo = String.join(";", errorInfo, errorInfoStr);
						map.put(baseDataNum, errorInfo);
					}
					iterator.remove();
				} else {
					toDeleteParentIds.add(parent);
				}
			}
		}
	}

	/**
	 * 查询需要删除的主子关系
	 * @param subModelNumber 子体系编码
	 * @param toDeleteReleDataIds 需要删除的关系数据ID
	 * @return 需要删除的主子关系分录ID
	 */
	private Set<Long> queryDeleteMainSubModelBaseRele(String subModelNumber, Set<Long> toDeleteReleDataIds) {

		// Joins scheme headers to their relation entries by fid, limited to the header with this
		// sub-model number and the given related data ids.
		Set<Long> toDeleteMainSubModelBaseReleIds = new HashSet<>(16);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select b.fentryid from t_eb_mainsubmodel a, t_eb_mainsubmodel_rele b where a.fid = b.fid and a.fnumber = ? and ", subModelNumber);
		sqlBuilder.appendIn(" b.freledataid ", toDeleteReleDataIds.toArray());
		DataSet dataSet = DB.queryDataSet("queryMainSubModelBase", DBRoute.of("epm"), sqlBuilder);
		while (dataSet != null && dataSet.hasNext()) {
			Row next = dataSet.next();
			Long fid = next.getLong("fentryid");
			toDeleteMainSubModelBaseReleIds.add(fid);
		}
		return toDeleteMainSubModelBaseReleIds;
	}
	/**
	 * 删除主子关系
	 * @param toDeleteMainSubModelBaseReleIds 需要删除的主子关系
	 */
	private void deleteMainSubModelBaseRele(Set<Long> toDeleteMainSubModelBaseReleIds) {
		// An empty set skips the statement, so no delete with an empty IN list is run.
		if (CollectionUtils.isNotEmpty(toDeleteMainSubModelBaseReleIds)) {
			SqlBuilder deleteBuilder = new SqlBuilder();
			deleteBuilder.append("delete from t_eb_mainsubmodel_rele where ");
			deleteBuilder.appendIn(" fentryid ", toDeleteMainSubModelBaseReleIds.toArray());
			DB.execute(DBRoute.of("epm"), deleteBuilder);
		}
	}

	/**
	 * 将成员更新为叶子节点
	 */
	private void updateMemberToLeaf(Set<Long> ids, String tableName) {
		// The table name comes from DataModelTransEnum and the ids are bound through appendIn.
		if(CollectionUtils.isEmpty(ids)) {
			return;
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("update " + tableName+ " set fisleaf = '1' where ");
		sqlBuilder.appendIn(" fid ", ids.toArray());
		DB.execute(DBRoute.of("epm"), sqlBuilder);
	}

	/**
	 * 删除子体系环境下的基础数据
	 * @param enumByTableName 数据模型转换枚举
	 * @param idSet 要删除的id集合
	 */
	private void deleteSubModelData(DataModelTransEnum enumByTableName, Set<Long> idSet) {
		// Deletes through DeleteServiceHelper by form id rather than by SQL on the table.
		if (CollectionUtils.isEmpty(idSet)) {
			return;
		}
		QFilter filter = new QFilter("id", "in", idSet);
		DeleteServiceHelper.delete(enumByTableName.getFormID(), filter.toArray());
	}

	/**
	 * 处理基础数据同步的层级关系调整
	 */
	private void handleBaseDataSyncLevelSlip(JSONObject toSyncJson, Map<String, Map<String, String>> syncErrorNumberMap, IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {
		// Member forms are adjusted dimension by dimension, and view members last. Only the
		// dimension pass writes to the error map, so members it rejects are already out of the
		// JSON.
		if (toSyncJson == null || subModelCacheHelper == null) {
			return;
		}
		String tableName = null;
		JSONObject jsonObject = null;
		for (SysDimensionEnum value : SysDimensionEnum.values()) {
			String formId = value.getMemberTreemodel();
			jsonObject = toSyncJson.getJSONObject(formId);
			DataModelTransEnum enumByFormID = DataModelTransEnum.getEnumByFormID(formId);
			if (enumByFormID != null){
				tableName = enumByFormID.getTableName().toLowerCase();
				handleDimSlip(jsonObject, syncErrorNumberMap, tableName, subModelCacheHelper, mainModelCacheHelper);
			}
		}
		// 调整视图成员关系
		jsonObject = toSyncJson.getJSONObject(DataModelTransEnum.viewmember.getFormID());
		tableName = DataModelTransEnum.viewmember.getTableName().toLowerCase();
		handleViewMemberSlip(jsonObject, tableName, subModelCacheHelper.getModelobj().getId(), mainModelCacheHelper);
	}

	/**
	 * 处理模型同步
	 */
	private void handleModelSync(JSONObject modelJson, String tableName, IModelCacheHelper subModelCacheHelper, Date syncDate) {
		// Copies the sub-model's own level into every model row that has an FID and stamps the new
		// sync date, so importing main-model data keeps the sub-model's level.
		if (modelJson == null) {
			return;
		}

		if (StringUtils.isBlank(tableName)) {
			return;
		}

		JSONArray jsonArray = modelJson.getJSONArray(tableName);
		DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "level", new QFilter[]{new QFilter("id", "=", subModelCacheHelper.getModelobj().getId())});
		if (subModelObj != null) {
			Iterator<Object> iterator = jsonArray.iterator();
			while (iterator.hasNext()) {
				Object next = iterator.next();
				JSONObject jsonObject = (JSONObject) next;
				if (!jsonObject.containsKey("FID")) {
					continue;
				}
				jsonObject.put("FLEVEL", subModelObj.get("level"));
				jsonObject.put("FSYNCDATE", syncDate);
			}
		}
	}

	/**
	 * 调整视图成员关系
	 */
	private void handleViewMemberSlip(JSONObject viewMemberJsonFromMain, String tableName, Long subModelId, IModelCacheHelper mainModelCacheHelper) {
		// Re-parents view members whose parent is not part of the same view in this batch; rows
		// whose parent arrives with them keep their parent.
		if (viewMemberJsonFromMain == null) {
			return;
		}
		if (StringUtils.isBlank(tableName)) {
			return;
		}

		Long mainModelId = mainModelCacheHelper.getModelobj().getId();

		JSONArray jsonArray = viewMemberJsonFromMain.getJSONArray(tableName);
		// 先遍历拿到所有的视图ID
		Map<Long, Set<Long>> viewIddInJson = new HashMap<>(16);
		for (Object o : jsonArray) {
			JSONObject next = (JSONObject) o;
			if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
				continue;
			}
			// 记录该视图下本次同步的成员ID
			Long fviewid = next.getLong("FVIEWID");
			Long fid = next.getLong("FID");
			Set<Long> longs = viewIddInJson.computeIfAbsent(fviewid, t -> new HashSet<>(16));
			longs.add(fid);
		}

		// 先拿到所有的维度视图，key 为维度编码，value 为视图编码与视图ID的对应
		// 子模型
		QFilter subModelFilter = new QFilter("model", "=", subModelId);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id", subModelFilter.toArray());
		Map<String, Map<String, Long>> subDimensionViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : query) {
			Map<String, Long> dimension = subDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"), t -> new HashMap<>(16));
			dimension.put(dynamicObject.getString("number"), dynamicObject.getLong("id"));
		}

		// 主模型
		QFilter mainModelFilter = new QFilter("model", "=", mainModelId);
		DynamicObjectCollection query1 = QueryServiceHelper.query("eb_dimensionview", "dimension.number, number, id", mainModelFilter.toArray());
		Map<String, Map<Long, String>> mainDimensionViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : query1) {
			Map<Long, String> dimensionIdMap = mainDimensionViewMap.computeIfAbsent(dynamicObject.getString("dimension.number"), t -> new HashMap<>(16));
			dimensionIdMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
		}

		Iterator<Object> iterator = jsonArray.iterator();
		// 记录父成员ID集合，用于后续更新父成员的叶子节点
		Set<Long> parentMemberIdSet = new HashSet<>(16);
		while (iterator.hasNext()) {
			// 视图维度明细
			JSONObject next = (JSONObject) iterator.next();
			if (!next.containsKey("FID") || !next.containsKey("FVIEWID")) {
				continue;
			}
			Long fviewid = next.getLong("FVIEWID");
			Long fdimensionid = next.getLong("FDIMENSIONID");
			Long fparentid = next.getLong("FPARENTID");
			// 如果存在该父级，那么直接跳过
			Set<Long> longs = viewIddInJson.get(fviewid);
			// A parent in the same view and batch will be imported too, so the row keeps it.
			if (CollectionUtils.isNotEmpty(longs) && longs.contains(fparentid)) {
				continue;
			}
			// 要到主模型上面去匹配父级
			Dimension mainDimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (mainDimension == null) {
				continue;
			}
			QFilter filter2 = new QFilter("id", "=", fparentid);
			DynamicObjectCollection mainModelParentCollection = QueryServiceHelper.query("eb_viewmember", "number, id", filter2.toArray());
			if (CollectionUtils.isEmpty(mainModelParentCollection)) {
				continue;
			}
			String mainMemberNumber = mainModelParentCollection.get(0).getString("number");
			Map<Long, String> mainDimensionViewIdMap = mainDimensionViewMap.get(mainDimension.getNumber());
			Map<String, Long> subViewIdMap = subDimensionViewMap.get(mainDimension.getNumber());
			String fnumber = next.getString("FNUMBER");
			if (mainDimensionViewIdMap == null || subViewIdMap == null) {
				continue;
			}
			String viewNumber = mainDimensionViewIdMap.get(fviewid);
			Long subViewId = subViewIdMap.get(viewNumber);
			// When the sub-model has a view with the same number, the parent is looked up there by
			// number; without it the row goes under the view's root member, whose number equals
			// the dimension number, at level 2.
			if (IDUtils.isNotEmptyLong(subViewId)) {
				// 子模型中找父
				QFilter filter3 = new QFilter("number", "=", mainMemberNumber);
				filter3.and("view", "=", subViewId);
				filter3.and(subModelFilter);
				DynamicObjectCollection subParentMemberCollection = QueryServiceHelper.query("eb_viewmember", "number, id, longnumber,level", filter3.toArray());

				QFilter filter4 = new QFilter("view", "=", subViewId);
				filter4.and("number", "=", mainDimension.getNumber());
				filter4.and(subModelFilter);
				DynamicObjectCollection rootMemberCollection = QueryServiceHelper.query("eb_viewmember", "number, id, longnumber, level", filter4.toArray());
				if (CollectionUtils.isNotEmpty(subParentMemberCollection)) {
					next.put("FPARENTID", subParentMemberCollection.get(0).getLong("id"));
					// Example: parent longnumber "D!P1" at level 2 and member "M1" give "D!P1!M1"
					// at level 3.
					next.put("FLONGNUMBER", subParentMemberCollection.get(0).getString("longnumber") + "!" + fnumber);
					next.put("FLEVEL", subParentMemberCollection.get(0).getInt("level") + 1);
					// 合集中存放父级ID，后续需要更新为非叶子节点
					parentMemberIdSet.add(subParentMemberCollection.get(0).getLong("id"));
				} else if (CollectionUtils.isNotEmpty(rootMemberCollection)) {
					next.put("FPARENTID", rootMemberCollection.get(0).getLong("id"));
					next.put("FLONGNUMBER", mainDimension.getNumber() + "!" + fnumber);
					// 第二个层级固定是2
					next.put("FLEVEL", 2);

					parentMemberIdSet.add(rootMemberCollection.get(0).getLong("id"));
				}
				continue;
			}
			// 在主模型上面找父级成员（全路径）
			Member parent = mainModelCacheHelper.getMember(mainDimension.getNumber(), fviewid, mainMemberNumber);
			Long id = parent.getId();
			if (longs.contains(id)) {
				next.put("FPARENTID", parent.getId());
				next.put("FLONGNUMBER", parent.getLongNumber() + "!" + fnumber);
				next.put("FLEVEL", parent.getLevel() + 1);
				// 合集中存放父级ID，后续需要更新为非叶子节点
				parentMemberIdSet.add(parent.getId());
			} else {
				// 其余层级都挂在根节点下，根节点编码同维度编码
				Member root = mainModelCacheHelper.getMember(mainDimension.getNumber(), fviewid, mainDimension.getNumber());
				next.put("FPARENTID", root.getId());
				next.put("FLONGNUMBER", root.getLongNumber() + "!" + fnumber);
				next.put("FLEVEL", root.getLevel() + 1);
				// 合集中存放父级ID，后续需要更新为非叶子节点
				parentMemberIdSet.add(root.getId());
			}
		}

		// 更新父级的叶子节点,批量更新要操作的成员
		if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ", new Object[0]);
			sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilder);
		}
	}

	/**
	 * 调整维度成员的上下级关系，父成员在子模型中存在数据引用时记录错误并移除该成员
	 */
	private void handleDimSlip(JSONObject dimJson, Map<String, Map<String, String>> syncErrorNumberMap, String tableName, IModelCacheHelper subModelCacheHelper, IModelCacheHelper mainModelCacheHelper) {
		// Works in two passes over the member rows: the first gathers sub-model members to check
		// for data, the second moves parents or drops rows.
		if (dimJson == null) return;
		if (StringUtils.isBlank(tableName)) return;

		JSONArray jsonArray = dimJson.getJSONArray(tableName);
		DataModelTransEnum enumByTableName = DataModelTransEnum.getEnumByTableName(tableName);
		if (enumByTableName == null) return;

		String numberFlag = enumByTableName.getFnumber().toUpperCase();
		Long subModelId = subModelCacheHelper.getModelobj().getId();

		// 初始化引用检查缓存
		Map<Long, CheckQuote> checkQuoteMap = new LinkedHashMap<>(16);
		Member rootMember = null;
		Set<Long> parentMemberIdSet = new HashSet<>(16);

		// 预收集所有当前批次要处理的 ID，用于快速判断父节点是否在同一批次中
		Set<Long> idsInJson = new HashSet<>(16);

		// 记录需要校验数据引用的父成员
		Map<Long, Set<Long>> dimCheckQuoteParentIdSetMap = new HashMap<>(16);
		// ========== 第一遍：校验数据引用情况
		for (Object obj : jsonArray) {
			JSONObject jsonObject = (JSONObject) obj;
			if (!jsonObject.containsKey("FID")) continue;

			String fidStr = jsonObject.getString("FID");
			Long fid = IDUtils.toLong(fidStr);
			if (IDUtils.isEmptyLong(fid)) {
				continue;
			}
			// idsInJson lets the second pass tell whether a parent arrives in the same batch.
			idsInJson.add(fid);
			String fparentid = jsonObject.getString("FPARENTID");
			Long parentId = IDUtils.toLong(fparentid);
			if (IDUtils.isEmptyLong(parentId)) continue;

			Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
			Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (dimension == null) continue;

			// 1. 父要校验数据引用ID
			Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
			if (subModelDimension == null) {
				continue;
			}
			// Both the parent and the member itself are mapped to the sub-model by number and
			// queued for a data check per sub-model dimension.
			Member mainModelParentMember = dimension.getStructOfMember(parentId);
			if (mainModelParentMember != null) {
				Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
				if (subModelParentMember != null) {
					Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
					longs.add(subModelParentMember.getId());
				}
			}

			// 2. 子要校验数据引用ID
			Member mainModelMember = dimension.getStructOfMember(fid);
			if (mainModelMember != null) {
				Member subModelMember = subModelDimension.getStructOfMember(mainModelMember.getNumber());
				if (subModelMember != null) {
					Set<Long> longs = dimCheckQuoteParentIdSetMap.computeIfAbsent(subModelDimension.getId(), t -> new HashSet<>(16));
					longs.add(subModelMember.getId());
				}
			}
		}

		// 查询并记录存在数据引用的成员
		Map<Long, Set<Long>> hasQuoteMemberIdSetMap = new HashMap<>(16);
		for (Map.Entry<Long, Set<Long>> entry : dimCheckQuoteParentIdSetMap.entrySet()) {
			Long dimensionId = entry.getKey();
			Set<Long> parentIdSet = entry.getValue();
			CheckQuote checkQuote = checkQuoteMap.computeIfAbsent(dimensionId, t -> QuoteBuilder.build(subModelId, dimensionId, parentIdSet));
			// 存在数据引用的成员
			Set<Long> longs = MemberQuote.get().checkDataQuote(checkQuote);
			Set<Long> longs1 = hasQuoteMemberIdSetMap.computeIfAbsent(dimensionId, t -> new HashSet<>(16));
			longs1.addAll(longs);
		}
		String errorDesc = ResManager.loadKDString("此成员在子体系的中存在数据，不能同步该成员将子体系的成员更新为非明细。","BgmdMainSubModelSyncService_9","epm-eb-formplugin",new Object[0]);
		// ========== 第二遍：调整上级关系 ==========
		Iterator<Object> iterator = jsonArray.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			JSONObject jsonObject = (JSONObject) obj;
			if (!jsonObject.containsKey("FID")) continue;

			String fparentid = jsonObject.getString("FPARENTID");
			Long parentId = IDUtils.toLong(fparentid);
			if (IDUtils.isEmptyLong(parentId)) continue;

			Long fdimensionid = jsonObject.getLong("FDIMENSIONID");
			Dimension dimension = mainModelCacheHelper.getDimension(fdimensionid);
			if (dimension == null) continue;

			Dimension subModelDimension = subModelCacheHelper.getDimension(dimension.getNumber());
			if (subModelDimension == null) continue;

			String dimensionNumber = dimension.getNumber();
			// 1.处理根节点
			if (rootMember == null) {
				QFilter filter = new QFilter("model", "=", subModelId);
				filter.and(new QFilter("number", "=", dimensionNumber));
				DynamicObject rootMemberObj = QueryServiceHelper.queryOne(enumByTableName.getFormID(), "id", new QFilter[]{filter});
				if (rootMemberObj != null) {
					rootMember = subModelDimension.getStructOfMember(rootMemberObj.getLong("id"));
				}
			}
			Long rootMemberId = 0L;
			if (rootMember != null) {
				rootMemberId = rootMember.getId();
			}

			// 2. 处理父节点：父节点不在本次同步范围时，尝试在子模型中找父，找不到则挂到根节点
			String fnumber = jsonObject.getString(numberFlag);
			// Parent outside the batch: a parent unknown to the sub-model puts the row under the
			// root at level 2, e.g. "D!M1"; a parent holding data drops the row with an error;
			// otherwise the row goes under the sub-model's parent.
			if (!idsInJson.contains(parentId)) {
				Member mainModelParentMember = dimension.getStructOfMember(parentId);
				if (mainModelParentMember != null) {
					Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
					if (subModelParentMember == null) {
						// 在子模型父不存在，挂上级
						jsonObject.put("FPARENTID", rootMemberId);
						jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
						jsonObject.put("FLEVEL", 2);
						parentMemberIdSet.add(rootMemberId);
					} else {
						Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());
						if (CollectionUtils.isNotEmpty(longs) && longs.contains(subModelParentMember.getId())) {
							Map<String, String> map = syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
							String errorInfoStr = map.get(fnumber);
							if (StringUtils.isBlank(errorInfoStr)) {
								map.put(fnumber, errorDesc);
							} else {
								map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
							}
							iterator.remove();
							continue;
						}
						// 在子模型父存在，挂载中级
						jsonObject.put("FPARENTID", subModelParentMember.getId());
						jsonObject.put("FLONGNUMBER", subModelParentMember.getLongNumber() + "!" + fnumber);
						jsonObject.put("FLEVEL", subModelParentMember.getLevel() + 1);
						parentMemberIdSet.add(subModelParentMember.getId());
					}
				} else {
					// 在子模型父不存在，挂上级
					jsonObject.put("FPARENTID", rootMemberId);
					jsonObject.put("FLONGNUMBER", dimensionNumber + "!" + fnumber);
					jsonObject.put("FLEVEL", 2);
					parentMemberIdSet.add(rootMemberId);
				}
			} else {
				// 父节点在本次同步范围内
				long subModelParentId = 0L;
				Member mainModelParentMember = dimension.getStructOfMember(parentId);
				if (mainModelParentMember != null){
					Member subModelParentMember = subModelDimension.getStructOfMember(mainModelParentMember.getNumber());
					if (subModelParentMember != null){
						subModelParentId = subModelParentMember.getId();
					}
				}
				Set<Long> longs = hasQuoteMemberIdSetMap.get(subModelDimension.getId());
				// 判断该成员的父是否存在数据
				if (CollectionUtils.isNotEmpty(longs) && IDUtils.isNotEmptyLong(subModelParentId)
						&& (longs.contains(subModelParentId))) {
					Map<String, String> map = syncErrorNumberMap.computeIfAbsent(enumByTableName.getFormID(), t -> new HashMap<>(16));
					String errorInfoStr = map.get(fnumber);
					if (StringUtils.isBlank(errorInfoStr)) {
						map.put(fnumber, errorDesc);
					} else {
						map.put(fnumber, String.join(";", errorInfoStr, errorDesc));
					}
					iterator.remove();
				}
			}
			String fisleaf = jsonObject.getString("FISLEAF");
			if (StringUtils.equals(fisleaf, "0")) {
			}
		}

		// 批量更新叶子节点
		if (CollectionUtils.isNotEmpty(parentMemberIdSet)) {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("update " + tableName + " set fisleaf = '0' where ", new Object[0]);
			sqlBuilder.appendIn(" fid ", parentMemberIdSet.toArray());
			DB.execute(DBRoute.of("epm"), sqlBuilder);
		}


	}

	/**
	 * 根据模型编号查询模型对象
	 */
	public DynamicObject queryModelObj(String modelNumber) {
		// A blank number gives null without a query. The selected fields are the ones modelSync
		// and syncSubModel read.
		if (StringUtils.isBlank(modelNumber)) {
			return null;
		}
		return QueryServiceHelper.queryOne("epm_model",
				"id, shownumber, name, parentnumber, datasource.id, syncstatus, syncdate",
				new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
	}

	/**
	 * 根据子模型编号查询主模型对象
	 */
	public DynamicObject queryMainModelObj(String subModelNumber) {
		// The main model is found through the sub-model's parentnumber. Any exception is logged
		// and gives null, which modelSync treats as nothing to sync.
		if (StringUtils.isBlank(subModelNumber)) {
			return null;
		}
		try {
			DynamicObject subModelObj = QueryServiceHelper.queryOne("epm_model", "parentnumber, id",
					new QFilter[]{new QFilter("shownumber", "=", subModelNumber)});
			if (subModelObj == null) {
				return null;
			} else {
				String mainModelNumber = subModelObj.getString("parentnumber");
				return QueryServiceHelper.queryOne("epm_model", "id, shownumber, name, parentnumber, syncstatus, syncdate",
						new QFilter[]{new QFilter("shownumber", "=", mainModelNumber)});
			}
		} catch (Exception exception) {
			log.error(exception);
			return null;
		}
	}

	/**
	 * 获取同步状态描述
	 *
	 * @param syncStatus 同步状态
	 * @return 状态描述
	 */
	public static String getSyncStatusDesc(String syncStatus) {
		// Returns null for a status not in CHANGE_TYPE_DESC_MAP.
		return BgmdMainSubModelSyncConstant.CHANGE_TYPE_DESC_MAP.get(syncStatus);
	}
    /**
     * 加载子模型下的同步状态
     */
    public static DynamicObject[] querySubModelSyncInfo(String subModelNumber,String formId,String selectedFields) {
        // Given fields replace the default list; forms whose numbers the sub-model may edit also
        // get syncmainnumber.
        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        String fields = "number, name, syncdate, syncstatus, syncmainnumber";
        if(StringUtils.isNotBlank(selectedFields)){
            fields=selectedFields;
            if(DMMainSubConfig.subModelCanEditNumberFormIdSet.contains(formId)){
                fields+=",syncmainnumber";
            }
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formId, fields, filter.toArray());
        return dynamicObjects;
    }

    /**
     * 获取子模型主数据同步状态map
     */
    public static Map<String,DynamicObject> getSyncInfoMap(String subModelNumber,String formId,String selectedFields){
        // Keyed by member number in load order; a later row with the same number replaces the
        // earlier one.
        Map<String, DynamicObject> syncInfoMap = new LinkedHashMap<>(16);
        DynamicObject[] dynamicObjects = querySubModelSyncInfo(subModelNumber,formId,selectedFields);
        if(dynamicObjects != null){
            for (DynamicObject dynamicObject : dynamicObjects){
                String number = dynamicObject.getString("number");
                syncInfoMap.put(number,dynamicObject);
            }
        }

        return syncInfoMap;
    }

    /**
     * 同步状态：1-已同步；2-删除同步待处理；4-新增同步待处理；5-主数据编码变更
     * 渲染单据分录同步数据
     */
    public  void renderSyncInfoToBillList(DynamicObjectCollection data,String subModelNumber,String formId,List<QFilter> userFilter) {
        //获取第一行数据模板
        DynamicObject dynamicObject = data.addNew();

        //获取该实体所有字段
        Set<String> names = null;
        // names holds every entity property except fseq; it is the field list for loading
        // sub-model rows and for copying rows back.
        Map<String, DynamicObject> syncInfoMap=null;
        Map<String,DynamicObject> mainNumberMap=null;
        if(StringUtils.isNotBlank(subModelNumber)){
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            names = new HashSet<>(16);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                //过滤fseq
                if ("fseq".equalsIgnoreCase(name)) {
                    continue;
                }
                names.add(name);
            }

            syncInfoMap=getSyncInfoMap(subModelNumber,formId,String.join(",", names));
             mainNumberMap = new HashMap<>(16);
             // Indexes sub-model rows by the main number they were synced from, to spot main rows
             // whose number changed.
             for(Map.Entry<String, DynamicObject> entry:syncInfoMap.entrySet()){
                 DynamicObject value = entry.getValue();
                 if(value.containsProperty("syncmainnumber")){
                     String syncmainnumber = value.getString("syncmainnumber");
                     if(StringUtils.isNotBlank(syncmainnumber)){
                         mainNumberMap.put(syncmainnumber,value);
                     }
                 }
             }
            //清除第一行模板数据
            data.remove(dynamicObject);
        }


        Date syncdate=getSubModelSyncDate(subModelNumber);//最近一次同步时间

        //子模型已同步数据、生效数据、新增同步待处理数据
        List<DynamicObject> newDataList = new ArrayList<>(16);
        Iterator<DynamicObject> iterator = data.iterator();
        // With sub-model data, every row is taken out and re-added at the end, so pending
        // deletions appear before the main rows.
        while (iterator.hasNext()){
            DynamicObject row = iterator.next();

            if(syncInfoMap!=null){
                String number = row.getString("number");

                //判断主数据的状态
                //1. 主数据已同步数据，子模型是否存在？
                // 若存在即表示已同步、则使用子模型的同步状态
                DynamicObject subObj = syncInfoMap.get(number);
                // A row found in the sub-model shows its status, except "1", which shows blank. A
                // row not found shows "5" when a sub-model row was synced from that number, or "4"
                // when created after the last sync.
                if(subObj != null){
                    Object syncstatus = subObj.get("syncstatus");
                    Object subSyncdate = subObj.get("syncdate");
                    if(!StringUtils.equalsIgnoreCase("1", String.valueOf(syncstatus))){
                        row.set("syncstatus", syncstatus);
                    }else{
                        row.set("syncstatus", "");
                    }
                    row.set("syncdate", subSyncdate);
                }
                //4、不存在即判断为新增-未同步状态
                else{

                    Date createdate=null;
                    if(row.containsProperty("createdate")){
                        createdate=row.getDate("createdate");
                    }
                    if(createdate==null && row.containsProperty("createtime")){
                        createdate=row.getDate("createtime");
                    }

                    //主数据编码发生变更
                    if(mainNumberMap != null&&mainNumberMap.size()>0){
                        DynamicObject modifyMainNumber = mainNumberMap.get(number);

                        if(modifyMainNumber!=null){
                            row.set("syncstatus", "5");
                        }else {
                            if (syncdate != null && createdate != null) {
                                if (createdate.getTime() > syncdate.getTime()) {
                                    row.set("syncstatus", "4");
                                }
                            }
                        }
                    }else{
                        if (syncdate != null && createdate!=null) {
                            if (createdate.getTime() > syncdate.getTime()) {
                                row.set("syncstatus", "4");
                            }
                        }
                    }

                }

                //已同步，状态为空
                if(StringUtils.equals(String.valueOf(row.get("syncstatus")),"1")){
                    row.set("syncstatus", "");
                }

                //缓存
                newDataList.add(row);

                //分录行移除
                iterator.remove();
            }

        }

        //加入子模型删除待处理、不为空时
        if(syncInfoMap != null && names!=null){
            for(Map.Entry<String, DynamicObject> entry:syncInfoMap.entrySet()){
                DynamicObject value = entry.getValue();

                Object syncstatus = value.get("syncstatus");


                if(StringUtils.equalsIgnoreCase("2",  syncstatus.toString())){//删除待处理，加入分录中
                    DynamicObject row = data.addNew();

                    for(String name : names){
                         //特殊处理一下
                        if(StringUtils.equalsIgnoreCase("syncstatus", name)){
                            row.set("syncstatus", "2");
                        }else{
                            row.set(name, value.get(name));
                        }

                    }
                }

            }
        }

        //添加最新的数据
        if(names != null){
            // Rows are re-added by copying each listed property into a new row of the collection.
            Iterator<DynamicObject> iterator1 = newDataList.iterator();

            while (iterator1.hasNext()){
                DynamicObject row = iterator1.next();

                DynamicObject insertRow = data.addNew();

                for(String name : names){
                    insertRow.set(name, row.get(name));
                }
            }

        }

        // The user's list filters run last, on the rebuilt rows.
        MainSubListDataFilterUtil.filterDataByUserFilter(userFilter,data,formId);
    }

    /**
     * 渲染维度成员同步数据
     */
    public DynamicObject[] renderDimMemberSyncList(String subModelNumber, DynamicObject[] members, Long viewId, String dimensionNum,String formId,String selectFields,String orderBy){
        // For a configured form, marks main members with the sub-model's status for the dimension
        // (and view, matched by number) and appends the sub-model's pending deletions; other forms
        // get the array back unchanged.
        if(members == null || members.length == 0){
            return members;
        }
        List<DynamicObject> result = new ArrayList<>(16);
        result.addAll(Arrays.asList(members));

        Date syncdate = new BgmdMainSubModelSyncService().getSubModelSyncDate(subModelNumber);

        QFilter filter = new QFilter("model.shownumber", "=", subModelNumber);
        if(DMMainSubConfig.subModelSyncFormIds.contains(formId)){
            filter.and("syncstatus", "in", new Object[]{"2","3"});
        }else{
            return members;
        }
        if(IDUtils.isNotEmptyLong(viewId)){
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "number",
                    new QFilter[]{new QFilter("id","=",viewId)});
            if(CollectionUtils.isNotEmpty(query)){
                String viewNumber = query.get(0).getString("number");
                filter.and("view.number", "=", viewNumber);
            }
        }
        filter.and("dimension.number", "=", dimensionNum);

        //查询状态为同步待处理的数据

        DynamicObjectCollection load= new DynamicObjectCollection() ;
        // Account rows are loaded as full objects, so their parent is set as an object below;
        // other dimensions use plain query rows and take an id.
        if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNum)){
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId, selectFields, filter.toArray(), orderBy);
            load.addAll(Arrays.stream(loads).collect(Collectors.toList()));
        }
        else {
            load = QueryServiceHelper.query(formId, selectFields, filter.toArray(), orderBy);
        }

        Map<String, DynamicObject> subMemberMap = new HashMap<>(16);
        Map<String, DynamicObject> subSyncDeleteMap = new HashMap<>(16);

        if(load != null && load.size() > 0){
            for(DynamicObject dynamicObject : load){
                String number = dynamicObject.getString("number");
                subMemberMap.put(number,dynamicObject);

                String syncstatus = dynamicObject.getString("syncstatus");
                if(StringUtils.equalsIgnoreCase(syncstatus, "2")){
                    subSyncDeleteMap.put(number,dynamicObject);
                }
            }
        }

        //主模型数据遍历
        for(DynamicObject member : members){
            String mainMemberNumber = member.getString("number");


            // The date used is the first present of createtime, createdate, modifytime and
            // modifydate.
            Date createDate=null;
            if(member.containsProperty("createtime")){
                createDate=member.getDate("createtime");
            }
            if(createDate==null && member.containsProperty("createdate")){
                createDate=member.getDate("createdate");
            }
            if(createDate==null && member.containsProperty("modifytime")){
                createDate=member.getDate("modifytime");
            }
            if(createDate==null && member.containsProperty("modifydate")){
                createDate=member.getDate("modifydate");
            }

            DynamicObject dynamicObject = subMemberMap.get(mainMemberNumber);
            // A member found in the sub-model takes its status and date; otherwise it shows "4"
            // when created after the last sync.
            if(dynamicObject != null){
                String syncstatus = dynamicObject.getString("syncstatus");
                Date subSyncDate = dynamicObject.getDate("syncdate");
                //赋值
                member.set("syncstatus", syncstatus);
                member.set("syncdate", subSyncDate);
            }else{

                //判断新增的时间
                 if(syncdate != null && createDate!=null){
                     if(createDate.getTime() > syncdate.getTime()){
                        member.set("syncstatus", "4");
                     }
                 }
            }
        }

        // Pending deletions are attached as leaves under the first main member so the tree can
        // show them.
        if(subSyncDeleteMap.size() > 0){
            for(Map.Entry<String, DynamicObject> entry:subSyncDeleteMap.entrySet()){
                DynamicObject value = entry.getValue();
                //设置父节点
                if (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(dimensionNum)){
                    value.set("parent", members[0]);
                }else {
                    value.set("parent", members[0].getLong("id"));
                }

                //状态设置待删除处理
                value.set("syncstatus", "2");

                value.set("syncdate", value.getDate("syncdate"));

                value.set("isleaf", Boolean.TRUE);//待删除的子模型成员作为叶子节点
                result.add(value);
            }
        }

        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 获取子模型最近同步时间
     */
    public  Date getSubModelSyncDate(String subModelNumber){
        // Returns null when the sub-model does not exist or has never been synced.
        Date syncdate=null;
        DynamicObject subModel = QueryServiceHelper.queryOne("epm_model" , "syncdate",
                new QFilter[] { new QFilter("shownumber", "=", subModelNumber) });
        if(subModel!=null){
            syncdate = subModel.getDate("syncdate");
        }
        return syncdate;
    }
}
