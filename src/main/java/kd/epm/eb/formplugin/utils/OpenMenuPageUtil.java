/*
 * Opens a form as a tab in the main view's sub-tab area, reusing the tab when it is already open.
 * The page id joins an app menu id found for the form, or the form number when no menu points to
 * it, with the main view's page id. The same form opened from the same main page therefore maps to
 * one tab.
 */
package kd.epm.eb.formplugin.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

public class OpenMenuPageUtil {
    /**
     * 跳转页面
     *
     */

    public static void showFormViewByParam(PageParamModel pageModel) {
        IFormView thisView = pageModel.getThisView();
        String markId = getMarkIdByFormApp(pageModel.getEntityId(),pageModel.getThisView());
         //保证每个用户打开的Id不一样
        IFormView mainPageView = thisView.getMainView();
        String menuPageID = markId + mainPageView.getPageId();
        // An open tab with this id is brought to the front instead of opening a second one.
        if (mainPageView.getView(menuPageID) != null) {
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.activate();
            thisView.sendFormAction(childFormView);
        }else {
            FormShowParameter param = pageModel.getParam();
            param.setFormId(pageModel.getEntityId());
            param.setStatus(OperationStatus.ADDNEW);
            param.getOpenStyle().setShowType(ShowType.NewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            // 设置该页面在view里能唯一标识
            param.setPageId(menuPageID);
            param.setCustomParam("model", pageModel.getModelId());
            // The new tab is shown through the view registered under the model's app page id, not
            // through thisView.
            IFormView appPageView=thisView.getView(pageModel.getAppPageId());
            appPageView.showForm(param);
            thisView.sendFormAction(appPageView);

        }
    }

    /**
     * Finds the form's metadata id by its number, then scans the menus of each business app whose
     * number ApplicationTypeEnum lists. Returns the id of the first menu bound to that form. Falls
     * back to entityId when the form is unknown or no menu matches.
     */
    public static String getMarkIdByFormApp(String entityId, IFormView thisView) {

        QFilter filter = new QFilter("number", "=", entityId);
        DynamicObject obj = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] { filter });
        if (obj != null) {
            String formId = obj.getString("id");
            List<String> allAppnum = ApplicationTypeEnum.getAllAppnum();

            filter = new QFilter("number", "in", allAppnum);

            DynamicObjectCollection query = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[] { filter });

            for (DynamicObject doj : query) {
                AppMetadata am = AppMetaServiceHelper.loadAppMetadataById(doj.getString("id"));

                for(AppMenuElement menu:am.getAppMenus()){

                    if(menu!=null  && menu.getFormId()!=null && menu.getFormId().equals(formId)){
                        return menu.getId();
                    }
                }
            }
        }

        return entityId;
    }
}
