// Stand-in, not the real class: only what this project calls; a book of one (empty) sheet per name given, by index; its JSON
// gives the sheets' cell values.
package kd.epm.eb.spread.template.spreadmanager.book;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EBook extends IEBook {

    private final List<ISheet> sheets = new ArrayList<>();

    public EBook() {
    }

    public EBook(String[] strings) {
        for (String name : strings) {
            sheets.add(new ESheet());
        }
    }

    @Override
    public ISheet getSheet(int value) {
        return value < sheets.size() ? sheets.get(value) : null;
    }

    /** The sheets' cell values by row, as JSON (the spreadsheet's own JSON of a book is the engine's). */
    @Override
    public String toJsonWithRealRowCol() {
        List<Object> values = new ArrayList<>();
        sheets.forEach(sheet -> values.add(sheet.getTable().stream().map(row -> row.stream().map(cell -> cell == null ? null : cell.getValue())
                .collect(java.util.stream.Collectors.toList())).collect(java.util.stream.Collectors.toList())));
        return com.alibaba.fastjson.JSON.toJSONString(values);
    }
}
