/*
 * Drives the edit form for a budget task package. When a package is created, it fills the header
 * from the caller's custom parameters: model, business model, the task package JSON and a copy
 * flag. On save it checks the header and the variable entry grid, then hands the saved data back
 * to the parent view and closes. Year, data type and version open as single-select member F7s. In
 * the variable grid each row picks a dimension, a variable and a member, and the member is stored
 * both as a name and as a JSON map of id, name and number. The variable grid, its tab and its
 * listeners only take effect when TemplateVarCommonUtil.checkIsVar("isNeedVar", "") is true. The
 * page cache carries the model id, the business model id and a "state" flag that marks copy mode
 * from afterCreateNewData to afterDoOperation.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 任务包管理
 *
 */
public class BgTaskPackagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EBPermission {


    public static final String BTN_SUBMIT = "btn_submt";
    public static final String BTN_CLOSE = "btn_close";
    /**
     * Used both as the click key for member picking and as the entry column that holds the chosen
     * member's display name; the JSON form of that member sits in the variablejson column.
     */
    public static final String VARIABLE = "variable";
    //预算期间
    public static final String BD_YEAR = "year";
    //数据类型
    public static final String BD_DATATYPE = "datatype";
    //分类
    public static final String BD_CATALOG = "catalog";
    //版本
    public static final String BD_VERSION = "version";
    //组织架构
    public static final String ORG_VIEW = "orgview";
    //组名称
    public static final String BD_GROUP_NAME = "groupname";
    //组
    public static final String BD_GROUP = "group";
    //业务模型
    public static final String BD_BIZMODEL = "bizmodel";
    //维度
    public static final String BD_DIMENSION = "dimension";
    //变量号码
    public static final String BD_VARIABLE = "variablenumber";
    //需要选取的维度成员
    private static final String[] controls1 = new String[]{BD_YEAR, BD_DATATYPE, BD_VERSION};
    /**
     * controls2 adds the entry's dimension and variable columns to controls1; registerListener
     * uses it only when variables are enabled.
     */
    private static final String[] controls2 = new String[]{BD_YEAR, BD_DATATYPE, BD_VERSION, BD_DIMENSION, BD_VARIABLE};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every control in the chosen array gets this plugin as its F7 listener, so beforeF7Select
        // receives each of these keys; keys without a case there fall through to default and open
        // unchanged.
        String[] controls = controls1;
        if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            controls = controls2;
        }
        for (String control : controls) {
            BasedataEdit edit = (BasedataEdit) this.getControl(control);
            edit.addBeforeF7SelectListener(this);
        }
        if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            // Registers the member-pick control so click() receives it; without variables it gets
            // no listener.
            addClickListeners(VARIABLE);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 页面缓存中没有模型ID时，存入当前模型ID
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // A model id already in the cache is kept rather than replaced by the value of the model
        // field.
        if (model != null) {
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            if (StringUtils.isEmpty(modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
            }
        }

        // Hides the variable tab when variables are disabled; afterCreateNewData ends with the
        // same call.
        setVariableVisible();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Object obj = e.getSource();
        if (obj instanceof BasedataEdit) {
            String f7key = ((BasedataEdit) obj).getKey();
            // Year, data type and version open a member F7 through yvdSelect, and the group picker
            // gets a model filter; other keys, such as dimension and variablenumber, keep the
            // default F7.
            switch (f7key) {
                case BD_YEAR:
                case BD_DATATYPE:
                case BD_VERSION:
                    this.yvdSelect(e);
                    break;
                case BD_GROUP:
                    // The group list is limited to groups of the caller's model; without a MODEL
                    // parameter the list opens unfiltered.
                    JSONObject model = (JSONObject) PluginUtils.getCustomParams(getView(), "MODEL");
                    if (model != null) {
                        ListShowParameter f7 = (ListShowParameter) e.getFormShowParameter();
                        List<QFilter> filters = ((BasedataEdit) this.getControl(BD_GROUP)).getQFilters();
                        // getQFilters may return null, so a fresh list is made before the model
                        // filter is appended.
                        if (filters == null) {
                            filters = new ArrayList<>(16);
                        }
                        filters.add(new QFilter("model.id", "=", model.getLong("id")));
                        ListFilterParameter listFilterParameter = new ListFilterParameter(filters, null);
                        f7.setListFilterParameter(listFilterParameter);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public boolean isCheckModel() {
        return true;
    }

    @Override
    public Long getModelId() {
        // Falls back to 0 when the caller passed no MODEL parameter, so later lookups run against
        // model id 0 rather than on null.
        JSONObject model = (JSONObject) PluginUtils.getCustomParams(getView(), "MODEL");
        if (model != null) {
            return model.getLong("id");
        }
        return 0L;
    }

    @Override
    public Long getUserId() {
        return super.getUserId();
    }

    /**
     * 点击预算期间、数据类型、版本
     */
    public void yvdSelect(BeforeF7SelectEvent e) {
        // The property name is also the control key, which getCurrentDimNumber maps to a system
        // dimension number; a null number leaves the event as it is.
        String f7Key = e.getProperty().getName();

        Long modelId = this.getModelId();
        String dimNumber = this.getCurrentDimNumber(f7Key);
        if (dimNumber != null) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            // Permission checks are turned off, so the picker is not narrowed by the user's member
            // permissions.
            f7Param.setVerifyPermission(false);
            // Year may pick any member except the root, including non-leaf ones; data type and
            // version are limited to leaf members.
            if (BD_YEAR.equals(f7Key)) {
                f7Param.setCanSelectRoot(false);
            } else {
                f7Param.setOnlySelLeaf(true);
            }
            NewF7Utils.openF7(e, f7Param);
        }
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // The year control key does not match its dimension's lower-case number, so it is mapped
        // explicitly to the budget period dimension.
        String dimNumber = SysDimensionEnum.getNumberByLowerCaseNumber(controlKey);
        if (BD_YEAR.equals(controlKey)) {
            dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        }
        return dimNumber;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The organisation defaults to the current request's organisation.
        this.getModel().setValue("org", RequestContext.getOrCreate().getOrgId());//组织为系统当前组织

        // 填充模型
        JSONObject model = (JSONObject) PluginUtils.getCustomParams(getView(), "MODEL");
        // The model id goes both to the MODEL field and to the page cache, where beforeBindData
        // finds it and leaves it as it is.
        if (model != null) {
            this.getModel().setValue("MODEL", model.getLong("id"));
            this.getPageCache().put("KEY_MODEL_ID", model.getString("id"));
        }

        JSONObject bizModel = (JSONObject) PluginUtils.getCustomParams(getView(), BD_BIZMODEL);
        if (bizModel != null) {
            this.getModel().setValue(BD_BIZMODEL, bizModel.getLong("id"));
            this.getPageCache().put(BD_BIZMODEL, bizModel.getString("id"));
        }
        // The stored task package, looked up by TASKPACK_ID, supplies the localized catalog, name
        // and description further down.
        Long taskPackId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("TASKPACK_ID"));
        DynamicObject taskPackObj = BgTaskDeployListService.getInstance().getTaskPackageData(getModelId(), taskPackId);

        JSONObject taskPack = (JSONObject) PluginUtils.getCustomParams(getView(), "TASKPACK");
        // Each field of the TASKPACK JSON is optional and is set only when present; ids arrive as
        // strings and are parsed to Long.
        if (taskPack != null) {
            // The group's name is copied into groupname as well, so the two fields start in step.
            JSONObject group = (JSONObject) taskPack.get("group");
            if (group != null) {
                this.getModel().setValue("group", Long.valueOf(group.getString("id")));
                this.getModel().setValue("groupname", group.getString("name"));
            }
            JSONObject year = (JSONObject) taskPack.get("year");
            if (year != null) {
                this.getModel().setValue("year", Long.valueOf(year.getString("id")));
            }
            JSONObject datatype = (JSONObject) taskPack.get("datatype");
            if (datatype != null) {
                this.getModel().setValue("datatype", Long.valueOf(datatype.getString("id")));
            }
            JSONObject version = (JSONObject) taskPack.get("version");
            if (version != null) {
                this.getModel().setValue("version", Long.valueOf(version.getString("id")));
            }
            JSONObject orgView = (JSONObject) taskPack.get("orgview");
            // Without an org view in the JSON, a default view is looked up from the business model
            // and the package id; with neither, orgview stays empty.
            if (orgView != null) {
                this.getModel().setValue("orgview", orgView.getLong("id"));
            } else if (bizModel != null) {
                this.getModel().setValue("orgview", BgTaskDeployListService.getInstance().getDefaultViewId(getModelId(), bizModel.getLong("id"), taskPack.getLong("id")));
            }
            // 增加分类名称
            String catalogName = (String) PluginUtils.getCustomParams(getView(), "TASKPACK_CATALOG");
            // The catalog from TASKPACK_CATALOG is only a first value; the stored task package,
            // when found, overwrites it below.
            if (StringUtils.isNotEmpty(catalogName)) {
                this.getModel().setValue("catalog", catalogName);
            }
            // taskprocessshow is copied only when present, so an absent flag keeps the field's
            // default.
            Boolean taskProcessShow = taskPack.getBoolean("taskprocessshow");
            if (taskProcessShow != null) {
                this.getModel().setValue("taskprocessshow", taskProcessShow);
            }
        }

        // This runs after year, data type and version are set, so the stored name replaces any
        // name set earlier in this method or by the change handlers.
        if (taskPackObj != null) {
            this.getModel().setValue("catalog", taskPackObj.getLocaleString("catalog"));
            this.getModel().setValue("name", taskPackObj.getLocaleString("name"));
            this.getModel().setValue("description", taskPackObj.getLocaleString("description"));
        }

        String isCopy = (String) PluginUtils.getCustomParams(getView(), "isCopy");
        // In copy mode the task state and org scope fields become visible, and the state flag
        // tells afterDoOperation to return them. The new package is numbered one past the model's
        // highest sequence, e.g. a maximum of 7 gives tpseq 8.
        if (StringUtils.isNotEmpty(isCopy)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"taskstate"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"orgscope"});
            this.getPageCache().put("state", "1");
            this.getModel().setValue("tpseq", BgTaskDeployListService.getInstance().getTaskPackageMaxSeq(getModelId()).intValue() + 1);

            // Pre-fills variable rows from the source package's sub tasks, using the id in the
            // TASKPACK parameter.
            initVariableRowInfo();
        } else {
            // Removing the flag keeps an earlier copy marker in the page cache from making
            // afterDoOperation return task state and org scope.
            this.getPageCache().remove("state");
        }
        if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            // When variables are enabled, the entry row at index 0 is deleted; copy-mode rows were
            // appended above, so the rows after it shift up one index.
            this.getModel().deleteEntryRow("entryentity", 0);
        }

        setVariableVisible();
    }

    /**
     * 初始化变量行信息
     */
    private void initVariableRowInfo() {
        IModelCacheHelper modelCache = getIModelCacheHelper();
        BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();
        JSONObject customParams = (JSONObject) PluginUtils.getCustomParams(this.getView(), "TASKPACK");
        Long curTaskPackageId = IDUtils.toLong(customParams.get("id"));
        // The source package's sub tasks are the only source of template ids; with none, no rows
        // are added.
        DynamicObject[] subTaskData = taskDeployService.getSubTaskData(getModelId(), curTaskPackageId);
        if (subTaskData == null || subTaskData.length == 0) {
            return;
        }
        // Template ids are gathered in a set, so a template used by several sub tasks is queried
        // once.
        Set<Long> templateIds = new HashSet<>(16);
        for (DynamicObject subTaskDatum : subTaskData) {
            DynamicObjectCollection entryEntity = subTaskDatum.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            for (DynamicObject object : entryEntity) {
                templateIds.add(object.getLong("templateid"));
            }
        }
        Set<String> varNumbers = new HashSet<>(16);
        Map<String, List<String>> templateVars = taskDeployService.getTemplateVars(new ArrayList<>(templateIds));
        // The variable check is run with an empty value map. Its result is keyed by dimension
        // number and holds sets of variable numbers, and it decides which rows are created below.
        Map<String, Set<String>> noFillValueVariables = taskDeployService.checkVarAndRetErrMessage(new HashMap<>(0), templateVars);
        templateVars.forEach((key, value) -> varNumbers.addAll(value));
        // Variable ids are keyed as dimension number, underscore, variable number, e.g. dimension
        // Entity with variable V01 is looked up as Entity_V01.
        Map<String, Long> variablesId = taskDeployService.getVariablesId(varNumbers, getModelId());

        // 为未填值的变量逐个新增分录行
        for (Map.Entry<String, Set<String>> entry : noFillValueVariables.entrySet()) {
            String dimNumber = entry.getKey();
            Dimension dimension = modelCache.getDimension(dimNumber);
            // Dimensions unknown to the model cache, and variables without an id, are skipped
            // rather than producing half-filled rows.
            if (dimension == null) {
                continue;
            }
            for (String varNumber : entry.getValue()) {
                Long varId = variablesId.get(dimNumber + "_" + varNumber);
                if (varId == null) {
                    continue;
                }

                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue(BD_DIMENSION, dimension.getId(), newEntryRow);
                this.getModel().setValue(BD_VARIABLE, varId, newEntryRow);
            }
        }
        // The grid is refreshed once, after all rows are added.
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        // Each control click passes through checkPermission before any action is taken.
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            checkPermission(this.getView(), ((Control) evt.getSource()).getKey());
        }
        String controlKey = ((Control) evt.getSource()).getKey();
        if (VARIABLE.equals(controlKey)) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue(BD_DIMENSION);
            // The member picker works on the current row's dimension, so a row without one only
            // shows a tip.
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "BgTaskPackagePlugin_2", "epm-eb-formplugin"));
                return;
            }
            this.showMemberSelect(dimension);
        }
    }

    /**
     * 维度成员选择
     */
    private void showMemberSelect(DynamicObject dimension) {
        // The callback id selectMember routes the picker's result to the matching branch of
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectMember");
        Long modelId = this.getModelId();
        JSONObject bizModel = (JSONObject) PluginUtils.getCustomParams(getView(), BD_BIZMODEL);
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(BD_VARIABLE);
        // A variable must already be chosen on the row; otherwise the user is prompted to choose
        // one first.
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变量。", "BgTaskPackagePlugin_12", "epm-eb-formplugin"));
            return;
        }
        // A group type of 2 limits the offered members to level 2 of the dimension.
        String grouptype = dynamicObject.getString("grouptype");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(dimension.getLong("id")), ListSelectedRow.class.getName());
        if ("2".equals(grouptype)) {
            f7Param.addCustomCommFilter(new QFilter("level", "=", 2));
        }
        // 初始化默认成员
        Object variableJson = this.getModel().getValue("variablejson");
        // A member already stored on the row as JSON is preselected in the picker by its id.
        if (variableJson != null && StringUtils.isNotEmpty(variableJson.toString())) {
            Map<String, Object> memberInfo = SerializationUtils.fromJsonString(variableJson.toString(), Map.class);
            if (memberInfo.get("id") != null) {
                f7Param.setSelectIds(Sets.newHashSet(IDUtils.toLong(memberInfo.get("id"))));
            }
        }
        f7Param.setEnableView(true);
        // The picker opens only when a business model was passed in; otherwise the click ends
        // here.
        if (bizModel != null) {
            f7Param.setBusModelId(bizModel.getLong("id"));
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both branches work from the first selected grid row and its dimension id, which are read
        // before the action is checked.
        String actionId = closedCallBackEvent.getActionId();

        EntryGrid entryGrid = this.getControl("entryentity");
        int row = entryGrid.getSelectRows()[0];
        // 当前行维度
        long dimId = ((DynamicObject) (this.getModel().getValue(BD_DIMENSION, row))).getLong("id");
        int maxRow = this.getModel().getEntryRowCount("entryentity");
        // 维度成员弹窗
        if ("selectMember".equals(actionId)) {
            ListSelectedRowCollection memberInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (memberInfo == null) {
                return;
            }

            // Each returned member fills the next row down, starting at the selected row, for as
            // long as that row has the same dimension. The first row with another dimension, or
            // none, ends the loop. E.g. three members picked on row 2, with rows 2 to 4 sharing
            // the dimension, fill rows 2, 3 and 4.
            for (ListSelectedRow memberDetails : memberInfo) {
                DynamicObject dim = (DynamicObject) (this.getModel().getValue(BD_DIMENSION, row));
                if (dim != null && dim.getLong("id") == dimId) {
                    Map<String, Object> memberInfoMap = new HashMap<>(16);
                    memberInfoMap.put("id", memberDetails.getPrimaryKeyValue());
                    memberInfoMap.put("name", memberDetails.getName());
                    memberInfoMap.put("number", memberDetails.getNumber());
                    this.getModel().setValue("variable", memberDetails.getName(), row);
                    // 存储到一行变量
                    String memberJson = SerializationUtils.toJsonString(memberInfoMap);
                    // row++ moves to the next row only after the current member's JSON has been
                    // written.
                    this.getModel().setValue("variablejson", memberJson, row++);
                } else {
                    return;
                }
            }
        }
        // 变量弹窗
        else if ("variableSelect".equals(actionId)) {
            ListSelectedRowCollection varInfo = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (varInfo == null) {
                return;
            }

            // The starting row's member name and JSON are saved first. Writing the dimension below
            // can run the dimension branch of propertyChanged, which empties the variable columns
            // of the selected rows.
            Object firstVar = null;
            Object memberName = this.getModel().getValue("variable", row);
            Object memberJson = this.getModel().getValue("variablejson", row);
            int index = row;
            for (ListSelectedRow detail : varInfo) {
                // Rows past the end are appended. Existing rows are reused only while their
                // dimension is empty or the same, and the first row of another dimension stops the
                // loop. E.g. with 3 rows, selected row 1 and three variables picked, rows 1 and 2
                // are reused and a fourth row is appended.
                if (index >= maxRow) {
                    this.getModel().createNewEntryRow("entryentity");
                } else {
                    DynamicObject dim = (DynamicObject) (this.getModel().getValue(BD_DIMENSION, index));
                    if (dim != null && dim.getLong("id") != dimId) {
                        break;
                    }
                }
                this.getModel().setValue(BD_DIMENSION, dimId, index);
                if (firstVar == null) firstVar = detail.getPrimaryKeyValue();
                this.getModel().setValue(BD_VARIABLE, detail.getPrimaryKeyValue(), index++);
            }
            // The starting row ends up with the first picked variable, and its saved member name
            // and JSON are written back.
            this.getModel().setValue(BD_VARIABLE, firstVar, row);
            this.getModel().setValue("variable", memberName, row);
            this.getModel().setValue("variablejson", memberJson, row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Toolbar item clicks get the same permission check as control clicks.
        checkPermission(this.getView(), evt.getItemKey());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        OperationResult result = e.getOperationResult();

        if (result == null) {
            return;
        }

        // Only a successful save returns data; other operations and failed saves leave the form
        // open.
        if (result.isSuccess() && "save".equals(e.getOperateKey())) {

            IDataModel model = this.getModel();
            Map<String, Object> returnMap = new HashMap<>(16);
            // taskstate and orgscope are returned only in copy mode, as marked by the state page
            // cache flag.
            if (StringUtils.isNotEmpty(getPageCache().get("state"))) {
                returnMap.put("taskstate", this.getModel().getValue("taskstate"));
                returnMap.put("orgscope", this.getModel().getValue("orgscope"));
            }
            // The whole data entity is returned under the key data, then the form closes.
            returnMap.put("data", model.getDataEntity());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject group = (DynamicObject) this.getModel().getValue(BD_GROUP);
        
        // groupname mirrors the group's name, or is empty when there is no group or the group has
        // no name.
        if (group == null || group.get("name") == null) {
            this.getModel().setValue(BD_GROUP_NAME, "");
        } else {
            this.getModel().setValue(BD_GROUP_NAME, group.get("name"));
        }
        // flexpanelap is hidden on every bind.
        this.getView().setVisible(false, new String[]{"flexpanelap"});

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Clearing the group name also clears the group. Only an empty string counts as cleared; a
        // null value leaves the group unchanged.
        if (BD_GROUP_NAME.equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue(BD_GROUP_NAME);
            if (obj != null && StringUtils.isEmpty(String.valueOf(obj))) {
                this.getModel().setValue(BD_GROUP, null);
            }
        } else if (BD_DATATYPE.equalsIgnoreCase(propName)
                || BD_VERSION.equalsIgnoreCase(propName)
                || BD_CATALOG.equalsIgnoreCase(propName)) {
            // The name is rebuilt whenever data type, version or catalog changes, and only when
            // both data type and version are set. E.g. data type Budget, catalog Sales and version
            // V1 give Budget-Sales-V1; with an empty catalog the result is Budget-V1.
            DynamicObject dataType = (DynamicObject) this.getModel().getValue(BD_DATATYPE);
            DynamicObject version = (DynamicObject) this.getModel().getValue(BD_VERSION);
            OrmLocaleValue catalogLocal = (OrmLocaleValue) this.getModel().getValue(BD_CATALOG);
            String catalog = "";
            if (catalogLocal != null) {
                catalog = catalogLocal.getLocaleValue();
            }

            if (dataType == null) {
                return;
            }
            if (version == null) {
                return;
            }

            StringBuilder nameBuild = new StringBuilder();
            nameBuild.append(dataType.getString("name")).append("-");
            if (StringUtils.isNotEmpty(catalog)) {
                nameBuild.append(catalog).append("-");
            }
            nameBuild.append(version.getString("name"));

            this.getModel().setValue("name", nameBuild.toString());
        } else if (BD_DIMENSION.equals(propName)) {
            // A changed dimension empties the variable, member name and member JSON of every
            // selected grid row, because they belong to the old dimension.
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            for (int row : rows) {
                this.getModel().setValue(BD_VARIABLE, null, row);
                this.getModel().setValue(VARIABLE, null, row);
                this.getModel().setValue("variablejson", null, row);
            }
        } else if (VARIABLE.equals(propName)) {
            // Clearing the member name also drops its JSON, keeping the two columns in step.
            Object value = this.getModel().getValue(VARIABLE);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                this.getModel().setValue("variablejson", null);
            }
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clearing the modified flag here means closing the form is not treated as leaving unsaved
        // changes.
        super.beforeClosed(e);
        // 取消数据修改标识
        this.getModel().setDataChanged(false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        // Save checks run in a fixed order, and the first failure cancels the save with a message.
        // The order is: model, name, catalog and its characters, data type, year, version,
        // duplicate catalog, complete variable rows, variables against templates, then year
        // variables against the task list.
        if ("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            // 校验名称
            DynamicObject model = (DynamicObject) dataModel.getValue("MODEL");
            // Without a MODEL value nothing else can be checked, so the save stops at once.
            if (model == null) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试。", "BgTaskPackagePlugin_3", "epm-eb-formplugin"));
                return;
            }
            Long modelId = model.getLong("id");
            OrmLocaleValue localeValue = (OrmLocaleValue) this.getModel().getValue("name");
            String name = localeValue.getLocaleValue();
            if (StringUtils.isEmpty(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("名称为空", "BgTaskPackagePlugin_4", "epm-eb-formplugin"), 3000);
                args.setCancel(true);
                return;
            }
            OrmLocaleValue catalogLocal = (OrmLocaleValue) this.getModel().getValue(BD_CATALOG);
            String catalog = "";
            if (catalogLocal != null) {
                catalog = catalogLocal.getLocaleValue();
            }
            if (StringUtils.isEmpty(catalog)) {
                this.getView().showTipNotification(ResManager.loadKDString("分类为空", "BgTaskPackagePlugin_5", "epm-eb-formplugin"), 3000);
                args.setCancel(true);
                return;
            }
            // 分类名称校验
            boolean check = CheckStringsUtil.checkRegEx3(catalog);
            if (!check) {
                this.getView().showTipNotification(ResManager.loadKDString("分类只允许为英文、中文、数字的组合", "BgTaskPackagePlugin_6", "epm-eb-formplugin"), 3000);
                args.setCancel(true);
                return;
            }
            QFBuilder qb = new QFBuilder();
            qb.add("model", "=", modelId);
            qb.add("name", "=", name);
            Object id = dataModel.getValue("id");
            if (id instanceof Long) {
                qb.add(new QFilter("id", "!=", id));
            }
            DynamicObject year = (DynamicObject) this.getModel().getValue(BD_YEAR);
            DynamicObject version = (DynamicObject) this.getModel().getValue(BD_VERSION);
            DynamicObject datatype = (DynamicObject) this.getModel().getValue(BD_DATATYPE);
            if (datatype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“数据类型”为空或当前成员不存在。", "BgTaskPackagePlugin_9", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            if (year == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“预算期间”为空或当前成员不存在。", "BgTaskPackagePlugin_10", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            if (version == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“版本”为空或当前成员不存在。", "BgTaskPackagePlugin_11", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // Duplicate catalogs are checked per model, year, version and data type, with the
            // current record's id passed along.
            if (BgTaskDeployListService.getInstance().existSameTaskCatLogName(modelId, year.getLong("id"), version.getLong("id"), datatype.getLong("id"), catalog, IDUtils.toLong(id))) {
                this.getView().showTipNotification(ResManager.loadKDString("同一期间、版本、数据类型下已存在相同名称的任务分类。", "BgTaskPackagePlugin_7", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // Incomplete variable rows are reported before the template check runs.
            if (checkEntityIsNull()) {
                this.getView().showTipNotification(ResManager.loadKDString("请将变量值填写完整。", "BgTaskPackagePlugin_8", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            String errorMessage = checkEntityVariable();
            if (errorMessage != null && !StringUtils.isEmpty(errorMessage)) {
                this.getView().showErrorNotification(errorMessage);
                args.setCancel(true);
                return;
            }
            // The year variable check runs last, and all its messages are joined into one
            // notification.
            Collection<String> checkInfo = checkYearVarValidByTaskList(modelId);
            if (checkInfo != null && !checkInfo.isEmpty()) {
                this.getView().showErrorNotification(checkInfo.toString());
                args.setCancel(true);
                return;
            }
        }
        // Close also clears the modified flag, as beforeClosed does.
        if ("close".equals(opType)) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * For each dimension number, builds a map from "variable number!variable name" to the chosen
     * member number, then lets ReportVarUtil check the year variables for the stored package. E.g.
     * dimension Entity, variable V01 named Org and member E100 give {Entity={V01!Org=E100}}. A
     * form opened without a primary key is not checked, and the method returns null.
     */
    private Collection<String> checkYearVarValidByTaskList(Long modelId) {
        Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        if (Objects.isNull(pkId)) return null;

        Long id = Long.parseLong(pkId.toString());

        int maxRow = this.getModel().getEntryRowCount("entryentity");
        Map<String, Map<String, String>> varValuesMap = new HashMap<>(16);
        for (int i = 0; i < maxRow; i++) {
            // Rows without a dimension or a variable carry no value and are skipped.
            DynamicObject dimObj = (DynamicObject) this.getModel().getValue(BD_DIMENSION, i);
            DynamicObject varObj = (DynamicObject) this.getModel().getValue(BD_VARIABLE, i);
            if (dimObj == null || varObj == null) {
                continue;
            }
            String dimensionNum = dimObj.getString("number");
            String varNumber = varObj.getString("number");
            String varName = varObj.getString("name");
            Object varJsonValue = this.getModel().getValue("variablejson", i);
            String varJson = varJsonValue == null ? null : varJsonValue.toString();
            // Rows without member JSON add nothing; the JSON must hold a number key, as
            // closedCallBack writes it.
            if (varJson != null) {
                Map<String, Object> valueMap = SerializationUtils.fromJsonString(varJson, Map.class);
                Map<String, String> varValues = varValuesMap.get(dimensionNum);
                // Each dimension's map is created on first use and put back every time, so rows
                // sharing a dimension merge into one entry.
                if (varValues == null) {
                    varValues = new HashMap<>(16);
                }
                varValues.put(varNumber + "!" + varName, valueMap.get("number").toString());
                varValuesMap.put(dimensionNum, varValues);
            }
        }
        return ReportVarUtil.checkYearVarValidByTaskVarValus(modelId, id, varValuesMap);
    }

    /**
     * Returns null when variables are disabled or no package id is known. Otherwise the entry rows
     * are checked against the package's templates in tasklist mode, and any message is returned.
     */
    private String checkEntityVariable() {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return null;
        }
        Object pkId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        String isCopy = (String) PluginUtils.getCustomParams(getView(), "isCopy");
        // In copy mode the source package id from TASKPACK is used in place of the form's primary
        // key.
        if(StringUtils.isNotEmpty(isCopy)){
            JSONObject customParams = (JSONObject) PluginUtils.getCustomParams(this.getView(), "TASKPACK");
            pkId = customParams.get("id");
        }
        if (Objects.isNull(pkId)) return null;
        DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");

        return TemplateVarUtil.checkVarInTemplate(IDUtils.toLong(pkId), ModelUtils.getBizModel(getModelId()), entries, null, "tasklist");
    }

    /**
     * Always false when variables are disabled. Otherwise it is true as soon as any row lacks a
     * dimension or variable, or has an empty member name or member JSON.
     */
    private boolean checkEntityIsNull() {
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            return false;
        }
        // Every row of the model is checked, not only those of the grid's current page.
        int maxRow = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < maxRow; i++) {
            if (this.getModel().getValue(BD_DIMENSION, i) == null
                    || this.getModel().getValue(BD_VARIABLE, i) == null
                    || StringUtils.isEmpty((String) this.getModel().getValue(VARIABLE, i))
                    || StringUtils.isEmpty((String) this.getModel().getValue("variablejson", i))
            ) return true;

        }
        return false;
    }

    private void setVariableVisible() {
        // With variables disabled, the tab page tabpageap1 is hidden; nothing here shows it again.
        if (!TemplateVarCommonUtil.checkIsVar("isNeedVar", "")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabpageap1"});
        }
    }
}
