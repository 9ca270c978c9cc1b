/*
 * Three constants with no fields or methods of their own.
 */
package kd.epm.eb.formplugin.applybill.fileImport;

public enum RowType {
    NO_RELATE, SELF, ANCESTOR;
}
