// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

import java.util.List;

public class ToolBarItemsEnum {

    public static Object FONTSTYLE;

    public static Object FONTDECORATION;

    public static Object FOREANDBACKCOLOR;

    public static Object CELLSBORDER;

    public static Object CLEARCELLS;

    public static Object CELLSFORMAT;

    public static Object WORDWRAP;

    public static Object TEXTALIGN;

    public static Object TEXTINDENT;

    public static Object LOCKCELLS;

    public static Object MERGECELLS;

    public static Object DATAVALIDATION;

    public static Object INSERTROWANDCOL;

    public static Object FROZENSHEETS;

    public static Object SWITCHVIEW;

    public static Object UPLOADFILE;

    public static Object VERTICALALIGN;

    public static Object SETTING;

    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        return null;
    }

    public static Object values() {
        return null;
    }
}
