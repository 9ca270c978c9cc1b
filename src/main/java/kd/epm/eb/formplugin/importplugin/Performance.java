package kd.epm.eb.formplugin.importplugin;

public class Performance {

    public static int getImportExcelUpdateMaxAmountLimit() {
        return 0;
    }
}
