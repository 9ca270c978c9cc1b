/*
 * Edits the receiver list of one task package (eb_tasklist), chosen by the "taskPackageId" form
 * parameter. When new data is created, the package's stored receivers are copied into the entry
 * grid. Two toolbar items open user or user-group list pickers, and their close callbacks append
 * the picked ids as new grid rows. OK rebuilds the package's receiver collection from the grid,
 * saves it, writes a log entry, returns true to the parent and closes. Each picker hides ids
 * already in the grid, the current user, and model-permission entries of the same kind.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务授权
 *
 * */
public class BgTaskEmpowerPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String SEL_USERGROUP = "btn_sel_usergroup";
    private static final String SEL_USER = "btn_sel_user";
    /**
     * Key of the receiver grid that every entry method reads or writes; each row holds
     * receivertype and receiveruser.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        // Items of this toolbar reach itemClick, where the two picker keys are matched ignoring
        // case.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid always starts from the package as saved, not from any earlier edits.
        refreshEntryData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            // 执行任务授权
            taskEmpower();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if (SEL_USERGROUP.equalsIgnoreCase(itemKey)) {
            // 选择用户组，会根据已选用户进行过滤
            showUserOrGroupForm(UserTypeEnum.USERGROUP, "addBaseUserGroup");
        } else if (SEL_USER.equalsIgnoreCase(itemKey)) {
            // 选择用户
            showUserOrGroupForm(UserTypeEnum.USER, "addBaseUser");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionKey = event.getActionId();

        Object backData = event.getReturnData();
        // A picker closed without a return value adds no rows.
        if (backData == null) {
            return;
        }

        switch (actionKey) {
            case "addBaseUser":
            case "addBaseUserGroup":
                handleUserClosedCallBack(actionKey, backData);
                break;
            default:
                break;
        }
    }

    private void handleUserClosedCallBack(String actionKey, Object backData) {
        // Only the two picker callbacks are routed here, so the return data is taken to be their
        // list selection.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;

        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> selectIds.add(row.getPrimaryKeyValue()));

        IDataModel dataModel = this.getModel();
        String userType = UserTypeEnum.USER.getCode();
        if ("addBaseUserGroup".equals(actionKey)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }

        // New rows go after the existing ones. For example, with 3 rows and 2 picks, rows 3 and 4
        // are created and filled with selectIds 0 and 1 through i - counts.
        int counts = dataModel.getEntryRowCount(ENTRY_ENTITY);
        dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, selectIds.size());

        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("receivertype", userType, i);
            this.getModel().setValue("receiveruser", selectIds.get(i - counts), i);
        }

        dataModel.updateCache();
    }

    /**
     * 任务授权，将分录中的接收人保存到任务包
     */
    private void taskEmpower() {
        Long selTaskPackageId = getSelTaskPackageId();
        DynamicObject taskPackage = BusinessDataServiceHelper.loadSingle(
                "eb_tasklist",
                "receiver.seq,receiver.receivertype,receiver.receiveruser",
                new QFilter("id", "=", selTaskPackageId).toArray()
        );

        // The package is reloaded at save time; if it has been deleted, a tip is shown, nothing is
        // saved and the form stays open.
        if (taskPackage == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("将要授权的任务包不存在，已经被删除。", "BgTaskEmpowerPlugin_0", "epm-eb-formplugin")
            );
            return;
        }

        DynamicObjectCollection receiver = taskPackage.getDynamicObjectCollection("receiver");
        // Receivers are replaced as a whole, so rows removed from the grid are dropped from the
        // package on save.
        receiver.clear();

        DynamicObjectCollection rowEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject dynamicObject : rowEntity) {
            String receiverType = dynamicObject.getString("receivertype");
            Long receiverUser = dynamicObject.getLong("receiveruser.id");
            // Rows lacking a type or a user are skipped, so blank grid rows never reach the stored
            // collection.
            if (StringUtils.isEmpty(receiverType) || IDUtils.isEmptyLong(receiverUser)) {
                continue;
            }

            DynamicObject addNew = receiver.addNew();
            // Grid seq starts at 1 and the stored seq starts at 0, so grid row 1 is stored as 0.
            addNew.set("seq", dynamicObject.getInt("seq") - 1);
            addNew.set("receivertype", receiverType);
            addNew.set("receiveruser", receiverUser);
        }

        SaveServiceHelper.save(new DynamicObject[]{taskPackage});
        writeLog(
                "authorization",
                new MultiLangEnumBridge("任务授权", "BgTaskEmpowerPlugin_1", "epm-eb-formplugin"),
                new MultiLangEnumBridge("任务授权成功", "BgTaskEmpowerPlugin_2", "epm-eb-formplugin")
        );
        // The parent gets true only after the save call has returned.
        this.getView().returnDataToParent(true);
        this.getView().close();
    }

    private void refreshEntryData() {
        Long selTaskPackageId = getSelTaskPackageId();
        DynamicObject taskPackage = BusinessDataServiceHelper.loadSingle(
                "eb_tasklist",
                "receiver.seq,receiver.receivertype,receiver.receiveruser",
                new QFilter("id", "=", selTaskPackageId).toArray()
        );

        // The grid is cleared before the null check, so a missing package leaves an empty grid
        // rather than stale rows.
        this.getModel().deleteEntryData(ENTRY_ENTITY);

        if (taskPackage == null) {
            return;
        }

        DynamicObjectCollection receiver = taskPackage.getDynamicObjectCollection("receiver");
        if (CollectionUtils.isNotEmpty(receiver)) {
            // The returned indexes are consumed in receiver order, so the i-th stored receiver
            // fills row index[i].
            int[] index = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, receiver.size());
            int i = 0;
            for (DynamicObject object : receiver) {
                this.getModel().setValue("receivertype", object.getString("receivertype"), index[i]);
                this.getModel().setValue("receiveruser", object.getDynamicObject("receiveruser"), index[i]);
                i++;
            }
        }
    }

    private void showUserOrGroupForm(UserTypeEnum entityType, String callBackKey) {
        // The list form id is the enum code, the same code that is later written to receivertype.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType.getCode(), true);
        addUserAndGroupFilter(entityType, listShowParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }

    private void addUserAndGroupFilter(UserTypeEnum userType, ListShowParameter listShowParameter) {
        // getSelectUserIds hands back a new set, so the ids added below change only the exclusion
        // list, not the grid.
        Set<Long> selectedIds = getSelectUserIds();
        //排除当前用户
        selectedIds.add(getUserId());


        // Model-permission entries whose etype matches the picker kind are excluded too. For
        // example, when picking users, an entry with the user code and eusers id 42 excludes 42,
        // while group entries are ignored.
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObject[] modelManagerList = BusinessDataServiceHelper
                .load("epm_modelperm", "model, modelpermentry, etype, eusers", filter.toArray());

        if (modelManagerList != null && modelManagerList.length > 0) {
            for (DynamicObject dynamicObject : modelManagerList) {
                DynamicObjectCollection modelpermentry = dynamicObject.getDynamicObjectCollection("modelpermentry");
                for (DynamicObject object : modelpermentry) {
                    String etype = object.getString("etype");
                    long userId = object.getLong("eusers.id");
                    if (UserTypeEnum.USER == userType) {
                        if (UserTypeEnum.USER.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    } else if (UserTypeEnum.USERGROUP == userType) {
                        if (UserTypeEnum.USERGROUP.getCode().equals(etype)) {
                            selectedIds.add(userId);
                        }
                    }
                }
            }
        }

        // The set always holds at least the current user id, so this filter is added on every
        // call.
        if (!selectedIds.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "not in", selectedIds));
        }
    }

    private Set<Long> getSelectUserIds() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            Set<Long> selectUserIds = new HashSet<>(entryEntity.size());
            for (DynamicObject object : entryEntity) {
                // Ids are taken from every row whatever its receivertype, so user and group ids
                // share one exclusion set.
                selectUserIds.add(object.getLong("receiveruser.id"));
            }
            return selectUserIds;
        } else {
            return new HashSet<>(0);
        }
    }

    private Long getSelTaskPackageId() {
        // The package id comes from the form's custom parameter and is converted by
        // IDUtils.toLong.
        return IDUtils.toLong(getFormCustomParam("taskPackageId"));
    }
}
