/*
 * Backs the form that adds or edits a category node under a parent node. A new node takes its
 * parent from the opener's parent parameter and gets the parent's name and the next sequence
 * number under that parent; a loaded node shows the name of its parent. A save is blocked unless
 * the code passes a format check and is not taken, and the name is non-empty and not taken. After
 * a successful save it logs the saved ids and returns them to the opener.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCateService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 分类节点维护表单，编辑，新增使用
 */
public class AnalysisCanvasCateEditPlugin extends AbstractBasePlugin {


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // parentname only shows the parent's name; when a node has no parent it stays empty.
        DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
        if (null != parent) {
            this.getModel().setValue("parentname",parent.getString("name"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        //新增时带出上级节点
        if (status == OperationStatus.ADDNEW){
            // The parent id arrives as a string; the category is loaded to get both its id and its
            // name.
            String parent = (String) this.getView().getFormShowParameter().getCustomParam("parent");
            DynamicObject dy = AnalysisCanvasCateService.getInstance().load(IDUtils.toLong(parent));
            this.getModel().setValue("parent", dy.getLong("id"));
            this.getModel().setValue("parentname",dy.getString("name"));
            //给定排序号
            int seq = AnalysisCanvasCateService.getInstance().getCurNodeSequence(IDUtils.toLong(parent));
            this.getModel().setValue("sequence", seq);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The changed flag is cleared so that, on close, values the code set itself are not
        // counted as unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();
        // The checks run in a fixed order, and each failure cancels the save and returns, so the
        // user sees only the first problem.
        if ("save".equals(opType)) {
            String number = (String) this.getModel().getValue("number");
            // The message shown on failure states the rule the check applies: only digits, letters
            // and underscores, with no underscore at the start or end.
            if (!CheckStringsUtil.checkNumber4(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，且不能以下划线开头和结尾，请重新输入。", "AnalysisCanvasCateEditPlugin_1", "epm-eb-formplugin", new Object[0]),5000);
                args.setCancel(true);
                return;
            }
            // The duplicate check gets the record's own id together with the code.
            if (AnalysisCanvasCateService.getInstance().checkNumberExisted(IDUtils.toLong(this.getModel().getValue("id")), number)){
                this.getView().showErrorNotification(ResManager.loadKDString("分类编码已存在。", "AnalysisCanvasCateEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //校验名称的正确性
            OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
            // Only the value from getLocaleValue() is checked here, for both emptiness and
            // duplicates.
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称。", "AnalysisCanvasCateEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (AnalysisCanvasCateService.getInstance().checkNameExisted(IDUtils.toLong(this.getModel().getValue("id")), name.getLocaleValue())){
                this.getView().showErrorNotification(ResManager.loadKDString("分类名称已存在。", "AnalysisCanvasCateEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                // This is the last check, so setCancel alone stops the save with no return.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Success is read from the validation result, not from the overall operation result.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only a Save operation is logged and returned; other operations do nothing here.
        if (e.getSource() instanceof Save)  {
            if (isSuccess){

                /*****************************************************************日志*************************************************/
                String opKey = "save";
                MultiLangEnumBridge opName = new MultiLangEnumBridge("保存","AnalysisCanvasCateEditPlugin_7","epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("我的收藏分类ID：%1$s已保存。","AnalysisCanvasCateEditPlugin_8","epm-eb-formplugin");
                // The list of saved ids fills the %1$s slot, for example [123].
                AnalysisLogService.getInstance().writeOperateLog(getView(), opKey, opName, opDesc,new String[] {ids.toString()});

                /*****************************************************************日志*************************************************/
                //将保存的ID返回父页面
                getView().returnDataToParent(ids);
            }
        }
    }

}
