// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public interface IDataModel {

    /**
     * This default always gives 0, whereas the platform's model gives the number of rows in the
     * entry.
     */
    default int getEntryRowCount(String entryKey) {
        return 0;
    }

    default DynamicObject getDataEntity() {
        return null;
    }

    default void setDataChanged(boolean dataChanged) {
    }

    /**
     * This default always gives 0, whereas the platform's model adds a row to the entry and gives
     * that row's index.
     */
    default int createNewEntryRow(String namechangerds) {
        return 0;
    }

    default void deleteEntryRow(String namechangerds, int value) {
    }

    default IDataEntityProperty getProperty(String propertyName) {
        return null;
    }

    default DynamicObject getDataEntity(boolean flag) {
        return null;
    }

    default void beginInit() {
    }

    default void endInit() {
    }

    default void updateCache() {
    }

    default Object getValue(Object key) {
        return null;
    }

    /** A new row of the entry (createNewEntryRow) moved to that index (at the end past it): its index. */
    default int insertEntryRow(String entryKey, int value) {
        // With this interface's defaults, at is 0, so nothing moves and 0 is returned. A model
        // that overrides this method and getEntryEntity does move the row: with at 5 and value 2,
        // row 5 becomes index 2.
        int at = createNewEntryRow(entryKey);
        if (value >= 0 && value < at) {
            DynamicObjectCollection rows = getEntryEntity(entryKey);
            rows.add(value, rows.remove(at));
            return value;
        }
        return at;
    }

    default int[] batchInsertEntryRow(String entryKey, int rowKey, int length) {
        return null;
    }

    default kd.bos.entity.MainEntityType getDataEntityType() {

        return null;
    }

    default void deleteEntryData(Object key) {
    }

    default int[] batchInsertEntryRow(String entryKey, Integer insertRow, int value) {
        return null;
    }

    default void createNewEntryRow(String entityKey, DynamicObject rowObj) {
    }

    default void updateEntryCache(Object entryEntity) {
    }

    default DynamicObjectCollection getEntryEntity(Object entryKey) {
        return null;
    }

    default void deleteEntryRows(Object entryKey, Object rows) {
    }

    default Object getValue(Object key, Object mainSelectRow) {
        return null;
    }

    default int[] batchCreateNewEntryRow(Object key, Object value) {
        return null;
    }

    default void setValue(Object key, Object doc) {
    }

    default void setValue(Object key, Object membShowInfo, Object i) {
    }

    default Boolean getDataChanged() {
        return null;
    }

    default DynamicObject getEntryRowEntity(Object entity, Object currEntryRow) {
        return null;
    }

    default int getEntryCurrentRowIndex(Object entity) {
        return 0;
    }

    default int[] batchInsertEntryRow(EntryProp entryProp, int value, DynamicObjectCollection insertDynamics) {
        return null;
    }

    default void setValue(String key, Object fieldValue, int value, int entryentity) {
    }

    default void moveEntryRowsUp(String entryKey, int[] rows) {
    }

    default void moveEntryRowsDown(String entryKey, int[] rows) {
    }

    default void addDataModelChangeListener(Object mobControlWarningReportPlugin) {
    }

    default void createNewData() {
    }

    default void setEntryRowTop(String entryKey, int[] rowIndexs) {
    }

    default void setEntryRowBottom(String entryKey, int[] rowIndexs) {
    }

    default int[] getEntryNextRows(String entryKey, int value, boolean flag) {
        return null;
    }

    default void createNewEntryRow(String entryKey, int value, DynamicObject obj) {
    }

    default void copyEntryRow(String entityKey, int[] selectPosArr, boolean flag) {
    }

    default void moveEntryRowUp(String entityKey, int index) {
    }

    default void moveEntryRowDown(String entityKey, int index) {
    }
}
