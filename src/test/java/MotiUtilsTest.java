/*
 * Builds open-type fixtures (a "point" composite of two integers and a table of rows from a String
 * key to a point), which GenericJMXLogJSONTest also uses. The tests check how MotiUtils flattens
 * nested composite and tabular data into a Hashtable, what text it returns, and how MotiUtils.join
 * places its delimiter.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import org.junit.jupiter.api.Test;

public class MotiUtilsTest {

    /**
     * The checked open-data exceptions are rethrown unchecked, so MBean getters can call this
     * inline.
     */
    static CompositeDataSupport point(int x, int y) {
        try {
            CompositeType type = new CompositeType("point", "point", new String[] {"x", "y"}, new String[] {"x", "y"},
                new OpenType<?>[] {SimpleType.INTEGER, SimpleType.INTEGER});
            return new CompositeDataSupport(type, new String[] {"x", "y"}, new Object[] {x, y});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A table of rows {key: String, value: point}, as an open-type Map<String, point> is written. */
    static TabularType tableType() {
        try {
            CompositeType row = new CompositeType("row", "row", new String[] {"key", "value"}, new String[] {"key", "value"},
                new OpenType<?>[] {SimpleType.STRING, point(0, 0).getCompositeType()});
            // Rows are indexed by "key"; putting two rows with the same key would throw, so the
            // test uses "a" and "b".
            return new TabularType("table", "table", row, new String[] {"key"});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void flattensNestedCompositeAndTabularData() throws Exception {
        TabularType tableType = tableType();
        TabularDataSupport table = new TabularDataSupport(tableType);
        CompositeDataSupport inner = point(1, 2);
        CompositeType row = tableType.getRowType();
        table.put(new CompositeDataSupport(row, new String[] {"key", "value"}, new Object[] {"a", inner}));
        table.put(new CompositeDataSupport(row, new String[] {"key", "value"}, new Object[] {"b", point(3, 4)}));
        // The outer type also has top-level "key" and "value" fields, which the expected map below
        // shows are dropped too.
        CompositeType outerType = new CompositeType("outer", "outer",
            new String[] {"n", "none", "key", "value", "inner", "table"}, new String[] {"n", "none", "key", "value", "inner", "table"},
            new OpenType<?>[] {SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, inner.getCompositeType(), tableType});
        CompositeDataSupport outer = new CompositeDataSupport(outerType,
            new String[] {"n", "none", "key", "value", "inner", "table"}, new Object[] {7, null, "k", "v", inner, table});

        Hashtable hash = new Hashtable();
        // The returned text stays empty because every table row here is a composite, not a scalar.
        assertEquals("", MotiUtils.parse_compositedata(outer, "outer", 0, hash));
        // null items, "key" and "value" scalars dropped, each row's "value" merged into the table's map, the later row winning
        assertEquals(Map.of("n", 7, "inner", Map.of("x", 1, "y", 2), "table", Map.of("x", 3, "y", 4)), hash);

        // only scalar table rows, which TabularDataSupport never holds, give text
        TabularData scalars = (TabularData) Proxy.newProxyInstance(TabularData.class.getClassLoader(),
            new Class<?>[] {TabularData.class}, (proxy, method, args) -> List.of("a", 1));
        // Each scalar row is written followed by a NUL character, giving "a", NUL, "1", NUL.
        assertEquals("a\0" + "1\0", MotiUtils.parse_tabulardata(scalars, "t", 0, new Hashtable()));
    }

    @Test
    void joinPutsDelimiterBetweenElementsOnly() {
        assertEquals("a,b", MotiUtils.join(new ArrayList<>(Arrays.asList("a", "b")), ","));
        // An empty list gives an empty string, with no delimiter.
        assertEquals("", MotiUtils.join(new ArrayList<>(), ","));
    }
}
