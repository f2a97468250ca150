/* Stand-in of the host platform: runs formulas on commons-jexl3. */
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {
    public static final JexlEngine JEXL = new JexlBuilder().strict(false).create();

    public static Object execExcelFormula(String expr, Map<String, Object> values) {
        return JEXL.createScript(expr).execute(new MapContext(values));
    }
}
