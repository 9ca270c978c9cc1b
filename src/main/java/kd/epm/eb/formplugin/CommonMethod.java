/*
 * Adds no members; it only exposes the shared CommonMethod under this package.
 */
package kd.epm.eb.formplugin;

public interface CommonMethod extends kd.epm.eb.common.utils.CommonMethod {
}
