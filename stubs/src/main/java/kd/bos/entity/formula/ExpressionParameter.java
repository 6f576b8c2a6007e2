// Stand-in for the platform: an expression to evaluate over a row data model.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class ExpressionParameter {

    private final String expression;
    private final RowDataModel rowDataModel;

    public ExpressionParameter(String expression, RowDataModel rowDataModel, Object functionTypes) {
        this.expression = expression;
        this.rowDataModel = rowDataModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public void setActiveRow(DynamicObject row) {
        rowDataModel.setRowContext(row);
    }
}
