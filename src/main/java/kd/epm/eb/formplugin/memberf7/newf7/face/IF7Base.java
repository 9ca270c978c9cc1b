/*
 * Declares no methods; AbstractVirtualListF7 implements it without gaining any members.
 */
package kd.epm.eb.formplugin.memberf7.newf7.face;

public interface IF7Base {
}
