/*
 * Handles clicks on seven guide tiles of a setup page and opens the matching form for each. Most
 * tiles open a list page through OpenMenuPageUtil, passing a "status" custom parameter that
 * identifies the tile. Version control and rule control first check that the user has at least one
 * permitted EB model, and show a tip instead when there is none. The dimension-mapping tiles go
 * through openPage, which opens a list in a new main tab only when no page with the computed id is
 * already open.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.formplugin.utils.PageParamModel;
import kd.epm.eb.model.permission.MemberPermHelper;

public class setGuide extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // These keys must match the switch cases in click; a control that is not registered here
        // never reaches the switch.
        this.addClickListeners("billlist","controlprocess","controlparameter","controlversion","dimmaterule","controlrule","dimmembermapping");
    }



    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A new parameter is built for each click, so a status set for one tile never carries over
        // to another.
        FormShowParameter param = new FormShowParameter();
        Boolean flagPerm =false;
        switch (key){
            case "billlist":
                // status: 1 control object, 2 control process, 3 control parameter, 4 version control, 6 control rule
                param.setCustomParam("status","1");
                showListView("eb_billlist", param);
                break;
            case "controlprocess":
                param.setCustomParam("status","2");
                showListView("eb_bgcontrolporcesslist", param);
                break;
            case "controlparameter":
                param.setCustomParam("status","3");
                showListView("eb_parametercontrolset", param);
                break;
            case "controlversion":

                // show a tip if no budget model exists
                flagPerm = checkModel();
                if(flagPerm){
                    param.setCustomParam("status","4");
                    showListView("eb_versioncontrollist", param);
                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("“不存在预算体系，请新建。”", "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }


                break;
            case "dimmaterule":
                // This tile calls both openPage and showListView, the latter with a parameter that
                // has no status.
                openPage("eb_adddimmaterule");

                showListView("eb_adddimmaterule", param);

                break;
            case "controlrule":

                flagPerm = checkModel();
                if(flagPerm){
                    param.setCustomParam("status","6");
                    showListView("eb_rulecontrollist", param);

                }else{
                    this.getView().showTipNotification(ResManager.loadKDString("“不存在预算体系，请新建。”", "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }


                break;
            case "dimmembermapping":
                // Unlike dimmaterule, this tile uses only openPage.
                openPage("eb_dimmembermapping");

                break;
        }
    }
    private void openPage(String formId){
        ListShowParameter list = new ListShowParameter();
        // The page id is the mark id plus the main view's page id, so repeated clicks compute the
        // same id and the check below blocks a second tab.
        String markId=  OpenMenuPageUtil.getMarkIdByFormApp(formId, this.getView());
        IFormView thisView = this.getView();
        IFormView mainPageView = thisView.getMainView();
        String menuPageID = markId + mainPageView.getPageId();
        if (mainPageView.getView(menuPageID) == null) {
            list.setBillFormId(formId);
            list.setPageId(menuPageID);
            list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list opens in ADDNEW status in a new main tab and is shown through the parent
            // view; sendFormAction then pushes the pending action to that view.
            list.setStatus(OperationStatus.ADDNEW);
            // parent view: the view of the app page
            IFormView appPageView = this.getView().getParentView();
            appPageView.showForm(list);
            // open the form page
            this.getView().sendFormAction(appPageView);
        }
    }

    private boolean checkModel() {
        // models permitted to the current user
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        // An empty permitted set returns false, and the calling tile shows the "no budget model"
        // tip.
        if(permIdSet.size()==0){
           return false;
        }

        return true;
    }

    private void showListView(String formid, FormShowParameter param) {
        // Uses the parent view's page id together with the target form id and parameter to build
        // the request passed to OpenMenuPageUtil.
        PageParamModel pageModel = new PageParamModel(getView(),
                true,
                this.getView().getParentView().getPageId(),
                formid, param);
        OpenMenuPageUtil.showFormViewByParam(pageModel);
    }
}
