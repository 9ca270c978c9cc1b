/*
 * List page for budget decomposition bills that narrows the rows to bills a user may handle and
 * handles two toolbar items plus a bill-number link. Viewing decomposition progress needs exactly
 * one selected bill. It is refused when no later step of the bill's scheme takes orders from the
 * bill's decomposition object, found by walking the scheme's steps recursively from step one.
 * Clicking a bill number checks that the linked central approval bill still exists, then opens or
 * re-activates that bill in its own tab, and a bill closing refreshes the right-hand list.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.util.BgApplyBillListBasePlugin;

/**
 * 预算分解单列表插件
 */
public class BgDecomposeBillListPlugin extends BgApplyBillListBasePlugin implements TreeNodeClickListener, BeforeF7SelectListener, HyperLinkClickListener {

    /********************常量定义***************************/
    private static final String TREESEARCHKEY = "schemetree_search";
    private static final String YERA_KEY = "year";
    private static final String DATATYPE_KEY = "datatype";
    private static final String VERSION_KEY = "version";
    private static final String MODEL_KEY = "model";
    /**
     * Key of the list control whose selected rows viewSplitSchedule reads.
     */
    private static final String BILL_LISTAP = "billlistap";

    /***********************生命周期***********************/

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Item keys other than the two below get only the base class's handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "btn_splitschedule": //分解进度
                viewSplitSchedule();
                break;
            case "btn_refresh": //刷新
                reflesh();
                break;
        }
    }

    /**
     * 查看分解进度
     */
    private void viewSplitSchedule() {
        BillList billList = (BillList)this.getView().getControl(BILL_LISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Both an empty selection and a multi-row selection are rejected with a tip rather than an
        // exception.
        if(selectedRows == null || selectedRows.size() != 1){ //验证是否仅选择一项
            this.getView().showTipNotification(ResManager.loadKDString("请仅选择一个分解单。", "BgDecomposeBillListPlugin_1", "epm-eb-formplugin"));
            return;
        }
        Long splitBillId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(splitBillId, "eb_bgdecompose");
        // The bill may have been deleted since the list loaded, so a tip is shown instead of
        // failing later.
        if(dynamicObject == null){
            this.getView().showTipNotification(ResManager.loadKDString("分解单不存在或页面已过期，请刷新后重试。", "BgDecomposeBillListPlugin_2", "epm-eb-formplugin"));
            return;
        }
        Long splitSchemeId = dynamicObject.getLong("decomposescheme.id");//分解方案ID
        Long sourceBillId = dynamicObject.getLong("sourcebillid");//源单ID
        // When no later step takes orders from this bill's object there is no progress to show, so
        // the query page is not opened.
        if(isLastStep(splitBillId, splitSchemeId)){
            this.getView().showTipNotification(ResManager.loadKDString("分解单为分解方案步骤的最后一步，无需查看分解进度。", "BgDecomposeBillListPlugin_3", "epm-eb-formplugin"));
            return;
        }
        openSplitSchedulePage(splitBillId, splitSchemeId, sourceBillId);
    }

    /**
     * 添加默认过滤（过滤出当前用户是本模型管理员，或者后台维护了该用户是分解负责人）
     * @param qb
     */
    @Override
    protected void addCustomFilter(QFBuilder qb) {
        super.addCustomFilter(qb);
        Long userId = UserUtils.getUserId();
        Long modelId = getModelId();
        // Model administrators get no extra condition; any other user sees only bills whose
        // multi-valued decomposition-person field holds their id.
        if(!ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)){ //当前用户不是模型管理员
            qb.add("mudecomposeperson.fbasedataid", "=", userId);
        }
    }

    /**
     * 判断当前分解单归属的步骤是否是最后一个
     * @param splitBillId 分解单ID
     * @param splitSchemeId 分解方案ID
     * @return
     */
    private boolean isLastStep(Long splitBillId, Long splitSchemeId){
        //查询分解单下的分解对象
        DynamicObject splitBill = BusinessDataServiceHelper.loadSingle(splitBillId, "eb_bgdecompose");
        Long splitOrgId = splitBill.getLong("splitorg.id");//分解对象ID
        //查询并获取分解方案步骤数据
        DynamicObject splitScheme = BusinessDataServiceHelper.loadSingle(splitSchemeId,"eb_decomposescheme");
        // The scheme keeps its steps as JSON in "rowsdata", looked up below by numbers "step1",
        // "step2" and so on.
        String rowsDataJson = splitScheme.getString("rowsdata");
        DecpStepManager decpStepManager = SerializationUtils.fromJsonString(rowsDataJson, DecpStepManager.class);
        //获取当前分解单归属步骤的步骤数据
        DecpStepManager curSplitBillStepData = new DecpStepManager();
        // The result holds only steps whose rows take orders along the chain starting at the
        // bill's object, so an empty result marks the bill's step as last.
        getCurSplitBillStepData(curSplitBillStepData, null, decpStepManager, 1, splitOrgId);
        if(curSplitBillStepData.getStepKeys().size() == 0){//本步骤是分解方案的最后一个步骤
            return true;
        }
        return false;
    }

    /**
     * 获取分解对象归属步骤的步骤数据
     * @param curSplitBillStepData 当前分解单归属步骤的步骤数据对象
     * @param curOrderOrgIds 当前步骤接单组织ID
     * @param decpStepManager 分解步骤数据对象
     * @param stepNum 步骤号（第几步）
     * @param curBillSplitOrg 当前分解对象ID
     */
    private void getCurSplitBillStepData(DecpStepManager curSplitBillStepData, Set<Long> curOrderOrgIds, DecpStepManager decpStepManager, Integer stepNum, Long curBillSplitOrg) {
        // Each call handles one step and recursion ends once stepNum passes the step count, so
        // depth equals the number of steps.
        if(stepNum > decpStepManager.size()){ //大于步骤的最大值
            return;
        }
        DecpStepData stepData = decpStepManager.getStepDataByNumber("step" + stepNum);//获取指定步骤的数据
        Set<Long> matchOrderOrgIds = new HashSet<>(16);
        List<DecpRowData> matchRowData = new ArrayList<>();
        List<DecpRowData> rowDataList = stepData.getRowDataList();
        for (DecpRowData decpRowData : rowDataList) {
            // With no orders carried in, the step is searched for the row whose decomposition
            // organization is the bill's object; that organization seeds the next step's order
            // set, the row itself is not collected, and the loop stops at the first hit.
            if((curOrderOrgIds == null || curOrderOrgIds.size() == 0) && curBillSplitOrg.equals(decpRowData.getDecpOrgId())){ //第一步，当前步骤分解组织与当前单据分解对象一致
                matchOrderOrgIds.add(decpRowData.getDecpOrgId()); //匹配到的分解组织ID
                break;
            }else if(curOrderOrgIds != null && curOrderOrgIds.size() > 0 && curOrderOrgIds.contains(decpRowData.getOrderOrgId())){
                matchRowData.add(decpRowData);
                matchOrderOrgIds.add(decpRowData.getDecpOrgId()); //匹配到的分解组织ID
            }
        }
        // A step that matches nothing passes an empty set, so the next step searches for the
        // bill's object again. Example: step1 has row A ordered by X, step2 has B ordered by A and
        // C ordered by Z; a bill on A yields {A} at step1 and collects B at step2, giving a
        // non-empty result, while a bill on B matches nothing at step1, finds B at step2 without
        // collecting it, and ends empty.
        if(matchRowData.size() > 0){
            DecpStepData matchStepData = new DecpStepData(stepData.getName(), stepData.getNumber());
            matchStepData.getRowDataList().addAll(matchRowData);
            curSplitBillStepData.addStepData(matchStepData);
        }
        // stepNum += 1 passes the next step number to the recursive call.
        getCurSplitBillStepData(curSplitBillStepData, matchOrderOrgIds, decpStepManager, stepNum += 1, curBillSplitOrg);
    }


    /**
     * 打开分解进度查询页面
     * @param splitBillId
     * @param splitSchemeId
     * @param sourceBillId
     */
    private void openSplitSchedulePage(Long splitBillId, Long splitSchemeId, Long sourceBillId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_splitschedulequery");// 表单Id
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 打开样式
        showParameter.setShowTitle(true);       //显示标题
        showParameter.setCustomParam("model", getModelId());               //模型ID
        showParameter.setCustomParam("splitBillId", splitBillId);       //当前行分解单ID
        showParameter.setCustomParam("splitSchemeId", splitSchemeId);       //当前行分解方案ID
        showParameter.setCustomParam("sourceBillId", sourceBillId);       //源单ID

        // Appending the bill id gives each bill its own page id, so progress pages for different
        // bills open in separate tabs.
        showParameter.setPageId(getView().getPageId() + splitBillId + "splitScheduleQuery");
        getView().showForm(showParameter);
    }

    /**
     * 分解单单号超链接打开分解单
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling stops the default link handling so the bill opens through the code below; a
        // source id absent from eb_centralappbill aborts with an error.
        if (StringUtils.equals("billnumber", args.getHyperLinkClickEvent().getFieldName())) {
            args.setCancel(true);
            if (!CentralAppBillService.getInstance().checkExist("eb_centralappbill", "id", getSourceBillId())) {
                throw new KDBizException(ResManager.loadKDString("该分解单关联的审批单不存在，请检查。", "BgDecomposeBillListPlugin_4", "epm-eb-formplugin"));
            }
            // The page id follows the focused row's key, so a second click on the same bill
            // activates the tab already open instead of opening another.
            String pageId = getView().getPageId() + getFocusRowPkId();
            IFormView childFormView = this.getView().getView(pageId);
            if (childFormView != null) {
                ((IClientViewProxy)getView().getService(IClientViewProxy.class)).addAction("activate", pageId);
                return;
            }
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("eb_bgdecompose");
            baseShowParameter.setPageId(pageId);
            baseShowParameter.setCaption(ResManager.loadKDString("预算分解单", "BgDecomposeBillListPlugin_0", "epm-eb-formplugin"));
            baseShowParameter.setPkId(getFocusRowPkId());
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "editBill"));
            getView().showForm(baseShowParameter);
        }
    }

    /**
     * Reads the focused bill's source bill id with a one-field query; a vanished row raises the
     * same expiry message as viewSplitSchedule.
     */
    private Object getSourceBillId() {
        Object focusRowPkId = getFocusRowPkId();
        DynamicObject decomposeBill = QueryServiceHelper.queryOne("eb_bgdecompose", "sourcebillid",
                new QFilter[]{new QFilter("id", "=", focusRowPkId)});
        if (decomposeBill == null) {
            throw new KDBizException(ResManager.loadKDString("分解单不存在或页面已过期，请刷新后重试。", "BgDecomposeBillListPlugin_2", "epm-eb-formplugin"));
        }
        return  decomposeBill.getLong("sourcebillid");
    }


    /**
     * Refreshes the right-hand bill list when a bill page closes back to this list.
     */
    public void billClosedCallBack(BillClosedCallBackEvent e) {
        refleshRightBillList();
    }

}
