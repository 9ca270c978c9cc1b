/*
 * Edit form of an analysis canvas, where the "name" and "description" fields hold multilingual
 * values. Before binding, a value that has text but none for the current UI language gets that
 * language filled from its own text, and the changed flag is cleared. Saving is guarded in
 * beforeDoOperation: number present, number format, name present, number not already used, type
 * present; the first failure shows a five-second tip and cancels. After a successful operation,
 * the "isAdd" show parameter decides between seeding a new canvas with a base box and a first
 * sandbox box, or deleting the canvas's collected cards; both paths write an operation log.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCollectService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasEditPlugin extends AbstractBasePlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 解决多语言字段填充问题
        String langStr = RequestContext.get().getLang().toString();
        OrmLocaleValue nameOrmValue = (OrmLocaleValue)this.getModel().getValue("name");
        // Only a value that already has text somewhere but nothing for the current language is
        // touched; that language then gets the value's toString() text.
        if (nameOrmValue != null && !nameOrmValue.isEmpty() && StringUtils.isEmpty(nameOrmValue.get(langStr))) {
            nameOrmValue.setItem(langStr, nameOrmValue.toString());
        }
        // Written back even when null, leaving the model holding the same object.
        this.getModel().setValue("name", nameOrmValue);
        OrmLocaleValue discriptionOrmValue = (OrmLocaleValue)this.getModel().getValue("description");
        if (discriptionOrmValue != null && !discriptionOrmValue.isEmpty() && StringUtils.isEmpty(discriptionOrmValue.get(langStr))) {
            discriptionOrmValue.setItem(langStr, discriptionOrmValue.toString());
        }
        this.getModel().setValue("description", discriptionOrmValue);
        // 设置模型为false，可以自定义返回
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        final String opType = formOperate.getType();
        // Custom parameter "id" of the opener, read for every operation and passed to the
        // uniqueness check on save.
        final String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
        // 保存
        if("save".equals(opType)) {
            IDataModel dataModel = this.getModel();
            // The modifier is set before validation, so it is already on the model even when a
            // check below cancels the save.
            dataModel.setValue("modifier", this.getUserId());
            String number = (String)dataModel.getValue("number");
            OrmLocaleValue name = (OrmLocaleValue)dataModel.getValue("name");
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码不能为空，请修改后重试。", "AnalysisCanvasEditPlugin_7", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // CheckStringsUtil.checkNumber4 decides whether the number's format is accepted; the
            // message shown on rejection states the rule.
            boolean flag4 = !CheckStringsUtil.checkNumber4(number);
            if (flag4) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能包含数字、字母和下划线，且不能以下划线开头和结尾，请修改后重试。", "AnalysisCanvasEditPlugin_5", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            if (name == null || name.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("名称不允许为空，请修改后重试。", "AnalysisCanvasEditPlugin_1", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            // Runs after the format checks, so the service only sees a non-empty, accepted number
            // together with the form's id.
            boolean b = AnalysisCanvasService.getInstance().numberIsExists(id, number);
            if(b){
                this.getView().showTipNotification(ResManager.loadKDString("编码重复，请修改后重试。", "AnalysisCanvasEditPlugin_6", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
            String type = (String) dataModel.getValue("type");
            if (StringUtils.isEmpty(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("画布类型不允许为空，请填写。", "AnalysisCanvasEditPlugin_2", "epm-eb-formplugin", new Object[0]), 5000);
                args.setCancel(true);
                return;
            }
        }
        // 关闭
        if("close".equals(opType)) {
            IDataModel dataModel = this.getModel();
            // Clearing the changed flag on close keeps pending edits from counting as unsaved
            // changes.
            dataModel.setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Cleared again here so every way of closing, not only the close operation, sees an
        // unchanged model.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // afterDoOperation runs after every operation, not only save; isAdd is unboxed in the
        // conditions below, so the opener must pass it as a Boolean.
        Boolean isAdd = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAdd");
        boolean success = args.getOperationResult().isSuccess();
        // 执行新增保存操作，给添加基准沙盘和沙盘模拟初始值
        if(success && isAdd){
            // The first successfully processed primary key is taken as the canvas id.
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if(CollectionUtils.isNotEmpty(successPkIds)){
                Long canvasId = IDUtils.toLong(successPkIds.get(0));
                AnalysisCanvasBox baseBox = new AnalysisCanvasBox();
                baseBox.setCanvasId(canvasId);
                // 添加基准沙盘
                baseBox.setName(ResManager.loadKDString("基准沙盘", "AnalysisCanvasEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                // The base box is type BASE, starts unactivated and takes sequence 1.
                baseBox.setType(AnalysisCanvasConstants.BoxType.BASE.getValue());
                baseBox.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
                baseBox.setSeq(1);
                // Each box is saved in its own call as a one-element list.
                AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(baseBox));

                // 添加初次的模拟沙盘
                AnalysisCanvasBox sandBox = new AnalysisCanvasBox();
                sandBox.setCanvasId(canvasId);
                // 模拟沙盘%1
                sandBox.setName(ResManager.loadResFormat("模拟沙盘%1", "AnalysisCanvasEditPlugin_4", "epm-eb-formplugin", new Object[]{1}));
                sandBox.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
                // The sandbox is type SANDBOX, starts activated and takes sequence 2, after the
                // base box.
                sandBox.setStatus(AnalysisCanvasConstants.BoxStatus.ACTIVATED.getValue());
                sandBox.setSeq(2);
                AnalysisCanvasBoxService.getInstance().save(Collections.singletonList(sandBox));
                // 给父页面返回
                Map<String, Object> returnMap = new HashMap<>();
                returnMap.put("id", canvasId);
                // The new canvas id goes back to the parent page under "id".
                this.getView().returnDataToParent(returnMap);
                // 打印日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("新增保存", "AnalysisCanvasEditPlugin_8", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟%1$s已成功保存。", "AnalysisCanvasEditPlugin_10", "epm-eb-formplugin");
                AnalysisLogService.getInstance().writeOperateLog(this.getView(), "new_save", opName, opDesc, new String[]{String.valueOf(canvasId)});
            }
        }

        // 执行修改保存操作，删除收集卡片
        if(success && !isAdd){
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            if(CollectionUtils.isNotEmpty(successPkIds)){
                Long canvasId = IDUtils.toLong(successPkIds.get(0));
                // Saving an existing canvas removes all collected cards of that canvas before the
                // edit-save log is written.
                AnalysisCanvasCollectService.getInstance().deleteByCanvas(canvasId);
                // 打印日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("修改保存", "AnalysisCanvasEditPlugin_9", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟%1$s已成功保存。", "AnalysisCanvasEditPlugin_10", "epm-eb-formplugin");
                AnalysisLogService.getInstance().writeOperateLog(this.getView(), "edit_save", opName, opDesc, new String[]{String.valueOf(canvasId)});
            }
        }
    }
}
