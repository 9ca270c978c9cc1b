/*
 * An empty interface: it has no constants and no methods.
 */
package kd.epm.eb.formplugin.applybill;

public interface IApAuditBill {
}
