package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform: rows of values for a batch of new entry rows. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            this.fields.add(f);
        }
    }

    public void addField(String field, Object... values) {
        int col = fields.size();
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new Object[0]);
            }
            rows.set(i, put(rows.get(i), col, values[i]));
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    private static Object[] put(Object[] row, int col, Object v) {
        Object[] r = row.length > col ? row : java.util.Arrays.copyOf(row, col + 1);
        r[col] = v;
        return r;
    }

    public int getCount() {
        return rows.size();
    }

    /** the values of row i, field -> value */
    public Map<String, Object> getRow(int i) {
        Map<String, Object> m = new LinkedHashMap<>();
        Object[] r = rows.get(i);
        for (int c = 0; c < fields.size() && c < r.length; c++) {
            m.put(fields.get(c), r[c]);
        }
        return m;
    }
}
