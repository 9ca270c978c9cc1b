package kd.epm.eb.formplugin.rulebatch;

public class RuleBatchStylePojo {

    public Object setFontSizeString(String string) {
        return null;
    }
}
