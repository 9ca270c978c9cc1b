/*
 * Drills the row at index row into the dimension dimNumber. It fetches the members of the chosen
 * member's range that the user may see and inserts them as rows under that row. Unlike the expand
 * command, the dimension and member come from the caller instead of the row, and no leaf or
 * already-open check is made. The row is then marked open and the sheet is resent.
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
 * Drills a row into another dimension: the members of the range below the chosen member of that
 * dimension are inserted as rows under the row.
 */
public class DrillRowDimCommand extends MemberTreeCommand {

    private final int row;

    /**
     * Dimension to drill into; it may differ from the row's own dimension.
     */
    private final String dimNumber;

    private final String memNumber;

    /**
     * Passed unchanged to the member lookup to choose which members below memNumber are returned.
     */
    private final int range;

    public DrillRowDimCommand(int row, String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme scheme) {
        // The container is null here; beforeExecute of the base class takes it from the form
        // plug-in.
        super(spreadManager, null, scheme);
        this.row = row;
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        List<DiffCellDimMember> rowMembers = spreadManager.getRowCellDimMembers();
        DiffCellDimMember cellDimMember = rowMembers == null || row >= rowMembers.size() ? null : rowMembers.get(row);
        if (cellDimMember == null || dimNumber == null || memNumber == null) {
            return;
        }
        // getMembers turns a null lookup result into an empty list, so the check below covers both
        // cases.
        List<Member> members = getMembers(formPlugin, dimNumber, memNumber, range);
        if (members.isEmpty()) {
            return;
        }
        DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, members, formPlugin.getModelCacheHelper());
        // Type 2 marks the row open, the same mark the expand commands check before inserting
        // again.
        cellDimMember.setGroupNodeType(2);
        rebuildAndRefresh(formPlugin);
    }
}
