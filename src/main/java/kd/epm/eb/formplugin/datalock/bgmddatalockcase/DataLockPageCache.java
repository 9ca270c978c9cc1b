/*
 * An empty interface: implementing it adds no methods.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public interface DataLockPageCache {
}
