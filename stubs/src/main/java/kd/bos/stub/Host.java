package kd.bos.stub;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.ConfirmCallBackListener;

/**
 * Stand-in for the host platform (internal): the client side of the host. It holds the open views,
 * the view a person works in, the open confirm box, and prints each effect the host would show as
 * one line.
 */
public final class Host {
    static PrintStream out = System.out;
    static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    static FormView current;
    static FormView confirmView;
    static ConfirmCallBackListener confirm;
    private static long pageSeq;

    private Host() {
    }

    public static void print(String line) {
        out.println(line);
    }

    static String newPageId(String formId) {
        return formId + "_" + (++pageSeq);
    }

    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    public static FormView current() {
        return current;
    }

    static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    static void clear() {
        VIEWS.clear();
        current = null;
        confirm = null;
        confirmView = null;
        pageSeq = 0;
    }
}
