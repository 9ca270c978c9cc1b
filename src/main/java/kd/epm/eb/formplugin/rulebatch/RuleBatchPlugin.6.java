package kd.epm.eb.formplugin.rulebatch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;

public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    private void handleMainDimChangeConfirm(MessageBoxClosedEvent event) {
        LambdaUtils.run(() -> {
            RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
            // Any answer other than Yes restores the cached old default dataset value and returns
            // before the plan or the tree is touched.
            if (MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                rollbackDeftDataset(getPageCache(), getModel(), ruleBatchPageContextPojo);
                return;
            }
            RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
            // Confirming resets the plan to a not-yet-created state: formulas, rows and selected
            // row ids are all cleared before the tree is rebuilt.
            ruleBatchPlanPojo.setCreatedBoolean(false);
            // The first row of the model pojo is the one being edited; an empty row list makes
            // get(0) throw.
            RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
            focusRuleManageRowPojo.setFormulaPojoList(new ArrayList<>(16));
            focusRuleManageRowPojo.setReadOnlyBoolean(false);
            focusRuleManageRowPojo.setEnableBoolean(false);
            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
            ruleBatchPlanPojo.setSelectRowIdStringList(null);
            // The stored relations of this batch plan are deleted inside a transaction, so the
            // database matches the cleared row list.
            DbUtils.txHandle(() -> RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong()));
            TreeNode rootNode = new TreeNode(null, "", "root");
            DynamicObject viewDyn = (DynamicObject) getView().getModel().getValue("maindimview");
            String dimensionNumber = getMainDimNumber();
            // Stays 0 when no main dimension view is chosen; the root member is then looked up
            // with view id 0.
            Long viewId = 0L;
            if (viewDyn != null) {
                viewId = viewDyn.getLong("id");
                String mainDimViewIdStr = IDUtils.toString(viewId);
                focusRuleManageRowPojo.setMainDimViewIdString(mainDimViewIdStr);
                focusRuleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, dimensionNumber, viewId));
            }
            Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
            rootNode.setIsOpened(true);
            IFormView iFormView = this.getView();
            TreeView accountTree = (TreeView) iFormView.getControl("accounttree");
            // Old nodes are removed first so the new root is not added next to the previous tree.
            accountTree.deleteAllNodes();
            accountTree.addNode(rootNode);
            List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
            if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
                // Only the first level under the root is expanded.
                for (TreeNode treeNode : childrenTreeNodeList) {
                    treeNode.setIsOpened(true);
                }
            }
            // The search cache is cleared and the new tree cached again, so tree search works on
            // the rebuilt nodes and not the old ones.
            TreeSearchUtil.clearSearchPageCache(iFormView.getPageCache(), new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
            getOrCacheTreeNode(iFormView.getPageCache(), "accounttree", rootNode);
            // Both pojos are written back so later reads of the page cache see the reset values.
            CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
            CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
            CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
            // An empty div replaces the batch component's content.
            commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
            RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        });
    }

    /**
     * 主维度 回滚
     */
    public static void rollbackMainView(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // Set before setValue; the flag marks the coming value change as a rollback rather than a
        // user edit.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("maindimview", ruleBatchPageContextPojo.getOldMainViewId());
        // The cached context is kept in step with the restored field value.
        ruleBatchPageContextPojo.setMainViewId(ruleBatchPageContextPojo.getOldMainViewId());
        // Written back so later reads of the page cache see the restored value.
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 涉及维度 回滚
     */
    public static void rollbackBelongDimension(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("belongdimension", ruleBatchPageContextPojo.getOldDimensionNumberString());
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPageContextPojo.getOldDimensionNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 默认取数表 回滚
     */
    public static void rollbackDeftDataset(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("leftdataset", ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        ruleBatchPageContextPojo.setLeftdatasetNumberString(ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * 执行范围 回滚
     */
    public static void rollbackExecuterange(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("executerange", ruleBatchPageContextPojo.getOldExecuterangeString());
        ruleBatchPageContextPojo.setExecuterangeString(ruleBatchPageContextPojo.getOldExecuterangeString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }


    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        try {
            String key = event.getProperty().getName();
            switch (key) {
                case "maindimview": {
                    BasedataEdit control = (BasedataEdit) this.getControl("maindimview");
                    // Limits the view picker by model, business model and main dimension number.
                    RuleUtils.setMainDimViewF7Filter(event, control, this.getModelId(), this.getBizModelId(), this.getMainDimNumber());
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are passed to the shared handler with this method's tag instead of
            // propagating.
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#beforeF7Select", e);
        }
    }
}
