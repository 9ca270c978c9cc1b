/*
 * A dialog for setting, per template column, whether the column is hidden or frozen. When the
 * dialog opens, it builds one entry row per column from the "editableColumn" JSON parameter. The
 * stored format of the template, loaded through BgUserTemplateFormatService, is merged into those
 * rows first. Changing a freeze checkbox spreads the new value to the rows above or below, so the
 * frozen columns form one leading block. The OK button saves all rows under the model and template
 * ids and closes the dialog.
 */
package kd.epm.eb.formplugin.applybill;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.applytemplatecolumn.FormatColumn;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.applybill.util.BgUserTemplateFormatService;

public class BgUserTemplateFormatPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(BgUserTemplateFormatPlugin.class);

    private static final String BTN_OK = "btn_ok";
    private static final String ENTRYENTITY = "entryentity";
    private static final String FREEZE = "freeze";

    private static final String COLUMNNAME = "columnname";
    private static final String COLUMNKEY = "columnkey";
    private static final String HIDE = "hide";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the column rows each time the dialog creates its data.
        fillEntryData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btn_ok is registered as a click listener, so the cast to Button covers every click
        // this handler gets.
        String key = ((Button)evt.getSource()).getKey();
        //标准按钮操作
        switch(key) {
            case BTN_OK:
                save();
                break;
        }
    }

    /**
     * 属性变更事件监听
     * @param e 属性变更事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String itemName = e.getProperty().getName();
        if (FREEZE.equals(itemName)) {
            // Only the first change in the change set is handled.
            ChangeData changeData = e.getChangeSet()[0];
            checkFreezeRule(changeData);
        }
    }

    private void checkFreezeRule(ChangeData changeData) {
        // Freezing row n also freezes every row above it, and unfreezing row n also unfreezes
        // every row below it. For example, with 5 rows, freezing row 2 sets rows 0 to 2 frozen,
        // and then unfreezing row 1 clears rows 1 to 4. The writes sit inside beginInit/endInit,
        // so they are made as initialisation rather than as new user changes.
        Boolean newValue = (Boolean)changeData.getNewValue();
        this.getModel().beginInit();

        int curIdx = changeData.getRowIndex();

        if(newValue) {
            for (int i = curIdx - 1; i >= 0; i--) {
                this.getModel().setValue(FREEZE, newValue, i);
            }
        } else {
            for (int i = curIdx + 1; i < this.getModel().getEntryRowCount(ENTRYENTITY); i++) {
                this.getModel().setValue(FREEZE, newValue, i);
            }
        }

        this.getModel().endInit();
        // Refreshing the view clears the grid selection, so the selected rows are read before the
        // refresh and restored after it.
        updateViewAndRecoverSelectRows();
    }

    private void fillEntryData() {
        List<FormatColumn> editableColumn = getEditableColumn();
        int size = editableColumn.size();
        this.getModel().beginInit();

        // The rows are created inside an init block and filled after endInit, using the row
        // indexes the batch call returned.
        int[] cloIndex = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
        this.getModel().endInit();
        for (int i = 0; i < size; i++) {
            int index = cloIndex[i];
            this.getModel().setValue(COLUMNNAME, editableColumn.get(i).getTitle(), index);
            // The grid stores "hide", which is the opposite of the column's visible flag.
            this.getModel().setValue(HIDE, !editableColumn.get(i).isVisible(), index);
            this.getModel().setValue(FREEZE, editableColumn.get(i).isFreeze(), index);
            this.getModel().setValue(COLUMNKEY, editableColumn.get(i).getKey(), index);
        }

        this.getView().updateView(ENTRYENTITY);
    }

    private Long getModelId() {
        // Prefers the "model" field and falls back to the "modelId" show parameter when the field
        // is null or 0; it throws only when both are missing.
        Long modelId = IDUtils.toLong(getModel().getValue("model"));
        if (modelId == null || modelId == 0) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            if (modelId == null) {
                throw new KDBizException(ResManager.loadKDString("获取“体系”信息失败。", "EbSchemeSyncPlugin_0", "epm-eb-formplugin"));
            }
        }
        return modelId;
    }

    private List<FormatColumn> getEditableColumn() {
        // Without the "editableColumn" parameter the list is empty and the dialog shows no rows.
        String editableColumn = (String)this.getView().getFormShowParameter().getCustomParam("editableColumn");
        if (editableColumn != null) {
            List<FormatColumn> columns = JSONObject.parseObject(editableColumn, new TypeReference<List<FormatColumn>>(){});
            Long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
            // The stored format can only hide or freeze a column, never show or unfreeze one. For
            // example, a column passed as visible but stored as hidden ends up hidden, while a
            // column passed as frozen stays frozen even if the stored format says it is not.
            Map<String, FormatColumn> templateColumnsFormat = BgUserTemplateFormatService.getInstance().getSingleTemplateColumnsFormat(templateId, modelId);
            for (FormatColumn column : columns) {
                if (templateColumnsFormat.get(column.getKey()) != null) {
                    if (!templateColumnsFormat.get(column.getKey()).isVisible()) {
                        column.setVisible(false);
                    }
                    if (templateColumnsFormat.get(column.getKey()).isFreeze()) {
                        column.setFreeze(true);
                    }
                }
            }
            return columns;
        } else {
            return new ArrayList<>();
        }

    }

    private void save() {
        // Every grid row is passed to saveFormat, not only the rows that changed.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        Long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        BgUserTemplateFormatService.getInstance().saveFormat(dynamicObjects, this.getModelId(), templateId);
        this.getView().close();
    }

    private void updateViewAndRecoverSelectRows() {
        EntryGrid grid = (EntryGrid)this.getView().getControl(ENTRYENTITY);
        int[] selectRows = grid.getSelectRows();
        this.getView().updateView();
        // Re-selects the saved rows and puts the focus on the first of them.
        if (selectRows != null && selectRows.length > 0) {
            grid.selectRows(selectRows, selectRows[0]);
        }

    }
}
