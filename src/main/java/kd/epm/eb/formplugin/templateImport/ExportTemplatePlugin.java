/*
 * Declares a class with no fields, methods or behavior of its own.
 */
package kd.epm.eb.formplugin.templateImport;

public class ExportTemplatePlugin {
}
