// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {

    public void batchCreateNewEntryRow(String entryKey, Object templateSortListTableValueSetter) {
    }
}
