/*
 * Verifies internal-company members by delegating to the base add and delete checks. No
 * internal-company rule of its own is applied, because checkAddNew always passes.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class InternalCompanyVerification extends BaseMemberVerification {

	public InternalCompanyVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
			@NotNull IFormView view, @NotNull IPageCache pageCache) {
		super(dimInfo, action, plugin, view, pageCache);
	}

	/**
	 * 新增下级（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyAddNew() {
		return super.verifyAddNew() && checkAddNew();
	}

	private boolean checkAddNew() {
		// Always true, so verifyAddNew's result is exactly the base result.
		return true;
	}

	/**
	 * 删除（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyDelete( ) {
		// Delete behaviour is identical to the base class.
		return super.verifyDelete();
	}
}
