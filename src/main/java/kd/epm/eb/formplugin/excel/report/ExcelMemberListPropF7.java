package kd.epm.eb.formplugin.excel.report;

import kd.epm.eb.formplugin.memberf7.newf7.MemberListF7;

/**
 * The member list picker run without its form: bound to a report's view whose page cache holds
 * the F7 parameter ("Member_F7_Cache"), its setFilter gives the filters of the members the picker
 * would list (used when the Excel add-in or an import fills a float row without a dialog).
 */
public class ExcelMemberListPropF7 extends MemberListF7 {
}
