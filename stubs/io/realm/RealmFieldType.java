// Stand-in for Realm (io.realm) RealmFieldType: not served as an artifact.
package io.realm;

public enum RealmFieldType {
    /**
     * Fewer values than Realm's enum.
     */
    INTEGER, BOOLEAN, STRING, DOUBLE, DATE, OBJECT, LIST
}
