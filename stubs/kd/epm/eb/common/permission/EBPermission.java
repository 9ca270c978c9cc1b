// Stand-in, not the real class: only what this project calls, with plain defaults. Function permissions: a user holds
// a permission item of a form where an eb_userfuncperm record (user, form, item) gives it (checkItemPermission: 1, else 0);
// a form's key (button, toolbar item, operation type, or "view" for opening) is checked only where an eb_permitem record
// (form, item, name) makes it a permission item (also for checkEntityItem, the list and base plug-ins' doEBCheckPermission).
package kd.epm.eb.common.permission;

public interface EBPermission {

    java.util.List<String> wfApps = java.util.Collections.emptyList();

    default void checkPermission(Object view, Object key) {
        String form = view instanceof String ? (String) view : ((kd.bos.form.IFormView) view).getEntityId(); // a form id, or the page's
        if (permItem(form, String.valueOf(key)) != null && checkItemPermission(kd.bos.context.RequestContext.get().getCurrUserId(), null, null, form, String.valueOf(key)) == 0) {
            throw new kd.bos.exception.KDBizException("No permission for " + permItem(form, String.valueOf(key)).getString("name") + " of " + form + ".");
        }
    }

    default void checkViewPermPreOpen(kd.bos.form.events.PreOpenFormEventArgs e) {
        String form = e.getFormShowParameter().getBillFormId() != null ? e.getFormShowParameter().getBillFormId() : e.getFormShowParameter().getFormId();
        if (permItem(form, "view") != null && checkItemPermission(kd.bos.context.RequestContext.get().getCurrUserId(), null, null, form, "view") == 0) {
            e.setCancel(true);
            e.setCancelMessage("No permission to view " + form + ".");
        }
    }

    /** 1 where the user holds the permission item of the form, 0 otherwise. */
    default int checkItemPermission(Object userId, Object modelId, Object bizAppId, Object entityId, String permItemId) {
        return kd.bos.runner.Store.find("eb_userfuncperm", null, null, 0).stream().anyMatch(p -> String.valueOf(entityId).equals(p.getString("form"))
                && String.valueOf(permItemId).equals(p.getString("item")) && p.getLong("user") == kd.epm.eb.common.utils.IDUtils.toLong(userId)) ? 1 : 0;
    }

    /** The platform's doEBCheckPermission: refuses (KDBizException) an item of the entity that an eb_permitem controls and the user doesn't hold. */
    static void checkEntityItem(Object plugin, String entity, String item, Object desc) {
        EBPermission perm = plugin instanceof EBPermission ? (EBPermission) plugin : new EBPermission() { };
        if (permItem(entity, item) != null && perm.checkItemPermission(kd.bos.context.RequestContext.get().getCurrUserId(), null, null, entity, item) == 0) {
            throw new kd.bos.exception.KDBizException("No permission for " + desc + " of " + entity + ".");
        }
    }

    private static kd.bos.dataentity.entity.DynamicObject permItem(Object form, String item) {
        return kd.bos.runner.Store.find("eb_permitem", null, null, 0).stream().filter(p -> String.valueOf(form).equals(p.getString("form")) && item.equals(p.getString("item")))
                .findFirst().orElse(null);
    }

    /** The app id of the page (the plug-in's view). */
    default String getBizAppId4BGRP() {
        return this instanceof kd.bos.form.plugin.AbstractFormPlugin
                ? ((kd.bos.form.plugin.AbstractFormPlugin) this).getView().getFormShowParameter().getAppId() : null;
    }

    default String getAppIdFromMsgCentral4BGRP(String appId, Long modelId) {
        return null;
    }

    default String getBizAppId4WF(boolean flag) {
        return null;
    }

    default String getBGRPSpecialEntity() {
        return null;
    }

    default boolean existSpecialParam() {
        return false;
    }

    default void addSpecialParam(kd.bos.form.FormShowParameter formShowParameter) {
    }

    default void addSpecialParam(kd.bos.list.ListShowParameter listShowParameter) {
    }
}
