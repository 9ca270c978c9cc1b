/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package kd.epm.eb.formplugin.analyze;

public interface DiffAnalyzePluginConstant {
}
