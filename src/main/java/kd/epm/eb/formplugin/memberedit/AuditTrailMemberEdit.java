/*
 * Form plugin for editing audit-trail dimension members that controls the "use" and "aggoprt"
 * fields and checks the adjustment use "40" before saving. Loading or creating a member hides the
 * isdatacollect control unless the number is "DataCollection". It then locks "use" according to
 * preset numbers and offset rules, or fills the "use" options for a new member. Save and
 * addcontinue are cancelled when a use "40" member breaks the sibling or leaf rules. After a
 * successful save, when isBGMD() holds and Shrek is started, the parent and all its stored
 * children are pushed to the OLAP cube.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

public class AuditTrailMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Only a member whose number equals this value keeps the isdatacollect control visible; every
     * other member has it hidden by hideDataCollection.
     */
    private static String KEYNUMBER = "DataCollection";

    private static String ctl_isdatacollect = "isdatacollect";
    
    private static final String USE="use";
    private static final String AGG_OPRT="aggoprt";
    private static final String SAVE="save";
    private static final String ADD_CONTINUE="addcontinue";

    /**
     * Names the member-tree entity; beforeDoOperation and syncAuditTrailOlapData query the same
     * entity name directly.
     */
    @Override
    protected String getTreeModelType() {
        return "epm_audittrialmembertree";
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = getModel();

        hideDataCollection(iDataModel);

        setUseEnable(iDataModel);
        // Cleared last so the enable and visibility changes made on load leave an unchanged member
        // with no pending changes.
        iDataModel.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel iDataModel = getModel();
        hideDataCollection(iDataModel);

        // The options are rebuilt for each new member: "10", "20" and "30" are always offered, and
        // "40" is added only when isBGMD() is true, replacing whatever items the combo had.
        ComboEdit comboEdit = getControl(USE);
        List<ComboItem> data = new ArrayList<>();
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表编制","DimMemBaseAction_35","epm-eb-cube",new Object[0])),"10"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("自动抵销","DimMemBaseAction_36","epm-eb-cube",new Object[0])),"20"));
        data.add(new ComboItem(new LocaleString(ResManager.loadKDString("自动分摊","DimMemBaseAction_37","epm-eb-cube",new Object[0])),"30"));
        if (isBGMD()){
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("调整分解","DimMemBaseAction_38","epm-eb-cube",new Object[0])),"40"));
        }
        comboEdit.setComboItems(data);

        iDataModel.setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        String key = operate.getOperateKey();
        // Only save and addcontinue are validated; every other operation passes through after the
        // base class check.
        if (StringUtils.equals(key,SAVE) || StringUtils.equals(key,ADD_CONTINUE)){
            // A parent must already be set, because its value is cast and dereferenced with no
            // null check.
            Long parent = ((DynamicObject) getModel().getValue("parent")).getLong("id");
            String number = (String)getModel().getValue("number");
            // Reads siblings under the same parent whose use is "10" or "40". The member itself is
            // excluded by id, so re-saving it does not count against itself.
            long selfId = getModel().getDataEntity().getLong("id");
            QFilter qFilter = QFilter.of("parent = ? and id != ? and use in (?,?)",parent,selfId,"10","40");

            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epm_audittrialmembertree", "number,use",
                    qFilter.toArray());
            // Because the query returns only uses "10" and "40", whatever is not counted as "40"
            // must be "10"; for siblings with uses 10, 10 and 40, count40 is 1 and count10 is 2.
            int count40 = 0;
            for (DynamicObject dy : dynamicObjects) {
                if ("40".equals(dy.getString("use"))){
                    count40 += 1;
                }
            }
            int count10 = dynamicObjects.size() - count40;

            String use = (String)getModel().getValue(USE);

            // Only a member being saved as "40" is checked: it must be a leaf in the model cache,
            // have no sibling already using "40", and have at least one sibling using "10". A
            // member not yet in the cache (null) passes the leaf test.
            if (StringUtils.equals("40",use)){
                IModelCacheHelper modelCacheContext = ModelCacheContext.getOrCreate(getModelId());
                Member member = modelCacheContext.getMember(SysDimensionEnum.AuditTrail.getNumber(), null,
                        number);
                if (member != null && !member.isLeaf()){
                    getView().showTipNotification(ResManager.loadKDString("非明细线索成员不允许设置为调整分解类型。","DimMemBaseAction_34","epm-eb-cube", new Object[0]));
                    args.setCancel(true);
                    // Returning here keeps a non-leaf rejection from also showing the
                    // sibling-count tip.
                    return;
                }

                if (count40>0){
                    getView().showTipNotification(ResManager.loadKDString("非明细线索成员下仅可设置一个调整分解用途成员。","DimMemBaseAction_29","epm-eb-cube", new Object[0]));
                    args.setCancel(true);
                }else if (count10<1){
                    getView().showTipNotification(ResManager.loadKDString("不存在报表填报用途成员，请先添加一个报表填报用途成员。","DimMemBaseAction_33","epm-eb-cube", new Object[0]));
                    args.setCancel(true);
                }
            }else if (StringUtils.equals("10",use)){
                if (count40 > 0 && count10 > 0){
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The model is read from the event's source view. A "40" member always gets aggoprt
        // disabled, but its "use" is locked only once it has a non-null id, i.e. after it has been
        // stored.
        IDataModel model = ((BaseView) e.getSource()).getModel();
        Object value = model.getValue(USE);
        boolean isAdjust = value instanceof String && "40".equals(value);
        if(isAdjust) {
            getView().setEnable(Boolean.FALSE, AGG_OPRT);
        }

        Object id = model.getValue("id");
        if(id instanceof Long && IDUtils.isNotNull((Long) id)) {
            if (isAdjust){
                getView().setEnable(Boolean.FALSE, USE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        boolean operationResultFlag = e.getOperationResult().getValidateResult().isSuccess();
        // Matches the keys case-insensitively, unlike beforeDoOperation. The sync runs only when
        // validation succeeded and isBGMD() is true.
        boolean saveOperation = "save".equalsIgnoreCase(operateKey) || "addcontinue".equalsIgnoreCase(operateKey);
        if (saveOperation && operationResultFlag && isBGMD()) {
            syncAuditTrailOlapData();
        }
    }

    /**
     * Loads every dataset of the model, reloads the parent by id, and loads all of the parent's
     * children with the fields the cube update reads. It then replaces the cube member for the
     * audit-trail dimension, but only while Shrek is started.
     */
    private void syncAuditTrailOlapData() {
        // 获取体系下所有数据集
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(getModelId());
        String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype,level";

        // 加载父成员及其所有子成员
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        // The parent is reloaded by id so that Member.of receives the stored record rather than
        // the form's reference value.
        parent = BusinessDataServiceHelper.loadSingle(parent.get("id"), "epm_audittrialmembertree");
        QFilter qFilter = new QFilter("parent", "=", parent.get("id"));
        DynamicObject[] childrenArr = BusinessDataServiceHelper.load("epm_audittrialmembertree", selectFields, qFilter.toArray());

        Set<DynamicObject> children = Stream.of(childrenArr).collect(Collectors.toSet());
        DynamicObject model = BusinessDataServiceHelper.loadSingle(this.getModelId(), "epm_model");
        if (ShrekOlapServiceHelper.isStartShrek()) {
            ShrekOlapServiceHelper.updateCubeMember(Model.of(model), datasets, SysDimensionEnum.AuditTrail.getNumber(),
                    Member.of(parent, children), ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        boolean isUse = USE.equals(e.getProperty().getName());
        if (isUse){
            Object value = e.getChangeSet()[0].getNewValue();
            boolean isAdjust = value instanceof String && "40".equals(value);
            if(isAdjust) {
                this.getModel().setValue(AGG_OPRT,"1");
                getView().setEnable(Boolean.FALSE, AGG_OPRT);
            }else{
                getView().setEnable(Boolean.TRUE, AGG_OPRT);
            }
        }
        super.propertyChanged(e);
    }

    /**
     * Only hides the control and never re-shows it, so visibility depends on the number at load or
     * creation time.
     */
    private void hideDataCollection(IDataModel iDataModel) {
        Object number = iDataModel.getValue("number");
        if (!KEYNUMBER.equals(number)){
            getView().setVisible(false,ctl_isdatacollect);
        }
    }

    /**
     * The checks run in order and the later ones only ever disable "use". The field is therefore
     * disabled if any rule holds: an offset rule references the number, it is one of the three
     * preset numbers, it is "BudgetOccupation", or its use is "40". For example, "ATTotal" with no
     * offset rule ends disabled.
     */
    private void setUseEnable(IDataModel iDataModel){
        // 不可用“是否使用”的维度成员
        List<String> preDimMember = Arrays.asList("AuditTrail","ATTotal","EntityInput");

        // 不可用“是否使用”的维度成员 如果已被设置为抵销规则
        Object number = iDataModel.getValue("number");
        // True when any record in eb_offsetrule has this member's number as its audit-trail
        // number.
        boolean isUsedInOffset = QueryServiceHelper.exists("eb_offsetrule", new QFilter[]{new QFilter("audittrail.number", "=", iDataModel.getValue("number"))});
        if (!isUsedInOffset){
            if (preDimMember.contains(number)){
                getView().setEnable(false,"use");
            }else{
                getView().setEnable(true,"use");
            }
        }else{
            getView().setEnable(false,"use");
        }

        // 预算占用成员禁用用途
        if ("BudgetOccupation".equals(number)){
            getView().setEnable(Boolean.FALSE,"use");
        }

        // 调整分解用途成员禁用用途
        String use = (String)iDataModel.getValue("use");
        if ("40".equals(use)){
            getView().setEnable(Boolean.FALSE, USE);
        }
    }
}
