/*
 * Turns dimension-member permission data into flat report rows for one user or user group and
 * defines the matching report columns. getPermRecord is the main path: it asks
 * DimMembPermHelper.readMemberPermBat for permission check results, and a callback filters each
 * result and turns it into a row map, either through buildSingleData for one dimension or inline
 * for a dimension combination. Once all results are read, refactorPermData reorders each row to
 * the allFieldKey order, drops the columns that getRowMeta leaves out, and appends the row to the
 * caller's list and to the "single" or "group" bucket of permMap. The other static helpers parse
 * comma-separated selections, set an F7 filter and look up dimensions, views and the current user.
 */
package kd.epm.eb.formplugin.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserPermQueryPojo;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;

import org.apache.commons.lang3.StringUtils;

public class PermQueryReportUtil {
    /**
     * Every possible report column in the order getRowMeta emits them; refactorPermData rebuilds
     * each row in this order and then removes the optional columns, so row values line up with the
     * row meta fields.
     */
    public static final List<String> allFieldKey = Lists.newArrayList("usertype", "username", "usernumber", "model", "bizmodel",
            "dimension", "singlenumber", "singlename", "viewnumber", "viewname",
            "groupdim", "groupnumber", "groupname", "groupviewnumber", "groupviewname",
            "permitem", "permsource");

