/*
 * Drives an input dialog whose single text field "message" is built at runtime from a
 * DynamicEditPojo carried in the form's show parameter. getFlexPanelAp builds one panel
 * description that several hooks share. loadCustomControlMetas sends its metadata to the client
 * under message_flex, getEntityType registers a matching text property on a clone of the entity
 * type, and setView and beforeBindData build runtime controls from it and attach them to the view.
 * onGetControl supplies a TextEdit for the "message" key. afterCreateNewData caches the pojo and
 * fills title and message; OK reads the cached pojo back, stores the typed text in it and returns
 * it as JSON to the parent.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.lang3.StringUtils;

public class DynamicEditPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DynamicEditPlugin.class);

    public static final String eb_dynamic_edit = "eb_dynamic_edit";

    /**
     * 图片
     */
    public static final String image_flex = "image_flex";

    /**
     * 标题 flex
     */
    public static final String title_flex = "title_flex";

    /**
     * 标题
     */
    public static final String title = "title";

    /**
     * 信息 flex
     */
    public static final String message_flex = "message_flex";

    /**
     * 信息
     */
    public static final String message = "message";

    /**
     * 取消按钮
     */
    public static final String btncancel = "btncancel";

    /**
     * 确认按钮
     */
    public static final String btnok = "btnok";

    @Override
    public void initialize() {
        // Only OK gets a listener; any other button is left to the form's own behaviour.
        addClickListeners(btnok);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The serialized pojo is read and written back under the same class-name key, so later
        // hooks find it under that key in the show parameter.
        final Object contentString = e.getFormShowParameter().getCustomParam(DynamicEditPojo.class.getName());
        e.getFormShowParameter().setCustomParam(DynamicEditPojo.class.getName(), contentString);
    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            final DynamicEditPojo dynamicEditPojo = (DynamicEditPojo)KdUtils
                .getParameterPojo(getView().getFormShowParameter(), DynamicEditPojo.class);

            // Each call builds a fresh panel and appends its runtime items to the existing
            // message_flex container. Indexing them lets the view find the new field by its key.
            final Container container = (Container)getView().getControl(message_flex);

            container.getItems().addAll(((Container)getFlexPanelAp(dynamicEditPojo).buildRuntimeControl()).getItems());

            getView().createControlIndex(container.getItems());
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#beforeBindData", ex);
        }
    }

    @Override
    public void setView(IFormView formView) {
        try {
            final DynamicEditPojo dynamicEditPojo = (DynamicEditPojo)KdUtils
                .getParameterPojo(formView.getFormShowParameter(), DynamicEditPojo.class);

            // Every built control is bound to the incoming view before super.setView runs; an
            // exception here skips the super call and goes to dealException.
            final List<Control> controlList = ((Container)getFlexPanelAp(dynamicEditPojo).buildRuntimeControl()).getItems();
            for (final Control control : controlList) {
                control.setView(formView);
            }
            super.setView(formView);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#setView", e);
        }
    }

    @Override
    public void onGetControl(final OnGetControlArgs e) {
        try {
            // Requests for the "message" key get a new TextEdit bound to this plugin's model and
            // view; all other keys are left to the default lookup.
            if ("message".equals(e.getKey())) {
                final TextEdit textEdit = new TextEdit();
                textEdit.setKey(e.getKey());
                textEdit.setModel(this.getModel());
                textEdit.setView(this.getView());
                e.setControl(textEdit);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#onGetControl", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            final DynamicEditPojo dynamicEditPojo = (DynamicEditPojo)KdUtils
                .getParameterPojo(getView().getFormShowParameter(), DynamicEditPojo.class);

            // The pojo is stored in the page cache, where the OK handler reads it; OK therefore
            // depends on this step having run.
            CacheUtils.put(getPageCache(), dynamicEditPojo);

            // A blank title or message leaves the field at its default, not overwritten with an
            // empty value.
            if (StringUtils.isNotBlank(dynamicEditPojo.getTitleString())) {
                getModel().setValue(title, dynamicEditPojo.getTitleString());
            }

            if (StringUtils.isNotBlank(dynamicEditPojo.getMessageString())) {
                getModel().setValue(message, dynamicEditPojo.getMessageString());
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void click(final EventObject evt) {
        try {
            final Control control = (Control)evt.getSource();
            switch (control.getKey()) {
                case btnok:
                    LambdaUtils.run(() -> {
                        final ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                        returnDataToParentPojo.setTypeString(control.getKey());

                        // The cached pojo is updated with the current field value, converted by
                        // ObjUtils.getString, so every other pojo field returns unchanged.
                        final DynamicEditPojo dynamicEditPojo = CacheUtils.get(getPageCache(), DynamicEditPojo.class);
                        dynamicEditPojo.setMessageString(ObjUtils.getString(getModel().getValue("message")));
                        // The whole pojo, serialized as JSON, becomes the parameter string, and
                        // the parent gets it wrapped in a JSON ReturnDataToParentPojo.
                        returnDataToParentPojo.setParamString(JsonUtils.getJsonString(dynamicEditPojo));

                        getView().returnDataToParent(JsonUtils.getJsonString(returnDataToParentPojo));

                        getView().close();
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#click", e);
        }
    }

    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        try {
            super.loadCustomControlMetas(e);

            final FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
            final DynamicEditPojo dynamicEditPojo = (DynamicEditPojo)KdUtils.getParameterPojo(
                formShowParameter, DynamicEditPojo.class);

            // The entry targets the message_flex container by id and carries the items from the
            // generated panel's metadata; capacity 2 matches the two keys put.
            final Map<String, Object> mapEntry = new HashMap<>(2);
            mapEntry.put("id", message_flex);
            mapEntry.put("items", getFlexPanelAp(dynamicEditPojo).createControl().get("items"));

            e.getItems().add(mapEntry);
        } catch (final Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#loadCustomControlMetas", ex);
        }
    }

    /**
     * The panel holds one full-width, white-background field keyed "message" with update events
     * enabled. The pojo's getMaxLenthInteger sets the text field's maximum length only when it is
     * non-null; otherwise the TextField default applies.
     */
    public static FlexPanelAp getFlexPanelAp(final DynamicEditPojo dynamicEditPojo) {
        final FlexPanelAp flexPanleAp = new FlexPanelAp();
        flexPanleAp.setKey("message_flex");
        final FieldAp fieldAp = new FieldAp();
        fieldAp.setId("message");
        fieldAp.setKey("message");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("请输入值", "DynamicEditPlugin_2", "epm-eb-formplugin")));
        fieldAp.setBackColor("#FFFFFF");
        fieldAp.setWidth(new LocaleString("100%"));
        fieldAp.setFireUpdEvt(true);
        final TextField textField = new TextField();
        textField.setId("message");
        textField.setKey("message");
        if (null != dynamicEditPojo.getMaxLenthInteger()) {
            textField.setMaxLength(dynamicEditPojo.getMaxLenthInteger());
        }
        fieldAp.setField(textField);
        flexPanleAp.getItems().add(fieldAp);
        return flexPanleAp;
    }

    @Override
    public void getEntityType(final GetEntityTypeEventArgs e) {
        try {
            super.getEntityType(e);

            // The original entity type is cloned, not modified, and a clone failure is rethrown as
            // a KDException.
            MainEntityType oldMainType = e.getOriginalEntityType();
            MainEntityType newMainType;
            try {
                newMainType = (MainEntityType)oldMainType.clone();
            } catch (final CloneNotSupportedException exp) {
                throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
            }

            final DynamicEditPojo dynamicEditPojo = (DynamicEditPojo)KdUtils.getParameterPojo(getView()
                .getFormShowParameter(), DynamicEditPojo.class);

            // The property's name "message" matches the field key, so getModel().setValue and
            // getValue on "message" resolve to it. setDbIgnore(true) keeps it out of database
            // storage.
            final TextProp textProp = new TextProp();
            textProp.setName("message");
            textProp.setDisplayName(new LocaleString(ResManager.loadKDString("请输入值", "DynamicEditPlugin_2", "epm-eb-formplugin")));
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            if (null != dynamicEditPojo.getMaxLenthInteger()) {
                // The property gets the same optional maximum length as the field from
                // getFlexPanelAp, so the model and the control apply one limit.
                textProp.setMaxLenth(dynamicEditPojo.getMaxLenthInteger());
            }
            newMainType.registerSimpleProperty(textProp);
            e.setNewEntityType(newMainType);
        } catch (final Exception ex) {
            CommonServiceHelper.dealException(this, "DynamicEditPlugin#getEntityType", ex);
        }
    }

}
