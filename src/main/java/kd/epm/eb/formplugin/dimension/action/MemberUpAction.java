/*
 * Moves the selected dimension member one place up among its siblings by swapping its dseq with
 * the nearest sibling whose dseq is lower. doAction runs the base move checks, then records the
 * swap in a LogStats entry that is logged even when the swap throws. When a view is set, the rows
 * read and written are eb_viewmember rows, and after saving the view member order under the parent
 * is resynchronized. Preset members and members referenced inside a group are not moved, and the
 * in-memory member info gets the new dseq so later operations use it.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.olap.service.view.ViewMemberManager;

import org.jetbrains.annotations.NotNull;

/**
 * 行上移
 */
public class MemberUpAction extends MemberMoveAction{

    public MemberUpAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        // When the base doAction leaves the do-action flag false, nothing is loaded or saved.
        if(!isDoAction()){
            return;
        }
        final LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-up-member.");
        // The finally block makes sure the end marker and all collected info are logged even if
        // the swap throws.
        try {
            upMember(stats);
        } finally {
            stats.addInfo("end-up-member.");
            log.info(stats.toString());
        }
    }

    /**
     * 上移成员
     */
    private void upMember(LogStats stats) {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        // 成员实体编码
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // 是否为视图
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        // With a view, both the selected member and its siblings are read from eb_viewmember
        // instead of the dimension's member model.
        if(hasView){
            entityNumber = "eb_viewmember";
        }
        // 成员字段
        String fields = "id,number,dseq,membersource,parent.id";
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getId(), entityNumber, fields);
        int begin_sel_seq = selectMember.getInt("dseq");
        // 存在以上的排序
        if (begin_sel_seq <= 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u884c\u5df2\u7ecf\u662f\u8be5\u5c42\u6b21\u7b2c\u4e00\u884c\u3002",
                    "DimensionManagerList_15", "epm-eb-formplugin", new Object[0]));
        } else {
            // Siblings share model, dimension and parent, plus the view when one is set; only rows
            // with a smaller dseq qualify.
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", getDimInfo().getModel().getId());
            if (IDUtils.isNotNull(getDimInfo().getViewId())) {
                builder.add("view", "=", getDimInfo().getViewId());
            }
            builder.add("dimension", "=", getDimInfo().getDimension().getId());
            builder.add("parent", "=", getDimInfo().getMember().getParentId());
            builder.add("dseq", "<", begin_sel_seq);
            // Sorting by dseq descending with a limit of 1 yields the closest sibling above: with
            // siblings at dseq 2, 5 and 7 and the selected member at 9, the row at 7 is chosen.
            DynamicObjectCollection dcs = QueryServiceHelper.query(
                    "queryMemBrother"
                    , entityNumber
                    , "id", builder.toArray()
                    , "dseq desc", 1);
            // 判断上一行是否存在，如果存在，则行互换
            if(dcs != null  && !dcs.isEmpty()) {
                DynamicObject targetMember = dcs.get(0);
                // The query row holds only id, so the full row with number, dseq, membersource and
                // parent is loaded before it is checked and edited.
                targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"), entityNumber, fields);
                if(targetMember == null) {
                    return;
                }
                // 不允许上移预置成员
                if(checkPresetSource(hasView, dimShortNumber, getDimInfo().getDimension().getMembermodel(), targetMember.getString("number"), targetMember.getString("membersource"))){
                    getView().showTipNotification(ResManager.loadKDString("\u4e0d\u5141\u8bb8\u79fb\u52a8\u9884\u7f6e\u6210\u5458\u3002", "DimMemBaseAction_4", "epm-eb-cube", new Object[]{}));
                    return;
                }
                // 引用类型
                if(checkRefSource(hasView, targetMember.getString("membersource"))){
                    // 父级
                    DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(targetMember.getLong("parent.id"), "eb_viewmember", "id, membersource");
                    // 组内引用
                    if(checkInnerRefSource(true, parent.getString("membersource"))) {
                        // A reference member is blocked only when its parent view member is marked
                        // as an in-group reference; other reference members move normally.
                        getView().showTipNotification(ResManager.loadKDString("\u7ec4\u5185\u5f15\u7528\u6210\u5458\u4e0d\u5141\u8bb8\u79fb\u52a8\u3002", "DimMemBaseAction_5", "epm-eb-cube", new Object[]{}));
                        return;
                    }
                }
                //上一行的排序
                stats.addInfo("targetMember-begin:number = " + targetMember.getString("number") + ", seq=" +  targetMember.getInt("dseq"));
                //目标行的排序
                int target_sel_Seq  = targetMember.getInt("dseq");
                //重新修改dseq 值
                targetMember.set("dseq",begin_sel_seq);
                // Swapping the two values keeps the set of dseq numbers at this level unchanged:
                // with the selected member at 9 and the target at 7, the selected becomes 7 and
                // the target 9, and both rows are saved in one update.
                selectMember.set("dseq",target_sel_Seq);
                //更新数据
                SaveServiceHelper.update(new DynamicObject[]{selectMember,targetMember});
                stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" +
                        selectMember.getInt("dseq") + ", beginSeq=" + begin_sel_seq);
                stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" +
                        targetMember.getInt("dseq") + ", beginSeq=" + target_sel_Seq);
                // 视图成员会使用排序，因此视图成员排序也需要同步
                if (hasView) {
                    // The parent row is loaded with its memberid and handed to ViewMemberManager,
                    // which resynchronizes the view member order under that parent.
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(targetMember.get("parent.id"), entityNumber, "id,memberid");
                    ViewMemberManager.getInstance().syncViewMemberDeq(getDimInfo().getModel().getId(), getDimInfo().getDimension().getNumber(), getDimInfo().getViewId(), parent);
                }
                //成员管理器中修改，后续其他操作使用
                getDimInfo().getMember().setSeq(target_sel_Seq);
            }else{
                // No sibling with a smaller dseq means the member is already first even though its
                // dseq is above 1, so the same tip is shown.
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u884c\u5df2\u7ecf\u662f\u8be5\u5c42\u6b21\u7b2c\u4e00\u884c\u3002",
                        "DimensionManagerList_15", "epm-eb-formplugin", new Object[0]));
            }
        }
    }
}
