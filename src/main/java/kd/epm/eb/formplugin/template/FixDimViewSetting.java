/*
 * Backs a dialog where each dimension in a grid is paired with a view. When the dialog is created,
 * it reads its custom params: "dimMaps" lists the dimensions, "dimViews" gives the preset views
 * and "DimsWithMembers" names the dimensions whose view cell is locked. Clicking a row narrows the
 * "view" picker to the views the dataset allows for that row's dimension, within the current
 * model. Pressing "btnok" collects a dimension-number-to-view-id map, returns it to the parent as
 * JSON and closes the dialog.
 */
package kd.epm.eb.formplugin.template;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class FixDimViewSetting extends AbstractFormPlugin implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private final static String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        // The null checks let the plugin attach to a form that lacks the grid or the view field
        // without failing.
        EntryGrid entry =  this.getControl(ENTRYENTITY );
        if(entry!=null)
            entry.addRowClickListener(this);
        BasedataEdit basedataEdit = this.getControl("view");
        if(basedataEdit!=null)
            basedataEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // "dimMaps" is a JSON list of maps, and each map supplies the "id" and "number" keys read
        // in loadEntryEntity; when the param is absent or empty, the grid is left untouched.
        String dimsStr = (String)this.getView().getFormShowParameter().getCustomParam("dimMaps");
        if (StringUtils.isNotEmpty(dimsStr)) {
            List<Map<String,String>> dimMaps= SerializationUtils.fromJsonString(dimsStr,List.class);
            loadEntryEntity(dimMaps);
        }
    }

    /**
     * 初始数据
     * @param dimMaps 维度集合
     */
    private void loadEntryEntity(List<Map<String,String>> dimMaps){

        //1.绑定参数视图中数据
        //2.绑定维度成员
        Map<String,Long> dimViews = null;
        // "dimViews" is a JSON map from dimension number to view id; when it is absent, dimViews
        // stays null, so no view is preset and no cell is locked.
        String dimViews_str = (String)((this.getView()).getFormShowParameter()).getCustomParams().get("dimViews");
        String areaIndex = (String)((this.getView()).getFormShowParameter()).getCustomParams().get("area");
        String dimsWithMembers_str = (String) this.getView().getFormShowParameter().getCustomParams().get("DimsWithMembers");
        Set<String> dimsWithMembers = new HashSet<>(16);
        if(dimsWithMembers_str!=null) {
            dimsWithMembers = (Set<String>) SerializationUtils.fromJsonString(dimsWithMembers_str ,Set.class);
        }
        if(areaIndex!=null) {
            areaIndex= areaIndex.split(":")[0];
        }
        if (StringUtils.isNotEmpty(dimViews_str)) {
            dimViews= SerializationUtils.fromJsonString(dimViews_str, Map.class);
        }


        // Existing rows are cleared first, so that after the batch creation row i lines up with
        // dimMaps index i.
        this.getModel().deleteEntryData(ENTRYENTITY);
        if(dimMaps!=null&&dimMaps.size()>0) {
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dimMaps.size());
            // The row values are written between beginInit and endInit, the model's initialization
            // bracket, and are not treated as user edits.
            this.getModel().beginInit();
            for (int i = 0; i < dimMaps.size(); i++) {

                Map<String,String> map = dimMaps.get(i);

                this.getModel().setValue("dimension", IDUtils.toLong(map.get("id")), i);
                if (dimViews != null) {
                    // A dimension number that is missing from dimViews gets a null view, which
                    // leaves that cell empty.
                    this.getModel().setValue("view", dimViews.get(map.get("number")), i);
                    // Locking happens only inside the dimViews branch, so a dimension listed in
                    // DimsWithMembers stays editable when no "dimViews" param was passed.
                    if(dimsWithMembers.contains(map.get("number")))
                        this.getView().setEnable(false, i, "view");
                }
            }
            this.getModel().endInit();
        }
    }


    public void click(EventObject evt) {

        String key = ((Control)evt.getSource()).getKey();

        switch (key) {
            case "btnok":
                saveSetting();
        }
    }

    /**
     * 保存设置信息
     */
    private void saveSetting(){
        // A null entry collection means nothing is returned and the dialog stays open.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
        if(dynamicObjects!=null){

            // Every row gets a key; a row without a view maps to 0. For example, rows (D1, view
            // 1001) and (D2, none) give {"D1":1001,"D2":0}. If two rows share a dimension number,
            // the later row wins.
            Map<String,Long> dimViews = new HashMap<>(16);
            dynamicObjects.forEach(dynamicObject -> {
                if(dynamicObject.getDynamicObject("view")!=null){
                    dimViews.put(dynamicObject.getString("dimension.number"),dynamicObject.getLong("view.id"));
                }else{
                    dimViews.put(dynamicObject.getString("dimension.number"),0L);
                }
            });
            // The parent receives data only when the grid has at least one row, but the dialog
            // closes in either case.
            if(dimViews.size()>0){
                this.getView().returnDataToParent(SerializationUtils.toJsonString(dimViews));
            }
            this.getView().close();
        }
    }

    /**
     * 获取模型id
     * @return id
     */
    @Override
    public Long getModelId() {
        String str=(String)this.getView().getFormShowParameter().getCustomParam("model");
        // A missing "model" param yields 0; a non-numeric value throws NumberFormatException.
        return str==null?0L:Long.parseLong(str);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        DynamicObject entity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
        if(entity!=null){
            BasedataEdit  basedataEdit= this.getControl("view");
            DynamicObject dynamicObject=null;
            if(basedataEdit!=null&&(dynamicObject= entity.getDynamicObject("dimension"))!=null){
                // DATASETID arrives as a string and is turned into a long by IDUtils.toLong before
                // the cache lookup.
                String datasetId =(String) this.getView().getFormShowParameter().getCustomParam("DATASETID") ;
                //模板引用视图限制
                Map<String, List<Long>> viewGroupViewsByDataSet= this.getIModelCacheHelper().getViewGroupViewsByDataSet(IDUtils.toLong(datasetId));
                List<Long> number = viewGroupViewsByDataSet.get(dynamicObject.getString("number"));
                // The filter allows only the views the dataset lists for this dimension number,
                // and also requires a matching model and dimension id. It is set on the shared
                // field control, so it follows the last clicked row.
                QFilter qFilter = new QFilter("id", "in", number);
                qFilter.and("model", "=", getModelId());
                qFilter.and("dimension", "=", dynamicObject.getLong("id"));
                basedataEdit.setQFilter(qFilter );
            }
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

    }
}
