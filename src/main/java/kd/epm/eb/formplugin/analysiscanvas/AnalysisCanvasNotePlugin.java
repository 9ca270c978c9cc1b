/*
 * Shows and manages the comments on one canvas item inside one sandbox. The caller supplies the
 * item as JSON under "customItem", plus "canvasId" and "usedBoxId". Every load of the bill list is
 * filtered by item id and sandbox id and sorted by id, newest first. Adding a comment saves it,
 * logs it and reloads the list. Revoking a comment is allowed only for the comment's creator and
 * only within five minutes of its creation. It needs confirmation, and the deletion itself runs in
 * confirmCallBack. Both add and revoke stop with a confirm prompt while the canvas status is SAVE.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasCommentService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasPluginConstants;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasNotePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 刷新列表
        refreshBillList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_add_comment", "btn_del_comment", "btn_refresh_comment"});

        BillList billList = getControl("billlistap");
        // hyperlink 点击
        billList.addHyperClickListener(this);

        // 设置过滤
        billList.addSetFilterListener(evt -> evt.getQFilters().add(getQFilter()));
        // 按id排序
        billList.setOrderBy("id desc");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }

        switch (key) {
            case "btn_add_comment": {
                // While the canvas is in SAVE status, both add and revoke stop here after showing
                // the prompt, and nothing is saved.
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                Object comment = getModel().getValue("field_comment");
                // A null value or an empty string is rejected with a tip; the text is not trimmed,
                // so whitespace alone passes.
                if (comment == null || StringUtils.isEmpty(comment.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写批注！",  "AnalysisCanvasDesignPlugin_8", "epm-eb-formplugin"));
                    return;
                }
                // The comment is stored against the canvas, the sandbox and the item id parsed
                // from the customItem JSON.
                AnalysisCanvasCommentService.getInstance().save(getCanvasId(), getUsedBoxId(), comment.toString(), IDUtils.toLong(getItem().getId()));

                // 操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("添加批注", "AnalysisCanvasDesignPlugin_27", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("添加成功。", "AnalysisCanvasDesignPlugin_10", "epm-eb-formplugin");
                AnalysisLogService.getInstance().writeOperateLog(getView(), "addComment", opName, opDesc, null);

                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。",  "AnalysisCanvasDesignPlugin_10", "epm-eb-formplugin"));
                // Clearing the input keeps the same text from being posted twice. The refresh also
                // clears the list selection.
                getModel().setValue("field_comment", "");
                refreshBillList();
                break;
            }
            case "btn_del_comment": {
                if (checkAnalysisCanvasStatus()) {
                    this.getView().showConfirm(ResManager.loadKDString("画布已调整为暂存状态，确认退出吗？", "AnalysisCanvasDesignPlugin_19", "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmQuit", this));
                    return;
                }
                // 获取列表选择数据
                ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
                // Selected primary keys are turned into Long ids through their string form.
                List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
                if (CollectionUtils.isEmpty(ids)) {
                    return;
                }
                // Only the first selected comment is checked, and only that one is later deleted.
                final AnalysisCanvasComment comment = AnalysisCanvasCommentService.getInstance().load(ids.get(0));
                // Revoking is limited to the comment's creator, by comparing the current user id
                // with the stored creator id.
                if (RequestContext.get().getCurrUserId() != IDUtils.toLong(comment.getCreatorId())) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能撤销自己的批注。",  "AnalysisCanvasDesignPlugin_11", "epm-eb-formplugin"));
                    return;
                }
                // For example, a comment created at 10:00:00 can be revoked until 10:05:00. At
                // 10:05:01 the check returns true and the revoke is refused.
                if (checkIfRevoke(comment.getCreateDate())) {
                    this.getView().showTipNotification(ResManager.loadKDString("超过5分钟，不能再撤销该批注。",  "AnalysisCanvasDesignPlugin_13", "epm-eb-formplugin"));
                    return;
                }
                // Deletion waits for the "confirmDelComment" callback, so nothing is removed if
                // the user cancels.
                this.getView().showConfirm(ResManager.loadKDString("确定撤销该条批注？",  "AnalysisCanvasDesignPlugin_9", "epm-eb-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmDelComment", this));
                break;
            }
            case "btn_refresh_comment": {
                refreshBillList();
                break;
            }
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only this callback id with a Yes result leads to any action in this class.
        if ("confirmDelComment".equals(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            doDelComment();
        }
    }

    private void doDelComment() {
        try {
            // 获取列表选择数据
            ListSelectedRowCollection selectedRows = ((BillList)getControl("billlistap")).getSelectedRows();
            // The selection is read again at confirm time, and the first selected row is deleted.
            // The creator and time checks from click are not repeated here.
            List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            AnalysisCanvasCommentService.getInstance().delete(ids.get(0));
            refreshBillList();

            // 操作日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("批注撤销", "AnalysisCanvasDesignPlugin_26", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("撤销成功。", "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin");
            AnalysisLogService.getInstance().writeOperateLog(getView(), "delComment", opName, opDesc, null);

            this.getView().showSuccessNotification(ResManager.loadKDString("撤销成功。",  "AnalysisCanvasDesignPlugin_12", "epm-eb-formplugin"));

        } catch (AnalysisCanvasException ex) {
            // On a service failure the message is shown and a clear event is sent so that
            // listening views empty their content.
            this.getView().showTipNotification(ex.getMessage());
            // 清空内容
            CustomItemEvent.getInstance().sendEvent(this.getView(), AnalysisCanvasPluginConstants.Event.EVENT_CLEAR);
            return;
        } finally {
            // Runs on every exit, including the early return when nothing is selected and the
            // exception path.
            this.getView().hideLoading();
        }
    }

    private void refreshBillList() {
        BillList billList = getView().getControl("billlistap");
        // The filter and order are set again and the selection is cleared, so a stale row cannot
        // be picked up by a later delete.
        billList.setFilter(getQFilter());
        billList.setOrderBy("id desc");
        billList.setClearSelection(true);
        billList.refresh();
    }

    private QFilter getQFilter() {
        // The customItem JSON is parsed again on each call, so the filter always uses the item
        // passed in by the caller.
        QFilter qFilter = new QFilter("itemid", "=", IDUtils.toLong(getItem().getId()));
        qFilter.and("sandboxid", "=", getUsedBoxId());
        return qFilter;
    }

    private CustomItem getItem() {
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("customItem");
        return JSONObject.parseObject(customParam, CustomItem.class);
    }

    private Long getCanvasId() {
        // The cast requires the caller to pass a Long; any other type fails with
        // ClassCastException.
        return (Long) getView().getFormShowParameter().getCustomParam("canvasId");
    }

    private Long getUsedBoxId() {
        return (Long) getView().getFormShowParameter().getCustomParam("usedBoxId");
    }

    /**
     * 校验模拟沙盘状态
     */
    private boolean checkAnalysisCanvasStatus() {
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(getCanvasId());
        // Returns true only when the loaded canvas status equals the SAVE status value.
        return AnalysisCanvasConstants.Status.SAVE.getValue().equals(canvas.getStatus());
    }

    /**
     * 超过5分钟则不可撤销，返回true
     */
    private boolean checkIfRevoke(String createDate) {
        Date dateStart;
        try {
            dateStart = DateTimeUtils.parseDate(createDate);
        } catch (ParseException e) {
            // An unparsable creation date fails the whole revoke click as an unchecked exception.
            throw new RuntimeException(e);
        }
        Date dateEnd = DateTimeUtils.addMinute(dateStart, 5L);
        // Returns true once the current time is past the creation time plus five minutes, which
        // means revoking is no longer allowed.
        return dateEnd.getTime() < new Date().getTime();
    }
}
