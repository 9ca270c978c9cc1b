/*
 * Drives a list page of rolling-budget rules (eb_rollconfig) filtered to the model chosen in the
 * "model" field, with toolbar actions to add, edit, remove and refresh. Choosing or restoring a
 * model saves the user's choice and reloads the list, and setFilter limits rows to that model.
 * Removal is split across two calls: toRemove validates the single selected rule and stores the
 * data-type dimension, member, parent and number in the page cache, then asks for confirmation.
 * confirmCallBack deletes the rule and its quote records, and, when a member was stored, runs
 * deleteDimMember to remove the member subtree, view members, permission records and cube members.
 * Edit and add forms open in new tabs, and closing them refreshes the list.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 滚动预算预算管理
 */
public class EbRollBudgetPlugin extends AbstractListPlugin implements SetFilterListener, BeforeF7SelectListener {

    /**
     * Toolbar item keys dispatched by itemClick; BTN_REMOVE also serves as the confirm callback id
     * that confirmCallBack checks before deleting anything.
     */
    private static final String BTN_REMOVE = "btn_remove";
    private static final String BTN_NEW = "btn_new";
    private static final String BTN_UPDATE = "btn_update";
    private static final String BTN_REFUSH = "btn_refush";


    @Override
    public void initialize(){
        super.initialize();
        // Registering as a filter listener is what makes setFilter run for this list, so the model
        // restriction and ordering depend on this line.
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        // Only the "model" field gets the F7 listener, so beforeF7Select sees no other field.
        BasedataEdit model =this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BillList billList = this.getControl("billlistap");
        // Hyperlink clicks on the list are routed to hyperLinkClick, which opens the edit form the
        // same way the update button does.
        billList.addHyperClickListener(this);
        // 注册前移/后移事件
        this.addClickListeners("imageup", "imagedown");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Reuses toUpdate, so the one-selected-row and model checks apply to hyperlink opens too.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);

