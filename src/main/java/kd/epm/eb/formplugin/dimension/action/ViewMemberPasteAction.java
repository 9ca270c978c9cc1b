/*
 * Pastes view members that were cut earlier. It reads the cut data from the "cutViewMemberIds"
 * cache key and adds a check that the cut came from the view now open. The remaining steps are
 * those of MemberPasteAction, and several overrides here only delegate to it. The operation name
 * is changed for the log.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * @Desc：维度视图成员粘贴动作
 */
public class ViewMemberPasteAction extends MemberPasteAction {
    public ViewMemberPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * This and beforeAction, doAction and afterAction below only call the MemberPasteAction
     * versions, unchanged.
     */
    @Override
    public boolean isCallBack() {
        return super.isCallBack();
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
    }

    @Override
    protected String getPasteMemberKey() {
        // This must match the key ViewMemberCutAction.cacheCutMember writes, or the paste finds
        // nothing to paste.
        return "cutViewMemberIds";
    }

    @Override
    protected void baseDataCheck(DimManagerInfo cutMember) {
        super.baseDataCheck(cutMember);
        // After the base checks, if IDUtils.equals reports that the current view id and the cut
        // member's view id differ, pasting is blocked. The tip names both view numbers, filled in
        // that order into %1 and %2.
        if (!IDUtils.equals(getDimInfo().getViewId(), cutMember.getViewId())) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadResFormat(
                    "当前视图“%1”与剪切成员的视图“%2”不一致。", "DimensionManagerList_78", "epm-eb-formplugin",
                    getDimInfo().getView().getNumber(),
                    cutMember.getView().getNumber()
            ));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }

    @Override
    protected MultiLangEnumBridge getOpName() {
        // The operation name recorded in the log for view member paste.
        return new MultiLangEnumBridge("视图维度成员粘贴", "MemberPasteAction_2", "epm-eb-formplugin");
    }
}
