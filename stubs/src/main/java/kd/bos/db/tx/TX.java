package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the host platform: transaction scopes. {@link #required()} joins the open scope
 * of the thread if there is one; {@link #requiresNew()} always begins its own.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = new TXHandle(open.peek(), !open.isEmpty());
        open.push(h);
        return h;
    }

    public static TXHandle requiresNew() {
        TXHandle h = new TXHandle(null, false);
        OPEN.get().push(h);
        return h;
    }

    static void pop(TXHandle h) {
        OPEN.get().remove(h);
    }
}
