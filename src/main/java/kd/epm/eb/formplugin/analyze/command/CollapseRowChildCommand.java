/*
 * Collapses the row member at startRow. It walks down from the next row while each row lies below
 * that member, then deletes that block bottom-up from both the sheet and the row member list. Only
 * rows directly under the member in one unbroken run are removed, and the run stops at the first
 * row outside it.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.List;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Closes a row member: the rows of the members below it are removed.
 */
public class CollapseRowChildCommand extends MemberTreeCommand {

    private final int startRow;

    public CollapseRowChildCommand(int startRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        // The scheme is null here; the base class fills it from the spread manager before
        // doExecute.
        super(spreadManager, spreadContainer, null);
        this.startRow = startRow;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> rowMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember cellDimMember = rowMembers == null || startRow >= rowMembers.size() ? null : rowMembers.get(startRow);
        if (cellDimMember == null) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        int end = startRow + 1;
        // Example: rows [A, B under A, C under B, D] with startRow 0: end moves 1, 2, 3 and stops
        // at D, so rows 2 and 1 are deleted.
        while (end < rowMembers.size() && isBelow(rowMembers.get(end), cellDimMember)) {
            end++;
        }
        // No row below means there is nothing to remove and the rebuild is skipped.
        if (end == startRow + 1) {
            return;
        }
        // Removed from the bottom so the indexes above stay valid.
        for (int r = end - 1; r > startRow; r--) {
            sheet.delRow(r);
            rowMembers.remove(r);
        }
        cellDimMember.setGroupNodeType(1);
        rebuildAndRefresh(formPlugin);
    }
}
