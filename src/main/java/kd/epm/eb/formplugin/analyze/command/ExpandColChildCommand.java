/*
 * Expands the column member at startCol into the members of its range. A leaf, an already-open
 * member or an empty lookup leaves the sheet unchanged. Otherwise the members and the set of their
 * ids are handed to the helper, which inserts the column blocks after the member. The member is
 * then marked open and the sheet is resent.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Opens a column member: the members of the range below it are inserted as column blocks after
 * it.
 */
public class ExpandColChildCommand extends MemberTreeCommand {

    private final int startCol;

    private final int range;

    public ExpandColChildCommand(int startCol, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme scheme) {
        super(spreadManager, null, scheme);
        this.startCol = startCol;
        this.range = range;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> colMembers = spreadManager.getColCellDimMembers();
        DiffCellDimMember cellDimMember = colMembers == null || startCol >= colMembers.size() ? null : colMembers.get(startCol);
        // Type 2 means already open; inserting again would duplicate the blocks.
        if (cellDimMember == null || cellDimMember.isIsleaf() || cellDimMember.getGroupNodeType() == 2) {
            return;
        }
        // The lookup uses the column's own dimension and member number, filtered by the user's
        // member permission.
        List<Member> members = getMembers(formPlugin, cellDimMember.getDimNumber(), cellDimMember.getMemNumber(), range);
        if (members.isEmpty()) {
            return;
        }
        // Member ids are gathered into a set, so a member id returned twice counts once; the set
        // goes to the helper together with range.
        Set<Long> scopeMemberIds = new HashSet<>(16);
        members.forEach(m -> scopeMemberIds.add(m.getId()));
        DiffAnalyzeHelper.insertMemberCols(spreadManager, spreadContainer, startCol, members, formPlugin.getModelCacheHelper(), scopeMemberIds, range);
        // Marked open only after a successful insert, so a failed lookup leaves the member
        // expandable.
        cellDimMember.setGroupNodeType(2);
        rebuildAndRefresh(formPlugin);
    }
}
