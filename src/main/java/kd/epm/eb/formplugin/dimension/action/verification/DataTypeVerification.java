/*
 * Stops add, paste and cut operations that would place members under preset data-type nodes. Each
 * verify method runs the base check first and then a private check that reads the current member's
 * number or long number. Models built by EB use a two-entry blocklist. Other models use a larger
 * blocklist and also reject anything inside the RollBudget branch. Paste and cut throw
 * KDBizException when the business entity is "openapi", and show a tip and return false otherwise.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * 数据类型不能新增下级，实际数“Actual”不能新建下级
 */
public class DataTypeVerification extends BaseMemberVerification {

	/**
	 * Numbers that may not receive children in EB models.
	 */
	private static final Set<String> addChecker_EB = new HashSet<>();
	/**
	 * Holds every EB entry plus RollBudget and is used for the other model types; it must be
	 * filled after addChecker_EB, as the static block does.
	 */
	private static final Set<String> addChecker_BGMD = new HashSet<>();

	static {
		addChecker_EB.add("DataType");
		addChecker_EB.add("Actual");

		addChecker_BGMD.addAll(addChecker_EB);
		addChecker_BGMD.add("RollBudget");
	}

	public DataTypeVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
			@NotNull IFormView view, @NotNull IPageCache pageCache) {
		super(dimInfo, action, plugin, view, pageCache);
	}

	/**
	 * 新增下级（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyAddNew() {
		// The base check runs first; checkAddNew is evaluated only if it passes.
		return super.verifyAddNew() && checkAddNew();
	}

	private boolean checkAddNew() {
		long modelId = this.getDimInfo().getModel().getId();
		String memberNumber = this.getDimInfo().getMember().getNumber();

		IModelCacheHelper modelCache = this.getAction().getModelCache(modelId);
		// Add uses the view's new-EB-app flag here, whereas checkPaste asks the model object
		// isModelByNewEB, so the two tests can pick different blocklists for the same model.
		if (modelCache.getModelobj().isModelByEB() || NewEbAppUtil.isNewEbApp(getView())) {
			if (addChecker_EB.contains(memberNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("“数据类型”、“实际数”不允许新增下级。","DataTypeAction_0","epm-eb-cube", new Object[0]));
				return false;
			}
		}else {
			if (addChecker_BGMD.contains(memberNumber)) {
				this.getView().showTipNotification(ResManager.loadKDString("“数据类型”、“实际数”、“滚动预算”不允许新增下级。","DataTypeAction_1","epm-eb-cube", new Object[0]));
				return false;
			}

			// Catches descendants of RollBudget. For example, "DataType!RollBudget!X" contains
			// "!RollBudget!" and is refused. RollBudget itself ("DataType!RollBudget") has no
			// trailing "!" and is caught by the set check above instead.
			if (this.getDimInfo().getMember().getLongnumber().contains("!RollBudget!")) {
				this.getView().showTipNotification(ResManager.loadKDString("滚动预算类型的维度成员不允许新增下级。", "DataTypeAction_4",
						"epm-eb-cube", new Object[0]));
				return false;
			}
		}

		return true;
	}

	/**
	 * 粘贴（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyPaste() {
		return super.verifyPaste() && checkPaste();
	}

	private boolean checkPaste() {
		long modelId = this.getDimInfo().getModel().getId();
		String memberNumber = this.getDimInfo().getMember().getNumber();

		IModelCacheHelper modelCache = this.getAction().getModelCache(modelId);
		if (modelCache.getModelobj().isModelByEB() || modelCache.getModelobj().isModelByNewEB()) {
			if (addChecker_EB.contains(memberNumber)) {
				// For openapi callers a failure is raised as an exception rather than a tip, so
				// the false return is reached only from the form.
				if ("openapi".equals(this.getBizEntityNumber())) {
					throw new KDBizException(ResManager.loadKDString("“数据类型”、“实际数”不允许新增下级。","DataTypeAction_0","epm-eb-cube", new Object[0]));
				}

				this.getView().showTipNotification(ResManager.loadKDString("“数据类型”、“实际数”不允许粘贴下级。","DataTypeAction_2","epm-eb-cube", new Object[0]));
				return false;
			}
		}else{
			if (addChecker_BGMD.contains(memberNumber)) {
				if ("openapi".equals(this.getBizEntityNumber())) {
					throw new KDBizException(ResManager.loadKDString("“数据类型”、“实际数”、“滚动预算”不允许新增下级。","DataTypeAction_1","epm-eb-cube", new Object[0]));
				}

				this.getView().showTipNotification(ResManager.loadKDString("“数据类型”、“实际数”、“滚动预算”不允许粘贴下级。","DataTypeAction_3","epm-eb-cube", new Object[0]));
				return false;
			}

			if (this.getDimInfo().getMember().getLongnumber().contains("!RollBudget!")) {
				if ("openapi".equals(this.getBizEntityNumber())) {
					throw new KDBizException(ResManager.loadKDString("滚动预算类型的维度成员不允许新增下级。", "DataTypeAction_4",
							"epm-eb-cube", new Object[0]));
				}

				this.getView().showTipNotification(ResManager.loadKDString("滚动预算的下级成员不允许粘贴下级。", "DataTypeAction_5",
						"epm-eb-cube", new Object[0]));
				return false;
			}
		}

		return true;
	}

	/**
	 * 剪切（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyCut() {
		return super.verifyCut() && checkCut();
	}

	private boolean checkCut() {
		// Prefix match, so RollBudget and every member beneath it are refused. Cutting in the
		// other branches of DataType is allowed.
		if (this.getDimInfo().getMember().getLongnumber().startsWith("DataType!RollBudget")) {
			if ("openapi".equals(this.getBizEntityNumber())) {
				throw new KDBizException(
						ResManager.loadKDString("不允许移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube",
								new Object[0]));
			}

			this.getView().showTipNotification(ResManager.loadKDString("不允许剪切预置成员。", "DimMemBaseAction_6",
					"epm-eb-cube", new Object[0]));
			return false;
		}

		return true;
	}
}
