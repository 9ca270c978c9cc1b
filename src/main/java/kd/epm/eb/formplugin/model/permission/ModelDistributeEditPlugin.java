/*
 * Lets a user edit the list of users and user groups who manage one model, then re-grants
 * permissions when the list is saved. When data is bound, the original grid rows and the set of
 * user ids they cover are cached in the page cache. Toolbar actions add rows through user and
 * user-group pickers, delete rows while protecting the creator, and hand the creator role to
 * someone else in a modal dialog. Each picker or dialog result comes back through closedCallBack.
 * After a successful save, the cached ids lose their permissions, the current ids are granted
 * them, removals and additions are logged, and the form closes.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.enums.ManageTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.serviceHelper.UserDistributeServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class ModelDistributeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry grid holding one row per user or user group; it serves as the control key,
     * the model property and the entry key for row operations.
     */
    private static final String disEntry_ID = "modelpermentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on this toolbar's items (adduser, addusergroup, delentry, transfer) to
        // itemClick.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        BasedataEdit user = this.getControl("baseuser");
        // Registering for both picker fields lets beforeF7Select attach a close callback; without
        // it closedCallBack would never receive the picked rows.
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Snapshot of the rows as loaded; deleteEntryRow and afterDoOperation compare later rows
        // with it by user id.
        DynamicObjectCollection oldmember = (DynamicObjectCollection) this.getModel().getValue(disEntry_ID);

        //记录修改前的用户,用于后续处理.
        this.getPageCache().put("oldEntry", SerializationUtils.serializeToBase64(oldmember));
        // Besides collecting ids, getAllUserId rewrites each row's managetype and caches "creater"
        // and "managerids", which showUserSelect later passes to the transfer dialog.
        Set<Long> omids = getAllUserId();
        this.getPageCache().put("old", SerializationUtils.toJsonString(omids));
        // Clears the dirty flag raised by the managetype writes in getAllUserId, so merely opening
        // the form does not count as an edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addusergroup":
                MulBasedataEdit userGroup = this.getControl("baseusergroup");
                // Opens the user-group picker; the selection returns through closedCallBack under
                // the action id "baseusergroup".
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = this.getControl("baseuser");
                user.click();
                break;
            case "delentry":
                deleteEntryRow(disEntry_ID);
                break;
            case "transfer":
                showUserSelect();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the transfer dialog only when exactly one row is selected, and only if that row is the
     * creator's user row; otherwise it shows a tip and returns.
     */
    private void showUserSelect() {
        EntryGrid eg = this.getControl(disEntry_ID);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            // More than one selected row is rejected with the same message as a non-creator row.
            if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只有体系创建人的权限可被转交。", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                return;
            }

            DynamicObject entry = this.getModel().getEntryRowEntity(disEntry_ID, rows[0]);
            // If the row entity cannot be read, no check is made and the dialog still opens.
            if (entry != null) {
                String type = entry.getString("etype");
                if ("bos_user".equalsIgnoreCase(type)) {
                    DynamicObject user = entry.getDynamicObject("eusers");
                    Long createrId = (Long) this.getModel().getValue("creator_id");
                    // A user row whose user is null also passes this check; only a known user id
                    // that differs from creator_id blocks the transfer.
                    if (user != null && !createrId.equals(user.getLong("id"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有体系创建人的权限可被转交。", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                } else if ("bos_usergroup".equalsIgnoreCase(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有体系创建人的权限可被转交。", "ModelDistributeEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            Map<String, Object> openParameter = new HashMap();
            openParameter.put("formId", "epm_transferselect");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setCaption(ResManager.loadKDString("操作确认", "ModelDistributeEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passes the serialized non-creator user ids and the serialized creator user that
            // getAllUserId cached.
            showParameter.setCustomParam("ids", this.getPageCache().get("managerids"));
            showParameter.setCustomParam("modelName", this.getView().getFormShowParameter().getCustomParam("modelName"));
            showParameter.setCustomParam("creater", this.getPageCache().get("creater"));
            // The dialog updates this epm_modelperm record and its entry rows by the id it gets as modelId.
            showParameter.setCustomParam("modelId", String.valueOf(this.getModel().getDataEntity().getPkValue()));
            // The action id "transfer" is what closedCallBack switches on to apply the returned
            // creator id.
            CloseCallBack closeCallBack = new CloseCallBack(this, "transfer");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择用户", "ModelDistributeEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //保存验证.
        if (args.getSource() instanceof Save) {
            // Runs only for the Save operation; other operations pass through unchanged.
            DynamicObject moelobj = (DynamicObject) this.getModel().getValue("model");
            Long modelId = moelobj.getLong("id");
            //检验当前用户是否有该体系的管理权,若没有, 则取消保存.
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
            if (!modelIds.contains(modelId)) {
                this.getView().showTipNotification(ResManager.loadResFormat("当前用户非%1体系的管理员，不允许指定该体系的管理员。", "ModelDistributeEditPlugin_0", "epm-eb-formplugin", new Object[]{moelobj.getString("name")}));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Deletes the selected rows unless one of them is the creator's user row, and records deleted
     * rows that existed at bind time in the "deleteEntry" cache for the save log.
     */
    private void deleteEntryRow(String entryId) {
        EntryGrid eg = this.getControl(entryId);
        int[] rows = eg.getSelectRows();
        if (rows.length > 0) {
            //体系创建人无法删除.
            Long createrId = (Long) this.getModel().getValue("creator_id");
            boolean check = true;
            // Kept so the cache can be put back if the creator blocks the delete, discarding what
            // this loop recorded.
            String deleteEntryBefore = this.getPageCache().get("deleteEntry");

            String oldEntryStr = this.getPageCache().get("oldEntry");
            DynamicObjectCollection oldEntry = new DynamicObjectCollection();
            if (StringUtils.isNotEmpty(oldEntryStr)) {
                oldEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(oldEntryStr);
            }
            for (int row : rows) {
                DynamicObject entry = this.getModel().getEntryRowEntity(disEntry_ID, row);
                if (entry != null) {
                    String type = entry.getString("etype");
                    if ("bos_user".equalsIgnoreCase(type)) {
                        DynamicObject user = entry.getDynamicObject("eusers");
                        // Stopping at the creator leaves later rows unrecorded; since check is
                        // false no row is deleted and the cache is restored below.
                        if (user != null && user.getLong("id") == createrId) {
                            check = false;
                            this.getView().showTipNotification(ResManager.loadKDString("用户是体系创建人，无法删除。", "ModelDistributeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                            break;
                        }
                    }
                    //组不管控
                    else if ("bos_usergroup".equalsIgnoreCase(type)) {

                    }

                }

                // Recording happens only when a bind-time snapshot exists, so rows added during
                // this edit and then deleted are only logged if they match a snapshot user.
                if (CollectionUtils.isNotEmpty(oldEntry)) {
                    //记录被删除的人
                    String deleteEntryStr = this.getPageCache().get("deleteEntry");
                    DynamicObjectCollection dynamicObjectCollection;
                    if (StringUtils.isEmpty(deleteEntryStr)) {
                        dynamicObjectCollection = new DynamicObjectCollection();
                    } else {
                        dynamicObjectCollection = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(deleteEntryStr);
                    }
                    if (entry != null) {
                        for (DynamicObject dynamicObject : oldEntry) {
                            DynamicObject user = entry.getDynamicObject("eusers");
                            DynamicObject oldUser = dynamicObject.getDynamicObject("eusers");
                            // Matches by user id; the row is added once for every snapshot row
                            // with the same id.
                            if (user.getLong("id") == oldUser.getLong("id")) {
                                dynamicObjectCollection.add(entry);
                            }
                        }
                    }
                    this.getPageCache().put("deleteEntry", SerializationUtils.serializeToBase64(dynamicObjectCollection));
                }
            }
            if (check) {
                // Rows are removed only after the whole selection is checked, and clearEntryState
                // drops the grid's stale selection.
                this.getModel().deleteEntryRows(entryId, rows);
                eg.clearEntryState();
            } else {
                // Reverts to the pre-delete value; null becomes an empty string, which later reads
                // treat as nothing deleted.
                this.getPageCache().put("deleteEntry", deleteEntryBefore == null ? "" : deleteEntryBefore);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ModelDistributeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // A null result, e.g. a picker or dialog closed without choosing, leaves the grid
        // unchanged.
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        if (returnData == null) {
            return;
        }

        // Ids present before this selection is added, so setData2Entry skips rows already in the
        // grid.
        ArrayList<Object> oids = getOldDisIds();

        switch (actionId) {
            case "baseuser":
                setData2Entry((ListSelectedRowCollection) returnData, oids, "bos_user");
                break;
            case "baseusergroup":
                setData2Entry((ListSelectedRowCollection) returnData, oids, "bos_usergroup");
                break;
            case "transfer":
                //设置创建人
                this.getModel().setValue("creator_id", returnData);
                // Called for its side effects: it marks the new creator's row as CREATER, the
                // others as MANAGER, and refreshes the cached creator and manager ids; the
                // returned set is ignored.
                this.getAllUserId();
                break;
            default:
                break;

        }
    }

    /**
     * 将选择的用户（组）添加到分录中.
     *
     * @param rows
     * @param oids 原始的分录用户id
     * @param baseType
     */
    private void setData2Entry(ListSelectedRowCollection rows, ArrayList<Object> oids, String baseType) {
        //确认此次修改中的创建人.
        Long createrId = (Long) this.getModel().getValue("creator_id");
        rows.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(disEntry_ID);
                this.getModel().setValue("etype", baseType, rowIndex);
                if ("bos_user".equalsIgnoreCase(baseType)) {
                    // A picked user equal to the current creator_id gets CREATER; every other
                    // user, and every group row, gets MANAGER.
                    if (p.getPrimaryKeyValue().equals(createrId)) {
                        this.getModel().setValue("managetype", ManageTypeEnum.CREATER.getType(), rowIndex);
                    } else {
                        this.getModel().setValue("managetype", ManageTypeEnum.MANAGER.getType(), rowIndex);
                    }
                } else {
                    this.getModel().setValue("managetype", ManageTypeEnum.MANAGER.getType(), rowIndex);
                }
                this.getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
            }
        });
    }

    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>(16);
        // Takes the eusers key of every row, user rows and group rows alike, so both kinds share
        // one id list.
        this.getModel().getEntryEntity(disEntry_ID).forEach(p -> ids.add(p.getDynamicObject("eusers").getPkValue()));
        return ids;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Uses the property name ("baseuser" or "baseusergroup") as the action id, which is
        // exactly what closedCallBack switches on.
        CloseCallBack closeCallBack = new CloseCallBack(this, evt.getProperty().getName());
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
        evt.getFormShowParameter().setHasRight(true);
        // Only the user picker gets an extra filter; the group picker is unfiltered.
        if ("baseuser".equals(evt.getProperty().getName())) {
            this.beforeF7Select_adduser(evt);
        }
    }

    /**
     * 添加管理员选择界面，过滤掉自己
     *
     * @param evt
     */
    protected void beforeF7Select_adduser(BeforeF7SelectEvent evt) {
        Long userId = UserUtils.getUserId();
        // Hides the current user from the user picker, so users cannot add themselves as managers.
        evt.getCustomQFilters().add(new QFilter("id", "<>", userId));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Row deletion is handled in the grid, so nothing here runs for it, not even the close
        // below.
        if ("deleteentry".equals(e.getOperateKey())) {
            return;
        }
        // The "old" ids are cached in afterBindData; without them there is no baseline for
        // revoking permissions, so nothing is re-granted.
        if ("save".equals(e.getOperateKey()) && issuccess && this.getPageCache().get("old") != null) {

            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            List<Long> omids = (List) SerializationUtils.fromJsonString(this.getPageCache().get("old"), List.class);
            //先删除存在所有原始权限
            FunPermissionHelper.delPermByUser(modelId, omids);
            //再把新的授权
            Set<Long> newIds = getAllUserId();
            // For the EPM app the ids go in one service call; otherwise the root permission is
            // added one user at a time.
            if (AppUtil.isEpmAppId(this.getBizAppId())) {
                DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "addEPMPermByUsers", new Object[]{modelId, new ArrayList<>(newIds)});
            } else {
                for (Long id : newIds) {
                    FunPermissionHelper.addRootPermByUser(modelId, id);
                }
            }
            String oldEntryStr = this.getPageCache().get("oldEntry");
            DynamicObjectCollection oldEntry = new DynamicObjectCollection();
            if (StringUtils.isNotEmpty(oldEntryStr)) {
                oldEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(oldEntryStr);
            }
            //新增的人员
            DynamicObjectCollection addEntry = new DynamicObjectCollection();
            // Added rows are computed only if the bind-time snapshot had rows; with an empty
            // snapshot no addition log is written.
            if (CollectionUtils.isNotEmpty(oldEntry)) {
                DynamicObjectCollection newMember = (DynamicObjectCollection) this.getModel().getValue(disEntry_ID);
                for (DynamicObject dynamicObject : newMember) {
                    // True once the row's user is found in the snapshot; rows left false are the
                    // ones added during this edit.
                    boolean isNew = false;
                    for (DynamicObject object : oldEntry) {
                        DynamicObject user = dynamicObject.getDynamicObject("eusers");
                        DynamicObject oldUser = object.getDynamicObject("eusers");
                        if (user.getLong("id") == oldUser.getLong("id")) {
                            isNew = true;
                            break;
                        }
                    }
                    if (!isNew) {
                        addEntry.add(dynamicObject);
                    }
                }
            }
            String deletedEntryStr = this.getPageCache().get("deleteEntry");
            String modelName = (String) this.getView().getFormShowParameter().getCustomParam("modelName");
            // The removal log is written only when deleteEntryRow recorded rows; an empty string
            // cached after a blocked delete writes nothing.
            if (StringUtils.isNotEmpty(deletedEntryStr)) {
                DynamicObjectCollection deletedEntry = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(deletedEntryStr);
                if (CollectionUtils.isNotEmpty(deletedEntry)) {
                    writeLog(null, "save",
                            new MultiLangEnumBridge("修改保存", "CreaterTransUserSelectPlugin_1","epm-eb-formplugin"),
                            new MultiLangEnumBridge("体系：%1$s ,体系管理员移除：%2$s 成功","CreaterTransUserSelectPlugin_4","epm-eb-formplugin"),
                            new String[]{modelName, getUserNameString(deletedEntry)});
                }
            }
            if (CollectionUtils.isNotEmpty(addEntry)) {
                writeLog(null, "save",
                        new MultiLangEnumBridge("修改保存", "CreaterTransUserSelectPlugin_1","epm-eb-formplugin"),
                        new MultiLangEnumBridge("体系：%1$s ,体系管理员新增：%2$s 成功","CreaterTransUserSelectPlugin_3","epm-eb-formplugin"),
                        new String[]{modelName, getUserNameString(addEntry)});
            }

        }
        // Any successful Save returns a completion message to the parent view and closes this
        // form, whether or not the permission work above ran.
        if (issuccess && e.getSource() instanceof Save) {
            this.getView().returnDataToParent(new LocaleString(ResManager.loadKDString("分配完成。", "ModelDistributeEditPlugin_4", "epm-eb-formplugin", new Object[0])));
            this.getView().close();
        }
    }

    /**
     * 将人员名称拼接为逗号分隔的字符串
     *
     * @return
     */
    private String getUserNameString(DynamicObjectCollection list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        List<String> temp = new ArrayList<>(list.size());
        list.forEach(users -> {
            temp.add(users.getString("eusers.name"));
        });
        return String.join(",", temp);
    }


    /**
     * Collects the user ids that should hold permission: user rows give their own id, group rows
     * give every user the group service returns. It also rewrites each row's managetype and caches
     * "managerids" (all listed users except the creator) and, when found, the serialized "creater"
     * user.
     */
    private Set<Long> getAllUserId() {
        Set<Long> ids = new HashSet(16);
        DynamicObjectCollection oldmember = (DynamicObjectCollection) this.getModel().getValue(disEntry_ID);

        //记录当前的创建人
        Long createrId = (Long) this.getModel().getValue("creator_id");
        //记录体系管理员
        Set<Long> managerids = new HashSet(16);
        for (int i = 0; i < oldmember.size(); i++) {
            DynamicObject mem = (DynamicObject) oldmember.get(i);
            String type = mem.getString("etype");
            Long usid = mem.getLong("eusers.id");
            boolean isCreate = false;
            if ("bos_user".equals(type)) {
                ids.add(usid);
                //如果是体系创建人,则加到创建人中,否则添加到管理员中.
                managerids.add(usid);
                DynamicObject user = mem.getDynamicObject("eusers");
                if (user != null && user.getLong("id") == createrId) {
                    isCreate = true;
                    // Only written when a row matches creator_id; if none matches, an earlier
                    // cached creator stays in place.
                    this.getPageCache().put("creater", SerializationUtils.serializeToBase64(user));
                    //创建人不计入管理员
                    managerids.remove(usid);
                }
            } else {
                // The row's eusers id is used as a group id here, and each returned member's
                // "user" field goes into the result.
                DynamicObjectCollection us = UserDistributeServiceHelper.queryAllUsersByGroupId(usid);
                for (DynamicObject dynamicObject : us) {
                    ids.add(dynamicObject.getLong("user"));
                }
            }
            //设置创建人和管理员.
            this.getModel().setValue("managetype", isCreate ? ManageTypeEnum.CREATER.getType() : ManageTypeEnum.MANAGER.getType(), i);
        }
        this.getPageCache().put("managerids", SerializationUtils.serializeToBase64(managerids));
        return ids;
    }

    @Override
    public Long getModelId(){
        // Reads the model id from the "modelId" custom parameter; a missing or empty value yields
        // 0.
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (StringUtils.isNotEmpty(modelId)){
            return Long.valueOf(modelId);
        }
        return 0L;
    }

    @Override
    public boolean isCheckModel(){
        // Always false, so this plugin asks the base form plugin to skip its model check.
        return false;
    }

}
