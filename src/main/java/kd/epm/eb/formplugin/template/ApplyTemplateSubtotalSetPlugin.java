/*
 * Edits the subtotal part of a column list whose JSON comes in the form parameter "columnList" and
 * is returned to the parent as JSON when OK is clicked. On creation the entry grid gets one row
 * per subtotal config, holding the dimension number, its display flag and the chosen member names
 * joined by commas. New dimension rows come from the modal eb_rowdimarea form, and members come
 * from a multi-select member F7. Any picked member whose ancestor is also picked is dropped, and
 * the user is told which ones. Every edit deserializes the column list from the page key
 * "columnList", changes it and writes it back, and "removeMembers" passes the dropped ids from
 * filtering to the reminder.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.entity.subtotal.ApplyTemplateSubTotal;
import kd.epm.eb.common.applyTemplate.entity.subtotal.SubTotalConfig;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.DimFlexInfo;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Keeps the grid and the cached column list in step: grid rows are keyed by dimension number, and
 * each row matches the subtotal config with the same number.
 */
public class ApplyTemplateSubtotalSetPlugin extends AbstractFormPlugin {
    private static final String EB_ROWDIMAREA = "eb_rowdimarea";
    /**
     * Used both to read this form's own flex info parameter and to pass that same JSON on to the
     * eb_rowdimarea form.
     */
    private static final String PANELDIMINFO = "panelDimInfo";
    private static final String ENTRYENTITY = "entryentity";
    private static final String DIMNAME = "dimname";
    /**
     * Besides being the grid field, this key carries the set of dimension numbers already in the
     * grid to eb_rowdimarea.
     */
    private static final String DIMNUM = "dimnum";
    private static final String DIMRANGES = "dimranges";
    private static final String DIMENSIONMEMBERRANGEID = "dimensionmemberrangeid";
    private static final String BTNOK = "btnok";
    private static final String VIEWSUBTOTAL = "view_subtotal";
    private static final String ADDROW = "add_row";
    private static final String DELROW = "del_row";


    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only OK and the ranges cell get click handling here; adding and deleting rows arrive as
        // the "new_add" and "deleteentry" operations in beforeDoOperation.
        this.addClickListeners(BTNOK, DIMRANGES);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initEntiyData();
    }

    /**
     * 填充行维度数据区域
     */
    private void initEntiyData() {
        // On first open the page cache is empty, so this reads the parent's "columnList"
        // parameter; later reads see the cached, edited copy.
        ColumnList columnList = this.getCacheColumns();
        ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
        List<SubTotalConfig> subTotalConfigs = applyTemplateSubTotal.getSubTotalConfigs();
        for (SubTotalConfig subTotalConfig : subTotalConfigs) {
            String dimNumber = subTotalConfig.getDimNumber();
            Set<Long> memberIds = subTotalConfig.getMemberIds();
            setDataEntity(dimNumber, memberIds);
        }
        // When subtotal display is off, the add-row and delete-row buttons start disabled so rows
        // cannot be edited until the box is ticked.
        this.getModel().setValue(VIEWSUBTOTAL, applyTemplateSubTotal.isShowSubTotal());
        if (!applyTemplateSubTotal.isShowSubTotal()) {
            this.getView().setEnable(false, DELROW, ADDROW);
        }
    }


    /**
     * Builds a grid row from a stored config, turning member ids into names; the dimension name is
     * only filled when the panelDimInfo parameter is present.
     */
    private void setDataEntity(String dimNumber, Set<Long> memberIds) {
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        this.getModel().setValue(DIMRANGES, String.join(",", this.getRowDimRanges(dimNumber, memberIds)), newEntryRow);
        this.getModel().setValue(DIMNUM, dimNumber, newEntryRow);
        DimFlexInfo planDimFlexInfo = getPlanDimFlexInfo();
        if (planDimFlexInfo != null) {
            TempDimConfig dimConfig = planDimFlexInfo.getDimConfig(dimNumber);
            this.getModel().setValue(DIMNAME, dimConfig.getFlag(), newEntryRow);
        }
    }


    /**
     * Resolves each id first as a member of the dimension in the dataset's view, and otherwise as
     * a period variable name; an id matching neither is skipped. For ids {11,12,13}, with 11 a
     * member named A, 12 a variable named V and 13 neither, the result is [A, V], in the set's
     * iteration order.
     */
    private List<String> getRowDimRanges(String dimNumber, Set<Long> memberIds) {
        List<String> arayList = new ArrayList<>(16);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long dateSetId = getDataSetId();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        // Queries all ids in one call up front, so variables are found by map lookup rather than
        // by a query per member.
        DynamicObjectCollection varObjects = QueryServiceHelper.query("eb_periodvariable", "id,name", new QFilter("id", "in", memberIds).toArray());
        Map<Long, String> varNameMap = varObjects.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("name")));
        for (Long memberId : memberIds) {
            Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), memberId);
            if (member != null) {
                arayList.add(member.getName());
            } else if (varNameMap.containsKey(memberId)) {
                arayList.add(varNameMap.get(memberId));
            }
        }
        return arayList;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Opens eb_rowdimarea as a modal dialog and passes it the set of dimensions already
        // listed; its result comes back in closedCallBack under the EB_ROWDIMAREA action id.
        if ("new_add".equals(opKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(EB_ROWDIMAREA);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, EB_ROWDIMAREA));
            Map<String, Object> params = new HashMap<>(2);
            params.put(PANELDIMINFO, SerializationUtils.toJsonString(getPlanDimFlexInfo()));
            params.put(DIMNUM, SerializationUtils.toJsonString(getDimSetList()));
            formShowParameter.setCustomParams(params);
            this.getView().showForm(formShowParameter);
        }

        // Drops the config of the focused row's dimension, so the cached list no longer holds
        // settings for the removed row.
        if ("deleteentry".equals(opKey)) {
            removeSubTotalConfig();
        }
    }

    private void removeSubTotalConfig() {
        // getCacheColumns returns a freshly deserialized object, so the change only lasts because
        // setCacheColumns writes it back below.
        ColumnList columnList = this.getCacheColumns();
        String dimnumber = (String) this.getModel().getValue(DIMNUM);
        ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
        removeConfig(applyTemplateSubTotal.getSubTotalConfigs(), dimnumber);
        this.setCacheColumns(columnList);
    }

    /**
     * Removes every config with the given dimension number, not only the first, using the iterator
     * so removal during the loop is allowed.
     */
    public void removeConfig(List<SubTotalConfig> subTotalConfigs, String dimnumber) {
        for (Iterator<SubTotalConfig> iterator = subTotalConfigs.iterator(); iterator.hasNext(); ) {
            SubTotalConfig config = iterator.next();
            if (config.getDimNumber().equals(dimnumber)) {
                iterator.remove();
            }
        }

    }

    /**
     * Gathers the grid's dimension numbers into a set, so a number on several rows appears once.
     */
    private Set<String> getDimSetList() {
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        DynamicObject[] dataentity = entryGrid.getEntryData().getDataEntitys();
        Set<String> dimnum = new HashSet<>(16);
        for (DynamicObject obj : dataentity) {
            String number = obj.getString(DIMNUM);
            dimnum.add(number);
        }
        return dimnum;
    }

    public void memberRangeF7Select() {
        List<QFilter> qFilters = new ArrayList<>(16);
        // Passed to the F7 as an extra filter, it limits choices to members whose isleaf field is
        // "0".
        qFilters.add(new QFilter("isleaf", "=", "0"));
        String dimNumber = (String) this.getModel().getValue(DIMNUM);
        Long modelId = this.getModelId();
        Long dateSetId = this.getDataSetId();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long bizModelId = modelCacheHelper.getBusModelByDataSet(dateSetId);
        // The F7 allows multiple selection, shows variables, skips permission checks, keeps the
        // full tree and preselects the members already stored for this dimension.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setDatasetId(dateSetId);
        f7Param.setSelectIds(this.getSelectId(dimNumber));
        f7Param.setShowVariable(true);
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        f7Param.setMultiSelect(true);
        f7Param.addCustomCommFilter(qFilters);
        // The action id is the dimension number plus "_dimensionmemberrangeid"; closedCallBack
        // splits on "_" to get the number back, so "Entity_dimensionmemberrangeid" gives "Entity".
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, dimNumber + "_" + DIMENSIONMEMBERRANGEID));
        // Starts "removeMembers" as an empty set before the F7 returns; filterMemberIds overwrites
        // it once a selection arrives.
        this.getPageCache().put("removeMembers", SerializationUtils.toJsonString(new HashSet<>(16)));
    }

    /**
     * Returns the stored member ids of the first config for this dimension, or an empty set when
     * the dimension has no config yet.
     */
    private Set<Long> getSelectId(String dimNumber) {
        ColumnList columnList = this.getCacheColumns();
        Set<Long> memberIds = new HashSet<>(16);
        ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
        List<SubTotalConfig> subTotalConfigs = applyTemplateSubTotal.getSubTotalConfigs();
        Optional<SubTotalConfig> first = subTotalConfigs.stream().filter(e -> e.getDimNumber().equals(dimNumber)).findFirst();
        if (first.isPresent()) {
            SubTotalConfig subTotalConfig = first.get();
            memberIds = subTotalConfig.getMemberIds();
            return memberIds;
        }
        return memberIds;
    }

    @Override
    public Long getModelId() {
        // The model id and dataset id are read from custom parameters supplied by the form that
        // opened this one.
        return (Long) this.getFormCustomParam("modelId");
    }

    private Long getDataSetId() {
        return (Long) this.getFormCustomParam("dataSetId");
    }

    private DimFlexInfo getPlanDimFlexInfo() {
        // Returns null when the parameter is missing or empty, and callers check for that before
        // using the flex info.
        String flexInfo = (String) this.getView().getFormShowParameter().getCustomParams().get(PANELDIMINFO);
        if (StringUtils.isNotEmpty(flexInfo)) {
            return (DimFlexInfo) SerializationUtils.fromJsonString(flexInfo, DimFlexInfo.class);
        }
        return null;
    }

    private ColumnList getCacheColumns() {
        String cacheStr = this.getPageCache().get("columnList");
        if (cacheStr != null) {
            ColumnList columns = (ColumnList) SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
            return columns;
        } else {
            ColumnList columns = (ColumnList) SerializationUtils.fromJsonString((String) this.getFormCustomParam("columnList"), ColumnList.class);
            return columns;
        }
    }

    private void setCacheColumns(ColumnList columnList) {
        this.getPageCache().put("columnList", SerializationUtils.toJsonString(columnList));
    }

    /**
     * Handles two kinds of return: a new dimension row from eb_rowdimarea, and a member selection
     * from the F7 whose action id ends with DIMENSIONMEMBERRANGEID.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object data = event.getReturnData();
        String actionId = event.getActionId();
        // A dialog closed without returning data changes nothing.
        if (event.getReturnData() == null) {
            return;
        }
        if (actionId.equals(EB_ROWDIMAREA)) {
            // Only adds a grid row with name and number; no config exists until members are
            // picked, when setTotalConfig creates it.
            TempDimConfig dimConfig = (TempDimConfig) SerializationUtils.fromJsonString(data.toString(), TempDimConfig.class);
            this.setDataEntity(dimConfig);
        }

        if (actionId.endsWith(DIMENSIONMEMBERRANGEID)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
            // An empty selection leaves both the config and the row text unchanged.
            if (rows.isEmpty()) {
                return;
            }
            String dimnumber = actionId.split("_")[0];
            Set<Long> memberIds = rows.stream().map(map -> IDUtils.toLong(map.getPrimaryKeyValue())).collect(Collectors.toSet());
            // Example: picking A (id 1) and its child B (id 2) gives parents {2 -> {1}, 1 -> {}},
            // so only {1} is stored, only A is written to the cell and B is named in the reminder.
            Set<Long> newMemberIds = filterMemberIds(memberIds, queryParentMembers(rows, dimnumber));
            setTotalConfig(newMemberIds, dimnumber);
            // The names come from the F7 rows, limited to ids that survived filtering, so the cell
            // text matches the stored ids.
            Set<String> nameSet = rows.stream().filter(map -> newMemberIds.contains(IDUtils.toLong(map.getPrimaryKeyValue()))).map(map -> map.getName()).collect(Collectors.toSet());
            this.setEntityRowRang(nameSet);
            giveReminder(dimnumber);
        }
    }

    /**
     * Reads the ids that filterMemberIds dropped and, if there are any, names them in one tip;
     * with none it shows nothing.
     */
    private void giveReminder(String dimnumber) {
        String removeMemberStr = this.getPageCache().get("removeMembers");
        Set<Long> removeMembers = (Set<Long>) SerializationUtils.fromJsonString(removeMemberStr, HashSet.class);
        if (removeMembers.size() == 0) {
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long dateSetId = getDataSetId();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        List<String> removNames = new ArrayList<>(16);
        for (Long removeMember : removeMembers) {
            Member member = modelCacheHelper.getMember(dimnumber, dimViewMap.get(dimnumber), removeMember);
            removNames.add(member.getName());
        }
        String message = String.join(",", removNames);
        this.getView().showTipNotification(ResManager.loadResFormat("维度成员“%1”中已存在父级，只保留父级维度成员。", "ApplyTemplateSubtotalSetPlugin_03", "epm-eb-formplugin", new Object[]{message}));
    }


    /**
     * Removes any selected id whose ancestor set overlaps the selection, testing each id against
     * the original, unfiltered set. It records the removed ids in the page cache for giveReminder.
     */
    private Set<Long> filterMemberIds(Set<Long> memberIds, HashMap<Long, Set<Long>> queryParentMembers) {
        Set<Long> newMemberIds = new HashSet<>(memberIds);
        Set<Long> removeMembers = new HashSet<>(16);
        newMemberIds.removeIf(memberId -> {
            Set<Long> parents = queryParentMembers.get(memberId);
            Set<Long> intersection = new HashSet<>(parents);
            intersection.retainAll(memberIds);
            if (!intersection.isEmpty()) {
                removeMembers.add(memberId);
            }
            return !intersection.isEmpty();
        });
        this.getPageCache().put("removeMembers", SerializationUtils.toJsonString(removeMembers));
        return newMemberIds;
    }

    /**
     * Maps each selected row's id to the ids of its ancestors in the dimension's view for the
     * dataset; the member is looked up by the row's number, not its id.
     */
    private HashMap<Long, Set<Long>> queryParentMembers(ListSelectedRowCollection rows, String dimnumber) {
        HashMap<Long, Set<Long>> parentMap = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long dateSetId = getDataSetId();
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
        rows.stream().forEach(row -> {
            Long viewId = dimViewMap.get(dimnumber);
            Member member = modelCacheHelper.getMember(dimnumber, viewId, row.getNumber());
            List<Member> parents = modelCacheHelper.getParents(viewId, member, false);
            Set<Long> parentSet = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
            parentMap.put(IDUtils.toLong(row.getPrimaryKeyValue()), parentSet);
        });
        return parentMap;
    }


    /**
     * Writes the names into the first selected grid row, which is taken to be the row whose ranges
     * cell opened the F7.
     */
    private void setEntityRowRang(Set<String> nameSet) {
        String joinedNames = String.join(",", nameSet);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.getView().getModel().setValue(DIMRANGES, joinedNames, selectRows[0]);
    }

    /**
     * Updates the first config for the dimension, or creates one when none exists. Creating one
     * also turns subtotal display on, and the dimension id comes from the member whose number
     * equals the dimension number, set only when found.
     */
    private void setTotalConfig(Set<Long> memberIds, String dimnumber) {
        ColumnList columnList = this.getCacheColumns();
        ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
        List<SubTotalConfig> subTotalConfigs = applyTemplateSubTotal.getSubTotalConfigs();
        Optional<SubTotalConfig> first = subTotalConfigs.stream().filter(e -> e.getDimNumber().equals(dimnumber)).findFirst();
        if (first.isPresent()) {
            SubTotalConfig subTotalConfig = first.get();
            subTotalConfig.setMemberIds(memberIds);
        } else {
            applyTemplateSubTotal.setShowSubTotal(true);
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Long dateSetId = getDataSetId();
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(dateSetId);
            Member member = modelCacheHelper.getMember(dimnumber, dimViewMap.get(dimnumber), dimnumber);
            SubTotalConfig subTotalConfig = new SubTotalConfig();
            subTotalConfig.setMemberIds(memberIds);
            subTotalConfig.setDimNumber(dimnumber);
            if (member != null) {
                subTotalConfig.setDimId(member.getId());
            }
            subTotalConfigs.add(subTotalConfig);
        }
        this.setCacheColumns(columnList);
    }

    /**
     * Overload used after eb_rowdimarea returns: it adds a row with flag and number but leaves the
     * ranges blank.
     */
    private void setDataEntity(TempDimConfig dimConfig) {
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        this.getModel().setValue(DIMNAME, dimConfig.getFlag(), newEntryRow);
        this.getModel().setValue(DIMNUM, dimConfig.getDimensionNumber(), newEntryRow);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // OK returns the cached column list only when every row has members; otherwise
        // checkIsNullDim has already shown a tip and the form stays open.
        if (key.equals(BTNOK) && !checkIsNullDim()) {
            this.getView().returnDataToParent(SerializationUtils.toJsonString(getCacheColumns()));
            this.getView().close();
        } else if (DIMRANGES.equals(key)) {
            this.memberRangeF7Select();
        }
    }

    /**
     * Stops at the first row with blank ranges and names that dimension in the tip, so only one
     * missing row is reported at a time.
     */
    private boolean checkIsNullDim() {
        boolean checkIsNullDim = false;
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        DynamicObject[] dataentiys = entryGrid.getEntryData().getDataEntitys();
        for (DynamicObject dataentiy : dataentiys) {
            if (StringUtils.isBlank(dataentiy.getString(DIMRANGES))) {
                String dimNmae = dataentiy.getString(DIMNAME);
                String confirmMessage = ResManager.loadResFormat("%1尚未填写维度成员，请选择维度成员。", "ApplyTemplateSubtotalSetPlugin_02", "epm-eb-formplugin", new Object[]{dimNmae});
                this.getView().showTipNotification(confirmMessage);
                checkIsNullDim = true;
                break;
            }
        }
        return checkIsNullDim;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals(VIEWSUBTOTAL)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Unticking the box while rows exist asks for confirmation under "delectrow"; the
            // buttons below follow the new value before the answer arrives.
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            if (!newValue && dataEntitys.length > 0) {
                String confirmMessage = ResManager.loadKDString("关闭显示会清空配置，确认是否关闭", "ApplyTemplateSubtotalSetPlugin_01", "epm-eb-formplugin", new Object[0]);
                this.getView().showConfirm(confirmMessage, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delectrow", this));
            }
            if (newValue) {
                this.getView().setEnable(true, DELROW, ADDROW);
            } else {
                this.getView().setEnable(false, DELROW, ADDROW);
            }
        } else if (DIMRANGES.equals(name)) {
            String value = (String) this.getModel().getValue(DIMRANGES);
            if (StringUtils.isEmpty(value)) {
                this.removeSubTotalConfig();
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // On confirmation all configs are replaced by an empty list, display is turned off, the
        // cache is rewritten and every grid row is deleted.
        if (callBackId.equals("delectrow") && event.getResult() == MessageBoxResult.Yes) {
            ColumnList columnList = this.getCacheColumns();
            ApplyTemplateSubTotal applyTemplateSubTotal = columnList.getApplyTemplateSubTotal();
            List<SubTotalConfig> subTotalConfigList = new ArrayList<>(16);
            applyTemplateSubTotal.setSubTotalConfigs(subTotalConfigList);
            applyTemplateSubTotal.setShowSubTotal(false);
            this.setCacheColumns(columnList);
            this.getModel().deleteEntryData(ENTRYENTITY);
        }
        // On cancel the box is ticked again, which runs propertyChanged again and re-enables the
        // buttons.
        if (callBackId.equals("delectrow") && event.getResult() == MessageBoxResult.Cancel) {
            this.getModel().setValue(VIEWSUBTOTAL, true);
        }
    }
}
