/*
 * Stops the "ACTUAL" and "VNone" version members from gaining children. Add and paste each run the
 * base check first and then compare the current member's number against a fixed set. Add shows a
 * tip. Paste throws KDBizException for "openapi" callers and shows the same message as a tip
 * otherwise.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

/**
 * “版本”维度的成员校验器实现
 */
public class VersionVerification extends BaseMemberVerification {

    /**
     * The match is exact and case-sensitive, so "Actual" or "vnone" would pass.
     */
    private static final Set<String> checker = new HashSet<>();

    static {
        checker.add("ACTUAL");
        checker.add("VNone");
    }

    public VersionVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
			@NotNull IFormView view, @NotNull IPageCache pageCache) {
        super(dimInfo, action, plugin, view, pageCache);
    }

	/**
	 * 新增下级（参数校验）
	 * @return  true：校验通过，可执行操作；false：校验未通过，不可执行操作
	 */
	@Override
    protected boolean verifyAddNew() {
        // The member check runs only if the base add check succeeds.
        return super.verifyAddNew() && checkAddNew();
	}

	private boolean checkAddNew() {
        String number = this.getDimInfo().getMember().getNumber();
        if (checker.contains(number)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("“实际数版本”、“不区分版本”不允许新增下级。", "VersionAction_0", "epm-eb-cube", new Object[0]));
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
        String number = this.getDimInfo().getMember().getNumber();
        if (checker.contains(number)) {
        	// The message is loaded once and reused for both the exception and the tip, so openapi
        	// and form callers see the same text.
        	String tip = ResManager.loadKDString("“实际数版本”、“不区分版本”不允许新增下级。", "VersionAction_0", "epm-eb-cube", new Object[0]);
        	if ("openapi".equals(this.getBizEntityNumber())) {
        		throw new KDBizException(tip);
        	}

            this.getView().showTipNotification(tip);
            return false;
        }

        return true;
    }
}
