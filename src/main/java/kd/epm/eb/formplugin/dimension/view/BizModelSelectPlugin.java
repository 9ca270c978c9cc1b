/*
 * Shows a selection dialog that lists the business models of one model, whose id comes in as the
 * custom parameter "model", in an entry grid with one row per business model number. The user can
 * search rows by number or name and step through the matches with previous and next buttons, and
 * confirm returns the chosen business model id to the parent form. A search stores the matched ids
 * and the current position in the page cache, and previous/next read them back, so a search has to
 * succeed before navigation works.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class BizModelSelectPlugin  extends AbstractFormPlugin {

    private static final String PRE = "pre";
    private static final String NEXT = "next";
    /**
     * Page-cache keys: rowlist holds a JSON list of matched business model ids in grid order, and
     * rowseq holds the current index into that list.
     */
    private static final String rowlist = "rowlist";
    private static final String rowseq = "rowseq";

    private static final String MODEL = "model";

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(PRE,NEXT);
        this.addItemClickListeners("toolbarap");
        Search se = this.getControl("searchap");
        // On Enter, an empty grid only shows a notice; otherwise non-empty text is lowercased and
        // trimmed before matching.
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
                if (dynamicObjects == null || dynamicObjects.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。","BizModelSelectPlugin_0","epm-eb-formplugin",new Object[0]));
                    return;
                }
                if (event.getText()!=null && !"".equals(event.getText())) {
                    Search(event.getText().toLowerCase().trim(), dynamicObjects);
                }
                else{
                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。","BizModelSelectPlugin_1", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the "type" column that refreshEntity still fills for each row.
        this.getView().setVisible(false, "type");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
        if (StringUtils.isEmpty(modelId)){
            getView().showTipNotification(ResManager.loadKDString("体系不存在","BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        getPageCache().put(MODEL,modelId);
        getModel().setValue(MODEL, modelId);


        refreshEntity(modelId);
    }

    /**
     * Rebuilds the grid from scratch: it clears the rows, queries the business models of modelId,
     * and writes one row per distinct number.
     */
    private void refreshEntity(String modelId) {
        getModel().deleteEntryData(ENTRYENTITY);


        String appNumber = (String)getView().getFormShowParameter().getCustomParam("appNumber");

        String selects = "id,number,issyspreset,scenarioentry.appscenario.number,scenarioentry.appscenario.name";
        QFilter modelQf = new QFilter("model", "=", IDUtils.toLong(modelId));



        // For this entry point, the first query keeps only business models that have a scenario
        // numbered Target_sys. The filter is then rebuilt on those ids, so the second query
        // returns every scenario of those models, not just the Target_sys one.
        if ("targetSchemeBizmodelSelect".equals(appNumber)) {
            QFilter qFilter = new QFilter("scenarioentry.appscenario.number", "=", "Target_sys") ;
            modelQf.and(qFilter);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", selects, new QFilter[]{modelQf});
            List<Long> bizIds = new ArrayList<>(16);
            for (DynamicObject dynamicObject : dynamicObjects){
                Long longId = dynamicObject.getLong("id");
                bizIds.add(longId);
            }
            modelQf = new QFilter("id","in",bizIds).and("model","=",IDUtils.toLong(modelId));
        }



        // The selected fields include scenario entry columns, so a business model comes back once
        // per scenario entry.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_businessmodel", selects, new QFilter[]{modelQf});

        // When several rows share a number, the merge function keeps the first one; that row
        // supplies the number, id and type written to the grid.
        Map<String, DynamicObject> toMap = dynamicObjects.stream()
                .collect(Collectors.toMap(
                        e -> e.getString("number"),
                        e -> e,
                        (v1, v2) -> v1));

        // LinkedHashMap keeps the numbers in the order they first appear in the query result,
        // which becomes the row order in the grid.
        Map<String, List<DynamicObject>> bizCtrlGroupMap = dynamicObjects.stream()
                .collect(Collectors.groupingBy(
                        e -> e.getString("number"), LinkedHashMap::new, Collectors.toList()));

        if (CollectionUtils.isEmpty(bizCtrlGroupMap))
            return;
        // Creates one row per distinct number; rows[index] pairs with the entries in the same
        // iteration order.
        int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY, bizCtrlGroupMap.size());
        int index = 0;
        for (Map.Entry<String, List<DynamicObject>> entry : bizCtrlGroupMap.entrySet()) {

            DynamicObject obj = toMap.get(entry.getKey());
            int row = rows[index];

            getModel().setValue("number", obj.getString("number"), row);
            getModel().setValue("businessmodel", obj.getString("id"), row);
            getModel().setValue("type",obj.getString("issyspreset"),row);

            // Example: a model returned with scenarios X, Y and X gives "X,Y", because distinct
            // drops repeated names.
            String appscenariotext = entry.getValue().stream()
                    .map(e -> e.getString("scenarioentry.appscenario.name"))
                    .distinct()
                    .collect(Collectors.joining(","));

            getModel().setValue("appscenariotext", appscenariotext, row);
            index++;
        }
        // Refreshes the grid so the values set in the loop are shown.
        getView().updateView(ENTRYENTITY);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the first selected row is used, even if several are selected.
        if ("confirm".equals(key)) {
            EntryGrid entryGrid = this.getControl(ENTRYENTITY);
            int[] rows =  entryGrid.getSelectRows();
            if (rows.length==0) {
                getView().showTipNotification(ResManager.loadKDString("请选择一行数据。","BizModelSelectPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            int row = rows[0];
            // The businessmodel field is read back as an object, and its id string is what the
            // parent receives.
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue("businessmodel", row);
            String id = dynamicObject.getString("id");
            getView().returnDataToParent(id);
            getView().close();
        }
    }
    /**
     * Scans the grid rows and collects the ids of rows whose number or business model name
     * contains the already lowercased text, keyed by zero-based row index. The TreeMap sorts the
     * matches by row position whatever their order in the collection.
     */
    private void Search(String text,DynamicObjectCollection dynamicObjects) {

        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        TreeMap<Integer,String> map = new TreeMap<>();
        for (int i=0; i<dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            if (dynamicObject == null)
                continue;
            if (!dynamicObject.getString("number").toLowerCase().contains(text) && !dynamicObject.getString("businessmodel.name").toLowerCase().contains(text)){
                continue;
            }
            //获取行号，系统是从0开始的，但是返回时从1开始，减去1
            map.put(dynamicObject.getInt("seq") - 1,dynamicObject.getString("businessmodel.id"));
        }

        // When nothing matches, the cache is left as it was, so any earlier result list remains
        // available to previous/next.
        if (map.size() == 0){
            getView().showTipNotification(ResManager.loadKDString("暂无相关数据。","BizModelSelectPlugin_4", "epm-eb-formplugin", new Object[0]));
            entryGrid.selectRows(0);
            return;
        }

        // Example: matches at seq 5 and seq 2 give map {1:id2, 4:id5}, so rowList is [id2, id5],
        // rowseq becomes "0" and row 1 is selected.
        List<String> rowList = new ArrayList<>(map.values());

        getPageCache().put(rowlist, SerializationUtils.toJsonString(rowList));


        //第一次，显示第1个
        String focusID = rowList.get(0);
        // The loop finds the key of the first map entry whose id equals rowList's first element,
        // which is the smallest matching row index.
        int focusrow = 0;
        getPageCache().put(rowseq, "0");
        for (Map.Entry<Integer, String> entryset : map.entrySet()) {
            if (focusID.equals(entryset.getValue())){
                focusrow = entryset.getKey();
                break;
            }
        }

        entryGrid.selectRows(focusrow);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (PRE.equals(key) || NEXT.equals(key)){
            searchPreOrNext(key);
        }
    }

    /**
     * Moves the cached position one step back or forward, keeping it between 0 and
     * rowList.size()-1. It saves the new position before selecting the grid row found by id.
     */
    private void searchPreOrNext(String actionId) {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);

        //先判断第一次是否开始搜索
        String rowcache = getPageCache().get(rowlist);
        // No cached list means no search has ever matched on this page.
        if (rowcache == null){
            getView().showTipNotification(ResManager.loadKDString("请搜索相关内容","BizModelSelectPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String> rowList = SerializationUtils.fromJsonString(rowcache, List.class);

        // rowseq is written in the same step as rowlist, so it exists whenever the list does.
        int rowSeq = Integer.parseInt(getPageCache().get(rowseq));


        if (PRE.equals(actionId)){

            //已经到达到第一条，显示提示
            if (0 == rowSeq) {
                getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","BizModelSelectPlugin_6", "epm-eb-formplugin", new Object[0]));
                return;
            }
            rowSeq--;
            getPageCache().put(rowseq,String.valueOf(rowSeq));

            String focusID = rowList.get(rowSeq);
            int focusRow = getRowIndex(focusID);
            entryGrid.selectRows(focusRow);

        }else {

            //已经到达到最后一条，显示提示
            if (rowList.size()-1 == rowSeq) {
                getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","BizModelSelectPlugin_7", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Here rowSeq is below the last index, so the increment stays inside rowList.
            rowSeq++;

            getPageCache().put(rowseq,String.valueOf(rowSeq));

            // The grid row is looked up by id instead of being cached, so the selection follows
            // the row holding that id in the current grid.
            String focusID = rowList.get(rowSeq);
            int focusRow = getRowIndex(focusID);
            entryGrid.selectRows(focusRow);
        }
    }

    /**
     * Searches the grid linearly and returns the zero-based index (seq minus one) of the first row
     * whose business model id equals id, or -1 when no row matches.
     */
    private int getRowIndex(String id){


        DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
        int i = -1;
        for (DynamicObject dynamicObject : dynamicObjects) {
            if(id.equals(dynamicObject.getString("businessmodel.id"))) {
                i = dynamicObject.getInt("seq")-1;
                break;
            }
        }
        return i;
    }
}
