// Stand-in for the host API: opens transaction scopes. The store has one connection, so a new
// scope nests into an open one and the outermost scope commits or rolls back.
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
