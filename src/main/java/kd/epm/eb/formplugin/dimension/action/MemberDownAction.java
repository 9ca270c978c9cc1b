/*
 * Moves the selected dimension member one place down among its siblings by swapping its display
 * sequence (dseq) with the next sibling's. doAction first runs the parent class checks and goes on
 * only when isDoAction is true, wrapping the move in a LogStats trace. downMember loads the
 * selected record and finds the nearest sibling with a higher dseq under the same model, optional
 * view, dimension and parent. It refuses targets flagged by the preset and reference-source
 * checks, saves both swapped records, and for view members resyncs sibling sequences through
 * ViewMemberManager. Finally it writes the new sequence into the member held by the shared
 * DimManagerInfo.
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
 * 成员下移
 */
public class MemberDownAction extends MemberMoveAction {

    public MemberDownAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        if (isDoAction()) {
            LogStats stats = new LogStats("budget-log : ");
            // The end marker and the log line are written in finally, so a move that throws still
            // leaves the begin and end trace in the log.
            stats.addInfo("begin-down-member.");
            try {
                downMember(stats);
            } finally {
                stats.addInfo("end-down-member.");
                log.info(stats.toString());
            }
        }
    }

    //下移
    private void downMember(LogStats stats) {
        String dimShortNumber = getDimInfo().getDimension().getShortNumber();
        String entityNumber = getDimInfo().getDimension().getMembermodel();
        // When a view id is set, rows live in eb_viewmember rather than the dimension's member
        // model, so every load, query and save below uses that entity.
        boolean hasView = IDUtils.isNotNull(getDimInfo().getViewId());
        if (hasView) {
            entityNumber = "eb_viewmember";
        }

        //当前行成员
        String fields = "id,number,dseq,membersource,parent.id";
        // dseq is needed for the swap, number and membersource for the log and checks, and
        // parent.id for the view resync.
        DynamicObject selectMember = BusinessDataServiceHelper.loadSingle(getDimInfo().getMember().getId(), entityNumber, fields);

        // 同级成员查询条件
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModel().getId());
        if (IDUtils.isNotNull(getDimInfo().getViewId())) {
            builder.add("view", "=", getDimInfo().getViewId());
        }
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        // The parent filter takes its id from the member in DimManagerInfo, not from the parent.id
        // loaded above.
        builder.add("parent", "=", getDimInfo().getMember().getParentId());
        builder.add("dseq", ">", selectMember.getInt("dseq"));

        //当前行的下同级成员
        DynamicObjectCollection dcs = QueryServiceHelper.query(
                "queryMemBrother", entityNumber, "id",
                builder.toArray(),
                "dseq", 1);
        // The query sorts by dseq ascending and returns at most one row, so it yields the
        // immediate next sibling; with siblings at dseq 3, 5 and 8 and the selection at 3, the
        // target is the one at 5. An empty result means the row is already last.
        if (null != dcs && !dcs.isEmpty()) {
            DynamicObject targetMember = dcs.get(0);
            // The query returns only the id, so the target is reloaded with the full field list
            // before it is changed and saved; a null here ends the action silently.
            targetMember = BusinessDataServiceHelper.loadSingle(targetMember.get("id"), entityNumber, fields);
            if (targetMember == null) {
                return;
            }

            //校验预置成员
            if (checkPresetSource(hasView, dimShortNumber, getDimInfo().getDimension().getMembermodel(),
                    targetMember.getString("number"), targetMember.getString("membersource"))) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_4", "epm-eb-cube", new Object[0]));
                return;
            }
            if (checkRefSource(hasView, targetMember.getString("membersource"))) {
                //组内引用的子节点
                DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(targetMember.getLong("parent.id"), "eb_viewmember", "id, membersource");
                if (checkInnerRefSource(true, parent.getString("membersource"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("组内引用成员不允许移动。", "DimMemBaseAction_5", "epm-eb-cube", new Object[0]));
                    return;
                }
            }

            //记录原始序号。选中节点和目标节点序号互换
            int selectSeq = selectMember.getInt("dseq");
            int targetDeq = targetMember.getInt("dseq");
            targetMember.set("dseq", selectSeq);
            selectMember.set("dseq", targetDeq);
            SaveServiceHelper.update(new DynamicObject[]{selectMember, targetMember});
            stats.addInfo("selectMember:number=" + selectMember.getString("number") + ", seq=" + selectMember.getInt("dseq") + ", beginSeq=" + selectSeq);
            stats.addInfo("targetMember:number=" + targetMember.getString("number") + ", seq=" + targetMember.getInt("dseq") + ", beginSeq=" + targetDeq);

            if (hasView) {
                //同步视图成员序号
                //从targetMember获取同级所有成员id，进行序号更新
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(targetMember.get("parent.id"), entityNumber, "id,memberid");
                ViewMemberManager.getInstance().syncViewMemberDeq(
                        getDimInfo().getModel().getId(),
                        getDimInfo().getDimension().getNumber(),
                        getDimInfo().getViewId(),
                        parent);
            }
            // Keeps the cached selection in step with the saved record, so later actions on the
            // same row see its new position.
            getDimInfo().getMember().setSeq(targetDeq);
        } else {
            // Reached when no sibling has a larger dseq.
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionManagerList_17", "epm-eb-formplugin", new Object[0]));
        }

    }


}
