/*
 * Builds the title row of the middle table export as 18 localized titles, each loaded through
 * ResManager.loadKDString under the keys ExecuteDataRecordHead_0 to ExecuteDataRecordHead_17 of
 * epm-eb-formplugin, with the Chinese text as the default. In order, they are the system, execute
 * scheme, collection scheme, period and accounting organization, each as name then number, then
 * the accounting dimension, the account as name then number, debit amount, credit amount, budget
 * dimension, execute time and executor.
 */
package kd.epm.eb.formplugin.dataAcquisition.execute;

import kd.bos.dataentity.resource.ResManager;

/**
 * The title row of the exported middle table; the columns follow the data row that
 * ExecuteDataRecordPlugin builds for each entry row.
 */
public class ExecuteDataRecordHead {

    /**
     * Public and mutable. The array position is the column position, so inserting or moving a
     * title shifts every later column against the data row.
     */
    public String[] heads;

    public ExecuteDataRecordHead() {
        // Filled in the constructor, so each new instance loads the titles again for the current
        // language.
        heads = new String[]{
                ResManager.loadKDString("体系名称", "ExecuteDataRecordHead_0", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("体系编码", "ExecuteDataRecordHead_1", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("执行方案名称", "ExecuteDataRecordHead_2", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("执行方案编码", "ExecuteDataRecordHead_3", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("采集方案名称", "ExecuteDataRecordHead_4", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("采集方案编码", "ExecuteDataRecordHead_5", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("期间名称", "ExecuteDataRecordHead_6", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("期间编码", "ExecuteDataRecordHead_7", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("核算组织名称", "ExecuteDataRecordHead_8", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("核算组织编码", "ExecuteDataRecordHead_9", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("核算维度", "ExecuteDataRecordHead_10", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("科目名称", "ExecuteDataRecordHead_11", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("科目编码", "ExecuteDataRecordHead_12", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("借方金额", "ExecuteDataRecordHead_13", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("贷方金额", "ExecuteDataRecordHead_14", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("预算维度", "ExecuteDataRecordHead_15", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("执行时间", "ExecuteDataRecordHead_16", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("执行人", "ExecuteDataRecordHead_17", "epm-eb-formplugin", new Object[0])
        };
    }
}
