package kd.epm.eb.formplugin.sonmodel.sync.service;
import com.google.common.collect.Sets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgmdMainSubModelSyncService {

    private final static Log log = LogFactory.getLog (BgmdMainSubModelSyncService.class);

    /**
     * Holder idiom: the JVM creates the singleton lazily and in a thread-safe way the first time
     * getInstance is called.
     */
    private static class InnerClass {

        private static final BgmdMainSubModelSyncService instance = new BgmdMainSubModelSyncService();
    }

    public static BgmdMainSubModelSyncService getInstance() {

        return InnerClass.instance;
    }

    /**
     * Flags that control what a sub-model sync copies. The template, add, delete and modify flags
     * default to true; the shorter constructors only set examine and business rule, so those
     * others keep their defaults. isAddSync defaults to false.
     */
    public static class ModelSyncParam {
        private String subModelNumber;
        private boolean isSyncExamine = true;
        private boolean isSyncBizRule = true;
        private boolean isSyncTemplate = true;
        private boolean isSyncAdd = true;
        private boolean isSyncDelete = true;
        private boolean isSyncModify = true;
        private Long executeUserId;
        private IFormView formView = null;

        private boolean isAddSync = false;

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

    /**
     * Returns 0 for an empty id or when no epm_model row matches, so callers can compare the
     * result without a null check.
     */
    private Long queryModelDataSourceId(Long modelId) {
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

    /**
     * Syncs one sub-model from its main model. It returns without doing anything if the parameter,
     * the main model, the sub-model or the scheme is missing, and throws when the two datasources
     * differ. The foundway value picks full, business-model or base-data partial sync.
     */
    public void modelSync(ModelSyncParam modelSyncParam) {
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

        // Both ids fall back to 0 when a model or its datasource is missing, so two models that
        // both lack a datasource still count as equal.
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

        DynamicObject mainSubModelBaseScheme = MainSubModelService.getInstance().getMainSubModelId(subModelNumber);
        if (mainSubModelBaseScheme == null) {
            return;
        }

        // Any other foundway value, null included, ends the method without syncing.
        String foundway = mainSubModelBaseScheme.getString("foundway"); // 1：按模型新建 2：按业务模型新建 3：按基础资料新建
        if ("1".equalsIgnoreCase(foundway)) {
            syncSubModel(mainSubModelBaseScheme, mainModelObj, subModelObj, subModelNumber, null, OutputTypeEnum.ALL,
                    modelSyncParam);
        } else if ("2".equalsIgnoreCase(foundway)) {
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            // Each fbasedataid is cast and read without a null check, so an empty reference throws
            // here.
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
                    MainSubModelEnum enumByTree = MainSubModelEnum.getEnumByTree(reletype);

                    String formId;
                    // A reletype with no tree enum is taken as the form id of a registered base
                    // data type.
                    if(enumByTree == null) {
                        // 注册的基础资料
                        formId = reletype;
                    } else {
                        formId = enumByTree.getEntity();
                    }

                    if (StringUtils.isBlank(formId)) {
                        continue;
                    }
                    // Custom property values are skipped here and never reach the partial sync
                    // parameters.
                    if (DataModelTransEnum.custompropertyvalue.getFormID().equalsIgnoreCase(formId)) {
                        continue;
                    }

                    // Duplicate base data ids under one form collapse in the set.
                    Set<Long> strings = paramTemp.computeIfAbsent(formId, t -> new HashSet<>(16));
                    strings.add(reledataid);
                }
            }

            // Second pass: the main-model ids go into param first, then sub-model records with the
            // same numbers are added to that same set. If the main query finds no numbers, no
            // sub-model ids are added.
            for (Map.Entry<String, Set<Long>> entry : paramTemp.entrySet()) {
                String formId = entry.getKey();
                Set<Long> mainModelBaseDataIds = entry.getValue();
                if (CollectionUtils.isEmpty(mainModelBaseDataIds)) {
                    continue;
                }

                // This stores the paramTemp set itself, so the addAll below also grows the set
                // held in paramTemp.
                param.put(formId, mainModelBaseDataIds);

                // 按编码添加子体系的同名基础资料
                Set<String> numbers = queryBaseDataNumberByIds(formId, mainModelBaseDataIds);
                Set<Long> subModelBaseDataIds = queryBaseDataIdSet(formId, numbers, subModelId);

                Set<Long> longs = param.computeIfAbsent(formId, t -> new HashSet<>(16));
                longs.addAll(subModelBaseDataIds);

                // Entity and user-defined dimensions also carry view members and dimension views;
                // both the main-model members and the sub-model members with the same view and
                // member numbers are added so the synced views stay consistent.
                if (StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.Entity.getFormID())
                        || StringUtils.equalsIgnoreCase(formId, DataModelTransEnum.userdefine.getFormID())) {
                    QFilter filter = new QFilter("id", "in", mainModelBaseDataIds);
                    DynamicObjectCollection viewMemberNumbers = QueryServiceHelper.query("eb_viewmember", "id, number, view.id, view.number, dimension.number",
                            filter.toArray());
                    Set<Long> viewMemberIdSet = new HashSet<>(16);
                    Set<Long> dimensionViewIdSet = new HashSet<>(16);
                    String viewNumber = "";
                    String dimensionNumber = "";
                    // 存在已分配的视图成员 则把 依赖的 视图 维度视图传下去
                    Map<String, Set<String>> dimensionViewMemberNumMap = new HashMap<>(16);

                    for (DynamicObject viewMemberNumber : viewMemberNumbers) {
                        //  id为视图成员ID
                        viewMemberIdSet.add(viewMemberNumber.getLong("id"));
                        dimensionViewIdSet.add(viewMemberNumber.getLong("view.id"));
                        viewNumber = viewMemberNumber.getString("view.number");
                        // Only the first non-blank dimension number is kept and used for every
                        // sub-model lookup below; this assumes all view members of one form belong
                        // to a single dimension.
                        if (StringUtils.isBlank(dimensionNumber)) {
                            dimensionNumber = viewMemberNumber.getString("dimension.number");
                        }
                        String number = viewMemberNumber.getString("number");

                        Set<String> strings = dimensionViewMemberNumMap.computeIfAbsent(viewNumber, t -> new HashSet<>(16));
                        strings.add(number);
                    }

                    // Sub-model view members are matched by dimension number, view number and
                    // member number, never by id, because ids differ between the two models.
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

                    Set<Long> strings1 = param.computeIfAbsent(DataModelTransEnum.viewmember.getFormID(),
                            t -> new HashSet<>(16));
                    strings1.addAll(viewMemberIdSet);

                    Set<Long> strings2 = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(),
                            t -> new HashSet<>(16));
                    strings2.addAll(dimensionViewIdSet);

                    // Views with source "1" are matched through memberid rather than view member
                    // id, so these queries use the main and the sub base data ids directly.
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

                    // Same dimension-view key as above; computeIfAbsent returns the set already
                    // filled, so the views found here are added to it instead of replacing it.
                    Set<Long> strings3 = param.computeIfAbsent(DataModelTransEnum.dimensionview.getFormID(),
                            t -> new HashSet<>(16));
                    strings3.addAll(dimensionViewIdSet);
                }
            }

            // A bizmodel row whose fbasedataid is null is skipped here; the foundway "2" branch
            // has no such check.
            DynamicObjectCollection bizmodel = mainSubModelBaseScheme.getDynamicObjectCollection("bizmodel");
            Set<Long> bizModelIdSet = new HashSet<>(bizmodel.size());
            for (DynamicObject dynamicObject : bizmodel) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    continue;
                }
                bizModelIdSet.add(fbasedataid.getLong("id"));
            }
            // This replaces any earlier "eb_businessmodel" entry, so business models are always
            // limited to the scheme's list.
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

}
