/*
 * Edits the base information of a data-integration scheme: type, number, multilingual name, status
 * and scheme type. On new data it fills the fields from a serialized base-info object passed as a
 * parameter; without one, only the type is set. After binding, the type is locked, the scheme type
 * is locked when the form was opened from a scheme, and the scheme type is hidden for output
 * schemes. OK builds a new base-info object from the current field values, returns it to the
 * parent and closes.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.lang.Lang;
import kd.epm.eb.business.dataintegration.entity.IntegrationSchemeBaseInfo;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DataIntegrationBaseInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One listener on the OK button drives both beforeClick and click.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadPageData();
    }

    private void loadPageData() {
        // The "baseInfo" parameter holds a serialized object string that ObjectSerialUtil turns
        // back into an IntegrationSchemeBaseInfo.
        String baseInfoJson = (String) getCustomFormParam("baseInfo");
        if (StringUtils.isNotEmpty(baseInfoJson)) {
            IntegrationSchemeBaseInfo baseInfo = (IntegrationSchemeBaseInfo)
                    ObjectSerialUtil.deSerializedBytes(baseInfoJson);
            DataIntegrationType type = baseInfo.getIntegrationType();
            // Enum values are stored as their val strings, which doOk later maps back through
            // getTypeByVal.
            this.getModel().setValue("type", type.getVal());
            this.getModel().setValue("number", baseInfo.getNumber());

            OrmLocaleValue ormLocaleValue = baseInfo.getName();
            // When the name has no value for the current locale, the "GLang" entry is copied under
            // the current language key so the field shows text; if "GLang" is also absent, the
            // name is left as it is.
            if(ormLocaleValue.getLocaleValue() == null){
                if(ormLocaleValue.getItem("GLang") != null ){
                    ormLocaleValue.setItem(Lang.get().toString(), ormLocaleValue.getItem("GLang"));
                }
            }
            this.getModel().setValue("name", ormLocaleValue);
            this.getModel().setValue("status", baseInfo.getStatus());
            // The scheme type is filled only for input schemes; for other types the field keeps
            // its default.
            if (type == DataIntegrationType.INPUT) {
                this.getModel().setValue("schemetype",baseInfo.getSchemeType().getVal());
            }
        } else {
            // A new scheme gets only its type from the "type" parameter; the other fields stay at
            // their defaults.
            this.getModel().setValue("type",
                    getCustomFormParam("type"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The type can never be changed in this dialog.
        this.getView().setEnable(false, "type");
        // Opening with source "scheme" locks the scheme type; any other or missing source leaves
        // it editable.
        this.getView().setEnable(!"scheme".equals(getSource()), "schemetype");
        Object type = this.getModel().getValue("type");
        // Output schemes hide the scheme type field entirely.
        if(DataIntegrationType.OUTPUT.getVal().equals(type)){
            this.getView().setVisible(false,"schemetype");
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            beforeDoOk();
        }
    }


    private void beforeDoOk() {
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            doOk();
        }
    }

    private void doOk() {
        IntegrationSchemeBaseInfo baseInfo = new IntegrationSchemeBaseInfo();
        // Each field is read back from the model and converted, so the returned object reflects
        // the user's edits, not the original parameter.
        baseInfo.setIntegrationType(DataIntegrationType.getTypeByVal((String) this.getModel().getValue("type")));
        baseInfo.setNumber((String) this.getModel().getValue("number"));

        baseInfo.setName((OrmLocaleValue) this.getModel().getValue("name"));
        baseInfo.setStatus((Boolean) this.getModel().getValue("status"));
        baseInfo.setSchemeType(IntegrationSchemeType.getTypeByVal((String) this.getModel().getValue("schemetype")));
        // Data is returned to the parent before close so the parent's close callback can receive
        // it.
        getView().returnDataToParent(baseInfo);
        getView().close();
    }

    public String getSource(){
        return (String) getCustomFormParam("source");
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom parameter, converted with IDUtils.toLong.
        return IDUtils.toLong(getCustomFormParam("model"));
    }
}
