package kd.epm.eb.formplugin.dataModelTrans.async.task;

import kd.epm.eb.formplugin.dataUpload.job.ModelDataUploadTaskClick;

/**
 * Click handler for the model transport job's progress entry (export and import): as the upload job's, it opens the
 * transport log list (bgmd_modeltransport_log) of the user who ran the job once the task has ended.
 */
public class DataModelExportTaskClick extends ModelDataUploadTaskClick {
}
