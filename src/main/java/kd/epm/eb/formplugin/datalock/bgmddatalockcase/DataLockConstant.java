/*
 * Holds the string keys for the data lock case buttons, toolbar items and controls, and the
 * bgmd_datalockcase property names that DataLockCaseService reads and writes.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public interface DataLockConstant {
    String BTN_RESET = "btnreset";
    String BTN_QUERY = "btnquery";
    String BTN_SAVECASE = "btnsavecase";
    String BTN_NEWCASE = "btnnewcase";

    String BAR_SAVE = "barsave";
    String BAR_SETDEFAULT = "barsetdefault";
    String BAR_DELETE = "bardelete";
    String BAR_RESET = "barreset";
    String BAR_EXIT = "barexit";
    String MODEL = "model";
    String BIZMODEL = "bizmodel";
    String ENTITYVIEW = "entityview";
    /**
     * PERIOD, VERSION, DATATYPE and AUDITTRAIL name multi-valued properties whose rows keep member
     * ids in fbasedataid_id.
     */
    String PERIOD = "period";
    String VERSION = "version";
    String DATATYPE = "datatype";
    String AUDITTRAIL = "audittrail";
    String CASENAME = "casename";
    String CHANGE_MODEL = "changeModel";

    String KEY_MYFIELDCONTAINER = "myfieldcontainer";
    String KEY_AUTOBUTTON = "autobutton_";
    String entryentity = "entryentity";
    int PREBUTTONSIZE = 60;
    String toolbarap = "toolbarap";
    String  flexpanelap4 = "flexpanelap4";
}
