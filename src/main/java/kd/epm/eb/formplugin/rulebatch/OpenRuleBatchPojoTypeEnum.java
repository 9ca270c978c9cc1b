/*
 * Opening modes of the rule batch page, kept by name in OpenRuleBatchPojo.
 */
package kd.epm.eb.formplugin.rulebatch;

public enum OpenRuleBatchPojoTypeEnum {
    OPEN, NEW, COPY;
}
