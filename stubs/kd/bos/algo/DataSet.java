/* Stand-in of the host platform: the rows a query returned. */
package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;

public class DataSet implements AutoCloseable {
    private Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Row next() {
        return rows.next();
    }

    /** The rows are read into memory when the query runs, so closing drops them. */
    @Override
    public void close() {
        rows = Collections.emptyIterator();
    }
}
