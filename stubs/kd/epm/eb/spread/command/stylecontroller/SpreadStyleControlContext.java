// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller;

import java.util.List;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The constructors and setTemplateModel keep nothing, and every list getter returns null rather
 * than an empty list, so a for-each loop over one throws NullPointerException.
 */
public class SpreadStyleControlContext {

    public SpreadStyleControlContext() {
    }

    public SpreadStyleControlContext(Object spreadManager) {
    }

    public List<kd.epm.eb.spread.template.spreadmanager.sheet.ECell> getEnumCells() {
        return null;
    }

    public List<Integer> getAutofitrows() {
        return null;
    }

    public List<Integer> getAutofitcols() {
        return null;
    }

    public List<SpreadStyleControlContext.RowColsWidth> getColsWidths() {
        return null;
    }

    public List<SpreadStyleControlContext.RowColsWidth> getRowsheigths() {
        return null;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
    }

    public List<kd.epm.eb.spread.command.style.AreasStyle> getAreasStyles() {
        return null;
    }

    public static class RowColsWidth {

        public Object getRowcols() {
            return null;
        }

        public int getWidth() {
            return 0;
        }
    }
}
