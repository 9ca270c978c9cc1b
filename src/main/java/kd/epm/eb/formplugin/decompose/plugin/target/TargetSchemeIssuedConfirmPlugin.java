/*
 * Shows a confirmation dialog for issuing a target scheme record and runs the decomposition when
 * the user confirms. A click on confirm or confirm-and-start picks a scheme status and a return
 * code ("2" or "1"), reads the model, business model, source and target control and record ids
 * from the form's custom parameters, and passes the record's source cells to TargetSchemeService.
 * A KDBizException passes through unchanged. Any other failure first deletes the decomposition
 * scheme, tasks and logs tied to the record, then raises a generic error. After a successful run
 * the record is marked issued, and if the record's scheme is already finished the return code is
 * sent again as "3" before the dialog closes.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.target.service.TargetSchemeService;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.TargetSchemeRecordStatusEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TargetSchemeIssuedConfirmPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    private static final Log log = LogFactory.getLog(TargetSchemeIssuedConfirmPlugin.class);

    /**
     * Both confirm keys lead to targetSchemeDecompose and differ only in the scheme status and
     * return code they produce.
     */
    private static final String CONFIRM = "btnok";
    private static final String CONFIRM_START = "btnokandstart";
    private static final String CANCEL = "btncancel";
    private static final String PASS_LABEL_AP = "labelap";
    private static final String IMAGE_AP = "imageap";
    /**
     * The same field name is used for the record's issue status and for the decomposition scheme's
     * status.
     */
    private static final String STATUS = "status";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these three keys get click listeners, so click sees no other controls.
        this.addClickListeners(CONFIRM, CANCEL, CONFIRM_START);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = (Label) this.getView().getControl(PASS_LABEL_AP);

        label.setText(ResManager.loadKDString("目标数据将分发给对应的预算组织，请确认执行。", "TargetSchemeIssuedConfirmPlugin_0", "epm-eb-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // There is no default branch, so any other key is ignored.
        switch (key) {
            case CONFIRM:
            case CONFIRM_START:
                this.targetSchemeDecompose(key);
                break;
            case CANCEL:
                this.getView().close();
                break;
        }
    }

    /**
     * The return code is set and sent to the parent before the decomposition runs, so it has
     * already been sent when the service call throws.
     */
    private void targetSchemeDecompose(String key) {
        // Stays null only for keys other than the two confirm buttons, which click never passes
        // here.
        String schemeStatus = null;
        if(CONFIRM_START.equals(key)){
            schemeStatus = DecomposeSchemeStatus.START.getNumber();
            // 确认并启动按钮
            this.getView().setReturnData("1");
            this.getView().returnDataToParent("1");
        } else if(CONFIRM.equals(key)){
            schemeStatus = DecomposeSchemeStatus.SAVE.getNumber();
            // 确认按钮
            this.getView().setReturnData("2");
            this.getView().returnDataToParent("2");
        }
        // Each parameter must be present and hold a Long, because the cast unboxes it; a missing
        // one throws before any decomposition work starts.
        long modelId = (long) PluginUtils.getCustomParams(getView(), "modelId");
        long bizModelId = (long) PluginUtils.getCustomParams(getView(), "bizModelId");
        long srcBizCtrlId = (long) PluginUtils.getCustomParams(getView(), "srcBizCtrlId");
        long tarBizCtrlId = (long) PluginUtils.getCustomParams(getView(), "tarBizCtrlId");
        long recordId = (long) PluginUtils.getCustomParams(getView(), "recordId");

        TargetSchemeService instance = TargetSchemeService.getInstance();

        try {
            // The trace info and save context are set right after loading the source cells and
            // just before the service call, so that the decomposition's writes are tagged with
            // this record id and the TargetDecompose audit event.
            List<IKDCell> datas = instance.getSrcOlap(recordId);
            OlapTraceServiceHelper.setTraceOpInfo(String.format("recordId:%d", recordId));
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.TargetDecompose));
            instance.executeTargetSchemeToDecompose(recordId, datas, modelId, bizModelId, srcBizCtrlId, tarBizCtrlId, schemeStatus);
        } catch (Exception e) {
            // Business exceptions keep their own message for the user and skip the cleanup.
            if(e instanceof KDBizException){
                throw e;
            } else {
                // Cleanup comes before logging and rethrowing, so a partly built scheme does not
                // stay attached to the record.
                delDecomposeSchemeByRecord(modelId, recordId);
                log.error("target scheme issued error", e);
                throw new KDBizException(ResManager.loadKDString("目标下达失败", "TargetSchemeIssuedConfirmPlugin_1", "epm-eb-formplugin"));
            }
        }

        // 更新记录的下达状态为已下达
        DynamicObject targetSchemeRecord = BusinessDataServiceHelper.loadSingle(recordId, "bgm_targetschemerecord");
        // Reached only when the decomposition did not throw.
        targetSchemeRecord.set(STATUS, TargetSchemeRecordStatusEnum.ISSUED.getValue());
        SaveServiceHelper.update(targetSchemeRecord);

        // The lookup here filters by record alone, while the cleanup method also filters by model.
        QFilter filter = new QFilter("targetrecord", QCP.equals, recordId);
        DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme", "id, number, name, status", new QFilter[]{filter});
        // A missing scheme or any status other than finished leaves the earlier return code in
        // place.
        if(decomposeScheme != null && DecomposeSchemeStatus.FINISHED.getNumber().equals(decomposeScheme.getString(STATUS))) {
            // 执行
            this.getView().setReturnData("3");
            this.getView().returnDataToParent("3");
        }
        this.getView().close();
    }

    /**
     * Deletes in child-to-parent order: logs of the scheme's tasks, then the tasks, then the
     * scheme. It does nothing when no scheme matches both the model and the record.
     */
    private void delDecomposeSchemeByRecord(long modelId, long recordId) {
        QFilter model = new QFilter("model", QCP.equals, modelId);
        QFilter filter = new QFilter("targetrecord", QCP.equals, recordId);
        DynamicObject decomposeScheme = BusinessDataServiceHelper.loadSingle("eb_decompose_scheme", "id, number, name, status", new QFilter[]{model, filter});
        if (decomposeScheme != null) {
            long schemeId = decomposeScheme.getLong("id");
            QFilter scheme = new QFilter("scheme", QCP.equals, schemeId);
            DynamicObject[] tasks = BusinessDataServiceHelper.load("eb_decompose_task", "id, account, srcdimensionjson, firstflag"
                    , new QFilter[]{scheme});
            // Only the task ids are collected; they drive the log deletion below.
            List<Long> taskIds = new ArrayList<Long>(tasks.length);
            if (tasks.length > 0) {
                for (DynamicObject task : tasks) {
                    long taskId = task.getLong("id");
                    taskIds.add(taskId);
                }
            }
            DeleteServiceHelper.delete("eb_decompose_log", new QFilter("task", QCP.in, taskIds).toArray());
            DeleteServiceHelper.delete("eb_decompose_task", new QFilter("scheme", QCP.equals, schemeId).toArray());
            // The OR filter also removes any other scheme that points at the same record, not just
            // the one found by model.
            DeleteServiceHelper.delete("eb_decompose_scheme", new QFilter("id", QCP.equals, schemeId).or(new QFilter("targetrecord", QCP.equals, recordId)).toArray());
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * The null check skips forms that have no "billlistap" list. The selection is cleared before
     * the reload.
     */
    protected void refreshData() {
        BillList list = this.getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * Prefers the cached "KEY_MODEL_ID" string. Otherwise it reads the "model" field, but only if
     * the form defines it. It returns 0 when neither source gives a value; for example, a cached
     * "123" yields 123.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isNotEmpty(modelIdStr)) {
            modelId = Long.parseLong(modelIdStr);
        } else if (this.getModel().getProperty("model") != null) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            if (model != null) {
                modelId = model.getLong("id");
            }
        }
        return modelId;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    /**
     * Fuzzy search results for base data fields are rewritten by the shared helper.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
