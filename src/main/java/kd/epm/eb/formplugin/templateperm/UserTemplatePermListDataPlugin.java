/*
 * Builds the rows of the user template permission report from "eb_templateuser_entity". query()
 * collects filters for model, user, template and entity from the report filter. Along the way it
 * fills a shared id-to-name/number map (baseDataMap), a group-to-selected-users map and the set of
 * selected entity members. After loading and pruning the records, it expands each record granted
 * to a user group into one row per selected user of that group. It then fills 13 display columns
 * from the shared map. The model filter must be built first, since later builders and the row loop
 * rely on the model entries in that map.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropRelation;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 用户模板权限报表视图 数据查询
 *
 */
public class UserTemplatePermListDataPlugin extends AbstractReportListDataPlugin {
    /**
     * Class name used as the Algo key when creating the result data sets.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {

        FilterInfo filter = reportQueryParam.getFilter();
        QFBuilder qfBuilder = new QFBuilder();
        Map<Long, BasedataPojo> baseDataMap = new HashMap<>(16);

        //构造 model 过滤
        addModelQFilter(qfBuilder, filter, baseDataMap);

        //构造 user 过滤
        Map<Long, List<Long>> usrGroupMap = new HashMap<>(16);
        addUserQFilter(qfBuilder, filter, usrGroupMap, baseDataMap);

        //构造 template 过滤
        addTemplateQFilter(qfBuilder, filter, baseDataMap);

        //构造 entity 过滤
        Set<Long> selectedEntityIds = new HashSet<>(16);
        addEntityQFilter(qfBuilder, filter, selectedEntityIds, baseDataMap);

        List<Object[]> data = new ArrayList<>(10);

        //查询用户模板权限
        DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity",
                "id, templateid, userid, usertype, modelid, applytemplate, templatetype, entityid, entity_range, entity_exclude, entitytype, viewgroup",
                qfBuilder.toArrays(), "viewgroup");

        long modelId_filter = getModelIdByFilter(filter);
        // Loaded records go to TemplatePermQueryUtil with the selected member ids, the model id
        // and the entity view. This happens before the empty check, so that check sees the pruned
        // collection.
        TemplatePermQueryUtil.removeNotIncludeRecord(records, baseDataMap, selectedEntityIds, modelId_filter, filter.getLong("entity_view"));

        //查询记录为空 无数据
        if (records.size() == 0) {
            // An empty result still returns a data set with the report's row metadata, so the
            // report shows its columns with no rows.
            return Algo.create(algoKey).createDataSet(data.iterator(), TemplatePermQueryUtil.getRowMeta());
        }

        for (DynamicObject record : records) {
            //记录为0的情况已处理，无需考虑
            long userId = record.getLong("userid");
            String userType = record.getString("usertype");
            UserTypeEnum userTypeEnum = UserTypeEnum.getUserTypeByCode(userType);

            //如果是用户，需要判断用户是否在用户组中。
            List<Long> refUserIds = usrGroupMap.get(userId);
            boolean isInGroup = false;
            if (refUserIds == null || refUserIds.size() == 0) {
                refUserIds = new ArrayList<>(16);
                refUserIds.add(userId);
            }
            else {
                //用户组用户
                isInGroup = true;
                // Expanded group rows are shown with the user type, and the group name goes into
                // the source column below.
                userTypeEnum = UserTypeEnum.USER;
            }

            Long modelId = record.getLong("modelid");

            String templateType = record.getString("templatetype");
            // If the template type is neither apply nor budget, template stays null and its name
            // and number cells are left empty.
            Long template = null;
            TemplateTypeEnum templateTypeEnum = null;
            //申报模板
            if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
                template = record.getLong("applytemplate");
                templateTypeEnum = TemplateTypeEnum.APPLY;
            }
            //预算模板
            else if (TemplateTypeEnum.BUDGET.getCode().equals(templateType)) {
                template = record.getLong("templateid");
                templateTypeEnum = TemplateTypeEnum.BUDGET;
            }
            Long entityId = record.getLong("entityid");
            String entityRange = record.getString("entity_range");
            String entityExclude = record.getString("entity_exclude");
            String entityType = record.getString("entitytype");

            //视图组
            Long viewGroupId = record.getLong("viewgroup");

            for (Long refUserId : refUserIds) {
                Object[] datum = new Object[13];
                if (isInGroup) {
                    // Column 12 is filled with the group name before setSourceValue, so a property
                    // source is appended after it, for example "Finance;" followed by the property
                    // label.
                    setBaseDataValue(baseDataMap, userId, "name", datum, 12);
                }

                setValue(userTypeEnum.getDesc(), datum, 0);
                setBaseDataValue(baseDataMap, refUserId, "name", datum, 1);
                setBaseDataValue(baseDataMap, refUserId, "number", datum, 2);
                setBaseDataValue(baseDataMap, modelId, "name", datum, 3);
                if (templateTypeEnum != null) {
                    setValue(templateTypeEnum.getDesc(), datum, 4);
                }
                setBaseDataValue(baseDataMap, template, "name", datum, 5);
                setBaseDataValue(baseDataMap, template, "number", datum, 6);
                setBaseDataValue(baseDataMap, entityId, "name", datum, 7);
                setBaseDataValue(baseDataMap, entityId, "number", datum, 8);
                // Range, view group and exclude are shown only when the record has a real entity
                // and a range value; entity_range must then parse as an int known to RangeEnum.
                if (entityId != 0 && StringUtils.isNotEmpty(entityRange)) {
                    setValue(RangeEnum.getRangeByVal(Integer.parseInt(entityRange)).getName(), datum, 9);
                    setBaseDataValue(baseDataMap, viewGroupId, "name", datum, 10);
                    setValue(entityExclude, datum, 11);
                }
                setSourceValue(entityType, datum);

                data.add(datum);
            }
        }

        return Algo.create(algoKey).createDataSet(data.iterator(), TemplatePermQueryUtil.getRowMeta());
    }

    /**
     * 根据实体权限类型，设置实体权限来源
     */
    private void setSourceValue(String entityType, Object[] datum) {
        EntityTypeEnum enumByCode = EntityTypeEnum.getEnumByCode(entityType);
        // Only the defined-property entity type adds the localized property label to column 12,
        // joined with ";" when a group name is already there.
        if (enumByCode == EntityTypeEnum.DEFINED_PROPERTY) {
            String property = ResManager.loadKDString("属性", "UserTemplatePermListDataPlugin_0", "epm-eb-formplugin");
            Object source = datum[12];
            if (source != null) {
                datum[12] = source.toString() + ";" + property;
            } else {
                datum[12] = property;
            }
        }
    }

