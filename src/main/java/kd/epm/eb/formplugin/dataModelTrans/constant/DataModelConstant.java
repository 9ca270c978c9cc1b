package kd.epm.eb.formplugin.dataModelTrans.constant;

public class DataModelConstant {

    public static Object ARRAYDEFAULTSIZE;

    public static Object CLASSNAME;
}
