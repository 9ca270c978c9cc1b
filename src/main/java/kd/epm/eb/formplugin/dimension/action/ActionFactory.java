/*
 * Builds the action objects behind the dimension member operations. buildDim packs the model,
 * dimension, member and optional view ids into a DimManagerInfo that each action carries.
 * getAction maps an action enum to a concrete IAction and stamps it with the page button key that
 * identifies the operation and the permission key checked for it. getMemberPermAction does the
 * same for permission actions, whose keys the caller supplies.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 成员相关操作，生成工厂
 */
public class ActionFactory {

    /**
     * 构造基础对象, 不包含视图
     */
    public static DimManagerInfo buildDim(final long modelId, final long dimensionId, final long memberId) {
        // Passes a null view, so the built info has no view set.
        return buildDim(modelId, dimensionId, memberId, null);
    }

    /**
     * 构造基础对象, 包含视图
     */
    public static DimManagerInfo buildDim(final long modelId, final long dimensionId, final long memberId, Long viewId) {
        DimManagerInfo dimInfo = new DimManagerInfo();
        dimInfo.setModel(modelId);
        dimInfo.setDimension(dimensionId);
        // A null viewId skips setView, leaving the view unset so the info describes dimension
        // members rather than view members.
        if (null != viewId) dimInfo.setView(viewId);
        dimInfo.setMember(memberId);

        return dimInfo;
    }

    /**
     * 返回 一个操作对象
     */
    public static IAction getAction(@NotNull DimMembActionEnum actionEnum,
                                    @NotNull IFormView view,
                                    @NotNull IFormPlugin plugin,
                                    @NotNull IDataModel dataModel,
                                    @NotNull IPageCache pageCache,
                                    @NotNull DimManagerInfo dimInfo) {

        IAction action;
        // All three add variants share MemberAddNewAction with the same action key and permission.
        if (DimMembActionEnum.ADDCHILD == actionEnum
                || DimMembActionEnum.ADDBROTHER == actionEnum
                || DimMembActionEnum.ADDAGAIN == actionEnum) {

            action = getAddNewAction(view, plugin, dataModel, pageCache, dimInfo);

        } else if (DimMembActionEnum.CUT == actionEnum) {

            action = getCutAction(view, plugin, dataModel, pageCache, dimInfo);

        } else if (DimMembActionEnum.PASTE == actionEnum) {

            action = getPasteAction(view, plugin, dataModel, pageCache, dimInfo);

        } else if (DimMembActionEnum.DELETE == actionEnum) {

            action = getDeleteAction(view, plugin, dataModel, pageCache, dimInfo);

        } else {
            // Any other enum value, e.g. EDIT, has no action here and is rejected with
            // IllegalStateException.
            throw new IllegalStateException();
        }

        return action;
    }

    /**
     * 新增成员
     */
    private static IAction getAddNewAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberAddNewAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_addmember");
        // Every add variant is checked against the ADDCHILD permission, whichever add was
        // requested.
        action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
        return action;
    }

    /**
     * 剪切成员
     */
    private static IAction getCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_cut");
        // Cutting requires the general edit permission rather than a dedicated one.
        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        return action;
    }

    /**
     * 粘贴成员
     */
    private static IAction getPasteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        // Paste is built on the same MemberCutAction class as cut; only the action key "btn_paste"
        // distinguishes it.
        IAction action = new MemberCutAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_paste");
        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        return action;
    }

    /**
     * 删除成员
     */
    private static IAction getDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        IAction action = new MemberDeleteAction(view, plugin, dataModel, pageCache, dimInfo);
        action.setActionKey("btn_delmember");
        // Deletion is the only operation here checked against the DELETE permission.
        action.setPermKey(DimMembActionEnum.DELETE.getKey());
        return action;
    }

	/**
	 * 成员权限操作
	 */
	public static IAction getMemberPermAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo,
									   @NotNull String actionKey,@NotNull DimMembActionEnum memberOpType) {
		// Permission actions are always built with the flag set to false; the button key and
		// permission come from the caller.
		IAction action = new MemberPermAction(view, plugin, dataModel, pageCache, dimInfo, false);
		action.setActionKey(actionKey);
		action.setPermKey(memberOpType.getKey());
		return action;
    }
}
