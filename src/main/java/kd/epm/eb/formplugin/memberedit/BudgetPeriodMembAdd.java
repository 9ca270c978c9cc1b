/*
 * List-form plugin that batch-creates fiscal-year members, with their period subtrees, under the
 * "BudgetPeriod" root of one model and dimension. Clicking btn_save reads the start date and year
 * count and builds a year tree through BudgetPeriodMemTree. Years whose numbers already exist are
 * dropped, and the remaining nodes are expanded into periods and flattened into records. Those
 * records are saved in one transaction that also restores the default start date and checks the
 * cube dimension, after which they are added to the OLAP cube when needed. The model and dimension
 * ids come from the form's custom parameters "model" and "dimensionId", and every lookup throws
 * KDBizException when they are missing or their records are gone.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * 批量生成预算期间成员
 */
public class BudgetPeriodMembAdd extends AbstractListPlugin {

    private static Log log = LogFactory.getLog(BudgetPeriodMembAdd.class);

    @Override
    public void registerListener(EventObject e) {
        // btn_save is the only control wired to click, so the handler has a single branch.
        this.addClickListeners("btn_save");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("btn_save".equals(key)) {
            Date startfy = (Date) this.getModel().getValue("startfy");
            int presetyear = (int) this.getModel().getValue("addyear");
            // A missing start date or a year count of zero aborts with a tip before any tree is
            // built or queried.
            if (startfy == null || presetyear == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请输入必录项","BudgetPeriodMembAdd_0","epm-eb-formplugin",new Object[0]));
                return;
            }

            Calendar instance = Calendar.getInstance();
            instance.setTime(startfy);

            int startYear = instance.get(Calendar.YEAR);
            // endyear is the start year plus the count; with start year Y and addyear 3 it is Y+3,
            // and initYearTree builds the years from these bounds starting at month 1.
            int endyear = startYear + presetyear;
            int srartMonth = 1;

            //验证期间成员是否存在。
            DynamicObject root = getRoot();
            // 新建期间维度树
            BudgetPeriodMemTree budgetPeriodMemTree = new BudgetPeriodMemTree(getModelObj(), getDimensionObj());
            // 赋值顶层值
            budgetPeriodMemTree.setNumber(root.getString("number"));
            budgetPeriodMemTree.setLongnumber(root.getString("longnumber"));
            budgetPeriodMemTree.initYearTree(startYear, endyear, srartMonth);
            // 以目前树结构第一级为基础,验证成员是否存在
            List<AbstractDimensionMemTree> yearTree = budgetPeriodMemTree.getChildren();
            List<String> exist = new ArrayList<>(16);
            List<String> noExist = new ArrayList<>(16);
            // One exists query is made per year node. Existing years are removed from the tree and
            // recorded in exist, and new ones are recorded in noExist, so the later expansion
            // works only on years that are not yet stored.
            yearTree.removeIf(next -> {
                String number = next.getNumber();
                boolean exists = exists(number);
                if (exists) {
                    exist.add(number);
                } else {
                    noExist.add(number);
                }
                return exists;
            });

            // When every requested year already exists, nothing is saved and the dialog still
            // reports success along with the skipped list.
            if (!yearTree.isEmpty()) {
                List<DynamicObject> savez = new ArrayList<>(10);
                // Saving, the default-start-date adjustment and the dimension check share one
                // transaction; any exception marks it for rollback, is logged, and is rethrown as
                // KDBizException carrying the same message.
                try (TXHandle th = TX.required()) {
                    try {
                        budgetPeriodMemTree.initPeriodTree(1, true, true, true);
                        // Each remaining year node is attached to the root id and flattened
                        // depth-first by init, so every parent record precedes its children in
                        // savez.
                        for (AbstractDimensionMemTree treenode : budgetPeriodMemTree.getChildren()) {
                            treenode.setParent(root.getLong("id"));
                            init(treenode, savez);
                        }

                        long modelId = getModelId();
                        DynamicObject firstPeriod = null;
                        BudgetPeriodService periodService = BudgetPeriodService.getInstance();
                        // When the default has been modified, the first period is captured before
                        // saving and passed to modifyStartDate after saving, so this order must be
                        // kept.
                        boolean hasModifyDefault = periodService.hasModifyDefault(modelId);
                        if (hasModifyDefault) {
                            firstPeriod = BudgetPeriodService.getInstance().getFirstPeriod(modelId);
                        }
                        log.info("[budgetperiod]BudgetPeriodMembAdd.btn_save:modelid=" + modelId + ",dimensionid=" + getDimensionId()
                                + ",startYear=" + startYear + ",endyear" + endyear);

                        SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
                        if (hasModifyDefault) {
                            BudgetPeriodService.getInstance().modifyStartDate(modelId, firstPeriod);
                        }
                        if (!savez.isEmpty()) {
                            DynamicObject bgPeriod = savez.get(0);
                            Long dimensionId = bgPeriod.getDynamicObject("dimension").getLong("id");
                            // The dimension is taken from the first saved record, since every
                            // record comes from the same tree.
                            CubeUtils.get().checkDimension(modelId, dimensionId);
                        }
                    } catch (Exception e) {
                        th.markRollback();
                        log.error(e.getMessage());
                        throw new KDBizException(e.getMessage());
                    }
                }
                // This runs after the transaction handle is closed, reading the model from the
                // first saved record; the cube is updated only when needDMLOlap reports that the
                // model needs it.
                DynamicObject modelObj = (DynamicObject)savez.get(0).get("model");
                if(ShrekOlapServiceHelper.needDMLOlap(modelObj)){
                    List<Dataset> datasets = DatasetServiceHelper.getDatasets(modelObj, SysDimensionEnum.BudgetPeriod.getNumber());
                    ShrekOlapServiceHelper.addCubeMembers(Model.of(modelObj), datasets, SysDimensionEnum.BudgetPeriod.getNumber(), Member.of(savez, false),ShrekConfigServiceHelper.getBgMDConfig());
                }
            }

            // The message lists the new year numbers, then the success text, then the skipped
            // years. For example, noExist [a, b] and exist [c] give "[a, b]" followed by the
            // success text, the skip text and "[c]". It is shown on the parent view before this
            // dialog closes.
            StringBuilder stringBuilder = new StringBuilder();
            if (!noExist.isEmpty()) {
                stringBuilder.append(noExist);
            }
            stringBuilder.append(
                    ResManager.loadKDString("新增成功。","BudgetPeriodMembAdd_1","epm-eb-formplugin",new Object[0]));
            if (!exist.isEmpty()) {
                stringBuilder.append(
                        ResManager.loadKDString("跳过已存在的财年：","BudgetPeriodMembAdd_2","epm-eb-formplugin",new Object[0]))
                        .append(exist);
            }
            getView().getParentView().showConfirm(stringBuilder.toString(), MessageBoxOptions.OK);
            getView().close();
        }
    }

