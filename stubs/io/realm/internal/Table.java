// Stand-in for Realm (io.realm.internal) Table, with the obfuscated member names b_2 calls: not served as an artifact.
// There is no storage engine here; a table is whatever a subclass answers.
package io.realm.internal;

import io.realm.RealmFieldType;

public abstract class Table {

    /** Table name. */
    public abstract String a();

    /** Column index of a field name, negative when the table has no such column. */
    public abstract long d(String fieldName);

    /** Type of the column at the index. */
    public abstract RealmFieldType f(long columnIndex);

    /** Table a link column at the index points to. */
    public abstract Table g(long columnIndex);
}
