/*
 * Drives the form for editing a change-type dimension member, choosing which fields to show and
 * enable by model kind (isBGMD or isEB) each time a member is created or loaded. In EB models a
 * change of "datatype" sets the aggregation operator, and datatype "6" fills the "value" combo
 * with the dimension's enum items. The map from combo key to enum item id is kept in the page
 * cache under INDEXTOIDS and copied into the indexToIds field before each lookup. F7 pickers for
 * the changetypeN fields are narrowed to the current model and view. After a successful save in a
 * BGMD model the parent and its children are pushed to the Shrek OLAP service, and the "up"
 * toolbar item runs an upgrade over all EB models in one transaction.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.ChangeTypeUpUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

public class ChangeTypeMemberEdit extends DimensionMemberBaseEdit {
    /**
     * Numbers removed from the parent picker by setParentFilter.
     */
    private static String[] notaddsubStr = new String[]{"EndingBalance", "CurrentPeriod","BOP","YTD"};
    private static final String FORMULA_PANEL = "formulapanel";
    private static final String INDEXTOIDS = "indexToIds";
    public static final String AGG_OPRT = "aggoprt";
    /**
     * Stays null until getValueItemIdMap copies a map from the page cache; readers must call that
     * method first.
     */
    private Map<String, Long> indexToIds;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // getBaseDataKeys yields changetype1 to changetype10, so all ten pickers share this
        // plugin's beforeF7Select.
        addF7SelectListener(this, getBaseDataKeys("changetype"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides formularight1 to formularight10.
        getView().setVisible(Boolean.FALSE, getBaseDataKeys("formularight"));
        getModel().setValue("view", getViewId());
        hiddenAndShow();
        IDataModel iDataModel = getModel();
        // Clears the dirty flag so the defaults set above are not treated as user edits.
        iDataModel.setDataChanged(false);
        setActualChangesLeafAggOprt();

    }

    /**
     * 运行维护下 变动类型-实际变动 为叶子时，汇总运算符应为+且禁用
     */
    private void setActualChangesLeafAggOprt() {
        DynamicObject parent = (DynamicObject)getModel().getValue("parent");
        Long modelId = getModelId();
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = cacheHelper.getMember(SysDimensionEnum.ChangeType.getNumber(), getViewId(), "ActualChanges");
        if (member != null) {
            // Numbers of the members under ActualChanges, as returned by getAllChildrenSort.
            List<String> allChildrenNumber = cacheHelper.getAllChildrenSort( member,true).stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The rule applies only when the chosen parent is one of those members.
            boolean actualChangesParentFlag = parent != null && allChildrenNumber.contains(parent.getString("number"));
            if (isBGMD() && (actualChangesParentFlag)) {
                //叶子，汇总运算符为+且禁用
                getModel().setValue(AGG_OPRT, AggOprtEnum.ADD.getSign());
                getView().setEnable(false, new String[]{AGG_OPRT});
            }
        }
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        hiddenAndShow();
        String dataTypeValue = getModel().getValue("datatype").toString();
        //数据类型为空时默认赋值为数值
        if (StringUtils.isEmpty(dataTypeValue)) {
            getModel().setValue("datatype", "0");
        }
        if(isBGMD()){
            //公式编辑器不需要显示
            getView().setVisible(Boolean.FALSE, getBaseDataKeys("formularight"));
        }else if(isEB()){//本量模型
            setAggoprtStatus(dataTypeValue);
            setDisableFeilds();
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            //将该字段去掉
            getView().setVisible(Boolean.FALSE, new String[]{"isperioddistribution"});
        }
        //不能修改系统成员名字和汇总运算符
        setSysMemberVisible();
        IDataModel iDataModel = getModel();
        // Reset after the setValue calls above, so opening a member does not leave the form dirty.
        iDataModel.setDataChanged(false);
        setActualChangesLeafAggOprt();
    }

    @Override
    protected String getTreeModelType() {
        return "epm_changetypemembertree";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("up".equals(key)) {
            upChangeTypeDim();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("name".equals(key)) {
            // Keeps changetype0 equal to the member's own name.
            getModel().setValue("changetype0",getModel().getValue("name").toString());
        }
        if (isEB()) {//本量&&费用
            switch (key) {
                case "value":
                    if (getModel().getValue("value")!=null) {
                        // "value" holds a combo key such as "2"; the cached map turns it into the
                        // enum item id stored in "enumitem".
                        getValueItemIdMap();
                        getModel().setValue("enumitem", indexToIds.get(getModel().getValue("value")));
                    }
                    break;
                case "datatype":
                    String dataTypeValue = (String)getModel().getValue("datatype");
                    setAggoprtStatus(dataTypeValue);
                    if (dataTypeValue.equals("6")) {
                        //单选下拉：按维度加载枚举项
                        ComboEdit comboEdit = (ComboEdit)getControl("value");
                        // Enum items are looked up by the dimensionId passed in the form's custom
                        // parameters.
                        Long dimensionId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
                        QFilter filter = new QFilter("dimension", "=", dimensionId);
                        QFilter[] filters = new QFilter[]{filter};
                        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_enumitem", "id,name", filters);
                        Map<String, Long> indexToIds = new HashMap<>();
                        if (dcs != null && dcs.size() > 0) {
                            // Combo keys are 1-based positions as strings. With two items A (id
                            // 100) and B (id 200), the combo shows "1"→A and "2"→B, and the map is
                            // {"1":100, "2":200}.
                            int i = 1;
                            List<ComboItem> items = new ArrayList<>();
                            for (DynamicObject dynamicObject : dcs) {
                                String name = dynamicObject.get("name").toString();
                                items.add(new ComboItem(new LocaleString(name), String.valueOf(i)));
                                indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
                                i++;
                            }
                            comboEdit.setComboItems(items);
                            comboEdit.setMustInput(true);
                            //存入pagecache并显示编辑框
                            getPageCache().put(INDEXTOIDS, ObjectSerialUtil.toByteSerialized(indexToIds));
                            getView().setEnable(true,"value");
                            getView().setVisible(true,"value");
                            // The first enum item becomes the default choice.
                            getModel().setValue("value","1");
                            // The local map shadows the field, so the field is reloaded from the
                            // page cache just written before key "1" is read.
                            getValueItemIdMap();
                            getModel().setValue("enumitem", this.indexToIds.get("1"));
                        }else {
                            getView().showTipNotification(ResManager.loadKDString("当前维度不存在枚举值，请先维护枚举。", "ChangeTypeMemberEdit_0", "epm-eb-cube", new Object[0]), 3000);
                            // With no enum items, each change's old value is written back to
                            // "datatype", undoing the switch to "6".
                            ChangeData[] dataArray = e.getChangeSet();
                            for (ChangeData changeData : dataArray) {
                                getModel().setValue("datatype", changeData.getOldValue());
                            }
                            return ;
                        }
                    }else {
                        // beginInit/endInit keep the clearing of "value" and "enumitem" from
                        // firing this handler's "value" case.
                        getModel().beginInit();
                        getModel().setValue("value","");
                        getModel().setValue("enumitem", "");
                        getModel().endInit();
                        getView().setEnable(false,"value");
                        //修改数据类型时设置汇总运算符
                        setAggoprtStatus(dataTypeValue);
                    }
            }
        }
    }



    @Override
    protected void setContinueAddDefaultValue(Map<String, Object> temp) {
        super.setContinueAddDefaultValue(temp);
        // Carries the change way of the previous member into the next one on add-and-continue.
        getModel().setValue("changeway", temp.get("changeway"));
    }

    /**
     * 上级成员需要排除以下成员：
     * EndingBalance、CurrentPeriod、BOP、YTD
     *
     * @param evt
     */
    @Override
    protected void setParentFilter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        QFilter qfNumber = new QFilter("number", "not in", notaddsubStr);
        // Appended to the filters the list already has, so earlier conditions still apply.
        qFilters.add(qfNumber);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String key = evt.getProperty().getName();
        // "changetype" is 10 characters long, so the suffix is the field index: "changetype3"
        // gives "3" and passes, "changetype0" passes too, and a bare "changetype" gives "" and
        // fails.
        if (key.startsWith("changetype") && isTrue(key.substring(10))) {
            List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // View 0 admits members that are not tied to any view alongside those of the current
            // view.
            qFilters.add(new QFilter("view", "=", getViewId()).or("view", "=", 0L));
            qFilters.add(new QFilter("number", "!=", getModel().getValue("number").toString()));
            qFilters.add(new QFilter("model", "=", getModelId()));
            //排除系统成员
            qFilters.add(new QFilter("number", "!=", "ChangeType"));
            //过滤自身及已选
            List<Long> ids = new ArrayList<>(11);
            long id = (Long)getModel().getValue("id");
            // A new, unsaved member has id 0, which is not added.
            if (id != 0L) {
                ids.add(id);
            }
            DynamicObject dataEntity = getModel().getDataEntity();
            // Every member already chosen in changetype1 to changetype10 is excluded, including
            // the one in the field now being edited, so one member cannot be picked twice.
            for (int i = 1; i < 11; i++) {
                DynamicObject dynamicObject = dataEntity.getDynamicObject("changetype" + i);
                if (dynamicObject != null) {
                    ids.add(dynamicObject.getLong("id"));
                }
            }
            // The "not in" filter is added only when there is at least one id.
            if (ids.size() > 0) {
                qFilters.add(new QFilter("id", "not in", ids));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        final boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Sync runs only for save or addcontinue with a successful validation, and only in BGMD
        // models.
        if (("save".equalsIgnoreCase(operateKey) || "addcontinue".equalsIgnoreCase(operateKey)) && issuccess) {
            if (isBGMD()) {
                syncOlapData();
            }
        }
    }

    /**
     * Reloads the parent from the database by id and loads its direct children with the fields
     * listed, then sends them as one Member to updateCubeMember. Datasets and the model are loaded
     * first, but the OLAP call is made only when Shrek is started.
     */
    private void syncOlapData() {
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(getModelId());
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype,level";
        DynamicObject parent = (DynamicObject)this.getModel().getValue("parent");
        parent = BusinessDataServiceHelper.loadSingle(parent.get("id"), "epm_changetypemembertree");
        QFilter qFilter = new QFilter("parent", "=", parent.get("id"));
        DynamicObject[] childrenArr = BusinessDataServiceHelper.load("epm_changetypemembertree", selectFields, qFilter.toArray());
        Set<DynamicObject> children = Stream.of(childrenArr).collect(Collectors.toSet());
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "epm_model");
        if (ShrekOlapServiceHelper.isStartShrek()) {
            ShrekOlapServiceHelper.updateCubeMember(Model.of(model), datasets, SysDimensionEnum.ChangeType.getNumber(),
                Member.of(parent, children), ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    /**
     * Accepts a string of digits only whose value is at most 10; "007" passes as 7. A digit string
     * beyond int range makes parseInt throw.
     */
    private boolean isTrue(String singNum) {
        Pattern pattern = Pattern.compile("^[0-9]+$");
        if (pattern.matcher(singNum).matches() && Integer.parseInt(singNum) <= 10) {
            return true;
        }
        return false;
    }

    /**
     * For prefix "changetype" returns changetype1 through changetype10 in that order.
     */
    private String[] getBaseDataKeys(String prefix) {
        String baseDataKeys[] = new String[10];
        for (int i = 0; i < 10; i++) {
            baseDataKeys[i] = prefix + (i + 1);
        }
        return baseDataKeys;
    }

    private void setSysMemberVisible() {
        String membersource = getModel().getValue("membersource").toString();
        if ("1".equals(membersource)) {
            getView().setEnable(Boolean.FALSE, new String[]{"name", AGG_OPRT});
        }
    }
    private void setDisableFeilds(){
        String number = (String)getModel().getValue("number");
        // For the member numbered BFLY, changeway, isyearendchargeagaint and ismerge are locked.
        if(!StringUtils.isEmpty(number) && "BFLY".equals(number)){
            getView().setEnable(false,"changeway","isyearendchargeagaint","ismerge");
        }
    }

    /**
     * Datatype "4" forces the operator to 5 and locks it. Any other datatype unlocks it, except
     * when the parent's storage type equals StorageTypeEnum.SHARE's index; then the enable state
     * is left as it was.
     */
    protected void setAggoprtStatus(String dataTypeValue) {
        if(dataTypeValue.equals("4")){
            getModel().setValue("aggoprt",5);
            getView().setEnable(Boolean.FALSE, new String[] { AGG_OPRT });
        }else {
            if( StorageTypeEnum.SHARE.getOIndex().equals(getParentStoragetype()) ){
                return;
            }
            getView().setEnable(Boolean.TRUE, new String[] { AGG_OPRT });
        }

    }

    /**
     * 获取父节点中存储类型
     */
    private String getParentStoragetype() {
        // Returns the parent's storagetype, or "" when no parent record is found for the id.
        long id = ((DynamicObject)getModel().getValue("parent")).getLong("id");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(id,getTreeModelType(),"storagetype");
        if(parent!=null) {
            return BusinessDataServiceHelper.loadSingle(id,getTreeModelType(),"storagetype").getString("storagetype");
        }
        return "";
    }

    private void hiddenAndShow() {
        // EB models hide the formula panel and the add-level bar item; other models hide the
        // EB-only fields listed.
        if (isEB()) {
            getView().setVisible(Boolean.FALSE, new String[]{FORMULA_PANEL,"baritemaddlevel"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"storagetype", "datatype", "changeway", "isyearendchargeagaint", "ismerge","datafrom","isexchange"});
        }
    }

    @SuppressWarnings("unchecked")
    private void getValueItemIdMap(){
        // When the cache holds nothing, the field keeps its previous value.
        if (getPageCache().get(INDEXTOIDS) != null) {
            indexToIds = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }

    }
    /**
     * Collects member inserts, localized-name inserts and updates for every EB model, then writes
     * them and creates OLAP members. ChangeTypeUpUtils.getAllEbModel keys split on "!!" into model
     * id and a second segment used for OLAP calls, and each value is a user id.
     */
    private void upChangeTypeDim() {
        List<Object[]> list = new ArrayList<>(16);
        List<Object[]> updateList = new ArrayList<>(16);
        List<Object[]> insertLaList = new ArrayList<>(16);

        String number_c = "ControlChanges";

        Date now = TimeServiceHelper.now();
        Dimension dimension = null;

        String tableName = "t_eb_structofchangetype";
        String tableName_l = "t_eb_structofchangetype_l";
        String occNumber = "Occupation";
        String exeNumber = "Execute";
        // All database steps below share one required transaction. Any exception marks it for
        // rollback and shows a failure notice instead of the success notice.
        try (TXHandle tx = TX.required("EbChangeTypeInsertMemUpServiceImpl")) {
            try {
                Map<String, String> allEbModel =  ChangeTypeUpUtils.getAllEbModel();
                for (Map.Entry<String, String> map : allEbModel.entrySet()) {
                    Long userId = IDUtils.toLong(map.getValue());
                    // The first segment of the key is the model id.
                    Long modelId = IDUtils.toLong(map.getKey().split("!!")[0]);
                    dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
                    String parent = ChangeTypeUpUtils.getParentMem(modelId, "EBChanges");
                    // getParentMem returns "id!!longnumber". A model without EBChanges is skipped.
                    if (parent == null) {
                        continue;
                    }
                    // Splits getParentMem's "id!!longnumber" result into the EBChanges id and its
                    // long number.
                    String parentId = parent.split("!!")[0] ;
                    String parentNumber = parent.split("!!")[1];
                    if(dimension==null) {
                        continue;
                    }
                    Long id = DBServiceHelper.genGlobalLongId();
                    String controlChanges = ChangeTypeUpUtils.getParentMem(modelId, number_c);
                    String[] idLa = DBServiceHelper.genStringIds(tableName_l, 1);
                    // When ControlChanges is missing, a member row and its zh_CN name row are
                    // queued under EBChanges with long number "P!ControlChanges", where P is the
                    // EBChanges long number. controlChanges is then rebuilt as "id!!longnumber",
                    // so the update rows below work for new and existing members alike.
                    if(controlChanges==null) {
                        list.add(new Object[]{id, number_c, parentNumber + "!" + number_c, modelId, parentId, dimension.getId(), "1", "C",
                                userId, now, userId, now, "3", "0", "5", "0", "1", "4", "1"});
                        insertLaList.add(new Object[]{idLa[0], id, "zh_CN", ResManager.loadKDString("预算控制", "EbChangeTypeInsertMemUpServiceImpl_0", "epm-eb-mservice", new Object[0])});
                        controlChanges = id + "!!" + parentNumber + "!" + number_c;
                    }
                    // Queues one row each for Occupation and Execute, holding a long number under
                    // ControlChanges, the ControlChanges id, the member number and the model id,
                    // in that order.
                    updateList.add(new Object[]{controlChanges.split("!!")[1] + "!" + occNumber, controlChanges.split("!!")[0], occNumber, modelId});
                    updateList.add(new Object[]{controlChanges.split("!!")[1] + "!" + exeNumber, controlChanges.split("!!")[0], exeNumber, modelId});

                    long id1 = DBServiceHelper.genGlobalLongId();
                    String actureChanges = ChangeTypeUpUtils.getParentMem(modelId, "ActualChanges");
                    String[] idLa1 = DBServiceHelper.genStringIds(tableName_l, 1);
                    // ActualChanges is only inserted when absent; nothing is moved under it.
                    if (actureChanges == null) {
                        list.add(new Object[]{id1, "ActualChanges", parentNumber + "!" + "ActualChanges", modelId, parentId, dimension.getId(), "2", "C",
                                userId, now, userId, now, "3", "1", "5", "0", "1", "4", "1"});
                        insertLaList.add(new Object[]{idLa1[0], id1, "zh_CN", ResManager.loadKDString("实际数初始化", "EbChangeTypeInsertMemUpServiceImpl_1", "epm-eb-mservice", new Object[0])});
                    }
                }
                // Writing starts after the loop: deleteRows runs on tableName, then member rows,
                // name rows and updates are applied in this order.
                ChangeTypeUpUtils.deleteRows(tableName);
                ChangeTypeUpUtils.insertRows(ChangeTypeUpUtils.getFiled(), tableName, list);
                ChangeTypeUpUtils.insertLaRows(ChangeTypeUpUtils.getLaFiled(), tableName_l, insertLaList);
                ChangeTypeUpUtils.updateRows(tableName, updateList);
                // dimension keeps the value from the first loop and is looked up again only when
                // null, so its number is the one used for every model.
                for (Map.Entry<String, String> map : allEbModel.entrySet()) {
                    String modelMessage = map.getKey();
                    if (dimension == null) {
                        Long modelId = IDUtils.toLong(map.getKey().split("!!")[0]);
                        dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
                    }
                    // A failure in either createMember call is ignored and neither rolls back the
                    // transaction nor stops the loop.
                    try {
                        OlapServiceHelper.createMember(modelMessage.split("!!")[1], dimension.getNumber(), number_c);
                    } catch (Exception e) {}
                    try {
                        OlapServiceHelper.createMember(modelMessage.split("!!")[1], dimension.getNumber(), "ActualChanges");
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                //回滚事务
                tx.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("升级失败", "ChangeTypeMemberEdit_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // Shown only when the try block finished without an exception.
        getView().showSuccessNotification(ResManager.loadKDString("升级成功", "ChangeTypeMemberEdit_1", "epm-eb-formplugin", new Object[0]));
    }


}
