// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

import java.util.List;

public enum ToolBarItemsEnum {
    FONTSTYLE, FONTDECORATION, FOREANDBACKCOLOR, CELLSBORDER, CLEARCELLS, CELLSFORMAT, WORDWRAP, TEXTALIGN, TEXTINDENT, LOCKCELLS, MERGECELLS, DATAVALIDATION, INSERTROWANDCOL, FROZENSHEETS, SWITCHVIEW, UPLOADFILE, VERTICALALIGN, SETTING;

    public static List<ToolBarItemsEnum> getValuesNoMerge() {
        return null;
    }

}
