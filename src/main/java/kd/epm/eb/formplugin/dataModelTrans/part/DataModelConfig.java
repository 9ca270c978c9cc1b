package kd.epm.eb.formplugin.dataModelTrans.part;

public class DataModelConfig {

    public static Object icDefaults;

    public static Object needForms;
}