    /**
     * 根据编码获取期间根节点
     */
    private DynamicObject getRoot() {
        // Looks for the member numbered "BudgetPeriod" within this model and dimension; if there
        // is none, the ids are logged and the save stops with a data-error message.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("dimension", "=", getDimensionId());
        qFilter.and("number", "=", "BudgetPeriod");
        DynamicObject root = QueryServiceHelper.queryOne("epm_bperiodmembertree", "id, number, longnumber", qFilter.toArray());
        if (root == null) {
            log.error("[budgetperiod]BudgetPeriodMembAdd.getRootId():modelid=" + getModelId() + ",dimensionid=" + getDimensionId());
            throw new KDBizException(ResManager.loadKDString("数据错误,请联系管理员。log关键字：budgetperiod","BudgetPeriodMembAdd_3","epm-eb-formplugin",new Object[0]));
        }
        return root;
    }


    /**
     * 递归出子树
     */
    private void init(AbstractDimensionMemTree treenode, List<DynamicObject> out_ref_List) {
        // Builds records in pre-order, with a node before its children. shownumber is set to the
        // same value as the node's number.
        DynamicObject dynamicObject = treenode.initToDyna();
        // 赋值展示编码
        dynamicObject.set("shownumber", treenode.getNumber());
        out_ref_List.add(dynamicObject);
        for (AbstractDimensionMemTree child : treenode.getChildren()) {
            init(child, out_ref_List);
        }
    }

    public DynamicObject getModelObj() {
        long modelId = getModelId();
        // Loads the full model record; a missing record means the model was deleted, which is
        // logged and thrown.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        if (dynamicObject == null) {
            log.error("[budgetperiod]BudgetPeriodMembAdd.getModelObj():modelid=" + modelId + ",dimensionid=" + getDimensionId());
            throw new KDBizException(ResManager.loadKDString("已删除体系。","BudgetPeriodMembAdd_4","epm-eb-formplugin",new Object[0]));
        }
        return dynamicObject;
    }

    @Override
    public Long getModelId() {
        // A missing id or an id of 0 in the "model" custom parameter throws KDBizException, so
        // every caller can rely on a non-zero result.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId == null || modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("体系未传入","BudgetPeriodMembAdd_5","epm-eb-formplugin",new Object[0]));
        }
        return modelId;
    }

    public Long getDimensionId() {
        // The same rule as getModelId applies to the "dimensionId" custom parameter.
        Long dimensionId = (Long) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        if (dimensionId == null || dimensionId == 0) {
            throw new KDBizException(ResManager.loadKDString("维度未传入","BudgetPeriodMembAdd_6","epm-eb-formplugin",new Object[0]));
        }
        return dimensionId;
    }

    public DynamicObject getDimensionObj() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getDimensionId(), "epm_dimension");
        if (dynamicObject == null) {
            log.error("[budgetperiod]BudgetPeriodMembAdd.getModelObj():modelid=" + getModelId() + ",dimensionid=" + getDimensionId());
            throw new KDBizException(ResManager.loadKDString("已删除维度，请检查。","BudgetPeriodMembAdd_7","epm-eb-formplugin",new Object[0]));
        }
        return dynamicObject;
    }

    /**
     * 某个体系下的维度是否包含同名成员
     */
    public boolean exists(String number) {
        // Matches any member with this number in the model and dimension, at any level of the
        // tree, not only among existing years.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("dimension", "=", getDimensionId());
        qFilter.and("number", "=", number);
        return QueryServiceHelper.exists("epm_bperiodmembertree", qFilter.toArray());
    }
}
