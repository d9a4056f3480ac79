// Stand-in for Realm (io.realm.internal) field descriptor base that b_2 extends, with its obfuscated names: not served as an artifact.
package io.realm.internal.i;

import io.realm.RealmFieldType;

import java.util.List;
import java.util.Set;

abstract class c_2 {

    private final Set<RealmFieldType> validFieldTypes;
    private final Set<RealmFieldType> validLinkTypes;

    c_2(String fieldPath, Set<RealmFieldType> validFieldTypes, Set<RealmFieldType> validLinkTypes) {
        this.validFieldTypes = validFieldTypes;
        this.validLinkTypes = validLinkTypes;
    }

    /** Resolves the field path, split at its periods. */
    protected abstract void a(List<String> fieldNames);

    /** Checks that a path segment before the last is a link that can be followed. */
    protected void j(String tableName, String fieldName, RealmFieldType fieldType) {
        if (!validLinkTypes.contains(fieldType)) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' in table '" + tableName + "' is of invalid type '" + fieldType + "'.");
        }
    }

    /** Checks the type of the last field of the resolved path. */
    protected void h(String tableName, String fieldName, RealmFieldType fieldType, long[] columnIndices, long[] nativeTablePointers) {
        if (!validFieldTypes.contains(fieldType)) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' in table '" + tableName + "' is of invalid type '" + fieldType + "'.");
        }
    }
}
