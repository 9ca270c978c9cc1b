/*
 * Edits a decomposition scheme made of ordered steps, each shown as a page of the tabap tab, while
 * one entry grid shows only the rows of the selected step. All step data lives in a
 * DecpStepManager held in a field and mirrored into the page cache as a Base64-serialized object,
 * so code reads it through getOrCacheDecpStepData(null) and writes changes back by passing the
 * manager in. Switching tabs copies the grid rows into the step being left and refills the grid
 * from the step being entered. Rows flagged with a next step supply the order organizations of the
 * following step, and unflagging or deleting them removes the rows they fed. On save the visible
 * grid is copied back, every step is validated, and the whole manager is stored as JSON in the
 * rowsdata field, which loading and copying parse again to rebuild the tabs.
 */
package kd.epm.eb.formplugin.decomposescheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * Handles toolbar clicks on decptools, F7 lookups and tab selection; the tab listener is added in
 * initialize, the other two in registerListener.
 */
public class DecomposeSchemeEditPlugin extends AbstractBasePlugin implements ClickListener, BeforeF7SelectListener, TabSelectListener {
    /**
     * Used both as the name of the custom form parameter read in afterCreateNewData and as the
     * page cache key under which the chosen model id is stored.
     */
    private static final String KEY_MODEL_ID="KEY_MODEL_ID";
    /**
     * Page cache key holding the row index whose decomposition organization lookup is open, read
     * back by decomposeorgCloseBack when that lookup closes.
     */
    private static final String CACHE_DECOMPOSEORG_INDEX="Cache_Decomposeorg_Index";
    private static final String ENTRY_ENTITY="entryentity";
    private static final String ORDER_ORG ="orderorg";
    private static final String DECOMPOSE_ORG="decomposeorg";
    private static final String DECOMPOSE_PERSONS="decomposepersons";
    private static final String HASNEXTSTEP="hasnextstep";
    private static final String STEP="step";
    /**
     * Key of the first step tab; dealOrderOrgChange and qfilterOrderOrg treat this step specially
     * because it has no previous step.
     */
    private static final String STEP_FIRST="step1";
    /**
     * 是否修改最早下达组织标志
     */
    private String doingOrderOrgChange=null;

    /**
     * Page cache key whose mere presence means the user already chose to continue a save despite
     * branch warnings; beforeSave removes it again on the next save.
     */
    private String hasCheckedDataKey="hasCheckedDataKey";

    /**
     * 所有分解数据(每个步骤一个分页)
     */
    private DecpStepManager allStepData;

    //检查修改下达组织标识
    private boolean isDoingOrderOrgChange() {
        if (doingOrderOrgChange==null) {
            return false;
        }
        return true;
    }
    // 设置修改下达组织标识
    private void setDoingOrderOrgChange(boolean yes) {
        if (yes) {
            doingOrderOrgChange="true";
        }
        else{
            doingOrderOrgChange=null;
        }
    }

