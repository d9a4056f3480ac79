/*
 * Resolves a field path, given as a list of names, against a starting table. Each name is looked
 * up as a column index in the current table. Before every non-final name, j is called and g yields
 * the table for the next name. The indices, with the last segment's table name, field name and
 * type, are then passed to h.
 */
package io.realm.internal.i;

import io.realm.RealmFieldType;
import io.realm.internal.Table;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Field path descriptor that resolves each path segment against the columns of a {@link Table}.
 */
class b_2 extends c_2 {

    /**
     * The loop walks a local copy, so this start table is unchanged for later calls.
     */
    private final Table table;

    b_2(Table table, String fieldPath, Set<RealmFieldType> validFieldTypes, Set<RealmFieldType> validLinkTypes) {
        super(fieldPath, validFieldTypes, validLinkTypes);
        this.table = table;
    }

    @Override
    protected void a(List<String> fieldNames) {
        final int size = fieldNames.size();

        final long[] fieldIndices = new long[size];
        Table table = this.table;
        String tableName = null;
        String fieldName = null;
        RealmFieldType fieldType = null;
        long columnIndex;

        for (int i = 0; i < size; i++) {
            fieldName = fieldNames.get(i);

            // An empty entry means the dotted path had a leading period or two periods in a row.
            if (fieldName == null || fieldName.length() <= 0) {
                throw new IllegalArgumentException("Invalid query: " +
                        "Field descriptor contains an empty field.  " +
                        "A field description may not begin with or contain adjacent periods ('.').");
            }

            tableName = table.a();

            columnIndex = table.d(fieldName);

            // A negative index means the current table has no column with that name.
            if (columnIndex < 0) {
                throw new IllegalArgumentException(String.format(Locale.US, "Invalid query: field '%s' not found in table '%s'.", fieldName, tableName));
            }

            fieldType = table.f(columnIndex);

            // Every segment but the last must be a link to follow into the next table
            if (i < size - 1) {
                j(tableName, fieldName, fieldType);
                table = table.g(columnIndex);
            }

            fieldIndices[i] = columnIndex;
        }

        // With an empty list the loop is skipped and h gets null names and type; the second array
        // is all zeros.
        h(tableName, fieldName, fieldType, fieldIndices, new long[size]);
    }

}
