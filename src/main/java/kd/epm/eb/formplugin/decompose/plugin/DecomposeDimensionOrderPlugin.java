/*
 * A form plugin that lets the user reorder dimensions in an entry grid and send the new order back
 * to the calling view. Two page-cache entries hold the state: a comma-separated name string and a
 * JSON list of dimension objects, kept in matching positions. Each move swaps neighbours in both,
 * writes both back to the cache and rebuilds the grid from them. The selected zero-based row index
 * is also cached, set by row clicks and updated by moves, so the selection follows the moved row.
 * Save returns only the cached name string.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DecomposeDimensionOrderPlugin extends AbstractFormPlugin implements RowClickEventListener {

    public static final String MOVE_UP = "move_up";
    public static final String MOVE_DOWN = "move_down";
    public static final String DIMENSION = "dimension";
    public static final String DIMENSION_LIST = "dimensionList";

    public static final String CURRENT_INDEX = "currentIndex";
    public static final String SAVE = "save";
    public static final String ENTRY_ENTITY = "entryentity";


    @Override
    public void registerListener(EventObject e) {
        // These three button keys are dispatched by click.
        this.addClickListeners(new String[]{MOVE_UP,MOVE_DOWN, SAVE});

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && !customParams.isEmpty()) {
            Object dimension = customParams.get(DIMENSION);
            Object dimensionList = customParams.get(DIMENSION_LIST);
            // Both parameters must be present, or the grid stays empty and the cache keys stay
            // unset; the casts assume both were passed as strings.
            if (dimension != null && dimensionList != null) {
                String dimensionStr = (String) dimension;
                String dimensions = (String) dimensionList;
                getPageCache().put(DIMENSION, dimensionStr);
                getPageCache().put(DIMENSION_LIST, dimensions);
                showDimension();
            }
        }
        // Marks the model unchanged, so filling the rows here does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    private void showDimension() {
        String dimension = getPageCache().get(DIMENSION);
        String dimensionList = getPageCache().get(DIMENSION_LIST);
        List<DecDimension> list = JSONArray.parseArray(dimensionList, DecDimension.class);
        // Existing rows are cleared first, because this method runs again after every move and
        // would otherwise append a second copy.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        String[] split = dimension.split(",");
        // Names and objects are paired by position, so the list needs at least as many entries as
        // there are names; for "A,B" with one object, list.get(1) throws.
        for (int i = 0; i < split.length; i++) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            // The displayed number is 1-based, while the cached current index is 0-based.
            entryRowEntity.set("index", i+1);
            entryRowEntity.set("dimension_name", split[i]);
            entryRowEntity.set("dimension_number", list.get(i).getDimNumber());
        }
        this.getView().updateView(ENTRY_ENTITY);
        String currentIndex = getPageCache().get(CURRENT_INDEX);
        // Restores the selection lost when the grid is rebuilt, using the index that move has just
        // updated.
        if (StringUtils.isNotEmpty(currentIndex)) {
            int index = Integer.parseInt(currentIndex);
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            entryGrid.selectRows(index);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        switch (key) {
            case MOVE_UP:
                move(MOVE_UP);
                break;
            case MOVE_DOWN:
                move(MOVE_DOWN);
                break;
            case SAVE:
                save();
                break;
        }
    }

    private void save() {
        String dimension = getPageCache().get(DIMENSION);
        // Only the reordered name string goes back to the parent; the object list stays in the
        // cache.
        this.getView().returnDataToParent(dimension);
        this.getView().close();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int index = evt.getRow();
        // The clicked row's zero-based position becomes the target of later moves.
        getPageCache().put(CURRENT_INDEX, String.valueOf(index));
    }

    private void move(String operator) {
        String currentIndex = getPageCache().get(CURRENT_INDEX);
        // Move needs a row click first; nothing is changed until a row is selected.
        if (StringUtils.isEmpty(currentIndex)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个维度，再进行操作。", "DecomposeDimensionOrder_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String dimension = getPageCache().get(DIMENSION);
        String dimensionList = getPageCache().get(DIMENSION_LIST);
        List<DecDimension> list = JSONArray.parseArray(dimensionList, DecDimension.class);
        String[] split = dimension.split(",");

        // The row count matches the number of names, because showDimension creates one row per
        // name.
        int size = this.getModel().getEntryEntity(ENTRY_ENTITY).size();
        int index = Integer.parseInt(currentIndex);
        String currentCheck = split[index];
        DecDimension decDimension = list.get(index);

        // The first row cannot go up and the last cannot go down; both cases only show a tip.
        if (index == 0 && MOVE_UP.equals(operator)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选维度已是第一位。", "DecomposeDimensionOrder_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (index == (size - 1) && MOVE_DOWN.equals(operator)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选维度已是最后一位。", "DecomposeDimensionOrder_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Swaps the entry with its neighbour in both structures; for "A,B,C" with index 1, moving
        // up gives "B,A,C" and index 0.
        if (MOVE_UP.equals(operator)) {
            String temp = split[index-1];
            DecDimension tempDimension = list.get(index-1);
            split[index] = temp;
            list.set(index, tempDimension);
            split[index-1] = currentCheck;
            list.set(index-1, decDimension);
            index--;
        } else if (MOVE_DOWN.equals(operator)){
            String temp = split[index+1];
            DecDimension tempDimension = list.get(index+1);
            split[index] = temp;
            list.set(index, tempDimension);
            split[index+1] = currentCheck;
            list.set(index+1, decDimension);
            index++;
        }
        // Storing the new index lets repeated clicks keep moving the same dimension.
        getPageCache().put(CURRENT_INDEX, String.valueOf(index));
        StringBuilder stringBuilder = new StringBuilder();
        // Rejoins the names with commas and no trailing comma, the same format that split reads.
        for (int i = 0; i < split.length; i++) {
            if (i == (split.length - 1)) {
                stringBuilder.append(split[i]);
            }else {
                stringBuilder.append(split[i]).append(",");
            }
        }
        getPageCache().put(DIMENSION, stringBuilder.toString());
        // The object list is saved in the same new order, so both structures stay paired by
        // position.
        getPageCache().put(DIMENSION_LIST, JSONArray.toJSONString(list));
        showDimension();
    }
}
