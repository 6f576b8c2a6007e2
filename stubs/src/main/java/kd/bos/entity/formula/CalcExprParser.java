// Stand-in for the platform: evaluates an expression over the active row of a row data model.
package kd.bos.entity.formula;

import kd.bos.formula.FormulaEngine;

public final class CalcExprParser {

    private CalcExprParser() {
    }

    public static Object getExpressionValue(ExpressionParameter parameter) {
        return FormulaEngine.eval(parameter.getExpression(), field -> {
            OutValue<Object> value = new OutValue<>();
            parameter.getRowDataModel().tryGetValue(field, value);
            return value.get();
        });
    }
}
