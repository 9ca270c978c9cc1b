package kd.epm.eb.formplugin.analyze.command;

import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Hides ("btn_hideemptyrows") or shows again ("btn_showemptyrows") the rows without data: the
 * choice is kept by the spread manager and the page, and all value rows are reloaded, which hides
 * the empty ones when hiding is on.
 */
public class HideShowEmptyRowsCommand extends DiffAnalyzeCommand {

    private final String key;

    public HideShowEmptyRowsCommand(String key) {
        this.key = key;
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // Any key other than "btn_hideemptyrows" means show.
        boolean hide = "btn_hideemptyrows".equals(key);
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();
        // If the manager is already in the wanted state, nothing is cached or reloaded.
        if (spreadManager.isHideEmptyRows() == hide) {
            return;
        }
        spreadManager.setHideEmptyRows(hide);
        // The page cache keeps the choice as the string "true" or "false".
        pageCache.put("isHideEmptyRows", hide ? "true" : "false");
        // When showing, every row up to the sheet's real row count is made visible before the
        // reload.
        if (!hide) {
            int maxRow = spreadManager.getEbook().getSheet(0).getRealMaxRows();
            java.util.List<Integer> rows = new java.util.ArrayList<>(maxRow);
            for (int r = 0; r < maxRow; r++) {
                rows.add(r);
            }
            formPlugin.getspreadContainer().setRowsVisible(rows, true);
        }
        // Pending refresh rows are removed first; then all rows from 0 to the real row count are
        // reloaded, if the refreshed scheme allows it.
        RefreshCellDataCommand cmd = new RefreshCellDataCommand(formPlugin);
        cmd.removeRefreshRows();
        // Metas are refreshed from the scheme config before canRefreshCellData decides.
        DiffAnalyzeScheme scheme = formPlugin.refreshMetas(formPlugin.getSchemeConfig());
        if (formPlugin.canRefreshCellData(scheme)) {
            new RefreshCellDataCommand(0, spreadManager.getEbook().getSheet(0).getRealMaxRows(), scheme, spreadManager).execute(formPlugin);
        }
    }
}
