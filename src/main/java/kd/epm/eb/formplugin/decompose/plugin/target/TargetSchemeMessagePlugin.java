/*
 * Shows the dimension members that caused errors in a target issuing record and lets the user
 * export them to Excel. When the form opens, it parses the "dimMappers" JSON custom parameter into
 * TargetSchemeDimMapper objects, drops duplicates and fills the "entryentity" grid with one
 * read-only row per mapper. Export reads those grid rows back in order, writes them into a
 * classpath Excel template and sends the client a download action for the file. Confirm and cancel
 * both just close the dialog.
 */
package kd.epm.eb.formplugin.decompose.plugin.target;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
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
import kd.epm.eb.business.target.entity.TargetSchemeDimMapper;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.control.ControlModelFuzzySearchCommon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class TargetSchemeMessagePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, BasedataFuzzySearchListener {

    private static final String EXPORT = "export";
    private static final String CONFIRM = "btnok";
    private static final String CANCEL = "btncancel";
    /**
     * Key of the label that gets the error summary text when the form opens.
     */
    private static final String ERROR_LABEL_AP = "labelap1";
    private static final String CHECK_NO_FLEX_PANEL_AP = "flexpanelap2";
    private static final String DIMENSION_NAME = "dimensionname";
    private static final String SCR_MEMBER = "scrmember";
    private static final String SCR_MEMBER_NAME = "scrmembername";
    private static final String ERROR_DESC = "errordesc";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(EXPORT, CONFIRM, CANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        Label label1 = (Label) this.getView().getControl(ERROR_LABEL_AP);
        label1.setText(ResManager.loadKDString("目标下达记录中存在错误，请检查。", "TargetSchemeMessagePlugin_1", "epm-eb-formplugin"));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dimMappersStr = (String) formShowParameter.getCustomParam("dimMappers");
        List<TargetSchemeDimMapper> dimMappers = JSON.parseArray(dimMappersStr, TargetSchemeDimMapper.class);
        // The HashSet drops duplicates by TargetSchemeDimMapper's equals and hashCode. Its
        // iteration order is unspecified, so grid rows need not follow the JSON order.
        Set<TargetSchemeDimMapper> dimMapperSet = new HashSet<>(dimMappers);
        // Existing rows are cleared first, so the grid holds only the mappers passed in.
        this.getModel().deleteEntryData("entryentity");
        for(TargetSchemeDimMapper targetSchemeDimMapper : dimMapperSet){
            int row = this.getModel().createNewEntryRow("entryentity");
            dataModel.setValue(DIMENSION_NAME, targetSchemeDimMapper.getDimName(), row);
            dataModel.setValue(SCR_MEMBER, targetSchemeDimMapper.getMemberNumber(), row);
            dataModel.setValue(SCR_MEMBER_NAME, targetSchemeDimMapper.getMemberName(), row);
            dataModel.setValue(ERROR_DESC, targetSchemeDimMapper.getDesc(), row);

            // Each row is locked right after its four values are set. The view is refreshed once
            // per row.
            this.getView().setEnable(false, row, new String[] {DIMENSION_NAME, SCR_MEMBER, SCR_MEMBER_NAME, ERROR_DESC});
            this.getView().updateView();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Any other key falls to the default branch and does nothing.
        switch (key) {
            case CONFIRM:
            case CANCEL:
                this.getView().close();
                break;
            case EXPORT:
                this.exportExcel();
                break;
            default:
                break;
        }
    }

    private void exportExcel() {
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        // Rows are written into this template rather than a blank workbook. Writing begins at
        // position (2, 0), not at the template's top.
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("target/targetMessageMapping.xlsx");
        excelWriter.setStarPosition(2,0);
        // Reads the grid rather than the custom parameter, so the export follows the grid's row
        // order. The columns are dimension name, member number, member name and description.
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryData = this.getModel().getEntryRowEntity("entryentity", i);
            String dimName = entryData.getString(DIMENSION_NAME);
            String memberNumber = entryData.getString(SCR_MEMBER);
            String memberName = entryData.getString(SCR_MEMBER_NAME);
            String desc = entryData.getString(ERROR_DESC);
            excelWriter.createRow(dimName, memberNumber, memberName, desc);
        }

        // The %1 placeholder receives today's date in yyyyMMdd format.
        String fileName = ResManager.loadResFormat("存在错误的维度成员清单_%1.xlsx", "TargetSchemeMessagePlugin_3", "epm-eb-formplugin",
                DateFormatUtils.format(new Date(), "yyyyMMdd"));
        String url = excelWriter.getDownloadUrl(fileName);
        // The file reaches the user through a client "download" action carrying the writer's URL.
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("download", url);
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
     * Skips the refresh when the form has no "billlistap" list; otherwise it clears the selection
     * and then reloads.
     */
    protected void refreshData() {
        BillList list = this.getControl("billlistap");
        if (list != null) {
            list.clearSelection();
            list.refreshData();
        }
    }

    /**
     * Uses the cached "KEY_MODEL_ID" first, then the "model" field if the form has one, and
     * returns 0 when neither gives a value.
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
     * Hands base data fuzzy search results to the shared helper for rewriting.
     */
    public void handleData(BasedataFuzzySearchEvent searchEvent) {
        ControlModelFuzzySearchCommon.getInstance().reWriteData(searchEvent);
    }
}
