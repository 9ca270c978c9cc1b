/*
 * Holds helper routines that BgTemplatePartitionSettingPlugin calls to handle viewpoint (hidden)
 * dimensions in template partition settings, where members may be variables. initDataViewpintVar
 * stores each chosen member in the page cache and the model under a key built as member model plus
 * sequence plus "s". loadViewPointEntryVar builds the hidden-dimension panel whose "sign" values
 * use that same key. openSingleViewpointF7 opens the member picker for one dimension. The fillBack
 * methods read those cache entries back, check them, and write members and dimension views into
 * the plugin's template model. Because the cache is shared, the init and panel-loading steps must
 * run before the fill-back checks.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BgTemplatePartitionSettingVarPlugin implements ClickListener {
    
    /**
     * No state is kept here, so a new instance on each call behaves the same as a shared one.
     */
    public static BgTemplatePartitionSettingVarPlugin getInstance(){
        return new BgTemplatePartitionSettingVarPlugin();
    }
    
    private BgTemplatePartitionSettingVarPlugin(){}
    

    /**
     * 初始化数据视角过滤区域和取值新增变量
     */
    public void initDataViewpintVar(Map<String, Map<String, String>> varNumberNameMap, BgTemplatePartitionSettingPlugin plugin, IDataModel dm, Set<String> dimNumbers){
        // Only viewpoint entries whose dimension is in dimNumbers are handled; if the template has
        // no viewpoint entries, nothing is written.
        if (plugin.templateModel.getViewpointmembentry().size() > 0) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(plugin.getModelId());
            Long datasetId = plugin.templateModel.getTemplateBaseInfo().getDatasetID();
            // Maps dimension number to view id for the template's dataset; getUserDefinedIdField
            // uses it to look up members by view.
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
            int size = plugin.templateModel.getViewpointmembentry().size();
            for (int i = 0; i < size; i++) {
                String dimNumber = plugin.templateModel.getViewpointmembentry().get(i).getDimension().getNumber();
                if (dimNumbers.contains(dimNumber)){
                    IDimensionMember members = plugin.templateModel.getViewpointmembentry().get(i).getMember();
                    List<Map<String, String>> list = new ArrayList<>(16);
                    Map<String, String> map = new HashMap<>(8);
                    // String.valueOf turns a missing name into the text "null", which
                    // getUserDefinedIdField then treats as absent.
                    String id = String.valueOf(members.getId());
                    String number = String.valueOf(members.getNumber());
                    String name = String.valueOf(members.getName());
                    map.put("scope", String.valueOf(members.getScope()));
                    map.put("number", number);
                    // The id and name may be swapped for their variable form through
                    // varNumberNameMap; the number is always stored as given.
                    map.put("id", TemplateVarUtil.getVarNameID(false, dimNumber, number, id, varNumberNameMap));
                    name = TemplateVarUtil.getVarNameID(true, dimNumber, number, name, varNumberNameMap);
                    // If no name has been found by this point, the member name is looked up in the
                    // model cache.
                    name = getUserDefinedIdField(modelCacheHelper, dimNumber, name, number, dimViewMap);
                    map.put("name", name);
                    list.add(map);
                    // The key is the dimension's member tree model plus its sequence plus "s". For
                    // example, member model M with sequence 3 gives "M3s", the same value
                    // loadViewPointEntryVar stores as "sign".
                    String entity = SysDimensionEnum.getMemberTreemodelByNumber(plugin.templateModel.getViewpointmembentry().get(i).getDimension().getNumber());
                    IDimension iDimension = plugin.getDimByNumber(dimNumber);
                    if (iDimension != null) {
                        String seq = iDimension.getDSeq() + "";
                        entity += seq;
                        // The model field shows the resolved name, and the cache stores a JSON
                        // list with one member map that the fill-back methods read. Neither is
                        // written when the plugin has no dimension for this number.
                        dm.setValue(entity + "s", map.get("name"));
                        plugin.getPageCache().put(entity + "s", SerializationUtils.toJsonString(list));
                    }
                }
            }
        }
    }
    
    private static String getUserDefinedIdField(IModelCacheHelper modelCacheHelper, String dimNumber, String name, String number, Map<String, Long> dimViewMap) {
        // Runs only for a null name or the literal text "null", and returns null when no member is
        // found.
        if (name == null || name.equalsIgnoreCase("null")) {
            String userDefined = null;
            // 获取自定义维度枚举
            if (BgDimensionServiceHelper
                    .hasUserDefinedDimension(modelCacheHelper.getDimension(dimNumber))) {
                // Members are matched by number, ignoring case, across all members; if several
                // match, the last one's name wins because the loop does not stop.
                List<Member> userDefins = modelCacheHelper.getDimension(dimNumber).getAllMembers();
                Iterator<Member> iterator = userDefins.iterator();
                while (iterator.hasNext()){
                    Member userDefin = iterator.next();
                    if (number.equalsIgnoreCase(userDefin.getNumber())) {
                        userDefined = userDefin.getName();
                    }
                }
            } else {
                // Other dimensions are looked up through the dataset's view for that dimension.
                Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), number);
                if (member != null) {
                    userDefined = member.getName();
                }
            }
            return userDefined;
        }
        return name;
    }

    /**
     * 取值新增变量
     */
    public void loadViewPointEntryVar(ITemplateModel template, BgTemplatePartitionSettingPlugin plugin, Set<String> dimNumbers){
        /*-隐藏维成员区域-*/
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        // The panel is built with the fixed key "hidedimpanel", which updateControlMetadata uses
        // to swap it into the form.
        pageviewpanel.setKey("hidedimpanel");
        List<Map<String, String>> list = new ArrayList<>();
        if (template.getViewpointmembentry().size() > 0) {
            int size = template.getViewpointmembentry().size();
            for (int i = 0; i < size; i++) {
                IViewPointDimensionEntry pe = template.getViewpointmembentry().get(i);
                if (dimNumbers.contains(pe.getDimension().getNumber())){
                    IDimension dimension = plugin.getDimByNumber(pe.getDimension().getNumber());
                    if (dimension != null) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", dimension.getId() + "");
                        map.put("name", dimension.getName());
                        map.put("entity", dimension.getMemberModel());
                        map.put("number", dimension.getNumber());
                        String seq = dimension.getDSeq() + "";
                        map.put("seq", seq);
                        // sign is the page-cache key where the selected member list for this
                        // dimension is stored, for example M3s for member model M and sequence 3.
                        map.put("sign", dimension.getMemberModel() + seq + "s");
                        map.put("panel", "panel1");
                        map.put("type", "Dimension");
                        list.add(map);
                    }
                }
            }
        }
        // allPoint keeps the full list of hidden-dimension descriptors for later steps.
        plugin.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));
        plugin.addF7Items(pageviewpanel, list, false, false);
        // Controls must be added to the panel before the metadata update, or the form gets an
        // empty panel.
        plugin.updateControlMetadata("hidedimpanel", pageviewpanel.createControl());

        // Collects the keys of the panel's controls that the plugin accepts, joined with ";" and
        // without a trailing separator; no controls gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : pageviewpanel.getItems()) {
            if (plugin.checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        plugin.getPageCache().put("hidedimFields", sb.toString());
    }

    /**
     * Supplies a draggable, droppable text field bound to the given model and view for the
     * requested control key, with the plugin as its click handler.
     */
    public void getControlViewpointVar(OnGetControlArgs e, Long modelID, BgTemplatePartitionSettingPlugin plugin, IDataModel dm) {
        String ctrlKey = e.getKey();
        TextEdit edit = new TextEdit();
        edit.setKey(ctrlKey);
        edit.setModel(dm);
        edit.setView(plugin.getView());
        edit.setDraggable(true);
        edit.setDroppable(true);
        edit.addClickListener(plugin);
        e.setControl(edit);
        // The model id is cached as a string under KEY_MODEL_ID, so later requests can read it
        // from the page cache.
        plugin.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));

    }

    public void openSingleViewpointF7(Long modelid, String dimKey, Set<Long> oldValues, BgTemplatePartitionSettingPlugin plugin,
                                      CloseCallBack closeCallBack, Long viewId) {
        // Returns without opening anything when the model id, plugin or callback is missing, or
        // when the dimension lacks an id, number, name or member model.
        if (IDUtils.isNull(modelid) || plugin == null || closeCallBack == null) {
            return;
        }
        Long businessModelId = plugin.getTemplateModel().getTemplateBaseInfo().getBizModel();
        DynamicObject dimension = NewF7Utils.getDimension(modelid, dimKey);
        if (dimension == null
                || IDUtils.isNull(dimension.getLong("id"))
                || StringUtils.isEmpty(dimension.getString("number"))
                || StringUtils.isEmpty(dimension.getString("name"))
                || StringUtils.isEmpty(dimension.getString("membermodel"))) {
            return;
        }

        // The picker is single-select, shows variables and returns ListSelectedRow data.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid, dimension);
        f7Param.setShowVariable(true);
        if (IDUtils.isNotNull(businessModelId)) {
            f7Param.setBusModelId(businessModelId);
        }
        // For Account, the root cannot be selected and choices are limited to the template's
        // dataset.
        if ("Account".equals(dimKey)) {
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(plugin.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        }
        // Permission checks are off, the current values are preselected, the tree is not cut, and
        // view switching is on.
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(ListSelectedRow.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.setEnableView(true);
        // A view is preset only when a view id is given; otherwise the picker opens without one.
        if (IDUtils.isNotNull(viewId)) {
            f7Param.setViewId(viewId);
        }
        NewF7Utils.openF7(plugin.getView(), f7Param, closeCallBack);
    }

    public boolean fillBack2TemplateModelCheckViewPanelVar(Map<String, String> map, List<Map<String, String>> view, 
                                                        Set<String> visibleDims, BgTemplatePartitionSettingPlugin plugin){
        // A map with no dimension number is skipped and counts as a pass, so nothing is added for
        // it.
        if (map == null || map.get("number") == null) {
            return true;
        }
        String dimNumber = map.get("number");
        // An empty or incomplete member selection stops the fill-back with a tip, and the caller
        // gets false.
        if (hasNullDim(map, plugin)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员。", "BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        view.add(map);
        visibleDims.add(dimNumber);
        // The first cached member's id is copied into the map as viewmemb_Id.
        List<Map<String, String>> signCache = (List) SerializationUtils.fromJsonString(plugin.getPageCache().get(map.get("sign")), List.class);
        if (signCache != null && signCache.size() > 0) {
            map.put("viewmemb_Id", signCache.get(0).get("id"));
        }
        // The dimension view is read from the key dimension number plus "viewId" and written to
        // the template's dimension views.
        if (plugin.getPageCache().get(dimNumber + "viewId") != null) {
            plugin.templateModel.getDimemsionViews().put(dimNumber, IDUtils.toLong(plugin.getPageCache().get(dimNumber + "viewId")));
        }
        return true;
    }

    /**
     * Reports a gap when nothing is cached under the sign, when the list is empty, or when any
     * member field has an empty or literal "null" key or value; for example, a member map with
     * name "null" counts as missing.
     */
    private boolean hasNullDim(Map<String, String> entry, BgTemplatePartitionSettingPlugin plugin) {
        if (plugin.getPageCache().get(entry.get("sign")) == null) {
            return true;
        }
        List<Map<String, String>> membColl = (List) SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class);
        if (CollectionUtils.isEmpty(membColl)) {
            return true;
        }
        for (Map<String, String> memb : membColl) {
            for (Map.Entry<String, String> entrysub : memb.entrySet()) {
                // The pid field is ignored, so an empty parent id does not fail the check.
                if ("pid".equalsIgnoreCase(entrysub.getKey())) {
                    continue;
                }
                if (entrysub == null
                        || StringUtils.isEmpty(entrysub.getKey())
                        || StringUtils.isEmpty(entrysub.getValue())) {
                    return true;
                }
                if ("null".equalsIgnoreCase(entrysub.getKey()) || "null".equalsIgnoreCase(entrysub.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a viewpoint entry from the descriptor and adds it to the template. It returns false,
     * with an error, when the member selection is incomplete.
     */
    @SuppressWarnings("unchecked")
    public boolean fillBack2TemplateModelPutViewPanelVar(Map<String, String> entry, BgTemplatePartitionSettingPlugin plugin){
        IViewPointDimensionEntry dimensionEntry = new DefaultViewPointDimensionEntry();
        // The dimension is built before the check, but it is only added to the template after
        // hasNullDim passes.
        dimensionEntry.setDimension(new DefaultDimension(Long.valueOf(Long.parseLong(entry.get("id") + "")), entry.get("name"),
                entry.get("number"), Integer.valueOf(Integer.parseInt(entry.get("seq"))), entry.get("entity")));
        if (hasNullDim(entry, plugin)) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请选择隐藏维成员。", "BgTemplatePartitionSettingVarPlugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        List<Map<String, String>> membColl = (List) SerializationUtils.fromJsonString(plugin.getPageCache().get(entry.get("sign")), List.class);
        // setMember is called for each cached member, so with several entries only the last one is
        // kept.
        for (Map<String, String> m : membColl) {
            dimensionEntry.setMember(new DefaultDimMember(IDUtils.toLong(m.get("id") + ""), m.get("name"), m.get("number"), Integer.parseInt(m.get("scope"))));
        }
        plugin.templateModel.addViewpointmembentry(dimensionEntry);
        // Unlike the check method, this one reads the view id from the key sign plus "viewId", for
        // example M3sviewId.
        String viewId = plugin.getPageCache().get(entry.get("sign") + "viewId");
        if (viewId != null) {
            plugin.templateModel.getDimemsionViews().put(entry.get("number"), IDUtils.toLong(viewId));
        }
        return true;
    }

}
