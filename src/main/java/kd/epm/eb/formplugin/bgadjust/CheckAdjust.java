/*
 * Exposes the business-layer CheckAdjust in this package, adding nothing.
 */
package kd.epm.eb.formplugin.bgadjust;

public class CheckAdjust extends kd.epm.eb.business.adjust.CheckAdjust {
}
