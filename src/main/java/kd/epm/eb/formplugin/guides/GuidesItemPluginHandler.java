/*
 * Declares no methods, so implementing it adds no behavior or obligations.
 */
package kd.epm.eb.formplugin.guides;

public interface GuidesItemPluginHandler {
}