    // 获取是否已校验数据
    private boolean checkedData() {
        // Kept in the page cache rather than a field, so the flag set in the continueSave callback
        // is still there when the save it re-invokes reaches beforeSave.
        String s=getPageCache().get(hasCheckedDataKey);
        return s!=null;
    }
    // 设置数据是否已校验
    private void setCheckedData(boolean yes) {
        if (yes) {
            getPageCache().put(hasCheckedDataKey, "true");
        }
        else{
            getPageCache().remove(hasCheckedDataKey);
        }
    }
    @Override
    public void initialize() {
        //Tab监听
        Tab tab = this.getControl("tabap");
        // Without this listener tabSelected would not run, and the grid would keep showing the
        // previous step's rows after a tab switch.
        tab.addTabSelectListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id passed in by the opening form wins; otherwise the user's last chosen model is
        // used, and with neither a tip is shown and the model field stays empty.
        Long modelId=(Long) this.getCustomFormParam(KEY_MODEL_ID);
        if (IDUtils.isNull(modelId)){
            //获取当前登录用户上次选择的模型
            modelId=UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model",false);
        }
        if (IDUtils.isNull(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。", "DecomposeSchemeEditPlugin_0", "epm-eb-formplugin", new Object[0]));
        }else {
            this.getModel().setValue("model",modelId);
            cacheModelId(modelId);
        }
    }
    private void cacheModelId(Long modelId){
        this.getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
    }
    @Override
    public void registerListener(EventObject e) {
        // Routes lookups on business model, decomposition organization, order organization and
        // model to beforeF7Select, which adds a filter per field.
        this.addF7SelectListener(this, "bizctrlrange", DECOMPOSE_ORG, ORDER_ORG,"model");
        this.addItemClickListeners("decptools");
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        e.getRowIndexs();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey=evt.getItemKey();
        // Adding a step first requires number, name, model and business model; deleting asks for
        // confirmation and continues in confirmCallBack; editing needs a selected step tab.
        switch (itemKey) {
            case "addstep":
                if (checkBaseInfo()) {
                    showNewDecpStepForm();
                }
                break;
            case "delstep":
                this.getView()
                        .showConfirm(ResManager.loadKDString("是否删除当前步骤及后面所有步骤?", "DecomposeSchemeListPlugin_6",
                                "epm-eb-formplugin"),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("delStep", this));
                break;
            case "editstep":
                showEditDecpStepForm();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("delStep")) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Passing -1 makes delDecpStep start from the selected tab, removing that step and
                // every step after it.
                delDecpStep(-1);
            }
        }

    }

    // 新增分解步骤
    private void showNewDecpStepForm(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_decpstepform");
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"NewDecpStepForm"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The suggested number counts existing steps, so with two steps the form opens with step3;
        // the number the form returns is what becomes the tab key.
        DecpStepManager decpStepData = getOrCacheDecpStepData(null);
        int size = decpStepData.size();
        formShowParameter.setCustomParam("number", STEP+(size+1));
        this.getView().showForm(formShowParameter);
    }

    // 修改分解步骤
    private void showEditDecpStepForm(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_decpstepform");
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"EditDecpStepForm"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Tab keys equal step numbers, so the selected key finds the step whose number and name
        // prefill the edit form.
        String tabKey=getCurrentTabKey();
        if (tabKey!=null) {
            DecpStepManager decpStepDatas = getOrCacheDecpStepData(null);
            DecpStepData data = decpStepDatas.getStepDataByNumber(tabKey);
            if (data!=null) {
                formShowParameter.setCustomParam("number",data.getNumber());
                formShowParameter.setCustomParam("name", data.getName());
                this.getView().showForm(formShowParameter);
                return;
            }
        }
        // Reached when no tab is selected or the selected key matches no step.
        getView().showTipNotification(ResManager.loadKDString("请选择分解步骤。", "DecomposeSchemeListPlugin_7", "epm-eb-formplugin"));
    }

    //获取当前分解步骤
    private String getCurrentTabKey(){
        Tab tab = this.getControl("tabap");
        return tab.getCurrentTab();
    }
    //获取分解步骤分页
    public TabPageAp createNewTabPageAp(String tabKey,String tabName){
        TabPageAp tabPageAp=new TabPageAp();
        tabPageAp.setKey(tabKey);
        // The caption joins number and name with a colon, so number step2 with name Region shows
        // as step2:Region.
        tabPageAp.setName(new LocaleString(tabKey+":"+tabName));
        return tabPageAp;
    }

    /**
     * 删除分解步骤后面所有步骤
     */
    private void delDecpStep(int stepIndex) {
        DecpStepManager decpStepData = getOrCacheDecpStepData(null);
        // An index of -1 means the start is the selected step; if that tab is no step the user is
        // told to pick one and nothing is removed.
        if (stepIndex == -1) {
            String currentStepKey = getCurrentTabKey();
            stepIndex = decpStepData.getStepIndex(currentStepKey); //当前步骤序号
            if (stepIndex==-1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分解步骤。", "DecomposeSchemeListPlugin_7", "epm-eb-formplugin"));
                return;
            }
        }
        Tab tab = this.getControl("tabap");
        // Walks from the last step down to stepIndex so removing one key never shifts the index of
        // a key still to be read; with four steps and stepIndex 1 the steps at 3, 2 and 1 go, each
        // with its tab page.
        for (int i=decpStepData.size()-1; i >=stepIndex; i--) {
            String stepKey = decpStepData.getStepKeys().get(i);
            decpStepData.delStepData(stepKey);
            tab.deleteControls(new String[]{stepKey});
        }
        // Writes the shortened manager to the field and the page cache so later requests see the
        // removal.
        getOrCacheDecpStepData(decpStepData);
        // Removing from the first step leaves no steps, so the grid is emptied and its panel
        // hidden; otherwise the step just before the removed range becomes the active tab.
        if (stepIndex==0) {
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            this.getView().setVisible(false, "flexpanelap2");
        } else{
            DecpStepData preStepData=decpStepData.getStepDataByIndex(stepIndex-1);
            tab.activeTab(preStepData.getNumber());
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each field gets its own filter logic; other fields reaching here open their lookup
        // unchanged.
        String key = e.getProperty().getName();
        if (ORDER_ORG.equals(key)) {
            qfilterOrderOrg(e);
        } else if (DECOMPOSE_ORG.equals(key)) {
            qfilterDecpOrg(e);
        } else if(key.equals("model")){
            qfilterModel(e);
        } else if (key.equals("bizctrlrange")) {
            qfilterBizCtrlRange(e);
        }
    }

    private void qfilterBizCtrlRange(BeforeF7SelectEvent e) {
        long modelId=this.getModelId();
        // getModelId returns 0 rather than null when no model is set, so the business model lookup
        // is cancelled until a model exists; otherwise it lists only ranges of that model.
        if (modelId==0) {
          this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DecomposeSchemeListPlugin_8", "epm-eb-formplugin"));
          e.setCancel(true);
        }
        else {
             ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
             List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
            qFilterList.add(new QFilter("model", "=", modelId));
        }
    }

    /**
     * 校验基础信息是否填写完整
     * @return
     */
    private Boolean checkBaseInfo(){
        // Checks number, name, model and business model in that order, shows a tip for the first
        // one missing and returns false; only true lets a new step form open.
        String number=this.getModel().getDataEntity().getString("number");
        if (StringUtils.isEmpty(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写编码", "DecomposeSchemeListPlugin_25","epm-eb-formplugin"));
            return false;
        }
        String name=this.getModel().getDataEntity().getString("name");
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写名称", "DecomposeSchemeListPlugin_26", "epm-eb-formplugin"));
            return false;
        }
        Long modelid = (Long) this.getValue("model", "id");
        if (modelid == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "DecomposeSchemeListPlugin_27", "epm-eb-formplugin"));
            return false;
        }
        Long bizCtrlRangeId = getBizCtrlRangeId();
        if (bizCtrlRangeId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DecomposeSchemeListPlugin_9", "epm-eb-formplugin"));
            return false;
        }
        return true;

    }

    private void qfilterOrderOrg(BeforeF7SelectEvent e) {
        // Order organization lookups allow one choice and keep the tree shape.
        LeftTreeF7Parameter leftTreeF7Parameter=new LeftTreeF7Parameter();
        leftTreeF7Parameter.setMultiple(false);
        leftTreeF7Parameter.setKeepTree(true);
        Long bizCtrlRangeId = getBizCtrlRangeId(); // 业务模型
        // After the first step, choices are limited to the previous step's decomposition
        // organizations on rows flagged with a next step, turned into member numbers in the
        // business model's entity view.
        if (!isFisrtStep()) {
            DecpStepManager decpStepData = getOrCacheDecpStepData(null);
            String tabKey=getCurrentTabKey();
            int index=decpStepData.getStepIndex(tabKey);
            DecpStepData stepData=decpStepData.getStepDataByIndex(index - 1);
            Set<Long> orderorgIds=stepData.getRowDataList().stream().filter(row->row.isHasNextStep())
                .map(DecpRowData::getDecpOrgId).collect(Collectors.toSet());
            List<String> optnums=new ArrayList<>(16);
            // With no flagged rows the list of numbers stays empty and is still set as the
            // optional list.
            if (orderorgIds.size()>0) {
                Map<String, Long> viewIds=BusinessModelServiceHelper.getViewIds(bizCtrlRangeId); // 视图id
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
                List<Member> members=dimension.getMember(viewIds.get(dimension.getNumber()), orderorgIds);
                members.forEach(member->{optnums.add(member.getNumber());});
            }
            leftTreeF7Parameter.setOptionalNumber(optnums);
        }

        switchF7(e, bizCtrlRangeId, leftTreeF7Parameter);
    }

    private boolean isFisrtStep() {
        String tabKey=getCurrentTabKey();
        // The selected tab key is dereferenced directly, so a tab must be selected when this runs.
        return tabKey.equals(STEP_FIRST);
    }

    private void qfilterDecpOrg(BeforeF7SelectEvent e) {
        // Works on the first selected grid row only; with no row selected the lookup is cancelled
        // silently.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            e.setCancel(true);
            return;
        }
        DynamicObject rowObj=this.getModel().getEntryRowEntity(ENTRY_ENTITY, selectRows[0]);
        DynamicObject orderOrg =rowObj.getDynamicObject(ORDER_ORG);
        // The order organization must be set first because the choices are drawn from beneath it.
        if (orderOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择下达组织。", "DecomposeSchemeEditPlugin_1", "epm-eb-formplugin"));
            e.setCancel(true);
        } else {
            Long bizCtrlRangeId = getBizCtrlRangeId(); // 业务模型
            if (bizCtrlRangeId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "DecomposeSchemeListPlugin_9", "epm-eb-formplugin"));
                e.setCancel(true);
            }
            else {
                Map<String, Long> viewIds=BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
                String orderOrgNum=orderOrg.getString("number");
                String decpOrgNum = rowObj.getString("decomposeorg.number");
                // Organizations already picked by other rows with the same order organization are
                // excluded, but this row's own current value is taken out of that set so it stays
                // selectable.
                Set<String> otherDecpOrgNum = getOtherDecpOrgNumOnSameOrderOrg(orderOrgNum);
                otherDecpOrgNum.remove(decpOrgNum);
                List<String> allChilds=getAllChildrens(orderOrgNum,otherDecpOrgNum,viewIds.get(SysDimensionEnum.Entity.getNumber()));
                LeftTreeF7Parameter leftTreeF7Parameter=new LeftTreeF7Parameter();
                // Multiple choice is allowed here; decomposeorgCloseBack spreads extra choices
                // over newly inserted rows.
                leftTreeF7Parameter.setMultiple(true);
                leftTreeF7Parameter.setKeepTree(true);
                leftTreeF7Parameter.setOptionalNumber(allChilds);
                // The row index goes into the page cache so the close callback knows which row
                // gets the first choice; the callback id DECOMPOSE_ORG matches the case in
                // closedCallBack.
                getPageCache().put(CACHE_DECOMPOSEORG_INDEX,String.valueOf(e.getRow()));
                e.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, DECOMPOSE_ORG));
                switchF7(e, bizCtrlRangeId, leftTreeF7Parameter);
            }

        }

    }

    private Set<String> getOtherDecpOrgNumOnSameOrderOrg(String orderOrgNum) {
        // Scans every grid row, matches order organization numbers and gathers the non-null
        // decomposition organization numbers; duplicates collapse in the set.
        Set<String> numbers=new HashSet<>(16);
        DynamicObjectCollection entityRows=this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject row : entityRows) {
            String num=row.getString(ORDER_ORG+".number");
            if (orderOrgNum.equals(num)) {
                String decpNum=row.getString(DECOMPOSE_ORG+".number");
                if (decpNum!=null) {
                    numbers.add(decpNum);
                }
            }

        }
        return numbers;
    }

    /**
     * 取当前业务模型实体的视图id
     * @return
     */
    private Long getEntityViewId() {
        // The view id map of the business model is keyed by dimension number, so the entity
        // dimension's number picks the entity view.
        Long bizCtrlRangeId =getBizCtrlRangeId(); // 业务模型
        Map<String,Long> viewIds=BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        return viewIds.get(SysDimensionEnum.Entity.getNumber());
    }
    private void qfilterModel(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        // Starts from the filters already on the model field, or an empty list, adds the filter
        // from ModelUtil and replaces the lookup's list filter parameter with the result.
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        if(qFilterList==null){
            qFilterList = new ArrayList<>();
        }
        qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // The action id picks the handler; ids not listed here are ignored.
        switch (actionId) {
            case "releaseorg":
                releaseorgCloseBack(event, actionId);
                break;
            case DECOMPOSE_ORG:
                decomposeorgCloseBack(event, actionId);
                break;
            case "NewDecpStepForm":
                decpStepNewCloseBack(event);
                break;
            case "EditDecpStepForm":
                decpStepEditCloseBack(event);
                break;
            case "continueSave":
                continuSave(event);
                break;
        }
    }
    // 继续保存（数据未完全选择）
    private void continuSave(ClosedCallBackEvent event) {
        // When the confirmation form returns data, the checked flag is set so the re-invoked save
        // skips validation and goes straight to setDataBeforeSave in beforeSave.
        Object returnData = event.getReturnData();
        if (returnData != null) {
            this.setCheckedData(true);
            this.getView().invokeOperation("save");
        }
    }
    @Override
    public void afterCopyData(EventObject e) {
        // A copied scheme carries its rowsdata, so its step tabs are rebuilt the same way as after
        // loading.
        initStepData();
    }
    // 新增分解步骤成功回调
    public void decpStepNewCloseBack(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if(returnData == null){
            return;
        }
        // The step form returns a map with name and number; the returned number, not the one
        // suggested, becomes the step's tab key.
        Map<String,String> numName =(HashMap) returnData;
        String name =numName.get("name");
        String number=numName.get("number");
        DecpStepManager allDecpStepData = getOrCacheDecpStepData(null);
        this.getView().setVisible(true, "flexpanelap2");
        DecpStepData decpStepData=new DecpStepData(name, number);
        // The step is appended to the manager the field already holds, so rebuildTab, which reads
        // the same object, already includes it before it is cached.
        allDecpStepData.addStepData(decpStepData);
        rebuildTab(decpStepData.getNumber());
        getOrCacheDecpStepData(allDecpStepData);
        // Prefills the new step's grid from the previous step's flagged rows.
        setInitDataByPreStep(decpStepData.getNumber());
    }
    /**
      * 通过上一分解步骤设置初始数据
      * @param currentStepNum 当前分解步骤编码
      */
    private void setInitDataByPreStep(String currentStepNum){
        DecpStepManager decpStepManager = getOrCacheDecpStepData(null);
        // For any step after the first, one grid row is created per previous row that is flagged
        // with a next step and has a non-zero decomposition organization, which becomes the new
        // row's order organization; previous rows A flagged, B not, C flagged give two rows
        // ordered by A and C.
        int stepIndex=decpStepManager.getStepIndex(currentStepNum);
        if (stepIndex > 0) {
            DecpStepData preStepData=decpStepManager.getStepDataByIndex(stepIndex-1);
            List<Long> decpOrgIds =new ArrayList<>();
            List<DecpRowData> rowDataList=preStepData.getRowDataList();
            for (DecpRowData rowData : rowDataList) {
                if ((rowData.isHasNextStep())
                    &&(rowData.getDecpOrgId()!=null)
                    &&(!rowData.getDecpOrgId().equals(0L))){
                    decpOrgIds.add(rowData.getDecpOrgId());
                }
            }
            if (!decpOrgIds.isEmpty()) {
                IDataModel dataModel=this.getModel();
                // Rows are created in one batch and then filled by index from 0, one per collected
                // id in the same order.
                dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, decpOrgIds.size());
                for (int i = 0; i < decpOrgIds.size(); i++) {
                    dataModel.setValue(ORDER_ORG, decpOrgIds.get(i), i);
                }
            }
        }
        lockOrderOrgColumn(-1);
    }
    // 修改分解步骤成功回调
    public void decpStepEditCloseBack(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if(returnData == null){
            return;
        }
        // The returned number names the step to rename; only its name changes, and the tabs are
        // rebuilt so the caption updates with that step still selected.
        Map<String,String> numName =(HashMap)returnData;
        String tabName =numName.get("name");
        String tabNumber=numName.get("number");
        DecpStepManager allDecpStepData = getOrCacheDecpStepData(null);
        DecpStepData decpStepData=allDecpStepData.getStepDataByNumber(tabNumber);
        decpStepData.setName(tabName);
        getOrCacheDecpStepData(allDecpStepData);
        rebuildTab(tabNumber);
    }
    /**
     * 重建tab
     */
    private void rebuildTab(String currentTabKey){
        DecpStepManager allDecpStepData = getOrCacheDecpStepData(null);
        Tab tabEdit = this.getControl("tabap");
        // A fresh tab layout with one page per step, in manager order, is generated and sent as
        // control metadata, replacing every page of tabap at once.
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setGrow(0);
        for (DecpStepData tabData : allDecpStepData.getStepDataList()) {
            TabPageAp tabPageAp=createNewTabPageAp(tabData.getNumber(), tabData.getName());
            tabap.getItems().add(tabPageAp);
        }
        Map<String, Object> features = tabap.createControl();
        // The busy tip is given only under the zh_CN key.
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "EbShareSchemeEntityEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        // Selecting and activating the key afterwards keeps the client on the step just added,
        // renamed or loaded instead of whatever the new layout shows first.
        tabEdit.selectTab(currentTabKey);
        tabEdit.activeTab(currentTabKey);
    }

     /**
     * 获取缓存分解数据
     * @param decpStepDatas
     * @return
     */
    private DecpStepManager getOrCacheDecpStepData(DecpStepManager decpStepDatas) {
        // With null it reads: the field first, else the page cache copy deserialized, else a new
        // empty manager that is not cached until a later write; with a manager it sets the field,
        // serializes it into the page cache and returns it.
        if (decpStepDatas==null) {
            if (allStepData==null) {
                String cacheStr = this.getPageCache().get("DecpStepData");
                if (cacheStr == null) {
                    allStepData= new DecpStepManager();
                }
                else {
                    allStepData=(DecpStepManager) SerializationUtils.deSerializeFromBase64(cacheStr);
                }
            }
            // Callers change the returned object in place; those changes reach the page cache only
            // when the manager is passed back in.
            decpStepDatas =allStepData;
        }else{
            allStepData=decpStepDatas;
            this.getPageCache().put("DecpStepData",SerializationUtils.serializeToBase64(decpStepDatas));
        }
        return decpStepDatas;
    }

    private void releaseorgCloseBack(ClosedCallBackEvent event, String key) {
        if (event.getReturnData() == null) {
            return;
        }
        // Only the primary key of the first selected row is written to the field named by the
        // action id.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        } else {
            this.getModel().setValue(key, returnData.get(0).getPrimaryKeyValue());
        }
    }

    private void decomposeorgCloseBack(ClosedCallBackEvent event, String key) {
        IDataModel model = this.getModel();
        if (event.getReturnData() == null) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        else {
            // Checks the whole selection before writing anything; a KDBizException from the check
            // stops the callback with no row changed.
            checkBackDecpOrgOnSameBranch(returnData);
            String startRowStr = getPageCache().get(CACHE_DECOMPOSEORG_INDEX);
            // The first choice fills the row whose lookup was opened and each further one gets a
            // row inserted right after; choosing X, Y, Z from row 2 writes X to row 2, Y to a new
            // row 3 and Z to a new row 4.
            int startRow = Integer.parseInt(startRowStr);
            getModel().setValue(key, returnData.get(0).getPrimaryKeyValue(),startRow);
            if (returnData.size() > 1) {
                for (int i = 1; i < returnData.size(); i++) {
                    int newIndex = model.insertEntryRow(ENTRY_ENTITY, startRow + i);
                    getModel().setValue(key, returnData.get(i).getPrimaryKeyValue(), newIndex);
                }
            }
        }
    }

    /**
     * 判断返回的分解组织之中可能存在同一分支上的成员，跳出异常
     * @param returnData
     */
    private void checkBackDecpOrgOnSameBranch(ListSelectedRowCollection returnData) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Long entityViewId = getEntityViewId();
        // Primary keys are converted to longs and resolved to entity members in the business
        // model's entity view.
        List<Long> orgIds = returnData.stream().map(row -> IDUtils.toLong(row.getPrimaryKeyValue()))
                .collect(Collectors.toList());
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        List<Member> members = dimension.getMember(entityViewId, orgIds);
        Set<String> longNumbers = new HashSet<>(16); //将层级结构拼接出来
        for (Member member : members) {
            // Each long number is wrapped in ! and compared with those seen so far; !A!B! lies
            // inside !A!B!C!, so an organization and its descendant are rejected, while !A!B! and
            // !A!BC! do not contain each other and are accepted.
            String currentLongNum = "!" + member.getLongNumber() + "!";
            for (String otherLongNum : longNumbers) {
                // 包含自身编码
                if (currentLongNum.contains(otherLongNum) || otherLongNum.contains(currentLongNum)) {
                    throw new KDBizException(ResManager.loadKDString("不允许同时选择相同分支下的成员。", "DecomposeSchemeEditPlugin_4", "epm-eb-formplugin"));
                }
            }
            longNumbers.add(currentLongNum);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An enabled scheme gets its header fields disabled and the save button hidden.
        this.lockPageByStatus();
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Dispatches changes of model, business model, order organization and the next step flag
        // to their handlers.
        String key = e.getProperty().getName();
        if(key.equals("model")){
            dealModelChange(e);
        } else if(key.equals("bizctrlrange")){
           dealBizCtrlRangeChange(e);
        } else if (key.equals(ORDER_ORG)){
           dealOrderOrgChange(e);
        } else if (key.equals(HASNEXTSTEP)) {
           dealNextStepBoxChange(e);
        }
    }

    /**
     *  处理体系变更事件
     * @param e
     */
    private void dealModelChange(PropertyChangedArgs e) {
        // A different model invalidates the chosen business model; clearing it fires its own
        // change, which deletes all steps through dealBizCtrlRangeChange.
        this.getModel().setValue("bizctrlrange", null);
    }
    /**
     * 处理下达组织改变
     * @param e
     */
    private void dealOrderOrgChange(PropertyChangedArgs e) {
        // Skipped while afterAddRow copies an order organization into a new row, so that copy does
        // not reset the grid.
        if (isDoingOrderOrgChange()) {
            return;
        }
        String currentStepKey = getCurrentTabKey();
        Object newValue=e.getChangeSet()[0].getNewValue();
        int changedRowIndex=e.getChangeSet()[0].getRowIndex();
        // In the first step one order organization is shared by all rows: the new value goes to
        // every other row, every row loses its decomposition organization and next step flag, and
        // all later steps lose their rows, which were derived from this step.
        if (currentStepKey.equals(STEP_FIRST)) {
            DynamicObjectCollection rows=this.getModel().getEntryEntity(ENTRY_ENTITY);
            DecpStepManager decpStepData=getOrCacheDecpStepData(null);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row=rows.get(i);
                //取消原行下达组织的改变
                if (i != changedRowIndex) {
                    // row.set writes the data entity directly, so the grid is refreshed explicitly
                    // with updateView once all rows are done.
                    row.set(ORDER_ORG, newValue);
                }
                row.set(DECOMPOSE_ORG, null);
                row.set(HASNEXTSTEP, false);
            }
            this.getView().updateView(ENTRY_ENTITY);
            //清除所有后续步骤的行数据
            for (int j=1; j < decpStepData.size(); j++) {
                DecpStepData stepData= decpStepData.getStepDataByIndex(j);
                stepData.getRowDataList().clear();
            }
            // Caches the manager so the emptied later steps persist into the next request.
            getOrCacheDecpStepData(decpStepData);
        }
        else {
            // In later steps only the current row's decomposition organization is cleared, since
            // its choices depend on the order organization.
            this.getModel().setValue(DECOMPOSE_ORG, null);
       }
   }
    /**
     * 处理业务模型变更事件
     * @param e
     */
    private void dealBizCtrlRangeChange(PropertyChangedArgs e) {
         DecpStepManager decpStepManager = getOrCacheDecpStepData(null); // 取出所有分解步骤
        // Once the business model changes, every existing step is deleted from the first one,
        // which also empties the grid and hides its panel.
        if (decpStepManager.size() > 0) {
            delDecpStep(0);
        }
    }
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Runs before the new value is stored, so the old decomposition organization is still
        // readable in the model.
        if (key.equals(DECOMPOSE_ORG)) {
            dealDecpOrgChange(e);
        }
    }
    /**
     * 处理分解组织变更（变更时取消是否存在下级步骤）
     * @param e
     */
    private void dealDecpOrgChange(PropertyChangedArgs e) {
        Object oldValue=e.getChangeSet()[0].getOldValue();
        // Replacing or clearing a set decomposition organization resets the row's next step flag;
        // if the flag was set, its change goes through dealNextStepBoxChange, which still sees the
        // old organization and removes the rows it fed in later steps.
        if (oldValue != null) {
            this.getModel().setValue(HASNEXTSTEP, false, e.getChangeSet()[0].getRowIndex());
        }
    }
    /**
     * 处理是否存在下级步骤变更
     * @param e
     */
    private void dealNextStepBoxChange(PropertyChangedArgs e) {
        // The organization is read from the grid's current row; nothing happens when it is empty
        // or when the current step is the last one.
        boolean hasNextStep=(boolean)e.getChangeSet()[0].getNewValue();
        int currentRowIndex=this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object decpOrg=this.getModel().getValue(DECOMPOSE_ORG, currentRowIndex); // 分解组织
        if (decpOrg == null) {
            return;
        }
        String currentTab = getCurrentTabKey();
        DecpStepManager decpStepManager = getOrCacheDecpStepData(null);
        int stepIndex=decpStepManager.getStepIndex(currentTab);
        // Ticking adds a row to the next step ordered by this organization, unticking removes rows
        // derived from it in all later steps, and either way the manager is cached.
        if (decpStepManager.size() > stepIndex + 1) { //当前步骤并非最后一个步骤
            if(hasNextStep) {
                addRowToNextStep(decpStepManager, stepIndex, decpOrg);
            } else {
                delRowOnNextSteps(decpStepManager, stepIndex, decpOrg);
            }
            getOrCacheDecpStepData(decpStepManager);
        }
    }

    /**
     * 向下级步骤中添加行（分解组织）
     * @param decpStepManager
     * @param stepIndex
     * @param decpOrg
     */
    private void addRowToNextStep(DecpStepManager decpStepManager, int stepIndex, Object decpOrg) {
        DecpStepData nextStepData=decpStepManager.getStepDataByIndex(stepIndex + 1);
        DecpRowData newRowData = new DecpRowData();
        // The new row only gets an order organization, taken from the decomposition organization's
        // id, and a row index equal to the next step's current row count, so it lands at the end.
        newRowData.setOrderOrgId(((DynamicObject) decpOrg).getLong("id"));
        newRowData.setRowIndex(nextStepData.getRowDataList().size());
        nextStepData.getRowDataList().add(newRowData);
    }

    /**
     * 删除下级步骤行（分解组织）
     * @param decpStepManager
     * @param stepIndex
     * @param decpOrg
     */
    private void delRowOnNextSteps(DecpStepManager decpStepManager, int stepIndex, Object decpOrg) {
        if (decpStepManager.size() > stepIndex + 1) {
            // Removes rows step by step: first rows of the next step ordered by the given
            // organization, then in each further step rows ordered by a removed row's
            // decomposition organization that had a next step; unticking A removes step two rows
            // ordered by A, and if one of them decomposed to B with a next step, step three rows
            // ordered by B go too.
            Set<Long> orgIds=new HashSet<>();
            orgIds.add(((DynamicObject) decpOrg).getLong("id"));
            Set<Long> toDelOrgIds=new HashSet<>();
            for (int j=stepIndex + 1; j < decpStepManager.size(); j++) {
                DecpStepData nextStepData= decpStepManager.getStepDataByIndex(j);
                Iterator<DecpRowData> iterator=nextStepData.getRowDataList().iterator();
                while (iterator.hasNext()) {
                    DecpRowData rowData=iterator.next();
                    if (orgIds.contains(rowData.getOrderOrgId())) {
                        iterator.remove();
                        // The short-circuit means the decomposition id is read only for flagged
                        // rows, and a zero id is not carried into the next step.
                        if (rowData.isHasNextStep()&&rowData.getDecpOrgId()!=0) {
                            toDelOrgIds.add(rowData.getDecpOrgId());
                        }
                    }
                }
                // Ids gathered in this step become the order organizations to remove in the next
                // one; once the set is empty, later steps keep all their rows.
                orgIds.clear();
                orgIds.addAll(toDelOrgIds);
                toDelOrgIds.clear();
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate=(FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // A new row goes right after the last selected row, or at the end when no row is selected.
        if ("addentryrow".equals(operateKey)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                getModel().insertEntryRow(ENTRY_ENTITY, this.getModel().getEntryRowCount(ENTRY_ENTITY));
            } else {
                getModel().insertEntryRow(ENTRY_ENTITY, selectRows[selectRows.length - 1]+1);
            }
        }else if ("save".equals(operateKey)) {
            beforeSave(args);
        }
    }

    /**
     * 保存之前的数据校验
     */
    private void beforeSave(BeforeDoOperationEventArgs args) {
        String currentTab = getCurrentTabKey();
        DecpStepManager decpStepManager = getOrCacheDecpStepData(null);
        // Second pass after the user chose to continue: the flag is consumed and the data stored
        // without validating again, using the rows copied on the first pass.
        if (checkedData()) {
            this.setCheckedData(false);
            setDataBeforeSave(decpStepManager);
        }
        else {
            DecpStepData stepData=decpStepManager.getStepDataByNumber(currentTab);
            // The grid holds only the current step, so its rows are copied into that step before
            // validation; other steps were copied when their tab was left.
            selectEntityDataToModel(stepData); // 当前页数据回写到模型
            String checkInfo =verifyData(decpStepManager); // 数据完整性校验
            if (StringUtils.isEmpty(checkInfo)) {
                // Branch gaps only warn: with findings the save is cancelled and a confirmation
                // opens whose continueSave callback re-invokes save.
                List<String> checkBranchResult = checkContainBranch(); // 处理分支校验
                if (!checkBranchResult.isEmpty()) {
                    // 弹框提示
                    CommonServiceHelper.showConfirmForm(checkBranchResult, this,
                            ResManager.loadKDString("校验信息", "DecomposeSchemeListPlugin_19", "epm-eb-formplugin"),
                            ResManager.loadKDString("保存时可能会导致分解数据遗漏，是否继续？", "DecomposeSchemeListPlugin_20", "epm-eb-formplugin"),
                            "continueSave");
                    args.setCancel(true);
                }
                else {
                    setDataBeforeSave(decpStepManager);
                 }
                // Cached even when the save is cancelled, so the rows copied from the grid are
                // there for the second pass.
                getOrCacheDecpStepData(decpStepManager);
            }
            else {
                args.setCancel(true);
                this.getView().showTipNotification(checkInfo);
            }
        }

    }

    /**
     * 存储前对数据进行转化
     * @param decpStepManager
     */
    private void setDataBeforeSave(DecpStepManager decpStepManager) {
        // The first row of the first step supplies releaseorg; afterAddRow and dealOrderOrgChange
        // keep one order organization across the first step's rows.
        Long orderOrgId=decpStepManager.getStepDataByIndex(0).getRowDataList().get(0).getOrderOrgId(); // 最巅峰的下达组织
        this.getModel().setValue("releaseorg", orderOrgId); // 设置释放组织字段
        // All steps are stored as JSON in rowsdata, which initStepData parses when the scheme is
        // loaded or copied.
        this.getModel().setValue("rowsdata", SerializationUtils.toJsonString(decpStepManager));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (DynamicObject rowObj : entryEntity) { // 单据体数据设置业务变更状态
            rowObj.getDataEntityState().setBizChanged(2, true);
        }
        this.getModel().updateEntryCache(entryEntity);
    }

    @Override
    public void afterLoadData(EventObject e) {
        initStepData();
    }

    private void initStepData() {
        // An empty rowsdata leaves the manager as it is; otherwise it is parsed and, if it has
        // steps, the tabs are rebuilt with the first step selected, the grid panel shown and the
        // manager cached.
        String serializedData = (String) this.getModel().getValue("rowsdata");
        if (!StringUtils.isEmpty(serializedData)) {
            this.allStepData=(DecpStepManager) SerializationUtils.fromJsonString(serializedData,DecpStepManager.class);
            if (allStepData.size() > 0) {
                this.rebuildTab(allStepData.getStepDataByIndex(0).getNumber());
                getView().setVisible(true, "flexpanelap2");
                this.getOrCacheDecpStepData(allStepData); // 初始化数据时保存在缓存中
            }
        }
        // Cleared so that loading or copying alone does not count as an unsaved change.
        this.getModel().setDataChanged(false);
    }

    /**
     * 校验页面数据
     * 是否存在分解步骤，每个分解步骤明细数据是否满足条件
     * 下达组织、分解组织、责任人不能为空，非最后一个步骤需设置联动分解步骤
     * @return
     */
    private String verifyData(DecpStepManager decpStepManager) {

        // 校验编码
        String number = (String) this.getValue("number", null);
        // Returns the first problem message found, or null when everything passes; the number rule
        // is checked before any step.
        String numbeCheckMes = NumberCheckUtils.checkNumberRule(number);
        if (StringUtils.isNotEmpty(numbeCheckMes)) {
            return numbeCheckMes;
        }

        List<DecpStepData> allStepData=decpStepManager.getStepDataList();
        if (allStepData.isEmpty()) {
            return ResManager.loadKDString("请添加分解步骤。", "DecomposeSchemeListPlugin_10", "epm-eb-formplugin");
        }
        // stepIndex finds the following step for each step, and index counts rows from 1 for the
        // messages; a step without rows fails at once.
        int stepIndex=0;// 步骤序号
        for (DecpStepData stepData : allStepData) {
            DecpStepData nextStep=null; //后续步骤
            if (stepData.getRowDataList().isEmpty()) {
                return ResManager.loadResFormat("步骤：%1 数据为空",
                    "DecomposeSchemeListPlugin_11", "epm-eb-formplugin", stepData.getName());
            }
            int index=1;// 行序号
            if (stepIndex<allStepData.size()-1) {
                nextStep=allStepData.get(stepIndex+1);
            }
            for (DecpRowData rowData : stepData.getRowDataList()) {
                // Order organization, decomposition organization and responsible persons are
                // required in that order; a zero id counts as empty because
                // selectEntityDataToModel stores a missing organization as 0.
                if ((rowData.getOrderOrgId()==null)||(0L == rowData.getOrderOrgId())) {
                    return ResManager.loadResFormat("步骤%1第%2行下达组织为空。",
                        "DecomposeSchemeListPlugin_12", "epm-eb-formplugin", stepData.getName(),index);
                }
                if ((rowData.getDecpOrgId()==null)||(0L == rowData.getDecpOrgId())) {
                    return ResManager.loadResFormat("步骤：%1 第%2行分解组织为空",
                            "DecomposeSchemeListPlugin_13", "epm-eb-formplugin",stepData.getName(),index);
                }
                if ((rowData.getChargePersonsId()==null)||(rowData.getChargePersonsId().isEmpty())) {
                    return ResManager.loadResFormat("步骤：%1 第%2行责任人为空",
                            "DecomposeSchemeListPlugin_14", "epm-eb-formplugin",stepData.getName(),index);
                }
                // A flagged row needs a row in the following step whose order organization equals
                // its decomposition organization; in the last step nextStep stays null, so any
                // flagged row there fails.
                if (rowData.isHasNextStep()) {
                    boolean hasRefRow=false;// 是否存在引用行
                    if (nextStep!=null) {
                        for (DecpRowData refRowData : nextStep.getRowDataList()){
                            if (rowData.getDecpOrgId().equals(refRowData.getOrderOrgId())) {
                                hasRefRow=true;
                                break;
                            }
                        }
                    }
                    if (!hasRefRow) {
                        return ResManager.loadResFormat("步骤：%1 第%2行未设置后续分解步骤",
                                "DecomposeSchemeListPlugin_15", "epm-eb-formplugin",stepData.getName(),index);
                    }
                }
                index++;
            }
            stepIndex++;
        }
        return null;
    }

    /**
     * 校验分解组织结构是否包含所有分支(只在前台根据页面数据校验)
     */
    private List<String> checkContainBranch() {
        // Reads the same manager beforeSave just refreshed from the grid, so the current step's
        // latest rows are checked.
        DecpStepManager decpStepData = getOrCacheDecpStepData(null);
        List<DecpStepData> stepDataList = decpStepData.getStepDataList();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 获取实体视图id
        Long bizCtrlRangeId = getBizCtrlRangeId();
        Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(bizCtrlRangeId);
        Long viewId = viewIds.get(SysDimensionEnum.Entity.getNumber());
        // 获取实体维度
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        List<String> result = new ArrayList<>();
        for (DecpStepData stepData : stepDataList) {
            // Groups each step's rows by order organization, gathering that organization's
            // decomposition organizations.
            Map<Long, Set<Long>> orgIdMap = new HashMap<>();
            // 将每一行中相同下达组织的分解组织放到同一个map中
            for (DecpRowData row : stepData.getRowDataList()) {
                Set<Long> decpOrgIds = orgIdMap.computeIfAbsent(row.getOrderOrgId(), key -> new HashSet<>());
                decpOrgIds.add(row.getDecpOrgId());
            }
            StringBuilder sb = new StringBuilder();
            // 规则校验，下达组织的下级组织，应包含在所有分解组织的所有父组织之中
            for (Map.Entry<Long, Set<Long>> entry : orgIdMap.entrySet()) {
                Long orderOrg = entry.getKey();
                Set<Long> decpOrgIds = entry.getValue();
                // 根据id找缓存中已有的成员数据(有则成员中有父级数据)
                Member orderOrgMemb = dimension.getMember(viewId, orderOrg);
                List<Member> children = orderOrgMemb.getChildren();
                // 获取缓存中的分解组织数据
                List<Member> decpOrgMember = dimension.getMember(viewId, decpOrgIds);
                // 获取所有分解组织下的父组织 (包括自身)
                Set<String> allParentNums=new HashSet<>();
                for (Member m:children){
                    if (m!=null){
                        allParentNums.add(m.getNumber());
                    }
                }
                // With children A1 and A2 of order organization A and one decomposition
                // organization whose long number is A!A1!X, removing A, A1 and X leaves A2, so A
                // is reported.
                for (Member m : decpOrgMember) {
                    if (m != null) {
                        String[] split = m.getLongNumber().split("!");
                        for (String pNum : split) {
                            allParentNums.remove(pNum);
                        }
                    }
                }
                // 若剩余所有父级数量>0,说明存在遗漏
                if (!allParentNums.isEmpty()){
                    // Names of failing order organizations are joined with commas.
                    sb.append(orderOrgMemb.getName()).append(',');
                }
            }
            // 界面提示，第几步骤中的哪些组织不符合规则
            if (StringUtils.isNotEmpty(sb.toString()) && sb.charAt(sb.length() - 1) == ',') {
                sb.deleteCharAt(sb.length() - 1);
                result.add(ResManager.loadResFormat("步骤：%1中下达组织[%2]的分解组织未包含所有分支。",
                        "DecomposeSchemeListPlugin_16", "epm-eb-formplugin",stepData.getNumber(),sb.toString()));
            }
        }
        return result;
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals(ENTRY_ENTITY)) {
             // When a following step exists, deleting rows that are flagged with a next step and
             // have a decomposition organization also removes the rows they fed in later steps.
             DecpStepManager decpStepData=getOrCacheDecpStepData(null);
             String currentTabKey = getCurrentTabKey();
             int stepIndex = decpStepData.getStepIndex(currentTabKey); // 序号
             DecpStepData nextStepData=decpStepData.getStepDataByIndex(stepIndex + 1); // 下级步骤
             if (nextStepData!=null) {
                 int[] rowIndexs = e.getRowIndexs();
                 for (int index : rowIndexs) {
                     DynamicObject decpOrg = (DynamicObject) this.getModel().getValue("decomposeorg", index); // 分解组织
                     // Values are read before the rows disappear, since this runs ahead of the
                     // deletion.
                     boolean hasNext = (boolean) this.getModel().getValue("hasnextstep", index); // 是否下级步骤
                     if (hasNext&& (decpOrg != null)) {
                         delRowOnNextSteps(decpStepData, stepIndex, decpOrg);
                     }
                 }
                 getOrCacheDecpStepData(decpStepData);
             }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        int insertRow=e.getInsertRow();
        // A new row takes the order organization of the row above it; the flag keeps
        // dealOrderOrgChange from treating that copy as a user change and resetting the grid.
        if (insertRow > -1) {
            Object preOrg=this.getModel().getValue(ORDER_ORG,insertRow-1);
            if (preOrg != null) {
                this.setDoingOrderOrgChange(true); //设为修改下达组织状态，防止改变
                this.getModel().setValue(ORDER_ORG, preOrg, insertRow);
                this.setDoingOrderOrgChange(false);
            }
            lockOrderOrgColumn(insertRow);
        }
    }
    /**
     * 获取当前组织下排除其他分解组织所在分支外的所有组织编码
     * @param releaseorgNum
     *            下达组织编码
     * @param otherDecpOrgNum
     *            需排除的分解组织编码
     * @param viewId
     *            实体视图id
     * @return 可选组织编码
     */
    private List<String> getAllChildrens(String releaseorgNum,Set<String> otherDecpOrgNum, Long viewId) {
        List<String> result = new ArrayList<>(16);
        if (StringUtils.isEmpty(releaseorgNum)) {
            return result;
        }
        // 取下级成员
        List<Member> members = getIModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
            viewId, releaseorgNum, RangeEnum.ALL_EXCLUDE.getIndex());
        List<Member> excludeMembs=getIModelCacheHelper()
            .getMembers(SysDimensionEnum.Entity.getNumber(), viewId, otherDecpOrgNum);
        // A candidate is dropped when its long number plus ! and an excluded one plus ! contain
        // each other; with exclusion A!B, candidates A!B!C, A!B and A are dropped and A!BC is
        // kept.
        l1:for (Member member : members) {
            String longNumber= member.getLongNumber()+"!";
            for (Member excludeMemb : excludeMembs) {
                String excludeLongNumber= excludeMemb.getLongNumber()+"!";
                if (longNumber.contains(excludeLongNumber)||excludeLongNumber.contains(longNumber)) {
                    continue l1;
                }
            }
            result.add(member.getNumber());
        }
        return result;


    }
    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Both organization fields use the entity dimension; any other control gets an empty
        // string.
        String dimNum = "";
        if (ORDER_ORG.equals(controlKey) || DECOMPOSE_ORG.equals(controlKey)) {
            dimNum = SysDimensionEnum.Entity.getNumber();
        }
        return dimNum;
    }
    @Override
    public Long getModelId() {
        // Returns 0, not null, when no model is set; qfilterBizCtrlRange tests for that value.
        Long modelId = 0L;
        Object model = this.getModel().getValue("model");
        if (model == null || "".equals(model)) {
            return modelId;
        } else {
            modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            return modelId;
        }
    }
    public Long getBizCtrlRangeId() {
        // Null when no business model is chosen, which checkBaseInfo and qfilterDecpOrg test for.
        Long value = (Long) this.getValue("bizctrlrange", "id");
        return value;
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // An enabled scheme cannot be saved here, so its dirty flag is cleared before closing.
        if (this.isEnableForm()) {
            getModel().setDataChanged(false);
        }
    }
    private void lockPageByStatus() {
        // When enabled, header fields are disabled and the save button hidden, leaving the scheme
        // read-only in this form.
        if (this.isEnableForm()) {
            this.getView().setEnable(false, "advconap", "name", "model", "explain", "bizctrlrange");
            getView().setVisible(false, "bar_save");
        }
    }
    private boolean isEnableForm() {
        // The enable field holds a string; only "1" counts as enabled.
        String status = (String) this.getValue("enable", null);
        return "1".equals(status);

    }
    /**
     * 根据分解方案获取已分解组织id
     * @param schemeId
     */
    private Set<Long> getSplitOrgByScheme(long schemeId) {
        Set<Long> orgIds = new HashSet<>(16);
        if (schemeId == 0) {
            return orgIds;
        }
        QFilter f1 = new QFilter("decomposescheme", "=", schemeId);
        DynamicObjectCollection orgDys = QueryServiceHelper.query("eb_bgdecompose", "org",
                new QFilter[] { f1 });
        if (orgDys != null && orgDys.size() > 0) {
            orgIds = orgDys.stream().map(dy -> dy.getLong("org")).collect(Collectors.toSet());
        }
        return orgIds;
    }

    /**
     * 检查方案分解状态
     */
    private Boolean checkSplitStatus(){
        long schemeId = (Long) this.getModel().getDataEntity().getPkValue();
        Set<Long> orgIds= getSplitOrgByScheme(schemeId);
        Boolean isSplite = false;
        if (orgIds.size() > 0){
            isSplite = true;
        }
        return  isSplite;
    }

    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        // The cache context is looked up by the current model id, which is 0 when no model is set.
        return ModelCacheContext.getOrCreate(getModelId());
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The last tab key lives in the page cache; reselecting it does nothing, otherwise the
        // grid rows move from the old step to the new one and the new key is stored.
        String tabKey=tabSelectEvent.getTabKey();
        String lastTabKey=getOrCacheLastTabKey(null);
        if (tabKey.equals(lastTabKey)) {
            return;
        }
        rebuildEntityData(tabKey,lastTabKey);
        getOrCacheLastTabKey(tabKey);
    }
    /**
     * 重建分录数据
     * @param currentTabKey
     * @param lastTabKey
     */
    private void rebuildEntityData(String currentTabKey,String lastTabKey) {
        DecpStepManager decpStepData=getOrCacheDecpStepData(null);
        DecpStepData currentStep=decpStepData.getStepDataByNumber(currentTabKey); //当前步骤
        DecpStepData lastStep=decpStepData.getStepDataByNumber(lastTabKey);//上一步骤
        // Order matters: the grid still shows the old step when it is read back, and only after
        // that is it cleared and refilled.
        selectEntityDataToModel( lastStep); //回写上一步数据
        fillBackModelDataToEntity(currentStep);// 填充本步骤数据
        getOrCacheDecpStepData(decpStepData);
        lockOrderOrgColumn(-1);
    }

    private void lockOrderOrgColumn( int rowIndex) {
    }

    /**
     * 将步骤数据填充到模型中
     * @param stepData
     */
    private void fillBackModelDataToEntity(DecpStepData stepData) {
        IDataModel dataModel=this.getModel();
        // The grid is cleared first, so a missing step or a step without rows leaves it empty.
        dataModel.deleteEntryData(ENTRY_ENTITY);
        if (stepData!=null) {
            List<DecpRowData> rowDataList=stepData.getRowDataList();
            if (rowDataList.size() > 0) {
                 dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, rowDataList.size());
                 // Values are written between beginInit and endInit so they fill the rows without
                 // going through the change handlers, and the grid is refreshed afterwards.
                 dataModel.beginInit();
                for (int i = 0; i < rowDataList.size(); i++) {
                    DecpRowData decpRowData=rowDataList.get(i);
                    dataModel.setValue(ORDER_ORG, decpRowData.getOrderOrgId(), i);
                    dataModel.setValue(DECOMPOSE_ORG, decpRowData.getDecpOrgId(), i);
                    // Responsible persons are written as an array of ids into the multi-select
                    // field.
                    dataModel.setValue(DECOMPOSE_PERSONS,decpRowData.getChargePersonsId().toArray(), i);
                    dataModel.setValue(HASNEXTSTEP, decpRowData.isHasNextStep(), i);
                }
                dataModel.endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    /**
     * 选择分录数据填充到模型
     */
    private void selectEntityDataToModel(DecpStepData stepData) {
        if (stepData!=null) {
              // Replaces the step's rows with the grid's rows; rows with no order organization, no
              // decomposition organization and no persons are skipped, and a missing organization
              // is stored as 0.
              stepData.getRowDataList().clear();
              DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
              int index=0;
              for (DynamicObject rowObj : entryEntity) {
                  DecpRowData decpRowData=new DecpRowData();
                  DynamicObject orderOrg = rowObj.getDynamicObject(ORDER_ORG);
                  DynamicObject decpOrg =rowObj.getDynamicObject(DECOMPOSE_ORG);
                  DynamicObjectCollection decpUsers=rowObj.getDynamicObjectCollection(DECOMPOSE_PERSONS);
                  if ((orderOrg == null) && (decpOrg==null) && ((decpUsers == null)||decpUsers.isEmpty())) {
                      continue;
                  }
                  boolean hasNext=rowObj.getBoolean(HASNEXTSTEP);
                  decpRowData.setDecpOrgId((decpOrg==null)
                          ?0L
                          :decpOrg.getLong("id"));
                  decpRowData.setOrderOrgId((orderOrg==null)
                          ?0L
                          :orderOrg.getLong("id"));
                  // Person ids come from fbasedataid_id of each entry in the multi-select
                  // collection.
                  decpRowData.setChargePersonsId(decpUsers.stream()
                          .map(user -> user.getLong("fbasedataid_id")).collect(Collectors.toList()));
                  decpRowData.setHasNextStep(hasNext);
                  // The index counts only kept rows, so after a skipped empty row it is smaller
                  // than the grid position.
                  decpRowData.setRowIndex(index);
                  decpRowData.setRowId(rowObj.getLong("id"));
                  stepData.getRowDataList().add(decpRowData);
                  index++;
              }
         }
    }

    /**
     * 缓存或获取上个tabKey
     * @param tabKey
     * @return
     */
    private String getOrCacheLastTabKey(String tabKey) {
        // A null argument reads the cached key; a non-null key is stored and returned.
        if (tabKey!=null ) {
             this.getPageCache().put("lastTabKey", tabKey);
        }
        else {
            tabKey=this.getPageCache().get("lastTabKey");
       }
        return tabKey;
    }

}
