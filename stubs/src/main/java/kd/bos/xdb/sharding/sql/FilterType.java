// Stand-in for the host API: the compare kinds of a sharding hint.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ge, le, in_range
}
