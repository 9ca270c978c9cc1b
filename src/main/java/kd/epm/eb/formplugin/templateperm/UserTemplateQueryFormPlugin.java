/*
 * Drives the filter panel of a report that looks up users or user groups and budget or apply
 * templates within a chosen model, optionally narrowed by entity members. registerListener
 * attaches the F7 listeners and the entity click handler. beforeF7Select narrows each picker to
 * the selected model, and propertyChanged clears dependent fields and switches which user and
 * template fields are shown. click opens an entity member picker. Its "select_entity" callback
 * writes display names to "selectentity", a JSON id map to "selectedentity" and the view id to
 * "entity_view". verifyQuery later reads the JSON map, and the page cache key "lastUserType"
 * carries the previous user type between propertyChanged and verifyQuery.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.executeanalyse.ReportFormPlugin;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateUserPermHelper;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Works both as the report form plugin and as the before-F7 listener that registerBeforeF7
 * attaches to its own base data fields.
 */
public class UserTemplateQueryFormPlugin extends ReportFormPlugin implements BeforeF7SelectListener {


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Adds no query changes of its own and only delegates to the parent report plugin.
        super.beforeQuery(queryParam);
    }

    /**
     * Routes each F7 open by field name. Model and template pickers get their filters from helper
     * methods. User and user-group pickers first check that a user type is chosen, then have ids
     * removed that TemplateUserPermHelper returns for the matching user type code and current
     * model id, which is 0 when no model is set.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        switch (name) {
            case "selectmodel": {
                setModelFilter(event);
                break;
            }
            case "selectbudgettpt":
            case "selectapplytpt": {
                setTemplateFilter(event, name);
                break;
            }
            case "selectuser":
            case "selectusergroup":{
                validUserType(event);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                listFilterParameter.getQFilters().add(new QFilter("id","not in", TemplateUserPermHelper.getAdminUserOrGroups(getUserType(name),getModelId())));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Maps a picker field name to a user type code. Only "selectusergroup" yields the group code;
     * every other name, including "selectuser", yields the user code.
     */
    private String getUserType(String name) {
        String userType = UserTypeEnum.USER.getCode();
        if ("selectusergroup".equals(name)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }
        return userType;
    }

    /**
     * Cancels the F7 open and shows a tip when "selectusertype" is empty, so no user list appears
     * before the type is known.
     */
    private void validUserType(BeforeF7SelectEvent event) {
        String selectusertype = (String) this.getModel().getValue("selectusertype");
        if (StringUtils.isEmpty(selectusertype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户类型。",
                    "UserTemplateQueryFormPlugin_1", "epm-eb-formplugin"));
            event.setCancel(true);
        }
    }

    /**
     * Depends on getModelId returning 0 rather than null when no model is selected.
     */
    private boolean validModel() {
        Long modelId = this.getModelId();
        if (modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "UserTemplateQueryFormPlugin_2", "epm-eb-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the model check before the template type check, so the && short-circuit shows at most
     * one tip per attempt. If either check fails, the picker is cancelled.
     */
    private void setTemplateFilter(BeforeF7SelectEvent event, String key) {
        if (validModel() && validTemplateType()) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // Starts from the filters already set on the field's control, or from a new list when
            // it has none, then adds the model restriction so only templates of the current model
            // are listed.
            List<QFilter> qFilterList = ((BasedataEdit) getControl(key)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setShowUsed(false);
            showParameter.setShowApproved(false);
            // Only the apply template picker gets its own caption. The budget template picker
            // instead receives the model id as the custom parameter "analysis.modelId".
            if ("selectapplytpt".equals(key)) {
                showParameter.setCaption(ResManager.loadKDString("申报模板列表", "UserTemplateQueryFormPlugin_3",
                        "epm-eb-formplugin"));
            } else {
                showParameter.setCustomParam("analysis.modelId", this.getModelId());
            }
            event.setFormShowParameter(showParameter);
        } else {
            event.setCancel(true);
        }
    }

    private boolean validTemplateType() {
        String selecttemplatetype = (String) this.getModel().getValue("selecttemplatetype");
        if (StringUtils.isEmpty(selecttemplatetype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板类型。",
                    "UserTemplateQueryFormPlugin_4", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Combines four constraints for the model picker: the filters from ModelUtil for this view,
     * report type BGMD or BG, status "C" with enable not "0", and ids within
     * ModelUtil.getModelIds(view, true). It also preselects the current model row, which is 0 when
     * none is chosen.
     */
    private void setModelFilter(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) this.getControl("selectmodel")).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList(16);
        }
        qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
        QFilter qFilter = new QFilter("reporttype", "in",
                new String[]{ApplicationTypeEnum.BGMD.getIndex(),
                        ApplicationTypeEnum.BG.getIndex()});
        qFilter.and("status", "=", "C").and("enable", "!=", "0");
        qFilterList.add(qFilter);
        Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
        QFilter qIds = new QFilter("id", "in", modelIds);
        qFilterList.add(qIds);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setSelectedRow(this.getModelId());
        event.setFormShowParameter(showParameter);
    }

    /**
     * Blocks the query when no model is chosen. Otherwise, for user type "bos_user" it needs at
     * least one user, template or entity selection, and for "bos_usergroup" it needs at least one
     * group, template or entity selection. Any other user type passes once a model exists.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        String userType = filterInfo.getString("selectusertype");
        DynamicObject model = (DynamicObject) filterInfo.getDynamicObject("selectmodel");
        DynamicObjectCollection user = filterInfo.getDynamicObjectCollection("selectuser");
        DynamicObjectCollection userGroup = filterInfo.getDynamicObjectCollection("selectusergroup");
        DynamicObjectCollection budgetTemplate = filterInfo.getDynamicObjectCollection("selectbudgettpt");
        DynamicObjectCollection applyTemplate = filterInfo.getDynamicObjectCollection("selectapplytpt");
        String selectedEntityJson = filterInfo.getString("selectedentity");
        // An empty "selectedentity" leaves this map empty, so size() == 0 then means that no
        // entities were picked.
        Map<String, List<Long>> selectedEntityIds = new HashMap<>(16);
        if (StringUtils.isNotEmpty(selectedEntityJson)) {
            selectedEntityIds.putAll((Map) SerializationUtils.fromJsonString(selectedEntityJson, HashMap.class));
        }
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "UserTemplateQueryFormPlugin_2", "epm-eb-formplugin"));
            return false;
        }
        if (StringUtils.isEmpty(userType)) {
            // When the filter carries no user type, falls back to the value propertyChanged cached
            // just before the last change of "selectusertype".
            userType = (String) getPageCache().get("lastUserType");
        }
        if ("bos_user".equals(userType)) {
            if (CollectionUtils.isEmpty(user) && CollectionUtils.isEmpty(budgetTemplate)
                    && CollectionUtils.isEmpty(applyTemplate) && selectedEntityIds.size() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择用户、模板或组织进行查询。",
                                "UserTemplateQueryFormPlugin_5", "epm-eb-formplugin"));
                return false;
            }
        } else if ("bos_usergroup".equals(userType)) {
            if (CollectionUtils.isEmpty(userGroup) && CollectionUtils.isEmpty(budgetTemplate)
                     && CollectionUtils.isEmpty(applyTemplate)&& selectedEntityIds.size() == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择用户组、模板或组织进行查询。",
                        "UserTemplateQueryFormPlugin_6", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the default layout, showing users and budget templates and hiding groups, apply
     * templates, "configurereport" and "reportlistap". The model comes from the "model" custom
     * parameter when it is nonzero. Otherwise it comes from UserSelectUtil, and that value is
     * applied only when it is non-null and nonzero. With no custom params at all, no model is
     * preset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, new String[]{"configurereport"});
        this.getView().setVisible(false, new String[]{"selectusergroup", "selectapplytpt"});
        this.getView().setVisible(true, new String[]{"selectuser", "selectbudgettpt"});
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            Object model = customParams.get("model");
            if (model == null || Long.parseLong(String.valueOf(model)) == 0L) {
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "selectmodel", false);
                if (modelId != null && modelId != 0L) {
                    this.getModel().setValue("selectmodel", modelId);
                }
            } else {
                this.getModel().setValue("selectmodel", model);
            }
        }
        this.getView().setVisible(false, new String[]{"reportlistap"});
    }

    /**
     * Reads only the first entry of the change set for the old and new values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if ("selectusertype".equals(name)) {
            // Both user fields are cleared so selections of the previous type cannot stay hidden
            // in the filter when the fields swap visibility.
            this.getModel().setValue("selectuser", null);
            this.getModel().setValue("selectusergroup", null);
            String oldValue = (String) changeData.getOldValue();
            // Keeps the value from before this change in the page cache for verifyQuery to fall
            // back on.
            getPageCache().put("lastUserType", oldValue);
            String selectusertype = (String) this.getModel().getValue("selectusertype");
            if ("bos_user".equals(selectusertype)) {
                this.getView().setVisible(true, new String[]{"selectuser"});
                this.getView().setVisible(false, new String[]{"selectusergroup"});
            } else if ("bos_usergroup".equals(selectusertype)) {
                this.getView().setVisible(false, new String[]{"selectuser"});
                this.getView().setVisible(true, new String[]{"selectusergroup"});
            }
        } else if ("selectmodel".equals(name)) {
            // Templates are filtered by model in setTemplateFilter, so picks made under the old
            // model are dropped.
            this.getModel().setValue("selectapplytpt", (Object) null);
            this.getModel().setValue("selectbudgettpt", (Object) null);
            Long modelId = this.getModelId();
            if (modelId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("体系不能为空",
                        "UserTemplateQueryFormPlugin_7", "epm-eb-formplugin"));
            }
        } else if ("selecttemplatetype".equals(name)) {
            // Clears both template fields so that a hidden field keeps no selection from the other
            // template type. "0" shows the budget template field and "1" shows the apply template
            // field.
            this.getModel().setValue("selectbudgettpt", (Object) null);
            this.getModel().setValue("selectapplytpt", (Object) null);
            String selecttemplatetype = (String) this.getModel().getValue("selecttemplatetype");
            if ("0".equals(selecttemplatetype)) {
                this.getView().setVisible(true, new String[]{"selectbudgettpt"});
                this.getView().setVisible(false, new String[]{"selectapplytpt"});
            } else if ("1".equals(selecttemplatetype)) {
                this.getView().setVisible(false, new String[]{"selectbudgettpt"});
                this.getView().setVisible(true, new String[]{"selectapplytpt"});
            }
        } else if ("selectentity".equals(name)) {
            // When the entity display text is emptied, the stored id map is cleared too, so
            // verifyQuery and the picker preselection do not use stale ids.
            Object newValue = changeData.getNewValue();
            if (newValue == null || StringUtils.isEmpty(newValue.toString())) {
                this.getModel().setValue("selectedentity", (Object) null);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Lists the five fields that receive this plugin's beforeF7Select, plus the entity text
        // field, whose clicks reach click.
        this.registerBeforeF7(new String[]{"selectmodel", "selectbudgettpt", "selectapplytpt", "selectuser", "selectusergroup"});
        this.addClickListeners(new String[]{"selectentity"});
    }

    /**
     * Skips any listed name whose control is not in the view, because getControl returns null for
     * it.
     */
    private void registerBeforeF7(String... names) {
        for (String name : names) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(name);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Returns 0 instead of null when no model is selected, and callers compare against 0L.
     */
    @Override
    public Long getModelId() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("selectmodel");
        return model != null ? model.getLong("id") : 0L;
    }

    /**
     * After a saved scheme's values are loaded, restores field visibility from the scheme's user
     * type and template type instead of keeping the defaults from afterCreateNewData.
     */
    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        String userType = scheme.getString("selectusertype");
        String templateType = scheme.getString("selecttemplatetype");
        this.setVisible(userType, templateType);
    }

    /**
     * Uses the same value mapping as propertyChanged. A user type or template type matching none
     * of the cases leaves that pair of fields as they are.
     */
    private void setVisible(String userType, String templateType) {
        if ("bos_user".equals(userType)) {
            this.getView().setVisible(true, new String[]{"selectuser"});
            this.getView().setVisible(false, new String[]{"selectusergroup"});
        } else if ("bos_usergroup".equals(userType)) {
            this.getView().setVisible(false, new String[]{"selectuser"});
            this.getView().setVisible(true, new String[]{"selectusergroup"});
        }
        if ("0".equals(templateType)) {
            this.getView().setVisible(true, new String[]{"selectbudgettpt"});
            this.getView().setVisible(false, new String[]{"selectapplytpt"});
        } else if ("1".equals(templateType)) {
            this.getView().setVisible(false, new String[]{"selectbudgettpt"});
            this.getView().setVisible(true, new String[]{"selectapplytpt"});
        }

    }

    @Override
    public void click(EventObject evt) {
        // Reacts only to clicks on "selectentity". Without a model, it shows the same tip as
        // validModel and opens nothing.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (!"selectentity".equals(key)) {
            return;
        }
        Long modelId = getModelId();
        if (modelId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "UserTemplateQueryFormPlugin_2", "epm-eb-formplugin"));
            return;
        } else {
            // Builds a multi-select picker over the model's entity dimension, with permission
            // checks, custom property navigation and columns, locked range selection, full row
            // data returned, and views enabled on the view chosen by getEntityF7ShowViewId.
            MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()),
                    DynamicObject.class.getName());
            // 校验权限
            f8Param.setVerifyPermission(true);
            // 开启自定义属性导航树
            f8Param.setShowCustomProperty(true);
            // 开启自定义属性列
            f8Param.setShowCustomPropertyColumn(true);
            // 范围选择
            f8Param.setLockRangeSelect(true);
            f8Param.setReturnAllData(true);
            // 开启视图
            f8Param.setEnableView(true);
            // 是否 加载默认业务模型
            f8Param.setLoadDefaultBusModel(false);
            // 自定义视图
            f8Param.setViewId(this.getEntityF7ShowViewId());
            // 设置默认值
            Object selectedEntity = this.getModel().getValue("selectedentity");
            // Preselects earlier picks by merging every id list of the stored map, property and
            // member alike, into one set. For example, lists [11] and [21, 22] give {11, 21, 22}.
            if (selectedEntity != null && StringUtils.isNotEmpty(selectedEntity.toString())) {
                Map<String, List<Long>> selectEntityIds = (Map<String, List<Long>>) SerializationUtils.fromJsonString(selectedEntity.toString(), HashMap.class);
                Set<Long> selectedEntityIds = new HashSet<>(16);
                selectEntityIds.values().forEach(selectedEntityIds::addAll);
                f8Param.setSelectIds(selectedEntityIds);
            }
            // The action id "select_entity" is what closedCallBack matches to handle the returned
            // rows.
            NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "select_entity"));
        }
    }

    /**
     * Prefers the view stored in "entity_view" when it belongs to the entity dimension. Otherwise
     * it takes the first view, or 0 when the dimension has no views. For example, with views [5,
     * 7], a stored 7 gives 7 and a stored 9 gives 5.
     */
    private Long getEntityF7ShowViewId() {
        List<Long> entityViewIds = getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getViewList();
        if (entityViewIds.size() > 0) {
            Long selectedViewId = IDUtils.toLong(this.getModel().getValue("entity_view"));
            if (entityViewIds.contains(selectedViewId)) {
                return selectedViewId;
            }
            return entityViewIds.get(0);
        }
        return 0L;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A cancelled or empty selection returns before any field is touched, so earlier entity
        // values stay.
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (backData == null) {
            return;
        }
        if ("select_entity".equals(actionKey)) {
            DynamicObjectCollection selectedRows = (DynamicObjectCollection) backData;
            if (CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            Map<String, List<Long>> selectIdMap = new HashMap<>(16);
            List<Long> propertyIds = new ArrayList<>(16);
            List<Long> memberIds = new ArrayList<>(16);
            // Splits rows by their "type" column. Rows of the Property index count as property
            // ids, and all others count as member ids. A key is put into the map only when its
            // list is non-empty.
            selectedRows.forEach(row -> {
                long mid = row.getLong("mid");
                String type = row.getString("type");
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                    propertyIds.add(mid);
                } else {
                    memberIds.add(mid);
                }
            });
            if (propertyIds.size() != 0) {
                selectIdMap.put(RangeF7PropertyCataEnum.Property.getIndex(), propertyIds);
            }
            if (memberIds.size() != 0) {
                selectIdMap.put(RangeF7PropertyCataEnum.Member.getIndex(), memberIds);
            }
            // The view id comes from the first returned row only, and the member name lookup below
            // uses it for every member.
            Long viewId = selectedRows.get(0).getLong("viewid");
            Long modelId = getModelId();

            // Resolves display names by id. Member names come from the model cache for that view,
            // and property value names come from the member property cache of the model.
            Map<Long, String> nameMap = new HashMap<>(16);
            if (memberIds.size() != 0) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                memberIds.forEach(e -> {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, e);
                    nameMap.put(member.getId(), member.getName());
                });
            }
            if (propertyIds.size() != 0) {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
                propertyIds.forEach(e -> {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), e);
                    nameMap.put(propertyValue.getId(), propertyValue.getName());
                });
            }

            // Keeps the picker's row order and joins names with a full-width "；". For example,
            // rows named A and B show as "A；B".
            List<String> selectEntityShowArray = new ArrayList<>(16);
            selectedRows.forEach(row -> {
                long mid = row.getLong("mid");
                selectEntityShowArray.add(nameMap.get(mid));
            });
            this.getModel().setValue("selectentity", String.join("；", selectEntityShowArray));
            // The JSON map feeds verifyQuery and the next picker preselection. The view id is
            // stored as text and read back through IDUtils.toLong in getEntityF7ShowViewId.
            this.getModel().setValue("selectedentity", SerializationUtils.toJsonString(selectIdMap));
            this.getModel().setValue("entity_view", String.valueOf(viewId));
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
