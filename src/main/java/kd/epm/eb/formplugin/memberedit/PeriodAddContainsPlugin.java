/*
 * Adds quarter and half-year members to a model's Period dimension and rebuilds the member tree
 * around them. On save, the user must have changed at least one checkbox and must then confirm.
 * saveData loads every period member of the model into an in-memory tree. It creates the missing
 * members, moves the existing month or quarter nodes under them, and recomputes parent,
 * longnumber, level and isleaf. It then saves the rows and the model's inclusion flags in one new
 * transaction. Afterwards it updates the data-lock period list from before/after snapshots, adds
 * the new members to the OLAP cube, returns the checked options to the parent and closes.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.MemberAddServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.datalock.DataLockService;
import kd.epm.eb.common.lazytree.datalock.DataLockUtils;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 时间成员-补充季度、半年度
 */
public class PeriodAddContainsPlugin extends AbstractFormPlugin {

    /**
     * Maps a level suffix, without its "M"/"Q" prefix letter, to the suffixes of its direct
     * children: half-years to quarters, and quarters to months. findChildenNums reads it downward
     * and findParentNums searches its values upward.
     */
    private static Map<String, Set<String>> levelNumberMap;

    static {
        levelNumberMap = new HashMap<>(16);
        levelNumberMap.put("_HF1", new HashSet<>(Arrays.asList("_Q1", "_Q2")));
        levelNumberMap.put("_HF2", new HashSet<>(Arrays.asList("_Q3", "_Q4")));
        levelNumberMap.put("_Q1", new HashSet<>(Arrays.asList("_M01", "_M02", "_M03")));
        levelNumberMap.put("_Q2", new HashSet<>(Arrays.asList("_M04", "_M05", "_M06")));
        levelNumberMap.put("_Q3", new HashSet<>(Arrays.asList("_M07", "_M08", "_M09")));
        levelNumberMap.put("_Q4", new HashSet<>(Arrays.asList("_M10", "_M11", "_M12")));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both checkboxes start disabled. A key listed in periodStatus whose box is currently
        // checked is unchecked and re-enabled. An unlisted box stays disabled with its loaded
        // value.
        this.getView().setEnable(Boolean.FALSE, new String[]{"quarter", "halfyear"});
        List<String> periodStatus = getPeriodStatus();
        for (String status : periodStatus) {
            if ((Boolean) getModel().getValue(status)) {
                getModel().setValue(status, false);
                getView().setEnable(Boolean.TRUE, status);
            }
        }
        // When the model's detail level is the quarter, the quarter option is hidden and forced
        // off, so only half-years can be added.
        if (isDetailedQuarter()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"quarter"});
            this.getModel().setValue("quarter", false);
        }
        // Starting values are cached as "1"/"0" so that itemClick can tell whether the user
        // changed anything before asking to save.
        getPageCache().put("quarterInitValue", (Boolean) getModel().getValue("quarter") ? "1" : "0");
        getPageCache().put("halfyearInitValue", (Boolean) getModel().getValue("halfyear") ? "1" : "0");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_save".equals(evt.getItemKey())) {
            String quarterValue = (Boolean) getModel().getValue("quarter") ? "1" : "0";
            String halfyearValue = (Boolean) getModel().getValue("halfyear") ? "1" : "0";
            // Unchanged boxes mean nothing new was chosen, so a tip is shown and no confirmation
            // is raised.
            if (quarterValue.equals(getPageCache().get("quarterInitValue")) && halfyearValue.equals(getPageCache().get("halfyearInitValue"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要添加的数据。", "PeriodAddContainsPlugin_1", "epm-eb-formplugin"));
                return;
            }
            // The callback id "btn_save" routes the user's answer to confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("添加后数据将不允许删除，请确认。", "PeriodAddContainsPlugin_0", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_save"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Any answer other than Yes leaves the form open with nothing saved.
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        if ("btn_save".equals(evt.getCallBackId())) {
            saveData();
            // The parent receives a JSON list of the checked keys, e.g. ["quarter","halfyear"]
            // when both are on. With neither checked nothing is returned, but the view still
            // closes.
            List<String> returnData = new ArrayList<>(2);
            if ((Boolean) getModel().getValue("quarter")) {
                returnData.add("quarter");
            }
            if ((Boolean) getModel().getValue("halfyear")) {
                returnData.add("halfyear");
            }
            if (returnData.size() > 0) {
                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            }
            this.getView().close();
        }
    }

    private void saveData() {
        DynamicObject[] members = queryAllPeriods();
        Map<String, DynamicObject> dynamicObjectMap = new HashMap<>(32);
        Map<String, TreeNode> treeNodeMap = new HashMap<>(32);
        // Nodes are keyed by id for tree building, and rows by number for later lookups.
        // computeIfAbsent keeps the first row seen for a repeated key.
        for (DynamicObject member : members) {
            treeNodeMap.computeIfAbsent(member.getString("id"), v -> {
                return createNode(member);
            });
            dynamicObjectMap.computeIfAbsent(member.getString("number"), v -> {
                return member;
            });
        }
        // The tree is rooted at the member numbered "Period", which must be among the loaded rows.
        String rootid = dynamicObjectMap.get("Period").getString("id");
        TreeNode root = TreeNodeUtils.createTree(treeNodeMap, treeNodeMap.get(rootid));
        // Order matters: getCreateMembers reshapes the tree first, then hanleLevelData walks the
        // final shape to recompute every row's position fields.
        Map<String, DynamicObject> createMembers = getCreateMembers(root, dynamicObjectMap);
        hanleLevelData(root, null, dynamicObjectMap, createMembers);

        // The model flags are only set here; they are written together with the members in the
        // transaction below.
        DynamicObject model = updateModel();

        IModelCacheHelper modelCache = getIModelCacheHelper();
        // Period list taken before saving, so it can be compared with the list read after the
        // transaction.
        List<String> periods = DataLockUtils.getPeriods(modelCache, false);
        
        //保存失败时标记回滚
        try (TXHandle tx = TX.requiresNew("savePeriod")) {
            try {
                // Existing rows with changed positions are saved first, then the new members, then
                // the model. Any failure marks the transaction for rollback and is rethrown as a
                // KDBizException carrying the original message.
                SaveServiceHelper.save(dynamicObjectMap.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(createMembers.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(new DynamicObject[]{model});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            } finally {
                // Runs in finally, so the dimension is checked after both a successful and a
                // failed save.
                CubeUtils.get().checkDimension(getModelId(), getDimensionId());
            }
        }
        
        // A second cache lookup, made after the transaction, supplies the period list compared
        // against the snapshot taken before saving.
        IModelCacheHelper newModelCache = ModelCacheContext.getOrCreate(getModelId(), true);
        List<String> newPeriods = DataLockUtils.getPeriods(newModelCache, false);
        DataLockService.getInstance().updatePeriods(getModelId(), periods, newPeriods);
        // Only numbers of newly created members, such as "M_Q1", are sent to OLAP.
        syncOlapData(createMembers.keySet());
    }

    /**
     * 同步新增成员至olap
     */
    protected void syncOlapData(Set<String> numbers) {
        // Every number is resolved to its Period member through the model cache. All of them are
        // added to a single dataset built from the model's id and number, using the model's
        // default Shrek config.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Model modelobj = orCreate.getModelobj();
        List<Dataset> lists = new ArrayList<>(1);
        lists.add(new Dataset(modelobj.getId(), modelobj.getNumber()));
        List<Member> members = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            members.add(orCreate.getMember("Period", null, number));
        }
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);
        ShrekOlapServiceHelper.addCubeMembers(modelobj, lists, "Period", members, config);
    }

    /**处理结构层次节点
     */
    private void hanleLevelData(TreeNode node, TreeNode parent, Map<String, DynamicObject> dynamicObjectMap, Map<String, DynamicObject> createMembers) {
        List<TreeNode> children = node.getChildren();
        // The root (null parent) keeps its stored values. Each other node's row is found by its
        // number among existing rows first, then among new members.
        if (parent != null) {
            String number = node.getText();
            DynamicObject object = dynamicObjectMap.get(number);
            if (object == null) {
                object = createMembers.get(number);
            }
            object.set("parent", parent.getId());
            Map<String, Object> data = (Map<String, Object>) parent.getData();
            // For example, a parent with longnumber "Period!M_YearTotal" and level 2 gives child
            // "M_HF1" the longnumber "Period!M_YearTotal!M_HF1" and level 3.
            String longnumber = data.get("longnumber") + "!" + number;
            int level = Integer.parseInt(data.get("level").toString()) + 1;
            object.set("longnumber", longnumber);
            object.set("level", level);

            // Values are written back into the node because the walk is pre-order and the children
            // read them next as their parent's data.
            TreeNodeUtils.writeProperties("longnumber", longnumber, node);
            TreeNodeUtils.writeProperties("level", level, node);

            // isleaf is recomputed from the reshaped tree, so new members created with "0" end as
            // "1" if they receive no children.
            if (children != null && children.size() > 0) {
                object.set("isleaf", "0");
            } else {
                object.set("isleaf", "1");
            }
        }
        if (children != null) {
            for (TreeNode child : children) {
                hanleLevelData(child, node, dynamicObjectMap, createMembers);
            }
        }
    }

    private Map<String, DynamicObject> getCreateMembers(TreeNode root, Map<String, DynamicObject> dynamicObjectMap) {
        // Quarter-detail models use the "Q" prefix, and all others the "M" prefix. New members
        // hang under the year-total child of the root, and getParent throws if it is missing.
        String prefix = isDetailedQuarter() ? "Q" : "M";
        TreeNode parent = getParent(root.getChildren(), prefix + "_YearTotal");
        List<TreeNode> children = parent.getChildren();
        Map<String, DynamicObject> createMembers = new HashMap<>(16);
        // 创建半年度
        if ((Boolean) getModel().getValue("halfyear") && dynamicObjectMap.get(prefix + "_HF1") == null) {
            // If quarters exist, half-years take them as direct children. Otherwise
            // findChildenNums goes down two levels and moves the months straight under the
            // half-years.
            boolean hasQuarter = dynamicObjectMap.get(prefix + "_Q1") != null;
            Map<String, DynamicObject> members = createMembers(false, prefix);
            for (DynamicObject halfyear : members.values()) {
                // substring(1) drops the prefix letter, e.g. "M_HF1" becomes "_HF1", the form
                // levelNumberMap uses.
                insertMembers(parent, halfyear, halfyear.getString("number").substring(1), !hasQuarter, prefix);
            }
            createMembers.putAll(members);
        }
        // 创建季度
        if ((Boolean) getModel().getValue("quarter") && dynamicObjectMap.get(prefix + "_Q1") == null) {
            // children is the year total's live child list, so half-years inserted just above
            // already appear in it. Only its first child is tested.
            boolean hasHalfYear = children.get(0).getText().startsWith(prefix + "_HF");
            Map<String, DynamicObject> members = createMembers(true, prefix);
            for (DynamicObject quarter : members.values()) {
                String number = quarter.getString("number");
                if (hasHalfYear) {
                    // With half-years present, each quarter goes under its half-year, e.g. "M_Q3"
                    // under "M_HF2". Otherwise it goes under the year total.
                    parent = getParent(children, findParentNums(number, prefix));
                }
                insertMembers(parent, quarter, number.substring(1), false, prefix);
            }
            createMembers.putAll(members);
        }
        return createMembers;
    }

    // 将新节点挂到上级下，并把对应的下级节点移到新节点下
    private void insertMembers(TreeNode parent, DynamicObject object, String number, boolean findFrandSon, String prefix) {
        // Children whose numbers match are moved under the new node, keeping their relative order.
        // The new node is then appended at the end of the parent's children. For example,
        // inserting "_Q2" with prefix "M" moves M_M04, M_M05 and M_M06.
        TreeNode node = createNode(object);
        Set<String> childenNums = findChildenNums(number, findFrandSon, prefix);
        List<TreeNode> children = parent.getChildren();
        children.removeIf(c -> {
            if (childenNums.contains(c.getText())) {
                node.addChild(c);
                return true;
            }
            return false;
        });
        children.add(node);
    }

    private DynamicObject[] queryAllPeriods() {
        // Only the fields needed to rebuild the tree are loaded, for the current model.
        QFilter[] qFilters = {new QFilter("model", "=", getModelId())};
        String filed = "id,number,parent,longnumber,level,isleaf";
        DynamicObject[] members = BusinessDataServiceHelper.load("epm_periodmembertree", filed, qFilters);
        return members;
    }

    @Override
    public Long getModelId() {
        // Model id comes from the "model" custom parameter passed by the opening form.
        return Long.valueOf(this.getView().getFormShowParameter().getCustomParam("model").toString());
    }

    private long getDimensionId() {
        return Long.parseLong(this.getView().getFormShowParameter().getCustomParam("dimensionId").toString());
    }

    private List<String> getPeriodStatus() {
        // periodStatus arrives as a JSON string holding a list of checkbox field keys.
        return SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("periodStatus"), List.class);
    }

    private Map<String, DynamicObject> createMembers(boolean isquarter, String prefix) {
        long modelId = getModelId();
        long dimensionId = getDimensionId();
        // Builds four quarters or two half-years, keyed by number, each with a fixed month/day
        // range.
        int count = isquarter ? 4 : 2;
        Map<String, DynamicObject> createMembers = new HashMap<>(16);
        MemberAddServiceHelper instance = MemberAddServiceHelper.getInstance();
        for (int i = 1; i <= count; i++) {
            DynamicObject member = instance.createCommonMemberObject(modelId, dimensionId, "epm_periodmembertree");
            if (isquarter) {
                member.set("number", prefix + "_Q" + i);
                // Name is the index followed by the localized quarter text, e.g. 2 with "季度" by
                // default.
                member.set("name", i + quarter());
                if (i == 1) {
                    member.set("effmonth", "1");
                    member.set("effday", "1");
                    member.set("expmonth", "3");
                    member.set("expday", "31");
                    // Date text is the month, the month text, the day and the day text, e.g. 1 +
                    // month() + 1 + Date() gives "1月1日" with default resources.
                    member.set("effdate",   1 + month() + 1 + Date());
                    member.set("expdate",   3 + month() + 31 + Date());
                } else if (i == 2) {
                    member.set("effmonth", "4");
                    member.set("effday", "1");
                    member.set("expmonth", "6");
                    member.set("expday", "30");
                    member.set("effdate",   4 + month() + 1 + Date());
                    member.set("expdate",   6 + month() + 30 + Date());
                } else if (i == 3) {
                    member.set("effmonth", "7");
                    member.set("effday", "1");
                    member.set("expmonth", "9");
                    member.set("expday", "30");
                    member.set("effdate",   7 + month() + 1 + Date());
                    member.set("expdate",   9 + month() + 30 + Date());
                } else {
                    member.set("effmonth", "10");
                    member.set("effday", "1");
                    member.set("expmonth", "12");
                    member.set("expday", "31");
                    member.set("effdate",   10 + month() + 1 + Date());
                    member.set("expdate",   12 + month() + 31 + Date());
                }
            } else {
                member.set("number", prefix + "_HF" + i);
                if (i == 1) {
                    member.set("name", uphalfyear());
                    member.set("effmonth", "1");
                    member.set("effday", "1");
                    member.set("expmonth", "6");
                    member.set("expday", "30");
                    member.set("effdate",   1 + month() + 1 + Date());
                    member.set("expdate",   6 + month() + 30 + Date());
                } else {
                    member.set("name", downhalfyear());
                    member.set("effmonth", "7");
                    member.set("effday", "1");
                    member.set("expmonth", "12");
                    member.set("expday", "31");
                    member.set("effdate",   7 + month() + 1 + Date());
                    member.set("expdate",   12 + month() + 31 + Date());
                }
            }
            // isleaf starts as "0" and is recomputed by hanleLevelData from the final tree. dseq
            // orders siblings 1..n.
            member.set("isleaf", "0");
            member.set("membersource", "1");
            member.set("dseq", i);
            member.set("storagetype", "2");
            // A single generated global id is used as both id and masterid.
            long id = DBServiceHelper.genGlobalLongId();
            member.set("id", id);
            member.set("masterid", id);
            createMembers.put(member.getString("number"), member);
        }
        return createMembers;
    }

    private TreeNode createNode(DynamicObject object) {
        // Node holds the parent id, own id and number as text. Its data holds the longnumber,
        // level and isleaf values that hanleLevelData reads from a parent.
        TreeNode node = new TreeNode(object.getString("parent.id"), object.getString("id"), object.getString("number"));
        Map<String, Object> data = new HashMap<>(16);
        data.put("longnumber", object.getString("longnumber"));
        data.put("level", object.getInt("level"));
        data.put("isleaf", object.getBoolean("isleaf"));
        node.setData(data);
        return node;
    }

    /**
     * Linear search by number among the given nodes. A null list or no match throws a
     * KDBizException.
     */
    private TreeNode getParent(List<TreeNode> nodes, String parentNumber) {
        TreeNode parent = null;
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (parentNumber.equals(node.getText())) {
                    parent = node;
                    break;
                }
            }
        }
        if (parent == null) {
            throw new KDBizException(ResManager.loadKDString("未找到上级：%1。", "PeriodAddContainsPlugin_2", "epm-eb-formplugin"));
        }
        return parent;
    }

    private String findParentNums(String number, String prefix) {
        // Strips the prefix letter, then finds which key lists this suffix as a child, e.g. "Q_Q2"
        // becomes "_Q2", found under "_HF1", giving "Q_HF1". An unknown suffix throws.
        number = number.substring(1);
        for (Map.Entry<String, Set<String>> entry : levelNumberMap.entrySet()) {
            if (entry.getValue().contains(number)) {
                return prefix + entry.getKey();
            }
        }
        throw new KDBizException("member number error");
    }

    private Set<String> findChildenNums(String number, boolean findGrandSon, String prefix) {
        Set<String> numbers = new HashSet<>(16);
        Set<String> strings = levelNumberMap.get(number);
        // With findGrandSon, "_HF1" expands through _Q1 and _Q2 to months _M01 to _M06, each
        // prefixed, e.g. "M_M01".
        if (findGrandSon) {
            for (String string : strings) {
                Set<String> strings1 = levelNumberMap.get(string);
                for (String s : strings1) {
                    numbers.add(prefix + s);
                }
            }
        } else {
            for (String s : strings) {
                numbers.add(prefix + s);
            }
        }
        return numbers;
    }

    private DynamicObject updateModel() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "epm_model");
        String periodDetailed = (String) this.getView().getFormShowParameter().getCustomParam("periodDetailed");
        Boolean quarter = (Boolean) getModel().getValue("quarter");
        Boolean halfyear = (Boolean) getModel().getValue("halfyear");
        // Month-detail models record added quarters and half-years separately. Quarter-detail
        // models record only half-years. Other detail levels change nothing, and flags are only
        // ever set to "1".
        if ("month".equals(periodDetailed)) {
            if (quarter) {
                model.set("mincludeqrt", "1");
            }
            if (halfyear) {
                model.set("mincludeyear", "1");
            }
        } else {
            if (halfyear) {
                if ("quarter".equals(periodDetailed)) {
                    model.set("qrtincludeyear", "1");
                }
            }
        }
        return model;
    }

    private boolean isDetailedQuarter() {
        return "quarter".equals(getView().getFormShowParameter().getCustomParam("periodDetailed"));
    }

    /**
     * 月份
     */
    private String month() {
        // Used with Date() to build the effdate/expdate text in createMembers.
        return ResManager.loadKDString("月", "PeriodAddContainsPlugin_3", "epm-eb-formplugin");
    }

    /**
     * 日
     */
    private String Date() {
        return ResManager.loadKDString("日", "PeriodAddContainsPlugin_4", "epm-eb-formplugin");
    }

    /**
     * 季度
     */
    private String quarter() {
        return ResManager.loadKDString("季度", "PeriodAddContainsPlugin_5", "epm-eb-formplugin");
    }

    /**
     * 上半年
     */
    private String uphalfyear() {
        return ResManager.loadKDString("上半年", "PeriodAddContainsPlugin_6", "epm-eb-formplugin");
    }

    /**
     * 下半年
     */
    private String downhalfyear() {
        return ResManager.loadKDString("下半年", "PeriodAddContainsPlugin_7", "epm-eb-formplugin");
    }
}
