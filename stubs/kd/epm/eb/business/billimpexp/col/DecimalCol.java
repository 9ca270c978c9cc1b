// Stand-in, not the real class: a number column of the import engine's layout; its value is a BigDecimal, exported as its text.
package kd.epm.eb.business.billimpexp.col;

public class DecimalCol extends ExcelCol {

    @Override
    public Object getVal(kd.bos.dataentity.entity.DynamicObject entryRow) {
        Object val = super.getVal(entryRow);
        return val == null ? null : new java.math.BigDecimal(String.valueOf(val)).toPlainString();
    }

    @Override
    public String setVal(Object val, kd.bos.dataentity.entity.DynamicObject newObj) {
        if (val != null) {
            try {
                newObj.set(getRealKey(), new java.math.BigDecimal(String.valueOf(val)));
            } catch (NumberFormatException e) {
                return String.valueOf(val);
            }
        }
        return null;
    }
}
