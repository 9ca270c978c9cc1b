/*
 * Handles viewpoint (fixed-view) dimensions that may hold variables, on behalf of
 * BgFixTemplateDimSettingPlugin. Each method receives that plugin and works through its view, page
 * cache and template model, and the helper keeps no state of its own. Each dimension field is
 * keyed by member tree model + dimension sequence + "s". The page cache stores, under that key, a
 * JSON list of the chosen member's id, name, number and scope. loadViewPointEntryVar builds the
 * fields, initDataViewpintVar and getViewpointClosedCallBack fill the cache, and the two
 * fillBack2TemplateModel methods check it and then write it into the template model.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * 固定模板添加变量插件类
 */
public class BgFixTemplateDimSettingVarPlugin  implements ClickListener {

    /**
     * Each call returns a fresh instance. With no fields, any instance behaves the same.
     */
    public static BgFixTemplateDimSettingVarPlugin getInstance() {
        return new BgFixTemplateDimSettingVarPlugin();
    }

    private BgFixTemplateDimSettingVarPlugin(){

    }

    /**
     * 初始化固定视角维(添加变量值功能)
     */
    public void initDataViewpintVar(Map<String, Map<String, String>> varNumberNameMap,BgFixTemplateDimSettingPlugin varPlugin,IDataModel dm){
        // Entries are skipped when the dimension cannot be resolved or is not among the plugin's
        // dimension numbers.
        if(varPlugin.getTemplateModel().getViewpointmembentry()!=null){
            int size = varPlugin.getTemplateModel().getViewpointmembentry().size();
            for(int i=0;i<size;i++){
                List<Map<String,String>> list = new ArrayList<Map<String, String>>(16);
                String dimNumber = varPlugin.getTemplateModel().getViewpointmembentry().get(i).getDimension().getNumber();
                IDimension dimension = varPlugin.getDimByNumber(dimNumber);
                if(dimension!=null && varPlugin.getDimNumbers().contains(dimNumber)){
                    IDimensionMember members =varPlugin.getTemplateModel().getViewpointmembentry().get(i).getMember();
                    // When no member matches the number, id and name go into getVarNameID as null.
                    // The boolean selects the name (true) or the id (false).
                    DynamicObject member =QueryDimensionServiceHelper.getMemberMsgByNumber(varPlugin.getTemplateModel().getModelId(),members.getNumber(),dimension.getMemberModel(),dimension.getId());
                    Map<String,String> map = new HashMap<String, String>(16);
                    String id=member==null?null:member.getString("id");
                    String number = String.valueOf(members.getNumber());
                    String name = member==null?null:member.getString("name");
                    map.put("scope", String.valueOf(members.getScope()));
                    map.put("number", number);
                    map.put("id", TemplateVarUtil.getVarNameID(false,dimNumber,number,id,varNumberNameMap));
                    map.put("name", TemplateVarUtil.getVarNameID(true,dimNumber,number,name,varNumberNameMap));
                    list.add(map);
                    // Builds the same key as "sign" in loadViewPointEntryVar, for example tree
                    // model T with sequence 3 gives "T3s". The field shows the name and the cache
                    // holds a one-element list.
                    String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    String  seq = dimension.getDSeq()+"";
                    entity = entity + seq;
                    dm.setValue(entity + "s", map.get("name"));
                    varPlugin.getPageCache().put(entity + "s", SerializationUtils.toJsonString(list));
                }
            }
        }
    }

    /**
     * 修改空间维度控件，添加控件点击事件
     */
    public void getControlViewpointVar(final OnGetControlArgs e, final Long modelID, BgFixTemplateDimSettingPlugin varPlugin,IDataModel dm){
        String ctrlKey = e.getKey();
        // Builds a TextEdit in code so the field is draggable and droppable and its clicks reach
        // varPlugin. The model id is cached under "KEY_MODEL_ID" for later handlers.
        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(dm);
        edit.setView(varPlugin.getView());
        edit.setDraggable(true);
        edit.setDroppable(true);
        edit.addClickListener(varPlugin);
        e.setControl(edit);
        varPlugin.getPageCache().put("KEY_MODEL_ID",String.valueOf(modelID));
    }