        toUpdate();

    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Property names are compared case-insensitively, so "model" matches this branch.
        if("MODEL".equalsIgnoreCase(propName)){//体系字段取出 体系id
            Object obj = getModel().getValue("model");
            // A cleared model (null value) fails the instanceof check, so neither the saved
            // selection nor the list is touched.
            if(obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");

                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

                // 体系切换后刷新列表
                reFreshBillList();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        // The model picker is filtered only when the running application is BGMD; elsewhere the
        // default F7 list is shown.
        if ("model".equals(key) && ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView())) {
            PluginUtils.setModelFilter(e, getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Restores the model the user last chose; when none is found the field stays empty, a tip
        // is shown, and setFilter queries with model id 0.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),"model",false);
        if(IDUtils.isNotNull(modelId)){
            this.getModel().setValue("model",modelId);
            reFreshBillList();
        }else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbRollBudgetPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 刷新billList
     */
    private void reFreshBillList(){
        // The selection is cleared first so that toRemove and toUpdate, which read the selected
        // rows, see no rows left over from before the refresh.
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Keys that match no case, such as the image up/down buttons, fall through with no action
        // here.
        switch (itemKey) {
            case BTN_NEW:
                toNew();
                break;
            case BTN_REMOVE:
                toRemove();
                break;
            case BTN_UPDATE:
                toUpdate();
                break;
            case BTN_REFUSH:
                reFreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 新增 构建新增参数 打开単据view
     */
    private void toNew(){
        // A new rule needs an owning model; its id is passed to the form as the "model" custom
        // parameter.
        DynamicObject value = (DynamicObject) this.getModel().getValue("model");
        if(value == null){
            getView().showTipNotification(ResManager.loadKDString("请先输入体系。",
                    "EbRollBudgetPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 开始新增参数
        BillShowParameter param = new BillShowParameter();
        // The form opens in ADDNEW status in a new main tab.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.ADDNEW);
        param.setFormId("eb_rollconfig");

        param.setCustomParam("model",value.getLong("id"));

        // 显示单据弹窗
        param.setCloseCallBack(new CloseCallBack(this, "bar_new"));
        this.getView().showForm(param);
    }

    /**
     * 移除滚动预算
     */
    private void toRemove(){
        // The model is checked before the row count, so an unselected model hides the selection
        // tip.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        // Without a selected model a tip is shown before the row-count check.
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        if (modelObj == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbRollBudgetPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long model = modelObj.getLong("id");
        // modelNumber is read but not used by the removal steps that follow.
        String modelNumber = modelObj.getString("shownumber");
        
        // 要删除的数据类型 ID
        getPageCache().put("move_memId", null);
        // 隶属父ID
        getPageCache().put("move_parenId", null);
        // 数据类型维度Id
        getPageCache().put("move_dimId", null);

        // Exactly one row must be selected; zero and two or more rows each end with a tip and no
        // cache values beyond the reset.
        if(rows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "EbRollBudgetPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        } else if (rows.size() == 1) {
            // The forEach runs once because the size is 1, so a return inside the lambda ends the
            // whole removal.
            rows.forEach((row) -> {
             // 存在初始化记录时，不允许删除
                QFilter q1 = new QFilter("rollconfig", "=", row.getPrimaryKeyValue());
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_rollinitrecord", "id", new QFilter[]{q1});
                if(dynamicObject != null){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不允许删除已有初始化记录的滚动预算规则。",
                                    "EbRollBudgetPlugin_8", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // 滚动预算移除前 一个周期类型中 只有该滚动预算使用时，才能删除维度成员；否则只删除该 滚动预算
                QFilter qFilter = new QFilter("model", "=", model);
                QFilter qFilter2 = new QFilter("number", "=", SysDimensionEnum.DataType.getNumber());
                // Looks up the model's data-type dimension by its system number; the id is cached
                // as move_dimId for deleteDimMember and deleteViewMember.
                DynamicObject dynamicObject1 = QueryServiceHelper.queryOne("epm_dimension", "id, number", new QFilter[]{qFilter.and(qFilter2)});
                Long dimensionId = dynamicObject1.getLong("id");
                getPageCache().put("move_dimId", dimensionId.toString());
                DynamicObject rollConfigDy = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "eb_rollconfig", "id,number,startdate.number");
             // True only when no other rule of the same model shares this rule's start-date
             // number. Example: rules A and B both start at the same period number; removing A
             // finds B, so only A is deleted and the data-type member stays.
             boolean deleteDataType = !QueryServiceHelper.exists("eb_rollconfig", new QFilter[]{
                     new QFilter("model", "=", model),
                     new QFilter("startdate.number","=", rollConfigDy.getString("startdate.number")),
                     new QFilter("number","!=",rollConfigDy.getString("number"))});

             if(deleteDataType){

                 // The data-type member tied to the start-date period; when none exists,
                 // move_memId stays null and confirmCallBack skips member deletion.
                 DynamicObject dataTypeDy = RollBudgetServiceHelper.getInstance().getDataType(model, rollConfigDy.getString("startdate.number"));
                 if(dataTypeDy != null){
                     Long memId = dataTypeDy.getLong("id");
                     String parenId = dataTypeDy.getString("parent_id");
                     getPageCache().put("move_memId", memId.toString());
                     getPageCache().put("move_parenId", parenId);
                     // move_number is not reset at the start of toRemove, but confirmCallBack also
                     // requires move_memId, which is, so only a member found in this pass is
                     // deleted.
                     getPageCache().put("move_number", dataTypeDy.getString("number"));



                     List<Map<String, Object>> objs = DimensionServiceHelper.getAllChildrenObject(
                             "epm_datatypemembertree", model, dimensionId, memId, "id,number", true);

                     // Collects the ids of the member's subtree so the quote check covers every
                     // member deleteDimMember would remove.
                     Set<Long> memberIds = objs.stream().map(p -> (Long) p.get("id")).collect(Collectors.toSet());
                     //校验是否已被引用 已被引用 不能删
                     QuoteCheckResult quote = QuoteRegDataCheck.get().checkQuoteResult(QuoteBuilder.build(model, dimensionId, memberIds));
                     // Any quote on any of these members stops removal with the quote details, and
                     // no confirmation is shown.
                     if (quote.isHasQuote()) {
                         this.getView().showMessage(
                                 ResManager.loadKDString("数据类型被引用，去除引用才可执行删除。",
                                         "EbRollBudgetPlugin_9", "epm-eb-formplugin", new Object[0]),
                                 quote.getMsg(), MessageTypes.Default);
                         return;
                     }
                 }
             }
                // Deletion happens only after the user answers this dialog, in confirmCallBack
                // under the BTN_REMOVE callback id.
                this.getView().showConfirm(ResManager.loadKDString("确认删除所选记录？",
                                "EbRollBudgetPlugin_10", "epm-eb-formplugin", new Object[0]), MessageBoxOptions
                        .OKCancel,new ConfirmCallBackListener(BTN_REMOVE, EbRollBudgetPlugin.this));

            });
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("不允许同时删除多行数据。",
                    "EbRollBudgetPlugin_11", "epm-eb-formplugin", new Object[0]));
            return;
        }
    }

    /**
     * 获取模型数据类型对应的所有动态对象
     * @param modelObj
     * @return
     */
    protected List<Dataset> getDataSets(DynamicObject modelObj){
        // Returns the model's datasets that use the data-type dimension.
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(modelObj, SysDimensionEnum.DataType.getNumber());
        return datasets;
    }

    
    /**
     * 删除维度成员/更新是否子节点
     */
    private void deleteDimMember() {

        // Reads the values toRemove stored in the page cache, so this runs only after that call
        // for the same selection; move_dimId and move_parenId must parse as longs.
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        String selectMemberId = this.getPageCache().get("move_memId");
        // 维度数据类型number
        String dimNum = SysDimensionEnum.DataType.getNumber();
        // 数据类型维度Id
        Long dimensionId = Long.valueOf(this.getPageCache().get("move_dimId"));
        String memberKey = "epm_datatypemembertree";

        // 隶属父ID
        String parenId = this.getPageCache().get("move_parenId");
        String move_number = this.getPageCache().get("move_number");

        List<Long> deleteIds = new LinkedList<>();
        List<String> deleteMemNum = new LinkedList<>();

        // Gets the member and its descendants in the data-type member tree; their ids drive every
        // delete below and their numbers go into the log text.
        List<Map<String,Object>> allChildenObject = DimensionServiceHelper.getAllChildrenObject(memberKey,
                modelId, dimensionId, Long.valueOf(selectMemberId),
                "id,number", true);
        for(Map<String,Object> ob : allChildenObject){
            deleteIds.add((Long)ob.get("id"));
            deleteMemNum.add((String)ob.get("number"));
        }

        // Database work runs in a new transaction; any error marks it for rollback and is rethrown
        // as a KDBizException carrying the original message.
        try (TXHandle tx = TX.requiresNew("deleteMember")) {
            try {
                DeleteServiceHelper.delete(memberKey, new QFilter[]{new QFilter("id", "in", deleteIds)});
                // After the subtree is removed, the parent's leaf flag is recalculated from its
                // remaining children.
                DimensionServiceHelper.updateIsLeafByParentId(Long.valueOf(parenId), modelId,dimensionId, memberKey);
                // 记录操作日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除维度成员",
                        "EbRollBudgetPlugin_12",  "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除%1$s维度的成员%2$s",
                        "EbRollBudgetPlugin_14","epm-eb-formplugin");
                // Logs as "delete" with the dimension number and the comma-joined member numbers
                // filling the two placeholders.
                writeLog(null, "delete", opName,opDesc, new String[]{dimNum, String.join(",", deleteMemNum)});

                // Member permission records for the deleted ids are removed in the same
                // transaction.
                MembPermRecordUtil.delDetailRecordByMembIds(modelId,dimensionId,deleteIds);

                // 删除 viewId
                updateViewMembers(deleteIds);

            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
            // 同步删除立方中的数据类型成员
            if(deleteIds.size()>0) {
                // Cube sync runs after the guarded block but still inside the transaction scope,
                // so a failure here is not turned into a rollback by the catch above.
                syncOlapMember(allChildenObject, modelId, dimNum, parenId, move_number);
            }
        }
    }
    
    /**
     * Drops the deleted member numbers from cube datasets and rebuilds the parent member in the
     * cube from the children that remain; it does nothing when the model does not need OLAP DML.
     */
    private void syncOlapMember(List<Map<String, Object>> allmembers, long modelId, String dimNumber, String parentId, String delNumber) {
        if(allmembers == null || allmembers.isEmpty()) {
            return;
        }
        List<String> list = new ArrayList<>(allmembers.size());
        allmembers.forEach(x -> list.add((String) x.get("number")));
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (ShrekOlapServiceHelper.needDMLOlap(dy)) {
            //删除
            List<Dataset> daList = DatasetServiceHelper.getDatasetsForDelete(dy, dimNumber);
            List<Dataset> allList = DatasetServiceHelper.getDatasets(dy, dimNumber);
            Model model = Model.of(dy);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(dy);
            ShrekOlapServiceHelper.dropCubeMembers(model, daList, dimNumber, list);
            //刷新父节点
            String modelEntity = SysDimensionEnum.DataType.getMemberTreemodel();
            String memFields = "id,number,dseq,aggoprt,isleaf,storagetype,level";
            // parentId must be a numeric string; a null or non-numeric value throws here.
            long pId = Long.parseLong(parentId);
            DynamicObject memberParent = BusinessDataServiceHelper.loadSingleFromCache(modelEntity, memFields,
                    new QFilter[]{new QFilter("id", "=", pId)});

            List<DynamicObject> children = DimensionServiceHelper.queryChildren(
                    memFields, pId, modelEntity);

            // 删除的数据去除 此时还未删除
            children = children.stream().filter(x -> !delNumber.equals(x.getString("number")))
                    .collect(Collectors.toList());
            ShrekOlapServiceHelper.updateCubeMember(model, allList, dimNumber, Member.of(memberParent, children), config);

        }
        
    }

    /**
     * Removes member-quote records registered for the given rule ids under the RollBudget resource
     * type by calling the MemberQuoteService through the dispatch service; null or empty input
     * makes no call.
     */
    private void deleteQuto(List<Long> resourceIds) {
        if(resourceIds == null || resourceIds.size() == 0) {
            return;
        }
        DispatchServiceHelper.invokeBizService("epm","eb",
                "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.RollBudget.getType(), resourceIds});
    }

    /**
     * 更新视图成员
     * 
     * @param deleteIds 要删除的成员ID
     */
    private void updateViewMembers(List<Long> deleteIds) {
        // 查询视图成员
        if (deleteIds.size() > 0) {
            // Each view member that references a deleted member is removed together with its own
            // view subtree.
            List<Long> viewMemberIds = DimensionViewServiceHelper.getInstance().queryViewIdsByMemberId(deleteIds);
            for (Long viewMemberId : viewMemberIds) {
                deleteViewMember(viewMemberId);
            }
        }
    }

    /**
     * Deletes a view member and its view descendants, then recalculates the leaf flag of its
     * parent when it has a nonzero parent.
     */
    private void deleteViewMember(Long viewMemberId) {
        String move_memId = this.getPageCache().get("move_memId");
        // Falls back to the cached member id, or 0 when none is cached, only when viewMemberId is
        // null.
        Long selectMemberId = (move_memId != null) ? Long.parseLong(move_memId) : 0L;
        if (viewMemberId != null) {
            selectMemberId = viewMemberId;
        }
        String dimId = this.getPageCache().get("move_dimId");
        Long modelId = ((DynamicObject)this.getModel().getValue("model")).getLong("id");
        String memberKey = "eb_viewmember";
        List<Long> allIds = DimensionServiceHelper.getAllViewChildrenId(memberKey, modelId, Long.valueOf(dimId), selectMemberId, true);
        // The parent is read before the delete, because after it the row holding the parent
        // reference is gone.
        DynamicObject parent = QueryServiceHelper.queryOne(memberKey, "parent", new QFilter[]{new QFilter("id", "=", selectMemberId)});
        DeleteServiceHelper.delete(memberKey, new QFilter[]{new QFilter("id", "in", allIds)});
        if (parent != null) {
            Long parentId = parent.getLong("parent");
            if (parentId != null && parentId != 0L) {
                DimensionServiceHelper.updateIsLeafByParentId(parentId, modelId, Long.parseLong(dimId), memberKey);
            }
        }
    }

    /**
     * Acts only on a Yes result for the BTN_REMOVE callback; every other dialog result or callback
     * id returns at once.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() != event.getResult().getValue() || !BTN_REMOVE.equals(callBackId)) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        // Uses the rows selected at the moment of confirmation, which toRemove required to be
        // exactly one.
        ListSelectedRowCollection rows = billList.getSelectedRows();
        List<Long> deleteIds = new ArrayList<>(rows.size());
        for(ListSelectedRow row:rows){
            deleteIds.add((Long)row.getPrimaryKeyValue());
        }
        DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("eb_rollconfig").getDataEntityType(),
                deleteIds.toArray());
        // Quote records keyed by the deleted rule ids are removed right after the rules
        // themselves.
        deleteQuto(deleteIds);

        // 删除维度数据
        String move_memId = this.getPageCache().get("move_memId");
        String move_number = this.getPageCache().get("move_number");
        // Member deletion requires both cached values to be non-empty, which toRemove sets only
        // when no other rule shares the start period and a data-type member exists.
        if(StringUtils.isNotEmpty(move_memId) && StringUtils.isNotEmpty(move_number)){
            deleteDimMember();
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "EbRollBudgetPlugin_15", "epm-eb-formplugin", new Object[0]));

        reFreshBillList();

        // 记录操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("删除","EbRollBudgetPlugin_13",  "epm-eb-formplugin");
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("删除ID：%1$s。",
                "EbRollBudgetPlugin_18","epm-eb-formplugin");
        // The log uses the list form's app and form ids, with the deleted id list such as "[123]"
        // as the placeholder value.
        OperationLogUtil.log(getView().getFormShowParameter().getAppId(), getView().getFormShowParameter().getFormId(),
                null, "delete", opName,opDescription,new String[]{deleteIds.toString()});
    }

    /**
     * 修改滚动预算
     */
    private void toUpdate(){
        // Editing needs exactly one selected row; none or several each end with their own tip.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        if(rows.size() < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要修改的记录。",
                            "EbRollBudgetPlugin_16", "epm-eb-formplugin", new Object[0]));
            return;
        }else if(rows.size() > 1){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一行记录进行修改。",
                            "EbRollBudgetPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Primary keys are cast to Long, so list rows are expected to carry Long keys.
        Long pkId = (Long) rows.get(0).getPrimaryKeyValue();

        // The page id is the list's page id with the record id appended, for example "abc" and 123
        // give "abc123".
        String pageId = getView().getPageId() + pkId;
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_rollconfig");
        openParameter.put("pkId", pkId.toString());
        FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);

        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The form opens in EDIT status and also gets the record id as "rollconfigId" and the text
        // "edit" as "status".
        param.setStatus(OperationStatus.EDIT);
        param.setPageId(pageId);
        param.setShowTitle(true);

        param.setCustomParam("rollconfigId", pkId);
        param.setCustomParam("status", "edit");

        DynamicObject value = (DynamicObject)this.getModel().getValue("model");

        // The model check comes after the parameters are built; without a model an error
        // notification is shown and no form opens.
        if(value == null){
            getView().showErrorNotification(ResManager.loadKDString("请先选择体系",
                    "EbRollBudgetPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        param.setCustomParam("model",value.getLong("id"));

        // 显示单据弹窗
        param.setCloseCallBack(new CloseCallBack(this, "bar_close"));
        this.getView().showForm(param);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Any closed child form, whatever its callback id, triggers a list refresh with the
        // selection cleared.
        reFreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList){
            BillList billList = (BillList)e.getSource();
            if ("billlistap".equals(billList.getKey())) {
                // Without a selected model, getModelId returns 0, so the list shows only rows
                // whose model equals 0; rows are listed newest id first.
                e.getQFilters().add(new QFilter("model", "=", getModelId()));
                e.setOrderBy("id desc");
            }
        }
    }

    /**
     * Returns the selected model's id, or 0 when the field is empty, and never null.
     */
    @Override
    public Long getModelId() {
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (null != model) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

}
