/*
 * Edits split column settings in a dialog. On creation it reads two JSON custom parameters: the
 * current split settings, which become one grid row each, and the column set, whose numeric
 * columns with keys starting with h_ become the choices of the three combo fields. Pressing btn_ok
 * turns every row back into a SplitColmunConfig, requires a split source on each, returns the list
 * as JSON to the parent and closes the dialog.
 */
package kd.epm.eb.formplugin.applytemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.applybill.SplitColmunConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * @Description 分解列设置页面
 * 
 */
public class SplitConfigSetPlugin extends AbstractFormPlugin {
    
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String splitConfigStr = (String) formShowParameter.getCustomParam("splitConfig");
        String columnSetStr = (String) formShowParameter.getCustomParam("columnSet");
        List<SplitColmunConfig> splitConfig = SerializationUtils.fromJsonStringToList(splitConfigStr, SplitColmunConfig.class);
        ColumnList columnList = SerializationUtils.fromJsonString(columnSetStr, ColumnList.class);
        // The combo choices are built before the rows receive their stored keys.
        buildColum(columnList);
        initEntityData(splitConfig);
    }
    
    /**
     * Offers only columns whose key starts with h_ and whose field type is NumberField, each as an
     * item with the column title as text and its key as value. The same list is given to the
     * source, scale and target combos, so any of these columns can fill any of the three roles.
     */
    private void buildColum(ColumnList columnList) {
        Collection<BaseColumn> columns = columnList.getColumns();
        List<ComboItem> items = new ArrayList<>();
        for (BaseColumn column : columns) {
            if (column.getKey().startsWith("h_") && column.getFieldtype() == FieldTypeEnum.NumberField) {
                ComboItem item = new ComboItem(new LocaleString(column.getTitle()), column.getKey());
                items.add(item);
            }
        }
        ComboEdit rangeEdit = (ComboEdit) this.getControl("splitsource");
        rangeEdit.setComboItems(items);
        rangeEdit = (ComboEdit) this.getControl("splitscale");
        rangeEdit.setComboItems(items);
        rangeEdit = (ComboEdit) this.getControl("splitcolumn");
        rangeEdit.setComboItems(items);
    }
    
    /**
     * Creates one row per stored config and copies the configs in list order, so config n fills
     * row n; an empty list leaves the grid untouched. Values are set directly on the row objects,
     * so updateView is needed to show them.
     */
    private void initEntityData(List<SplitColmunConfig> splitConfig) {
        if (!splitConfig.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, splitConfig.size());
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            int count = 0;
            for (DynamicObject row : entryEntity) {
                SplitColmunConfig config = splitConfig.get(count);
                row.set("splitcolumn", config.getSplitColumn());
                row.set("splitsource", config.getSplitSource());
                row.set("splitscale", config.getSplitScale());
                count++;
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }
    
    private void lockCell() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        int rowCount = 0;
        for (DynamicObject row : entryEntity) {
            String splitsource = row.getString("splitsource");
            String splitscale = row.getString("splitscale");
            if (StringUtils.isNotEmpty(splitsource)) {
                this.getView().setEnable(false, rowCount, "splitsource");
            }
            if (StringUtils.isNotEmpty(splitscale)) {
                this.getView().setEnable(false, rowCount, "splitscale");
            }
            rowCount++;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Checks and collects every row in grid order. The first row without a split source stops
        // the save with a message naming its row number, counted from 1, and nothing is returned;
        // the target column and scale may stay empty.
        if (key.equals("btn_ok")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            List<SplitColmunConfig> configs = new ArrayList<>();
            int rowCount = 1;
            for (DynamicObject row : entryEntity) {
                SplitColmunConfig config = new SplitColmunConfig();
                String splitcolumn = row.getString("splitcolumn");
                String splitsource = row.getString("splitsource");
                if (StringUtils.isEmpty(splitsource)) {
                    throw new KDBizException(ResManager.loadResFormat("请设置第%1行的分解来源列。", "SplitConfigSetPlugin_1", "epm-eb-formplugin", rowCount));
                }
                String splitscale = row.getString("splitscale");
                // rowCount advances only after the check, so the message names the row being
                // checked.
                rowCount++;
                config.setSplitColumn(splitcolumn);
                config.setSplitSource(splitsource);
                config.setSplitScale(splitscale);
                configs.add(config);
            }
            // The parent receives the configs as a JSON list, one element per row in grid order.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(configs));
            this.getView().close();
        }
    }

}
