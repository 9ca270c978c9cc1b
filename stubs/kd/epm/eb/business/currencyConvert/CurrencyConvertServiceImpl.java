// Stand-in, not the real class: only what this project calls; getInstance gives an instance. executeConvertByScheme plays
// the conversion over the OLAP stand-in's cells (shrek_cell) of the model: each cell of an entity of the scheme's range
// (entityrang_tag) in its source currency (Currency = currencyraw's number) is written in the target currency (currencyrate's
// number), its value times the mean rate of the scheme's month (entryentity budgetdate) that lies in the cell's budget period
// (the period member's startdate..enddate), to two decimals; a cell without a rate is left. The run is logged as an
// eb_currencyconvertlog record (model, scheme, convertrange: the scheme's name, executedate, convertlog: a line a cell).
package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Store;

public class CurrencyConvertServiceImpl {

    public static CurrencyConvertServiceImpl getInstance() {
        return new CurrencyConvertServiceImpl();
    }

    public void executeConvertByScheme(Long modelId, Long schemeId) {
        DynamicObject scheme = Store.byId("eb_currencyconvertschem", schemeId);
        String source = scheme.getString("currencyraw.number");
        String target = scheme.getString("currencyrate.number");
        List<String> entities = scheme.getString("entityrang_tag") == null ? List.of()
                : com.alibaba.fastjson.JSON.parseArray(scheme.getString("entityrang_tag")).stream().map(r -> String.valueOf(((java.util.Map<?, ?>) r).get("number"))).toList();
        StringBuilder log = new StringBuilder();
        for (DynamicObject cell : Store.find("shrek_cell", new QFilter("model", "=", modelId), "id", 0)) {
            if (!entities.contains(cell.getString("Entity")) || !source.equals(cell.getString("Currency")) || !(cell.get("FMONEY") instanceof BigDecimal)) {
                continue;
            }
            DynamicObject period = Store.find("epm_bperiodmembertree", new QFilter[] {new QFilter("model", "=", modelId),
                    new QFilter("number", "=", cell.getString("BudgetPeriod"))}, null, 1).stream().findFirst().orElse(null);
            BigDecimal rate = period == null ? null : scheme.getDynamicObjectCollection("entryentity").stream()
                    .filter(r -> !r.getDate("budgetdate").before(period.getDate("startdate")) && !r.getDate("budgetdate").after(period.getDate("enddate")))
                    .map(r -> r.getBigDecimal("meanparities")).findFirst().orElse(null);
            String members = cell.getString("Entity") + "," + cell.getString("Account") + "," + cell.getString("BudgetPeriod");
            if (rate == null) {
                log.append(members).append(": no rate\n");
                continue;
            }
            DynamicObject converted = Store.find("shrek_cell", new QFilter("model", "=", modelId), null, 0).stream().filter(c -> target.equals(c.getString("Currency"))
                    && cell.getValues().keySet().stream().filter(k -> !List.of("id", "Currency", "FMONEY").contains(k)).allMatch(k -> String.valueOf(cell.get(k)).equals(String.valueOf(c.get(k)))))
                    .findFirst().orElse(null);
            if (converted == null) {
                converted = Store.newObject("shrek_cell");
                converted.getValues().putAll(cell.getValues());
                converted.set("id", Store.newId());
                converted.set("Currency", target);
            }
            converted.set("FMONEY", cell.getBigDecimal("FMONEY").multiply(rate).setScale(2, java.math.RoundingMode.HALF_UP));
            Store.save(converted);
            log.append(members).append(": ").append(cell.get("FMONEY")).append(' ').append(source).append(" x ").append(rate)
                    .append(" = ").append(converted.get("FMONEY")).append(' ').append(target).append('\n');
        }
        DynamicObject record = Store.newObject("eb_currencyconvertlog");
        record.set("model", Store.byId("epm_model", modelId));
        record.set("scheme", scheme);
        record.set("convertrange", scheme.getString("name"));
        record.set("executedate", new Date());
        record.set("convertlog", log.toString());
        Store.save(record);
    }
}
