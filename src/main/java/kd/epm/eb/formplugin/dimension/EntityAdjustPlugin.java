/*
 * Backs a form for reorganizing the entity dimension of a model: the user moves members from a
 * left tree (or picks them by property on a second tab) under a target in a right tree, then
 * submits all moves in one batch. Both trees are built from the same view-scoped parameters and
 * cached as TreeNode data in the page cache. Each move edits both visible trees and both cached
 * trees. It also records, in a JSON map in the page cache, each member id against its original
 * parent and current parent joined by @. Submit turns that map into member to new parent and runs
 * a batch move action, then releases the dimension modify lock and closes. Cancel and view
 * switching ask for confirmation first when moves are pending.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.EntityAdjustTreeBuilder;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;
import kd.epm.eb.formplugin.dimension.action.MoveBatchMoveAction;
import kd.epm.eb.formplugin.dimension.utils.CheckDecomposeUtils;
import kd.epm.eb.formplugin.dimension.utils.CheckOffsetUtils;
import kd.epm.eb.formplugin.dimension.utils.MemberCheckUtils;
import kd.epm.eb.formplugin.memberf7.newf7.base.SearchControlPojo;
import kd.epm.eb.formplugin.memberf7.newf7.face.ISearchTree;
import kd.epm.eb.formplugin.utils.PluginUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the before-F7 listener for the view field and overrides the ISearchTree
 * defaults with cache keys, so searching reads the same cached trees that moves edit.
 */
public class EntityAdjustPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ISearchTree, TreeNodeQueryListener {
	
	private static final Log log = LogFactory.getLog(EntityAdjustPlugin.class);


    /**左树**/
    private static final String LEFT_TREE = "lefttree";
    /**右树**/
    private static final String RIGHT_TREE = "righttree";

    /**
     * Page cache keys for the view id before and after the latest view change, stored as decimal
     * strings or as an empty string when that side was null. changeView and the reject path of the
     * switch confirmation read them back.
     */
    private static final String VIEW_OLD_VALUE = "view_old_value";
    private static final String VIEW_NEW_VALUE = "view_new_value";

    /**移动**/
    private static final String BTN_MOVE = "btnmove";
    /**提交**/
    private static final String BTN_SUBMIT = "btnsubmit";
    /**取消**/
    private static final String BTN_CANCEL = "btncancel";

    /**
     * Callback ids given to each confirmation dialog; confirmCallBack dispatches on them.
     */
    private static final String CALLBACK_SUBMIT = "callBack_submit";
    private static final String CALLBACK_CANCEL = "callBack_cancel";
    private static final String CALLBACK_SWITCH_F7 = "callBack_switchF7";

    /**左树成员缓存**/
    private static final String LEAF_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_" + LEFT_TREE;
    /**左树属性缓存**/
    private static final String LEAF_PROPERTY_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_treeproperty";
    /**右树缓存**/
    private static final String RIGHT_CACHE_KEY = "CACHE_F7_TREE_MEMBER_NODE_DATA_" + RIGHT_TREE;
    /**缓存已移动的节点ID**/
    private static final String ENTITY_MOVE_NODE_IDS = "entityMoveNodeIds";
    
    /**
     * Caches the model id from the form's custom parameters, hooks the view F7 and the three
     * buttons, then calls innerInitialize.
     */
    @Override
    public void initialize() {
        super.initialize();
        IPageCache pageCache = getPageCache();

        pageCache.put("model", IDUtils.toString(PluginUtils.getCustomParams(getView(), "model")));

        // The null check lets initialization proceed on a layout without a view field.
        BasedataEdit _f7View = getControl("view");
        if (_f7View != null) {
            _f7View.addBeforeF7SelectListener(this);
        }

        this.addClickListeners(BTN_MOVE, BTN_SUBMIT, BTN_CANCEL);

        this.innerInitialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * The view field is set before the trees are built, because initTree scopes both trees by the
     * returned view id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //初始化视图和树
        Long initViewId = this.initView();
        this.initTree(initViewId);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The combo items come from getF7Param, whose custom range lists ALL, ALL_EXCLUDE and
        // ALL_DETAIL and whose default is ALL.
        MemberF7Parameter f7Param = this.getF7Parameter();
        if(f7Param == null){
            return;
        }

        ComboEdit showScope = this.getControl("showscope");
        showScope.setComboItems(f7Param.getRangeItems());
        setDefaultValue(f7Param, "showscope");
    }

    /**
     * Writes the default range index as a string into the given field. It falls back to
     * RangeEnum.ONLY when the parameter has no default; with the parameter from getF7Param the
     * default is ALL.
     */
    protected void setDefaultValue(MemberF7Parameter f7Param, String controlKey){
        if(f7Param.getDefRangeValue() != null){
            getModel().setValue(controlKey,
                    String.valueOf(f7Param.getDefRangeValue().getIndex()));
        } else {
            getModel().setValue(controlKey,
                    String.valueOf(RangeEnum.ONLY.getIndex()));
        }
    }

    /**
     * Rebuilds both trees for one view. Search text on both sides is cleared first, then the move
     * record and every cached tree are dropped, so the builders write fresh caches with no
     * leftover moves.
     */
    private void initTree(Long viewId) {
        this.removeLeftSearchText();
        this.removeRightSearchText();

        this.clearCache();

        this.initLeftTree(viewId);
        this.initRightTree(viewId);
    }

