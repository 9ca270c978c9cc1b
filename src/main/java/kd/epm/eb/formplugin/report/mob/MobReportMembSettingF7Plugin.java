/*
 * Builds a dialog with one text field per dimension listed in the "listDimInfos" custom parameter,
 * lets the user pick one member per dimension through a member F7, and hands all picks back to the
 * parent view. The dimension fields are added in three places that must agree on the "ebf7_" key:
 * control metadata in loadCustomControlMetas, a non-persisted property in getEntityType, and
 * runtime controls in beforeBindData, while onGetControl turns each such key into a clickable
 * TextEdit. createNewData prefills names from each dimension's "selectNumber". A click opens the
 * F7; closedCallBack shows the chosen name and stores the member as JSON in the page cache, which
 * btn_ok returns to the parent.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class MobReportMembSettingF7Plugin extends AbstractFormPlugin {
    private static final String MAINCONTENTPANEL = "maincontentpanel";
    private static final String DIMPANEL = "dimpanel";
    /**
     * Page cache key whose value is a JSON map from dimension number to the picked member's info
     * map; btn_ok returns this string unchanged.
     */
    private static final String CACHED_MEMBER_SELECTED = "CACHED_MEMBER_SELECTED";
    /**
     * Prefix that marks dimension fields; isF7Key, the click handling and the close callback all
     * recognise dimension controls only by this prefix.
     */
    private static final String F7_PREFIX = "ebf7_";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter, so the dimension list can be read here before
        // getView() is usable for it.
        FormShowParameter formShowParameter = (FormShowParameter)e.getSource();
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos(formShowParameter));
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", MAINCONTENTPANEL);
        // Only the panel's items are placed under the existing main content panel id, so the
        // fields land directly in that panel rather than in a nested dimpanel.
        mapHead.put("items", dimPanel.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    private FlexPanelAp createDimPanel(List<Map<String, String>> dimInfos) {
        FlexPanelAp flexPanleAp = new FlexPanelAp();
        flexPanleAp.setKey(DIMPANEL);
        if(dimInfos!=null){
            for(Map<String,String> dimInfo : dimInfos){
                // For example, a dimension numbered "Entity" gets key "ebf7_entity"; getEntityType
                // and getF7KeyMap build the same key, so the three must stay in step. An entry
                // without a "number" makes toLowerCase throw NullPointerException.
                String fieldKey = F7_PREFIX + dimInfo.get("number").toLowerCase();
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(fieldKey);
                fieldAp.setKey(fieldKey);
                fieldAp.setName(new LocaleString(dimInfo.get("name")));
                fieldAp.setBackColor("#FFFFFF");
                // Update events are fired so value changes on the field reach the server.
                fieldAp.setFireUpdEvt(true);
                TextField field = new TextField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setEditStyle(1);
                fieldAp.setField((Field) field);
                flexPanleAp.getItems().add(fieldAp);
            }
        }
        return flexPanleAp;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            // The original type is cloned so the added properties go onto a copy; the copy is then
            // handed back as the new entity type.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()), new Object[0]);
        }
        for(Map<String,String> dimInfo : getListDimInfos()){
            TextProp textProp1 = new TextProp();
            textProp1.setName(F7_PREFIX + dimInfo.get("number").toLowerCase());
            textProp1.setDisplayName(new LocaleString(dimInfo.get("name")));
            // The properties only hold display text in the model and are not stored in the
            // database.
            textProp1.setDbIgnore(true);
            textProp1.setAlias("");
            newMainType.registerSimpleProperty(textProp1);
        }
        e.setNewEntityType(newMainType);
    }

    @Override
    public void createNewData(BizDataEventArgs e){
        super.createNewData(e);
        f7KeyMap = getF7KeyMap();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if(f7KeyMap!=null){
            DynamicObject dataEntity = new DynamicObject( getModel().getDataEntityType());
            for (Map.Entry<String, String> entry : f7KeyMap.entrySet()) {
                // Only the reverse entries of f7KeyMap (keys like "ebf7_entity-3:2") pass this
                // test; the forward entries are keyed by the bare dimension number.
                if(isF7Key(entry.getKey())){
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    List<Map<String, String>> listDimInfos = getListDimInfos(formShowParameter);
                    // With a selection at row 3, column 2, "ebf7_entity-3:2" splits into two
                    // parts. With no spread selection the key ends in "-" and Java's split drops
                    // the trailing empty part, giving one part, so nothing is prefilled.
                    String[] split = entry.getKey().split("-");
                    if(split.length==2){
                        for(Map<String,String> listDimInfo : listDimInfos){
                            if(entry.getValue().equals(listDimInfo.get("number"))){
                                String selectNumber = listDimInfo.get("selectNumber");
                                if(StringUtils.isNotEmpty(selectNumber)){
                                    /**
                                     * 变量维度
                                     */
                                    if(selectNumber.startsWith("@")){
                                        QFilter qFilter = new QFilter("model", "=",getModelId());
                                        qFilter.and("dimension", "=",IDUtils.toLong(listDimInfo.get("id")));
                                        qFilter.and("number", "=",selectNumber);
                                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "name", new QFilter[]{qFilter});
                                        if(dynamicObject!=null){
                                            dataEntity.set(split[0],dynamicObject.getString("name"));
                                            e.setDataEntity(dataEntity);
                                        }
                                    }else{
                                        // Otherwise the member is resolved in any view of the
                                        // business model; an unknown number sets the field to
                                        // null.
                                        Member number = orCreate.getMemberByAnyView(getBusModelId(), listDimInfo.get("number"), selectNumber);
                                        dataEntity.set(split[0],number==null?null:number.getName());
                                        e.setDataEntity(dataEntity);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cached after the first successful read; while the parent has no cached selector, each call
     * looks again.
     */
    private SpreadSelector spreadSelector = null;
    public SpreadSelector getSpreadSelector() {
        if(spreadSelector==null){
            // The spread selection lives in the parent view's page cache, so this form must be
            // opened from a view that sets it.
            String serial = getView().getParentView().getPageCache().get("spread_selector_cache_key");
            if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(serial)){
                spreadSelector = (SpreadSelector)ObjectSerialUtil.deSerializedBytes(serial);
            }
        }
        return spreadSelector;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runtime counterpart of loadCustomControlMetas: the same fields are built again and
        // appended to the live main content panel.
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos());
        Container myFldPanel= (Container) getView().getControl(MAINCONTENTPANEL);
        myFldPanel.getItems().addAll((((Container) dimPanel.buildRuntimeControl()).getItems()));
        // Indexing the new items lets getView().getControl find the dynamic keys.
        getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void onGetControl(OnGetControlArgs e){
        String ctrlKey = e.getKey();
        // Dynamic fields have no control class in the form metadata, so a TextEdit is created here
        // and this plugin registered as its click listener; that is how field clicks reach
        // click().
        if(isF7Key(ctrlKey)){
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is registered here; dimension fields get their listener in
        // onGetControl.
        this.addClickListeners(new String[]{"btn_ok"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if("btn_ok".equals(key)){
            // Returns the JSON string of all picks, or null if nothing was picked.
            getView().returnDataToParent(getPageCache().get(CACHED_MEMBER_SELECTED));
            getView().close();
        }else if(isF7Key(key)){
            // The click key plus the current cell index gives the reverse entry, e.g.
            // "ebf7_entity-3:2" resolves to "Entity".
            String keyWithIndex = key+"-"+getIndex();
            String dimNumber = getF7KeyMap().get(keyWithIndex);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            MemberF7Parameter f7Param= NewF7Utils.singleF7(getModelId(),NewF7Utils.getDimension(getModelId(),dimNumber) );
            Map<String, String> dimInfo = getDimInfo(dimNumber);
            Map<String, Long> viewIds = getViewIds();
            // A dimension missing from the "viewIds" parameter gets a null view.
            Long viewId = viewIds == null ? null : viewIds.get(dimNumber);
            List<String> varSelect = new ArrayList<String>(16);
            if(dimInfo!=null&&dimInfo.get("members")!=null){
                // "members" is a JSON map from member number to an integer range code; each number
                // found in the view becomes a member id mapped to its code, and numbers starting
                // with "@" are collected as variables.
                Map<String,String> rangeMembers =
                        (Map) SerializationUtils.fromJsonString(dimInfo.get("members"), Map.class);
                Map<Long,Integer> selectRange=new HashMap<Long,Integer>(16);
                rangeMembers.forEach((k,v)->{
                    Member member = modelCacheHelper.getMember(dimNumber, viewId, k);
                    if(member!=null) selectRange.put(member.getId(),Integer.valueOf(v));
                    if(k.startsWith("@")){
                        varSelect.add(k);
                    }
                });
                f7Param.setSelectRange(selectRange);
            }
            // Variables are shown in the F7 only when the range listed some, and then only those
            // numbers.
            if(CollectionUtils.isNotEmpty(varSelect)){
                f7Param.setShowVariable(true);
                f7Param.addVarFilter(new QFilter("number","in",varSelect));
            }
            f7Param.setBusModelId(getBusModelId());
            // Only the "Account" dimension is given the dataset id.
            if("Account".equals(dimNumber)) {
                f7Param.setDatasetId(getDatasetId());
            }
            f7Param.setViewId(viewId);

            // Any member already picked for this dimension is preselected in the F7.
            Map<String, String> memberSelected = getCachedMemberSelected(dimNumber);
            if(memberSelected!=null) {
                f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(memberSelected.get("id"))));
            }
            f7Param.setReturnClassName(ListSelectedRow.class.getName());
            f7Param.setReturnAllData(true);
            // The field key is the callback action id, which is how closedCallBack knows which
            // field to fill.
            NewF7Utils.openF7(getView(),f7Param,new CloseCallBack(this,key));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only a row collection returned to a dimension field is handled; cancelling or other
        // callbacks fall through.
        if(isF7Key(actionId)&&closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection){
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if(rows!=null&&rows.size()>0){
                Map<String,String> memberInfo = new HashMap<String,String>(16);
                // Only the first selected row is used; string concatenation turns a missing map
                // value into the text "null".
                memberInfo.put("id",rows.get(0).getDataMap().get("memberid")+"");
                memberInfo.put("scope","10");
                memberInfo.put("number",rows.get(0).getDataMap().get("number")+"");
                memberInfo.put("name",rows.get(0).getDataMap().get("name")+"");
                memberInfo.put("pid",rows.get(0).getDataMap().get("pid")+"");
                getModel().setValue(actionId, memberInfo.get("name"));
                String key = actionId+"-"+getIndex();
                // The pick is cached under the dimension number found through the reverse key, so
                // a dimension's later pick replaces its earlier one.
                cacheMemberSelected(getF7KeyMap().get(key),memberInfo);
            }
        }
    }

    /**
     * 获取当前选中区域的标识
     * @return 区域坐标,格式：x:y
     */
    private String getIndex(){
        // Returns "" when no selector is cached, otherwise "startRow:startCol", e.g. "3:2".
        SpreadSelector spreadSelector = getSpreadSelector();
        String index = "";
        if(spreadSelector!=null){
            int startRow = spreadSelector.getStartRow();
            int startCol = spreadSelector.getStartCol();
            index = startRow+":"+startCol;
        }
        return index;
    }
    private Map<String,String> f7KeyMap = null;

    /**
     * number -> ebf7_number, ebf7_number-index -> number
     */
    public Map<String,String> getF7KeyMap(){
        // Built once and then reused, so the index embedded in its reverse keys is the one current
        // at build time. For "Entity" at 3:2 it holds "Entity" -> "ebf7_entity" and
        // "ebf7_entity-3:2" -> "Entity". It stays null, and is retried on each call, while no
        // dimension list is available.
        if(f7KeyMap==null){
            listDimInfos = getListDimInfos();
            if(listDimInfos!=null){
                f7KeyMap = new HashMap<String,String>(16);
                for(Map<String,String> dimInfo:listDimInfos){
                    f7KeyMap.put( dimInfo.get("number"),F7_PREFIX+dimInfo.get("number").toLowerCase());
                    f7KeyMap.put( F7_PREFIX+dimInfo.get("number").toLowerCase()+"-"+getIndex(),dimInfo.get("number"));
                }
            }
        }
        return f7KeyMap;
    }

    private void cacheMemberSelected(String dimNumber, Map<String,String> memNumber){
        // Read, modify and write back the whole JSON map, so picks for other dimensions are kept.
        String str = getPageCache().get(CACHED_MEMBER_SELECTED);
        Map<String,Map<String, String>> memberSelected = null;
        if(StringUtils.isNotEmpty(str)){
            memberSelected = (Map) SerializationUtils.fromJsonString(str, Map.class);
        }else{
            memberSelected = new HashMap<String,Map<String, String>>(16);
        }
        memberSelected.put(dimNumber, memNumber);
        getPageCache().put(CACHED_MEMBER_SELECTED,SerializationUtils.toJsonString(memberSelected));
    }
    /**
     * Parses the whole pick map from the page cache, or returns null when nothing has been cached
     * yet.
     */
    private Map<String,Map<String, String>> getCachedMemberSelected(){
        String str = getPageCache().get(CACHED_MEMBER_SELECTED);
        if(StringUtils.isNotEmpty(str)){
            return (Map) SerializationUtils.fromJsonString(str, Map.class);
        }
        return null;
    }

    /**
     * Returns null when nothing is cached or this dimension has no pick yet.
     */
    private Map<String, String> getCachedMemberSelected(String dimNumber){
        Map<String,Map<String, String>>  members = getCachedMemberSelected();
        if(members!=null){
            return members.get(dimNumber);
        }
        return null;
    }

    private List<Map<String, String>> listDimInfos = null;

    private IModelCacheHelper modelCacheHelper;

    public List<Map<String, String>> getListDimInfos() {
        return getListDimInfos(getView().getFormShowParameter());
    }
    public List<Map<String, String>> getListDimInfos(FormShowParameter formShowParameter) {
        // The parsed list is kept in the field after the first successful parse, so later calls
        // ignore the parameter; a missing or empty parameter leaves it null.
        if(listDimInfos == null&&formShowParameter!=null){
            String listDimInfosStr = (String)formShowParameter.getCustomParam("listDimInfos");
            if(StringUtils.isNotEmpty(listDimInfosStr)){
                listDimInfos = (List) SerializationUtils.fromJsonString(listDimInfosStr, List.class);
            }
        }
        return listDimInfos;
    }
    /**
     * Returns the first entry whose "number" equals dimNumber, or null for a null number or no
     * match.
     */
    private Map<String, String> getDimInfo(String dimNumber) {
        if(dimNumber!=null){
            listDimInfos = getListDimInfos();
            if(listDimInfos!=null){
                for(Map<String, String> dimInfo:listDimInfos){
                    if(dimInfo!=null&&dimNumber.equals(dimInfo.get("number")))
                        return dimInfo;
                }
            }
        }
        return null;
    }


    private boolean isF7Key(String key){
        // A null key is treated as not a dimension field.
        return key!=null&&key.startsWith(F7_PREFIX);
    }
    public IModelCacheHelper getModelCacheHelper() {
        // The helper is created once per plugin instance for the model given in the show
        // parameter.
        if(modelCacheHelper!=null) return modelCacheHelper;
        modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }

    @Override
    public Long getModelId(){
        // Model id passed by the opener as "KEY_MODEL_ID"; the F7 parameters, variable lookup and
        // member cache all use it.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    private Long getBusModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID"));
    }
    private Long getDatasetId(){
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("DATASETID"));
    }

    private Map<String, Long> getViewIds() {
        // Unchecked cast of the opener's "viewIds" parameter, a map from dimension number to view
        // id; a missing parameter returns null, which click() allows for.
        return (Map<String, Long>)getView().getFormShowParameter().getCustomParam("viewIds");
    }

}
