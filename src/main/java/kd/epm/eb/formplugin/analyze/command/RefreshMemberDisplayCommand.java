/*
 * Rewrites the member header cells of the first sheet to the chosen display form: name, number,
 * simple name, long name, or a name:number pair. It uses values stored on each cell as user
 * objects. Row headers in column 0 from the value row start are always handled, and column headers
 * in row 0 only when values start after row 1. The long forms look up and store the long name and
 * long number on demand. All changed cells are sent to the spread container in one update.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.LinkedList;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 刷新成员名称显示命令
 *
 */
public class RefreshMemberDisplayCommand extends DiffAnalyzeCommand {
	
	/**
	 * 	 MemberDisplayTypeEnum
	 */
	private int memberDisplayType = -1;
	
    /**
     * These indexes are not compile-time constants, so the display type is matched with an if
     * chain rather than a switch.
     */
    private static final int nameIndex = MemberDisplayTypeEnum.NAME.getIndex();
    private static final int numberIndex = MemberDisplayTypeEnum.NUMBER.getIndex();
    private static final int nameandnumberIndex = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
    private static final int simplenameIndex = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
    private static final int simnamenumberIndex = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
    private static final int longnameIndex = MemberDisplayTypeEnum.LONGNAME.getIndex();
    private static final int longnumberIndex = MemberDisplayTypeEnum.LONGNUMBER.getIndex();
    private static final int longnamenumberIndex = MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex();
	
	
	public RefreshMemberDisplayCommand(int memberDisplayType) {
		this.memberDisplayType = memberDisplayType;
	}

	@Override
	public void doExecute(IDiffAnalyzePlugin formPlugin) {
		List<ECell> eCells = new LinkedList<>();
		if (memberDisplayType < 0) {
			memberDisplayType = formPlugin.getSpreadManager().getMemberDisplayType();
		}
		ISheet sheet = formPlugin.getSpreadManager().getEbook().getSheet(0);
		int valueRowStart = sheet.getValueAreaRowStart();
		int valueColStart = sheet.getValueAreaColStart();
		int maxRow = sheet.getRealMaxRows();
		int maxCol = sheet.getRealMaxCols();
		String value = null;
		// Cells that do not exist are skipped. Only existing header cells are rewritten and sent.
		for (int row = valueRowStart; row < maxRow; row++) {
			ECell eCell = sheet.getECellNotAdd(row, 0);
			if(eCell!=null){
				setCellValueByDisplayType(eCell);
				eCells.add(eCell);
			}
		}
		if(valueRowStart > 1){
			for (int col = valueColStart; col < maxCol; col++) {
				ECell eCell = sheet.getECellNotAdd(0, col);
				if(eCell!=null){
					setCellValueByDisplayType(eCell);
					eCells.add(eCell);
				}
			}
		}
		
		// A single batched update pushes all rewritten cells to the client.
		formPlugin.getspreadContainer().updateCellValue2(eCells);
	}
	
	private void setCellValueByDisplayType(ECell eCell){
		// The "shnum" object is preferred over "memnumber" as the number shown.
		Object shnum = eCell.getUserObject("shnum")!=null ?
						eCell.getUserObject("shnum") : eCell.getUserObject("memnumber");

		if(memberDisplayType == nameIndex) {
			//名称
			eCell.setValue(eCell.getUserObject("name"));
		} else if(memberDisplayType == numberIndex) {
			//编码
			eCell.setValue(shnum);
		} else if(memberDisplayType == nameandnumberIndex) {
			//名称:编码
			eCell.setValue(eCell.getUserObject("name")+":"+(String)shnum);
		} else if(memberDisplayType == longnameIndex) {
			//完整名称
			ensureLongDisplay(eCell);
			eCell.setValue(eCell.getUserObject("longname"));
		} else if(memberDisplayType == longnumberIndex){
			//完整编码
			ensureLongDisplay(eCell);
			eCell.setValue(eCell.getUserObject("longnumber"));
		} else if(memberDisplayType == longnamenumberIndex){
			//完整名称:完整编码
			ensureLongDisplay(eCell);
			eCell.setValue(eCell.getUserObject("longname")+":"+eCell.getUserObject("longnumber"));
		} else {
			// An empty simple name falls back to the name. A type matching no branch leaves the
			// value unchanged, though the cell is still sent.
			String simpleName = StringUtils.isNotEmpty((String)eCell.getUserObject("simplename"))
							? (String)eCell.getUserObject("simplename") : (String)eCell.getUserObject("name");
			if(memberDisplayType == simplenameIndex) {
				//简名称
				eCell.setValue(simpleName);
			} else if(memberDisplayType == simnamenumberIndex) {
				//简名称:编码
				eCell.setValue(simpleName+":"+(String)shnum);
			}
		}
	}
	
	private void ensureLongDisplay(ECell eCell) {
		// The lookup runs only when either long value is missing. Results are stored back on the
		// cell, so later refreshes reuse them.
		if (eCell != null && (eCell.getUserObject("longname") == null || eCell.getUserObject("longnumber") == null)) {
			String dimNumber = (String)eCell.getUserObject("dimnumber");
			String memNumber = (String)eCell.getUserObject("memnumber");

			IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
			Long viewId = formPlugin.getViewId(dimNumber);
			Member member = modelCacheHelper.getMember(dimNumber, viewId , memNumber);
			if (member != null) {
				eCell.setUserObject("longnumber", member.getLongNumber());
				eCell.setUserObject("longname", 
						member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false)));
			} else {
				// When the member is not in the model cache, the member number and plain name
				// stand in for the long values.
				eCell.setUserObject("longnumber", memNumber);
				eCell.setUserObject("longname", eCell.getUserObject("name"));
			}
		}
	}
}
