/*
 * Before the role list opens, this code fills the show parameter with settings for a shared
 * role-assignment form. These cover the current user's system-admin status and a refusal tip when
 * the user is not an admin, the dimension key, the left and right assignment form ids, and flags
 * that hide the field and data permission tabs, the include-all checkbox and must-input. It also
 * sets the app numbers and the model scope ids. It forces the list's bill form to epm_perm_role
 * and, through setNewFormSign, may set the newEbForm flag.
 */
package kd.epm.eb.formplugin.model.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class RoleManagementListPlugin extends AbstractListPlugin {
    private static final String PERLEFTFORMID = "formShowParm_RoleAssignFormName_left";
    private static final String PERRIGHTORMID = "formShowParm_RoleAssignFormName_right";
    private static final String FSP_HIDE_FIELDPERMTAB = "FormShowParam_Hide_FieldPermTab";
    private static final String FSP_HIDE_DATAPERMTAB = "FormShowParam_Hide_DataPermTab";
    private static final String FSP_ITEMNAME_DIM2USER = "FormShowParam_itemName_dim2user";
    private static final String FSP_ITEMNAME_USER2DIM = "FormShowParam_itemName_user2dim";
    private static final String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private static final String FSP_HIDE_MUSTINPUT = "FormShowParam_roleType_mustInput";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        boolean bSYS = ModelPermCommon.isSysAdmin();
        // For admins the tip is null, so the unable-info parameter carries no message.
        String tip = bSYS ? null: ResManager.loadKDString("非体系管理员，无权限操作。", "RoleManagementListPlugin_0", "epm-eb-formplugin", new Object[] { });

        // The flag is passed on as the string "true" or "false", not as a boolean.
        String sSYS = bSYS ? "true" : "false";
        e.getFormShowParameter().setCustomParam("FormShowParam_ShowForSpecialUser", sSYS);
        e.getFormShowParameter().setCustomParam("formShowParm_show_unableInfo", tip);
        e.getFormShowParameter().setCustomParam("FormShowParam_dimension", "DIM_EPM_MODEL");
        e.getFormShowParameter().setCustomParam(PERLEFTFORMID, "epm_roleorguser");
        e.getFormShowParameter().setCustomParam(PERRIGHTORMID, "epm_roleuserorg");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_FIELDPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_DATAPERMTAB, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_CHKINCLUDEALL, "true");
        e.getFormShowParameter().setCustomParam(FSP_HIDE_MUSTINPUT, "true");
        setNewFormSign(e.getFormShowParameter());
        String appId = e.getFormShowParameter().getAppId();
        e.getFormShowParameter().setCustomParam("FormShowParam_appNum","bgm,eb,bgmd,bgc,bgrp");
        ((ListShowParameter)e.getFormShowParameter()).setBillFormId("epm_perm_role") ;
        String entity = e.getFormShowParameter().getFormId();
        // The scope is computed from the app id and the list's own form id, not the bill form id
        // set just above.
        String sb = ModelPermCommon.getModelScop(appId,entity);
        e.getFormShowParameter().setCustomParam("FormShowParam_dimensionObjIds", sb);
        // The parent runs only after every custom parameter is in place.
        super.preOpenForm(e);
    }

    /**
     * Decides the newEbForm flag, and only ever sets it to "true". A modelType of "old" leaves the
     * flag unset and "new" sets it. Otherwise only the two tree list forms go on to query
     * epm_model for EB or BG report types. No matching model sets the flag; otherwise it is set
     * only if some model is BG. For example, models of types EB and EB leave it unset, while EB
     * and BG set it.
     */
    private void setNewFormSign(FormShowParameter formShowParameter) {

        String formId = formShowParameter.getFormId();

        String type = (String)formShowParameter.getCustomParam("modelType");

        if ("old".equals(type)) {
            return;
        }

        if ("new".equals(type)) {
            formShowParameter.setCustomParam("newEbForm", "true");
            return;
        }
        if (!"bos_templatetreelist".equals(formId) && !"bos_treelist".equals(formId)) {
            return;
        }

        QFilter qFilter = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.getIndex());
        qFilter.or("ReportType", "=", ApplicationTypeEnum.BG.getIndex());

        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "ReportType",new QFilter[] { qFilter });
        // An empty query result is treated the same as an explicit "new" model type.
        if (models.size() == 0) {
            formShowParameter.setCustomParam("newEbForm", "true");
            return;
        }
        boolean isNewEb = false;
        for (DynamicObject model : models) {
            String reportType = model.getString("ReportType");
            // The loop stops at the first BG model, since a single one decides the result.
            if (ApplicationTypeEnum.BG.getIndex().equals(reportType)) {
                isNewEb = true;
                break;
            }
        }
        if (isNewEb) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
    }
}
