package kd.epm.eb.formplugin.rulebatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.EventExtraPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ImportUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.TreeNodeUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Page plugin for the batch rule editor. It handles the toolbar, the tool tree and the dimension
 * member tree, and passes most actions to the custom front-end control.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener,
        CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener,
        TabSelectListener {

    /**
     * Builds the tool tree breadth-first from ToolEnum. The root id is the empty string, so
     * top-level tools are those whose parent key is empty. The queue only empties if ToolEnum
     * parent keys form no cycle.
     */
    public void initToolTree() {
        TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
        rootNode.setIsOpened(true);
        Queue<TreeNode> queue = new LinkedList<>();
        queue.add(rootNode);
        while (!queue.isEmpty()) {
            TreeNode pNode = queue.poll();
            String parentKey = pNode.getId();
            List<ToolEnum> toolEnums = ToolEnum.getToolsByParentKey(parentKey);
            if (!toolEnums.isEmpty()) {
                for (ToolEnum toolEnum : toolEnums) {
                    TreeNode childNode = new TreeNode(parentKey, toolEnum.getCode(), toolEnum.getName());
                    childNode.setIsOpened(true);
                    pNode.addChild(childNode);
                    queue.add(childNode);
                }
            }
        }
        TreeView toolTree = getControl("tooltree");
        toolTree.addNode(rootNode);
    }

    /**
     * 构建维度成员树。科目维度按数据集分组，数据集节点的key为 数据集id_D
     */
    public static void initDimMemberTree(RuleBatchPlanPojo ruleBatchPlanPojo,
            RuleManageRowPojo templateRuleManageRowPojo, IFormView formView, Boolean fromNewEbFormBoolean) {
        // 构建树
        TreeNode rootNode = new TreeNode(null, StringUtils.EMPTY, "root");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                ObjUtils.getLong(templateRuleManageRowPojo.getModelIdLongString()));
        Dimension dimension = modelCacheHelper.getDimension(
                templateRuleManageRowPojo.getDimensionNumberString());
        // 主维度视图
        Long businessModelIdLong = ObjUtils.getLong(templateRuleManageRowPojo.getBusinessModelIdLongString());
        Long viewId = 0L;
        String dimensionNumber = dimension.getNumber();
        // Dimensions in NoViewDimNums have no view. The view field is hidden and cleared, and
        // viewId stays 0 for the root member lookup below.
        if (View.NoViewDimNums.contains(dimensionNumber)) {
            formView.setVisible(false, "maindimview");
            formView.getModel().setValue("maindimview", null);
        } else {
            formView.setVisible(true, "maindimview");
            formView.getModel().setValue("maindimview", null);
            String mainDimViewIdString = templateRuleManageRowPojo.getMainDimViewIdString();
            Long mainDimViewId;
            // With no view id on the template row, the default view for the business model and
            // dimension is looked up. Its id and number are written back onto the template row, so
            // later calls take the else branch.
            if (StringUtils.isBlank(mainDimViewIdString)) {
                mainDimViewId = modelCacheHelper.getViewByBusModelAndDimNumber(businessModelIdLong, dimensionNumber);
                templateRuleManageRowPojo.setMainDimViewIdString(IDUtils.toString(mainDimViewId));
                templateRuleManageRowPojo.setMainDimViewNumberString(
                        RuleUtils.getViewNumber(modelCacheHelper, dimensionNumber, mainDimViewId));
            } else {
                mainDimViewId = IDUtils.toLong(mainDimViewIdString);
            }
            formView.getModel().setValue("maindimview", mainDimViewId);
            viewId = mainDimViewId;
        }
        Member rootMember = modelCacheHelper.getRootMember(dimensionNumber, viewId);
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            // 科目存在多业务数据集的情况
            buildAccountTree(ruleBatchPlanPojo, templateRuleManageRowPojo, rootNode,
                    ruleBatchPlanPojo.getBusinessModelIdLong(), rootMember, fromNewEbFormBoolean);
        } else {
            rootNode.addChild(buildTreeNode(rootMember, rootNode.getId()));
        }
        rootNode.setIsOpened(true);
        TreeView accountTree = (TreeView) formView.getControl("accounttree");
        // The old nodes are removed first so that repeated calls do not stack trees.
        accountTree.deleteAllNodes();
        // For the audit trail dimension, the tree is narrowed to the BudgetOccupation member. This
        // runs before addNode and the page-cache write, so both the view and the cache get the
        // filtered tree. It is skipped if the root has no children or no such child exists.
        LambdaUtils.run(() -> {
            if (!SysDimensionEnum.AuditTrail.getNumber().equals(dimension.getNumber())) {
                return;
            }
            List<Member> childrenMemberList = rootMember.getChildren();
            if (CollectionUtils.isEmpty(childrenMemberList)) {
                return;
            }
            // 获取审计追踪维度预算占用成员
            Member budgetOccupationMember = LambdaUtils.getTarget(childrenMemberList,
                    item -> "BudgetOccupation".equals(item.getNumber()));
            if (budgetOccupationMember == null) {
                return;
            }
            // 按预算占用成员过滤树节点
            TreeNodeUtils.filter(rootNode, Sets.newHashSet(ObjUtils.getString(budgetOccupationMember.getId())));
        });
        accountTree.addNode(rootNode);
        List<TreeNode> childrenTreeNodeList = rootNode.getChildren();
        if (CollectionUtils.isNotEmpty(childrenTreeNodeList)) {
            for (TreeNode treeNode : childrenTreeNodeList) {
                treeNode.setIsOpened(true);
            }
        }
        // The tree has just been rebuilt, so earlier search state for "accounttree" is dropped
        // before the new root is cached.
        TreeSearchUtil.clearSearchPageCache(formView.getPageCache(),
                new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
        getOrCacheTreeNode(formView.getPageCache(), "accounttree", rootNode);
        Label label = formView.getControl("labelap1");
        label.setText(dimension.getName());
    }

    /**
     * 科目存在多业务数据集的情况
     */
    public static void buildAccountTree(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo,
            TreeNode rootTreeNode, Long bizModelIdLong, Member rootAccountMember, Boolean fromNewEbFormBoolean) {
        // Maps a dataset id to its first-level account members.
        Map<Long, List<Member>> dataSetMemberMap = new HashMap<>(16);
        Map<Long, Integer> dataSetIdMinMemberSeqMap = new HashMap<>(16);
        // --- 1、该业务模型涉及到的数据集所管辖的成员 ---
        if (bizModelIdLong != null && !bizModelIdLong.equals(0L) && rootAccountMember.getChildren() != null) {
            List<Long> dataSetIdLongList = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(bizModelIdLong);
            for (Member member : rootAccountMember.getChildren()) {
                if (!dataSetIdLongList.contains(member.getDatasetId())) {
                    continue;
                }
                dataSetMemberMap.computeIfAbsent(member.getDatasetId(), k -> new ArrayList<>(16)).add(member);
                Integer minMemberSeqInteger = dataSetIdMinMemberSeqMap.get(member.getDatasetId());
                if (minMemberSeqInteger != null && minMemberSeqInteger <= member.getSeq()) {
                    continue;
                }
                dataSetIdMinMemberSeqMap.put(member.getDatasetId(), member.getSeq());
            }
        }
        // This throws instead of returning an empty tree, so initDimMemberTree stops before it
        // clears or refills the account tree.
        if (MapUtils.isEmpty(dataSetMemberMap)) {
            throw new KDBizException(
                    ResManager.loadKDString("选择的业务模型无数据集。", "RuleManagePlugin2_114", "epm-eb-formplugin"));
        }
        // --- 2、数据集 ---
        // 公式首项为科目成员且属于当前数据集时取全部数据集，否则只取当前数据集
        Set<Long> datasetIdLongSet = LambdaUtils.get(() -> {
            if (CollectionUtils.isEmpty(ruleManageRowPojo.getFormulaPojoList())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }
            FormulaPojo formulaPojo = ruleManageRowPojo.getFormulaPojoList().get(0);
            if (!"member".equals(formulaPojo.getTypeString())) {
                return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null,
                    formulaPojo.getNumberString());
            if (ruleBatchPlanPojo.getDatasetIdLong().equals(accountMember.getDatasetId())) {
                return dataSetMemberMap.keySet();
            }
            return Sets.newHashSet(ruleBatchPlanPojo.getDatasetIdLong());
        });
        // If none of the dataset ids are found, no dataset nodes are added and the root stays
        // empty.
        List<EbDataset> ebDatasetList = OrmBuilder.clazz(EbDataset.class).field("fid", "fname", "fnumber")
                .whereIn("fid", datasetIdLongSet).toRowList();
        if (CollectionUtils.isEmpty(ebDatasetList)) {
            return;
        }
        // Dataset nodes appear in ascending id order.
        ebDatasetList = ebDatasetList.stream()
                .sorted(Comparator.comparing(EbDataset::getIdLong))
                .collect(Collectors.toList());
        // --- 3、组装科目树 ---
        String rootNodeTextString = LambdaUtils.get(() -> {
            if (BooleanUtils.isTrue(fromNewEbFormBoolean)) {
                // 科目
                return SysDimensionEnum.Account.getNumber() + " " + SysDimensionEnum.Account.getChineseName();
            }
            return null;
        });
        for (EbDataset ebDataset : ebDatasetList) {
            // The "_D" suffix keeps dataset node ids apart from member node ids, which are bare
            // member ids. dealDimMemberClick relies on this suffix to ignore clicks on dataset
            // nodes. For example, dataset 1001 becomes node "1001_D".
            String dataSetNodeIdString = ebDataset.getIdLong() + "_D";
            TreeNode dataSetTreeNode = new TreeNode(rootTreeNode.getId(), dataSetNodeIdString,
                    rootNodeTextString == null ? ebDataset.getNameString() : rootNodeTextString);
            dataSetTreeNode.setIsOpened(true);
            rootTreeNode.addChild(dataSetTreeNode);
            List<Member> memberList = dataSetMemberMap.get(ebDataset.getIdLong());
            if (CollectionUtils.isEmpty(memberList)) {
                continue;
            }
            // Members under a dataset node appear in ascending seq order.
            memberList = memberList.stream()
                    .sorted(Comparator.comparing(BaseCache::getSeq))
                    .collect(Collectors.toList());
            for (Member member : memberList) {
                dataSetTreeNode.addChild(buildTreeNode(member, ebDataset.getIdLong().toString()));
            }
        }
    }

    /**
     * Builds the subtree recursively. The node id is the member id, the text is "number name", and
     * children are sorted by seq. Recursion depth equals the member hierarchy depth.
     */
    public static TreeNode buildTreeNode(Member parentMember, String parentIdString) {
        TreeNode treeNode = new TreeNode(parentIdString, String.valueOf(parentMember.getId()),
                parentMember.getNumber() + " " + parentMember.getName());
        List<Member> memberList = parentMember.getChildren();
        if (CollectionUtils.isEmpty(memberList)) {
            return treeNode;
        }
        memberList = memberList.stream().sorted(Comparator.comparing(BaseCache::getSeq)).collect(Collectors.toList());
        for (Member member : memberList) {
            treeNode.addChild(buildTreeNode(member, treeNode.getId()));
        }
        return treeNode;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Any exception from a toolbar action is passed to dealException rather than thrown to the
        // caller.
        try {
            super.itemClick(evt);
            String itemKeyString = evt.getItemKey();
            switch (itemKeyString) {
                case "barsave":
                    RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "saveModelPojo");
                    break;
                case "barexit":
                    getView().close();
                    break;
                case "btn_shownumber":
                case "btn_showname":
                case "btn_shownumname":
                case "btn_showall":
                    LambdaUtils.run(() -> {
                        // The enum name is derived from the button key, for example
                        // "btn_shownumname" becomes "NUMNAME" and "btn_showall" becomes "ALL". If
                        // no ShowTypeEnum constant has that name, valueOf throws.
                        String shonTypeNameString = itemKeyString.replaceAll("btn_show", StringUtils.EMPTY)
                                .toUpperCase();
                        ShowTypeEnum showTypeEnum = ShowTypeEnum.valueOf(shonTypeNameString);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPageContextPojo.class);
                        // The choice is stored in the page cache before the front end is asked to
                        // redraw, so later requests see the new display type.
                        ruleBatchPageContextPojo.setShowTypeEnumNameString(showTypeEnum.name());
                        CacheUtils.put(getPageCache(), ruleBatchPageContextPojo);
                        // 更新显示类型按钮
                        getView().updateControlMetadata("btn_showtype", RuleUtils.getParamMap(showTypeEnum));
                        // 切换显示格式
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "showtypeFunction");
                    });
                    break;
                case "build_table":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        // Building the table is refused while any enabled rule set exists for this
                        // plan.
                        List<EbBizruleset> ruleBatchEnableEbBizrulesetList = RuleBatchUtils.getRuleBatchEnableEbBizrulesetList(
                                ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        if (CollectionUtils.isNotEmpty(ruleBatchEnableEbBizrulesetList)) {
                            // 批量规则已发布，不允许构建表单，请取消发布规则。
                            getView().showErrorNotification(ResManager.loadKDString("批量规则已发布，不允许构建表单，请取消发布规则。",
                                    "RuleBatchPlugin_57", "epm-eb-formplugin"));
                            return;
                        }
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "build_table");
                    });
                    break;
                case "btn_rule_batch_release":
                case "btn_batch_cancel_release":
                case "btn_rule_batch_copy_rule":
                case "btn_rule_batch_deleterule":
                case "btn_rule_batch_add_rule":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        EventPojo eventPojo = new EventPojo();
                        EventExtraPojo eventExtraPojo = new EventExtraPojo();
                        // All five buttons go to the same backend method. The item key passed as
                        // the callback name is what tells the actions apart.
                        eventExtraPojo.setMethodNameString("release_or_deal_rule_batch");
                        eventPojo.setEventExtraPojoList(Lists.newArrayList(eventExtraPojo));
                        commonComponentModelPojo.setEventPojo(eventPojo);
                        // 统一调用后台的 release_or_deal_rule_batch 事件
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "saveModelPojo",
                                commonComponentModelPojo, itemKeyString);
                    });
                    break;
                case "btn_rule_batch_import":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        // Import accepts exactly one xlsx file. The plan is sent as JSON for
                        // RuleBatchImportCheckFunction, and the callback carries the item key.
                        ImportPojo importPojo = new ImportPojo();
                        importPojo.setSupportFileTypeStringSet(Sets.newHashSet("xlsx"));
                        importPojo.setMaximumQuantityInteger(1);
                        importPojo.setSupportDownloadTemplateBoolean(true);
                        importPojo.setCheckClassNameString(RuleBatchImportCheckFunction.class.getName());
                        importPojo.setCheckParamString(JsonUtils.getJsonString(ruleBatchPlanPojo));
                        ImportUtils.open(getView(), importPojo, new CloseCallBack(this, itemKeyString));
                    });
                    break;
                case "btn_rule_batch_export":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(
                                RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, Boolean.TRUE));
                        // The export file name carries the current date string.
                        WriteExcelUtil.downFile(
                                this.getView(), xssfWorkbook,
                                ResManager.loadResFormat("批量规则_%1.xlsx", "RuleBatchPlugin_13",
                                        "epm-eb-formplugin", StrUtils.getDataString()));
                    });
                    break;
                case "re_edit_rule_template":
                    LambdaUtils.run(() -> {
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(),
                                RuleBatchPlanPojo.class);
                        RuleBatchUtils.checkCreatedBoolean(ruleBatchPlanPojo);
                        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                                "re_edit_rule_template");
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#itemClick", ex);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        try {
            String nodeKeyString = (String) treeNodeEvent.getNodeId();
            TreeView treeView = (TreeView) treeNodeEvent.getSource();
            // Any tree other than "accounttree" is treated as the tool tree.
            if (treeView.getKey().equals("accounttree")) {
                dealDimMemberClick(nodeKeyString);
            } else {
                dealToolClick(nodeKeyString);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleBatchPlugin#treeNodeClick", ex);
        }
    }

    public void dealDimMemberClick(String clickNodeIdString) {
        // A blank id or a dataset node ends the click with no page-cache change.
        if (StringUtils.isBlank(clickNodeIdString) || clickNodeIdString.endsWith("_D")) {
            // 以"_D"结尾的是数据集节点
            return;
        }
        // The clicked member id is put in the page cache before the front-end call, so the
        // callback can read it under "memberIdLongString".
        getPageCache().put("memberIdLongString", clickNodeIdString);
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null, "frontCallEndDealDimMemberClick");
    }

}
