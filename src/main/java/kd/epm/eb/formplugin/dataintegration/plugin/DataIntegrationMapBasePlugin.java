/*
 * Runs the dialog that edits the base info of a dimension mapping and hands it back to the parent.
 * On new data it fetches existing mapping info through EASDataIntegrationUtil in non-select mode
 * and fills type, schemetype, number and name. It then locks fields according to the lockType
 * custom parameter. Every change of type, at load and on user edit, goes through dealTypeChange,
 * which ties schemetype to it. The confirm toolbar button runs the number check, collects the
 * mapping info in select mode, serialises it to bytes for the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.lang.Lang;
import kd.epm.eb.business.dataintegration.entity.BaseFormLockType;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMapBaseInfo;
import kd.epm.eb.business.easupgrade.utils.EASDataIntegrationUtil;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 维度映射
 */
public class DataIntegrationMapBasePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes its clicks to itemClick; without it confirm would
        // do nothing.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read, which carries the new type value for
        // this single field.
        Object newVal = e.getChangeSet()[0].getNewValue();
        if ("type".equals(propName)) {
            dealTypeChange((String) newVal);
        }
    }

    /**
     * 初始化基本信息
     */
    private void initBaseInfo() {
        // The helper is called with false here and with true in dealConfirm. A null result skips
        // the prefill, but the lock rules below still apply.
        DataIntegrationDimMapBaseInfo mapObj = getOrSelMapObj(false);
        if (mapObj != null) {
            this.getModel().setValue("type", mapObj.getIntegrationType().getVal());
            this.getModel().setValue("schemetype", mapObj.getSchemeType().getVal());
            this.getModel().setValue("number", mapObj.getNumber());
            OrmLocaleValue ormLocaleValue = mapObj.getName();
            // If the name has no value for the current locale but one under "GLang", that value is
            // copied to the current language key. For example, a name holding only GLang "Cost
            // map" gets "Cost map" under the user's language as well.
            if (ormLocaleValue.getLocaleValue() == null && ormLocaleValue.getItem("GLang") != null) {
                ormLocaleValue.setItem(Lang.get().toString(), ormLocaleValue.getItem("GLang"));
            }
            this.getModel().setValue("name", ormLocaleValue);
            // This runs after schemetype is set, so a stored output mapping ends with schemetype
            // forced to custom whatever value was saved.
            dealTypeChange(mapObj.getIntegrationType().getVal());
        }
        String lockType = (String) this.getFormCustomParam("lockType");
        // TYPE locks type and schemetype, and TYPEANDNAME also locks number. Any other or missing
        // lockType leaves all fields editable.
        if (BaseFormLockType.TYPE.getVal().equals(lockType)) {
            this.getView().setEnable(false, new String[]{"type", "schemetype"});
        } else if (BaseFormLockType.TYPEANDNAME.getVal().equals(lockType)) {
            this.getView().setEnable(false, new String[]{"type", "schemetype", "number"});
        }
    }

    /**
     * type和schemetype有联动逻辑:type为导出时，schemetype只能为自定义，并不可见。
     * 1.初始化
     * 2.字段值更新
     * @param typeVal
     */
    private void dealTypeChange(String typeVal) {
        if (DataIntegrationType.OUTPUT.getVal().equals(typeVal)) {
            // type导出时，schemetype只能是自定义
            this.getModel().setValue("schemetype", IntegrationSchemeType.CUSTOM.getVal());
            this.getView().setVisible(false, new String[]{"schemetype"});
        } else {
            // Any type other than output, including null, shows schemetype again, but the value
            // forced to custom earlier is kept.
            this.getView().setVisible(true, new String[]{"schemetype"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("confirm".equals(itemKey)) {
           // Only the "confirm" item is handled; other toolbar items just reach the base class.
           dealConfirm();
        }
    }

    /**
     * 结束处理、确定后的动作（校验、序列化、返回父界面、关闭）
     */
    private void dealConfirm() {
        String errorInfo = checkNumber();
        // checkNumber returns null, so confirm currently always goes on to serialise and close.
        if (notEmpty(errorInfo)) {
            this.getView().showTipNotification(errorInfo);
        } else {
            DataIntegrationDimMapBaseInfo mapObj = getOrSelMapObj(true);
            // The parent receives a byte array and must deserialise it into
            // DataIntegrationDimMapBaseInfo to use it.
            this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(mapObj));
            this.getView().close();
        }
    }

    /**
     * 编码校验，当前不做校验
     * @return
     */
    private String checkNumber() {
        String errInfo = null;
        return errInfo;
    }

    private DataIntegrationDimMapBaseInfo getOrSelMapObj(boolean isSelect) {
        // Reading the stored info and collecting the edited info both go through one helper,
        // switched by isSelect.
        return EASDataIntegrationUtil.getOrSelMapInfo(isSelect, this.getView());
    }
}
