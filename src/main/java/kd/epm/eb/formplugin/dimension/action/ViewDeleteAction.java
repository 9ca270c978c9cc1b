/*
 * Deletes the focused dimension view together with every view below it in the cached view tree.
 * beforeAction runs refusal checks in order: no view id, source "1", no root permission on the
 * model, use as a default view by a business model, reference by a view member, and the member
 * quote check. Only if all of these pass does it ask for confirmation under the callback key
 * "delViewConfirmBack". doAction repeats the quote check and then calls deleteView. deleteView
 * collects the subtree ids, deletes the views and clears default-view pointers in one transaction,
 * logs and notifies, and then removes the views from the cube. afterAction rebuilds the tree on
 * the DimensionManagerList plugin.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

public class ViewDeleteAction extends BaseOperationAction {

    public ViewDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel, @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view,plugin,dataModel,pageCache,dimInfo);
    }

    @Override
    public boolean isCallBack() {
        return true;
    }

    /**
     * 业务操作前，算法实现，校验等
     */
    @Override
    public void beforeAction() {
        // Starts as allowed; each check below either resets the flag to false or returns early, so
        // the confirmation at the end is reached only when all of them pass.
        setBeforeAction(true);

        Long viewId = getDimInfo().getViewId();
        // 若选中的是系统预置内容，不可删除
        boolean isNull = IDUtils.isNull(viewId);
        if (isNull){
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("系统预置视图内容不可删除。", "DimensionManagerList_10", "epm-eb-formplugin"));
            return;
        }

        // A view whose source is "1" is refused with the same preset-view message as one without
        // an id.
        if ("1".equals(getDimInfo().getView().getSource())){
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("系统预置视图内容不可删除。", "DimensionManagerList_10", "epm-eb-formplugin"));
            return;

        }

        // Only a user with root permission on the view's model may delete it.
        if(!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), getDimInfo().getModelId())){
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("当前用户无体系管理员权限，不允许视图删除操作。", "DimensionManagerList_91", "epm-eb-formplugin"),1500);
            return;
        }

        // 业务模型引用校验
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", getDimInfo().getModelId()));
        // Matches business models of this model whose view-group entries use this view as their
        // default view.
        builder.add(new QFilter("viewentry.viewgroup.defaultview.id", "=", viewId));
        boolean isBMREF = QueryServiceHelper.exists("eb_businessmodel",
                builder.toArray());
        if (isBMREF) {
            getView().showMessage(ResManager.loadKDString("视图已经被业务模型引用，不允许删除。", "MemberCutAction_3", "epm-eb-formplugin"));
            return;
        }
        // 视图引用校验
        QFilter qFilter = new QFilter("dimension", "=", getDimInfo().getDimensionId())
                .and(new QFilter("model", "=", getDimInfo().getModelId())).and(new QFilter("refview", "=", viewId));
        // Refuses when any view member of this dimension and model points at the view through
        // refview.
        boolean ref = QueryServiceHelper.exists("eb_viewmember", qFilter.toArray());
        if (ref){
            setBeforeAction(false);
            getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb-formplugin"));
            return;
        }
        boolean hasQuote = checkDimQuote();
        if(hasQuote){
            setBeforeAction(false);
            return;
        }
        // 操作提示
        if (isBeforeAction()) {
            getView().showConfirm(ResManager.loadKDString("删除该视图将同时删除其包含的所有视图成员。是否继续？", "DimensionManagerList_11", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("delViewConfirmBack"));
        }
    }

    /**
     * Asks MemberQuote whether the selected view, checked as the VIEW member type of this model
     * and dimension, is quoted anywhere. On a hit it shows the refusal with the quote details from
     * the result, and it returns the flag so the caller can stop.
     */
    private boolean checkDimQuote() {
        CheckQuote build = QuoteBuilder.build(getDimInfo().getModelId(), getDimInfo().getDimensionId(), getDimInfo().getViewId(), MemberTypeEnum.VIEW);
        QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(build);
        if (quoteCheckResult.isHasQuote()) {
            //若选中的是被引用的视图，不允许删除
            getView().showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb-formplugin"), quoteCheckResult.getMsg(), MessageTypes.Default);
        }
        return quoteCheckResult.isHasQuote();
    }

    @Override
    public void doAction() {
        super.doAction();
        // The quote check runs again at execution time, so a reference created after the
        // confirmation still blocks deletion.
        if(checkDimQuote()){
            setDoAction(false);
        }
       if(isDoAction()){
           deleteView();
       }
    }

    /**
     * 删除选中视图及其所有下级视图
     */
    private void deleteView() {
        Long modelId = getDimInfo().getModelId();
        Long dimensionId = getDimInfo().getDimensionId();
        String  modelNumber= getDimInfo().getModel().getNumber();
        String  dimensionNumber= getDimInfo().getDimension().getNumber();
        String viewNumber= getDimInfo().getView().getNumber();
        // currentNodeKey holds the focused tree node id; without it nothing is deleted.
        String focusNodeId =(String) getView().getPageCache().get("currentNodeKey");

        if (StringUtils.isEmpty(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择视图。", "DimensionManagerList_85", "epm-eb-formplugin"));
            return;
        }

        // The view tree is read back from the Base64-serialized page cache entry "viewTreeCache"
        // and the focused node is located in it; its whole subtree is deleted, not only the node
        // itself.
        TreeNode viewTreeNode = SerializationUtils.deSerializeFromBase64(getPageCache().get("viewTreeCache"));
        TreeNode treeNode = viewTreeNode.getTreeNode(focusNodeId, 20);
        List<Long> viewIds = new LinkedList<>();
        getViewTreeId(treeNode, viewIds);
        // Deletion and the default-view reset share one required transaction; any exception is
        // logged, marks the transaction for rollback and is rethrown as KDBizException with the
        // same message.
        try (TXHandle tx = TX.required("deleteView")) {
            try {
                ViewGroupManager.getInstance().deleteViews(modelId, getDimInfo().getDimension().getNumber(), viewIds);
                SqlBuilder sqlBuilder = new SqlBuilder();
                // View groups of this model whose default view is one of the deleted ids get
                // fdefaultview set to 0; the id list always holds at least the focused node, so
                // the IN clause is never empty.
                sqlBuilder.append("update t_eb_dimensionview_group set fdefaultview = 0 where fmodelid = ? and", new Object[]{modelId});
                sqlBuilder.appendIn("fdefaultview", viewIds.toArray());
                DB.execute(DBRoute.of("epm"), sqlBuilder);
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除视图", "DimensionManagerList_31", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("体系：%1$s, 维度：%2$s, 删除视图：%3$s", "DimensionManagerList_30", "epm-eb-formplugin");
                // The operation log records the model, dimension and view numbers, filling %1$s to
                // %3$s of the description in that order.
                writeLog(viewNumber, "delete", opName, opDesc, new String[]{modelNumber, dimensionNumber, viewNumber});
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionManagerList_27", "epm-eb-formplugin"));
            } catch (Exception ex) {
                log.error("deleteView-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                // Runs for each collected id whether the block above finished or threw, removing
                // that view from the cube of this model and dimension.
                for (Long viewId : viewIds) {
                    CubeUtils.get().deleteView(modelId, dimensionId, viewId);
                }
            }
        }
    }

    /**
     * Collects ids depth-first, parent before children: a node 5 with children 7 (which has child
     * 9) and 8 yields [5, 7, 9, 8]. Every node id must parse as a long, or Long.valueOf throws
     * NumberFormatException.
     */
    private void getViewTreeId(TreeNode treeNode, List<Long> viewIds){
        String id = treeNode.getId();
        viewIds.add(Long.valueOf(id));
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getViewTreeId(child, viewIds);
            }
        }
    }

    /**
     * After the base handling, the plugin is cast to DimensionManagerList and its view tree is
     * rebuilt so the deleted views disappear.
     */
    @Override
    public void afterAction() {
        super.afterAction();
        ((DimensionManagerList)getPlugin()).initViewTree();
    }
}
