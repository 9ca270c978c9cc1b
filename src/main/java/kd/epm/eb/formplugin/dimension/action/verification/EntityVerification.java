/*
 * Guards organisation-dimension members that end in "offsetentry", and the organisations next to
 * them, during add, delete, cut and paste. Each verify method runs the base check and then a
 * private check. Offset-entry members cannot receive children, be deleted, be cut, or be paste
 * targets. A cut is also refused when checkOffset finds that the member's parent has an
 * offset-entry child and only one other direct child. Cut and paste throw KDBizException for
 * "openapi" callers and show a tip otherwise.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class EntityVerification extends BaseMemberVerification {

    public EntityVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
			@NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

    /**
     * 新增下级（参数校验）
     *
     * @return true：校验通过，可执行操作；false：校验未通过，不可执行操作
     */
    @Override
    protected boolean verifyAddNew() {
        return super.verifyAddNew() && checkAddNew();
    }

    private boolean checkAddNew() {
    	String number = this.getDimInfo().getMember().getNumber();

    	// The suffix test matches any number ending in "offsetentry", so it covers all such
    	// members regardless of prefix.
    	if (number.endsWith("offsetentry")) {
    		this.getView().showTipNotification(ResManager.loadKDString("抵销分录组织不允许新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
    		return false;
    	}

    	return true;
    }

    /**
	 * 删除（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
	protected boolean verifyDelete( ) {
		return super.verifyDelete() && checkDelete();
	}

	private boolean checkDelete() {
		// Offset-entry members are refused for deletion even if the base checks pass.
		if (this.getDimInfo().getMember().getNumber().endsWith("offsetentry")) {
			this.getView().showTipNotification(ResManager.loadKDString("抵销分录组织只可通过上级成员勾选生成。", "EntityAction_3", "epm-eb-cube", new Object[0]));
			return false;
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
       	long modelId = this.getDimInfo().getModel().getId();
       	String number = this.getDimInfo().getMember().getNumber();

       	// Offset-entry members are handled first, so checkOffset runs only for ordinary
       	// organisations.
       	if (number.endsWith("offsetentry")) {
       		if ("openapi".equals(this.getBizEntityNumber())) {
       			throw new KDBizException(ResManager.loadKDString("抵销分录组织不允许移动。", "EntityAction_4", "epm-eb-cube", new Object[0]));
       		}

       		this.getView().showTipNotification(ResManager.loadKDString("抵销分录组织不允许剪切。", "EntityAction_1", "epm-eb-cube", new Object[0]));
       		return false;
       	}

		// checkOffset queries the database, so it runs last and only after the cheaper suffix test
		// has passed.
		if (this.checkOffset(number, modelId)) {
			if ("openapi".equals(this.getBizEntityNumber())) {
				throw new KDBizException(
						ResManager.loadKDString("移动的组织的父级组织下只有当前组织且父级组织是合并节点，不允许移动。",
								"EntityVerification_1", "epm-eb-formplugin", new Object[0]));
			}
			this.getView().showTipNotification(ResManager.loadKDString(
					"当前组织是父级组织的唯一子组织，且父级组织为合并节点，无法进行剪切操作。", "EntityVerification_0", "epm-eb-formplugin",
					new Object[0]));
			return false;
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
		// The target of a paste is the current member, so pasting under an offset entry is
		// refused.
		if (this.getDimInfo().getMember().getNumber().endsWith("offsetentry")) {
			if ("openapi".equals(this.getBizEntityNumber())) {
				throw new KDBizException(ResManager.loadKDString("抵销分录组织不允许新增下级。", "EntityAction_0", "epm-eb-cube", new Object[0]));
			}

			this.getView().showTipNotification(ResManager.loadKDString("不允许将维度成员粘贴到抵销分录组织下。", "EntityAction_2", "epm-eb-cube", new Object[0]));
			return false;
    	}

    	return true;
	}

	/**
	 * 父级下除抵销分录组织外只有当前一个组织时返回 true
	 */
	private boolean checkOffset(String number, long modelId) {
		// Derives the parent prefix by cutting the long number at the last occurrence of the
		// member's own number. For example, "A!B!C" with number "C" gives index 4 and parent
		// "A!B!", whose separator is "!".
		String nodeLongNumber = this.getDimInfo().getMember().getLongnumber();
		int index = nodeLongNumber.lastIndexOf(number);
		String parentLongNumber = nodeLongNumber.substring(0, index);

		// The prefix match can also include grandchildren; only direct children are counted.
		String separator = parentLongNumber.isEmpty() ? null : parentLongNumber.substring(parentLongNumber.length() - 1);
		// The like filter returns every descendant of the parent in this model, not only direct
		// children.
		QFilter qFilter = new QFilter("longnumber", "like", parentLongNumber + "%");
		qFilter.and("model", "=", modelId);
		DynamicObjectCollection query = QueryServiceHelper.query("epm_entitymembertree", "id,longnumber,number,mergernode", qFilter.toArray());
		boolean isOffsetOrg = false;
		int noOffsetOrg = 0;
		// With the example parent "A!B!", the row "A!B!C" is counted. "A!B!Coffsetentry" sets the
		// offset flag. "A!B!C!D" is skipped because its remainder "C!D" holds the separator. For a
		// root member the prefix is empty and the separator null, so every row in the model is
		// counted.
		if (!query.isEmpty()) {
			for (DynamicObject dy : query) {
				String longNumber = dy.getString("longnumber");
				if (separator != null && longNumber.substring(parentLongNumber.length()).contains(separator)) {
					continue;
				}
				if (longNumber.endsWith("offsetentry")) {
					isOffsetOrg = true;
					continue;
				}
				noOffsetOrg++;
			}
		}
		// True only when an offset-entry sibling exists and exactly one non-offset direct child,
		// the member itself, remains.
		return isOffsetOrg && noOffsetOrg == 1;
	}
}