    /**
     * Passing null to each put method removes the key rather than storing an empty value, so a
     * later getMoveNodeIds returns a new empty map.
     */
    private void clearCache() {
        //清除移动记录和左右树的节点
        this.putMoveNodeIds(null);
        this.putLeftTreeCache(null);
        this.putLeftPropertyTreeCache(null);
        this.putRightTreeCache(null);
    }

    /**
     * Sets the viewId custom parameter on the view field and returns the same value for building
     * the trees.
     */
    private Long initView() {
        Long viewId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "viewId"));
        this.getModel().setValue("view", viewId);

        return viewId;
    }
    
    /**
     * Returns the id of the view currently chosen on the form, or null when the field is empty;
     * used when resolving property selections.
     */
    protected Long getViewId() {
    	DynamicObject view = (DynamicObject)this.getModel().getValue("view");
    	if (view != null) {
    		return view.getLong("id");
    	}
    	return null;
    }

    /**
     * Builds the left tree with every node loaded, root not selectable and offset entries
     * excluded, then builds the property tree of the other tab. Loading everything matters because
     * range expansion, checkCanMove and moveNode look nodes up in the cached TreeNode rather than
     * in the control.
     */
    private void initLeftTree(Long viewId) {
        //左树
        MemberF7Parameter f7Param = this.getF7Param(viewId);
        f7Param.setStepLoad(false); // 一次性加载所有树节点
        f7Param.setFunctionType(1);
        f7Param.setCanSelectRoot(false);// 不可选根节点
        f7Param.addCustomCommFilter(new QFilter("isoffsetentry", QCP.equals, '0'));
        EntityAdjustTreeBuilder.get(f7Param).setTreeKey(LEFT_TREE).buildTree(this.getControl("lefttree"), this.getPageCache());
        
        this.initPropertyTree();
    }

    /**
     * Uses the same base parameters and offset filter as the left tree but keeps the builder's
     * default loading, root selection and function type.
     */
    private void initRightTree(Long viewId) {
        //右树
        MemberF7Parameter f7Param = this.getF7Param(viewId);
        f7Param.addCustomCommFilter(new QFilter("isoffsetentry", QCP.equals, '0'));
        EntityAdjustTreeBuilder.get(f7Param).setTreeKey(RIGHT_TREE).buildTree(this.getControl("righttree"), this.getPageCache());
    }

    /**
     * Builds a fresh parameter on each call from the form's custom parameters, so the left and
     * right trees never share one instance. The view is applied only when the id is non-null.
     * Permission checks and tree cutting are off, leaves are shown and the range type is
     * customized.
     */
    protected MemberF7Parameter getF7Param(Long viewId) {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));

        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        String dimensionNumber = (String) PluginUtils.getCustomParams(getView(), "dimensionNumber");
        String dimensionName = (String) PluginUtils.getCustomParams(getView(), "dimensionName");

        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setFields("id,name,number,parent.id,isleaf,memberid,membersource");
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimensionId);
        f7Param.setDimensionNumber(dimensionNumber);
        f7Param.setDimensionName(dimensionName);

        if(IDUtils.isNotNull(viewId)){
            f7Param.setViewId(viewId);
        }
        f7Param.setEntityNumber(SysDimensionEnum.Entity.getMemberTreemodel());
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        f7Param.setShowLeaf(true);
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);

        // 范围选项：全部（ALL）、仅下级（ALL_EXCLUDE）、仅明细（ALL_DETAIL）
        List<String> range = Lists.newArrayList(RangeEnum.ALL.getIndStr(), RangeEnum.ALL_EXCLUDE.getIndStr() ,
                RangeEnum.ALL_DETAIL.getIndStr()
        );
        f7Param.setCusRange(range);
        f7Param.setDefRangeValue(RangeEnum.ALL);
        f7Param.setShowCustomProperty(true);

        return f7Param;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if("view".equals(evt.getProperty().getName())){
            beforeF7Select_view(evt);
        }
    }

    /**
     * 视图F7按体系和维度过滤
     * @param evt
     */
    protected void beforeF7Select_view(BeforeF7SelectEvent evt) {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The field's own filters are kept and the model and dimension conditions are appended, so
        // the list offers only views of this model and dimension; a new list is used when the
        // field has none.
        List<QFilter> filters = ((BasedataEdit) evt.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("dimension", QCP.equals, dimensionId));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        //切换视图
        if("view".equals(evt.getProperty().getName())){
            this.propertyChanged_view(evt);
        }
    }


    /**
     * Caches the old and new view ids, then undoes, rebuilds or asks. cacheOldView is read before
     * being overwritten. Example: with moves pending, the user switches from view 10 to 20 and
     * rejects the prompt, so the field is set back to 10. If that reset raises this event, its new
     * value 10 equals the cached old value 10, so the pending change is cleared without
     * rebuilding.
     */
    protected void propertyChanged_view(PropertyChangedArgs evt) {
        // An event without change data is ignored.
        if(evt.getChangeSet() == null || evt.getChangeSet().length == 0){
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String cacheOldView = pageCache.get(VIEW_OLD_VALUE);

        ChangeData changeData = evt.getChangeSet()[0];
        // 视图旧值
        String oldView = changeData.getOldValue() != null ? String.valueOf(((DynamicObject) changeData.getOldValue()).getLong("id")) : "";
        pageCache.put(VIEW_OLD_VALUE, oldView);
        // 视图新值
        String newView = changeData.getNewValue() != null ? String.valueOf(((DynamicObject) changeData.getNewValue()).getLong("id")) : "";
        pageCache.put(VIEW_NEW_VALUE, newView);

        if (newView.equals( cacheOldView )){
            //又切换回来了，等于没切换
            this.clearViewChange();
            return;
        }
        // Pending moves decide whether switching needs confirmation; the answer arrives in
        // confirmCallBack under CALLBACK_SWITCH_F7.
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if(moveNodeIds == null || moveNodeIds.isEmpty()){
            //没移动直接切换视图
            this.changeView();
        } else {
            //提示是否切换和清空移动
            String title = ResManager.loadKDString("当前视图有成员移动记录，是否放弃当前的移动记录并且切换视图？", "EntityAdjustPlugin_12", "epm-eb-formplugin");
            this.getView().showConfirm(title, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_SWITCH_F7, this));
        }
    }
    
    /**
     * Forgets both cached view ids, so the next change starts with no cached old value.
     */
    private void clearViewChange() {
    	IPageCache pageCache = this.getPageCache();
    	pageCache.remove(VIEW_OLD_VALUE);
        pageCache.remove(VIEW_NEW_VALUE);
    }


    /**
     * Applies the cached view change after the move record and tree caches are cleared.
     */
    private void changeView(){
        IPageCache pageCache = this.getPageCache();

        // Both ids must be read before clearViewChange removes them.
        String oldView = pageCache.get(VIEW_OLD_VALUE);
        String newView = pageCache.get(VIEW_NEW_VALUE);
        //清除移动记录和左右树的节点
        this.clearCache();

        this.clearViewChange();


        // If the field was emptied, the old view is written back and refreshed instead of building
        // trees for no view. Example: old 10 and new empty restores 10; old 10 and new 20 rebuilds
        // for 20; both empty does nothing.
        if(StringUtils.isEmpty(newView) && StringUtils.isNotEmpty(oldView)){
            this.getModel().setValue("view", Long.parseLong(oldView));
            this.getView().updateView("view");
        } else if(StringUtils.isNotEmpty(newView)){
            this.initTree(Long.parseLong(newView));
        }
    }


    /**
     * After the button switch, every click is also passed to click_search, so search controls are
     * handled here as well as the three buttons.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case BTN_MOVE:
                this.click_move();
                break;
            case BTN_SUBMIT:
                this.click_submit();
                break;
            case BTN_CANCEL:
                this.click_cancel();
                break;
            default:
                break;
        }
        //搜索
        this.click_search(evt);
    }

    /**
     * Validates the current selections and moves only when every check passed; any exception is
     * logged and shown as an error notification instead of failing the request.
     */
    protected void click_move() {
        try {
            TreeInfo info = this.checkCanMove();
            if (info.canMove) {
                this.moveNode(info);
            }
        } catch (Exception ex) {
            log.error("move-error", ex);
            this.getView().showErrorNotification(ResManager.loadResFormat("组织批量调整错误（%1）","MoveBatchMoveAction_0", "epm-eb-formplugin",ex.getMessage()));
        }
    }

    /**
     * Refuses when nothing has been moved. Otherwise it shows a confirmation whose detail text
     * lists four areas the adjustment affects; the move itself runs in callBack_submit after the
     * user confirms.
     */
    protected void click_submit() {
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if(moveNodeIds == null || moveNodeIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有需要移动的组织，请检查。", "EntityAdjustPlugin_11", "epm-eb-formplugin"),2000);
            return;
        }
        String title = ResManager.loadKDString("提交后当前组织视图会按调整后的组织树进行更新，该调整不可撤销，是否进行调整操作？", "EntityAdjustPlugin_5", "epm-eb-formplugin");
        StringBuilder sb = new StringBuilder();
        //提交前弹出提示：请检查审视组织调整对以下方面的影响：\\r\\n1、与调整组织相关的编制视图或统计分析视图；\\r\\n2、与调整组织相关的业务规则、勾稽关系；\\r\\n3、与调整组织相关的预算控制维度成员映射；\\r\\n4、与调整组织相关的维度成员关系。
        sb.append(ResManager.loadKDString("请检查审视组织调整对以下方面的影响：", "EntityAdjustPlugin_10", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("1、与调整组织相关的编制视图或统计分析视图；", "EntityAdjustPlugin_18", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("2、与调整组织相关的业务规则、勾稽关系；", "EntityAdjustPlugin_19", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("3、与调整组织相关的预算控制维度成员映射；", "EntityAdjustPlugin_20", "epm-eb-formplugin")).append("\\r\\n")
                .append(ResManager.loadKDString("4、与调整组织相关的维度成员关系。", "EntityAdjustPlugin_21", "epm-eb-formplugin"));
        this.getView().showConfirm(title, sb.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_SUBMIT, this));
    }

    /**
     * Decides from the parsed move map. With no pending moves it closes at once without asking the
     * parent to refresh.
     */
    protected void click_cancel() {
        Map<Long, Long> memberParentMap = this.getMemberParentMap();
        if(memberParentMap.isEmpty()){
            this.closeAndReleaseMutex(false);
        } else {
            //弹出提示
            String title = ResManager.loadKDString("还有未提交的移动操作，是否继续退出？", "EntityAdjustPlugin_13", "epm-eb-formplugin");
            this.getView().showConfirm(title, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALLBACK_CANCEL, this));
        }

    }

    /**
     * 关闭，并且释放互斥锁
     */
    protected void closeAndReleaseMutex(boolean refreshParent){
        // Closing happens in finally, so a failure while releasing the modify lock on
        // epm_dimension for this dimension still closes the form. The refresh flag is still
        // returned to the parent when requested.
        try{
            String dimensionId = IDUtils.toString(PluginUtils.getCustomParams(getView(), "dimensionId"));
            MutexHelper.release("epm_dimension", "modify", dimensionId);
            
        }
        finally{
        	if (refreshParent) {
        		// 传递关闭的标识
        		this.getView().returnDataToParent("refreshMemberCloseBack");
        	}
           
            this.getView().close();
        }
    }

    /**
     * Any answer other than Yes aborts. Only the view switch needs undoing, which is done by
     * writing the cached old view back to the field and refreshing it. Yes dispatches to the
     * handler for the callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (MessageBoxResult.Yes != event.getResult()) {
            if(CALLBACK_SWITCH_F7.equals(event.getCallBackId())){
                IPageCache pageCache = this.getPageCache();
                String oldView = pageCache.get(VIEW_OLD_VALUE);
                this.getModel().setValue("view", Long.parseLong(oldView));
                this.getView().updateView("view");
            }
            return;
        } else {
            switch (event.getCallBackId()) {
                case CALLBACK_SUBMIT:
                   this.callBack_submit();
                    break;
                case CALLBACK_SWITCH_F7:
                    this.changeView();
                    break;
                case CALLBACK_CANCEL:
                    this.callBack_cancel();
                    break;
                default:
                    break;
            }
        }
    }

    protected void callBack_cancel() {
        this.closeAndReleaseMutex(false);
    }

    /**
     * Runs the batch move for the current model, dimension and view, passing 0 when no view is
     * set. The action runs its before step, does the move only when that step succeeded, and
     * always runs its after step. Then the form closes with the refresh flag and the collected
     * stats are logged, even when the move throws.
     */
    protected void callBack_submit() {
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        DynamicObject view = (DynamicObject) this.getModel().getValue("view");
        try{
            Map<Long, Long> memberParentMap = this.getMemberParentMap();
            // With no recorded moves the method does nothing and the form stays open.
            if(!memberParentMap.isEmpty()){
                DimManagerInfo dimInfo = new DimManagerInfo();
                dimInfo.setModel(modelId);
                dimInfo.setDimension(dimensionId);
                dimInfo.setView(view != null ? view.getLong("id") : 0L);

                MoveBatchMoveAction batchMove = new MoveBatchMoveAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                batchMove.setMemberParentMap(memberParentMap);
                LogStats stats = new LogStats("member-log:");
                stats.addInfo("begin-batchMove-entity.");
                batchMove.setStats(stats);

                try {
                    batchMove.beforeAction();
                    if (batchMove.isBeforeAction()) {
                        batchMove.doAction();
                    }
                } finally {
                    batchMove.afterAction();
                    this.closeAndReleaseMutex(true);
                    log.info(stats.toString());
                }
            }
        } catch (Exception ex){
            // When the exception comes from the batch move, the inner finally has already closed
            // this form. The error is therefore shown on the parent view and pushed to it with
            // sendFormAction.
            log.error("move-submit-error:", ex);
            this.getView().getParentView().showErrorNotification(ResManager.loadResFormat("组织批量调整错误（%1）","MoveBatchMoveAction_0", "epm-eb-formplugin",ex.getMessage()));
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 获取成员移动后的父成员
     * @return key 成员id， value 父id
     */
    protected Map<Long, Long> getMemberParentMap(){
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        if(moveNodeIds == null || moveNodeIds.isEmpty()){
            return Collections.emptyMap();
        }
        // Each stored value is original-parent@current-parent, so index 1 is the member's new
        // parent. Example: key 101 with value 200@305 maps 101 to 305. Move order is kept.
        Map<Long, Long> memberParentMap = Maps.newLinkedHashMapWithExpectedSize(moveNodeIds.size());
        for (Map.Entry<String, String> entry : moveNodeIds.entrySet()) {
            String[] parents = entry.getValue().split("@");
            memberParentMap.put(IDUtils.toLong(entry.getKey()), IDUtils.toLong(parents[1]) );
        }

        return memberParentMap;
    }

    /**
     * Carries the result of checkCanMove into moveNode: the selected source ids, those ids with
     * their subtrees, the two cached trees and the focused target.
     */
    public static class TreeInfo {
        /**
         * 组织移动的开始节点Id
         */
        public List<String> srcNodeIds = null;
        /**
         * Filled from every source node during checking and used to reject a target inside a moved
         * subtree.
         */
        public Set<String> srcAllNodeIds = null;
        /**
         * 左边的树
         */
        public TreeNode leftTree = null;
        /**
         * 移动的目标节点Id
         */
        public String destNodeId = null;
        /**
         * 右边的树
         */
        public TreeNode rightTree = null;

        /**
         * Set only after every check in checkCanMove passed.
         */
        public boolean canMove = false;
    }

    /**
     * Looks up the view's root member, collects and validates the sources, then the target. It
     * stops at the first failed rule with a tip and canMove still false. The order is: nothing
     * selected; root selected; an in-group reference member under an in-group reference parent; no
     * target; a target that is an in-group reference; offset and decomposition rules on the
     * parents; target leaf restrictions; a target inside a moved subtree; a target that is a
     * current parent.
     */
    protected TreeInfo checkCanMove() {
        //检查能否移动
        Long modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "model"));
        Long dimensionId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "dimensionId"));
        DynamicObject view = (DynamicObject) this.getModel().getValue("view");
        Long viewId = view.getLong("id");
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("view", "=", viewId);
        builder.add("dimension", "=", dimensionId);
        String memberNumber = "Entity";
        if (!"1".equals(view.getString("source"))) {
            memberNumber += "_" + view.getString("number");// 非来源为1的视图，根成员编码带视图编码
        }
        // Example: a view with source 1 matches root number Entity, while a view numbered V01 with
        // another source matches Entity_V01.
        builder.add("number", "=", memberNumber);
        DynamicObject root = QueryServiceHelper.queryOne("eb_viewmember", "memberid as id", builder.toArray());

        TreeInfo treeInfo = this.getTreeInfo();

        treeInfo.leftTree = this.getLeftTreeCache();
        treeInfo.srcAllNodeIds = Sets.newLinkedHashSet();
        // Sources come from the left tree or the property tab after range expansion and ancestor
        // filtering.
        treeInfo.srcNodeIds = this.getLeftCheckedNodeIds(treeInfo.leftTree);
        //子类可在此过滤移动信息
        this.filterTreeInfo(treeInfo);

        Set<String> srcParentIds = Sets.newLinkedHashSet();
        if(CollectionUtils.isEmpty(treeInfo.srcNodeIds)){
            //未选中
            if(this.isSelectProperty()){
                this.getView().showTipNotification(ResManager.loadKDString("所选属性没有含有属性值的成员，不能进行组织调整。", "EntityAdjustPlugin_22", "epm-eb-formplugin"), 2000);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择左树上需要移动的组织成员。", "EntityAdjustPlugin_0", "epm-eb-formplugin"), 2000);
            }
            return treeInfo;
        }
        for (String srcNodeId : treeInfo.srcNodeIds) {
            TreeNode node = treeInfo.leftTree.getTreeNode(srcNodeId);
            if(StringUtils.equals(node.getId(), root.getString("id"))){
                this.getView().showTipNotification(ResManager.loadKDString("根成员不可移动。", "EntityAdjustPlugin_6", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }

            // A member whose source marks it as an in-group reference may still move unless its
            // parent is one too; the source value is read from the node's long text.
            if(BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(node))) {
                TreeNode parent = treeInfo.leftTree.getTreeNode(node.getParentid());
                if(BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(parent))){
                    this.getView().showTipNotification(ResManager.loadKDString("组内引用成员不能移动。", "EntityAdjustPlugin_7", "epm-eb-formplugin"), 2000);
                    return treeInfo;
                }
            }

            // Current parents are collected so that a move onto a member's own parent can be
            // rejected later.
            srcParentIds.add(node.getParentid());

            // Adds the ids TreeNodeUtils collects from this node into srcAllNodeIds for the
            // subtree check below.
            TreeNodeUtils.getChildrenNodeIds(node, treeInfo.srcAllNodeIds);
        }

        treeInfo.rightTree = this.getRightTreeCache();
        treeInfo.destNodeId = this.getRightSelectedNodeId();
        //子类可在此过滤移动信息
        this.filterTreeInfo(treeInfo);

        // The lookup happens before the emptiness check, so the same tip covers both a missing
        // focus and a focus id absent from the cached right tree.
        TreeNode desNode = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
        if(StringUtils.isEmpty(treeInfo.destNodeId) || desNode == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择右树上目标组织成员。", "EntityAdjustPlugin_1", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }

        MemberCheckUtils utils = MemberCheckUtils.get();
        try {
            if(BaseOperationAction.checkInnerRefSource(true, (String) this.getMemberSource(desNode))){
                this.getView().showTipNotification(ResManager.loadKDString("不能移动到组内引用成员下面。", "EntityAdjustPlugin_8", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }

            // 父成员是合并节点且其下只有当前组织时不允许移动
            Set<Long> _srcNodeIds = new HashSet<>(IDUtils.toLongs(treeInfo.srcNodeIds));
            if(CheckOffsetUtils.get().checkParent(modelId, dimensionId,_srcNodeIds)){
                this.getView().showTipNotification(ResManager.loadKDString("移动成员的父成员下只有当前组织且父成员是合并节点，不允许移动。", "EntityAdjustPlugin_15", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
            // 分解成员，或父成员是分解节点且其下只有当前组织时不允许移动
            if(CheckDecomposeUtils.get().checkParent(modelId, dimensionId,viewId,_srcNodeIds)){
                this.getView().showTipNotification(ResManager.loadKDString("移动成员是分解成员或者移动成员的父成员下只有当前组织且父成员是分解节点，不允许移动。", "EntityAdjustPlugin_16", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
            // The target must be able to stop being a leaf. checkIsLeaf returning false rejects it
            // for its records in this view, and checkIsAllLeaf returning true rejects it for being
            // a leaf in other views too.
            if(!utils.checkIsLeaf(modelId, dimensionId, viewId, CollectionUtils.asSet(IDUtils.toLong(treeInfo.destNodeId)))){
                this.getView().showTipNotification(ResManager.loadKDString("目标成员已经有数据或者控制记录、控制映射、调整记录、申报数据，不能调整成非明细成员。", "EntityAdjustPlugin_2", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }

            if(utils.checkIsAllLeaf(modelId, dimensionId, viewId, CollectionUtils.asSet(IDUtils.toLong(treeInfo.destNodeId)))){
                this.getView().showTipNotification(ResManager.loadKDString("目标成员在其它视图也是明细成员，不能调整成非明细成员。", "EntityAdjustPlugin_14", "epm-eb-formplugin"), 2000);
                return treeInfo;
            }
        } catch (Exception ex){
            // Exceptions from the member checks become a tip with their message instead of failing
            // the click.
            this.getView().showTipNotification(ex.getMessage());
            return treeInfo;
        }

        if (treeInfo.srcAllNodeIds.contains(treeInfo.destNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("需要移动的成员不能移动到自己或者自己的下级成员下面。", "EntityAdjustPlugin_3", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }

        // Example: moving 101, whose parent is 200, onto 200 is rejected here because it would
        // change nothing.
        if (srcParentIds.contains(treeInfo.destNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("移动的成员不能移动到当前成员的父成员的下级。", "EntityAdjustPlugin_4", "epm-eb-formplugin"), 2000);
            return treeInfo;
        }

        treeInfo.canMove = true;
        return treeInfo;
    }

    /**
     * Returns a new holder on each check; overriding it changes the type that checkCanMove fills.
     */
    protected TreeInfo getTreeInfo(){
        return new TreeInfo();
    }
	/**
	 * Does nothing here; checkCanMove calls it once after the sources are collected and again
	 * after the target is read.
	 */
	protected void filterTreeInfo(TreeInfo treeInfo) {

	}


    /**
     * Applies the move to four copies at once: the left and right TreeView controls and the cached
     * left and right TreeNode trees. This keeps later checks and searches in step with what the
     * user sees. For each source, the node is removed everywhere, a parent left without children
     * gets a null child list and is redrawn, and the node is re-added under the target.
     */
    protected void moveNode(TreeInfo treeInfo) {
        Map<String, String> oldParentMap = Maps.newLinkedHashMap();
        TreeView leftTree = (TreeView) this.getControl("lefttree");
        TreeView rightTree = (TreeView) this.getControl("righttree");

        for (String srcNodeId : treeInfo.srcNodeIds) {
            TreeNode srcNode = treeInfo.leftTree.getTreeNode(srcNodeId);

            //原父节点
            oldParentMap.put(srcNode.getId(), srcNode.getParentid());

            leftTree.deleteNode(srcNodeId);
            rightTree.deleteNode(srcNodeId);

            treeInfo.leftTree.deleteChildNode(srcNodeId);
            treeInfo.rightTree.deleteChildNode(srcNodeId);

            TreeNode srcParent = treeInfo.leftTree.getTreeNode(srcNode.getParentid());
            // The old parent is also looked up in the right tree because the same member sits in
            // both trees.
            TreeNode destParent = treeInfo.rightTree.getTreeNode(srcNode.getParentid());
            if (srcParent != null && srcParent.getChildren().isEmpty()) {
                srcParent.setChildren(null);
                leftTree.updateNode(srcParent);
            }
            if (destParent != null && destParent.getChildren().isEmpty()) {
                destParent.setChildren(null);
                rightTree.updateNode(destParent);
            }
            // The same node object, now parented to the target, goes into both controls and both
            // cached targets.
            srcNode.setParentid(treeInfo.destNodeId);
            leftTree.addNode(srcNode);
            rightTree.addNode(srcNode);

            TreeNode destNode = treeInfo.leftTree.getTreeNode(treeInfo.destNodeId);
            if (destNode != null) {
                destNode.addChild(srcNode);
            }
            destNode = treeInfo.rightTree.getTreeNode(treeInfo.destNodeId);
            if (destNode != null) {
                destNode.addChild(srcNode);
            }
        }

        //key 成员ID，value 原始父Id@当前父id
        Map<String, String> moveNodeIds = this.getMoveNodeIds();
        String _parent;
        for (String _srcNodeId : treeInfo.srcNodeIds) {
            _parent = moveNodeIds.get(_srcNodeId);
            // A member without an entry records its parent before this move and the target.
            // Example: 101 under 200 moved to 300 stores 200@300.
            if(_parent == null){
                moveNodeIds.put(_srcNodeId, oldParentMap.get(_srcNodeId) + '@' + treeInfo.destNodeId);
            } else if(StringUtils.equals(_parent, treeInfo.destNodeId + '@' + oldParentMap.get(_srcNodeId))){
                //移动到以前的父节点
                moveNodeIds.remove(_srcNodeId);
            } else {
                // Otherwise the original parent at index 0 is kept and only the current parent
                // changes: 200@300 moved on to 400 becomes 200@400. Moving 200@300 back to 200
                // matches destination@old-parent in the branch above, so the entry is removed and
                // a round trip leaves no pending move.
                String[] _parents = _parent.split("@");
                moveNodeIds.put(_srcNodeId, _parents[0] + '@' + treeInfo.destNodeId);
            }
        }
        // The move map lives in the cache as a JSON string, so changes to the parsed copy count
        // only once written back; the edited trees are written back the same way.
        this.putMoveNodeIds(moveNodeIds);

        this.putLeftTreeCache(treeInfo.leftTree);
        this.putRightTreeCache(treeInfo.rightTree);
    }

    /**
     * 获取左树选中的节点
     * @param treeRoot
     * @return
     */
    protected List<String> getLeftCheckedNodeIds(TreeNode treeRoot) {
        List<String> selectedNodes = null;

        // On the property tab, the checked property values become organization ids for the current
        // view, and any id missing from the cached left tree is dropped.
        if(this.isSelectProperty()){
            //选中的是属性
            TreeView leftTree = this.getControl("treeproperty");
            if (leftTree != null) {
                selectedNodes = leftTree.getTreeState().getCheckedNodeIds();
            }
            //通过属性和组织找到所有的组织
            selectedNodes = queryOrgIdByProperty(selectedNodes, getViewId());
            if(selectedNodes != null){
                Iterator<String> it = selectedNodes.iterator();
                while (it.hasNext()) {
                    if (treeRoot != null && treeRoot.getTreeNode(it.next()) != null) {
                        continue;
                    }
                    it.remove();
                }
            }
        } else {
            //树是当前维度
            TreeView leftTree = this.getControl("lefttree");
            if (leftTree != null) {
                selectedNodes = leftTree.getTreeState().getCheckedNodeIds();
            }
            // On the member tab, a range other than ALL replaces the checked nodes with their
            // direct children or their leaf descendants.
            String range = (String) this.getModel().getValue("showscope");
            if (selectedNodes != null && !StringUtils.isEmpty(range) && !RangeEnum.ALL.getIndStr().equals(range)) {
                selectedNodes = querySelectNodeByRange(treeRoot, selectedNodes, range);
            }
        }

        // Both paths end in filterSelectedNodeIds, so nodes covered by an already kept ancestor
        // are not moved twice.
        return this.filterSelectedNodeIds(selectedNodes, treeRoot);
    }

    /**
     * Expands each checked node by range, and the checked nodes themselves are not kept.
     * ALL_EXCLUDE yields direct children; any other range yields leaf descendants through
     * addDetail. Example: 200 has leaf 201 and child 202, which has leaves 203 and 204.
     * ALL_EXCLUDE gives 201,202 and detail-only gives 201,203,204. Ids missing from the tree are
     * skipped. Null input returns null, which the caller's filter turns into an empty list.
     */
    private List<String> querySelectNodeByRange(TreeNode treeRoot, List<String> selectedNodes, String range){
        if(treeRoot == null || selectedNodes == null || selectedNodes.isEmpty()
                || StringUtils.isEmpty(range)){
            return null;
        }
        //存储按范围展开后的节点
        List<String> nodeIds = new ArrayList<>(selectedNodes.size());
        TreeNode node;
        for (String nodeId : selectedNodes) {
            node = treeRoot.getTreeNode(nodeId);
            if(node == null){
                continue;
            }
            if(RangeEnum.ALL_EXCLUDE.getIndStr().equals(range)) {
                //查询下级 把选中的节点的子节点放进来
                if(node.getChildren() != null) {
                    node.getChildren().forEach(f -> nodeIds.add(f.getId()));
                }
            } else {//仅明细
                addDetail(nodeIds, node);
            }
        }
        return nodeIds;
    }

    /**
     * 把选中的节点下面的明细成员放到idlist中
     * @param nodeIds
     * @param node
     */
    private void addDetail(List<String> nodeIds, TreeNode node){
        if(nodeIds == null || node == null){
            return;
        }
        // A node with a null or empty child list counts as a leaf, which matches how moveNode
        // clears emptied parents.
        if(node.getChildren() == null || node.getChildren().isEmpty()){
            nodeIds.add(node.getId());
        } else {
            for (TreeNode child : node.getChildren()) {
                this.addDetail(nodeIds, child);
            }
        }
    }

    /**
     * True when the left tab pane shows the property tab. This decides where sources come from and
     * which tip appears when none are found.
     */
    protected boolean isSelectProperty(){
        Tab tab = this.getControl("tabapleft");
        return "tabproperty".equals(tab.getCurrentTab());
    }
    
    /**
     * The first node is kept without a check. Each later node is kept unless
     * CollectionUtils.include matches the kept set against that node's ancestor ids, so the result
     * depends on the order of the checked ids. The parent list is reused and cleared before each
     * lookup.
     */
    protected List<String> filterSelectedNodeIds(List<String> selectedNodes, TreeNode treeNode) {
        if(selectedNodes != null && !selectedNodes.isEmpty()){
            List<String> parentIds = Lists.newArrayListWithExpectedSize(32);
            Set<String> selectedNodeIds = Sets.newLinkedHashSetWithExpectedSize(selectedNodes.size());
            for (String nodeId : selectedNodes) {
                if(selectedNodeIds.isEmpty()){
                    selectedNodeIds.add(nodeId);
                } else {
                    parentIds.clear();
                    TreeNodeUtils.getParentIds(nodeId, treeNode, parentIds);
                    if(!CollectionUtils.include(selectedNodeIds, parentIds)){
                        selectedNodeIds.add(nodeId);
                    }
                }
            }
            return new ArrayList<>(selectedNodeIds);
        }
        // Null or empty input yields an immutable empty list, which checkCanMove reports as
        // nothing selected.
        return Collections.emptyList();
    }

    /**
     * Read the trees cached under the keys built from LEFT_TREE and RIGHT_TREE, which the tree
     * builders and moveNode write.
     */
    protected TreeNode getLeftTreeCache() {
        return this.getTreeCache(LEAF_CACHE_KEY);
    }

    protected TreeNode getRightTreeCache() {
        return this.getTreeCache(RIGHT_CACHE_KEY);
    }

    private TreeNode getTreeCache(@NotNull String cacheKey) {
        return F7TreeUtils.getCacheTreeNodeData(this.getPageCache(), cacheKey);
    }

    /**
     * Null removes the key, which is how clearCache drops the tree; otherwise the tree is stored
     * through F7TreeUtils.
     */
    protected void putLeftTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            this.getPageCache().remove(LEAF_CACHE_KEY);
        } else {
            this.putTreeCache(LEAF_CACHE_KEY, treeNode);
        }
    }

    protected void putLeftPropertyTreeCache(TreeNode treeNode){
        if (treeNode == null) {
            this.getPageCache().remove(LEAF_PROPERTY_CACHE_KEY);
        } else {
            this.putTreeCache(LEAF_PROPERTY_CACHE_KEY, treeNode);
        }
    }

    protected void putRightTreeCache(TreeNode treeNode) {
        if (treeNode == null) {
            this.getPageCache().remove(RIGHT_CACHE_KEY);
        } else {
            this.putTreeCache(RIGHT_CACHE_KEY, treeNode);
        }
    }

    private void putTreeCache(@NotNull String cacheKey, @NotNull TreeNode treeNode) {
        F7TreeUtils.cacheTreeNodeData(this.getPageCache(), cacheKey, treeNode);
    }

    /**
     * The target is the focused node of the right tree rather than a checked one, so each move has
     * at most one target.
     */
    protected String getRightSelectedNodeId() {
        TreeView leftTree = (TreeView) this.getControl("righttree");
        if (leftTree != null) {
            return leftTree.getTreeState().getFocusNodeId();
        }
        return null;
    }

    /**
     * The move map is stored as a JSON string; null removes the key.
     */
    protected void putMoveNodeIds(Map<String, String> moveNodeIds){
        if(moveNodeIds == null){
             this.getPageCache().remove(ENTITY_MOVE_NODE_IDS);
        } else {
            this.getPageCache().put(ENTITY_MOVE_NODE_IDS, JSON.toJSONString(moveNodeIds));
        }
    }

    /**
     * Parses with fastjson into a LinkedHashMap so move order survives. A missing or empty entry
     * gives a new mutable empty map, which moveNode fills and writes back.
     */
    protected Map<String, String> getMoveNodeIds(){
        String _cacheStr = this.getPageCache().get(ENTITY_MOVE_NODE_IDS);
        if (StringUtils.isNotEmpty(_cacheStr)) {
            return JSON.parseObject(_cacheStr, LinkedHashMap.class);
        }
        return new LinkedHashMap<>();
    }
    
    /**
     * Builds the parameter without a view id.
     */
    @Override
    public MemberF7Parameter getF7Parameter() {
        return this.getF7Param(null);
    }
    
    /**
     * Member-tree search reads the same cached left tree that moves edit.
     */
    @Override
    public SearchControlPojo getMemberTreePojo() {
    	SearchControlPojo pojo = ISearchTree.super.getMemberTreePojo();
    	pojo.setTreeCacheKey(LEAF_CACHE_KEY);
        return pojo;
    }
    
    /**
     * Property-tree search reads the fixed key CACHE_TREE_PROPERTY_NODE_DATA.
     */
    @Override
    public SearchControlPojo getPropertyTreePojo() {
    	SearchControlPojo pojo = ISearchTree.super.getPropertyTreePojo();
    	pojo.setTreeCacheKey("CACHE_TREE_PROPERTY_NODE_DATA");
        return pojo;
    }
    
    /**
     * The right search key comes from a MemberTreeBuilder given the view-less parameter and the
     * right tree key.
     */
    @Override
    public SearchControlPojo getRightTreePojo() {
    	SearchControlPojo pojo = ISearchTree.super.getRightTreePojo();
    	pojo.setTreeCacheKey(MemberTreeBuilder.get(this.getF7Parameter()).setTreeKey(RIGHT_TREE).getCacheTreeKey());
        return pojo;
    }

    /**
     * The member source is held in the node's long text; a null node gives null, which
     * checkInnerRefSource receives as is.
     */
    public Object getMemberSource(TreeNode node) {
        if (node == null) {
            return null;
        }
        return node.getLongText();
    }
}
