// Stand-in for the platform: evaluates an expression over the active row of a row data model.
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.formula.FormulaEngine;

public final class CalcExprParser {

    private CalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        RowDataModel model = parameter.getRowDataModel();
        return FormulaEngine.eval(parameter.getExpression(), field -> {
            Object[] perRow = entryValues(model.getRowContext(), field);
            if (perRow != null) {
                return perRow;
            }
            OutValue<Object> value = new OutValue<>();
            model.tryGetValue(field, value);
            return value.get();
        });
    }

    /** A path through an entry of the row gives one value per entry row, as an array; null when it crosses no entry. */
    private static Object[] entryValues(DynamicObject row, String field) {
        int dot = field.indexOf('.');
        Object head = row == null || dot < 0 ? null : row.get(field.substring(0, dot));
        if (!(head instanceof DynamicObjectCollection)) {
            return null;
        }
        String rest = field.substring(dot + 1);
        List<Object> values = new ArrayList<>();
        for (DynamicObject entry : (DynamicObjectCollection) head) {
            Object[] nested = entryValues(entry, rest);
            if (nested == null) {
                values.add(entry.get(rest));
            } else {
                values.addAll(Arrays.asList(nested));
            }
        }
        return values.toArray();
    }
}
