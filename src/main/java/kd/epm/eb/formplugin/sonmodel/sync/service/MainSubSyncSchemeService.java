package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The control policy of a sub-model: whether its dimensions are controlled (controldim), over which range
 * (controlrange) and, for part of the dimensions, which ones (controltype, the dimension numbers of the main model).
 */
public class MainSubSyncSchemeService {

    private static final MainSubSyncSchemeService INSTANCE = new MainSubSyncSchemeService();

    public static MainSubSyncSchemeService getInstance() {
        return INSTANCE;
    }


    /** The control-type options: the dimensions of the main model. */
    public void initControlType(IFormView view, Long modelId) {
        // Without the combo control or a real model id, the options are left as they are.
        ComboEdit combo = view.getControl("controltype");
        if (combo == null || modelId == null || modelId == 0L) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        // The options follow the dimension order dseq. The caption is the dimension name and the
        // value its number, which is what controltype stores.
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number, name", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            items.add(new ComboItem(dim.getString("name"), dim.getString("number")));
        }
        combo.setComboItems(items);
    }

    /** Shows the saved control policy of the sub-model. */
    public void setControlDim(IFormView view, String subModelNumber) {
        // A missing number or a missing eb_mainsubmodel_base record shows the policy as
        // uncontrolled.
        DynamicObject base = StringUtils.isEmpty(subModelNumber) ? null
                : QueryServiceHelper.queryOne("eb_mainsubmodel_base", "controldim, controlrange, controltype", new QFilter[]{new QFilter("number", "=", subModelNumber)});
        boolean controlDim = base != null && base.getBoolean("controldim");
        // controldim is set before controlDimPropChange runs, so the range and type are enabled or
        // cleared against the shown value.
        view.getModel().setValue("controldim", controlDim);
        if (base != null) {
            view.getModel().setValue("controlrange", base.getString("controlrange"));
            view.getModel().setValue("controltype", base.getString("controltype"));
        }
        controlDimPropChange(view, controlDim);
    }

    /** Without dimension control there is no range and no type to choose. */
    public void controlDimPropChange(IFormView view, Object newValue) {
        // Only a Boolean TRUE turns control on; any other value, including the string "true",
        // turns it off.
        boolean controlDim = Boolean.TRUE.equals(newValue);
        view.setEnable(controlDim, "controlrange");
        if (!controlDim) {
            // Clearing the range also clears the control types, because the range passed on below
            // is then null.
            view.getModel().setValue("controlrange", null);
        }
        controlRangePropChange(view, controlDim ? view.getModel().getValue("controlrange") : null);
    }

    /** The control types are chosen, and required, only for a range of part of the dimensions. */
    public void controlRangePropChange(IFormView view, Object newValue) {
        // The range code is compared case-insensitively. Any range other than part_dim disables
        // the types and clears them.
        boolean part = newValue != null && MainSubControlRangeEnum.part_dim.getCode().equalsIgnoreCase(newValue.toString());
        view.setEnable(part, "controltype");
        ComboEdit combo = view.getControl("controltype");
        if (combo != null) {
            combo.setMustInput(part);
        }
        if (!part) {
            view.getModel().setValue("controltype", null);
        }
    }

    /** The chosen control types as they are kept (the multi-select value, e.g. ",Entity,Account,"). */
    public String controlTypePropChange(Object newValue) {
        return newValue == null ? "" : newValue.toString();
    }

    public void setControlInfoToSave(DynamicObject dynamicObject, boolean controlDim, Object controlRange, Object controlType) {
        dynamicObject.set("controldim", controlDim);
        // Without dimension control, an empty string is saved for range and type, not the given
        // values.
        dynamicObject.set("controlrange", controlDim ? controlRange : "");
        dynamicObject.set("controltype", controlDim ? controlType : "");
    }
}
