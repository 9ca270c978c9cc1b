/*
 * Form plugin for a dialog that collects a batch approval opinion, a must-reject flag and a submit
 * description. It hides the fields listed in the caller's "invisible" custom parameter. It also
 * hides the opinion when a modelId is given and that model's BG007 parameter is false. On OK it
 * returns the visible values to the parent as a JSON map and closes. Toggling needreject fills or
 * clears the opinion.
 */
package kd.epm.eb.formplugin.approveBill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 批量填写审批意见
 */
public class BatchSetOpinionPlugin extends AbstractFormPlugin {

    @Override
    public  void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A default reject opinion is filled in only when the field is empty, so an opinion
        // already on the model is kept.
        if(StringUtils.isEmpty(StringUtils.toNoEmptyString(getModel().getValue("opinion")))) {
            getModel().setValue("opinion", ResManager.loadKDString("驳回", "BatchSetOpinionPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        List<String>invisibleKeys=new ArrayList<>(16);
        invisibleKeys.addAll(getInvisibleKeys());
        if(isOpinionInVisible()){
            invisibleKeys.add("opinion");
        }
        if(invisibleKeys.size()!=0) {
            getView().setVisible(false, invisibleKeys.toArray(new String[0]));
        }

    }

    /**
     * With no modelId custom parameter, the opinion always stays visible.
     */
    private boolean isOpinionInVisible() {
        Object modelId=getView().getFormShowParameter().getCustomParam("modelId");
        return modelId != null && !ParamQueryServiceHelper.getBoolean(ConvertUtils.toLong(modelId), ParamEnum.BG007);
    }

    /**
     * The invisible parameter is a JSON array string of field keys, for example
     * ["mustreject","submitdesc"]. A missing or empty value gives an empty list.
     */
    private  List<String> getInvisibleKeys(){
        // 不显示的字段
        List<String>invisibleKeys=new ArrayList<>(16);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String invisible=(String)customParams.get("invisible");
        if(StringUtils.isNotEmpty(invisible)){
            List<String> _invisibleKeys=(List<String>)SerializationUtils.fromJsonString(invisible, ArrayList.class);
            if(_invisibleKeys!=null&&_invisibleKeys.size()!=0){
                invisibleKeys.addAll(_invisibleKeys);
            }
        }
        return invisibleKeys;
    }

    @Override
    public  void click(EventObject evt) {
        super.click(evt);
        // Only fields the dialog showed are put in the result, so the parent can tell an absent
        // key from an empty value. mustreject is sent as text through String.valueOf, for example
        // "true" or "false".
        List<String>invisibleKeys=getInvisibleKeys();
        Map<String,String>retData=new HashMap<>(16);
        if(!invisibleKeys.contains("mustreject")) {
            Boolean visible=(Boolean)getValue("mustreject", null);
            retData.put("mustreject", String.valueOf(visible));
        }
        if(!isOpinionInVisible()) {
            String opinion=(String)getValue("opinion", null);
            retData.put("opinion", opinion);
        }
        if(!invisibleKeys.contains("submitdesc")) {
            String submitDesc=(String)getValue("submitdesc", null);
            retData.put("submitdesc", submitDesc);
        }
        getView().returnDataToParent(SerializationUtils.toJsonString(retData));
        getView().close();
    }

    @Override
    public  void propertyChanged(PropertyChangedArgs e){
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // Only the first change in the set is read. Any property whose new value converts to true
        // can trigger the default opinion, but enabling the field applies only to needreject.
        ChangeData changeSet= e.getChangeSet()[0];
        Object newValue = changeSet.getNewValue();
        boolean needreject=Convert.toBool(newValue, false);
        if(needreject) {
            String rejectOpinion=(String)getModel().getValue("opinion");
            if(StringUtils.isEmpty(rejectOpinion)) {
                getModel().setValue("opinion",ResManager.loadKDString("驳回", "BatchSetOpinionPlugin_1", "epm-eb-formplugin", new Object[0])); //自动填写审批意见为“驳回”
            }
            if("needreject".equals(name)){
                getView().setEnable(true, "opinion");
            }
        }else{
            // Unchecking needreject clears the opinion and locks it. Other properties turning
            // false leave the field alone.
            if("needreject".equals(name)){
                getModel().setValue("opinion","");
                getView().setEnable(false, "opinion");
            }
        }
    }
}
