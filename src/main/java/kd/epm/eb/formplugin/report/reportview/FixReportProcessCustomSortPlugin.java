/*
 * Runs the dialog where a user picks dimensions and sort settings for a dynamic-row area of a
 * report and hands the choice back to the opening form. Opening parameters drive it: the JSON in
 * "sortMap" supplies the allowed dimension numbers and the area index, "historyInfo" supplies
 * earlier rows to restore, and "modelid" selects the model cache used to name the dimensions. On
 * OK the entry rows are checked, turned into FixReportSortDiminfoDto objects and returned with the
 * area index before the dialog closes.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报告FIX刷新（动态行）自定义页面
 */
public class FixReportProcessCustomSortPlugin extends AbstractFormPlugin {

    /**
     * Allowed dimension numbers, filled lazily by getSortDimNumber from the "dimList" of the
     * sortMap parameter; it starts empty, so empty means nothing was parsed yet or none were
     * passed.
     */
    private List<String> sortDimNumber = new ArrayList<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired, and click ignores every other key.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<String> sortDimNumber = this.getSortDimNumber();
        // The combo gets items only when allowed dimensions exist; otherwise it keeps the items
        // the form already defines.
        if(CollectionUtils.isNotEmpty(sortDimNumber)){
            this.setDimCombo(sortDimNumber);
        }
        /*
        更新历史的信息
         */
        String historyInfoStr = (String) getView().getFormShowParameter().getCustomParam("historyInfo");
        if(StringUtils.isNotEmpty(historyInfoStr)){
            // historyInfo is a JSON list of maps holding dimnumber, sortOrder and orderBy for each
            // saved row.
            List<Map<String,Object>> historySortInfo = SerializationUtils.fromJsonString(historyInfoStr, List.class);
            if(CollectionUtils.isNotEmpty(historySortInfo)){
                /*
                移除不存在的维度
                 */
                List<Map<String,Object>> temp = new ArrayList<>(16);
                for (int i = 0; i < historySortInfo.size(); i++) {
                    Map<String,Object> map = historySortInfo.get(i);
                    // Saved rows whose dimension is not among the allowed numbers are dropped, so
                    // with an empty allowed list every saved row is dropped.
                    if(sortDimNumber.contains((String) map.get("dimnumber"))){
                        temp.add(map);
                    }
                }
                // Rows are created first and then addressed by index 0 to n-1 in temp's order,
                // which assumes the entry starts empty on new data.
                this.getView().getModel().batchCreateNewEntryRow("entryentity",temp.size());
                // The restored values are written between beginInit and endInit, so they are
                // loaded as initial data rather than as ordinary field edits.
                this.getModel().beginInit();
                for (int i = 0; i < temp.size(); i++) {
                    Map<String, Object> map = temp.get(i);
                    this.getModel().setValue("dim_combo",(String) map.get("dimnumber"),i);
                    this.getModel().setValue("sort_combo",(String) map.get("sortOrder"),i);
                    this.getModel().setValue("order_combo",(String) map.get("orderBy"),i);
                }
                this.getModel().endInit();
            }
        }
    }

    private void setDimCombo(List<String> sortDimNumber) {
        ComboEdit control = (ComboEdit) this.getControl("dim_combo");
        List<ComboItem> items = new ArrayList<>();
        // Dimension names come from the model cache for the modelid parameter; without a cache the
        // combo items are left unset.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(this.getModelId());
        if (orCreate == null) return ;
        for (String dimNumber : sortDimNumber) {

            Dimension Dimension = orCreate.getDimension(dimNumber);
            // Numbers the model does not know are skipped, so the combo can have fewer items than
            // sortDimNumber.
            if(Dimension != null ){
                items.add(new ComboItem(new LocaleString(Dimension.getName()),Dimension.getNumber()));
            }
        }
        control.setComboItems(items);
        control.setComboInputable(true);
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        if("btn_ok".equals(key)){
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if(CollectionUtils.isNotEmpty(entryentity)){
                //判空处理
                Optional<DynamicObject> dim_combo1 = entryentity.stream().filter(x -> x.getString("dim_combo") == null).findFirst();
                if(dim_combo1.isPresent()){
                    this.getView().showTipNotification(ResManager.loadKDString("维度不能为空。","FixReportProcessCustomSortPlugin_1","epm-eb-formplugin",new Object[0]));
                    return;
                }
                //重复
                Set<Object> dim_combo = entryentity.stream().map(x -> x.get("dim_combo")).collect(Collectors.toSet());
                if(entryentity.size() > dim_combo.size()){
                    this.getView().showErrorNotification(ResManager.loadKDString("维度重复，请去除重复项，再重试。","FixReportProcessCustomSortPlugin_0","epm-eb-formplugin",new Object[0]));
                    return;
                }
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(entryentity.size());
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    // The grid position becomes the 1-based sort priority, so the first row sorts
                    // first; true is passed for every row.
                    FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto(dynamicObject.getString("sort_combo"),dynamicObject.getString("order_combo"),i+1,dynamicObject.getString("dim_combo"),true);
                    sortDiminfoDtos.add(temp);
                }
                Map<String,Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex",this.getAreaIndex());
                sortInfo.put("dimList",sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
                return;
            }else{
                // With no rows an empty dimList is still returned, so the parent gets the area
                // index with no sort dimensions.
                List<FixReportSortDiminfoDto> sortDiminfoDtos = new ArrayList<>(16);
                Map<String,Object> sortInfo = new HashMap<>(2);
                sortInfo.put("areaIndex",this.getAreaIndex());
                sortInfo.put("dimList",sortDiminfoDtos);
                this.getView().returnDataToParent(sortInfo);
                this.getView().close();
                return;
            }
        }
    }

    @Override
    public Long getModelId(){
        // A missing modelid yields 0L, which is then used as the id for the cache lookup.
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        if(modelid != null){
            return IDUtils.toLong(modelid);
        }else{
            return 0L;
        }
    }

    public List<String> getSortDimNumber() {
        // Parsing repeats on each call while the list is still empty, e.g. when sortMap lacks
        // dimList.
        if(CollectionUtils.isEmpty(sortDimNumber)){
            String sortMap = (String) this.getView().getFormShowParameter().getCustomParam("sortMap");
            if(sortMap != null ){
                Map<String,Object> temp = SerializationUtils.fromJsonString(sortMap, Map.class);
                Object dimList = temp.get("dimList");
                if(dimList != null ){
                    sortDimNumber =(List<String>) dimList;
                }
            }
        }
        return sortDimNumber;
    }
    private String getAreaIndex(){
        // sortMap is parsed again here; a missing parameter or key gives an empty string.
        String sortMap = (String) this.getView().getFormShowParameter().getCustomParam("sortMap");
        if(sortMap != null ){
            Map<String,Object> temp = SerializationUtils.fromJsonString(sortMap, Map.class);
            Object areaIndex = temp.get("areaIndex");
            if(areaIndex != null ){
                return (String) areaIndex;
            }
        }
        return "";
    }

}
