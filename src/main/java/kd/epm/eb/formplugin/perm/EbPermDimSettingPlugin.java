/*
 * Lets a user choose which dimensions of a model (体系) are checked for data permissions, with one
 * entry-grid row per dimension. On new data, initModel locks the model field and caches the chosen
 * model id in the page cache under "model". loadEntryData then fills the rows from the saved
 * control dimensions, leaving out the no-check set for the model type, and caches the shown
 * numbers as "OldPermCtrlDims". Saving stores the numbers in one transaction, diffs them against
 * that cache to update permission versions and delete data-permission records of removed
 * dimensions, logs the change, and returns the set to the parent form.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.utils.PermControlDimUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据权限控制维度设置插件
 */
public class EbPermDimSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Serves both as the field key and as the page-cache key that getModelId reads, so the two
     * must stay equal.
     */
    private static final String MODEL = "model";
    /**
     * 按钮上新增一行,删除一行
     */
    private static final String BTN_NEWENTRY = "newentry";
    private static final String BTN_DELETEENTRY = "deleteentry";
    /**
     * 保存按钮
     */
    private static final String BTN_SURE = "btn_sure";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Basedata field in each entry row holding one dimension; its number is read through the path
     * "permcontroldim.number".
     */
    private static final String PERCONTROLDIM = "permcontroldim";
    private static final String INITPERMDIMROWS = "initPermDimRows";
    /**
     * Dimension numbers that are neither shown as loaded rows nor offered in the dimension F7 when
     * the model is an EB model (isModelByEB true).
     */
    private static final Set<String> eb_noCheckDims = new HashSet<>(Arrays.asList(SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.Period.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Process.getNumber()));

    /**
     * No-check set used for any model that is not an EB model; it includes the literal number
     * "BudgetPeriod".
     */
    private static final Set<String> bgmd_noCheckDims = new HashSet<>(Arrays.asList(SysDimensionEnum.Currency.getNumber(),
            SysDimensionEnum.InternalCompany.getNumber(),
            "BudgetPeriod"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initModel must run first, because loadEntryData reads the model id from the page cache
        // that initModel fills.
        initModel();
        initEntry();
    }

    /**
     * 初始化数据
     */
    private void initEntry() {
        loadEntryData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemKey = e.getProperty().getName();
        // Only a model change is handled; choosing a model caches its id, and clearing it removes
        // the cache entry so the reload leaves the grid empty.
        if (MODEL.equals(itemKey)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String modelId = newValue.getString("id");
                this.getView().getPageCache().put(MODEL, modelId);
                // getModelId reads the cache entry written just above, so the put must come first.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), getModelId());
            }else {
                this.getView().getPageCache().remove(MODEL);
            }
            // Reloading also rewrites the "OldPermCtrlDims" cache when the new model has
            // dimensions, so a later save diffs against this model's saved dimensions.
            initEntry();
        }
    }


    /**
     * 根据选的modelid获取维度信息
     */
    private void loadEntryData() {
        IDataModel iDataModel = getModel();
        // Rows are cleared before every reload so switching models never leaves rows of the
        // previous one.
        iDataModel.deleteEntryData(ENTRYENTITY);
        if(IDUtils.isEmptyLong(getModelId()) ){
            return;
        }

        List<Dimension> permControlDim = PermControlDimUtil.getPermControlDim(getModelId());
        // When nothing is saved for the model, the Entity dimension becomes the single default
        // row, provided the model cache has it.
        if(permControlDim.size() == 0){
            Dimension dimension = getIModelCacheHelper().getDimension("Entity");
            if(dimension !=null){
                permControlDim.add(dimension);
            }
        }

        // 过滤掉不校验权限的维度
        if(permControlDim.size() > 0){
            // Example: for an EB model whose saved dimensions are Entity and Period, Period is
            // removed here and only an Entity row is created.
            if(isModelByEB()){
                permControlDim.removeIf(e -> eb_noCheckDims.contains(e.getNumber()));
            }else{
                permControlDim.removeIf(e -> bgmd_noCheckDims.contains(e.getNumber()));
            }
        }

        Set<String> oldPermCtrlDims = new HashSet<>(permControlDim.size());
        if(!permControlDim.isEmpty()){
            // Values are set between beginInit and endInit as initial data, and updateView then
            // refreshes the grid once for all new rows.
            iDataModel.beginInit();
            int[] indexs = iDataModel.batchCreateNewEntryRow(ENTRYENTITY, permControlDim.size());
            for (int i = 0; i < permControlDim.size(); i++) {
                int index = indexs[i];
                Dimension dimension = permControlDim.get(i);
                iDataModel.setValue(PERCONTROLDIM, dimension.getId(), index);
                // Loaded rows are locked, so an existing dimension can only be deleted, not
                // swapped for another.
                this.getView().setEnable(Boolean.FALSE, index, PERCONTROLDIM);

                // 缓存旧的权限控制维度
                oldPermCtrlDims.add(dimension.getNumber());
            }
            iDataModel.endInit();
            this.getView().updateView(ENTRYENTITY);
        }

        // Caches the numbers actually shown, after filtering, so no-check dimensions never count
        // as old and are never treated as removed on save.
        getOrCacheOldPermCtrlDims(oldPermCtrlDims);
    }

    /**
     * Returns false when there is no model cache helper, so the non-EB no-check set applies in
     * that case.
     */
    private boolean isModelByEB() {
        boolean isModelByEB = false;
        IModelCacheHelper iModelCacheHelper = this.getIModelCacheHelper();
        if(iModelCacheHelper!=null){
            isModelByEB = iModelCacheHelper.getModelobj().isModelByEB();
        }
        return isModelByEB;
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields register this plugin, so beforeF7Select branches on the property name.
        this.addClickListeners(new String[]{BTN_SURE,BTN_NEWENTRY,BTN_DELETEENTRY});
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);
        BasedataEdit dimension = (BasedataEdit)this.getControl(PERCONTROLDIM);
        dimension.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if(MODEL.equals(key)){
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) getControl(MODEL)).getQFilters();
            if(qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // The model list keeps the control's own filters and appends the ModelUtil model
            // filters; the list is shown by shownumber.
            List<QFilter> filter = ModelUtil.getModelFilter(this.getView(), true);
            qFilterList.addAll(filter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "shownumber"));
        }else if(PERCONTROLDIM.equals(key)){
            setDimFilter(e);
        }
    }

    private void setDimFilter(BeforeF7SelectEvent e){
        // Throws a business exception when no model is chosen, which stops the dimension F7 from
        // opening.
        if(IDUtils.isEmptyLong(getModelId())){
            throw new KDBizException(ResManager.loadKDString("请选择体系。","EbPermDimSettingPlugin_1","epm-eb-formplugin"));
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) getControl(PERCONTROLDIM)).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>();
        }
        qFilterList.add(new QFilter("model", "=", getModelId()));
        // Dimensions already present in other rows are excluded, so the same dimension cannot be
        // picked twice; the list is also limited to the current model.
        qFilterList.add(new QFilter("number", "not in", this.getSelectedDims()));

        Set<String> noCheckDims = isModelByEB() ? eb_noCheckDims : bgmd_noCheckDims;
        qFilterList.add(new QFilter("number", "not in", noCheckDims));

        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "number"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String type = formOperate.getOperateKey();
        //删除行校验
        if( BTN_DELETEENTRY.equals(type)) {
           // The delete check runs before the operation and works on the grid's current row only,
           // not on every selected row.
           checkDelRows();
        }
    }

    /**
     * 校验删除行
     */
    private void checkDelRows(){
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        // Nothing happens unless at least one grid row is selected.
        if (entryGrid.getSelectRows().length > 0) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            DynamicObject object = (DynamicObject) getModel().getValue(PERCONTROLDIM,entryCurrentRowIndex);
            String value = object!=null? object.getString("number"):null;
            // A row with no dimension chosen is deleted at once, without any permission-record
            // check.
            if(StringUtils.isEmpty(value)){
                // 未选择维度的行直接删除
                getModel().deleteEntryRow(ENTRYENTITY,entryCurrentRowIndex);
            }else {
                // The Entity row always stays; deleting it only shows an error notification.
                if (SysDimensionEnum.Entity.getNumber().equals(value)) {
                    getView().showErrorNotification(ResManager.loadKDString("组织维度验权为默认值，不可删除。","EbPermDimSettingPlugin_2","epm-eb-formplugin"));
                } else {
                    // 查看是否已经存在维度数据权限授权记录;
                    if(checkIsExistPermRecord(value)) {
                        // The confirm message shows the dimension name from the model cache, and
                        // the answer comes back through confirmCallBack under the id "confirmDel".
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
                        this.getView().showConfirm(
                                ResManager.loadResFormat("当前维度“%1”已存在数据权限授权记录。删除权限控制维度后，将不再校验该维度的数据读写等相关权限，确认要删除吗？", "EbPermDimSettingPlugin_3", "epm-eb-formplugin", modelCache.getDimension(value).getName()),
                                MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("confirmDel", this));
                    }else{
                        delRow();
                    }
                }
            }
        }
    }
    /**
     * Maps the dimension id to its related short numbers with getRefDimShortNums, then looks for
     * main records of the DATA permission group; returns false when the dimension is not in the
     * model cache.
     */
    private boolean checkIsExistPermRecord(String dimNumber){
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if(dimension!=null){
            Long modelId = this.getModelId();
            Set<String> dimShortNumStrs = DimMembPermUtil.getRefDimShortNums(Sets.newHashSet(dimension.getId()), modelId);
            // 查询已存在的记录
            Set<Long> mainRecordIds = MembPermRecordUtil.getMainRecordIdByDims(modelId, dimShortNumStrs, PermGroupEnum.DATA);
            return !mainRecordIds.isEmpty();
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes answer to "confirmDel" deletes; any other answer keeps the row.
        if("confirmDel".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())){
            delRow();
        }
    }

    private void delRow() {
        // The current row index is read again when the row is deleted, so it is the row current at
        // that moment.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        getModel().deleteEntryRow(ENTRYENTITY, entryCurrentRowIndex);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(BTN_SURE.equals(key)){
            dealSave();
        }
    }

    /**
     * 保存
     */
    private void dealSave(){
        // Without a model, the button does nothing and the page stays open.
        if(IDUtils.isEmptyLong(getModelId())){
            return;
        }
        Set<String> perControlDims = this.getSelectedDims();
        // Saving the dimension string and updating permission data share one transaction; any
        // exception marks it for rollback and is rethrown as a KDBizException, so the page is not
        // closed.
        try(TXHandle th = TX.required("SavePermControlDim")) {
            try {
                // Example: rows Entity and Account are saved as "Entity!Account"; the order
                // follows HashSet iteration and is not fixed.
                PermControlDimUtil.savePermControlDim(getModelId(), String.join("!", perControlDims));
                updateMembPermInfo(perControlDims);
            } catch (Exception e) {
                th.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // 回写到父页面
        this.getView().returnDataToParent(SerializationUtils.toJsonString(perControlDims));
        this.getView().close();
    }

    // 缓存旧的权限控制维度
    private Set<String> getOrCacheOldPermCtrlDims(Set<String> permCtrlDims){
        if(permCtrlDims == null){
            String cacheStr = this.getPageCache().get("OldPermCtrlDims");
            if( !isEmptyStr(cacheStr) ){
                permCtrlDims = SerializationUtils.fromJsonString(cacheStr, HashSet.class);
            }else{
                permCtrlDims = new HashSet<>(16);
            }
        }else {
            this.getPageCache().put("OldPermCtrlDims", SerializationUtils.toJsonString(permCtrlDims));
        }
        return permCtrlDims;
    }

    /**
     * 更新成员权限及其他相关联的记录
     * @param newPermControlDims 新的权限控制维度
     */
    private void updateMembPermInfo(Set<String> newPermControlDims){
        // The cached old set is changed by remove below, so afterwards it holds only the removed
        // dimensions.
        Set<String> oldPermCtrlDims = getOrCacheOldPermCtrlDims(null);
        Set<String> newAddDims = new HashSet<>(16);
        // 比较差异
        for (String dimNum : newPermControlDims) {
            if( !oldPermCtrlDims.remove(dimNum) ){
                newAddDims.add(dimNum);
            }
        }

        // 两者都为空则无差异
        if( isNotEmptyColl(oldPermCtrlDims) || isNotEmptyColl(newAddDims) ){
            StringBuilder newDimNameStr = new StringBuilder();
            StringBuilder delDimNameStr = new StringBuilder();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            // 需要更新版本的维度ids
            List<Long> toUpVerDimIds = new ArrayList<>(16);
            Set<Long> toDelRecordDimIds = new HashSet<>(16);
            Set<String> toDelRecordDimNums = new HashSet<>(16);
            // Walks the model's dimension list to get ids and names; a number that is not in this
            // list is skipped.
            for (Dimension dimension : dimensionList) {
                if( oldPermCtrlDims.contains(dimension.getNumber()) ){
                    toUpVerDimIds.add(dimension.getId());
                    toDelRecordDimIds.add(dimension.getId());
                    toDelRecordDimNums.add(dimension.getNumber());
                    delDimNameStr.append(dimension.getName()).append(',');
                }else if( newAddDims.contains(dimension.getNumber()) ){
                    toUpVerDimIds.add(dimension.getId());
                    newDimNameStr.append(dimension.getName()).append(',');
                    // 新增的维度不删除授权记录
                }
            }
            // Both added and removed dimensions get their permission version updated; only removed
            // ones lose their DATA-group records and get a delete log entry.
            DimMembPermVerHelper.updateVer4BatDimension(toUpVerDimIds, getModelId(), true);
            if (isNotEmptyColl(toDelRecordDimIds)) {
                MembPermRecordUtil.delPermRecordByDims(getModelId(), toDelRecordDimIds, PermGroupEnum.DATA);
                EbMembPermLogHelper.addOpLog(getModelId(), null, 0L, 0L, MembPermType.DAG,
                        "delByDimsOnPermDimSet->refDimNums:" + SerializationUtils.toJsonString(toDelRecordDimNums), MembPermOpType.DEL);
            }
            writeOpLog(newDimNameStr,delDimNameStr);
        }
    }

    /**
     * Any exception while building or writing the log is caught and ignored, so a logging failure
     * does not roll back the save.
     */
    private void writeOpLog(StringBuilder newDimNameStr, StringBuilder delDimNameStr) {
        try{
            String modelNumber = (String) getValue(MODEL,"shownumber");
            String allStr = "";
            // Trims the trailing comma from each name list and picks one of three messages;
            // example: "Product," and "Account," give 增加了维度“Product”，删除了维度“Account”.
            if(newDimNameStr.length()>0&& delDimNameStr.length()>0){
                newDimNameStr.setLength(newDimNameStr.length()-1);
                delDimNameStr.setLength(delDimNameStr.length()-1);
                allStr = ResManager.loadResFormat("增加了维度“%1”，删除了维度“%2”", "EbPermDimSettingPlugin_7", "epm-eb-formplugin", newDimNameStr.toString(),delDimNameStr.toString());
            }else if(newDimNameStr.length()>0&& delDimNameStr.length()<=0){
                newDimNameStr.setLength(newDimNameStr.length()-1);
                allStr = ResManager.loadResFormat("增加了维度“%1”", "EbPermDimSettingPlugin_6", "epm-eb-formplugin", newDimNameStr.toString());
            }else if(newDimNameStr.length()<=0&& delDimNameStr.length()>0){
                delDimNameStr.setLength(delDimNameStr.length()-1);
                allStr = ResManager.loadResFormat("删除了维度“%1”", "EbPermDimSettingPlugin_8", "epm-eb-formplugin", delDimNameStr.toString());
            }
            writeLog(null
                    , "save"
                    , new MultiLangEnumBridge("确定", "EbPermDimSettingPlugin_4", "epm-eb-formplugin")
                    , new MultiLangEnumBridge("对体系“%1$s”的授权维度%2$s的操作", "EbPermDimSettingPlugin_5", "epm-eb-formplugin")
                    , new String[]{
                            modelNumber, allStr
                    });
        }catch (Exception e) {
        }
    }

    /**
     * 获取分录中已选的维度
     */
    private Set<String> getSelectedDims() {
        // Rows without a dimension are skipped, and the set keeps each number once.
        Set<String> perControlDims = new HashSet<>(16);
        DynamicObjectCollection entity = getModel().getEntryEntity(ENTRYENTITY);
        if( CollectionUtils.isNotEmpty(entity) ){
            for (DynamicObject dynamicObject : entity) {
                String dimNumber = dynamicObject.getString("permcontroldim.number");
                if (StringUtils.isNotEmpty(dimNumber)) {
                    perControlDims.add(dimNumber);
                }
            }
        }
        return perControlDims;
    }

    /**
     * Parses the page-cache entry filled by initModel and propertyChanged; a missing entry is
     * handled by IDUtils.toLong.
     */
    @Override
    public Long getModelId(){
        // pageCache中的model数据
        return IDUtils.toLong(this.getView().getPageCache().get("model"));
    }

    private void initModel() {
        // The model field is disabled here, so the model comes only from the form parameter or the
        // user's saved selection.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
        Long modelId = (Long) this.getCustomFormParam("modelId");
        if (isEmpty(modelId)) {
            // Without a "modelId" form parameter, the user's last saved BGMD selection supplies
            // the model.
            UserSelectModel userSelect = UserSelectServiceHelperNew.getUserSelect(UserUtils.getUserId(), "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype", ApplicationTypeEnum.BGMD, this.getView());
            if (userSelect != null) modelId = userSelect.getModel();
        }
        // The model is set and cached only when the user has root permission on it; otherwise a
        // tip is shown, nothing is cached and the grid stays empty.
        if (IDUtils.isNotNull(modelId) && ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId) ) {
            this.getModel().setValue("model", modelId);
            this.getView().getPageCache().put("model", modelId.toString());
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "EbPermDimSettingPlugin_1", "epm-eb-formplugin"));
        }
    }

}
