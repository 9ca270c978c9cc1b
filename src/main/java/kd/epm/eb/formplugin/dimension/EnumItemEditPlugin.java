/*
 * Edit form for one enumeration item of a dimension, in either add or edit mode. initialize reads
 * the open status and custom parameters into the page cache. In edit mode it also locks the
 * datatype field once any bcm_enumvalue record references the item. Clicking bar_add checks that
 * name and datatype are filled and that no other item in the dimension has the same name. It then
 * creates or updates the bcm_enumitem record, and in edit mode copies the name and datatype onto
 * every bcm_enumvalue record that references the item. It finally returns a result string to the
 * parent and closes; bar_cancel just closes.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EnumItemEditPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Set once in initialize; click uses it to choose between add and edit, and does neither if
     * the form opened in any other status.
     */
    private OperationStatus status = null;

    @Override
    public void initialize() {
        super.initialize();
        status = this.getView().getFormShowParameter().getStatus();
        // 给按钮绑定
        addItemClickListeners("toolbarap");
        if (OperationStatus.ADDNEW.equals(status)) {// addnew onsave
            // The dimension id is kept in the page cache because click reads it from there, not
            // from the show parameter.
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID", dimensionId);
        }
        if (OperationStatus.EDIT.equals(status)) {// edit onsave
            String enumitemID = (String) this.getView().getFormShowParameter().getCustomParam("enumitemKeyID");
            getPageCache().put("enumitemKeyID", enumitemID);
            String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID", dimensionId);
            QFilter qf11 = new QFilter("enumitemid", "=", enumitemID);
            QFilter[] qfsss = {qf11};

            // Once any enum value uses this item, the datatype field is disabled so it cannot be
            // changed.
            DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumvalue", "id", qfsss, null);
            if (dcs11 != null && dcs11.size() != 0) {// 已经存在使用了
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"datatype"});
            }

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // bar_add acts as the save button for both modes.
        this.addClickListeners("bar_cancel", "bar_add");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_add".equals(((Control) evt.getSource()).getKey())) {
            if (OperationStatus.ADDNEW.equals(status)) {// addnew onsave
                String fname = Objects.toString(this.getModel().getValue("name"), "");
                String datatype = Objects.toString(this.getModel().getValue("datatype"), "");

                // A null value is read as an empty string, so an empty field fails this check.
                if (StringUtils.isEmpty(fname.trim())||StringUtils.isEmpty(datatype.trim())) {
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                // A missing cached dimension id is used as is in both the duplicate check and the
                // new record.
                String did = getPageCache().get("dimensionID");

                QFilter q1 = new QFilter("dimension", "=", did);
                QFilter q2 = new QFilter("name", "=", fname);
                QFilter[] qfs = {q1, q2};

                // Names must match exactly within the dimension; in add mode a duplicate throws,
                // while edit mode only shows a tip and returns.
                DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumitem", "id", qfs, null);
                if (dcs.isEmpty() == false) {
                    throw new KDBizException(ResManager.loadKDString("维度内存在重复的枚举项。", "EnumItemEditPlugin_1", "epm-eb-formplugin", new Object[0]));

                } else {
                    DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");

                    dddy.set("name", fname);
                    dddy.set("dimension", did);
                    dddy.set("datatype", datatype);
                    // The model id comes straight from the KEY_MODEL_ID custom parameter, which
                    // initialize does not cache.
                    dddy.set("model", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

                    BusinessDataWriter.save(dddy.getDynamicObjectType(), new Object[]{dddy});
                    // The parent receives "addSuccess" here and "editSuccess" in edit mode, which
                    // tells it which action finished.
                    this.getView().returnDataToParent("addSuccess");
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EnumItemEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
            } else if (OperationStatus.EDIT.equals(status)) {// edit onsave
                String fname = Objects.toString(this.getModel().getValue("name"), "");
                String fdatatype = Objects.toString(this.getModel().getValue("datatype"), "");
                if (StringUtils.isEmpty(fname.trim())) {
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                if (StringUtils.isEmpty(fdatatype.trim())) {
                    throw new KDBizException(ResManager.loadKDString("必录项不能为空。", "EnumItemEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }
                String enumitemKeyID = getPageCache().get("enumitemKeyID");
                String did = getPageCache().get("dimensionID");

                QFilter q1 = new QFilter("dimension", "=", did);
                // The item itself is left out of the duplicate check, so saving without renaming
                // it passes.
                QFilter qf = new QFilter("id", "!=", enumitemKeyID);
                QFilter qf1 = new QFilter("name", "=", fname);
                QFilter[] qfs = {qf, qf1, q1};
                DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumitem", "name", qfs, null);
                if (dcs.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度内存在重复的枚举项。", "EnumItemEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                } else {// 获得当前的仓储式对象
                    // This blank object is created only for its type, which loadSingle needs to
                    // read the existing record.
                    DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_enumitem");
                    DynamicObject dj = BusinessDataServiceHelper.loadSingle(enumitemKeyID, dddy.getDynamicObjectType());
                    dj.set("name", fname);
                    dj.set("datatype", fdatatype);
                    DynamicObject[] djs = {dj};
                    SaveServiceHelper.save(djs);
                    // 同时UPDATE 成员信息
                    QFilter qf11 = new QFilter("enumitemid", "=", enumitemKeyID);
                    QFilter[] qfsss = {qf11};

                    // Each referencing enum value is loaded and saved one at a time with the new
                    // name and datatype, so they stay the same as the item.
                    DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(), "bcm_enumvalue", "id", qfsss, null);
                    DynamicObject dddyyy = BusinessDataServiceHelper.newDynamicObject("bcm_enumvalue");
                    for (int i = 0; i < dcs11.size(); i++) {
                        DynamicObject djjj = BusinessDataServiceHelper.loadSingle(dcs11.get(i).get("id"), dddyyy.getDynamicObjectType());
                        djjj.set("name", fname);
                        djjj.set("datatype", fdatatype);
                        DynamicObject[] djsss = {djjj};
                        SaveServiceHelper.save(djsss);

                    }
                    this.getView().returnDataToParent("editSuccess");
                    this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "EnumItemEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
            }
        } else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {// 取消按钮
            this.getView().close();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }
}
