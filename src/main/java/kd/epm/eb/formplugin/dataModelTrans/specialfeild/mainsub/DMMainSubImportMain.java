package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;

/** The import of a main/sub model sync: the model import, whose parameter carries the main/sub settings. */
public class DMMainSubImportMain extends DataModelImportMain {
}