    /**
     * Runs each time the F7 list opens: it takes the control's current filters (or a new list when
     * there are none), adds model = model, and passes them to the list as its filter.
     */
    public static void setBizModelFilter(BasedataEdit bizModel, long model) {
        bizModel.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            List<QFilter> qFilters = bizModel.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(10);
            }
            QFilter qFilter = new QFilter("model", "=", model);
            qFilters.add(qFilter);

            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        });
    }

    /**
     * Delegates to the DatasetServiceHelper singleton to get the dimensions bound to the business
     * model.
     */
    public static List<Dimension> getDimensionListByBizModel(long bizModel) {
        DatasetServiceHelper instance = DatasetServiceHelper.getInstance();
        return instance.listDimensionBybizmodelId(bizModel);
    }

    /**
     * Every column is a string. bizmodel appears only for BGMD models outside the "manage" form,
     * view columns are left out for EB models, and permitem and permsource always come last.
     * Example: an EB model with needBuildDimension true, needBuildDimGroup false and form "manage"
     * gives 4 + 3 + 2 = 9 fields.
     */
    public static RowMeta getRowMeta(long modelId, String formType, boolean needBuildDimension, boolean needBuildDimGroup) {
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("usertype", DataType.StringType));
        fields.add(new Field("username", DataType.StringType));
        fields.add(new Field("usernumber", DataType.StringType));
        fields.add(new Field("model", DataType.StringType));
        if (ModelServiceHelper.isBGMDModel(modelId) && !"manage".equals(formType)) {
            fields.add(new Field("bizmodel", DataType.StringType));
        }
        if (needBuildDimension) {
            fields.add(new Field("dimension", DataType.StringType));
            fields.add(new Field("singlenumber", DataType.StringType));
            fields.add(new Field("singlename", DataType.StringType));
            if (!AdjustUtil.isEBModel(modelId)) {
                fields.add(new Field("viewnumber", DataType.StringType));
                fields.add(new Field("viewname", DataType.StringType));
            }
        }
        if (needBuildDimGroup) {
            fields.add(new Field("groupdim", DataType.StringType));
            fields.add(new Field("groupnumber", DataType.StringType));
            fields.add(new Field("groupname", DataType.StringType));
            if (!AdjustUtil.isEBModel(modelId)) {
                fields.add(new Field("groupviewnumber", DataType.StringType));
                fields.add(new Field("groupviewname", DataType.StringType));
            }
        }
        fields.add(new Field("permitem", DataType.StringType));
        fields.add(new Field("permsource", DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Splits on commas and drops empty tokens without trimming, so "1,,3" gives ["1","3"] and " 2"
     * keeps its space; null or "" gives an empty list.
     */
    public static List<String> getPermItem(String selectPermItem) {
        List<String> permItem = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    permItem.add(s);
                }
            }
        }
        return permItem;
    }

    /**
     * Linear search of the enum by its index; an index with no matching constant throws a
     * KDBizException with a localized message.
     */
    public static DimMembPermType getDimMembPerTypeByIndex(int index) {
        for (DimMembPermType value : DimMembPermType.values()) {
            if (value.getIndex() == index) {
                return value;
            }
        }
        throw new KDBizException(ResManager.loadKDString("权限项不存在", "PermQueryReportUtil_1", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Each non-empty token must be an integer (Integer.parseInt throws NumberFormatException
     * otherwise) and a known index (otherwise KDBizException). An empty or null selection yields
     * just MANAGER, so "" gives [MANAGER] and "1,3" gives the two matching types.
     */
    public static List<DimMembPermType> getDimMembPermTypeList(String selectPermItem) {
        List<DimMembPermType> types = new ArrayList<>(4);
        if (StringUtils.isNotEmpty(selectPermItem)) {
            String[] split = selectPermItem.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    types.add(getDimMembPerTypeByIndex(Integer.parseInt(s)));
                }
            }
        } else {
            // 管理权限
            types.add(DimMembPermType.MANAGER);
        }
        return types;
    }

    /**
     * Unlike getPermItem, empty middle tokens are kept ("a,,b" gives {"a","","b"}), and duplicates
     * collapse because the result is a set.
     */
    public static Set<String> getMemberQuery(String selectMember) {
        Set<String> memberList = new HashSet<>(16);
        if (StringUtils.isNotEmpty(selectMember)) {
            String[] split = selectMember.split(",");
            memberList.addAll(Arrays.asList(split));
        }
        return memberList;
    }


    /**
     * Each dimension of the model becomes its own one-element immutable list, so every group holds
     * one dimension; on the "manage" form, dimensions listed in
     * DimMembPermHelper.noCheckDimsOnManPerm are left out.
     */
    public static List<List<String>> getAllDimensionByType(long modelId, String formType) {
        // 按维度列示，一个维度为1列
        List<List<String>> groupNumber = new ArrayList<>(10);
        QFilter modelQf = new QFilter("model", "=", modelId);
        if (StringUtils.equals("manage", formType)) {
            QFilter qFilter = new QFilter("number", "not in", DimMembPermHelper.noCheckDimsOnManPerm);
            modelQf.and(qFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_dimension", "number", new QFilter[]{modelQf});
        for (DynamicObject dynamicObject : dynamicObjects) {
            groupNumber.add(Collections.singletonList(dynamicObject.getString("number")));
        }
        return groupNumber;
    }

    /**
     * Thin wrapper over UserUtils so callers in this package share one entry point.
     */
    public static Long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Builds the identity key of a permission result by walking the model's dimensions in cache
     * order and appending memberId!flag_ for each dimension present in memberGroup, where flag 1
     * means a member and 2 a custom property value. Example: dimensions A, B with member 10 and
     * property value 20 give "10!1_20!2". The result does not depend on map iteration order, and
     * an empty group gives "".
     */
    public static String getMemberIdStr(Map<String, MemberItem> memberGroup, IModelCacheHelper modelCacheHelper) {
        StringBuilder stringBuilder = new StringBuilder();
        modelCacheHelper.getDimensionList().forEach(dimension -> {
            MemberItem memberItem = memberGroup.get(dimension.getNumber());
            if (memberItem != null) {
                stringBuilder.append(memberItem.getMemberId()).append("!").append(memberItem.isMember() ? "1" : "2").append("_");
            }
        });
        // Every append ends with "_", so this holds exactly when at least one item was written;
        // the trailing separator is then cut.
        if (stringBuilder.toString().contains("_")) {
            return stringBuilder.substring(0, stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Fills list and permMap with the rows for the pojo's current user or group, using
     * dimGroupNameMap to name dimension combinations and memberFilters to narrow the batch read.
     */
    public static void getPermRecord(UserPermQueryPojo userPermQueryPojo, List<Map<String, String>> list,
                                     Map<String, String> dimGroupNameMap, Map<String, List<Map<String, String>>> permMap,
                                     Map<String, Map<String, Set<Long>>> memberFilters) {
        UserInfo currentUser = userPermQueryPojo.getCurrentUser();
        boolean currentUserIsGroup = currentUser.isUserGroup();
        List<UserInfo> userInfos = userPermQueryPojo.getUserInfos();
        // Maps user-group id to name before any groups are removed, so permsource can name the
        // group a permission was inherited through; Collectors.toMap throws IllegalStateException
        // if two groups share an id.
        Map<Long, String> userGroupMap = userInfos.stream().filter(UserInfo::isUserGroup).collect(Collectors.toMap(UserInfo::getId, UserInfo::getName));
        // A plain user is queried without its group entries; when the subject itself is a group,
        // the group entries stay in userIds.
        if (!currentUserIsGroup) {
            userInfos.removeIf(UserInfo::isUserGroup);
        }
        List<Long> userIds = userInfos.stream().map(UserInfo::getId).collect(Collectors.toList());
        long modelId = userPermQueryPojo.getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        long bizModelId = userPermQueryPojo.getBizModelId();
        // View id to "number!name", read by buildSingleData to fill the view columns.
        Map<Long, String> viewMap = getAllViewsByModel(modelId);
        Map<String, Set<String>> memberNumberMap = userPermQueryPojo.getMemberNumberMap();
        // Flattened single-dimension filter across all dimensions; entries are compared with
        // memberIdStr keys, and an empty set means no single-member filter.
        Set<String> singleMember = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> stringSetEntry : memberNumberMap.entrySet()) {
            singleMember.addAll(stringSetEntry.getValue());
        }
        Map<String, Set<String>> groupMemberNumberMap = userPermQueryPojo.getGroupMemberNumberMap();
        // Flattened dimension-combination filter, compared with memberIdStr in the same way; empty
        // means every combination passes.
        Set<String> groupMember = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> stringSetEntry : groupMemberNumberMap.entrySet()) {
            groupMember.addAll(stringSetEntry.getValue());
        }


        boolean needBuildGroupColumn = userPermQueryPojo.isNeedBuildGroupColumn();
        boolean needBuildDimension = userPermQueryPojo.isNeedBuildDimension();
        String formType = userPermQueryPojo.getFormType();

        String bizModelName = userPermQueryPojo.getBizModelName();
        String modelName = userPermQueryPojo.getModelName();
        String userType = currentUserIsGroup ? ResManager.loadKDString("用户组", "PermQueryReportUtil_2", "epm-eb-formplugin", new Object[0]) : ResManager.loadKDString("用户", "PermQueryReportUtil_3", "epm-eb-formplugin", new Object[0]);
        String userName = currentUser.getName();
        String userNumber = currentUser.getNumber();

        List<DimMembPermType> permTypes = userPermQueryPojo.getPermTypes();
        List<List<String>> dimGroups = userPermQueryPojo.getDimGroups();
        boolean isManage = "manage".equals(formType);
        // Keys of the form memberIdStr!permIndex!refUserGroup!view, shared across all callback
        // calls, so the same member, permission, source group and view yields only one row.
        Set<String> hasBuildRow = new HashSet<>(16);
        // Rows built in the callback wait here unordered; they are reshaped and appended to list
        // only after readMemberPermBat returns.
        List<Map<String, String>> permDataList = new ArrayList<>(3);
        // The callback runs once per permission check result; returning from it skips that result
        // only.
        DimMembPermHelper.readMemberPermBat(modelId, bizModelId, dimGroups, userIds, permTypes, memberFilters, permCheckResult -> {
            // Rows from this call reach list only after the batch read, so the count covers rows
            // the caller's list already held.
            if (list.size() > 200000) {
                throw new KDBizException(ResManager.loadResFormat("当前查询条件获取到较大数据量（超过预设上限%1行），可能影响性能，无法继续查询。请修改查询条件。",
                        "PermQueryReportUtil_4", "epm-eb-formplugin", new Object[]{200000}));
            }

            Map<String, MemberItem> memberGroup = permCheckResult.getMemberGroup();
            byte permVal = permCheckResult.getPermVal();
            String memberIdStr = getMemberIdStr(memberGroup, modelCacheHelper);
            Set<String> set = memberGroup.keySet();
            List<String> strings = new ArrayList<>(set.size());
            // More than one dimension in the result means a dimension combination.
            boolean isGroup = set.size() != 1;
            String dimShortNumStr = permCheckResult.getDimShortNumStr();
            // Empty when the result references no group in userGroupMap, meaning the permission is
            // not shown as inherited.
            String permSource = userGroupMap.get(permCheckResult.getRefUserGroup()) == null ? "" : userGroupMap.get(permCheckResult.getRefUserGroup());
            // 是否维度组合的维度
            boolean isFromGroup = false;
            // A result counts as belonging to a combination when dimShortNumStr has at least two
            // non-empty "!" parts: "A!B" gives true, "A!" gives false, even if memberGroup holds a
            // single entry.
            if (StringUtils.isNotBlank(dimShortNumStr)) {
                String[] dimSplit = dimShortNumStr.split("!");
                List<String> collect = Arrays.stream(dimSplit).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                if (collect.size() >= 2) {
                    isFromGroup = true;
                }
            }

            // 收集数据
            if (isManage) {
                // 管理权限只取第1条
                Map.Entry<String, MemberItem> next = memberGroup.entrySet().iterator().next();
                // The management path reads only the first dimension of the result and emits
                // MANAGER rows only.
                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(next.getKey());
                MemberItem memberItem = next.getValue();
                Long memberId = memberItem.getMemberId();
                boolean isMember = memberItem.isMember();

                Long viewId = memberItem.getViewId();
                // The view filter applies on this path only: an unset pojo view id accepts every
                // view, otherwise the view ids must match.
                boolean viewValid = IDUtils.isNull(userPermQueryPojo.getViewId()) || Objects.equals(userPermQueryPojo.getViewId(), viewId);
                boolean hasPerm = DimMembPermType.MANAGER.hasPerm(permVal);
                if (hasPerm && viewValid && (singleMember.isEmpty() || singleMember.contains(memberIdStr)) && hasBuildRow.add(memberIdStr + "!" + DimMembPermType.MANAGER.getIndex() + "!" + permCheckResult.getRefUserGroup() + "!" + viewId)) {
                    buildSingleData(propCache, viewMap, bizModelName, modelName, userType, userName, userNumber, permDataList, permSource, dimension, memberId, viewId, isMember, DimMembPermType.MANAGER);
                }
            } else {
                // Without combination columns, only results not tied to a combination produce
                // rows; combination results are dropped here.
                if (!needBuildGroupColumn) {
                    // 不需要生成维度组合列
                    if (!isFromGroup) {
                        Map.Entry<String, MemberItem> next = memberGroup.entrySet().iterator().next();
                        kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(next.getKey());
                        MemberItem memberItem = next.getValue();
                        Long memberId = memberItem.getMemberId();
                        Long viewId = memberItem.getViewId();
                        boolean isMember = memberItem.isMember();
                        // One row per selected permission type whose bit is set in permVal, so a
                        // result can yield several rows.
                        for (DimMembPermType permType : permTypes) {
                            boolean hasPerm = permType.hasPerm(permVal);
                            if (hasPerm && (singleMember.isEmpty() || singleMember.contains(memberIdStr)) && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup() + "!" + viewId)) {
                                buildSingleData(propCache, viewMap, bizModelName, modelName, userType, userName, userNumber, permDataList, permSource, dimension, memberId, viewId, isMember, permType);
                            }
                        }
                    }
                } else {
                    // 需要生成维度组合列
                    // 多个维度才需要维度组合
                    // 但是还是需要根据，组合的过滤情况 过滤掉
                    if ((isGroup || !singleMember.isEmpty()) && !singleMember.contains(memberIdStr) && !(isGroup && (groupMember.isEmpty() || groupMember.contains(memberIdStr)))) {
                        // Skips the result when it is a combination or a single filter exists, the
                        // key is not in singleMember, and it is not a combination accepted by
                        // groupMember. Example: a single-dimension result with empty singleMember
                        // passes; a combination with empty groupMember passes; a single-dimension
                        // result missing from a non-empty singleMember is skipped.
                        return;
                    }
                    // Collects the result's dimensions in cache order, the same order
                    // getMemberIdStr uses, so the joined group columns line up position by
                    // position.
                    modelCacheHelper.getDimensionList().forEach(dimension -> {
                        if (set.contains(dimension.getNumber())) {
                            strings.add(dimension.getNumber());
                        }
                    });

                    // Single-dimension rows need the dimension columns and a result not tied to a
                    // combination; in the else branch only combinations build rows, so other
                    // single-dimension results produce nothing.
                    if (!isGroup && needBuildDimension && !isFromGroup) {
                        // 构建单个维度的权限记录
                        for (String string : strings) {
                            kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(string);
                            MemberItem memberItem = memberGroup.get(string);
                            Long memberId = memberItem.getMemberId();
                            Long viewId = memberItem.getViewId();
                            boolean isMember = memberItem.isMember();
                            for (DimMembPermType permType : permTypes) {
                                boolean hasPerm = permType.hasPerm(permVal);
                                // No member filter here because the check before the return above
                                // has already applied it.
                                if (hasPerm && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup() + "!" + viewId)) {
                                    buildSingleData(propCache, viewMap, bizModelName, modelName, userType, userName, userNumber, permDataList, permSource, dimension, memberId, viewId, isMember, permType);
                                }
                            }
                        }
                    } else {
                        // Joins each dimension's member number, name and view into comma-separated
                        // group columns and builds one row per granted permission type.
                        if (isGroup) {
                            StringBuilder memberGroupNumber = new StringBuilder();
                            StringBuilder dimensionGroupNumber = new StringBuilder();
                            StringBuilder memberGroupName = new StringBuilder();
                            StringBuilder _groupViewNumber = new StringBuilder();
                            StringBuilder _groupViewName = new StringBuilder();
                            StringBuilder groupViewId = new StringBuilder();
                            for (String dimensionStr : strings) {
                                kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(dimensionStr);
                                MemberItem memberItem = memberGroup.get(dimensionStr);
                                Long memberId = memberItem.getMemberId();
                                Long viewId = memberItem.getViewId();
                                boolean isMember = memberItem.isMember();
                                // Members take number and name from the dimension cache; a missing
                                // view writes a space placeholder and id "0" so every position
                                // stays filled and aligned.
                                if (isMember) {
                                    Member member = dimension.getMember(viewId, memberId);
                                    memberGroupNumber.append(member.getNumber()).append(",");
                                    memberGroupName.append(member.getName()).append(",");

                                    View view = dimension.getView(viewId);
                                    _groupViewNumber.append(view != null ? view.getNumber() : " ").append(",");
                                    _groupViewName.append(view != null ? view.getName() : " ").append(",");
                                    groupViewId.append(view != null ? (Object) view.getId() : "0").append("!");
                                } else {
                                    // A custom property value is written as propNumber!valueNumber
                                    // with blank view placeholders.
                                    CustomPropertyValue propertyValue = propCache.getPropertyValue(memberId);
                                    memberGroupNumber.append(propertyValue.getProp().getNumber()).append("!").append(propertyValue.getNumber()).append(",");
                                    memberGroupName.append(propertyValue.getName()).append(",");
                                    _groupViewNumber.append(" ").append(",");
                                    _groupViewName.append(" ").append(",");
                                    groupViewId.append("0").append("!");
                                }
                                // Dimension numbers joined with "#" (for example "Entity#Account"
                                // once the last "#" is cut) form the lookup key into
                                // dimGroupNameMap.
                                dimensionGroupNumber.append(dimensionStr).append("#");
                            }
                            for (DimMembPermType permType : permTypes) {
                                boolean hasPerm = permType.hasPerm(permVal);
                                // Deduplicates on the joined view ids (trailing "!" included)
                                // instead of a single view id.
                                if (hasPerm && hasBuildRow.add(memberIdStr + "!" + permType.getIndex() + "!" + permCheckResult.getRefUserGroup() + "!" + groupViewId)) {
                                    Map<String, String> permData = new HashMap<>(16);
                                    permData.put("usertype", userType);
                                    permData.put("username", userName);
                                    permData.put("usernumber", userNumber);
                                    permData.put("model", modelName);
                                    permData.put("bizmodel", bizModelName);
                                    // A missing combination name leaves null here, which
                                    // refactorPermData turns into "".
                                    String groupDim = dimGroupNameMap.get(dimensionGroupNumber.substring(0, dimensionGroupNumber.length() - 1));
                                    String groupNumber = memberGroupNumber.substring(0, memberGroupNumber.length() - 1);
                                    String groupName = memberGroupName.substring(0, memberGroupName.length() - 1);
                                    String groupViewNumber = _groupViewNumber.substring(0, _groupViewNumber.length() - 1);
                                    String groupViewName = _groupViewName.substring(0, _groupViewName.length() - 1);
                                    permData.put("permitem", permType.getName());
                                    permData.put("groupdim", groupDim);
                                    permData.put("groupnumber", groupNumber);
                                    permData.put("groupname", groupName);
                                    permData.put("groupviewnumber", groupViewNumber);
                                    permData.put("groupviewname", groupViewName);
                                    permData.put("permsource", permSource);
                                    permDataList.add(permData);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Runs once after every callback, reshaping the collected rows into list and permMap.
        refactorPermData(list, userPermQueryPojo, modelId, permDataList, permMap);
    }

    /**
     * Builds one single-dimension row: members supply number, name and view columns, while
     * property values supply propNumber!valueNumber and leave the view columns as "". The row is
     * appended to permDataList unless the member is hidden.
     */
    public static void buildSingleData(MemberPropCache propCache, Map<Long, String> viewMap, String bizModelName, String modelName, String userType, String userName, String userNumber, List<Map<String, String>> permDataList, String permSource, kd.epm.eb.common.cache.impl.Dimension dimension, Long memberId, Long viewId, boolean isMember, DimMembPermType permType) {
        Map<String, String> permData = new HashMap<>(16);
        permData.put("usertype", userType);
        permData.put("username", userName);
        permData.put("usernumber", userNumber);
        permData.put("model", modelName);
        permData.put("bizmodel", bizModelName);
        permData.put("dimension", dimension.getName());
        String viewNumber = "";
        String viewName = "";
        Member member = dimension.getMember(viewId, memberId);
        String singleNumber;
        String singleName;
        if (isMember) {
            singleNumber = member.getNumber();
            singleName = member.getName();
            // The viewMap value "number!name" is split on "!"; with no second part the name stays
            // "", and a view name that contains "!" appears only up to its first "!".
            if (IDUtils.isNotNull(viewId)) {
                String viewSplit = viewMap.get(viewId);
                String[] viewSplitArr = viewSplit.split("!");
                viewNumber = viewSplitArr[0];
                if (viewSplitArr.length > 1) {
                    viewName = viewSplitArr[1];
                }
            }
        } else {
            CustomPropertyValue propertyValue = propCache.getPropertyValue(memberId);
            singleNumber = propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber();
            singleName = propertyValue.getName();
        }
        permData.put("singlenumber", singleNumber);
        permData.put("singlename", singleName);
        permData.put("viewnumber", viewNumber);
        permData.put("viewname", viewName);
        permData.put("permitem", permType.getName());
        permData.put("permsource", permSource);
        if (isMember && MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
            // 隐藏的成员，不产生权限数据
        } else {
            permDataList.add(permData);
        }
    }

    /**
     * Rebuilds each row in allFieldKey order with nulls turned into "", removes the column sets
     * that getRowMeta would also leave out, and appends the row to list. The same map is also
     * indexed in permMap under "group" when groupnumber is non-empty, otherwise under "single"
     * when singlenumber is non-empty; rows with neither go to list only.
     */
    public static void refactorPermData(List<Map<String, String>> list, UserPermQueryPojo userPermQueryPojo, long modelId, List<Map<String, String>> permDataList, Map<String, List<Map<String, String>>> permMap) {
        boolean noView = AdjustUtil.isEBModel(modelId);
        // bizmodel is kept only for BGM models outside the "manage" form.
        boolean noBizModel = !AdjustUtil.isBGMModel(modelId) || "manage".equals(userPermQueryPojo.getFormType());
        for (Map<String, String> map : permDataList) {
            // 按照既有顺序 重新组装分录
            Map<String, String> permData = new LinkedHashMap<>(16);
            for (String field : allFieldKey) {
                permData.put(field, map.get(field) == null ? "" : map.get(field));
            }
            if (!userPermQueryPojo.isNeedBuildDimension()) {
                permData.remove("dimension");
                permData.remove("singlenumber");
                permData.remove("singlename");
                permData.remove("viewnumber");
                permData.remove("viewname");
            }
            if (!userPermQueryPojo.isNeedBuildGroupColumn()) {
                permData.remove("groupdim");
                permData.remove("groupnumber");
                permData.remove("groupname");
                permData.remove("groupviewnumber");
                permData.remove("groupviewname");
            }
            if (noView) {
                permData.remove("viewnumber");
                permData.remove("viewname");
                permData.remove("groupviewnumber");
                permData.remove("groupviewname");
            }
            if (noBizModel) {
                permData.remove("bizmodel");
            }
            list.add(permData);
            // Removed columns read as null, which isNotEmpty treats as empty, so rows without
            // group columns fall through to the single check.
            if (StringUtils.isNotEmpty(permData.get("groupnumber"))) {
                List<Map<String, String>> group = permMap.computeIfAbsent("group", v -> new ArrayList<>(10));
                group.add(permData);
            } else if (StringUtils.isNotEmpty(permData.get("singlenumber"))) {
                List<Map<String, String>> single = permMap.computeIfAbsent("single", v -> new ArrayList<>(10));
                single.add(permData);
            }
        }
    }

    /**
     * An unset model id gives an immutable empty map. Otherwise each eb_dimensionview of the model
     * is stored as id to "number!name", with the name in the current locale.
     */
    public static Map<Long, String> getAllViewsByModel(Long modelId) {
        if (IDUtils.isNull(modelId)) {
            return Collections.emptyMap();
        }
        Map<Long, String> viewMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject[] dimensionViews = BusinessDataServiceHelper.load("eb_dimensionview", "id,number,name", qFilter.toArray());
        for (DynamicObject dimensionView : dimensionViews) {
            Long viewId = dimensionView.getLong("id");
            String viewNumber = dimensionView.getString("number");
            String viewName = dimensionView.getLocaleString("name").getLocaleValue();
            viewMap.put(viewId, viewNumber + "!" + viewName);
        }
        return viewMap;
    }


}
