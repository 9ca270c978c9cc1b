/*
 * Runs a dialog in which the user picks custom properties, grouped by dimension, and returns the
 * picks to the form that opened it. The dimensions come from the "dimMaps" show parameter and any
 * earlier picks from "propertyMaps". The picks live in the page cache under
 * "CacheDimPropertySelected" as a JSON list of maps, each keyed by "dimensionId#propertyId".
 * Clicking a dimension in the tree loads that dimension's properties into the entry grid. Row
 * selection in the grid and removals from the F7 selected list both rewrite that cached list and
 * redraw the list. OK hands the cached list and the dimensions back to the parent, and closing is
 * refused while any dimension has more than ten picks.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Handles clicks on the OK button, clicks on tree nodes and grid rows, the addmustinput checkbox,
 * and remove events from the selected list. The page cache is the only state shared between
 * requests, so each handler reads the selection from the cache again and writes it back.
 */
public class DimPropertySetting extends AbstractFormPlugin
        implements ClickListener, BeforeF7SelectListener, TreeNodeClickListener,
        RowClickEventListener, F7SelectedListRemoveListener{

    private static final String tree_dim = "dimtree";

    private static final String entry_Property = "propertyentity";

    private static final String customproperty="customproperty";

    private static final String btn_OK = "btnok";

    private static final String f7selected_property = "f7selproperty";

    /**
     * Page-cache key for a flag that rowClick sets to "0" for the length of its own update. While
     * the flag is set, RemoveClick does not deselect grid rows.
     */
    private static final String Cache_F7SelectedFlag = "CacheF7SelectedFlag";

    /**
     * Page-cache key holding the dimension tree as JSON; the search box searches this copy.
     */
    private static final String Cache_TreeModel = "CacheTreeModel";

    /**
     * Separator inside selection keys; for example, dimension 101 and property 7 give "101#7".
     */
    private static final String splitStr = "#";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { btn_OK });
        TreeView tree = (TreeView) this.getControl(tree_dim);
        tree.addTreeNodeClickListener(this);
        EntryGrid propertyGrid = (EntryGrid)this.getControl(entry_Property);
        propertyGrid.addRowClickListener(this);

        F7SelectedList selectedList = (F7SelectedList) this.getControl(f7selected_property);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);

        Search search = getControl("searchap");
        // Text made only of spaces passes this check but becomes empty once trimmed. The search
        // ignores case because the text is lowercased first.
        search.addEnterListener(enterEvent -> {
            if (enterEvent.getText() != null && !"".equals(enterEvent.getText())) {
                String selectName = enterEvent.getText().toLowerCase().trim();
                TreeSearchUtil.searchMember(selectName, this.getView(), this.getPageCache(),
                        new TreeSearchUtil.TreeSearchParam(tree_dim, Cache_TreeModel));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请输入名称，按回车键确认。", "DimPropertySetting_0", "epm-eb-formplugin", new Object[0]));
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object showMustInput = this.getFormCustomParam("showMustInput");
        // The flag is cached only when the parameter's string form is exactly "true".
        // loadCustomProperty reads it later to decide whether the addmustinput column is shown.
        if (showMustInput != null && "true".equals(String.valueOf(showMustInput))) {
            this.getPageCache().put("showMustInput", "true");
        }
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);

        // The order matters here. The cache must hold the earlier picks before loadDimTree runs,
        // because loadDimTree clicks the first dimension, and that click reads the cache to set
        // checkboxes and reselect rows. Only after that does initPropertyData fill the selected
        // list.
        initDimPropertyData();

        loadDimTree();

        initPropertyData();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)evt.getSource();
        String key = tree.getKey();
        String focusNodeId = (String)evt.getNodeId();

        // The hidden root or an empty id only clears the grid. Any other node id must be a numeric
        // dimension id, or Long.parseLong throws.
        if(StringUtils.isEmpty(focusNodeId) || "root".equals(focusNodeId)){
            this.getModel().deleteEntryData(entry_Property);
            return;
        }

        if(tree_dim.equals(key)){
            loadCustomProperty(Long.parseLong(focusNodeId));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key){
            case btn_OK:
                this.saveF7items();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid)evt.getSource()).getKey();
        int row = evt.getRow();
        if(entry_Property.equals(key)){
            rowClick(key, row);
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        List<Map<String, String>> f7ItemsCache = this.getF7ItemsCache();
        // Counts the cached picks per dimension number, adding 1 for each entry with the same
        // "dimnum"; for example, eleven picks with dimnum "X" give X→11.
        Map<String, Integer> dimPropMap = f7ItemsCache.stream().collect(Collectors.toMap(propMap -> propMap.get("dimnum"), r -> 1, Integer::sum));
        StringBuilder stringBuilder = new StringBuilder();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        for (Map.Entry<String, Integer> entry : dimPropMap.entrySet()) {
            // Exactly ten picks are allowed; eleven or more put the dimension in the message. A
            // dimension number that the model cache cannot resolve is skipped, so on its own it
            // does not block closing.
            if (10 < entry.getValue()) {
                String dimNumber = entry.getKey();
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                if (dimension != null) {
                    stringBuilder.append(dimension.getName()).append("、");
                }
            }
        }
        if (StringUtils.isNotEmpty(stringBuilder.toString())) {
            // Drops the trailing "、" separator left by the loop before the names are quoted.
            String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
            String msg = "“"+ substring + "”";
            this.getView().showTipNotification(ResManager.loadResFormat("单个维度属性的数量不允许超过10个，请将选择的%1维度属性的数量限制在10个以下。", "","",msg));
            // Cancelling the close here also stops the close that saveF7items asks for, so OK has
            // no effect until the count is reduced.
            e.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("addmustinput".equals(name)) {
            // Only the first change is read, so this assumes a single checkbox edit per event.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("propertyentity", rowIndex);
            long propertyId = rowEntity.getLong("customproperty_id");
            Long dimId = rowEntity.getLong("dimension_id");
            // Builds the same "dimensionId#propertyId" key used in the cache, so the new checkbox
            // value is written onto the matching picked entry. Rows that are not picked leave the
            // cache unchanged.
            String key = dimId + "#" + propertyId;
            List<Map<String, String>> f7items = new ArrayList<>(10);
            String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
            if(StringUtils.isNotEmpty(f7SelectedStr)){
                f7items =  (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
            }
            for (Map<String, String> f7item : f7items) {
                if (f7item.get("key").equals(key)) {
                    f7item.put("addMustInput", String.valueOf(newValue));
                }
            }
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        String selfOpFlag = isF7SelectedOp();

        Object param = evt.getParam();
        // The flag is "1" unless a row click is in progress. A null param deselects every row,
        // while a key deselects only the row with that key.
        if("1".equals(selfOpFlag)) {
            if (param == null) {
                this.deSelectRow(null);
            } else {
                this.deSelectRow(param.toString());
            }
        }

        // A null param empties the whole cached selection; otherwise only the single key in param
        // is removed.
        if(param == null){
            this.getPageCache().remove("CacheDimPropertySelected");
        }else{
            String removeIds = param.toString();
            List<String> removeIdList = Collections.singletonList(removeIds);
            this.removePropertySelected(removeIdList);
        }
    }

    private void deSelectRow(String rowKey){
        EntryGrid propertyGrid = (EntryGrid)this.getControl(entry_Property);
        // With no rows in the grid there is nothing to deselect.
        if ((this.getModel().getEntryEntity("propertyentity") == null || this.getModel().getEntryEntity("propertyentity").size() == 0)) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity("propertyentity").size();
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = this.getRowIdList(rowArr);
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            DynamicObject propertyDy = (DynamicObject) curRow.getDynamicObject(customproperty);
            if(propertyDy != null) {
                String keyStr = propertyDy.getString("dimension_id") + splitStr + propertyDy.getString("id");
                // Keeps only rows that are selected now and whose key differs from rowKey. With a
                // null or empty rowKey no row is kept, so the grid's selection is cleared.
                if(!StringUtils.isEmpty(rowKey) && !keyStr.equals(rowKey) && rowList.contains(i)){
                    selRowList.add(i);
                }
            }
        }
        if(selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            // The first kept row becomes the focused row; selectRows(-1) leaves nothing selected.
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }else{
            propertyGrid.selectRows(-1);
        }

    }

    private void setSelectRow(List<Map<String, String>> f7items){
        List<String> keyList = f7items.stream().map(map -> {
            return map.get("key");
        }).collect(Collectors.toList());
        doSetSelectRow(keyList);
    }

    private void doSetSelectRow(List<String> rowKeys){
        EntryGrid propertyGrid = (EntryGrid)this.getControl(entry_Property);
        if ((this.getModel().getEntryEntity("propertyentity") == null || this.getModel().getEntryEntity("propertyentity").size() == 0)) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity("propertyentity").size();
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            Long propertyId = curRow.getLong("customproperty_id");
            Long dimId = curRow.getLong("dimension_id");
            // A row with a zero property id or zero dimension id can never match a key. If no row
            // matches, the grid's current selection is left as it is.
            if (propertyId != 0 && dimId != 0) {
                String keyStr = dimId + splitStr + propertyId;
                if (rowKeys.contains(keyStr)) {
                    selRowList.add(i);
                }
            }
        }
        if (selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }
    }


    private void loadDimTree(){
        List<Map<String, String>> dims = getCurDims();
        if (dims.size() == 0) {
            return;
        }

        TreeView treeView = (TreeView) this.getControl(tree_dim);
        TreeNode root = new TreeNode("", "root", ResManager.loadKDString("维度", "DimPropertySetting_1", "epm-eb-formplugin", new Object[0]));
        root.setIsOpened(true);
        for (Map<String, String> dim : dims) {
            // Each dimension map must supply "id" and "name"; the ids become the node ids that
            // treeNodeClick parses.
            root.addChild(new TreeNode("root", dim.get("id"), dim.get("name")));
        }
        treeView.deleteAllNodes();
        treeView.addNode(root);
        // The root stays in the model as the parent node but is hidden, so the dimensions show as
        // top-level nodes.
        treeView.setRootVisible(false);

        String treeNodeStr = SerializationUtils.toJsonString(root);
        this.getPageCache().put(Cache_TreeModel, treeNodeStr);
        // The list of dimensions is known to be non-empty here, so the first child exists.
        // Focusing it and then building a click event for it loads that dimension's properties at
        // once, through the same path as a user click.
        treeView.focusNode(root.getChildren().get(0));
        TreeView tree = (TreeView) this.getControl(tree_dim);
        TreeNodeEvent event = new TreeNodeEvent(tree,root.getId(),root.getChildren().get(0).getId());
        this.treeNodeClick(event);
    }

    private void loadCustomProperty(long dimId){
        this.getModel().deleteEntryData(entry_Property);

        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("dimension", "=", dimId));

        filters.add(new QFilter("model", "=", this.getModelId()));

        // Properties are limited to the clicked dimension and the current model, and sorted by
        // dseq. With no model parameter, getModelId gives 0 for this filter.
        DynamicObjectCollection propertyValues = QueryServiceHelper.query(
                "eb_customproperty", "id,name,number,dseq",
                filters.toArray(new QFilter[filters.size()]),
                " dseq ");
        if (propertyValues.size() == 0)
            return;

        // Rows are created in the query's order, so the index counter pairs each new row with the
        // property at the same position.
        int[] rows = this.getModel().batchCreateNewEntryRow(entry_Property, propertyValues.size());
        int index = 0;
        List<Map<String, String>> f7items = new ArrayList<>(10);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if(StringUtils.isNotEmpty(f7SelectedStr)){
            f7items =  (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        for (int row : rows) {
            DynamicObject propertyDy = (DynamicObject) propertyValues.get(index);
            DynamicObject entryRow = this.getModel().getEntryRowEntity("propertyentity", row);
            entryRow.set("customproperty_id", propertyDy.getLong("id"));
            entryRow.set("dimension_id", dimId);
            entryRow.set("name", propertyDy.getString("name"));
            entryRow.set("number", propertyDy.getString("number"));
            final long id = propertyDy.getLong("id");
            // An earlier pick keeps its cached addMustInput value; a property never picked starts
            // with the checkbox ticked.
            Optional<Map<String, String>> optional = f7items.stream().filter(propMap -> propMap.get("key").equals(dimId + "#" + id)).findAny();
            if (optional.isPresent()) {
                entryRow.set("addmustinput", optional.get().get("addMustInput"));
            } else {
                entryRow.set("addmustinput", true);
            }
            index++;
        }
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(dimId));
        String showMustInput = this.getPageCache().get("showMustInput");
        boolean visible = StringUtils.equals("true", showMustInput);
        // The checkbox column is shown only when the caller asked for it and the dimension is not
        // preset.
        this.getView().setVisible(visible && !dimension.isPreset(), "addmustinput");

        this.getView().updateView(entry_Property);
        // Reselects the rows of this dimension that are already in the cache, so switching between
        // dimensions keeps the visible selection in step with the picks.
        setSelectRow(f7items);
    }

    private void initPropertyData(){
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if(StringUtils.isEmpty(f7SelectedStr))
            return;

        List<Map<String, String>> f7items =
                (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);

        List<ValueTextItem> valueTextItems = this.getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = (F7SelectedList)this.getControl(f7selected_property);
        // Rebuilds the selected list from the cached picks passed in by the caller; an empty cache
        // leaves the list untouched.
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);

        this.getView().updateView(entry_Property);
        this.getView().updateView(f7selected_property);

        setSelectRow(f7items);
    }

    private List<Integer> getRowIdList(int[] rowArr){
        List<Integer> rowList = new ArrayList<>(16);
        if (rowArr != null && rowArr.length > 0) {
            for(int rowId:rowArr){
               rowList.add(rowId);
            }
        }
        return rowList;
    }

    private void rowClick(String key, int rowIndex){
        // Sets the flag that marks the update as coming from the grid, and removes it at the end.
        this.getPageCache().put(Cache_F7SelectedFlag, "0");
        EntryGrid propertyGrid = (EntryGrid)this.getControl(entry_Property);
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = this.getRowIdList(rowArr);
        if ((this.getModel().getEntryEntity("propertyentity") == null || this.getModel().getEntryEntity("propertyentity").size() == 0)) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity("propertyentity").size();
        // The grid holds only the current dimension's properties. An unselected row removes its
        // key from the picks and a selected row adds or keeps its pick, so picks from other
        // dimensions are left alone.
        List<String> delKeys = new ArrayList<>(rowCount);
        List<Map<String, String>> f7ItemMaps = new ArrayList<>(rowCount);
        for(int i = 0; i< rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(key, i);
            DynamicObject propertyDy = (DynamicObject) curRow.getDynamicObject(customproperty);
            if(propertyDy != null){
                if(!rowList.contains(i)){
                    String keyStr = propertyDy.getString("dimension_id") + splitStr + propertyDy.getString("id");
                    delKeys.add(keyStr);
                } else {
                    Map<String, String> propertyMap = TemplateHelper.getF7ItemMap(propertyDy);
                    // The checkbox value is stored as the text "true" or "false", the form that
                    // loadCustomProperty later copies back into the row.
                    propertyMap.put("addMustInput", String.valueOf(curRow.getBoolean("addmustinput")));
                    f7ItemMaps.add(propertyMap);
                }
            }
        }

        if(delKeys.size() > 0 ){
            this.removePropertySelected(delKeys);
        }

        if(f7ItemMaps.size() > 0){
           this.addPropertySelected(f7ItemMaps);
        }
        this.getPageCache().remove(Cache_F7SelectedFlag);
    }

    protected void addPropertySelected(List<Map<String, String>> f7ItemMaps){
        List<Map<String, String>> f7items = this.getF7ItemsCache();
        for(Map<String, String> f7itemMap:f7ItemMaps){
            final String key = f7itemMap.get("key");
            // Keys are compared ignoring case, and an entry that already exists is kept as cached.
            // Its addMustInput is therefore not replaced by the new map's value.
            Boolean isExists = f7items.stream().anyMatch(f7item -> f7item.get("key").equalsIgnoreCase(key));
            if (!isExists) {
                f7items.add(f7itemMap);
            }
        }

        List<ValueTextItem> valueTextItems = this.getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = (F7SelectedList)this.getControl(f7selected_property);
        // The list items are replaced between beginInit and endInit on the model.
        this.getModel().beginInit();

        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);

        this.getModel().endInit();

        if(f7items.size() > 0){
            // An empty result removes the cache key instead of storing an empty list, which
            // getF7ItemsCache and removePropertySelected both treat as no picks.
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        }else{
            this.getPageCache().remove("CacheDimPropertySelected");
        }

        this.getView().updateView(f7selected_property);
    }

    private List<ValueTextItem> getF7CtrlDataSource(List<Map<String, String>> f7items){
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for(Map<String, String> f7item:f7items){
            // List entries show as "dimension name:property name", with the selection key as their
            // value.
            String textStr = f7item.get("dimname") + ":" + f7item.get("name");
            String value = f7item.get("key");
            ValueTextItem item= new ValueTextItem(value, textStr);
            valueTextItems.add(item);
        }
        return valueTextItems;
    }

    private void removePropertySelected(List<String> itemKeys){
        F7SelectedList f7SelListCtrl = (F7SelectedList)this.getControl(f7selected_property);

        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        // Nothing is cached, so there is nothing to remove, and the list control is left
        // unchanged.
        if(StringUtils.isEmpty(f7SelectedStr))
            return;

        List<Map<String, String>> f7items =
                (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);

        // Removes every cached entry whose key is among the keys given; keys not in the cache are
        // ignored.
        f7items.removeIf(
                    f7item ->itemKeys.contains(f7item.get("key")));

        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for(Map<String, String> f7:f7items){
            ValueTextItem addvalue = new ValueTextItem(f7.get("key"), f7.get("dimname") + ":" + f7.get("name"));
            valueTextItems.add(addvalue);
        }
        f7SelListCtrl.removeAllItems();
        f7SelListCtrl.addItems(valueTextItems);

        if(f7items.size() > 0){
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        }else{
            this.getPageCache().remove("CacheDimPropertySelected");
        }
        this.getView().updateView(f7selected_property);
    }

    private void saveF7items(){
        Map<String, Object> returnData = new HashMap<>(16);
        List<Map<String, String>> f7items = this.getF7ItemsCache();
        // The parent receives the picks in the cache's map form together with the dimension list
        // the dialog was opened with.
        returnData.put("f7items", f7items);
        returnData.put("dims", this.getCurDims());
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Returns a new empty list when nothing is cached, so callers can add to the result without a
     * null check.
     */
    private List<Map<String, String>> getF7ItemsCache(){
        List<Map<String, String>> f7items = new ArrayList<>(16);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if(!StringUtils.isEmpty(f7SelectedStr)) {
            f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        return f7items;
    }

    private void initDimPropertyData(){
        // The value is the caller's JSON text, stored unchanged so the cache starts with the
        // earlier picks.
        String propertySelected = (String)this.getView().getFormShowParameter().getCustomParam("propertyMaps");
        if(!StringUtils.isEmpty(propertySelected)) {
            this.getPageCache().put("CacheDimPropertySelected", propertySelected);
        }
    }

    // "1" unless a row click is in progress, i.e. the removal came from the selected list itself
    private String isF7SelectedOp(){
        String result = this.getPageCache().get(Cache_F7SelectedFlag);
        if(result == null){
            result = "1";
        }

        return result;
    }

    public List<Map<String, String>> getCurDims(){
        List<Map<String, String>> dims = new ArrayList<>(16);
        String dimsStr = (String)this.getView().getFormShowParameter().getCustomParam("dimMaps");
        if(!StringUtils.isEmpty(dimsStr)) {
            // Each map is expected to carry at least "id" and "name" for the tree nodes. Without
            // the parameter an empty list is returned, and loadDimTree then builds no tree.
            dims = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimsStr, List.class);
        }
        return dims;
    }


    @Override
    public Long getModelId(){
        // A missing parameter gives 0. A value whose text is not a number makes Long.valueOf throw
        // NumberFormatException.
        Object modelObj = this.getView().getFormShowParameter().getCustomParam("model");
        if(modelObj == null){
            return 0L;
        }else{
            return Long.valueOf(modelObj.toString());
        }
    }
}
