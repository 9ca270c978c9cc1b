package kd.epm.eb.formplugin.template;

public class BgTemplateDimRelationPlugin {

    public static BgTemplateDimRelationPlugin getInstance() {
        return null;
    }

    public boolean invalidHideDimRelation(BgTemplatePartitionSettingPlugin bgTemplatePartitionSettingPlugin) {
        return false;
    }

    public boolean invalidHideDimRelation(BgFixTemplateDimSettingPlugin bgFixTemplateDimSettingPlugin) {
        return false;
    }
}
