/* Stand-in of the host platform: the rows a query returned. */
package kd.bos.algo;

import java.util.Iterator;

public class DataSet {
    private final Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }
}
