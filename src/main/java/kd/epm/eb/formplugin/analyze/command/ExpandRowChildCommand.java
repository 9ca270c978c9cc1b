/*
 * Expands the row member at startRow. It looks up the members of its range in its own dimension
 * and inserts them as rows under it through the helper. The member is then marked open and the
 * base class resends the sheet and reloads every value row. Leaves, open members and empty lookups
 * change nothing.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.List;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Opens a row member: the members of the range below it are inserted as rows under it.
 */
public class ExpandRowChildCommand extends MemberTreeCommand {

    private final int startRow;

    /**
     * Passed to the member lookup to choose which members below the row member are returned.
     */
    private final int range;

    public ExpandRowChildCommand(int startRow, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme scheme) {
        super(spreadManager, null, scheme);
        this.startRow = startRow;
        this.range = range;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> rowMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember cellDimMember = rowMembers == null || startRow >= rowMembers.size() ? null : rowMembers.get(startRow);
        // A leaf or an already opened member has nothing to insert.
        if (cellDimMember == null || cellDimMember.isIsleaf() || cellDimMember.getGroupNodeType() == 2) {
            return;
        }
        // getMembers never returns null, so only emptiness needs checking.
        List<Member> members = getMembers(formPlugin, cellDimMember.getDimNumber(), cellDimMember.getMemNumber(), range);
        if (members.isEmpty()) {
            return;
        }
        // The container comes from the form plug-in, filled in by beforeExecute because the
        // constructor passes null.
        DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, startRow, members, formPlugin.getModelCacheHelper());
        // Type 2 lets a later CollapseRowChildCommand find this row open and lets a repeated
        // expand be skipped.
        cellDimMember.setGroupNodeType(2);
        rebuildAndRefresh(formPlugin);
    }
}
