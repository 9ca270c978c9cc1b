/*
 * Switches the data display unit of the diff-analysis sheet and reloads the cell values in that
 * unit. The new unit code is the last character of the command key, and it is compared with the
 * unit the spread manager holds now. When the two differ, the unit is stored in the page cache,
 * the unit button style is refreshed, and the spread manager is updated before the cells are
 * queried again.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.utils.ReportHelper;

public class DataUnitChangeCommand extends DiffAnalyzeCommand {
	
	private String key;
	
	public DataUnitChangeCommand(String key) {
		this.key = key;
	}

	@Override
	public void doExecute(IDiffAnalyzePlugin formPlugin) {
        String dataunit = formPlugin.getSpreadManager().getDataUnit();
        if (StringUtils.isEmpty(dataunit)) {
            dataunit = "0";
        }

        // The key's last character is the unit code and must be a digit, because it is parsed as
        // an int below. For example, a key ending in "3" while the manager's unit is empty gives
        // "0" against "3", so the refresh runs.
        String changeunit = key.substring(key.length() - 1);
        if (dataunit.equals(changeunit)) {
            return;
        }

        formView.getPageCache().put("dataunit", changeunit);
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(changeunit), formView, "btn_dataunit");
        
        refreshDataWhenUnitChange(dataunit, changeunit);
	}
	
    private void refreshDataWhenUnitChange(String oldunit, String newunit) {
        IDiffAnalyzeSpreadManager spreadManager = formPlugin.getSpreadManager();

        Map<String, Long> dimensionViews = formPlugin.getDimensionViews();
        // The plugin's dimension views are copied into the manager before the metadata refresh, so
        // the new query uses the current views.
        spreadManager.getDimemsionViews().putAll(dimensionViews);
        spreadManager.setDataUnit(newunit);
        
        RefreshCellDataCommand cmd = new RefreshCellDataCommand(formPlugin);
        cmd.removeRefreshRows();
        
        DiffAnalyzeScheme scheme = formPlugin.refreshMetas(formPlugin.getSchemeConfig());
        if (formPlugin.canRefreshCellData(scheme)) {
            OlapQuerySync.ViewArea viewArea = cmd.getLastViewArea();
            // With empty rows hidden, the last view area no longer matches the sheet rows, so the
            // whole value row range (columns 0 to 50) is queried.
            if (spreadManager.isHideEmptyRows()) {
                //如果隐藏空行，刷新就需要刷新全部值行
                viewArea = new OlapQuerySync.ViewArea(spreadManager.getValueRowStart(), spreadManager.getValueRowEnd(), 0,50);
            }

            if (viewArea != null) {
                new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), scheme, spreadManager).execute(formPlugin);
            } else {
                // Without a recorded view area, rows 0 to 1000 are queried.
                new RefreshCellDataCommand(0, 1000, scheme, spreadManager).execute(formPlugin);
            }
        }
    }
}
