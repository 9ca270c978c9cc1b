/*
 * Result dialog that lists an operation's outcome in the "listresults" entry. It reads the
 * OperationResult serialized in the parent page cache under "operationresult" and writes one row
 * per error or validation info, then one row per success id. Next it shows the bill number when
 * there is exactly one. If the cache entry is blank, nothing is filled. The OK button only closes
 * the dialog.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

public class EbOperationResultPlugin extends AbstractFormPlugin {

    private static final String BOS_DESIGNER_PLUGIN = "bos-designer-plugin";
    private static final String MESSAGE = "Message";

    @Override
    public void initialize() {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        //获取界面显示参数
        FormShowParameter param = getView().getFormShowParameter();
        //获取传入的参数
        Map<Object, Object> pkNumbers = (Map<Object, Object>) param.getCustomParam("pkNumbers"); // id - number
        String operateName = (String) param.getCustomParam("operateName");
        // 失败状态的自定义文本
        String errorTitle = (String) param.getCustomParam("errorTitle");
        // 从父界面缓存获取操作结果
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        IPageCache pageCache = parentView.getService(IPageCache.class);
        String strObj = pageCache.get("operationresult");
        // A blank entry returns before any row is built, leaving the list empty and the
        // bill-number label untouched.
        if (StringUtils.isBlank(strObj)) {
            return;
        }
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(strObj,
                OrmUtils.getDataEntityType(OperationResult.class));
        // Field names must match the columns of the "listresults" entry; failures are added before
        // successes, so they list first.
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField("Name");
        tableValueSetter.addField("Status");
        tableValueSetter.addField(MESSAGE);
        // 处理执行失败数据
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            // The status column shows errorTitle when it is non-empty, otherwise the localized
            // default failure text.
            tableValueSetter.addRow(new Object[] {info.getTitle(),
                    StringUtils.isEmpty(errorTitle) ? ResManager.loadKDString("失败",
                            "EbOperationResultPlugin_0", "epm-eb-formplugin"): errorTitle, info.getMessage()});
        }
        // 处理执行成功数据
        for (Object pkId : operationResult.getSuccessPkIds()) {
            // For id 1001 with pkNumbers {"1001":"BG-01"}, the message is built from "BG-01";
            // without a mapping it uses "1001".
            tableValueSetter.addRow(new Object[] {operateName,
                    ResManager.loadKDString("成功", "EbOperationResultPlugin_1", "epm-eb-formplugin"),
                    String.format(ResManager.loadKDString("%s：执行成功。", "ShowOperationResultPlugin_2",
                            BOS_DESIGNER_PLUGIN),
                            pkNumbers.get(pkId.toString()) != null ? pkNumbers.get(pkId.toString()).toString() : pkId
                                    .toString())});
        }
        // 创建执行结果单据体
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("listresults", tableValueSetter);

        showSingleBillno(operationResult);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            IFormView view = getView();
            view.close();
        }
    }

    /**
     * 显示单据编码
     *
     * @param result 操作结果
     */
    private void showSingleBillno(OperationResult result) {
        Map<Object, String> billNos = result.getBillNos();
        // The label is set only for exactly one bill number; with none or several it keeps its
        // design-time text.
        if (billNos.size() == 1) {
            String singleBillno = billNos.values().iterator().next();
            Label label = ((Label) this.getView().getControl("billnolabel"));
            if (label != null) {
                label.setText(singleBillno);
            }
        }
    }

}
