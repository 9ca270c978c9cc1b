/*
 * Shows the templates assigned to a report scheme as entry rows so the user can reorder them,
 * reset the order, and save it. Rows come from ReportSchemeTemplateSortService, keyed by the
 * "schemeId" custom parameter. The top and bottom toolbar items reorder rows in the client grid.
 * Reset asks for confirmation and then reloads the rows with the reset flag set. OK logs the
 * action, passes the rows in their current order with the model and scheme ids to the service, and
 * closes the form.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class ReportSchemeTemplateSortPlugin extends AbstractFormPlugin {

    private static final String BTN_TOP = "btn_top";
    private static final String BTN_BOTTOM = "btn_bottom";
    private static final String BTN_RESET = "btn_reset";
    private static final String BTN_OK = "btn_ok";
    /**
     * Passed to the confirm dialog and checked in confirmCallBack; the two must carry the same id
     * or a confirmed reset is ignored.
     */
    private static final String RESET_CALLBACK_ID = "resetSort";

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        renderList();
    }

    private void renderList() {
        renderBySortScheme(false);
    }

    /**
     * Existing rows are deleted first, otherwise each reload would append to them.
     * beginInit/endInit wrap the bulk row creation, and updateView sends the rebuilt entry to the
     * client. The reset flag is passed through to the service: false on form open, true after a
     * confirmed reset.
     */
    private void renderBySortScheme(boolean reset) {
        getModel().deleteEntryData(ENTRYENTITY);
        getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow(ENTRYENTITY, ReportSchemeTemplateSortService.getInstance().getTemplateSortListTableValueSetter(getSchemeId(), reset));
        getModel().endInit();
        getView().updateView(ENTRYENTITY);
    }

    /**
     * The scheme id, scheme number and model id are custom parameters supplied by whoever opens
     * this form; IDUtils converts the raw parameter values.
     */
    private Long getSchemeId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("schemeId"));
    }

    private String getSchemeNumber(){
        return IDUtils.toString(getView().getFormShowParameter().getCustomParam("schemeNumber"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The top, bottom and reset items live on this toolbar and arrive through itemClick, while
        // OK is a plain button handled in click.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.equals(key)){
            saveSort();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(BTN_TOP.equals(itemKey)){
            setTop();
        } else if(BTN_BOTTOM.equals(itemKey)){
            setBottom();
        } else if(BTN_RESET.equals(itemKey)){
            // Reset is not applied here; it only opens an OK/Cancel dialog tagged with
            // RESET_CALLBACK_ID, and the reload happens in confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("继续操作将对所有已分配的模板按编码进行排序，此操作不可逆，是否继续操作？","ReportSchemeTemplateSortPlugin_01",
                            "epm-eb-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(RESET_CALLBACK_ID));
        }
    }

    private void saveSort() {
        String schemeNumber = getSchemeNumber();
        // The log entry is written before the service call, so it is recorded even if saving then
        // throws.
        writeLog(schemeNumber, "save", new MultiLangEnumBridge("模板排序保存", "ReportSchemeTemplateSortPlugin_02", "epm-eb-formplugin"),
            new MultiLangEnumBridge("方案编码：%1$s", "ReportSchemeTemplateSortPlugin_03", "epm-eb-formplugin"),
            new String[]{schemeNumber});
        // Rows are passed in their current displayed order, which is what the top and bottom moves
        // change; the form closes only after the service call returns.
        ReportSchemeTemplateSortService.getInstance().saveTemplateSort(getModelId(), getSchemeId(), getModel().getEntryEntity(ENTRYENTITY));
        this.getView().close();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Both the callback id and a Yes result are required, so Cancel leaves the current
        // on-screen order untouched.
        if(RESET_CALLBACK_ID.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            renderBySortScheme(true);
        }
    }

    @Override
    public Long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("modelId"));
    }

    private void setTop() {
        // The order left by this operation, and by the bottom operation below, is what saveSort
        // persists.
        SetEntryTop setEntryTop = new SetEntryTop(ENTRYENTITY, getView());
        setEntryTop.invokeOperation();
    }

    private void setBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom(ENTRYENTITY, getView());
        setEntryBottom.invokeOperation();
    }
}
