/* Stand-in of the host platform: a query condition, with its and/or parts; the stand-in's loaders test records with it. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<String> nestOps = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    private QFilter nest(String op, QFilter filter) {
        nestOps.add(op);
        nests.add(filter);
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.nest(nestOps.get(i), nests.get(i).copy());
        }
        return copy;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The and/or parts, with their own parts too when withSub is true. */
    public List<QFilter> getNests(boolean withSub) {
        List<QFilter> all = new ArrayList<>(nests);
        if (withSub) {
            nests.forEach(nest -> all.addAll(nest.getNests(true)));
        }
        return all;
    }

    /** Whether a record meets the condition and its parts, taken from left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (int i = 0; i < nests.size(); i++) {
            result = "and".equals(nestOps.get(i)) ? result && nests.get(i).test(record) : result || nests.get(i).test(record);
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        // A name that is no property of the record, such as the "1" of "1 != 1", stands for itself.
        String left = record.containsProperty(property.split("\\.")[0]) ? text(record.get(property)) : property;
        if ("in".equals(cp)) {
            return ((Collection<?>) value).stream().anyMatch(item -> Objects.equals(text(item), left));
        }
        boolean equal = Objects.equals(text(value), left);
        return "!=".equals(cp) ? !equal : equal;
    }

    private static String text(Object value) {
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (int i = 0; i < nests.size(); i++) {
            text.append(' ').append(nestOps.get(i)).append(' ').append(nests.get(i));
        }
        return text.append(')').toString();
    }
}
