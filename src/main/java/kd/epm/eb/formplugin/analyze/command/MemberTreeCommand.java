package kd.epm.eb.formplugin.analyze.command;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Base of the commands that open or close members of the row or column tree of the analysis
 * sheet: they change the sheet held by the spread manager, then send the whole sheet to the spread
 * again and reload the value rows.
 */
abstract class MemberTreeCommand extends DiffAnalyzeCommand {

    protected IDiffAnalyzeSpreadManager spreadManager;

    protected SpreadContainer spreadContainer;

    protected DiffAnalyzeScheme scheme;

    protected MemberTreeCommand(IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer, DiffAnalyzeScheme scheme) {
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.scheme = scheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        // A subclass may pass null for any of the three fields; each null is filled here from the
        // plug-in.
        super.beforeExecute(formPlugin);
        if (spreadManager == null) {
            spreadManager = formPlugin.getSpreadManager();
        }
        if (spreadContainer == null) {
            spreadContainer = formPlugin.getspreadContainer();
        }
        // This needs spreadManager, so it must stay after the spreadManager fallback above.
        if (scheme == null) {
            scheme = spreadManager.getDiffAnalyzeScheme();
        }
    }

    /** Members of the range below the member, as the user may see them. */
    protected List<Member> getMembers(IDiffAnalyzePlugin formPlugin, String dimNumber, String memNumber, int range) {
        List<Member> members = DiffAnalyzeHelper.getMember(formPlugin.getDatasetId(), formPlugin.getModelCacheHelper(),
                formPlugin.getMemberPerm(), dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);
        // A null result becomes an empty list, so callers only test isEmpty.
        return members == null ? Collections.emptyList() : members;
    }

    /** Whether the cell member lies below the given member, following the parents up. */
    protected static boolean isBelow(DiffCellDimMember cellDimMember, DiffCellDimMember ancestor) {
        // A null member, or one without a parent, is below nothing. A member is never below
        // itself.
        DiffCellDimMember parent = cellDimMember == null ? null : cellDimMember.getParent();
        while (parent != null) {
            // Compared by identity: only the very same member object counts, not an equal one.
            if (parent == ancestor) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /** Sends the changed sheet to the spread and reloads the value rows. */
    protected void rebuildAndRefresh(IDiffAnalyzePlugin formPlugin) {
        try {
            String spreadjson = spreadManager.getEbook().toJsonWithRealRowCol();
            // The sheet JSON is gzipped, then Base64-encoded, and sent with a "base64" prefix.
            byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(spreadjson));
            // Base64 output is ASCII, so decoding it with the default charset keeps it unchanged.
            spreadContainer.rebuildSpread("base64" + new String(bb));
            // The first argument is 1 when there is no column dimension and 2 when there is one.
            spreadContainer.frozenSheet(new SheetFrozenInfo(spreadManager.getColDimension() == null ? 1 : 2, null, 1, null));
            spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
            // Column 0 is set to width 200.
            spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
            spreadContainer.closeToolbar();
            DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("操作失败，请联系管理员。", "DiffAnalyzePlugin_47", "epm-eb-formplugin", new Object[0]));
        }
        // Pending refresh rows are dropped, then the whole sheet is reloaded from row 0 when the
        // scheme allows.
        RefreshCellDataCommand cmd = new RefreshCellDataCommand(formPlugin);
        cmd.removeRefreshRows();
        if (formPlugin.canRefreshCellData(scheme)) {
            new RefreshCellDataCommand(0, spreadManager.getEbook().getSheet(0).getRealMaxRows(), scheme, spreadManager).execute(formPlugin);
        }
    }
}
