// Stand-in for the platform: a formula expression and the variables it names.
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public Set<String> getVars() {
        return FormulaEngine.variables(expression);
    }
}
