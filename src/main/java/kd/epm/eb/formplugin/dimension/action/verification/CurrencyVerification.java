/*
 * Blocks manual creation of currency members and guards deletion. Adding a child is refused
 * outright, with a tip and without consulting the base checks. Deleting first runs the base checks
 * and then rejects members whose source marks them as generated from organisation attributes.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class CurrencyVerification extends BaseMemberVerification {

	public CurrencyVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
			@NotNull IFormView view, @NotNull IPageCache pageCache) {
		super(dimInfo, action, plugin, view, pageCache);
	}
	
	/**
	 * 新增下级（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyAddNew() {
		// Unlike the sibling verifiers, this never calls super.verifyAddNew(), so adding a child
		// is refused whatever the member or model.
		getView().showTipNotification(ResManager.loadKDString("币种维度不允许通过手工录入和导入的方式进行新增成员。", "CurrencyAction_1",
        		"epm-eb-formplugin", new Object[0]));
		return false;
	}
	
	/**
	 * 删除（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyDelete( ) {
		// The && short-circuits, so the source check and its tip run only when the base delete
		// checks have passed.
		return super.verifyDelete() && checkDelete();
	}

	private boolean checkDelete() {
		String memberSource = getDimInfo().getMember().getMembersource();
		// Only the ENTITY_ADD source is refused; any other source, including null, falls through
		// to true.
		if (MemberSourceEnum.ENTITY_ADD.getIndex().equals(memberSource)) {
			getView().showTipNotification(ResManager.loadResFormat("%1是根据组织属性生成的，无法删除。", "CurrencyAction_0",
					"epm-eb-formplugin", new Object[] {getDimInfo().getMember().getName()}));
			return false;
		}

		return true;
	}
}
