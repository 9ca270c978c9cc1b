/*
 * Drives the modal form that adds or edits one canvas box. Before binding, it fills an empty
 * current-language name from the name text already stored. On save it rejects an empty name, and
 * for a new box it writes the canvas id passed by the opener, the sandbox type, the unactivated
 * status and the next sequence number. After a successful save it syncs the cube for sandbox
 * boxes, writes an operation log and closes, which lets the opener's close callback reload its
 * list.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

public class AnalysisCanvasBoxPlugin extends AbstractBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 当前语言的名称为空时，用已有名称补齐
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("name");
        String langStr = RequestContext.get().getLang().toString();
        // When the name has some text but the entry for the session language is empty, the text
        // from toString() is copied into that language so the field is not blank.
        if (ormLocaleValue != null && !ormLocaleValue.isEmpty() && StringUtils.isEmpty(ormLocaleValue.get(langStr))) {
            ormLocaleValue.setItem(langStr, ormLocaleValue.toString());
        }
        this.getModel().setValue("name", ormLocaleValue);
        // Filling in the name is not a user edit, so the changed flag is reset; without this the
        // form would count as modified as soon as it opens.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opType = ((FormOperate)args.getSource()).getType();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // canvasId is the custom parameter the list's openEditPage passes in.
        String canvasId = (String) formShowParameter.getCustomParam("canvasId");
        OperationStatus status = formShowParameter.getStatus();

        if ("save".equals(opType)) {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            if (null == name || name.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入沙盘名称。", "AnalysisCanvasBoxPlugin_0", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // Only a new box gets these fields set; an edit keeps its stored canvas, type, status
            // and sequence.
            if (status == OperationStatus.ADDNEW) {
                IDataModel dataModel = this.getModel();
                dataModel.setValue("canvasid", canvasId);
                dataModel.setValue("type", AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
                dataModel.setValue("status", AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
                //给定排序号
                int seq = AnalysisCanvasBoxService.getInstance().getSeq(IDUtils.toLong(canvasId));
                dataModel.setValue("bseq", seq);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean success = args.getOperationResult().isSuccess();
        if (success && "save".equals(((FormOperate) args.getSource()).getType())) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            String canvasId = (String) formShowParameter.getCustomParam("canvasId");
            // The first successful primary key is taken as the saved box, and the box is reloaded
            // so its stored type can be checked.
            Long boxId = (Long) args.getOperationResult().getSuccessPkIds().get(0);
            AnalysisCanvasBox box = AnalysisCanvasBoxService.getInstance().load(boxId);
            // Only boxes of the sandbox type trigger the cube sync; other types, such as the base
            // box, skip it.
            if (AnalysisCanvasConstants.BoxType.SANDBOX.getValue().equals(box.getType())) {
                AnalysisCubeService.getInstance().syncForSaveBox(IDUtils.toLong((canvasId)), boxId);
            }

            /*****************************************************************日志*************************************************/
            String opKey;
            MultiLangEnumBridge opName;
            MultiLangEnumBridge opDesc;
            // The log key and texts depend on the status the form was opened with, not on whether
            // the record had an id.
            if (status == OperationStatus.ADDNEW) {
                opKey = "addnew";
                opName = new MultiLangEnumBridge("新增","AnalysisCanvasBoxPlugin_1","epm-eb-formplugin");
                opDesc = new MultiLangEnumBridge("沙盘%1$s保存成功。","AnalysisCanvasBoxPlugin_3","epm-eb-formplugin");
            } else {
                opKey = "edit";
                opName = new MultiLangEnumBridge("修改","AnalysisCanvasBoxPlugin_2","epm-eb-formplugin");
                opDesc = new MultiLangEnumBridge("沙盘ID“%1$s”修改已保存。","AnalysisCanvasBoxPlugin_4","epm-eb-formplugin");
            }
            //添加操作日志
            AnalysisLogService.getInstance().writeOperateLog(getView(), opKey, opName, opDesc, new String[] {String.valueOf(boxId)});
            /*****************************************************************日志*************************************************/

            this.getView().close();
        }
    }
}
