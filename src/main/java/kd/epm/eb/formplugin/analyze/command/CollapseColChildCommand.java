/*
 * Collapses the column member at startCol. It scans the column member list from the right end back
 * to startCol and deletes each sheet column whose member has the chosen member among its parents,
 * keeping the list in step with the sheet. Only when a column was removed is the member marked
 * closed and the whole sheet resent through the base class.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.List;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Closes a column member: the column blocks of the members below it are removed.
 */
public class CollapseColChildCommand extends MemberTreeCommand {

    private final int startCol;

    public CollapseColChildCommand(int startCol, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, DiffAnalyzeScheme schemeConfig) {
        super(spreadManager, spreadContainer, schemeConfig);
        this.startCol = startCol;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> colMembers = spreadManager.getColCellDimMembers();
        // An absent list or an out-of-range index ends the command before the sheet is touched.
        DiffCellDimMember cellDimMember = colMembers == null || startCol >= colMembers.size() ? null : colMembers.get(startCol);
        if (cellDimMember == null) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        boolean removed = false;
        // Removed from the right so the indexes to the left stay valid.
        for (int c = colMembers.size() - 1; c > startCol; c--) {
            // Example: members [A, B under A, C under B, D] with startCol 0: c=3 keeps D, c=2
            // deletes C because its parent chain reaches A, and c=1 deletes B.
            if (isBelow(colMembers.get(c), cellDimMember)) {
                sheet.delColumn(c);
                // Removing the same index from the list keeps list index c pointing at sheet
                // column c for the next pass.
                colMembers.remove(c);
                removed = true;
            }
        }
        if (!removed) {
            return;
        }
        // Type 1 marks the member closed; the expand commands set 2 and skip a member already at
        // 2.
        cellDimMember.setGroupNodeType(1);
        rebuildAndRefresh(formPlugin);
    }
}
