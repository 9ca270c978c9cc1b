// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.rangedefined;

public class ContextMenuItemsEnum {

    public static Object CLEARCONTENTS;

    public static Object INSERTROWS;

    public static Object INSERTCOLUMNS;

    public static Object INSERTROWMANY;

    public static Object INSERTFLOATROWS;

    public static Object INSERTCOLUMNMANY;

    public static Object DELETEROWS;

    public static Object DELETECOLUMNS;

    public static Object INSERTSHEET;

    public static Object DELETESHEET;

    public static Object SORT;

    public static Object SLICERSORTASCEND;

    public static Object SLICERSORTDESCEND;

    public static Object INSERTCOMMENT;

    public static Object RICHTEXT;

    public static Object EDITCOMMENT;

    public static Object DELETECOMMENT;

    public static Object TOGGLECOMMENT;

    public static Object HIDEROWS;

    public static Object UNHIDEROWS;

    public static Object HIDECOLUMNS;

    public static Object UNHIDECOLUMNS;

    public static Object HIDESHEET;

    public static Object UNHIDESHEET;

    public static Object REMOVESLICER;

    public static Object DELETEROWORCOLUMNS;

    public static Object INSERTROWORCOLUMNS;

    public static Object CUT;

    public static Object COPY;

    public static Object PASTE;

    public static Object PASTEOPTIONS;

    public static Object PASTEALL;

    public static Object PASTEFORMULA;

    public static Object PASTEVALUES;

    public static Object PASTEFORMATTING;

    public static Object PASTEVALUESFORMATTING;

    public static Object PASTEFORMULAFORMATTING;

    public static Object INSERTCOPIEDCELLS;

    public static Object INSERTCUTCELLS;

    public static Object CELLSFORMAT;

    public static Object values() {
        return null;
    }

    public Object getNumber() {
        return null;
    }
}
