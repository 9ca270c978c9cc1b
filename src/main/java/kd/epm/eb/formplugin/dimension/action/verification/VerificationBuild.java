/*
 * Chooses the pre-action check for a member action. The of method returns null when there is no
 * dimension. Otherwise it compares the dimension's number with each system dimension's number in
 * turn and builds the first matching verification from the same five arguments. When nothing
 * matches, it falls back to the base member checks.
 */
package kd.epm.eb.formplugin.dimension.action.verification;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.BaseOperationAction;

/**
 * Picks the checks of a member action by the dimension it runs on: the system dimensions with their
 * own rules get their verification, every other dimension the base member checks.
 */
public class VerificationBuild {

    /**
     * Every argument is handed unchanged to the chosen verification; only dimInfo is read here.
     */
    public static IVerification of(DimManagerInfo dimInfo, BaseOperationAction baseOperationAction, IFormPlugin plugin, IFormView view, IPageCache pageCache) {
        // A null result means no check could be chosen, so callers have to handle it before
        // calling verification().
        if (dimInfo == null || dimInfo.getDimension() == null) {
            return null;
        }
        // Comparing from the enum side keeps a null number from throwing; such a number matches
        // nothing and reaches the fallback.
        String number = dimInfo.getDimension().getNumber();
        if (SysDimensionEnum.Account.getNumber().equals(number)) {
            return new AccountVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(number)) {
            return new AuditTrialVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(number)) {
            return new ChangeTypeVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.Currency.getNumber().equals(number)) {
            return new CurrencyVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.DataType.getNumber().equals(number)) {
            return new DataTypeVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            return new EntityVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(number)) {
            return new InternalCompanyVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.Version.getNumber().equals(number)) {
            return new VersionVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        } else if (SysDimensionEnum.Year.getNumber().equals(number)) {
            return new YearVerification(dimInfo, baseOperationAction, plugin, view, pageCache);
        }
        // The empty braces make an anonymous subclass with no overrides, so any dimension not
        // listed above gets the base checks as they are.
        return new BaseMemberVerification(dimInfo, baseOperationAction, plugin, view, pageCache) {
        };
    }
}
