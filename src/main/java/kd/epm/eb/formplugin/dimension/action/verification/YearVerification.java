/*
 * Prevents children being added under standard fiscal-year members. After the base add check
 * passes, the current member is rejected when it sits at level 3 and its number starts with "fy"
 * in any letter case. Every other level or prefix is allowed.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.IAction;

import org.jetbrains.annotations.NotNull;

public class YearVerification extends BaseMemberVerification {

    public YearVerification(@NotNull DimManagerInfo dimInfo, @NotNull IAction action, @NotNull IFormPlugin plugin,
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
    	int level = this.getDimInfo().getMember().getLevel();
        String number = this.getDimInfo().getMember().getNumber();
        // Both conditions must hold. "FY2024" at level 3 is refused, while "FY2024" at level 2 or
        // "Y2024" at level 3 passes. Lowercasing uses the default locale before the prefix test.
        if (level == 3 && number.toLowerCase(Locale.getDefault()).startsWith("fy")) {
        	this.getView().showTipNotification(ResManager.loadKDString("标准财年不允许增加下级成员。", "FYearAction_0", "epm-eb-cube", new Object[0]));
        	return false;
        }
        
        return true;
    }
}
