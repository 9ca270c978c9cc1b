// Stand-in, not the real class: only what this project calls, with plain defaults; it keeps the book it is given (Serializable: a page caches it).
package kd.epm.eb.spread.template.spreadmanager;

import java.util.List;
import java.util.Map;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * Only setEbook and getEbook act here; the other setters ignore their arguments, and collapseNode,
 * expandNode and the partition getters return null.
 */
public class EbSpreadManager implements IEbSpreadManager, java.io.Serializable {

    public EbSpreadManager() {
    }

    public void initModelObj(ITemplateModel templateModel) {
    }

    public void setApproveBillDimMembers(Map approveBillDimMembers) {
    }

    private IEBook ebook;

    public void setEbook(IEBook ieBook) {
        this.ebook = ieBook;
    }

    public void setNeedMergeCells(boolean needMergeCells) {
    }

    public void setNeedHandleIndents(boolean needHandleIndents) {
    }

    public IEBook getEbook() {
        return ebook;
    }

    public Map<String, Object> collapseNode(Object row, Object col) {
        return null;
    }

    public Map<String, Object> expandNode(int r, int c) {
        return null;
    }

    public List<String> getRowpartitionDims() {
        return null;
    }

    public List<String> getColpartitionDims() {
        return null;
    }

    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return null;
    }

    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return null;
    }
}