    /**
     * 初始化固定视角维,资源信息
     */
    public void loadViewPointEntryVar(ITemplateModel template,BgFixTemplateDimSettingPlugin varPlugin){
        FlexPanelAp pageviewpanel =  new FlexPanelAp();
        // Uses the key "viewpanel" so that updateControlMetadata below replaces the existing
        // panel.
        pageviewpanel.setKey("viewpanel");
        List<Map<String,String>> list  = new ArrayList<Map<String, String>>();
        if(template.getViewpointmembentry().size()>0){
            int size = template.getViewpointmembentry().size();
            for(int i=0;i<size;i++){
                IViewPointDimensionEntry vp = template.getViewpointmembentry().get(i);
                String dimNumber = vp.getDimension().getNumber();
                IDimension dimension = varPlugin.getDimByNumber(dimNumber);
                String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                // Dimensions that cannot be resolved or are not allowed get no field and are
                // absent from "allPoint".
                if(dimension!=null && varPlugin.getDimNumbers().contains(dimNumber)){
                    Map<String, String> map = new HashMap<String, String>(16);
                    map.put("id",dimension.getId()+"");
                    map.put("name",dimension.getName());
                    map.put("entity",memberTreeModel);
                    map.put("number",dimNumber);
                    String seq = dimension.getDSeq()+"";
                    map.put("seq",seq);
                    // "sign" is the field key, and it is also the page-cache key for that field's
                    // selected members.
                    map.put("sign",memberTreeModel+seq+"s");
                    map.put("panel","panel1");
                    list.add(map);
                }
            }
        }
        // "allPoint" keeps the field descriptions so they can be read back later in the request
        // cycle.
        varPlugin.getPageCache().put("allPoint",SerializationUtils.toJsonString(list));
        varPlugin.addF7Items(pageviewpanel, list, false,false);
        varPlugin.updateControlMetadata("viewpanel", pageviewpanel.createControl());
        StringBuilder sb = new StringBuilder();
        // Only keys accepted by checkControlKey are kept, joined by ';' with the trailing
        // separator removed, for example "a;b".
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if(varPlugin.checkControlKey(ap.getKey())){
                sb.append(ap.getKey()).append(";");
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        varPlugin.getPageCache().put("viewFields", sb.toString());
    }

    /**
     * 固定视角维保存(添加变量值)
     */
    public boolean fillBack2TemplateModelCheckViewPanelVar(Map<String,String>map,List<Map<String, String>> view,Set<String> visibleDims,BgFixTemplateDimSettingPlugin varPlugin){
        // A null map, or one without a number, is accepted without being added to view or
        // visibleDims.
        if (map != null) {
            if (map.get("number") != null) {
                String dimNumber = map.get("number");
                // A field counts as empty when its cache entry is missing or holds an empty list.
                // A tip is then shown and false stops the save.
                if(varPlugin.getPageCache().get(map.get("sign"))==null || ((List<Map<String,String>>)(SerializationUtils.fromJsonString(varPlugin.getPageCache().get(map.get("sign")), List.class))).size()==0 ){
                    varPlugin.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员。","BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin"));
                    return false;
                }
                view.add(map);
                visibleDims.add(dimNumber);
            }
        }
        return true;
    }


    /**
     * 固定视角维保存(替换变量值)
     * @param entry
     */
    public boolean fillBack2TemplateModelPutViewPanelVar(Map<String,String> entry,BgFixTemplateDimSettingPlugin varPlugin){
        IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
        // seq must be numeric text, since Integer.valueOf throws on null or non-digits.
        dimensionEntry.setDimension(new DefaultDimension(IDUtils.toLong(entry.get("id") + ""), entry.get("name"), entry.get("number"), Integer.valueOf(entry.get("seq"))));
        if(varPlugin.getPageCache().get(entry.get("sign"))==null || ((List<Map<String,String>>)(SerializationUtils.fromJsonString(varPlugin.getPageCache().get(entry.get("sign")), List.class))).size()==0 ){
            varPlugin.getView().showErrorNotification(ResManager.loadKDString("请选择隐藏维成员。","BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin"));
            return false;
        }
        List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(varPlugin.getPageCache().get(entry.get("sign")), List.class);
        // setMember is called once for each cached element. The cached maps need a numeric
        // "scope".
        membColl.forEach(m -> dimensionEntry.setMember(new DefaultDimMember(IDUtils.toLong(m.get("id") + ""), m.get("name"), m.get("number"),Integer.parseInt(m.get("scope")))));
        varPlugin.getTemplateModel().addViewpointmembentry(dimensionEntry);
        // A view id cached under sign + "viewId" is recorded against the dimension number only
        // when present.
        String viewId = varPlugin.getPageCache().get(entry.get("sign")+"viewId");
        if(viewId!=null)
            varPlugin.templateModel.getDimemsionViews().put(entry.get("number"),IDUtils.toLong(viewId));
        return true;
    }

    public void openSingleViewpointF7(Long modelid,String dimKey,Set<Long> oldValues, BgFixTemplateDimSettingPlugin varPlugin,CloseCallBack closeCallBack,Long viewId){
        // Returns without opening anything if the model id, plugin or callback is null.
        if (modelid == null || varPlugin == null || closeCallBack == null) {
            return;
        }
        Long businessModelId = varPlugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
        //数据准备
        MemberF7Parameter f7Param;
        f7Param = NewF7Utils.singleF7(modelid,NewF7Utils.getDimension(modelid,dimKey));
        f7Param.setShowVariable(true);
        f7Param.setHideDecompose(false);
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        // For the Account dimension the root cannot be chosen and the dataset comes from the
        // template.
        if ("Account".equals(dimKey)) {
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(varPlugin.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        }
        // Permission checks are off. The current ids are preselected, and full data comes back as
        // a DynamicObjectCollection.
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        f7Param.setViewId(viewId);
        f7Param.setEnableView(true);
        NewF7Utils.openF7(varPlugin.getView(), f7Param, closeCallBack);
    }

    public boolean getViewpointClosedCallBack(String actionId, ClosedCallBackEvent closedCallBackEvent, BgFixTemplateDimSettingPlugin varPlugin,IDataModel dm) {
        // Each early false leaves the event to other handlers: when the "isNeedVar" check fails,
        // when the action is not a viewpoint field key ending in "s", or when the result is not a
        // selected-row collection.
        if(!TemplateVarCommonUtil.checkIsVar("isNeedVar",""))
            return false;

        if(!actionId.endsWith("s"))
            return false;

       if(!(closedCallBackEvent.getReturnData() instanceof  ListSelectedRowCollection))
           return false;

        ListSelectedRowCollection row = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if(row!=null){
            List<Map<String,String>> list =new ArrayList<Map<String,String>>(row.size());
            Map<String,String> map = new HashMap<>(16);
            // Expects at least one selected row, and keeps only the first. scope is fixed at "10"
            // and pid copies id.
            map.put("id",row.get(0).getPrimaryKeyValue().toString());
            map.put("scope","10");
            map.put("number",row.get(0).getNumber());
            map.put("name",row.get(0).getName());
            map.put("pid",map.get("id"));
            list.add(map);
            // The cached list goes under the same key as the field, where both
            // fillBack2TemplateModel methods read it.
            dm.setValue(actionId,map.get("name"));
            varPlugin.getPageCache().put(actionId,SerializationUtils.toJsonString(list));
        }
        return true;
    }


}
