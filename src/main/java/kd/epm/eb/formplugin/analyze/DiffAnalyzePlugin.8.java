package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.listener.ISpreadBaseSupport;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * 差异分析界面插件
 */
public class DiffAnalyzePlugin extends AbstractFormPlugin implements ISpreadBaseSupport, SpreadActionListener, ClickListener,
        BeforeF7SelectListener, AfterF7SelectListener, IDiffAnalyzePlugin, DiffAnalyzeMenuActions,
        DiffAnalyzePluginConstant, CellClickListener, RowClickEventListener{

    private IDiffAnalyzeSpreadManager spreadManager = null;

    private Map<String, String> dimNamesMap = null;
    private Map<String, String> dimCtrlKeyMap = null;
    private Map<String, Object> configMap = null;
    private DiffAnalyzeScheme scheme = null;

    private IModelCacheHelper modelCacheHelper = null;

    protected void refreshPageViewPanel(boolean userCache){
        List<Dimension> dimensionList = getAllDimension();
        List<String> pageDimNums = new LinkedList<>();

        scheme = getSchemeConfig();

        String dimNumber = null;
        String rowDimension = getCurrentRowDimension();
        String colDimension = getCurrentColDimension();
        for(Dimension dimension : dimensionList){
            dimNumber = dimension.getNumber();
            // Every dimension that is neither on rows nor on columns becomes a page dimension.
            if((rowDimension != null && rowDimension.equals(dimNumber)) || (colDimension != null && colDimension.equals(dimNumber))){
                continue;
            }
            pageDimNums.add(dimNumber);
        }
        // The F7 key map is rebuilt because the row and column dimensions may have changed since
        // it was last cached.
        clearF7KeyDimMapCache();
        Map<String, String> f7Map = getF7KeyDimMap();
        Map<String, String> dimNames = getDimNamesMap();
        Set<String> visibleKeys = new HashSet<>(pageDimNums.size());
        Set<String> disableKeys = new HashSet<>(pageDimNums.size());
        Set<String> hideDims = getHideDimensions();
        getView().setVisible(false, F7_KEYS_PAGE);
        getView().setVisible(false, MULTI_SELECT_KEYS);
        // Values are set inside beginInit/endInit so the page F7 fields are filled without firing
        // change events. Dimensions in the hidden set still get a value; they are only left out of
        // visibleKeys.
        getModel().beginInit();
        for(String dimNum : pageDimNums){
            String f7Key = f7Map.get(dimNum);
            if(!hideDims.contains(dimNum)){
                visibleKeys.add(f7Key);
            }

            getModel().setValue(f7Key, getF7Value(f7Key, dimNum, null, null));
            BasedataEdit basedataEdit = getView().getControl(f7Key);
            basedataEdit.setCaption(new LocaleString(dimNames.get(dimNum)));
        }

        refreshPageViewPanle2(scheme);
		
		  // 设置维度控件属性
        setEntryEntityItemProps();
		 
        if(null!=scheme) {
            for(DiffAnalyzeScheme.DiffAnalyzeColumn diffAnalyzeColumn :scheme.getAnalyzeColumns()){
                for(Map.Entry<String, String>entry:diffAnalyzeColumn.getDataRow().getMetas().entrySet()){
                    String f7Key = f7Map.get(entry.getKey());
                    if(f7Key!=null&& StringUtils.isNotEmpty(entry.getValue())){
                        disableKeys.add(f7Key);
                    }
                }
            }
        }
       
        getModel().endInit();
        if(colDimension != null){
            Map<String, String> configMap = new HashMap<>(8);;
            List<kd.epm.eb.common.model.Member> members = null;
            String value = (String)getCacheF7Select().get("lastselect_" + getF7KeyDimMapMul().get(colDimension));
            // Fall back to the scheme's saved configuration when the cache is not to be used, or
            // when the cached selection is missing or an empty JSON list ("[]"). The local
            // configMap then holds the scheme config, so the column view id below can come from
            // it. Otherwise configMap stays empty and the view id comes from the current dimension
            // views.
            if((!userCache || StringUtils.isEmpty(value) || "[]".equals(value))&& scheme != null && StringUtils.isNotEmpty(scheme.getConfigJson())){
                configMap = (Map<String, String>) SerializationUtils.fromJsonString(scheme.getConfigJson(), Map.class);
                value = configMap.get("ebf7_page_" + colDimension.toLowerCase(Locale.ROOT));
            }
            if(StringUtils.isNotEmpty(value)){
                members = new LinkedList<kd.epm.eb.common.model.Member>();
                Set<String> hasAddNumber = new HashSet<>(16);
                List<Map<String, String>> valueList = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
                Long viewId = IDUtils.toLong(configMap.get(colDimension + "viewId"));
                if(IDUtils.isNull(viewId)){
                    viewId = getDimensionViews().get(colDimension);
                }
                for(Map<String, String> memb : valueList){
                    List<Member> memberList = getModelCacheHelper().getMember(colDimension, viewId, memb.get("number"), 
                    		                                                 Integer.parseInt(memb.get("scope")));
                    if(CollectionUtils.isNotEmpty(memberList)){
                    	
                        for(Member member : memberList){
                        	
                            // Expanding several saved entries, such as a parent with its subtree
                            // plus one of its children, can yield the same member twice. Only the
                            // first occurrence of each number is kept. Each member is already
                            // expanded, so its range is forced to ONLY to stop it being expanded
                            // again.
                            if(hasAddNumber.add(member.getNumber())){
                            	
                                kd.epm.eb.common.model.Member modelMember = kd.epm.eb.common.model.Member.loadFormCache(member);
                                modelMember.setRange(RangeEnum.ONLY.getIndex());;
                                members.add(modelMember);
                            }
                        }
                    }
                }
            }else{
                Member rootMember = getModelCacheHelper().getRootMember(colDimension, getDimensionViews().get(colDimension));
                List<Member> cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), 
                		                                              colDimension, spreadManager.getDimemsionViews().get(colDimension), 
                                                                      rootMember.getNumber(), RangeEnum.DIRECTSUB_EXCLUDE.getIndex());
                // If the root has no direct children that the user may see, widen to all
                // descendants, so the column dimension is not left empty when members exist
                // further down.
                if(cacheMembers == null || cacheMembers.isEmpty()){
                    cacheMembers = DiffAnalyzeHelper.getMember(getDatasetId(), getModelCacheHelper(), getMemberPerm(), 
                            colDimension, spreadManager.getDimemsionViews().get(colDimension), 
                              rootMember.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
                }
                if(cacheMembers != null && !cacheMembers.isEmpty()){
                    members = new LinkedList<>();
                    for (Member m : cacheMembers){
                        members.add(kd.epm.eb.common.model.Member.loadFormCache(m));
                    }
                }
            }
            // members stays null when nothing is saved and no member is found under the root.
            setMultiSelectMembers(colDimension, members);
            // The column dimension is shown through its multi-select control instead of a page F7.
            visibleKeys.add("ebf7_" + colDimension.toLowerCase() + "_mul");
        }
        updateByWhichDimLabels();
        updateByWhichDimLabel(colDimension);

        // The default member display setting must be numeric text, or parseInt throws.
        cacheMemberDisplayType(Integer.parseInt(getDefMemberDisplay()));
        // A default empty-row setting of "2" hides empty rows; any other value shows them.
        cacheHideEmptyRows("2".equals(getDefEmptyrowDisplay()));
        cacheDataUnit(getDefUnitDisplay());

        getView().setVisible(true, visibleKeys.toArray(new String[]{}));
        getView().setEnable(true, visibleKeys.toArray(new String[]{}));
        // Dimensions fixed by the scheme's analysis columns are hidden and disabled after the
        // general show and enable step. This step must come second so that it overrides it.
        if(disableKeys.size()>0){
            getView().setVisible(false, disableKeys.toArray(new String[]{}));
            getView().setEnable(false, disableKeys.toArray(new String[]{}));
        }
        getView().updateView("dimspanel");

        // The visible F7 keys are cached as JSON so later requests can tell which page fields were
        // shown.
        setCache("VISIBLE_F7KEYS", SerializationUtils.toJsonString(visibleKeys));
    }

    /**
     * 按维度名称设置各维度控件的空值提示、拖拽和自定义维度标题
     */
    private void setEntryEntityItemProps() {
        dimNamesMap = getDimNamesMap();
        dimCtrlKeyMap = getDimCtrlKeyMap();
        if(dimNamesMap != null) {
            for(Map.Entry<String, String> entry : dimNamesMap.entrySet()) {
                String dimNumber = entry.getKey();
                String dimName = entry.getValue();
                String dimKey = dimCtrlKeyMap.get(dimNumber);
                Map<String, Object> prop = new HashMap<>(4);
                Map<String, Object> itemprop = new HashMap<>(1);
                itemprop.put("emptytip", new LocaleString(dimName));
                prop.put("item", itemprop);
                prop.put("draggable", true);
                // Only custom dimensions get their caption from the dimension name.
                if(dimKey.startsWith("customize")) {
                    prop.put("caption", new LocaleString(getDimNamesMap().get(dimNumber)));
                }
                // The same properties are applied to the page, multi-select, second-page and
                // column variants of each dimension's control.
                getView().updateControlMetadata("ebf7_" + dimKey + "_p", prop);
                getView().updateControlMetadata("ebf7_" + dimKey + "_mul", prop);
                getView().updateControlMetadata("ebf7_" + dimKey + "_p1", prop);
                getView().updateControlMetadata("col_" + dimKey, prop);
            }
        }
    }

    /**
     * 根据方案中数据列配置的维度成员，刷新第二页维度面板（entryentity1）
     */
    private void refreshPageViewPanle2(DiffAnalyzeScheme scheme) {
        //没有配置，隐藏面板
        if(scheme==null||scheme.getAnalyzeColumns()==null) {
            getView().setVisible(false, new String[] { "entryentity1panel" });
            return;
        }
        // Only DATA-type rows are shown on this panel. If none of them carries dimension metas,
        // the panel is hidden.
        List<DiffAnalyzeScheme.DiffAnalyzeColumn> dataCols = scheme.getAnalyzeColumns().stream().filter(c->c.getDataRow().getDataRowType().getIndex()==DataRowEnum.DATA.getIndex()).collect(Collectors.toList());
        boolean hasF7=dataCols.stream().anyMatch(d->d.getDataRow().getMetas().size()>0);
        if(!hasF7) {
            getView().setVisible(false, new String[] { "entryentity1panel" });
            return;
        }
        getView().setVisible(true, new String[] { "entryentity1panel" });
        //有配置，分组是数据列，维度成员取到配置
        modelCacheHelper = getModelCacheHelper();
        dimCtrlKeyMap = getDimCtrlKeyMap();
        Member member = null;
        Set<String> visibleKeys = new HashSet<>(16);
        Set<String> hideDims = getHideDimensions();
        Set<String> schemeDims=new HashSet<>(16);
        Set<String> allDimNumbers = getAllDimension().stream().map(e->e.getNumber()).collect(Collectors.toSet());
        int size = dataCols.size();
        IDataModel dataModel = getModel();
        // The entry is rebuilt with exactly one row per data column. Row i therefore matches
        // dataCols.get(i) for the whole loop and for the card entry visibility loop at the end.
        dataModel.deleteEntryData("entryentity1");
        dataModel.batchCreateNewEntryRow("entryentity1", size);
        dataModel.beginInit();
        boolean isNeedCacheScheme=false;
        for(int i=0;i<size;i++) {
            DiffAnalyzeScheme.DiffAnalyzeColumn col = dataCols.get(i);
            IDataRow dataRow = col.getDataRow();
            dataModel.setValue("col_name1", col.getDisplayName(), i);
            dataModel.setValue("col_index1", dataRow.getIndex(), i);
            Map<String, String> colConfigMap = dataRow.getMetas();
            for (Map.Entry<String, String> e : colConfigMap.entrySet()) {
                String metaKey = e.getKey();
                String metaValue = e.getValue();
                if(!allDimNumbers.contains(metaKey)) {
                    continue;
                }
                String ctrlKey = "ebf7_" + dimCtrlKeyMap.get(metaKey) + "_p1";
                // "_SECOND_PAGE" marks a dimension the user picks per column. Its value comes from
                // the user's F7 selection for this column index instead of from the scheme.
                if ("_SECOND_PAGE".equals(metaValue)) {
                    schemeDims.add(metaKey);
                    dataModel.setValue(ctrlKey, getF7Value(ctrlKey, metaKey, dataRow.getIndex(), i), i);
                } else if(metaValue!=null&&!metaKey.startsWith("_DIMVIEW_")) {
                    schemeDims.add(metaKey);
                    String viewId=null;
                    // A view id stored under "_DIMVIEW_<dim>" is used only if it parses to a
                    // non-null id and the view still exists. Otherwise the member is looked up
                    // without a view.
                    if((viewId=colConfigMap.get("_DIMVIEW_" + metaKey))!=null) {
                        if(IDUtils.isNotNull(IDUtils.toLong(viewId))) {
                            boolean exists = QueryServiceHelper.exists("eb_dimensionview", IDUtils.toLong(viewId));;
                            if(exists) {
                                member = modelCacheHelper.getMember(metaKey, IDUtils.toLong(viewId), metaValue);
                            }else {
                                member = modelCacheHelper.getMember(metaKey, null, metaValue);
                            }
                        }else {
                            member = modelCacheHelper.getMember(metaKey, null, metaValue);
                        }
                    }else {
                        member = modelCacheHelper.getMember(metaKey, null, metaValue);
                    }
                    // A configured member is fixed and its field locked only if it exists and the
                    // user has permission for it. Otherwise the user's own cached selection for
                    // this column is used instead.
                    if (null != member  && !getMemberPerm().isNoperm(metaKey, metaValue, IDUtils.toLong(viewId))){
                        dataModel.setValue(ctrlKey, member.getId(), i);
                        getView().setEnable(false, i,new String[] { ctrlKey });
                    } else {
                        Long memberId=getF7Value(ctrlKey, metaKey, dataRow.getIndex(), i);
                        //获取用户缓存的成员
                        if(IDUtils.isNotNull(memberId)) {
                            dataModel.setValue(ctrlKey, memberId, i);
                            Member member1 = null;
                            if(IDUtils.isNotNull(IDUtils.toLong(viewId))){
                                member1 = getModelCacheHelper().getMember(metaKey, IDUtils.toLong(viewId), memberId);
                            }else{
                                Dimension dimension = getModelCacheHelper().getDimension(metaKey);
                                member1 = dimension.getStructOfMember(memberId);
                            }
                            if(member1!=null) {
                                // The scheme's meta is overwritten with the member number actually
                                // used. The scheme is then re-cached in the page cache after the
                                // loop so later reads see the substituted member.
                                isNeedCacheScheme=true;
                                //替换
                                col.getDataRow().getMetas().put(metaKey, member1.getNumber());
                            }
                        }
                    }
                }
                if(!hideDims.contains(metaKey)) {
                    visibleKeys.add(ctrlKey);
                }
            }
        }
        dataModel.endInit();
        if(isNeedCacheScheme) {
            getPageCache().put("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
        }
        cacheSchemeDims(schemeDims);
        CardEntry cardEntry = getView().getControl("entryentity1");
        // Every second-page F7 in each row is hidden first, then only the controls collected for
        // configured, non-hidden dimensions are shown. The same set applies to all rows.
        for(int i=0;i<size;i++) {
            cardEntry.setChildVisible(false, i, F7_KEYS_PAGE1);
            cardEntry.setChildVisible(true, i, visibleKeys.toArray(new String[] {}));
        }
        getView().updateView("entryentity1");

    }

    /**
     * Returns null when the control is not an EntryGrid or the row index is beyond the entry's
     * size.
     */
    public String getSelectedEntryId(String entryentityKey,String field,int index) {
        Control control = (Control)this.getControl(entryentityKey);
        if (control instanceof EntryGrid) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(entryentityKey);
            if (entryentity != null && entryentity.size() > index) {
                return ((DynamicObject)entryentity.get(index)).getString(field);
            }
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Selection is cancelled outright when check() fails the form's preconditions.
        if(check()){
            e.setCancel(true);
            return;
        }
        int row=e.getRow();
    	String controlKey = e.getProperty().getName();

        String dimNumber = getCurrentDimNumber(controlKey);;
        // The sign is the control key plus the row's entry id. This keeps selections on different
        // rows of the scheme or second-page entries apart. Page F7s use the bare control key.
        String sign=controlKey;

        if(dimNumber != null && controlKey != null && (controlKey.startsWith("ebf7_") || controlKey.startsWith("col_"))){
            String entryId=null;
            if(isSchemeDimF7(controlKey)) {
                entryId=getSelectedEntryId("entryentity", "id", row);
            }else if(isSecondPageDimF7(controlKey)) {
                entryId=getSelectedEntryId("entryentity1", "col_index1", row);
            }
            if(entryId!=null) {
                sign=controlKey+entryId;
            }
            e.getFormShowParameter().getCustomParams().put("sign", sign);

            Long modelId = getModelId();
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBusModelId());
            if ("Account".equals(dimNumber)){
                Long datasetId = getDatasetId();
                f7Param.setDatasetId(datasetId);
            } else if ("AuditTrail".equals(dimNumber)) {
                f7Param.setShowNotEnable(true);
                f7Param.setHideDecompose(false);
            } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)){
                f7Param.addCustomFilter(new QFilter("datatype", "in", new String[]{"1", "2"}));
            }else if(DimensionViewServiceHelper.hasView(dimNumber)){
                String viewIdKey=dimNumber + "viewId";
                String viewIdValue=null;
                Long viewId=0L;;
                // View resolution order: first the view stored for this entry row (entry F7s) or
                // in the page cache (page F7s). Next, the template config, then the dimension
                // default. If that view no longer exists, use the dataset's view for the
                // dimension.
                if(isSchemeDimF7(controlKey)||isSecondPageDimF7(controlKey)) {
                    viewId=this.getEntryDimensionViews().get(dimNumber+"_"+entryId);
                }else if((viewIdValue=this.getPageCache().get(viewIdKey))!=null) {
                    viewId=IDUtils.toLong(viewIdValue);
                }

                // IDUtils.isNull treats the 0L default as unset as well, so the fallback chain
                // runs when nothing is found.
                if(IDUtils.isNull(viewId)) {
                    viewId = IDUtils.toLong(getConfigMap().get(viewIdKey));//如果模板上有存，优先取
                    if(IDUtils.isNull(viewId)) {
                        viewId=getViewId(dimNumber);
                    }
                    // 查询视图id是否有效
                    boolean exists = QueryServiceHelper.exists("eb_dimensionview", viewId);
                    // 如果不存在，则按数据集取视图
                    if(!exists){
                        viewId=getModelCacheHelper().getViewByDataSetAndDimNumber(getDatasetId(), dimNumber);
                    }
                }

                f7Param.setViewId(viewId);
            }

            //非方案编辑模式且非第二页控件时，按方案过滤
            if(!isEditSchemeMode() && !controlKey.endsWith("_p1")){
                addFilterByScheme(dimNumber, f7Param);
            }
            f7Param.setEnableView(true);
            NewF7Utils.openF7(e, f7Param);

        }else if("model".equals(controlKey)){
            ListShowParameter showP = (ListShowParameter)e.getFormShowParameter();
            String entityId = getCheckPermEntityId();
            ApplicationTypeEnum application = null;
            // With the special parameter present, the application is resolved from the permission
            // view. Otherwise the current business app index is passed on and used.
            if (existSpecialParam()){
                application = ModelUtil.queryApp(getCheckPermView());
            }else{
                String curBizAppIndex = ExecuteAnalyseUtil.getInstance().getCurBizAppIndex(getView());
                showP.setCustomParam("special_appId", curBizAppIndex);
                application = ApplicationTypeEnum.getEnumByIndex(curBizAppIndex);
            }

            Set<Long> ids = ModelUtil.getModelIdsWithPerm(entityId, application);
            // A lookup builds its filter from the control's own filters, creating a list when
            // there are none. A list popup instead adds to the show parameter's existing filters.
            // Either way only models the user has permission on are listed.
            if ("getLookUpList" .equals(e.getSourceMethod())){
                List<QFilter> qFilterList = ((BasedataEdit) getControl(controlKey)).getQFilters();
                if (qFilterList == null){
                    qFilterList = new ArrayList<>(16);
                }
                qFilterList.add(new QFilter("id", "in",ids));
                showP.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }else{
                List<QFilter> qs = showP.getListFilterParameter().getQFilters();
                addSpecialParam(showP);
                qs.add(new QFilter("id", "in",ids));
                e.setFormShowParameter(showP);
            }
        }else if("analyzescheme".equals(controlKey)){
            Long modelId = getModelId();
            e.getCustomQFilters().add(ExecuteAnalyseUtil.getInstance().getQFilter(null, "dataset",
                    "creator", modelId, true, true));
            // The scheme list form is opened here only on click. It passes the current scheme so
            // the list can mark it. New EB models use the tree list F7.
            if("click".equals(e.getSourceMethod())){
                DynamicObject  dynamicObject = (DynamicObject)getModel().getValue("analyzescheme");
                ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
                if(dynamicObject!=null) {
                    listShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                    listShowParameter.setCustomParam("currentAnalyzeScheme",dynamicObject.getPkValue());
                }
                if(NewEbAppUtil.isNewEbModel(modelId)){
                    listShowParameter.setFormId("bos_listf7");
                    listShowParameter.addCustPlugin("kd.epm.eb.formplugin.analyze.DiffAnalyzeSchemeTreeListF7");
                }
                getView().showForm(listShowParameter);
            }
        }else {
            //按模型过滤
            e.getCustomQFilters().add(new QFilter("model","=",getModelId()));
        }
    }
}
