/*
 * Exposes the business-layer CheckAdjustment in this package, adding nothing.
 */
package kd.epm.eb.formplugin.bgadjust;

public class CheckAdjustment extends kd.epm.eb.business.adjust.CheckAdjustment {
}
