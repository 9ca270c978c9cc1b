// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface ISheet {

    default int getValueAreaRowStart() {
        return 0;
    }

    default int getValueAreaColStart() {
        return 0;
    }

    default int getRealMaxRows() {
        return 0;
    }

    default int getRealMaxCols() {
        return 0;
    }

    default List<List<ECell>> getTable() {
        return null;
    }

    default int getDimRowStart() {
        return 0;
    }

    default int getDimColStart() {
        return 0;
    }

    default int getMaxRowCount() {
        return 0;
    }

    default int getMaxColumnCount() {
        return 0;
    }

    default void setRow(int row, Object row2) {
    }

    default <T> T getRow(int row) {
        return null;
    }

    default void iteratorECells(Consumer<ECell> consumer) {
    }

    default void setECell(Integer key, int value, ECell eCell) {
    }

    default void setECell(int value, Integer key, ECell eCell) {
    }

    default void delRow(int i) {
    }

    default void delColumn(int i) {
    }

    default ECell getECellNotAdd(Object startRow, Object startCol) {
        return null;
    }

    default void setSheetDefaults(Map sheetDefaults) {
    }

    default void setStyleCell(boolean isStyleCell) {
    }

    default void insertRow(Object value) {
    }

    default void insertColumn(Object value) {
    }

    default void insertRow(int minIndex, boolean copyBefore) {
    }

    default void delRow(Integer index) {
    }

    default void insertColumn(int minIndex, boolean copyBefore) {
    }

    default void delColumn(Integer index) {
    }

    default List<ECell> packageIntoECells() {
        return null;
    }

    default void setECellToNULL(int areaRowIndex, int areaColIndex) {
    }

    default ECell getECell(Object r, Object pos) {
        return null;
    }

    default boolean isIsdatachanged() {
        return false;
    }

    default void setIsdatachanged(boolean modified) {
    }

    default Object getSheetName() {
        return null;
    }

    default ISheet getDataSheet() {
        return null;
    }

    default Object getWorkbook() {
        return null;
    }

    default void clear() {
    }
}