    /**
     * 设置基础资料字段信息
     *
     * @param baseDataMap    基础资料缓存
     * @param baseDataId     基础资料id
     * @param baseDataField  基础资料字段
     * @param datum          数据
     * @param column         列
     */
    private void setBaseDataValue(Map<Long, BasedataPojo> baseDataMap, Long baseDataId, String baseDataField, Object[] datum, int column) {
        // A null id or an id missing from the cache leaves the cell null instead of writing an
        // empty string.
        if (baseDataId == null) {
            return;
        }
        BasedataPojo basedataPojo = baseDataMap.get(baseDataId);
        if (basedataPojo == null) {
            return;
        }

        String showValue = "";
        // A field other than "name" or "number" writes an empty string into the column.
        switch (baseDataField) {
            case "name":
                showValue = basedataPojo.getName();
                break;

            case "number":
                showValue = basedataPojo.getNumber();
                break;

            default:
                break;
        }

        setValue(showValue, datum, column);
    }

    /**
     * 设置列数值展示
     *
     * @param showValue 展示值
     * @param datum     数据对象
     * @param column    列
     */
    private void setValue(String showValue, Object[] datum, int column) {
        datum[column] = showValue;
    }

    /**
     * 构造 model 过滤
     */
    private void addModelQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        //模型（必填）
        QFilter model = new QFilter("modelid", "=", getModelIdByFilter(filter, baseDataMap));
        qfBuilder.add(model);
    }

    /**
     * 获取模型id
     *
     * @param filter  过滤对象
     * @return 模型id
     */
    private long getModelIdByFilter(FilterInfo filter) {
        return getModelIdByFilter(filter, null);
    }

    /**
     * 获取模型id
     *
     * @param filter  过滤对象
     * @param baseDataMap   基础资料缓存
     * @return 模型id
     */
    private long getModelIdByFilter(FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        // "selectmodel" must be set, since its id is read without a null check.
        DynamicObject selectModel = filter.getDynamicObject("selectmodel");
        long modelId = selectModel.getLong("id");     //模型id
        // The one-argument overload passes null, so it only reads the id without touching the map.
        if (baseDataMap != null) {
            BasedataPojo basedataPojo = new BasedataPojo(modelId, selectModel.getString("name"), selectModel.getString("shownumber"));
            baseDataMap.put(modelId, basedataPojo);
        }

        return modelId;
    }

    /**
     * 构造 user 过滤
     */
    private void addUserQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, List<Long>> usrGroupMap, Map<Long, BasedataPojo> baseDataMap) {
        //如果是用户
        String selectUserType = filter.getString("selectusertype");
        if (UserTypeEnum.USER.getCode().equals(selectUserType)) {
            DynamicObjectCollection selectUsers = filter.getDynamicObjectCollection("selectuser");
            // With no users selected in user mode, no user filter is added and all users' records
            // are returned.
            if (selectUsers == null || selectUsers.size() == 0) {
                return;
            }

            Set<Long> userIds = new HashSet<>(16);
            TemplatePermQueryUtil.addToBaseDataMap(selectUsers, baseDataMap, userIds);

            //【用户】选择的用户，可能包含用户组中的用户，也可能包含非用户组中的用户。需要补上用户组中的用户。
            Map<Long, List<Long>> usrGrpUserList;
            // The returned map is read as user id to a list of group ids. It is inverted into
            // usrGroupMap (group id to users) so query() can expand group records into the
            // selected users.
            usrGrpUserList = TemplatePermServiceHelper.getUsrGrpUserList(userIds);
            Set<Long> userGroupIds = new HashSet<>(16);
            usrGrpUserList.forEach((key, value) ->
                value.forEach(j -> {
                    List<Long> users = usrGroupMap.computeIfAbsent(j, k -> new ArrayList<>(16));
                    users.add(key);
                    userGroupIds.add(j);
                })
            );

            //将用户所在的用户组id也加入过滤条件
            Map<Object, DynamicObject> usrGrpInfoMap = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
            for (Map.Entry<Object, DynamicObject> entry : usrGrpInfoMap.entrySet()) {
                Long usrGrpId = ConvertUtils.toLong(entry.getKey());
                // Group ids are added to the user id set, so records granted to a group the user
                // belongs to also match "userid in". Their names go into the map for column 12.
                userIds.add(usrGrpId);
                DynamicObject userGroup = entry.getValue();
                BasedataPojo basedataPojo = new BasedataPojo(usrGrpId, userGroup.getString("name"), userGroup.getString("number"));
                baseDataMap.put(usrGrpId, basedataPojo);
            }
            QFilter user = new QFilter("userid", "in", userIds);
            qfBuilder.add(user);
        }

        //如果是用户组
        else if (UserTypeEnum.USERGROUP.getCode().equals(selectUserType)) {
            // In group mode only the chosen group ids are filtered. usrGroupMap stays empty, so
            // group records are not expanded into users.
            DynamicObjectCollection selectUserGroups = filter.getDynamicObjectCollection("selectusergroup");
            if (selectUserGroups == null || selectUserGroups.size() == 0) {
                return;
            }

            Set<Long> grpIds = new HashSet<>(16);
            TemplatePermQueryUtil.addToBaseDataMap(selectUserGroups, baseDataMap, grpIds);

            //添加用户组过滤
            QFilter user = new QFilter("userid", "in", grpIds);
            qfBuilder.add(user);
        }
    }

    /**
     * 构造 template 过滤
     */
    private void addTemplateQFilter(QFBuilder qfBuilder, FilterInfo filter, Map<Long, BasedataPojo> baseDataMap) {
        //类型
        String selectTemplateType = filter.getString("selecttemplatetype");
        DynamicObjectCollection selectTemplates = null;
        String templateField = null;
        //如果是预算模板
        if (TemplateTypeEnum.BUDGET.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectbudgettpt");
            templateField = "templateid";
            // Picking a template type always adds the type filter, even when no specific templates
            // are selected.
            qfBuilder.add(new QFilter("templatetype", "=", TemplateTypeEnum.BUDGET.getCode()));
        }
        //如果是申报模板
        else if (TemplateTypeEnum.APPLY.getCode().equals(selectTemplateType)) {
            selectTemplates = filter.getDynamicObjectCollection("selectapplytpt");
            templateField = "applytemplate";
            qfBuilder.add(new QFilter("templatetype", "=", TemplateTypeEnum.APPLY.getCode()));
        }

        //模板过滤条件 - 如果有模板
        if (selectTemplates == null || selectTemplates.size() == 0 || StringUtils.isEmpty(templateField)) {
            return;
        }

        Set<Long> templateIds = new HashSet<>(16);
        TemplatePermQueryUtil.addToBaseDataMap(selectTemplates, baseDataMap, templateIds);
        qfBuilder.add(new QFilter(templateField, "in", templateIds));
    }

    /**
     * 构造 entity 过滤
     */
    private void addEntityQFilter(QFBuilder qfBuilder, FilterInfo filter, Set<Long> selectedEntityIds, Map<Long, BasedataPojo> baseDataMap) {
        String selectedEntityJson = filter.getString("selectedentity");
        if (StringUtils.isEmpty(selectedEntityJson)) {
            return;
        }

        Long entityViewId = filter.getLong("entity_view");
        //实体id - key：属性或成员分类
        Map<String, List<Long>> selectEntityIds = (Map) SerializationUtils.fromJsonString(selectedEntityJson, HashMap.class);
        if (selectEntityIds.size() == 0) {
            return;
        }

        Long viewGroupId = TemplatePermQueryUtil.getViewGroupId(entityViewId);

        //查询的实体id
        List<Long> toQueryEntityIds = selectEntityIds.computeIfAbsent(RangeF7PropertyCataEnum.Property.getIndex(), k -> new ArrayList<>(16));

        //缓存中找出属性对应的成员数据
        long modelId = getModelIdByFilter(filter);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        // Property ids are looked up in the model's entity property cache only to record their
        // names and numbers.
        for (Long toQueryEntityId : toQueryEntityIds) {
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), toQueryEntityId);
            if (propertyValue != null) {
                BasedataPojo basedataPojo = new BasedataPojo(toQueryEntityId, propertyValue.getName(), propertyValue.getNumber());
                baseDataMap.put(toQueryEntityId, basedataPojo);
            }
        }

        //找出所有成员属性值
        List<Long> memberIds = selectEntityIds.get(RangeF7PropertyCataEnum.Member.getIndex());
        if (memberIds != null && memberIds.size() != 0) {
            toQueryEntityIds.addAll(memberIds);
            // Only member ids, not property ids, go into selectedEntityIds for the later record
            // pruning.
            selectedEntityIds.addAll(memberIds);

            //成员对应的属性值
            List<CustomPropRelation> propRelations = memberPropCache.getPropRelations(null);
            // For each selected member, its linked property value ids are added once, because of
            // the contains check, so records granted by property also match.
            propRelations.stream().filter(e -> memberIds.contains(e.getMemberId()))
                    .forEach(e -> {
                        Long propValueId = e.getPropValueId();
                        if (!toQueryEntityIds.contains(propValueId)) {
                            toQueryEntityIds.add(propValueId);
                            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), propValueId);
                            if (propertyValue != null) {
                                BasedataPojo basedataPojo = new BasedataPojo(propValueId, propertyValue.getName(), propertyValue.getNumber());
                                baseDataMap.put(propValueId, basedataPojo);
                            }
                        }
                    });

            //找到成员对应父级成员
            Set<Long> ancestors = new HashSet<>(memberIds);
            //模型缓存
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            // Ancestors are collected for every view of the chosen view group. With no views
            // mapped, only the members themselves and their property values are queried.
            List<Long> viewIds = (List<Long>) TemplatePermQueryUtil.getViewGroupToViewMap(modelId).get(viewGroupId);
            if (viewIds != null) {
                for (Long viewId : viewIds) {
                    for (Long memberId : memberIds) {
                        TemplatePermQueryUtil.addAncestors(ancestors, dimension, toQueryEntityIds, baseDataMap, memberId, viewId);
                    }
                }
            }

            //同时查询实体id为0的记录
            toQueryEntityIds.add(0L);
        }

        qfBuilder.add(new QFilter("entityid", "in", toQueryEntityIds));

        //视图组过滤
        addEntityViewGroupFilter(qfBuilder, viewGroupId);
    }

    //视图组过滤
    private static void addEntityViewGroupFilter(QFBuilder qfBuilder, Long viewGroupId) {
        Set<Long> viewGroupIds = new HashSet<>(16);
        // The view group is added only when IDUtils reports it as not empty. 0 is always included,
        // so group 5 yields {5, 0}, and no group yields just {0}.
        if (IDUtils.isNotEmptyLong(viewGroupId)) {
            viewGroupIds.add(viewGroupId);
        }

        viewGroupIds.add(0L);
        qfBuilder.add(new QFilter("viewgroup", "in", viewGroupIds));
    }
}
