package kd.epm.eb.formplugin.model.permission;

public class ModelPermCommon {

    public static boolean isSysAdmin() {
        return false;
    }

    public static String getModelScop(String appId, String entity) {
        return null;
    }
}
