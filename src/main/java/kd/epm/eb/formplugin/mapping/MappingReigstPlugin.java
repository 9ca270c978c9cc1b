/*
 * Registers a single business base data entity as a new eb_registmappingbill record from a form.
 * beforeF7Select limits the basedatafield picker to BaseFormModel entities. A click on save
 * reaches saveData, which reads the chosen entity's number and name. It shows a tip when the
 * entity is already registered and raises an error when the entity cannot be queried. Otherwise it
 * saves the new record in a transaction, logs the result, refreshes the parent, returns "success"
 * and closes.
 */
package kd.epm.eb.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 注册业务基础资料数据
 *
 */
public class MappingReigstPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final String BASEDATAFIELD = "basedatafield";
    private static final String BASENAME = "basename";
    private static final String MODELTYPE = "modeltype";
    private static final String SAVE = "save";

    public MappingReigstPlugin() {
    }

    public void initialize() {
        super.initialize();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The field's control is cast to BasedataEdit so that beforeF7Select can add its filter
        // whenever the picker opens.
        BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(BASEDATAFIELD);
        basedataEdit.addBeforeF7SelectListener(this);
        // Clicks on the save button are routed to click.
        this.addClickListeners(new String[]{SAVE});
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "save":
                this.saveData();
                return;
            default:
        }
    }

    private void saveData() {
        // With no entity chosen, save does nothing and gives no message.
        if (this.getModel().getValue(BASEDATAFIELD) != null) {
            if (QueryServiceHelper.exists("eb_registmappingbill", new QFilter[]{new QFilter("BASEDATAFIELD", "=", ((DynamicObject) this.getModel().getValue(BASEDATAFIELD)).getString("number"))})) {
                // A duplicate is reported as a tip rather than an exception, so the form stays
                // open for another choice.
                this.getView().showTipNotification(ResManager.loadKDString("该单据已存在", "MappingReigstPlugin_0", "epm-eb-formplugin"));
            } else {
                try {
                    // The probe only checks that the query runs; unlike the list plugin's save, an
                    // entity with no rows is accepted.
                    QueryServiceHelper.query(((DynamicObject) this.getModel().getValue(BASEDATAFIELD)).getString("number"), "id", new QFilter[]{new QFilter("1", "=", 1)}, "", 1);
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("不存在表或者视图。", "MappingReigstPlugin_2", "epm-eb-formplugin"));
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_registmappingbill");
                // The chosen entity's number and name become basedatafield and basename of the new
                // record.
                dynamicObject.set(BASEDATAFIELD, ((DynamicObject) this.getModel().getValue(BASEDATAFIELD)).get("number"));
                dynamicObject.set(BASENAME, ((DynamicObject) this.getModel().getValue(BASEDATAFIELD)).get("name"));

                // On failure, the transaction is marked for rollback, the failure is logged and a
                // KDBizException is raised.
                try (TXHandle tx = TX.required()) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "MappingReigstPlugin_3", "epm-eb-formplugin");
                        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("保存成功", "MappingReigstPlugin_4", "epm-eb-formplugin");
                        writeLog(opName, opDescription, null);
                        // The parent is refreshed before "success" is returned, and the form then
                        // closes.
                        this.getView().getParentView().updateView();
                        this.getView().returnDataToParent("success");
                        this.getView().close();
                    } catch (Exception ex) {
                        tx.markRollback();
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "MappingReigstPlugin_3", "epm-eb-formplugin");
                        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("保存失败", "MappingReigstPlugin_5", "epm-eb-formplugin");
                        writeLog(opName, opDescription, null);
                        throw new KDBizException(ResManager.loadKDString("保存失败", "MappingReigstPlugin_5", "epm-eb-formplugin"));
                    }
                }
            }

        }
    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String f7Key = evt.getProperty().getName();
        if (BASEDATAFIELD.equals(f7Key)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Filters already on the control are kept and the model type filter is appended; a
            // null list is replaced by a new one.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(BASEDATAFIELD)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList(16);
            }

            QFilter qcf = new QFilter(MODELTYPE, "=", "BaseFormModel");
            List<QFilter> modelQFilters = new ArrayList(16);
            modelQFilters.add(qcf);
            qFilterList.addAll(modelQFilters);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }

    public void writeLog(MultiLangEnumBridge opName, MultiLangEnumBridge opDescription, String[] opDescArgs) {
        // Empty strings are passed in the two fields between the entity number and the operation
        // name, along with any description arguments given.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), "", "", opName, opDescription, opDescArgs);
    }

}
