/*
 * Lets an operator look up which dimension members a user or user group holds a chosen permission
 * type on, inside a selected model and, for some models, a business range. The "search" button
 * lists members of one dimension that pass or fail the check, depending on needhasperm. The
 * "btn_checkperm" button checks every combination of the members picked on the membergroupentity
 * rows, one row per dimension, and lists the combinations that match. Changing the model resets
 * the dimension and range fields and rebuilds those rows. Most actions call getModelId first,
 * which aborts with a prompt while no model is chosen.
 */
package kd.epm.eb.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * Acts as its own F7 filter listener for three fields, and pairs each confirm or picker callback
 * id with a handler further down.
 */
public class MembPermSearchPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the result grid; searchPerm and checkMemberGroupPerm each empty it and then refill
     * it.
     */
    private static final String entryentity = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addF7SelectListener(this, "dimension", "bizrange", "model");
        addItemClickListeners("toolbarap");
        // groupmember is registered for clicks so that clicking it opens the custom multi-select
        // member picker in click().
        addClickListeners("groupmember");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Key = beforeF7SelectEvent.getProperty().getName();

        switch (f7Key) {
            case "dimension":
            case "bizrange":
                // Limits the dimension and business range lists to the current model; because
                // getModelId throws when no model is chosen, opening either picker first shows the
                // "choose a model" prompt instead.
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("model", "=", this.getModelId()));
                break;
            case "model":
                List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
                beforeF7SelectEvent.getCustomQFilters().addAll(modelFilter);
                break;
        }
    }

    @Override
    public Long getModelId()
    {
        // Null while the model field is empty, which is the case turned into a user-facing
        // exception below.
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "MembPermSearchPlugin_0", "epm-eb-formplugin"));
        } else {
            return modelId;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propKey = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();

        switch (propKey) {
            case "model":
                // The old dimension and range belong to the previous model, so they are cleared
                // before setBizCtrlRangeView, which may then put a default range back.
                getModel().setValue("dimension", null);
                getModel().setValue("bizrange", null);
                setBizCtrlRangeView();
                updateMemberGroupEntity();
                break;
            case "user":
                // User and user group are kept mutually exclusive: picking one clears the other,
                // while clearing one (new value null) leaves the other alone.
                if(newVal != null) getModel().setValue("usergroup", null);
                break;
            case "usergroup":
                if(newVal != null) getModel().setValue("user", null);
                break;
            case "groupmember":
                // When the displayed member numbers of the current row are cleared, the hidden ids
                // are cleared as well, since checkMemberGroupPerm reads only groupmembid.
                if(isEmpty(newVal)) {
                    int rowIndex = getModel().getEntryCurrentRowIndex("membergroupentity");
                    getModel().setValue("groupmembid", null, rowIndex);
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "search":
                searchPerm();
                break;
            case "clean":
                // The callback id "cleanPermCache" is the one matched in confirmCallBack.
                this.getView().showConfirm(ResManager.loadKDString("确认清除所有体系的成员权限缓存？", "MembPermSearchPlugin_7", "epm-eb-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("cleanPermCache", this));
                break;
            case "btn_checkperm":
                checkMemberGroupPerm();
                break;
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = getClickCtrlKey(evt);
        if("groupmember".equals(key)){
            // Acts on the current membergroupentity row; that row's groupdimnum picks the
            // dimension the picker shows.
            int rowIndex = getModel().getEntryCurrentRowIndex("membergroupentity");
            Long modelId = getModelId();
            String dimNum = (String) getModel().getValue("groupdimnum", rowIndex);
            // Multi-select picker whose result comes back as ListSelectedRow entries;
            // getbizModelId may pass null when no range is chosen.
            MemberF7Parameter f7Parameter = NewF7Utils.multipleF8(getModelId(), NewF7Utils.getDimension(modelId, dimNum), ListSelectedRow.class.getName());
            f7Parameter.setBusModelId(getbizModelId());
            f7Parameter.setCanSelectRoot(true);
            f7Parameter.setShowCustomProperty(true);
            f7Parameter.setLockRangeSelect(true);
            f7Parameter.setDefRangeValue(RangeEnum.ALL);
            f7Parameter.setShowAnalyseMember(true);
            // The action id "groupmember" is handled in closedCallBack.
            NewF7Utils.openF8(getView(), f7Parameter, new CloseCallBack(this, "groupmember"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // A null return, such as closing the picker without confirming, leaves the row unchanged.
        if("groupmember".equals(actionId) && closedCallBackEvent.getReturnData() != null){
           int rowIndex = getModel().getEntryCurrentRowIndex("membergroupentity");
           String currentNumVal = (String) getModel().getValue("groupmember", rowIndex);
           String currentIdVal = (String) getModel().getValue("groupmembid", rowIndex);

           // Ids and numbers are merged into sets with what the row already holds, so repeated
           // picks add up and duplicates drop out; for example, "A,B" plus a pick of B and C gives
           // three numbers. The two sets are joined separately.
           Set<String> ids = new HashSet<>(16);
           Set<String> numbers = new HashSet<>(16);

            if (notEmpty(currentIdVal)) {
                for (String id : currentIdVal.split(",")) {
                    ids.add(id);
                }
            }
           if (notEmpty(currentNumVal)) {
               for (String num : currentNumVal.split(",")) {
                   numbers.add(num);
               }
           }
           ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
           rows.forEach(row -> {
                ids.add(row.getPrimaryKeyValue().toString());
                numbers.add(row.getNumber());
           });
           getModel().setValue("groupmember", String.join(",", numbers), rowIndex);
           getModel().setValue("groupmembid", String.join(",", ids), rowIndex);
           // Marks the row's dimension as one to be permission-checked.
           getModel().setValue("checkpermdim", true, rowIndex);
        }
    }

    /**
     * Id of the chosen business range, or null when none is chosen.
     */
    private Long getbizModelId() {
        return (Long) getValue("bizrange", "id");
    }

    private void checkMemberGroupPerm() {
        Long modelId = getModelId();
        Long bizRangeId = getbizModelId();
        String permTypeNum = (String) getValue("permtype", null);

        // Returns with no message when the permission type is missing, or when a BGMD model has no
        // business range.
        if (isEmpty(modelId) || isEmpty(permTypeNum)
                || (ModelServiceHelper.isBGMDModel(modelId) && isEmpty(bizRangeId))){
            return;
        }

        Long userId = (Long) getValue("user", "id");
        Long userGrouopId = (Long) getValue("usergroup", "id");
        if (isEmpty(userGrouopId) && isEmpty(userId)) {
            throw new KDBizException(ResManager.loadKDString("请选择用户或用户组。", "MembPermSearchPlugin_2",
                    "epm-eb-formplugin"));
        }
        // valueOf throws if permtype holds a name that is not a DimMembPermType constant.
        DimMembPermType permTypeEnum = DimMembPermType.valueOf(permTypeNum);

        DynamicObjectCollection memberRows = getModel().getEntryEntity("membergroupentity");
        MemberObj memberObj;
        // members and dimNums are parallel lists: index i of dimNums is the dimension of
        // members.get(i), and both take only rows with ids. toCheckDimNums is separate and takes
        // each row flagged checkpermdim, even one without members.
        List<List<MemberObj>> members = new ArrayList<>(memberRows.size());
        List<String> dimNums = new ArrayList<>(memberRows.size());
        List<String> toCheckDimNums = new ArrayList<>(memberRows.size());

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        // Dimensions are keyed by number, drawn from the whole model without a range or from the
        // business range otherwise; a row whose dimension is missing here is skipped.
        // Collectors.toMap throws on duplicate numbers.
        Map<String, Dimension> dimensionMap = isEmpty(bizRangeId) ?
                iModelCacheHelper.getDimensionList().stream().collect(Collectors.toMap(BaseCache::getNumber, dim -> dim)) :
                iModelCacheHelper.getDimensionListByBusModel(bizRangeId).stream().collect(Collectors.toMap(BaseCache::getNumber, dim -> dim));
        // Maps each dimension number to its view for the business range; a dimension with no entry
        // looks members up with a null view id.
        Map<String, Long> viewsByBusModel = iModelCacheHelper.getViewsByBusModel(bizRangeId);

        for(DynamicObject row : memberRows){
            Dimension dimension = dimensionMap.get(row.getString("groupdimnum"));
            if (dimension == null) {
                continue;
            }
            if (row.getBoolean("checkpermdim")) {
                toCheckDimNums.add(dimension.getNumber());
            }
            String memberStr = row.getString("groupmembid");
            if (notEmpty(memberStr)){
                dimNums.add(dimension.getNumber());
                List<MemberObj> memberItems = new ArrayList<>(16);
                Long viewId = viewsByBusModel.get(dimension.getNumber());
                for (String membId : memberStr.split(",")) {
                    Long id = Long.valueOf(membId);
                    // An id is first resolved as a member of the dimension's view, then as a
                    // custom property value; an id that matches neither is dropped. Long.valueOf
                    // throws on an id that is not numeric.
                    Member member = dimension.getMember(viewId, id);
                    if (member != null) {
                        memberObj = new MemberObj(id, member.getNumber(), member.getName(), true);
                    } else {
                        // 查询自定义成员
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), id);
                        if (propertyValue != null) {
                            memberObj = new MemberObj(id, propertyValue.getNumber(), propertyValue.getName(), false);
                        } else {
                            continue;
                        }
                    }
                    memberItems.add(memberObj);
                }
                members.add(memberItems);
            }
        }

        // Returns silently, leaving the result grid untouched, when no row is flagged for
        // checking.
        if (toCheckDimNums.isEmpty()) {
            return;
        }

        // 获取权限处理器
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, bizRangeId, toCheckDimNums,
                permTypeEnum == DimMembPermType.GIVE,
                userId == null ? userGrouopId : userId, permTypeEnum);
        // The checker is built for the user when one is set, otherwise for the group; with all
        // permissions, only a tip is shown and the grid is not cleared.
        if (permChecker.hasAllPerm()) {
            // 有所有权限
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户/用户组是当前体系的管理员或当前维度不控制“%1”权限。",
                    "MembPermSearchPlugin_4", "epm-eb-formplugin", permTypeEnum.getName()));
        } else {

            // Old results are removed before the combinations are written.
            getModel().deleteEntryData(entryentity);

            DynamicObjectCollection permMemberRows = getModel().getEntryEntity(entryentity);
            // One map and three builders are reused for every combination; each combination
            // overwrites the same dimension keys, because dimNums never changes.
            Map<String, MemberItem> memberItemMap = new HashMap<>();
            StringBuilder nameBuilder = new StringBuilder();
            StringBuilder numbreBuilder = new StringBuilder();
            StringBuilder idBuilder = new StringBuilder();
            // Chooses whether combinations that pass or those that fail are listed; the cast
            // unboxes, so a null value would throw.
            boolean checkHasPerm = (boolean) getValue("needhasperm", null);
            // 计算笛卡尔积，然后逐个检查权限
            CommonServiceHelper.buildDescartes(members, memberGroup -> {
                for (int i = 0; i < dimNums.size(); i++) {
                    // Pairs memberGroup.get(i) with dimNums.get(i), so it takes the combination's
                    // members in the same order as the members lists.
                    MemberObj dimMemberObj = memberGroup.get(i);
                    // 记录该组成员在各个维度上的成员
                    memberItemMap.put(dimNums.get(i), new MemberItem(dimMemberObj.isMember, dimMemberObj.getId()));
                }
                boolean hasPerm = permChecker.check(memberItemMap);

                // 符合条件，把内容打印到界面上
                if ((checkHasPerm && hasPerm) || (!checkHasPerm && !hasPerm)) {
                    DynamicObject newRow = permMemberRows.addNew();
                    memberGroup.forEach(memb -> {
                        nameBuilder.append(memb.getName()).append(',');
                        numbreBuilder.append(memb.getNumber()).append(',');
                        idBuilder.append(memb.getId()).append(',');
                    });

                    // Drops the trailing comma, for example "A,B," becomes "A,B".
                    nameBuilder.deleteCharAt(nameBuilder.length() - 1);
                    numbreBuilder.deleteCharAt(numbreBuilder.length() - 1);
                    idBuilder.deleteCharAt(idBuilder.length() - 1);

                    newRow.set("name", nameBuilder.toString());
                    newRow.set("number", numbreBuilder.toString());
                    newRow.set("id", idBuilder.toString());

                    // Resets the shared builders so the next combination starts empty.
                    nameBuilder.setLength(0);
                    numbreBuilder.setLength(0);
                    idBuilder.setLength(0);
                }

                return false;
            });
            // Rows were added straight to the collection with addNew, so the entry cache and the
            // grid must be refreshed explicitly.
            this.getModel().updateEntryCache(permMemberRows);
            this.getView().updateView(entryentity);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        // Only the clear-cache confirmation is handled, and only a Yes answer acts on it.
        if(callBackId.equals("cleanPermCache")) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                cleanPermCache();
            }
        }
    }

    private void updateMemberGroupEntity() {
        Long modelId = getModelId();
        IDataModel dataModel = getModel();
        // Rows are always emptied first, then one row is made per dimension of the whole model,
        // not of the business range.
        dataModel.deleteEntryData("membergroupentity");
        if(notEmpty(modelId)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // Rows are created in bulk and then filled by index from 0, which matches because the
            // entry was just emptied.
            dataModel.batchCreateNewEntryRow("membergroupentity", dimensionList.size());

            for (int i = 0; i< dimensionList.size(); i++){
                Dimension dimension = dimensionList.get(i);
                dataModel.setValue("groupdim", dimension.getName(), i);
                dataModel.setValue("groupdimnum", dimension.getNumber(), i);
            }
        }
    }

    private void setBizCtrlRangeView() {
        Long modelId = (Long) getValue("model", "id");
        if (modelId != null) {
            // The business range field is shown only for BGMD models; for BG models, the default
            // business model, if any, is filled in. Nothing changes while the model is empty.
            getView().setVisible(ModelServiceHelper.isBGMDModel(modelId), "bizrange");
            if (ModelUtil.isBGModel(modelId)) {
                // 设置业务模型默认值
                DynamicObject defaultObj = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                if (defaultObj != null)
                    getModel().setValue("bizrange", defaultObj.getLong("id"));
            }
        }
    }

    private void searchPerm() {
        Long modelId = getModelId();
        String dimNum = (String) getValue("dimension", "number");
        if (dimNum == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择维度", "MembPermSearchPlugin_1", "epm-eb-formplugin"));
        }
        Long bizRangeId = getbizModelId();

        // A BGMD model needs a business range (null or 0 is rejected); any other model always uses
        // 0, whatever the field holds.
        if (ModelServiceHelper.isBGMDModel(modelId)) {
            if (bizRangeId == null || bizRangeId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "MembPermSearchPlugin_8", "epm-eb-formplugin"));
            }
        } else {
            bizRangeId = 0L;
        }
        // When both are set, the user id is used in preference to the group id.
        Long userId = (Long) getValue("user", "id");
        Long userGrouopId = (Long) getValue("usergroup", "id");
        if (userId == null && userGrouopId == null) {
            throw new KDBizException(ResManager.loadKDString("请选择用户或用户组。", "MembPermSearchPlugin_2",
                    "epm-eb-formplugin"));
        }
        String permTypeNum = (String) getValue("permtype", null);
        if (isEmpty(permTypeNum)) {
            throw new KDBizException(ResManager.loadKDString("请先选择权限类型。", "MembPermSearchPlugin_3",
                    "epm-eb-formplugin"));
        }

        DimMembPermType permTypeEnum = DimMembPermType.valueOf(permTypeNum);

        boolean needHasPerm = (boolean) getValue("needhasperm", null);
        // A null result means the subject has all permissions; an empty set means none and yields
        // an empty grid.
        Set<Long> membIds = DimMembPermHelper.getPermMemberIds(userId == null ? userGrouopId : userId, dimNum, modelId,
                bizRangeId, null, permTypeEnum, needHasPerm);
        IDataModel dataModel = getModel();

        dataModel.deleteEntryData(entryentity);
        if (membIds == null) {
            // 有所有权限
            this.getView().showTipNotification(ResManager.loadResFormat("当前用户/用户组是当前体系的管理员或当前维度不控制“%1”权限。",
                    "MembPermSearchPlugin_4", "epm-eb-formplugin", permTypeEnum.getName()));
        } else {
            // Members not found in the cache are still listed, with a blank name and number, so
            // their ids remain visible.
            DynamicInfoCollection membInfo = new DynamicInfoCollection("memberInfo - name,id,number",
                    new String[]{"name", "id", "number"});
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Long viewId = modelCacheHelper.getViewByBusModelAndDimNumber(bizRangeId, dimNum);
            for (Long membId : membIds) {
                Member member = modelCacheHelper.getMember(dimNum, viewId, membId);
                if (member != null) {
                    membInfo.addInfo(new Object[]{member.getName(), membId, member.getNumber()});
                } else {
                    membInfo.addInfo(new Object[]{"", membId, ""});
                }
            }

            if (!membInfo.isEmpty()) {
                // Rows are made in bulk and filled by index from 0; the entry was emptied above,
                // so the indexes line up.
                dataModel.batchCreateNewEntryRow(entryentity, membInfo.getValues().size());
                int rowNum = 0;

                for (DynamicInfoCollection.InfoObject memb : membInfo.getValues()) {
                    DynamicObject row = dataModel.getEntryRowEntity(entryentity, rowNum);
                    row.set("name", memb.getValueByPropName("name"));
                    row.set("id", memb.getValueByPropName("id"));
                    row.set("number", memb.getValueByPropName("number"));
                    ++rowNum;
                }
            }
        }
        // The refresh runs on every path, including the all-permissions tip, so the emptied grid
        // is shown.
        getView().updateView(entryentity);
    }

    private void cleanPermCache() {
        // Loads every permission version record (null filter), raises each version by one and
        // saves them; the success tip is shown even when there are no records.
        DynamicObject[] allVersionObjs = BusinessDataServiceHelper.load("eb_membpermversion", "id,version", null);
        if (allVersionObjs != null && allVersionObjs.length > 0) {
            for (DynamicObject obj : allVersionObjs) {
                obj.set("version", obj.getLong("version") + 1);
            }
            SaveServiceHelper.save(allVersionObjs);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("清理成功", "MembPermSearchPlugin_6", "epm-eb-formplugin"));
    }

    /**
     * One resolved pick for the combination check: isMember is true for a dimension member and
     * false for a custom property value, and it is passed into MemberItem.
     */
    private static class MemberObj {
        private Long id;
        private String number;
        private String name;
        private boolean isMember;

        public MemberObj(Long id, String number, String name, boolean isMember) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.isMember = isMember;
        }

        public Long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public boolean isMember() {
            return isMember;
        }
    }
}
