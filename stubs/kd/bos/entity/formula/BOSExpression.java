/* Stand-in of the host platform: a rule formula, parsed by commons-jexl3; "=" in a rule means equality. */
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

import org.apache.commons.jexl3.JexlException;

public class BOSExpression {
    private final String expression;
    private final Set<String> vars = new LinkedHashSet<>();
    private String expr;

    public BOSExpression(String expression) {
        this.expression = expression;
        String jexlText = expression.replaceAll("(?<![=!<>])=(?!=)", "==");
        try {
            FormulaEngine.JEXL.createScript(jexlText).getVariables().forEach(path -> vars.add(String.join(".", path)));
            expr = jexlText;
        } catch (JexlException e) {
            expr = null;
        }
    }

    public String getExpression() {
        return expression;
    }

    /** The variables of the formula; a dotted one such as "org.number" whole. */
    public Set<String> getVars() {
        return vars;
    }

    /** The formula as the engine runs it, null when it does not parse. */
    public String getExpr() {
        return expr;
    }

    public boolean isError() {
        return expr == null;
    }

    @Override
    public String toString() {
        return expression;
    }
}
