/*
 * Drives a report that shows which dimension members a chosen user or user group may access in a
 * chosen model, along with the dimensions and dimension groups it covers. When the form opens, the
 * code fills the filter fields from the show parameters and stores "formType" in the page cache.
 * The F7 pickers, the saved filter schemes and the dimension and dimension-group combos are then
 * limited by the chosen model and business model. Member pickers write encoded selections to the
 * page cache, and beforeQuery reads them back. That hand-off makes page-cache keys like
 * "selectMember", "selectMemberIdMap" and "cacheViewId" the state shared between clicks, callbacks
 * and the query.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MultiDim.DimViewInfo;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.utils.PermQueryReportUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户-权限查询
 */
public class UserPermQueryFormPlugin extends AbstractReportFormPlugin
        implements BeforeF7SelectListener, SearchListener {

    /**
     * Field keys of the filter form. Each is used as the model property name and the control key.
     * SELECT_MEMBER and SELECT_GROUP_MEMB are also page-cache keys that hold the encoded selection
     * behind the display text.
     */
    private final static String SELECT_MODEL = "selectmodel";
    private final static String SELECT_BIZCTRL_MODEL = "selectbizctrlmodel";
    private final static String SELECT_DIMENSION = "selectdimension";
    private final static String SELECT_MEMBER = "selectmember";
    private final static String SELECT_USER = "selectuser";
    private final static String SELECT_PERM_ITEM = "selectpermitem";
    private final static String SELECT_USER_TYPE = "selectusertype";
    private final static String SELECT_USER_GROUP = "selectusergroup";
    private final static String SELECT_DIM_GROUP = "selectdimgroup";
    private final static String SELECT_GROUP_MEMB = "selectgroupmemb";

    /**
     * Used both as the custom-parameter key for the incoming model id and as the business-model
     * property that points to its model.
     */
    private final static String MODEL = "model";
    private final static String ID = "id";
    /**
     * Action id of the single-dimension member picker. closedCallBack tests the same literal.
     */
    private final static String MEMBER_CALL_BACK = "memberCallBack";
    /**
     * Page-cache key holding a JSON list of the member ids picked last time. memberClick uses it
     * to preselect them when the picker reopens.
     */
    private final static String CACHE_MEMBER = "cache-member-ids";

    /**
     * Passes sort and filter settings straight to the base report plugin.
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);
    }

    /**
     * Builds the custom query parameters from the page cache and the filter fields. It also warns,
     * without blocking, when any selected user or group is a manager of the chosen model.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Set by afterCreateNewData ("manage" or "member"), so it is null when the form was opened
        // without custom parameters.
        String formType = (String) getPageCache().get("formType");
        String selectMember = getPageCache().get(SELECT_MEMBER);
        // Rows of "id!index" pieces joined by "_", with rows joined by ",", as built in
        // closedCallBack.
        String selectGroupMemb = getPageCache().get(SELECT_GROUP_MEMB);
        //分组成员数据集合
        String selectGroupMemberIdMap = getPageCache().get("selectGroupMemberIdMap");

        // 维度编码对应已选成员ID集合
        String selectMemberIdMap = getPageCache().get("selectMemberIdMap");
        Map<String, Object> map = new HashMap<>(1);
        map.put("formType", formType);
        String userType = (String) this.getModel().getValue(SELECT_USER_TYPE);
        Long modelId = getModelId();
        String queryUserKey = SELECT_USER;
        // User type "1" queries users and "2" queries user groups. Both are held in separate
        // multi-basedata fields.
        boolean isGroupQuery = "2".equals(userType);
        if (isGroupQuery) {
            queryUserKey = SELECT_USER_GROUP;
        }
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) getModel().getValue(queryUserKey);
        StringBuilder queryTips = new StringBuilder();
        // Each row of the multi-basedata field keeps the real user or group under "fbasedataid".
        // Names of those found in the model's manager set are collected with a trailing comma.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject userOrGroup = (DynamicObject) dynamicObject.get("fbasedataid");
            long userOrGroupId = userOrGroup.getLong("id");
            //查询用户是否有对应体系的管理员权限
            Set<Long> managers = ModelServiceHelper.getManagersByModel(modelId, true, true);
            if (managers.contains(userOrGroupId)) {
                queryTips.append(userOrGroup.getString("name")).append(",");
            }
        }
        // The trailing comma is dropped before formatting, so "A,B," becomes "A,B" in the message.
        if (StringUtils.isNotEmpty(queryTips)) {
            String tips;
            if (isGroupQuery) {
                tips = ResManager.loadResFormat("用户组：%1是当前所选体系的管理员。", "UserPermQueryFormPlugin_18", "epm-eb-formplugin",
                        queryTips.deleteCharAt(queryTips.length() - 1));
            } else {
                tips = ResManager.loadResFormat("用户%1是当前所选体系的管理员。", "UserPermQueryFormPlugin_10", "epm-eb-formplugin",
                        queryTips.deleteCharAt(queryTips.length() - 1));
            }
            // Only a notification: the query still runs after the tip is shown.
            this.getView().showTipNotification(tips);
        }

        // Passes the page-cache strings as they are. The query side decodes them, including the
        // Base64 maps from serializeToBase64.
        map.put("userType", userType);
        map.put(SELECT_MEMBER, selectMember);
        map.put(SELECT_GROUP_MEMB, selectGroupMemb);
        map.put("selectGroupMemberIdMap", selectGroupMemberIdMap);
        map.put("selectMemberIdMap", selectMemberIdMap);
        // getModelId yields 0L rather than null when no model is chosen.
        map.put("modelId", getModelId());
        map.put("viewId", getPageCache().get("cacheViewId"));
        // 查询时试用维度组合, 和维度
        Object dimgroup = this.getModel().getValue(SELECT_DIM_GROUP);
        Object dimension = this.getModel().getValue(SELECT_DIMENSION);
        // Multi-select combo values are passed as strings, or null when unset.
        // selectDimensionChange and dimensionChange have already removed empty pieces.
        map.put("selectdimgroup", dimgroup == null ? null : String.valueOf(dimgroup));
        map.put("selectdimension", dimension == null ? null : String.valueOf(dimension));
        queryParam.setCustomParam(map);

        super.beforeQuery(queryParam);
    }

    /**
     * Sets the initial filter values from the caller's custom parameters. The preset model,
     * business model, dimension and user or group are applied in that order, and the combos are
     * built last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Start with the user field shown and the user-group and business-model fields hidden.
        // Later branches switch them as the parameters require.
        this.getView().setVisible(false, "configurereport");
        this.getView().setVisible(false, SELECT_USER_GROUP, SELECT_BIZCTRL_MODEL);
        this.getView().setVisible(true, SELECT_USER, SELECT_MEMBER);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // These flags tell the combo builders to keep a preset dimension or dimension group and
        // show its member field, instead of clearing them.
        boolean needShowGroupMember = false;
        boolean needShowMember = false;
        if (customParams != null) {

            String formType = (String) customParams.get("formType");
            // 权限管理跳转下来的, 类型为管理权限, 用户选择体系只能看到当前体系权限的用户和用户组
            boolean isManagePermForm = StringUtils.equals("manage", formType);

            // 这个值是体系ID, 不是业务模型ID
            Long modelId = IDUtils.toLong(customParams.get(MODEL));
            Long bizModelId = IDUtils.toLong(customParams.get("bizModel"));
            String dimension = (String) customParams.get("dimension");
            String userType = (String) customParams.get("userType");
            // String.valueOf turns a missing parameter into the text "null", which the check below
            // treats like an empty value. userId then stays 0 and no user default is set.
            String userIdStr = String.valueOf(customParams.get("userId"));
            long userId = 0L;
            if (StringUtils.isNotEmpty(userIdStr) && !StringUtils.equals("null", userIdStr)) {
                userId = Long.parseLong(userIdStr);
            }
            // A multi-basedata field is set with an array of ids. Here it holds just the passed
            // user or group.
            Long[] ids = new Long[]{userId};
            if (IDUtils.isNotNull(modelId)) {
                //设置体系默认值
                this.getModel().setValue(SELECT_MODEL, modelId);
                boolean bgmdModel = ModelServiceHelper.isBGMDModel(modelId);
                // 传入了业务模型
                if (IDUtils.isNotNull(bizModelId)) {
                    this.getModel().setValue(SELECT_BIZCTRL_MODEL, bizModelId);
                    // A comma means several dimensions forming a group. They are stored '#'-joined
                    // to match the combo item values, so "A,B" becomes "A#B".
                    if (StringUtils.isNotEmpty(dimension)) {
                        if (dimension.contains(",")) {
                            this.getModel().setValue(SELECT_DIM_GROUP, dimension.replace(",", "#"));
                            needShowGroupMember = true;
                        } else {
                            this.getModel().setValue(SELECT_DIMENSION, dimension);
                            needShowMember = true;
                        }
                    }
                    // Only BGMD models expose the business-model field. For other models the value
                    // may still be set but stays hidden.
                    if (bgmdModel) {
                        this.getView().setVisible(true, SELECT_BIZCTRL_MODEL);
                    }
                } else if (!isManagePermForm) {
                    setDefaultBizModel(modelId);
                    if (bgmdModel) {
                        this.getView().setVisible(true, SELECT_BIZCTRL_MODEL);
                    } else if (ModelUtil.isEbOrBgModel(modelId) && StringUtils.isNotEmpty(dimension)) {
                        if (dimension.contains(",")) {
                            this.getModel().setValue(SELECT_DIM_GROUP, dimension.replace(",", "#"));
                            needShowGroupMember = true;
                        } else {
                            this.getModel().setValue(SELECT_DIMENSION, dimension);
                            needShowMember = true;
                        }
                    }
                } else {
                    // 权限管理转跳过来的加成员 参数校验时需要
                    if (StringUtils.isNotEmpty(dimension)) {
                        if (dimension.contains(",")) {
                            this.getModel().setValue(SELECT_DIM_GROUP, dimension.replace(",", "#"));
                            needShowGroupMember = true;
                        } else {
                            this.getModel().setValue(SELECT_DIMENSION, dimension);
                            needShowMember = true;
                        }
                    }
                }
            } else {
                // 这里是没传入体系, 根据传入的信息寻找默认值的分歧点
                UserSelectModel selectModel = UserSelectUtil.getUserSelect4PermForm(this.getView(), MODEL, !isManagePermForm, true);
                modelId = selectModel.getModel();
                if (IDUtils.isNotNull(modelId)) {
                    this.getModel().setValue(SELECT_MODEL, modelId);
                    boolean bgmdModel = ModelServiceHelper.isBGMDModel(modelId);
                    // Business models apply only outside the manage form and only to BGMD or BG
                    // models. The one remembered by the helper wins over the default.
                    if (!isManagePermForm && (bgmdModel || ModelUtil.isBGModel(modelId))) {
                        if (selectModel.getBizModelId() != null && selectModel.getBizModelId() != 0L) {
                            this.getModel().setValue(SELECT_BIZCTRL_MODEL, selectModel.getBizModelId());
                        } else {
                            setDefaultBizModel(modelId);
                        }
                        if (bgmdModel) {
                            this.getView().setVisible(true, SELECT_BIZCTRL_MODEL);
                        }
                    }
                }
            }

            // Caches whether the now-selected model is a new-EB model. modelChange keeps this flag
            // current.
            boolean newEbModel = NewEbAppUtil.isNewEbModel(getModelId());
            this.getView().getPageCache().put("newEbForm", String.valueOf(newEbModel));
            // The manage form hides business model, permission item and dimension-group fields.
            // verifyQuery and initSelectDimGroupItem skip those fields for this form type.
            if (isManagePermForm) {
                //管理权限界面隐藏业务模型、权限项和维度组合相关字段
                getView().setVisible(false, SELECT_BIZCTRL_MODEL, SELECT_PERM_ITEM, SELECT_DIM_GROUP, SELECT_GROUP_MEMB);

                //如果跳转过来的带有用户类型信息，就需要默认设置用户或者用户组
                if ("bos_usergroup".equals(userType) && userId != 0L) {
                    //跳转时带有用户组类型和用户组id，默认查询该用户组
                    getModel().setValue(SELECT_USER_TYPE, "2");
                    getView().setVisible(false, SELECT_USER);
                    getView().setVisible(true, SELECT_USER_GROUP);
                    getModel().setValue(SELECT_USER_GROUP, ids);
                } else if ("bos_user".equals(userType) && userId != 0L) {
                    getModel().setValue(SELECT_USER_TYPE, "1");
                    getView().setVisible(true, SELECT_USER);
                    getView().setVisible(false, SELECT_USER_GROUP);
                    getModel().setValue(SELECT_USER, ids);
                }
            } else {
                //非管理权限点开的界面，需要设置两个默认值，就是体系和用户
                getModel().setValue(SELECT_MODEL, modelId);
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
                //当选择的体系是当前用户的可选体系的时候进行设置，否则默认当前用户查看其对应体系时的权限
                if (modelIds.contains(modelId)) {
                    //根据跳转带入的用户类型和id设置默认查询的用户或用户组
                    if ("bos_usergroup".equals(userType) && userId != 0L) {
                        getModel().setValue(SELECT_USER_TYPE, "2");
                        getView().setVisible(false, SELECT_USER);
                        getView().setVisible(true, SELECT_USER_GROUP);
                        getModel().setValue(SELECT_USER_GROUP, ids);
                    } else if ("bos_user".equals(userType) && userId != 0L) {
                        getModel().setValue(SELECT_USER_TYPE, "1");
                        getView().setVisible(true, SELECT_USER);
                        getView().setVisible(false, SELECT_USER_GROUP);
                        getModel().setValue(SELECT_USER, ids);
                    }
                } else {
                    //如果此时选择的用户体系非当前用户能够访问的体系，设置查询的用户为当前用户且无法修改
                    setCurrentUserQuery();
                }
            }
            // Must be stored before the three calls below, which all read "formType" from the page
            // cache.
            getPageCache().put("formType", formType);
        }
        // 过滤方案
        filterFilterScheme();
        initSelectDimensionItem(needShowMember);
        initSelectDimGroupItem(needShowGroupMember);
    }

    /**
     * Fills the dimension combo for the current model and form type. With no model, or a form type
     * other than "manage" or "member", the combo is emptied and the member field hidden.
     */
    private void initSelectDimensionItem(boolean needShowMember) {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(SELECT_BIZCTRL_MODEL);
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            ComboEdit control = (ComboEdit) this.getControl(SELECT_DIMENSION);
            control.setComboItems(null);
            this.getView().setVisible(false, SELECT_MEMBER);
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String formType = (String) getPageCache().get("formType");
        List<Dimension> dimensionList = new ArrayList<>(10);
        if (StringUtils.equals("manage", formType)) {
            // The manage form lists every model dimension except those in noCheckDimsOnManPerm,
            // Process and Scenario. InternalCompany is also dropped for BG models.
            modelCacheHelper.getDimensionList().forEach(d -> {
                if (!DimMembPermHelper.noCheckDimsOnManPerm.contains(d.getNumber())
                        && !SysDimensionEnum.Process.getNumber().equals(d.getNumber())
                        && !SysDimensionEnum.Scenario.getNumber().equals(d.getNumber())) {
                    if (!ModelUtil.isBGModel(modelId) || (ModelUtil.isBGModel(modelId) && !SysDimensionEnum.InternalCompany.getNumber().equals(d.getNumber()))) {
                        dimensionList.add(d);
                    }
                }
            });
        } else if (StringUtils.equals("member", formType)) {
            // The member form starts from the permission-controlled dimensions. With a business
            // model it keeps only those the business model uses, unless that list is empty.
            List<Long> ids = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getId).collect(Collectors.toList());
            if (bizModel != null) {
                List<kd.epm.eb.common.model.Dimension> dimensions = PermQueryReportUtil.getDimensionListByBizModel(bizModel.getLong(ID));
                if (CollectionUtils.isNotEmpty(dimensions)) {
                    ids.retainAll(dimensions.stream().map(kd.epm.eb.common.model.Dimension::getId).collect(Collectors.toList()));
                }
            } else {
                // BG and BGMD models without a business model offer no dimensions, which forces a
                // business model to be chosen first.
                if (ModelUtil.isBGModel(modelId) || ModelServiceHelper.isBGMDModel(modelId)) {
                    ids.clear();
                }
            }
            modelCacheHelper.getDimensionList().forEach(d -> {
                if (ids.contains(d.getId())) {
                    dimensionList.add(d);
                }
            });

        }
        //根据当前菜单下的用户，维度去展现体系允许的维度
        buildItemList(dimensionList, needShowMember);
    }

    /**
     * Writes dimension combo items, labelled by name with the dimension number as value. An empty
     * list clears the items and hides the member field.
     */
    private void buildItemList(List<Dimension> dimensionList, boolean needShowMember) {
        if (CollectionUtils.isEmpty(dimensionList)) {
            ComboEdit control = (ComboEdit) this.getControl(SELECT_DIMENSION);
            control.setComboItems(null);
            this.getView().setVisible(false, SELECT_MEMBER);
            return;
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl(SELECT_DIMENSION);
        List<ComboItem> items = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            items.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
        }
        comboEdit.setComboItems(items);
        this.getView().setVisible(true, SELECT_DIMENSION);
        this.getView().setVisible(needShowMember, SELECT_MEMBER);
        // With a preset dimension only the stale member value is cleared. Otherwise both dimension
        // and member are reset.
        if (needShowMember) {
            clearSelectValue(SELECT_MEMBER);
        } else {
            clearSelectValue(SELECT_DIMENSION, SELECT_MEMBER);
        }
    }

    /**
     * Fills the dimension-group combo. The manage form never shows groups, and without a model the
     * items are cleared and the group-member field hidden.
     */
    private void initSelectDimGroupItem(boolean needShowGroupMember) {
        boolean isManageForm = "manage".equals(getPageCache().get("formType"));
        if (isManageForm) {
            getView().setVisible(false, SELECT_DIM_GROUP, SELECT_GROUP_MEMB);
            return;
        }
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            ComboEdit control = (ComboEdit) this.getControl(SELECT_DIM_GROUP);
            control.setComboItems(null);
            this.getView().setVisible(false, SELECT_GROUP_MEMB);
            return;
        }
        List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
        boolean needBuildDimGroup = true;
        // BG and BGM models take groups per business model. Without one, the items are cleared but
        // the field visibility is left as it was.
        if (ModelUtil.isBGModel(modelId) || AdjustUtil.isBGMModel(modelId)) {
            Long id = getBizModel();
            if (IDUtils.isNotNull(id)) {
                permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId, id);
            } else {
                needBuildDimGroup = false;
            }
        }
        buildGroupItemList(permControlDimGroup, needBuildDimGroup, needShowGroupMember);
    }

    /**
     * Sets or clears group items and the group-member field's visibility. It then clears the
     * group-member value, and also the group value unless it was preset.
     */
    private void buildGroupItemList(List<PermDimGroup> permControlDimGroup, boolean needBuildDimGroup, boolean needShowGroupMember) {
        if (CollectionUtils.isNotEmpty(permControlDimGroup)) {
            if (needBuildDimGroup) {
                ComboEdit comboEdit = (ComboEdit) this.getControl(SELECT_DIM_GROUP);
                List<ComboItem> items = new ArrayList<>(permControlDimGroup.size());
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    // The item value is the '#'-joined dimension numbers of the group, for example
                    // "A#B". showMembGroupSelect and closedCallBack split it back in the same
                    // order.
                    String numStr = permDimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining("#"));
                    items.add(new ComboItem(new LocaleString(permDimGroup.getName()), numStr));
                }
                comboEdit.setComboItems(items);
                getView().setVisible(true, SELECT_DIM_GROUP);
            } else {
                ComboEdit control = (ComboEdit) this.getControl(SELECT_DIM_GROUP);
                control.setComboItems(null);
            }
            getView().setVisible(needShowGroupMember, SELECT_GROUP_MEMB);

        } else {
            // With no permission-controlled groups, both the group combo and its member field are
            // hidden.
            getView().setVisible(false, SELECT_GROUP_MEMB, SELECT_DIM_GROUP);
        }
        if (needShowGroupMember) {
            clearSelectValue(SELECT_GROUP_MEMB);
        } else {
            clearSelectValue(SELECT_GROUP_MEMB, SELECT_DIM_GROUP);
        }
    }

    /**
     * Loads the saved filter schemes of this form and shows only those that match the form type
     * and a model the user may pick.
     */
    private void filterFilterScheme() {
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId(this.getView().getEntityId());
        List<FilterScheme> schemeList = filterModel.getSchemeList();
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        schemeList.removeIf(this::doFilterScheme);
        // 设置需要被显示的过滤方案
        reportFilter.setSchemeList(schemeList);
    }

    /**
     * 方案类型和界面不匹配 过滤掉
     */
    private boolean doFilterScheme(FilterScheme next) {
        // Returns true to drop a scheme. The scheme JSON holds "custfilters" as a nested JSON
        // string, so it is parsed twice.
        String schemeJson = next.getScheme();
        Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String cusFilters = (String) filterMap.get("custfilters");
        Map<String, Object> scheme = SerializationUtils.fromJsonString(cusFilters, HashMap.class);
        Object selectbizctrlmodel = scheme.get("selectbizctrlmodel");

        String formType = (String) getPageCache().get("formType");
        boolean isManagePermForm = StringUtils.equals("manage", formType);
        boolean needRemove;
        // Manage-form schemes must not carry a business model, and member-form schemes must carry
        // one. Schemes saved on the other form type are hidden this way.
        if (isManagePermForm) {
            needRemove = selectbizctrlmodel != null;
        } else {
            needRemove = selectbizctrlmodel == null;
        }
        if (needRemove) {
            return true;
        }

        // The saved model must be among the models the user may choose on this form type.
        // getPermModel is evaluated once per scheme.
        Object selectmodel = scheme.get("selectmodel_id");
        Set<Long> permModel = getPermModel(isManagePermForm);
        return !permModel.contains(IDUtils.toLong(selectmodel));
    }

    /**
     * Fixes the query to the current login user: it sets the user field, sets type "1", disables
     * the user field and hides the type and group fields.
     */
    private void setCurrentUserQuery() {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name", new QFilter(ID, "=", UserUtils.getUserId()).toArray());
        final Long[] ids = new Long[1];
        ids[0] = user.getLong(ID);
        // 默认值设置为当前登陆用户且无法修改
        getModel().setValue(SELECT_USER, ids);
        getModel().setValue(SELECT_USER_TYPE, "1");
        getView().setEnable(false, SELECT_USER);
        // 隐藏无用的字段，仅保留用户即可
        clearSelectValue(SELECT_USER_GROUP);
        getView().setVisible(false, SELECT_USER_GROUP, SELECT_USER_TYPE);
        getView().setVisible(true, SELECT_USER);
    }

    /**
     * Registers the picker filters for model, business model, user and user group. It also
     * registers the clicks on the two member text fields and a search listener on the filter
     * panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit model = this.getView().getControl(SELECT_MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit bizModel = this.getView().getControl(SELECT_BIZCTRL_MODEL);
        bizModel.addBeforeF7SelectListener(this);
        BasedataEdit user = this.getView().getControl(SELECT_USER);
        BasedataEdit userGroup = this.getView().getControl(SELECT_USER_GROUP);
        user.addBeforeF7SelectListener(this);
        userGroup.addBeforeF7SelectListener(this);
        addClickListeners(SELECT_MEMBER, SELECT_GROUP_MEMB);
        addItemClickListeners("toolbarap");
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.addSearchListener(this);
    }

    /**
     * Blocks the query when a required field is empty or when neither a dimension nor a dimension
     * group is chosen. Missing fields are gathered into params, but only the generic tip is shown.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObjectCollection user = filterInfo.getDynamicObjectCollection(SELECT_USER);
        DynamicObject model = filterInfo.getDynamicObject(SELECT_MODEL);
        DynamicObject bizModel = filterInfo.getDynamicObject(SELECT_BIZCTRL_MODEL);
        String permItem = filterInfo.getString(SELECT_PERM_ITEM);
        String userType = filterInfo.getString(SELECT_USER_TYPE);
        DynamicObjectCollection userGroup = filterInfo.getDynamicObjectCollection(SELECT_USER_GROUP);
        String dimension = filterInfo.getString(SELECT_DIMENSION);
        String groupDimension = filterInfo.getString(SELECT_DIM_GROUP);
        String formType = (String) getPageCache().get("formType");
        StringBuilder params = new StringBuilder();
        if (StringUtils.isEmpty(userType)) {
            String msg = ResManager.loadKDString("用户类型", "UserPermQueryFormPlugin_11", "epm-eb-formplugin", new Object[0]);
            params.append(msg).append("、");
        }
        // Only the field matching the chosen type must be filled: users for "1", groups for "2".
        if (StringUtils.equals("1", userType) && CollectionUtils.isEmpty(user)) {
            params.append(getType(SELECT_USER)).append("、");
        }
        if (StringUtils.equals("2", userType) && CollectionUtils.isEmpty(userGroup)) {
            params.append(getType(SELECT_USER_GROUP)).append("、");
        }
        if (model == null) {
            String msg = ResManager.loadKDString("体系", "UserPermQueryFormPlugin_4", "epm-eb-formplugin", new Object[0]);
            params.append(msg).append("、");
        }
        //管理权限没有业务模型选择项
        if (bizModel == null && ModelServiceHelper.isBGMDModel(getModelId()) && !StringUtils.equals("manage", formType)) {
            String msg = ResManager.loadKDString("业务模型", "UserPermQueryFormPlugin_5", "epm-eb-formplugin", new Object[0]);
            params.append(msg).append("、");
        }
        //管理权限的权限项是不显示的
        if (StringUtils.isEmpty(permItem) && !StringUtils.equals("manage", formType)) {
            String msg = ResManager.loadKDString("权限项", "UserPermQueryFormPlugin_6", "epm-eb-formplugin", new Object[0]);
            params.append(msg).append("、");
        }
        if (StringUtils.isNotEmpty(String.valueOf(params))) {
            this.getView().showTipNotification(ResManager.loadKDString("请检查必填项是否为空。", "UserPermQueryFormPlugin_12", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        // Members alone are not enough; a dimension or a group must be selected. The manage form's
        // message names only dimensions because groups are hidden there.
        if (StringUtils.isAllEmpty(dimension, groupDimension)) {
            if ("manage".equals(formType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一个维度，再查询。",
                        "UserPermQueryFormPlugin_16", "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一个维度或维度组合，再查询。",
                        "UserPermQueryFormPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    /**
     * Passes through to the base report plugin.
     */
    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    /**
     * Routes every registered basedata field to setFilter by its property name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        setFilter(beforeF7SelectEvent, name);
    }

    /**
     * Adds the field's list filter before its picker opens, starting from filters already on the
     * control. The list-filter parameter is replaced for every field, including those with no
     * extra filter.
     */
    private void setFilter(BeforeF7SelectEvent beforeF7SelectEvent, String name) {
        String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        BasedataEdit control = (BasedataEdit) this.getControl(name);
        ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = control.getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(10);
        }
        String formType = (String) getPageCache().get("formType");
        DynamicObject model = (DynamicObject) this.getModel().getValue(SELECT_MODEL);
        switch (name) {
            // Model picker: only ids from getPermModel. The manage form allows only models the
            // user manages.
            case SELECT_MODEL:
                // F7选择时，选择模型-可以选择且仅能选择用户当前相关权限
                boolean onlyManage = StringUtils.equals("manage", formType);
                final Set<Long> modelIds = getPermModel(onlyManage);
                final QFilter idFilter = new QFilter(ID, "in", modelIds);
                qFilterList.add(idFilter);
                // 避免重复默认加体系为启用的过滤条件
                beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("noNeedDefaultQFilter", "true");
                break;
            case SELECT_BIZCTRL_MODEL:
                // Business-model picker: it is cancelled until a model is chosen. The tip is
                // suppressed when the lookup comes from typing a number into the field rather than
                // opening the list.
                if (model == null) {
                    if (!StringUtils.equals("setItemByNumber", sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择体系，再选择业务模型。", "UserPermQueryFormPlugin_1", "epm-eb-formplugin", new Object[0]));
                    }
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    QFilter qFilter = new QFilter(MODEL, "=", model.getLong(ID));
                    qFilterList.add(qFilter);
                }
                break;
            case SELECT_USER:
            case SELECT_USER_GROUP:
                // User and group pickers are cancelled on the member form when no model is chosen.
                beforeF7SelectEvent.setCancel(checkModel(name, formType));
                break;
        }
        formShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Models the current user may pick: those from ModelUtil.getModelIds. Outside the manage form
     * the ids from getModelIdsOnGivePerm for the current user are added too.
     */
    private Set<Long> getPermModel(boolean onlyManage) {
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        //有读取或者授权权限的体系
        if (!onlyManage) { //需要加上拥有读权限的模型，但是权限管理里面只能选择自己拥有管理权限的模型
            modelIds.addAll(MembPermRecordUtil.getModelIdsOnGivePerm(this.getCurrentUserId()));
        }
        return modelIds;
    }

    /**
     * 判断只有选择体系时才选择用户和用户组
     *
     * @param key      id
     * @param formType formType
     * @return 布尔
     */
    private boolean checkModel(String key, String formType) {
        // Only the member form requires a model before user selection. getModelId returns 0L,
        // never null, so the comparison does not fail on an empty field.
        if ("member".equals(formType)) {
            Long id = getModelId();
            if (id == 0L) {
                if (SELECT_USER.equals(key)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系，再选择用户。", "UserPermQueryFormPlugin_13", "epm-eb-formplugin", new Object[0]));
                } else if (SELECT_USER_GROUP.equals(key)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择体系再选择用户组。", "UserPermQueryFormPlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches field changes. Model and business-model changes rebuild the combos, while
     * member-field changes only maintain the page cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case SELECT_MODEL:
                modelChange();
                break;
            case SELECT_BIZCTRL_MODEL:
                bizModelChange();
                break;
            case SELECT_DIMENSION:
                dimensionChange();
                break;
            case SELECT_USER_TYPE:
                userTypeChange();
                break;
            case SELECT_DIM_GROUP:
                selectDimGroupChange();
                break;
            case SELECT_MEMBER:
            case SELECT_GROUP_MEMB:
                dealMemberChange(name);
        }
    }

    /**
     * Emptying a member field drops its encoded selection from the page cache under the same key.
     */
    private void dealMemberChange(String name) {
        Object value = this.getModel().getValue(name);
        if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
            getPageCache().remove(name);
        }
        // Any change to the single-dimension member field also drops the preselect ids and view
        // id. memberCallBack writes both keys back after it sets the field.
        if (SELECT_MEMBER.equals(name)) {
            getPageCache().remove(CACHE_MEMBER);
            getPageCache().remove("cacheViewId");
        }
    }

    /**
     * Resets the group members, then rewrites the multi-select value without empty pieces, for
     * example ",A#B," becomes "A#B". Members can be picked only when exactly one group is chosen.
     */
    private void selectDimGroupChange() {
        clearSelectValue(SELECT_GROUP_MEMB);
        List<String> selectDimGroup = getSelectItemList(SELECT_DIM_GROUP);
        if (CollectionUtils.isNotEmpty(selectDimGroup)) {
            this.getModel().setValue(SELECT_DIM_GROUP, String.join(",", selectDimGroup));
        }
        this.getView().setVisible(CollectionUtils.isNotEmpty(selectDimGroup) && selectDimGroup.size() == 1, SELECT_GROUP_MEMB);
    }

    /**
     * Shows the user field for type "1" and the group field for type "2". An empty type only shows
     * a tip and leaves visibility as it was.
     */
    private void userTypeChange() {
        String value = (String) this.getModel().getValue(SELECT_USER_TYPE);
        if (StringUtils.isEmpty(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户类型。", "UserPermQueryFormPlugin_9", "epm-eb-formplugin", new Object[0]));
        } else if (StringUtils.equals("1", value)) {
            this.getView().setVisible(true, SELECT_USER);
            this.getView().setVisible(false, SELECT_USER_GROUP);
        } else if (StringUtils.equals("2", value)) {
            this.getView().setVisible(false, SELECT_USER);
            this.getView().setVisible(true, SELECT_USER_GROUP);
        }
    }

    /**
     * A new business model changes which dimensions and groups apply, so both are cleared and
     * rebuilt without presets.
     */
    private void bizModelChange() {
        clearSelectValue(SELECT_DIMENSION, SELECT_DIM_GROUP);
        initSelectDimensionItem(false);
        initSelectDimGroupItem(false);
    }

    /**
     * Reacts to a new model. It narrows the business-model picker to the model and, on the member
     * form, decides whether another user may be queried. Dependent fields are then cleared and the
     * combos rebuilt.
     */
    private void modelChange() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(SELECT_MODEL);
        String formType = (String) getPageCache().get("formType");
        if (dynamicObject != null) {
            boolean isBGMDModel = ModelServiceHelper.isBGMDModel(getModelId());
            BasedataEdit bizModel = (BasedataEdit) getControl(SELECT_BIZCTRL_MODEL);
            PermQueryReportUtil.setBizModelFilter(bizModel, dynamicObject.getLong(ID));
            // The business-model field is shown only for BGMD models on the member form.
            boolean showBizModel = isBGMDModel && StringUtils.equals("member", formType);
            this.getView().setVisible(showBizModel, SELECT_BIZCTRL_MODEL);

            if ("member".equals(formType)) {
                //当选择的体系是当前用户的可选管理体系的时候进行设置，否则默认当前用户查看其对应体系时的权限
                Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
                // For a model the user cannot manage, the query falls back to the current user.
                // Otherwise the user field and type are unlocked again.
                if (!modelIds.contains(dynamicObject.getLong(ID))) {
                    setCurrentUserQuery();
                } else {
                    getView().setEnable(true, SELECT_USER);
                    getView().setVisible(true, SELECT_USER_TYPE);
                }
            }
            boolean newEbModel = NewEbAppUtil.isNewEbModel(getModelId());
            this.getView().getPageCache().put("newEbForm", String.valueOf(newEbModel));
        }
        // Runs even when the model was cleared, so no business model, dimension or group from the
        // old model remains.
        clearSelectValue(SELECT_BIZCTRL_MODEL, SELECT_DIMENSION, SELECT_DIM_GROUP, SELECT_GROUP_MEMB);
        if ("member".equals(formType)) {
            setDefaultBizModel(getModelId());
        }
        initSelectDimensionItem(false);
        initSelectDimGroupItem(false);
    }

    /**
     * 清空值
     *
     * @param strings 清空的值
     */
    private void clearSelectValue(String... strings) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        for (String string : strings) {
            if (properties.containsKey(string)) {
                this.getModel().setValue(string, null);
            }
        }
    }

    /**
     * 选择体系后设置默认的业务模型
     *
     * @param modelId 体系ID
     */
    private void setDefaultBizModel(long modelId) {
        //预算模型体系默认指定一个业务模型
        boolean isBGModel = ModelUtil.isBGModel(modelId);
        if (isBGModel) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id,number,name", new QFilter[]{new QFilter(MODEL, "=", modelId)});
            this.getModel().setValue(SELECT_BIZCTRL_MODEL, dynamicObject);
        }
    }

    /**
     * Clicks on the two member text fields open their pickers: single dimension or dimension
     * group.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (SELECT_MEMBER.equals(key)) {
            memberClick();
        } else if (SELECT_GROUP_MEMB.equals(key)) {
            showMembGroupSelect();
        }
    }

    /**
     * Needs exactly one dimension group. Its '#'-joined value, for example "A#B", becomes the
     * ordered dimension list ["A", "B"] for the multi-dimension picker.
     */
    private void showMembGroupSelect() {
        List<String> selectDimGroup = getSelectItemList(SELECT_DIM_GROUP);
        if (CollectionUtils.isEmpty(selectDimGroup) || selectDimGroup.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择授权维度组合，再选择成员。", "UserPermQueryFormPlugin_17",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        String dimStr = selectDimGroup.get(0);
        String[] split = dimStr.split("#");
        List<String> list = Arrays.asList(split);
        // The business-model id is 0L when none is chosen. The result comes back through
        // closedCallBack under "membGroupSelectBack".
        MemberF7Utils.openMultiDimMemberF7(list, getModelId(), getBizModel(), true, getView(), null,
                new CloseCallBack(this, "membGroupSelectBack"));
    }

    /**
     * Splits a multi-select combo value on ',' and skips empty pieces, so ",A,B," gives ["A",
     * "B"]. A null value gives an empty list.
     */
    private List<String> getSelectItemList(String name) {
        Object selectItemList = this.getModel().getValue(name);
        List<String> selectDimGroup = new ArrayList<>(10);
        if (selectItemList != null) {
            String s = String.valueOf(selectItemList);
            String[] split = s.split(",");
            for (String item : split) {
                if (StringUtils.isNotEmpty(item)) {
                    selectDimGroup.add(item);
                }
            }
        }
        return selectDimGroup;
    }

    /**
     * Opens the member picker for the single chosen dimension. It applies the business-model
     * scope, the last selection and view, and lets custom properties be picked for Entity and
     * custom dimensions.
     */
    private void memberClick() {
        // 成员先只选择单个维度
        Object value = this.getModel().getValue(SELECT_DIMENSION);
        if (value == null) {
            return;
        }
        // Commas are stripped because the combo value carries separators, for example ",Entity,"
        // becomes "Entity". The member field is shown only when one dimension is chosen.
        String number = String.valueOf(value).replace(",", "");
        CloseCallBack closeCallBack = new CloseCallBack(this, MEMBER_CALL_BACK);
        Long modelId = getModelId();
        Long busModelId = getBizModel();
        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, number), ListSelectedRow.class.getName());
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);
            //根据业务模型确定科目成员范围
            if (SysDimensionEnum.Account.getNumber().equals(number)) {
                f7Param.setDatasetIds(DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId));
            }
        }
        // Reopens with the ids picked last time, which memberCallBack stores as JSON under
        // CACHE_MEMBER.
        String selectIds = getPageCache().get(CACHE_MEMBER);
        if (StringUtils.isNotEmpty(selectIds)) {
            f7Param.setSelectIds(SerializationUtils.fromJsonString(selectIds, LinkedHashSet.class));
        }
        // Property values can be chosen for Entity and for any dimension that is not a system
        // dimension.
        if (SysDimensionEnum.Entity.getNumber().equals(number) || SysDimensionEnum.getEnumByNumber(number) == null) {
            f7Param.setShowCustomProperty(true);
        }
        f7Param.setLockRangeSelect(true);
        String formType = (String) getPageCache().get("formType");
        boolean isMember = "member".equals(formType);
        f7Param.setShowAnalyseMember(isMember);
        // Permission checks and tree cutting are off, so the picker lists every member to query
        // against, not just those the current user may see.
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        f7Param.setEnableView(true); //支持多视图
        // The manage form picks members without a business model, so none is loaded, and the
        // dimension's first view is the default.
        if (!isMember) {
            //权限管理指定成员的时候没有业务模型，因此这里不加载默认的业务模型
            f7Param.setLoadDefaultBusModel(false);
            //默认使用维度的第一个视图
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = orCreate.getDimension(number);
            List<Long> viewList = dimension.getViewList();
            if (CollectionUtils.isNotEmpty(viewList)) {
                f7Param.setViewId(viewList.get(0));
            }
        }
        // A view used in the last selection overrides the default view.
        String cacheViewId = getPageCache().get("cacheViewId");
        if (IDUtils.isNotNull(IDUtils.toLong(cacheViewId))) {
            f7Param.setViewId(IDUtils.toLong(cacheViewId));
        }
        NewF7Utils.openF8(this.getView(), f7Param, closeCallBack);
    }

    private Long getCurrentUserId() {
        return UserUtils.getUserId();
    }

    /**
     * Returns 0L rather than null when no business model is chosen.
     */
    private Long getBizModel() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue(SELECT_BIZCTRL_MODEL);
        if (bizModel != null) {
            return bizModel.getLong(ID);
        }
        return 0L;
    }

    /**
     * Returns 0L rather than null when no model is chosen. Many callers pass this straight to
     * caches and IDUtils checks.
     */
    private Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue(SELECT_MODEL);
        if (model != null) {
            return model.getLong(ID);
        }
        return 0L;
    }

    /**
     * Clears members, rewrites the dimension value without empty pieces and shows the member field
     * only when exactly one dimension remains.
     */
    private void dimensionChange() {
        clearSelectValue(SELECT_MEMBER);
        List<String> selectItemList = getSelectItemList(SELECT_DIMENSION);
        if (CollectionUtils.isNotEmpty(selectItemList)) {
            this.getModel().setValue(SELECT_DIMENSION, String.join(",", selectItemList));
        }

        this.getView().setVisible(CollectionUtils.isNotEmpty(selectItemList) && selectItemList.size() == 1, SELECT_MEMBER);
    }

    /**
     * Handles both member pickers by action id and turns each result into display text plus
     * encoded page-cache entries for beforeQuery.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("memberCallBack".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                memberCallBack(returnData);
            }
        } else if ("membGroupSelectBack".equals(actionId)) {
            MultiDimMembResult returnData = (MultiDimMembResult) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Columns of each row follow dimViewInfos, whose order matches the '#'-split group
            // value passed when the picker was opened.
            List<DimViewInfo> dimViewInfos = returnData.getDimViewInfos();
            List<List<MultiDimMemberVal>> memberRows = returnData.getMemberRows();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            MemberPropCache propCache = MemberPropCacheService.getOrCreate(getModelId());
            List<String> membGroupList = new ArrayList<>(memberRows.size());
            List<String> membGroupShow = new ArrayList<>(memberRows.size());
            List<String> selectDimGroup = getSelectItemList(SELECT_DIM_GROUP);
            String dimGroup = selectDimGroup.get(0);
            String[] split = dimGroup.split("#");
            Map<String, Set<Long>> dimMemberSelectMap = new HashMap<>(16);
            for (List<MultiDimMemberVal> memberRow : memberRows) {
                StringBuilder idStr = new StringBuilder();
                StringBuilder showStr = new StringBuilder();
                // Each cell becomes "memberId!typeIndex", and cells are joined by "_". For member
                // 11 then property value 22 that gives "11!m_22!p", where m and p are the Member
                // and Property enum indexes.
                for (int i = 0; i < dimViewInfos.size(); i++) {
                    MultiDimMemberVal multiDimMemberVal = memberRow.get(i);
                    DimViewInfo dimViewInfo = dimViewInfos.get(i);
                    long memberId = multiDimMemberVal.getMemberId();
                    // Per-dimension sets of chosen ids, keyed by dimension number, which feed
                    // "selectGroupMemberIdMap".
                    Set<Long> longs = dimMemberSelectMap.computeIfAbsent(split[i], set -> new HashSet<>(16));
                    // A plain member shows its own name. A property value shows the value's name
                    // and also adds every member carrying it in that view.
                    if (multiDimMemberVal.isMember()) {
                        Member member = modelCacheHelper.getMember(split[i], dimViewInfo.getViewId(), memberId);
                        showStr.append(member.getName()).append(",");
                    } else {
                        CustomPropertyValue propertyValue = propCache.getPropertyValue(split[i], memberId);
                        showStr.append(propertyValue.getName()).append(",");
                        List<Member> membersByPropValues = propCache.getMembersByPropValues(modelCacheHelper.getDimension(split[i]).getId(), dimViewInfo.getViewId(), memberId);
                        longs.addAll(membersByPropValues.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    }
                    // The chosen id itself is kept too, whether member or property value.
                    longs.add(memberId);
                    idStr.append(memberId).append("!")
                            .append(
                                    multiDimMemberVal.isMember()
                                            ? RangeF7PropertyCataEnum.Member.getIndex()
                                            : RangeF7PropertyCataEnum.Property.getIndex())
                            .append("_");

                }
                // Drops the trailing "_" and "," left by the loops. Rows are later joined by ","
                // for the cache and by "；" for the display.
                membGroupList.add(idStr.substring(0, idStr.length() - 1));
                membGroupShow.add(showStr.substring(0, showStr.length() - 1));
            }
            if (CollectionUtils.isNotEmpty(membGroupList)) {
                getPageCache().put(SELECT_GROUP_MEMB, String.join(",", membGroupList));
                getPageCache().put("selectGroupMemberIdMap", SerializationUtils.serializeToBase64(dimMemberSelectMap));
                getModel().setValue(SELECT_GROUP_MEMB, String.join("；", membGroupShow));
            } else {
                clearSelectValue(SELECT_GROUP_MEMB);
                getPageCache().remove(SELECT_GROUP_MEMB);
            }
        }
    }

    /**
     * Encodes a single-dimension selection: "pk!typeIndex" per row, joined by ",". It also builds
     * a map from dimension number to chosen ids, the names joined by "；", and the preselect ids
     * and view for the next picker.
     */
    private void memberCallBack(ListSelectedRowCollection returnData) {
        List<String> numbers = new ArrayList<>(returnData.size());
        List<String> memberShow = new ArrayList<>(returnData.size());
        List<Long> ids = new ArrayList<>(returnData.size());
        Map<String, Set<Long>> dimMemberSelectMap = new HashMap<>(16);
        Object value = getModel().getValue("selectdimension");
        if (value == null) {
            return;
        }
        // Same comma stripping as memberClick, so the map key is the bare dimension number.
        String number = String.valueOf(value).replace(",", "");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Set<Long> memberIds = dimMemberSelectMap.computeIfAbsent(number, v -> new HashSet<>(16));
        Long viewId = 0L;
        for (ListSelectedRow data : returnData) {
            StringBuilder stringBuilder = new StringBuilder();
            Map<String, Object> dataMap = data.getDataMap();
            final Object type = dataMap.get("type");
            final Object viewid = dataMap.get("viewid");
            // The view id is taken from the first row whose "viewid" is a Long. It is used for
            // property expansion and saved as "cacheViewId".
            if (IDUtils.isNull(viewId) && viewid instanceof Long) {
                viewId = (Long) viewid;
            }
            if (RangeF7PropertyCataEnum.Member.getIndex().equals(String.valueOf(type))) {
                stringBuilder.append(data.getPrimaryKeyValue())
                        .append("!")
                        .append(RangeF7PropertyCataEnum.Member.getIndex());
            } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(String.valueOf(type))) {
                stringBuilder.append(data.getPrimaryKeyValue())
                        .append("!")
                        .append(RangeF7PropertyCataEnum.Property.getIndex());
                MemberPropCache orCreate = MemberPropCacheService.getOrCreate(getModelId());
                List<Member> membersByPropValues = orCreate.getMembersByPropValues(modelCacheHelper.getDimension(number).getId(), viewId, IDUtils.toLong(data.getPrimaryKeyValue()));
                memberIds.addAll(membersByPropValues.stream().map(BaseCache::getId).collect(Collectors.toSet()));
            }
            memberShow.add(String.valueOf(dataMap.get("name")));
            numbers.add(stringBuilder.toString());
            // The primary key is cast to Long, which the later preselect JSON and the id map rely
            // on.
            ids.add((Long) data.getPrimaryKeyValue());
            //单选选择属性后，其对应的成员要还原展示组织已选结果
            memberIds.add((Long) data.getPrimaryKeyValue());
        }
        if (CollectionUtils.isNotEmpty(numbers)) {
            this.getModel().setValue(SELECT_MEMBER, String.join("；", memberShow));
            getPageCache().put("selectMemberIdMap", SerializationUtils.serializeToBase64(dimMemberSelectMap));
            getPageCache().put(SELECT_MEMBER, String.join(",", numbers));
        } else {
            getPageCache().remove(SELECT_MEMBER);
            clearSelectValue(SELECT_MEMBER);
        }
        // Written after the field is set, so the change handler that drops these keys does not
        // leave them empty.
        getPageCache().put("cacheViewId", String.valueOf(viewId));
        getPageCache().put(CACHE_MEMBER, SerializationUtils.toJsonString(ids));
    }

    /**
     * Label of the user or user-group field for the required-field check. Any other key yields
     * null.
     */
    private String getType(String key) {
        if (SELECT_USER.equals(key)) {
            return ResManager.loadKDString("用户", "UserPermQueryFormPlugin_3", "epm-eb-formplugin", new Object[0]);
        }
        if (SELECT_USER_GROUP.equals(key)) {
            return ResManager.loadKDString("用户组", "UserPermQueryFormPlugin_8", "epm-eb-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * After a saved filter scheme is loaded, shows the user or group field to match the scheme's
     * user type.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String userType = scheme.getString(SELECT_USER_TYPE);
        setUserAndGroupVisible(userType);
    }

    /**
     * Type "1" shows users and "2" shows groups. Any other value leaves the current visibility
     * untouched.
     */
    private void setUserAndGroupVisible(String userType) {
        if (StringUtils.equals("1", userType)) {
            this.getView().setVisible(true, SELECT_USER);
            this.getView().setVisible(false, SELECT_USER_GROUP);
        } else if (StringUtils.equals("2", userType)) {
            this.getView().setVisible(false, SELECT_USER);
            this.getView().setVisible(true, SELECT_USER_GROUP);
        }
    }

    /**
     * Keeps the filter panel expanded after a search instead of letting it collapse.
     */
    @Override
    public void search(SearchEvent searchEvent) {
        ReportFilter reportFilter = (ReportFilter) this.getControl("reportfilterap");
        reportFilter.setCollapse(false);
    }
}
