/*
 * Reads a script one line at a time, skips blank lines and lines starting with #, and stops at the
 * first `quit`. Each other line is split into words by `tokens`, where double quotes join words
 * and `""` gives an empty word, and `command` acts on the word list against `Host.current`. A
 * runtime failure in a command prints the innermost cause as an `exception:` line, and the script
 * goes on. `run` sends the printed lines to a buffer, puts the previous `Host.out` back even on
 * failure, and returns the text.
 */
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Stand-in for the host platform: the console a person runs the project with. It reads commands,
 * one per line (from a file given as argument, or standard input), hands each to the host forms as
 * the matching click or entry would, and prints what the host shows, one line per effect.
 * Commands are listed in the README; lines starting with # are comments.
 */
public final class Console {

    /** the app's service factory the host looks upgrade services up with */
    private static final String APP_SERVICE_FACTORY = "kd.eafc.esyset.servicehelper.ServiceFactory";

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Reader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new InputStreamReader(System.in, StandardCharsets.UTF_8);
        Host.out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Host.clear();
        runLines(new BufferedReader(in));
    }

    /** Runs a script in a fresh console (the store is kept) and returns everything it printed. */
    public static String run(String script) {
        PrintStream old = Host.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Host.out = new PrintStream(buf, true, StandardCharsets.UTF_8);
        Host.clear();
        try {
            runLines(new BufferedReader(new StringReader(script)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            Host.out = old;
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static void runLines(BufferedReader r) throws IOException {
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<String> t = tokens(line);
            if ("quit".equals(t.get(0))) {
                return;
            }
            try {
                command(t);
            } catch (RuntimeException e) {
                Throwable c = e;
                while (c.getCause() != null && c.getCause() != c) {
                    c = c.getCause();
                }
                Host.print("exception: " + c);
            }
        }
    }

    static List<String> tokens(String line) {
        List<String> t = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (any || sb.length() > 0) {
                    t.add(sb.toString());
                }
                sb.setLength(0);
                any = false;
            } else {
                sb.append(ch);
            }
        }
        if (any || sb.length() > 0) {
            t.add(sb.toString());
        }
        return t;
    }

    private static FormView view() {
        FormView v = Host.current;
        if (v == null || v.isClosed()) {
            throw new IllegalStateException("no form is open");
        }
        return v;
    }

    private static String arg(List<String> t, int i) {
        return t.size() > i ? t.get(i) : null;
    }

    private static int row(List<String> t, int i) {
        return t.size() > i ? Integer.parseInt(t.get(i)) : -1;
    }

    private static Map<String, Object> params(List<String> t, int from) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = from; i < t.size(); i++) {
            int eq = t.get(i).indexOf('=');
            if (eq > 0) {
                String v = t.get(i).substring(eq + 1);
                // a value in JSON form (an array, an object, or a long such as 123L) is passed as that value
                m.put(t.get(i).substring(0, eq), v.startsWith("[") || v.startsWith("{") || v.matches("-?\\d+L") ? JSON.parse(v) : v);
            }
        }
        return m;
    }

    private static void command(List<String> t) {
        String cmd = t.get(0);
        switch (cmd) {
            case "data":
                Store.loadSeed(t.get(1));
                Host.print("data: " + t.get(1));
                break;
            case "open":
                open(t);
                break;
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setBillFormId(t.get(1));
                Map<String, Object> params = params(t, 2);
                // the list's preset filters: filters=[['field','op',value],...]
                Object filters = params.remove("filters");
                if (filters instanceof List) {
                    for (Object f : (List<?>) filters) {
                        List<?> q = (List<?>) f;
                        p.getListFilterParameter().getQFilters().add(new QFilter((String) q.get(0), (String) q.get(1), q.get(2)));
                    }
                }
                p.setCustomParams(params);
                Host.current = FormView.open(p, null);
                break;
            }
            case "set":
                if (view().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                    // the host's read-only form takes no input
                    Host.print("error: " + view().getFormId() + " is in VIEW status");
                    break;
                }
                set(t);
                break;
            case "import":
                importData(t.get(1), t.get(2));
                break;
            case "upgrade":
                upgrade(t.get(1));
                break;
            case "newrow": {
                int r = view().getModel().createNewEntryRow(t.get(1));
                Host.print("newrow: " + t.get(1) + "[" + r + "]");
                break;
            }
            case "delrow": {
                int[] rows = Arrays.stream(t.get(2).split(",")).mapToInt(Integer::parseInt).toArray();
                view().getModel().deleteEntryRows(t.get(1), rows);
                break;
            }
            case "rowfocus": {
                if (view().control(t.get(1)) instanceof BillList) {
                    // a list embedded in a form: focus the row with this primary key
                    ((BillList) view().control(t.get(1))).focus(t.get(2));
                    break;
                }
                IDataModel m = view().getModel();
                int r = Integer.parseInt(t.get(2));
                m.setEntryCurrentRowIndex(t.get(1), r);
                Control c = view().control(t.get(1));
                if (c instanceof EntryGrid) {
                    ((EntryGrid) c).selectRows(r);
                }
                break;
            }
            case "click":
                view().click(t.get(1));
                break;
            case "item":
                view().itemClick(t.get(1), arg(t, 2));
                break;
            case "op":
                view().invokeOperation(t.get(1));
                break;
            case "tab": {
                Control c = view().control(t.get(1));
                if (!(c instanceof Tab)) {
                    Host.print("error: no tab control " + t.get(1));
                    break;
                }
                ((Tab) c).select(t.get(2));
                break;
            }
            case "select":
                list().select(Arrays.asList(t.get(1).split(",")));
                break;
            case "node": {
                FormView v = view();
                if (v instanceof ListView) {
                    ((ListView) v).clickNode(t.get(1), t.get(2));
                } else {
                    tree(t.get(1)).clickNode(t.get(2));
                }
                break;
            }
            case "check": {
                TreeView tv = tree(t.get(1));
                for (String id : t.get(2).split(",")) {
                    boolean off = id.startsWith("-");
                    tv.checkNode(off ? id.substring(1) : id, !off);
                }
                break;
            }
            case "link":
                view().link(t.get(1), t.size() > 2 ? Integer.parseInt(t.get(2)) : 0);
                break;
            case "search": {
                Control c = view().control(t.get(1));
                if (!(c instanceof Search)) {
                    Host.print("error: no search control " + t.get(1));
                    break;
                }
                ((Search) c).enter(t.size() > 2 ? t.get(2) : "");
                break;
            }
            case "f7":
                view().f7(t.get(1), row(t, 2));
                break;
            case "pick":
                view().pick(t.get(1), t.get(2).split(","), row(t, 3));
                break;
            case "answer":
                FormView.answer(MessageBoxResult.valueOf(t.get(1)));
                break;
            case "return": {
                FormView v = view();
                if (t.size() > 1) {
                    String s = t.get(1);
                    Object data = s.startsWith("{") || s.startsWith("[") ? JSON.parse(s) : s;
                    v.returnDataToParent(data);
                } else if (v instanceof ListView && ((ListShowParameter) v.getFormShowParameter()).isLookUp()) {
                    // a lookup list returns its selected rows
                    v.returnDataToParent(((ListView) v).getSelectedRows());
                }
                v.close();
                break;
            }
            case "upload":
                upload(t.get(1), t.get(2));
                break;
            case "close":
                view().close();
                break;
            case "views":
                for (FormView v : Host.views()) {
                    Host.print("view: " + v.getPageId() + " " + v.getFormId() + (v == Host.current ? " *" : ""));
                }
                break;
            case "use": {
                FormView v = Host.view(t.get(1));
                if (v == null) {
                    Host.print("error: no view " + t.get(1));
                } else {
                    Host.current = v;
                }
                break;
            }
            case "show":
                if (t.size() > 2) {
                    Host.print("record: " + FormView.describe(BusinessDataServiceHelper.loadSingle(t.get(2), t.get(1))));
                } else {
                    view().show();
                }
                break;
            case "query": {
                List<QFilter> filters = new ArrayList<>();
                params(t, 2).forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
                for (DynamicObject o : BusinessDataServiceHelper.load(t.get(1), "id", filters.toArray(new QFilter[0]))) {
                    Host.print("record: " + FormView.describe(o));
                }
                break;
            }
            default:
                Host.print("error: unknown command " + cmd);
        }
    }

    private static ListView list() {
        FormView v = view();
        if (!(v instanceof ListView)) {
            throw new IllegalStateException(v.getFormId() + " is no list");
        }
        return (ListView) v;
    }

    private static TreeView tree(String key) {
        Control c = view().control(key);
        if (!(c instanceof TreeView)) {
            throw new IllegalStateException("no tree control " + key);
        }
        return (TreeView) c;
    }

    private static void open(List<String> t) {
        String formId = t.get(1);
        Meta m = Meta.get(formId);
        String pk = t.size() > 2 && !t.get(2).contains("=") ? t.get(2) : null;
        FormShowParameter p;
        if (m != null && "list".equals(m.kind)) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(formId);
            p = lp;
        } else if (m != null && ("bill".equals(m.kind) || "base".equals(m.kind))) {
            BillShowParameter bp = "base".equals(m.kind) ? new BaseShowParameter() : new BillShowParameter();
            bp.setPkId(pk);
            bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = bp;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.setCustomParams(params(t, pk == null ? 2 : 3));
        FormView v = FormView.open(p, null);
        if (v != null) {
            Host.current = v;
        }
    }

    private static void set(List<String> t) {
        IDataModel m = view().getModel();
        String field = t.get(1);
        Object value = t.size() > 2 ? t.get(2) : null;
        if ("null".equals(value)) {
            value = null;
        } else if (value != null && m.getProperty(field) instanceof kd.bos.entity.property.MulBasedataProp) {
            value = ((String) value).split(",");
        }
        if (t.size() > 3) {
            m.setValue(field, value, Integer.parseInt(t.get(3)));
        } else {
            m.setValue(field, value);
        }
    }

    /** the host's data import: the file's records of the form's entity go through its save operation with batchimport=true */
    private static void importData(String formId, String file) {
        Meta m = Meta.get(formId);
        String entity = m != null && m.entity != null ? m.entity : formId;
        List<DynamicObject> records = Store.readSeed(file).getOrDefault(entity, List.of());
        // a reference to another record of the same file is that record, saved or not
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        records.forEach(o -> byId.put(Values.normalizeId(o.getPkValue()), o));
        for (DynamicObject o : records) {
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object v = o.getRaw(p.getName());
                if (p instanceof BasedataProp && v instanceof Ref && entity.equals(((Ref) v).entity) && byId.containsKey(((Ref) v).id)) {
                    o.setRaw(p.getName(), byId.get(((Ref) v).id));
                }
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("batchimport", "true");
        Object[] pks = records.stream().map(DynamicObject::getPkValue).toArray();
        FormView.report(OperationServiceHelper.executeOperate("save", entity, records.toArray(new DynamicObject[0]), option),
                "save", entity, pks);
    }

    /** the host's upgrade step: the app's service factory finds the service by name; it runs on the host version (eafc.version) */
    private static void upgrade(String serviceName) {
        int before = PermissionServiceHelper.appliedUpgrades().size();
        Object service;
        try {
            service = Class.forName(APP_SERVICE_FACTORY).getMethod("getService", String.class).invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            Host.print("error: " + e.getCause().getMessage());
            return;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        UpgradeResult r = ((IUpgradeService) service).afterExecuteSqlWithResult(null, null, null, null);
        Host.print("upgrade: " + serviceName + " success=" + r.isSuccess() + (r.getErrorInfo() == null ? "" : " " + r.getErrorInfo()));
        List<Object[]> applied = PermissionServiceHelper.appliedUpgrades();
        for (Object[] row : applied.subList(before, applied.size())) {
            Host.print("permission: " + row[0] + " " + row[1] + " -> " + row[2] + " " + row[3] + " " + Arrays.toString((Object[]) row[4]));
        }
    }

    private static void upload(String key, String file) {
        Control c = view().control(key);
        if (!(c instanceof AttachmentPanel)) {
            Host.print("error: no upload control " + key);
            return;
        }
        try {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // a file downloaded earlier in this session may be uploaded again by its download URL
            boolean downloaded = cache.exists(file);
            Path path = downloaded ? null : Paths.get(file);
            byte[] bytes = downloaded ? cache.getInputStream(file).readAllBytes() : Files.readAllBytes(path);
            String name = downloaded ? cache.getName(file) : path.getFileName().toString();
            String url = cache.saveAsFullUrl(name, bytes, 3600);
            ((AttachmentPanel) c).upload(url, name, bytes.length);
        } catch (IOException e) {
            Host.print("error: " + e);
        }
    }
}
