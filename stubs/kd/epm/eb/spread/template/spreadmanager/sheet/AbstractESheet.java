// Stand-in, not the real class: only what this project calls; a new sheet's size (stand-in values): 26 columns, 100 rows.
package kd.epm.eb.spread.template.spreadmanager.sheet;

public class AbstractESheet {

    public static Integer getDefaultMaxCol() {
        return 26;
    }

    public static Integer getDefaultMaxRow() {
        return 100;
    }
}
