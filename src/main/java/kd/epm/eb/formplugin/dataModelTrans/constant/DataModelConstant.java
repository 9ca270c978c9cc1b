package kd.epm.eb.formplugin.dataModelTrans.constant;

/**
 * Changing a value here affects every model transport class that reads it.
 */
public class DataModelConstant {

    /** Initial capacity of the maps and lists used by the model transport. */
    public static final int ARRAYDEFAULTSIZE = 16;

    /** Name under which the model transport's data-set queries are traced. */
    public static final String CLASSNAME = "kd.epm.eb.formplugin.dataModelTrans";
}
