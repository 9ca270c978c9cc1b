/*
 * Copies member permission records from one source user or user group to chosen target users and
 * groups within one model. The source and model come from a JSON custom parameter named
 * "sourceInfo", which is parsed once and cached in permParam. After the form opens, the header is
 * filled and the dimension combo is built. Changing the business-model field rebuilds that combo.
 * Toolbar buttons open user or group lists, and their close callback appends target rows to the
 * entry. The confirm button checks the input, gathers the records, clones the source records for
 * each target, batch-saves them, writes an operation log, returns "ok" to the parent and closes.
 */
package kd.epm.eb.formplugin.perm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermCopyFormParam;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Also acts as the F7 listener for the business-model field, so the lookup list can be limited to
 * the current model.
 */
public class MembPermCopyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private final  static String BTN_SURE="btn_sure";
    private final  static String bcr_key = "bizctrlrange";
    private final  static String model_key = "model";
    private final  static String s_user_key = "s_user";
    private final  static String t_user_key = "t_user";
    private final  static String s_userType_key = "s_usertype";
    private final  static String t_userType_key = "t_usertype";
    private final  static String dimList_key = "dimlist";
    /**
     * 选择用户回写 回调标识
     */
    private final static String userSelectSign = "_selectUser";

    /**
     * 分录字段标识
     */
    private final static String userEntryKey = "userentry";

    /**
     * Cache for the parsed form parameter, filled lazily by getPermParam and never reset, so every
     * read in one form instance sees the same object.
     */
    private PermCopyFormParam permParam = null;

    private static final Log log = LogFactory.getLog(MembPermCopyPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap");
        addClickListeners(BTN_SURE);
        // Registering this plugin as the F7 listener on the business-model field is what makes
        // beforeF7Select run for it.
        addF7SelectListener(this, bcr_key);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        if ( bcr_key.equals(proName)) {
            addBCRF7Filter(beforeF7SelectEvent);
        }
    }

    /**
     * Limits the business-model lookup to records whose model equals the model id that
     * initBaseInfo wrote into the model field.
     */
    private void addBCRF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        Long modelId = getModelId();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // 模型
        customQFilters.add(new QFilter(model_key, "=", modelId));
    }

    /**
     * initBaseInfo must run first: updateDimList reads the model id from the model field and the
     * selected business models that initBaseInfo sets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initBaseInfo();
        updateDimList();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Only a business-model change rebuilds the list, because for data permission the
        // dimensions shown depend on which business models are selected.
        if (bcr_key.equals(proName))  {
            updateDimList();
        }
    }


    /**
     * Each combo item uses the dimension or group name as its caption and the short-number string
     * as its value; getSelectedDimShortStr later splits that value on commas.
     */
    private void updateDimList(){
        List<BasedataPojo> dimensionList = getDimAndGroupListToShow();
        ComboEdit comboEdit = (ComboEdit) getControl(dimList_key);
        List<ComboItem> items = new ArrayList<>(16);
        for (BasedataPojo dimension : dimensionList) {
            items.add(new ComboItem(
                    new LocaleString(dimension.getName()),
                    dimension.getNumber()
            ));
        }
        comboEdit.setComboItems(items);
        // The selection is cleared because values picked earlier may no longer be offered after
        // the items are replaced.
        this.getModel().setValue(dimList_key,null);
    }

    /**
     * 获取需要展示的维度
     */
    private List<Dimension> getDimListToShow(){
        PermCopyFormParam permParam = getPermParam();
        boolean isNewEb = isNewEbForm();
        List<Dimension> dimensionList ;
        // Manager permission starts from the model's full dimension list (copied so the cached
        // list is not changed) and removes the dimensions in noCheckDimsOnManPerm, Process,
        // Scenario and, on new forms, InternalCompany.
        if (permParam.getPermGroup() ==  PermGroupEnum.MANAGER) {
            // 管理权限，普通模型 ：维度排除场景和流程
            // 管理权限，新表单：另排除内部往来
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            List<Dimension> dimensions = modelCacheHelper.getDimensionList();
            dimensionList = new ArrayList<>(dimensions);

            dimensionList.removeIf(
                    dim -> DimMembPermHelper.noCheckDimsOnManPerm.contains(dim.getNumber()) ||
                            SysDimensionEnum.Process.getNumber().equals(dim.getNumber()) ||
                            SysDimensionEnum.Scenario.getNumber().equals(dim.getNumber()) ||
                            (isNewEb&& SysDimensionEnum.InternalCompany.getNumber().equals(dim.getNumber()))
            );
        } else {
            // 数据权限,排除场景和流程
            // 数据权限,新表单另排除内部往来
            dimensionList = DimMembPermUtil.getPermControlDim(getModelId());
            // When no business model is needed this set is {0L}, so the reference map is looked up
            // for that single key.
            Set<Long> selectedBCRIds = getSelectedBCRIds();
            // 筛选出被所有选中bcr 引用的维度
            Map<Long, Set<Long>> refDimsByBCRIds = BusinessModelServiceHelper.getRefDimsByBCRIds(selectedBCRIds);
            Iterator<Dimension> dimensionIterator = dimensionList.iterator();
            while (dimensionIterator.hasNext()){
                Dimension dimension = dimensionIterator.next();
                String dimNum = dimension.getNumber();
                boolean allContains = true;
                // A dimension passes only if every selected business model's reference set holds
                // its id. For example, if model A refers to {1,2} and model B to {2,3}, only
                // dimension 2 passes. If the map is empty, the flag stays true and every
                // permission-controlled dimension passes.
                for (Set<Long> dimIds : refDimsByBCRIds.values()) {
                    if(!dimIds.contains(dimension.getId())){
                        allContains = false;
                        break;
                    }
                }
                // 核算维度保留
                if((allContains || SysDimensionEnum.Account.getNumber().equals(dimNum))&&
                        !SysDimensionEnum.Process.getNumber().equals(dimNum)
                        &&!SysDimensionEnum.Scenario.getNumber().equals(dimNum)
                        &&  !(isNewEb && SysDimensionEnum.InternalCompany.getNumber().equals(dimNum))
                        ){
                    // nothing to do
                }else{
                    dimensionIterator.remove();
                }
            }
        }
        return dimensionList;
    }

    /**
     * 获取需要展示的维度组合
     */
    private List<BasedataPojo> getDimAndGroupListToShow() {
        PermCopyFormParam permParam = getPermParam();
        List<Dimension> dimensionList = getDimListToShow();
        List<BasedataPojo> result = new LinkedList<>();
        // With no dimensions, an empty list is returned and no groups are added either.
        if (dimensionList.size()>0) {
            Set<String> dimNums = new HashSet<>(16);
            dimensionList.forEach(dim->{
                dimNums.add(dim.getNumber());
                // The combo value is the short-number string built by DimMembPermUtil, the same
                // format that doCopyPerm later resolves back to dimension numbers.
                result.add(new BasedataPojo(dim.getId(), dim.getName(),DimMembPermUtil.getDimShortNumsStr( dim.getShortNumber()) ));
            });
            // 数据权限 加入维度组合
            if(permParam.getPermGroup() !=  PermGroupEnum.MANAGER){
                // 组合中的维度都存在时才加入
                List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(getModelId());
                // A group is offered only if every dimension in it is already in the list. The
                // return inside the lambda skips only the current group, not the rest.
                permControlDimGroup.forEach(dimGroup->{
                    for (BasedataPojo dimObj : dimGroup.getDimGroup()) {
                        if(!dimNums.contains(dimObj.getNumber())){
                            return;
                        }
                    }
                    result.add(new BasedataPojo(dimGroup.getId(), dimGroup.getName(),dimGroup.getDimShortNumStr() ));
                });
            }
        }
        return result;
    }

    /**
     * Collects the ids from the target column of the entry, which may hold users or groups. Rows
     * with no value are skipped and duplicates collapse into one.
     */
    private Set<Long> getSelectedTargetUsers(){
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(userEntryKey);
        Set<Long> result = new HashSet<>(entryRows.size());
        entryRows.forEach(row->{
            DynamicObject uObj = row.getDynamicObject(t_user_key);
            if (uObj != null) {
                result.add(uObj.getLong("id"));
            }
        });
        return result;
    }
    /**
     * Builds a comma-joined list of target numbers for the operation log, with the trailing comma
     * trimmed.
     */
    private String getSelectedTargetUserStr(){
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(userEntryKey);
        entryRows.forEach(row->{
            DynamicObject uObj = row.getDynamicObject(t_user_key);
            if (uObj != null) {
                sb.append(uObj.getString("number")).append(',');
            }
        });
        if(sb.length()>0){
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }

    /**
     * The multi-select combo stores its value as one comma-separated string. Empty pieces are
     * dropped, so ",A,B," gives {A, B}, and an empty value gives an empty set.
     */
    private Set<String> getSelectedDimShortStr(){
        Set<String> result = new HashSet<>(16);
        String dimsStr = (String) this.getValue(dimList_key, null);
        if (notEmpty(dimsStr)) {
            for (String shortNumStr : dimsStr.split(",")) {
                if (notEmpty(shortNumStr)) {
                    result.add(shortNumStr);
                }
            }
        }
        return result;
    }

    /**
     * When no business model applies, 0L is added so that the non-empty check in doCopyPerm passes
     * and records are queried under id 0. Otherwise the ids are read from the "fbasedataid" rows
     * of the multi-select field.
     */
    private Set<Long> getSelectedBCRIds(){
        Set<Long> result = new HashSet<>(16);
        if (needBizCtrlRange()) {
            DynamicObjectCollection objs = (DynamicObjectCollection) this.getValue(bcr_key, null);
            if (objs != null) {
                objs.forEach(obj->result.add(obj.getLong("fbasedataid.id")));
            }
        } else {
            result.add(0L);
        }
        return result;
    }

    /**
     * Returns an empty string when no business model applies, and writeOpLog then picks the
     * message template that has no business-model part.
     */
    private String getSelectedBCRNumStr(){
        StringBuilder sb = new StringBuilder();
        if (needBizCtrlRange()) {
            DynamicObjectCollection objs = (DynamicObjectCollection) this.getValue(bcr_key, null);
            if (objs != null) {
                objs.forEach(obj->sb.append(obj.getString("fbasedataid.name")).append(','));
            }
        }
        if(sb.length()>0){
            sb.setLength(sb.length()-1);
        }
        return sb.toString();
    }


    /** 数据权限
     ** 外部会计体系不用选择业务模型
     */
    private boolean needBizCtrlRange() {
        PermCopyFormParam permParam = getPermParam();
        return permParam.getPermGroup() ==  PermGroupEnum.DATA
                && !permParam.isEbModel();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "seluser" opens the user list and "selusergrouop" opens the group list; the keys must
        // match the toolbar item keys exactly as spelled.
        if ("seluser".equals(itemKey)) {
            // 选择用户
            openUserListForm(true);
        } else if ("selusergrouop".equals(itemKey)) {
            // 选择用户组
            openUserListForm(false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if (BTN_SURE.equals(btnKey)) {
            doCopyPerm();
        }
    }

    /**
     * Checks run in order and stop at the first failure: business model, then dimension/group,
     * then target. Nothing is saved unless all three are present and every short string resolves.
     */
    private void doCopyPerm(){
        Set<Long> selectedBCRIds = getSelectedBCRIds();
        Set<String> selectedDimShortStr = getSelectedDimShortStr();
        Set<Long> selectedTargetUsers = getSelectedTargetUsers();
        // 校验
        if (isEmpty(selectedBCRIds)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择业务模型。","MembPermCopyPlugin_0",
                    "epm-eb-formplugin")
            );
            return;
        }
        if (isEmpty(selectedDimShortStr)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择维度/维度组合。","MembPermCopyPlugin_1",
                    "epm-eb-formplugin")
            );
            return;
        }
        if (isEmpty(selectedTargetUsers)) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择目标用户或用户组。","MembPermCopyPlugin_2",
                    "epm-eb-formplugin")
            );
            return;
        }
        // 复制操作
        PermCopyFormParam permParam = getPermParam();
        // The source id is added so that one query per dimension returns the source's records
        // together with the targets'. It is removed again before cloning so the source does not
        // receive copies.
        selectedTargetUsers.add(permParam.getSourceUserId());
        IModelCacheHelper modelCacheHelper =getIModelCacheHelper();
        Set<Long> tagetUserRefMainRecord = new HashSet<>(16);
        Long cUser = UserUtils.getUserId();
        Timestamp now = new Timestamp(TimeServiceHelper.now().getTime());
        Map<Long,DimMembPermRecord> mainPermRecord = new HashMap<>(16);
        for(String dimShortNumStr:selectedDimShortStr){
            List<String> dimNumsByShortStr = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr,modelCacheHelper);
            // A short string that no longer resolves to dimensions stops the whole copy before
            // anything is saved.
            if (isEmpty(dimNumsByShortStr)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "相关维度：%s不存在。",
                        "MembPermCopyPlugin_8","epm-eb-formplugin",dimShortNumStr)
                );
                return;
            }
            // The outer map values are scanned, and only the inner entries whose key equals the
            // current short string are used. The innermost map goes from user id to that user's
            // record.
            Map<Long, Map<String, Map<Long,DimMembPermRecord>>> allRecord
                    = MembPermRecordUtil.getPermRecordByBizModels(modelCacheHelper,
                    selectedBCRIds,dimNumsByShortStr,selectedTargetUsers,permParam.getPermGroup() ,
                    false,false);
            allRecord.values().forEach(allDimGroupPerm->{
                allDimGroupPerm.forEach((shortNumStr, userPermRecords)->{
                    if (dimShortNumStr.equals(shortNumStr)) {
                        userPermRecords.forEach((userId,permRecord)->{
                            // Records that belong to targets are gathered by id for the save
                            // arguments. Records of the source are keyed by id, so the same record
                            // met again is stored only once.
                            if(!permParam.getSourceUserId().equals(userId)){
                                tagetUserRefMainRecord.add(permRecord.getId());
                            }else {
                                // 如果是复制的源权限记录（以该权限记录为蓝本，复制到其他用户）
                                mainPermRecord.put(permRecord.getId(),permRecord);
                            }
                        });
                    }
                });
            });
        }

        // 需要复制的 主权限记录
        MembPermRecordUtil.fillDetailRecord(mainPermRecord);

        // The copy stops only when neither source nor target records exist. If targets have
        // records but the source has none, saving still runs with an empty list of new records.
        if(mainPermRecord.size()<=0 && tagetUserRefMainRecord.size()<=0){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "暂无可复制的权限记录。","MembPermCopyPlugin_3",
                    "epm-eb-formplugin")
            );
            return;
        }else {
            List<DimMembPermRecord> toSaveMainRecord = new LinkedList<>();
            selectedTargetUsers.remove(permParam.getSourceUserId());
            // Every target gets a clone of every source record, with the user, modifier and time
            // reset. For example, 2 targets and 3 source records give 6 new records.
            for(Long targetUser:selectedTargetUsers){
                for(DimMembPermRecord permRecord:mainPermRecord.values()){
                    DimMembPermRecord newMainRecord = permRecord.cloneObj();
                    newMainRecord.setUid(targetUser);
                    newMainRecord.setModifierId(cUser);
                    newMainRecord.setModifytime(now);
                    toSaveMainRecord.add(newMainRecord);
                }
            }
            UserInfo userInfo = UserUtils.getUserInfo(permParam.getSourceUserId());
            // UserUtils.getUserInfo returns null for a group (see initBaseInfo), so the raw source
            // id is logged in that case instead of a name.
            String logInfo = "sourceUser:" + (userInfo==null?permParam.getSourceUserId():userInfo.getName());
            BatchPermSaveArgs saveArgs = new BatchPermSaveArgs(tagetUserRefMainRecord,toSaveMainRecord
                    ,selectedTargetUsers,selectedDimShortStr,selectedBCRIds,permParam.getModelId(),
                    MembPermOpType.COPY);
            saveArgs.setLogInfo(logInfo);
            // 批量保存
            MembPermRecordUtil.batchSavePermRecord(saveArgs);
            // 写操作日志
            writeOpLog(selectedDimShortStr);
            // 关闭，触发刷新
            this.getView().returnDataToParent("ok");
            // The parent receives "ok" before the form closes, so it can react to the finished
            // copy.
            this.getView().close();
        }
    }

    /**
     * 写操作日志
     * @param selectedDimShortStr 选中的维度/维度组合简码串
     */
    private void writeOpLog(Set<String> selectedDimShortStr){
        try {
            // 获取选中的业务模型、目标用户及维度名称
            String selectedBCRNumStr = getSelectedBCRNumStr();
            String selectedTargetUserStr = getSelectedTargetUserStr();
            // Collectors.toMap throws IllegalStateException on duplicate keys; the catch below
            // would then skip the log entry.
            Map<String, String> dimGroupMap = DimMembPermUtil.getPermControlDimGroup
                    (getModelId()).stream().collect(Collectors.toMap(PermDimGroup::getDimShortNumStr, PermDimGroup::getName));
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Map<String, String> dimShortNumStrMap = modelCacheHelper.getDimensionList().stream().collect(Collectors.toMap(d -> DimMembPermUtil.getDimShortNumsStr(d.getShortNumber()), BaseCache::getName));
            StringBuilder dimInfo = new StringBuilder();
            // Each short string is looked up first among single dimensions, then among groups. If
            // neither holds it, the text "null" is appended.
            selectedDimShortStr.forEach(dimShortStr->{
                String name = dimShortNumStrMap.get(dimShortStr);
                if (name == null) {
                    name = dimGroupMap.get(dimShortStr);
                }
                dimInfo.append(name).append(',');
            });
            if (dimInfo.length() > 0) {
                dimInfo.setLength(dimInfo.length() - 1 );
            }
            PermCopyFormParam permParam = getPermParam();
            String permType = ResManager.loadKDString("成员%s权限",
                    "MembPermCopyPlugin_9",
                    "epm-eb-formplugin"
                    ,permParam.getPermGroup().getName());
            // Reads the model's "shownumber" property for the message.
            String modelNumber = (String)getValue(model_key, "shownumber");
            // A non-empty business-model string selects the five-argument template; otherwise the
            // four-argument template without a business model is used.
            if(notEmpty(selectedBCRNumStr)){
                // 包含 业务模型
                writeLog(null, "copy"
                        , new MultiLangEnumBridge("复制","MembPermCopyPlugin_5", "epm-eb-formplugin")
                        , new MultiLangEnumBridge("对用户/用户组“%1$s”进行体系“%2$s”、业务模型“%3$s“、维度/维度组合“%4$s”的%5$s操作","MembPermCopyPlugin_6", "epm-eb-formplugin")
                        , selectedTargetUserStr, modelNumber,
                        selectedBCRNumStr, dimInfo.toString(), permType);
            }else {
                // 不含 业务模型
                writeLog(null, "copy"
                        , new MultiLangEnumBridge("复制","MembPermCopyPlugin_5", "epm-eb-formplugin")
                        , new MultiLangEnumBridge("对用户/用户组“%1$s”进行体系“%2$s”、维度/维度组合“%3$s”的%4$s操作","MembPermCopyPlugin_7", "epm-eb-formplugin")
                        , selectedTargetUserStr, modelNumber,
                        dimInfo.toString(), permType);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Opens a multi-select list of users or groups, leaving out model managers, targets already in
     * the entry and the source. The callback key, such as "bos_user_selectUser", carries the list
     * type back to fillBackUsers.
     */
    private void openUserListForm(boolean isUser) {
        String userType = isUser ? "bos_user" : "bos_usergroup";
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(userType, true);
        // 排除某些人员
        List<Long> ignoreUsers = getIgnoreUsers();
        List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("id", "not in", ignoreUsers));
        String callBackKey = userType + userSelectSign;
        showListForm.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(showListForm);

    }

    private List<Long> getIgnoreUsers() {
        List<Long> userIds = new ArrayList<>(16);
        PermCopyFormParam permParam = getPermParam();
        // 模型管理员
        Set<Long> managers = ModelServiceHelper.getManagersByModel(permParam.getModelId(),true,true);
        // 已选过的人员
        Set<Long> selectedTargetUsers = getSelectedTargetUsers();
        userIds.addAll(managers);
        userIds.addAll(selectedTargetUsers);
        // The source is excluded so it cannot be picked as its own target.
        userIds.add(permParam.getSourceUserId());
        return userIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only callbacks whose key ends with the user-select suffix are handled, so other child
        // forms of this view are ignored.
        if (actionId.endsWith(userSelectSign)) {
            fillBackUsers(actionId, returnData);
        }
    }
    /**
     * 单选、多选回填
     * @param actionId 回调标识
     * @param selectedUsers 选中的用户/用户组
     */
    private void fillBackUsers(String  actionId, Object selectedUsers) {
        // Strips the suffix to get the type back, for example "bos_usergroup_selectUser" becomes
        // "bos_usergroup", and creates all rows in one batch.
        if (notEmpty(selectedUsers)) {
            String userType = actionId.replace(userSelectSign, "");
            ListSelectedRowCollection rows = (ListSelectedRowCollection) selectedUsers;
            IDataModel dataModel = this.getModel();
            int[] newRowIndexs = dataModel.batchCreateNewEntryRow(userEntryKey, rows.size());
            // The loop is bounded by both the number of new rows and the number of selections, so
            // it never indexes past either one.
            for (int i = 0; i < newRowIndexs.length && i < rows.size(); i++) {
                ListSelectedRow selectedRow = rows.get(i);
                dataModel.setValue(t_userType_key, userType, newRowIndexs[i]);
                dataModel.setValue(t_user_key, selectedRow.getPrimaryKeyValue(), newRowIndexs[i]);
            }
        }
    }


    /**
     * 初始化界面 信息
     */
    private void initBaseInfo(){
        PermCopyFormParam permParam = getPermParam();
        getModel().setValue(model_key, permParam.getModelId());
        // A null result is taken to mean the source id is a user group; otherwise it is a user.
        UserInfo userInfo = UserUtils.getUserInfo(permParam.getSourceUserId());
        String userType = userInfo==null? "bos_usergroup":"bos_user";
        getModel().setValue(s_userType_key, userType);
        getModel().setValue(s_user_key, permParam.getSourceUserId());
        // 管理权限 隐藏 业务模型,外部会计体系隐藏业务模型
        if (PermGroupEnum.MANAGER == permParam.getPermGroup() ||
                !ModelServiceHelper.isBGMDModel(permParam.getModelId())) {
            this.getView().setVisible(false, bcr_key);
        }
        // 新表单，数据权限默认设置默认业务模型
        if(isNewEbForm() && PermGroupEnum.MANAGER != permParam.getPermGroup() ) {
            DynamicObject defObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", permParam.getModelId());
            if (defObj != null) {
                getModel().setValue(bcr_key,new Object[]{defObj.getLong("id")});
            }
        }
        // The caption changes for data permission because combined dimension groups are also
        // listed there.
        if (PermGroupEnum.MANAGER != permParam.getPermGroup()) {
            FieldEdit dimList = (FieldEdit)this.getControl(dimList_key);
            if(dimList!=null){
                dimList.setCaption(new LocaleString(ResManager.loadKDString(
                        "维度/维度组合",
                        "MembPermCopyPlugin_4","epm-eb-formplugin") ));
            }
        }

    }
    @Override
    public Long getModelId() {
        Object modelId = this.getValue(model_key, "id");
        return ConvertUtils.toLong(modelId);
    }

    /**
     * 获取 传的参数
     */
    private PermCopyFormParam getPermParam(){
        if (permParam == null) {
            String sourceInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("sourceInfo");
            if (isEmpty(sourceInfoStr)) {
                permParam = new PermCopyFormParam();
            } else {
                permParam = SerializationUtils.fromJsonString(sourceInfoStr, PermCopyFormParam.class);
            }
        }
        return permParam;
    }
}
