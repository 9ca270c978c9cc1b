/*
 * Drives a two-grid picker for the metric members of one model. The left grid, entryentity, lists
 * the candidates, and the right grid, entryentity1, holds the chosen ones, capped at six. On new
 * data the right grid is filled first from the passed metric ids, then the left grid is loaded
 * with the model's members minus those already on the right. The btngo and btnback buttons move
 * the selected rows between the grids, carrying code, name, use, type, aggregation flag and id.
 * Toggling an aggregation checkbox in either grid writes the flag straight to the stored member
 * record, and the donothing operation hands the right grid's rows to the parent form and closes
 * the view.
 */
package kd.epm.eb.formplugin.memberedit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class MetricSelectPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String MODEL = "model";
    /**
     * Shared false flag passed to setVisible to hide columns and buttons.
     */
    private  static  Boolean aFalse = false;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btngo","btnback");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The checkbox field name tells which grid changed: isagg is on the left and isagg1 is on
        // the right. In both cases the row's id field is the member primary key.
        String key = e.getProperty().getName();
        if ("isagg".equals(key)) {
            DynamicObject entryentity = getEntryentityRow("entryentity");
            Boolean isagg = entryentity.getBoolean("isagg");
            String pk = entryentity.getString("id");
            // Saved at once through updateMetricIsagg, so the change persists even if the picker
            // is closed without returning data.
            updateMetricIsagg(pk, isagg);
        }else if ("isagg1".equals(key)){
            DynamicObject entryentity = getEntryentityRow("entryentity1");
            Boolean isagg = entryentity.getBoolean("isagg1");
            String pk = entryentity.getString("id");
            updateMetricIsagg(pk, isagg);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control label = (Control) evt.getSource();
        switch (label.getKey()){
            case "btngo":
                left2Right();
                break;
            case "btnback":
                right2Left();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        hideTwoTextOnEntryEntity();
        // The right grid must be filled before reloadData, which skips any member whose number
        // already appears as code1 on the right. Swapping these two calls would list the selected
        // metrics on both sides.
        reloaddataToRightEntry();
        reloadData();
        // The add and del buttons are hidden, leaving btngo and btnback as the way rows change.
        this.getView().setVisible(aFalse,"add","del");
    }
    /**
     * Rebuilds the right grid from the metricId list in the query's dseq order, not list order,
     * and restores sign and decimalnum from currentvalue by matching number to code.
     */
    private void reloaddataToRightEntry(){
        Object model = getView().getFormShowParameter().getCustomParam(MODEL);
        getModel().setValue(MODEL,model);
        List<String> metricId = (List<String>) getView().getFormShowParameter().getCustomParam("metricId");
        String currentvalue = (String) getView().getFormShowParameter().getCustomParam("currentvalue");
        // currentvalue is a JSON array of maps with code, sign and decimalnum entries. An empty or
        // missing string gives an empty list.
        List<Map<String, String>> rowinfo = StringUtils.isEmpty(currentvalue)?new ArrayList<>():(List<Map<String, String>>) SerializationUtils.fromJsonString(currentvalue, List.class);
        Map<String,Map<String,String>> rowinfomap = new HashMap<>();
        if(rowinfo!=null&&rowinfo.size()>0){
            for (Map<String, String>  stringStringMap : rowinfo) {
                // Keyed by code, so a later entry with the same code replaces an earlier one.
                rowinfomap.put(stringStringMap.get("code"),stringStringMap);
            }
        }
        // With a null or empty metricId, no query runs and the right grid is left untouched.
        if(metricId!=null&&metricId.size()>0){
            DynamicObjectCollection eb_metric = QueryServiceHelper.query("epm_metricmembertree", "id,name,number,use,datatype,isagg",
                    new QFilter("id", "in", metricId).toArray(),"dseq");
            DynamicObjectCollection entryentity1 = getModel().getEntryEntity("entryentity1");
            getModel().deleteEntryData("entryentity1");
            for(DynamicObject o:eb_metric){
               // Each row is created with the member id as primary key, which propertyChanged
               // later reads back as id.
               DynamicObject dynamicObject = new DynamicObject(entryentity1.getDynamicObjectType(),o.get("id"));
               dynamicObject.set("code1",o.getString("number"));
               dynamicObject.set("name1",o.getString("name"));
               dynamicObject.set("use1",o.getString("use"));
               dynamicObject.set("type1",o.getString("datatype"));
               dynamicObject.set("isagg1",o.getBoolean("isagg"));
               Map<String, String> currentrow = rowinfomap.get(o.getString("number"));
               // Members absent from currentvalue keep an empty sign and decimalnum.
               if(currentrow!=null){
                   dynamicObject.set("sign",currentrow.get("sign"));
                   dynamicObject.set("decimalnum",currentrow.get("decimalnum"));
               }
               entryentity1.add(dynamicObject);
            }
        }
    }
    private void hideTwoTextOnEntryEntity(){

        if(!isFromTemplate()){
            this.getView().setVisible(aFalse,"sign","decimalnum");
        }
    }

    /**
     * Any non-null isformtemplate value counts as coming from a template, including a false one.
     */
    public boolean isFromTemplate(){
        return getView().getFormShowParameter().getCustomParam("isformtemplate") == null?false:true;

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // save must run before close so the right grid is handed back while the view is still
        // open.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            save();
            getView().close();
        }
    }
    private void left2Right(){
        EntryGrid entry = this.getControl("entryentity");
        int[] selectRows = entry.getSelectRows();
        DynamicObjectCollection leftEntryEntity = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection rightEntryEntity = getModel().getEntryEntity("entryentity1");
        if(selectRows.length== 0){
            getView().showTipNotification(ResManager.loadKDString("请选择行","MetricSelectPlugin_2","epm-eb-formplugin"));
        }else {
            // Caps the right grid at six metrics. For example, 4 rows on the right plus 3 selected
            // gives 7 and is refused, while 4 plus 2 passes. A full right grid of 6 is refused for
            // any selection.
            if(selectRows.length<=6&&rightEntryEntity.size()<6&&(selectRows.length+rightEntryEntity.size())<=6){
                getModel().beginInit();
                int[] entryentity1s = getModel().batchCreateNewEntryRow("entryentity1", selectRows.length);
                getModel().endInit();
                // entry_sign and decimalnum are JSON objects keyed by metric code. A missing
                // parameter acts as an empty map, so no sign or decimals are set.
                JSONObject signmap =   this.getView().getFormShowParameter().getCustomParam("entry_sign")==null?new JSONObject():(JSONObject) this.getView().getFormShowParameter().getCustomParam("entry_sign");
                JSONObject decimalnummap =   this.getView().getFormShowParameter().getCustomParam("decimalnum")==null?new JSONObject():(JSONObject) this.getView().getFormShowParameter().getCustomParam("decimalnum");
                for(int i = 0;i<selectRows.length;i++){
                    DynamicObject left = (DynamicObject) leftEntryEntity.get(selectRows[i]);
                    DynamicObject right = getModel().getEntryRowEntity("entryentity1", entryentity1s[i]);
                    right.set("code1",left.getString("code"));
                    right.set("name1",left.getString("name"));
                    right.set("use1",left.getString("use"));
                    right.set("type1",left.getString("type"));
                    right.set("isagg1",left.getBoolean("isagg"));
                    right.set("id",left.getString("id"));
                    // Values are copied only when non-empty, otherwise the new row keeps its
                    // defaults.
                    if(kd.bos.util.StringUtils.isNotEmpty(signmap.getString(left.getString("code")))){
                        right.set("sign",signmap.get(left.getString("code")));
                    }
                    if(kd.bos.util.StringUtils.isNotEmpty(decimalnummap.getString(left.getString("code")))){
                        right.set("decimalnum",decimalnummap.get(left.getString("code")));
                    }
                }
                // Left rows are deleted only after every copy is made, because deleting first
                // would shift the indices held in selectRows.
                getModel().deleteEntryRows("entryentity",selectRows);
                getView().updateView("entryentity1");
            }else{
                getView().showErrorNotification(ResManager.loadKDString("最多可添加6行度量。","MetricSelectPlugin_3","epm-eb-formplugin"));
            }
        }
        // Runs on every path, including the empty-selection and over-limit cases.
        entry.selectRows(-1);
    }
    /**
     * Moves the selected right rows back, one at a time, each appended at the end of the left
     * grid. sign and decimalnum are not copied back.
     */
    private void right2Left(){
        EntryGrid entry = this.getControl("entryentity1");
        int[] selectRows = entry.getSelectRows();
        int delRows = 0;
        if(selectRows.length== 0){
            getView().showTipNotification(ResManager.loadKDString("未选择行","MetricSelectPlugin_4","epm-eb-formplugin"));
        }else {
            for(int i:selectRows){
                // delRows offsets each index by the rows already removed above it. Selecting rows
                // 1 and 3 removes row 1 first, after which the old row 3 sits at index 2 (3 - 1).
                // This relies on selectRows being in ascending order.
                DynamicObject right = getModel().getEntryRowEntity("entryentity1", i-delRows);
                int[] newEntryRows = getModel().batchCreateNewEntryRow("entryentity",1);
                DynamicObject left = getModel().getEntryRowEntity("entryentity", newEntryRows[0]);
                left.set("code",right.getString("code1"));
                left.set("name",right.getString("name1"));
                left.set("type",right.getString("type1"));
                left.set("use",right.getString("use1"));
                left.set("isagg",right.getBoolean("isagg1"));
                left.set("id",right.getString("id"));
                getModel().deleteEntryRow("entryentity1",i-delRows);
                delRows++;
            }
            getView().updateView("entryentity");
        }
        entry.selectRows(-1);
    }
    /**
     * Loads every metric member of the passed model in dseq order and lists those not already
     * chosen in the left grid. Long.parseLong needs the model parameter's text to be a numeric id.
     */
    private void reloadData(){
        Object modelId = getView().getFormShowParameter().getCustomParam(MODEL);
        QFilter qf1 = new QFilter(MODEL, "=", Long.parseLong(modelId.toString()));
        DynamicObjectCollection eb_metricadd = QueryServiceHelper.query("epm_metricmembertree", "id,name,number,use,datatype,isagg",
                new QFilter[] {qf1},"dseq");
        DynamicObjectCollection leftEntry = getModel().getEntryEntity("entryentity");
        DynamicObjectCollection rightEntry = getModel().getEntryEntity("entryentity1");

        // The left grid is cleared before refilling, so repeated calls do not duplicate rows.
        getModel().deleteEntryData("entryentity");
        if(eb_metricadd!=null){
            List<DynamicObject> leftMetricDy = new ArrayList<>();
            if(eb_metricadd.size()>0){
                eb_metricadd.forEach(o->{
                    boolean eq =false;
                    if("Metric".equals(o.getString("number"))){//编码为Metric的成员不放入左侧列表
                        eq = true;
                    }
                    // Matches number against code1. Once eq is set, the loop exits at once.
                    for(DynamicObject r:rightEntry){
                        if(eq){
                            break;
                        }
                        if(r.getString("code1").equals(o.getString("number"))){
                            eq = true;
                            break;
                        }
                    }
                    if(!eq){
                        // Rows are first staged as detached objects, then copied into
                        // batch-created grid rows below.
                        DynamicObject dynamicObject = new DynamicObject(leftEntry.getDynamicObjectType(),o.get("id"));
                        dynamicObject.set("code",o.getString("number"));
                        dynamicObject.set("name",o.getString("name"));
                        dynamicObject.set("use",o.getString("use"));
                        dynamicObject.set("type",o.getString("datatype"));
                        dynamicObject.set("isagg",o.getBoolean("isagg"));
                        leftMetricDy.add(dynamicObject);
                    }
                });
            }
            if(!leftMetricDy.isEmpty()){
                int[] newEntryRows = getModel().batchCreateNewEntryRow("entryentity", leftMetricDy.size());
                for(int i= 0; i<newEntryRows.length; i++){
                    DynamicObject newRow = getModel().getEntryRowEntity("entryentity", newEntryRows[i]);
                    DynamicObject object = leftMetricDy.get(i);
                    newRow.set("code",object.getString("code"));
                    newRow.set("name",object.getString("name"));
                    newRow.set("use",object.getString("use"));
                    newRow.set("type",object.getString("type"));
                    newRow.set("isagg",object.getBoolean("isagg"));
                    newRow.set("id",object.getString("id"));
                }
                getView().updateView("entryentity");
            }
        }
    }
    private void save(){
        DynamicObjectCollection rightEntry = getModel().getEntryEntity("entryentity1");
        // Hands the right grid's rows, including sign and decimalnum, to the parent form as the
        // picker's result.
        getView().returnDataToParent(rightEntry);
    }

    @Override
    public Long getModelId() {
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam(MODEL);
        // The model parameter is cast to a string here, then parsed into a long.
        return Long.valueOf(modelId).longValue();
    }
    private DynamicObject getEntryentityRow(String entryKey){
        // Uses the grid's current row index, taken as the row whose checkbox just changed.
        int index = getModel().getEntryCurrentRowIndex(entryKey);
        return getModel().getEntryRowEntity(entryKey, index);
    }
    private void updateMetricIsagg(String pk, Boolean isAgg){
        // Loads the member by primary key from the metric dimension's member-tree entity, sets
        // isagg and saves that single record.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pk, SysDimensionEnum.Metric.getMemberTreemodel());
        dynamicObject.set("isagg",isAgg);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }
}
