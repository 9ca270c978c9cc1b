// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.stylecontroller;

import java.util.Map;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Each method has an empty body, so no style or row change reaches the container.
 */
public class DiffAnalyzeStyleController {

    public static void setCellStyles(int startRow, int endRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, Map displaySettings) {
    }

    public static void hideEmptyRows(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
    }

    public static void setCellStyles(Integer minRow, Integer maxRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, Map displaySettings) {
    }
}
