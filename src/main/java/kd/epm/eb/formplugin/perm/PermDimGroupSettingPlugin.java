/*
 * Edits the permission-controlled dimension combinations of one model. Each entry row names a
 * combination and holds the dimensions picked through an F7 list, which is limited to the model's
 * permission-controlled dimensions, and only a pick of 2 to 6 dimensions is written back. On
 * confirm, rows are checked for duplicate names and for pairs of rows sharing two or more
 * dimensions. They are then compared with the stored combinations. If changed or removed
 * combinations already have data permission records, the user must confirm, and their short-number
 * keys wait in the page cache until the answer arrives. Saving then deletes those records, saves
 * the entity and logs the change in one transaction.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.OperationLogUtil;

public class PermDimGroupSettingPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, CommonMethod {

    /**
     * Key of each row's multi-select dimension field, reused as the F7 listener key and as the
     * close-callback action id.
     */
    private final static String dimGroupKey = "dimgroup";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Binds new data to the model passed in by the caller, so saved combinations belong to
        // that model.
        this.getModel().setValue("model", this.getModelId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // sort each row's dimensions by their sequence in the model
        List<Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList();
        // Collectors.toMap throws if the list holds two dimensions with the same id; ids missing
        // from the map later sort with seq 0.
        Map<Long, Integer> dimSeqMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getId, BaseCache::getSeq));
        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").forEach(row -> {
            // Sorts the row's collection in place by the referenced dimension's sequence, e.g.
            // dimensions with seq 3 and 1 end up as the seq-1 one first.
            row.getDynamicObjectCollection(dimGroupKey).sort((obj1, obj2) -> {
                Long dimId1 = obj1.getLong("fbasedataid_id");
                Long dimId2 = obj2.getLong("fbasedataid_id");
                return Integer.compare(dimSeqMap.getOrDefault(dimId1, 0), dimSeqMap.getOrDefault(dimId2, 0));
            });
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_sure");
        this.addF7SelectListener(this, dimGroupKey);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_sure".equals(key)) {
            // True means stop: either validation failed, or a confirm dialog was opened and saving
            // will happen later from confirmCallBack.
            boolean doNotSave = this.checkCancelBeforeSave();
            if (!doNotSave) {
                this.saveData();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (dimGroupKey.equals(propName)) {
            this.setDimGroupFilter((ListShowParameter) beforeF7SelectEvent.getFormShowParameter());
        }
    }

    private void setDimGroupFilter(ListShowParameter showParameter) {
        // The list is filtered to the current model, then to the ids of the dimensions under
        // permission control.
        showParameter.getListFilterParameter().setFilter(new QFilter("model", "=",
                this.getModelId()));
        List<Long> dimIds = DimMembPermUtil.getPermControlDim(this.getModelId()).stream()
                .map(BaseCache::getId).collect(Collectors.toList());
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                dimIds));
        // Routes the user's selection back to closedCallBack under the dimGroupKey action id,
        // where it is size-checked and written back.
        showParameter.setCloseCallBack(new CloseCallBack(this, dimGroupKey));
    }

    public Long getModelId() {
        // The caller must pass "modelId" as a Long; any other type fails this cast.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private boolean checkCancelBeforeSave() {
        // Returns true to cancel the save. Row numbers in messages are 1-based.
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity("entryentity");
        List<Set<String>> allDimNumsOnGroup = new ArrayList<>(16);
        int currentRowIndex = 1;
        Map<String, String> dimNumNameMap = new HashMap<>(16);
        for (Dimension dimension : this.getIModelCacheHelper().getDimensionList()) {
            dimNumNameMap.put(dimension.getNumber(), dimension.getName());
        }
        Map<String, Integer> nameMap = new HashMap<>(16);
        for (DynamicObject row : entryRows) {
            DynamicObjectCollection dims = row.getDynamicObjectCollection(dimGroupKey);
            Set<String> dimNums = new HashSet<>(dims.size());
            String name = row.getString("dimgroupname");
            // put returns the row index stored earlier under the same name, so a duplicate is
            // reported at its second occurrence; two blank names also count as equal.
            Integer nameIndex = nameMap.put(name, currentRowIndex);
            if (nameIndex != null) {
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行和第%2行的名称重复。", "PermDimGroupSettingPlugin_6",
                        "epm-eb-formplugin", nameIndex, currentRowIndex));
                return true;
            }
            for (DynamicObject dim : dims) {
                DynamicObject dimObj = dim.getDynamicObject("fbasedataid");
                dimNums.add(dimObj.getString("number"));
            }
            int refRowIndex = 1;
            // Compares this row with every earlier row only. Example: {A,B,C} then {B,C,D} share B
            // and C and are rejected; {A,B} then {B,D} share only B and pass.
            for (Set<String> numbers : allDimNumsOnGroup) {
                List<String> dimNames = new LinkedList<>();
                for (String dimNum : dimNums) {
                    if (numbers.contains(dimNum)) {
                        dimNames.add(dimNumNameMap.get(dimNum));
                    }
                }
                // Sharing one dimension is allowed; only two or more shared dimensions block the
                // save.
                if (dimNames.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadResFormat(
                            "第%1行和第%2行的维度都包含“%3”，不允许设置多个包含两个及以上相同维度的组合",
                            "PermDimGroupSettingPlugin_2", "epm-eb-formplugin", refRowIndex, currentRowIndex, String.join(",", dimNames)));
                    return true;
                }
                refRowIndex++;
            }
            // Added after the checks so later rows are compared against it.
            allDimNumsOnGroup.add(dimNums);
            currentRowIndex++;
        }

        return this.checkChange(allDimNumsOnGroup);
    }

    /**
     * Returns true when the save must wait for the user's answer. Otherwise it clears the cached
     * keys and returns false.
     */
    private boolean checkChange(List<Set<String>> allDimNumsOnNewGroup) {
        List<PermDimGroup> oldPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());
        // No stored combinations means nothing to clear; the page cache is left untouched here.
        if (oldPermGroup.isEmpty()) {
            return false;
        }
        Map<String, PermDimGroup> changedGroup = new HashMap<>(16);//短编码和对象
        // A stored group counts as unchanged only when some new row holds all of its dimensions
        // and has the same size. Example: stored {A,B} against new {A,B,C} contains all but
        // differs in size, so the search goes on. With no match, the group is changed or deleted.
        l1:
        for (PermDimGroup dimGroup : oldPermGroup) {
            l2:
            for (Set<String> dimNums : allDimNumsOnNewGroup) {
                for (BasedataPojo dimObj : dimGroup.getDimGroup()) {
                    if (dimNums.contains(dimObj.getNumber()) == false) {
                        // A missing dimension rules out this new row; move to the next one.
                        continue l2;
                    }
                }
                // 所有元素都在则比较大小是否相同
                if (dimNums.size() == dimGroup.getDimGroup().size()) {
                    // An exact match was found; the stored group is unchanged, so go to the next
                    // stored group.
                    continue l1;
                }
            }
            changedGroup.put(dimGroup.getDimShortNumStr(), dimGroup);
        }
        if (changedGroup.size() > 0) {//有维度改变则判断是否有权限数据，有则提示是否需要保存并删除相关权限数据
            // Narrows the changed keys to those that actually have DATA permission records.
            Set<String> dimShortNumStrWithData = MembPermRecordUtil.getDimShortNumStrWithData(
                    this.getModelId(), null, changedGroup.keySet(), null, PermGroupEnum.DATA);
            if (dimShortNumStrWithData != null && dimShortNumStrWithData.size() > 0) {
                String groupNames = changedGroup.values().stream()
                        .filter(group -> dimShortNumStrWithData.contains(group.getDimShortNumStr()))
                        .map(PermDimGroup::getName).collect(Collectors.joining(","));
                this.getView().showConfirm(ResManager.loadResFormat(
                        "维度组合：%1，已经存在权限记录，修改或删除维度组合后，权限记录将被清除，是否继续？",
                        "PermDimGroupSettingPlugin_3", "epm-eb-formplugin", groupNames),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("delChangeDimGroup"));
                // Caches the keys with data so that saveData, reached through confirmCallBack,
                // deletes their records.
                this.getOrCache2DelShortNumStrs(dimShortNumStrWithData);
                return true;
            }
        }
        // Replaces any earlier cached keys with an empty set, so saveData deletes no records.
        this.getOrCache2DelShortNumStrs(Collections.emptySet());
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("delChangeDimGroup".equals(callBackId)) {
            // Only Yes saves. No leaves the form open and unsaved.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.saveData();
            }
        }
    }

    private void saveData() {
        // Keys cached by checkChange, or an empty set if nothing is cached.
        Set<String> toDelShortNumStrs = this.getOrCache2DelShortNumStrs(null);
        try (TXHandle tx = TX.required("saveData: PermDimGroup")) {
            try {
                // Read before saving so addOpLog can compare old and new combinations.
                List<PermDimGroup> oldPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());
                //删除修改过的维度组合的权限数据
                Set<Long> mainIds = MembPermRecordUtil.getMainRecordIdByDims(this.getModelId(), toDelShortNumStrs, PermGroupEnum.DATA);
                MembPermRecordUtil.delPermRecord(null, mainIds);
                DimMembPermVerHelper.updateVer4DimShortNums(toDelShortNumStrs, this.getModelId(), true);
                OperateOption op = OperateOption.create();
                // Saves the form's own data entity through the "save" operation of
                // eb_permdimgroup.
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "eb_permdimgroup",
                        new DynamicObject[]{this.getModel().getDataEntity(true)}, op);
                if (operationResult.isSuccess()) {
                    //记录操作日志
                    List<PermDimGroup> newPermGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());
                    this.addOpLog(oldPermGroup, newPermGroup);
                } else {
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    // A single message is shown as a tip; several are joined by newlines in one
                    // message box.
                    if (allErrorOrValidateInfo.size() == 1) {
                        this.getView().showTipNotification(allErrorOrValidateInfo.get(0).getMessage());
                    } else {
                        List<String> allMessage = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage)
                                .collect(Collectors.toList());
                        this.getView().showMessage(ResManager.loadKDString("保存失败",
                                "PermDimGroupSettingPlugin_4", "epm-eb-formplugin"), String.join("\n", allMessage), MessageTypes.Default);
                    }
                    // Rolls back the record deletions and returns, leaving the form open for
                    // correction.
                    tx.markRollback();
                    return;
                }
            } catch (Throwable ex) {
                // Any other failure also rolls back, then propagates.
                tx.markRollback();
                throw ex;
            }
        }
        // Reached only after a successful save. Marks the model unchanged, hands "ok" to the
        // parent form and closes.
        this.getModel().setDataChanged(false);
        this.getView().returnDataToParent("ok");
        this.getView().close();
    }

    /**
     * Matches groups by short-number key. Example: old {X:"G1", Y:"G2"} and new {Y, Z:"G3"} give
     * added "G3," and deleted "G2". The added text keeps its trailing comma. Any exception,
     * including duplicate keys in toMap, is swallowed, so logging never affects the finished save.
     */
    private void addOpLog(List<PermDimGroup> oldPermGroup, List<PermDimGroup> newPermGroup) {
        try {
            Map<String, String> oldGroupMap = oldPermGroup.stream().collect(Collectors.toMap(PermDimGroup::getDimShortNumStr, PermDimGroup::getName));
            StringBuilder newGroupStr = new StringBuilder();
            for (PermDimGroup group : newPermGroup) {
                if (null == oldGroupMap.remove(group.getDimShortNumStr())) {
                    newGroupStr.append(group.getName()).append(',');
                }
            }
            String delGroupStr = String.join(",", oldGroupMap.values());
            String addGroupStr = "";
            String allGroupStr = "";
            if (newGroupStr.length() > 0 && oldGroupMap.size() > 0) {
                allGroupStr = ResManager.loadResFormat("增加了维度组合“%1”，删除了维度组合“%2”",
                        "PermDimGroupSettingPlugin_10", "epm-eb-formplugin", newGroupStr, delGroupStr);
            } else if (newGroupStr.length() <= 0 && oldGroupMap.size() > 0) {
                allGroupStr = ResManager.loadResFormat("删除了维度组合“%1”", "PermDimGroupSettingPlugin_11", "epm-eb-formplugin", delGroupStr);
            } else if (newGroupStr.length() > 0 && oldGroupMap.size() <= 0) {
                allGroupStr = ResManager.loadResFormat("增加了维度组合：%1。", "PermDimGroupSettingPlugin_9", "epm-eb-formplugin", newGroupStr);
            } else {
                // Neither added nor deleted: both parts are empty, so the description is empty.
                allGroupStr = addGroupStr + delGroupStr;
            }
            String modelNumber = this.getIModelCacheHelper().getModelobj().getNumber();
            IDataEntityType dataEntityType = this.getModel().getDataEntityType();
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("确定", "PermDimGroupSettingPlugin_7", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("对体系“%1$s”的授权维度组合%2$s的操作", "PermDimGroupSettingPlugin_8", "epm-eb-formplugin");
            // Logs under the BGBD application with the form entity's name, the model number and
            // the change text.
            OperationLogUtil.log(ApplicationTypeEnum.BGBD.getAppnum(), dataEntityType.getName(), "", "",
                    opNameBridge, opDescBridge, modelNumber, allGroupStr);
        } catch (Exception ignored) {
            //ignore
        }
    }

    /**
     * A null argument reads, and a non-null one writes. Writing stores the set as JSON under
     * "2DelShortNumStr" and returns the same set. Reading with nothing cached gives an empty set.
     */
    private Set<String> getOrCache2DelShortNumStrs(Set<String> dimShortNumStrs) {
        final String key = "2DelShortNumStr";
        if (dimShortNumStrs == null) {
            String cacheStr = this.getPageCache().get(key);
            if (notEmpty(cacheStr)) {
                // Deserialised as a raw Set, so the element type comes from the JSON content.
                dimShortNumStrs = SerializationUtils.fromJsonString(cacheStr, Set.class);
            } else {
                dimShortNumStrs = new HashSet<>(1);
            }
        } else {
            this.getPageCache().put(key, SerializationUtils.toJsonString(dimShortNumStrs));
        }
        return dimShortNumStrs;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Acts only when the list returned a selection.
        if (dimGroupKey.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            this.fillBackDimGroup((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
        }
    }

    private void fillBackDimGroup(ListSelectedRowCollection selectedRows) {
        // Accepts 2 to 6 selected dimensions inclusive; any other count throws KDBizException and
        // the field is left as it was.
        if (selectedRows.size() >= 2 && selectedRows.size() <= 6) {
            Set<Object> pkIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            List<Long> dimIds = new LinkedList<>();
            // Keeps the model's dimension-list order rather than selection order, and drops
            // selected ids not in that list.
            modelCacheHelper.getDimensionList().forEach(dimension -> {
                if (pkIds.contains(dimension.getId())) {
                    dimIds.add(dimension.getId());
                }
            });
            // Replaces the whole field value with the chosen dimension ids.
            this.getModel().setValue(dimGroupKey, dimIds.toArray());
        } else {
            throw new KDBizException(ResManager.loadKDString("同一行记录至少需要2个以上6个以下的维度。",
                    "PermDimGroupSettingPlugin_5", "epm-eb-formplugin"));
        }
    }
}
