// Stand-in for the host API: the start. It opens the store, loads the SQL data file the user names,
// runs the commands (open a form or list plug-in and act on it, or run a task), then prints what
// the view showed, the messages sent and the rows the user names.
package kd.bos.standin;

import java.io.BufferedReader;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Usage: {@code Launcher [--db file] [--data file.sql] command [; command]...}
 * <pre>
 * form PLUGIN FORMID [pk=ID] [key=value]...   open a form plug-in (pk: a bill form on that record;
 *                                              the others are custom parameters, as text)
 * set FIELD[#ROW] VALUE                        the user edits a field (VALUE: null, 12, 1.5, true, 2024-01-31, text)
 * focus ENTRY ROW                              select an entry row
 * click KEY | item TOOLBAR ITEM | op OPERATION | f7 FIELD[#ROW] | answer yes|no | tick [N]
 * close ACTIONID KEY=VALUE...                  a child form opened with a close callback returns a map
 * list PLUGIN FORMID [key=value]...            open a list plug-in with custom parameters (as text)
 * search COLUMN [VALUE]...                     on a list, set a common filter column's values and search
 *                                              (f7 FIELD on a list: the F7 of a filter column's field, x.id)
 * task CLASS [key=value]...                    dispatch a task class with parameters (as text)
 * diffalloc param=JSON [batchSize=N]           finish the host's difference allocation wizard (see DiffAllocWizard)
 * print ENTITY|TABLE [fields]                  print rows
 * </pre>
 * --db names an H2 file so state lasts from one run to the next; without it the store is in memory.
 */
public final class Launcher {
    private FormHost form;
    private int shownPrinted;

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        new Launcher().run(args);
    }

    void run(String[] args) throws Exception {
        List<List<String>> commands = new ArrayList<>();
        List<String> current = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--db".equals(a)) {
                System.setProperty(Store.URL_PROPERTY, "jdbc:h2:file:" + new File(args[++i]).getAbsolutePath() + ";DB_CLOSE_DELAY=-1");
            } else if ("--data".equals(a)) {
                load(new File(args[++i]));
            } else if (";".equals(a)) {
                commands.add(current);
                current = new ArrayList<>();
            } else if (a.endsWith(";")) {
                current.add(a.substring(0, a.length() - 1));
                commands.add(current);
                current = new ArrayList<>();
            } else {
                current.add(a);
            }
        }
        if (!current.isEmpty()) {
            commands.add(current);
        }
        for (List<String> c : commands) {
            if (!c.isEmpty()) {
                execute(c);
                // The tasks the command dispatched run now, as the host runs them afterwards.
                JobClient.runPending();
                flushShown();
            }
        }
        flushShown();
        for (MessageInfo m : MessageCenterServiceHelper.sent()) {
            System.out.println("MESSAGE SENT " + m);
        }
        Store.close();
    }

    /** Runs the statements of an SQL file (separated by ';' at line ends). */
    public static void load(File file) throws Exception {
        Store.connection();
        try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (String sql : Store.statements(r)) {
                Store.execute(sql, null);
            }
        }
    }

    private void execute(List<String> c) throws Exception {
        String verb = c.get(0);
        System.out.println("> " + String.join(" ", c));
        switch (verb) {
            case "form":
                openForm(c);
                break;
            case "list": {
                ListShowParameter list = new ListShowParameter();
                list.setFormId(c.get(2));
                list.setBillFormId(Meta.form(c.get(2)).getName());
                list.getCustomParams().putAll(textParams(c, 3));
                form = FormHost.openList(list, (kd.bos.list.plugin.AbstractListPlugin) Class.forName(c.get(1)).getDeclaredConstructor().newInstance());
                shownPrinted = 0;
                break;
            }
            case "search":
                form.userSearch(c.get(1), new ArrayList<>(c.subList(2, c.size())));
                break;
            case "set": {
                String[] fr = fieldRow(c.get(1));
                form.userSetValue(fr[0], parse(c.size() > 2 ? String.join(" ", c.subList(2, c.size())) : "null"), Integer.parseInt(fr[1]));
                break;
            }
            case "focus":
                form.setFocusRow(c.get(1), Integer.parseInt(c.get(2)));
                break;
            case "click":
                form.userClick(c.get(1));
                break;
            case "item":
                form.userItemClick(c.get(1), c.get(2));
                break;
            case "op":
                form.userOperate(c.get(1));
                break;
            case "f7": {
                String[] fr = fieldRow(c.get(1));
                ListShowParameter list = form.isList() ? form.userFilterF7(fr[0]) : form.userF7(fr[0], Integer.parseInt(fr[1]));
                if (list != null) {
                    form.show("F7 " + c.get(1) + " " + list.getBillFormId() + " filter " + list.getListFilterParameter());
                    printF7(list);
                }
                break;
            }
            case "answer":
                form.userAnswer("yes".equalsIgnoreCase(c.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "tick": {
                int n = c.size() > 1 ? Integer.parseInt(c.get(1)) : 1;
                for (int i = 0; i < n && form.tick(); i++) {
                    flushShown();
                }
                break;
            }
            case "close":
                form.userCloseChild(c.get(1), params(c, 2));
                break;
            case "task": {
                JobInfo job = new JobInfo();
                job.setName(c.get(1));
                job.setTaskClassname(c.get(1));
                // The schedule hands a task the parameters of its job as text.
                job.setParams(textParams(c, 2));
                String id = JobClient.dispatch(job);
                JobClient.runPending();
                System.out.println("TASK " + id + " " + Store.query("SELECT fstatus, fmessage FROM t_sch_task WHERE fid = ?",
                        new Object[]{Long.valueOf(id)}, rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2).trim() : ""));
                break;
            }
            case "diffalloc": {
                Map<String, Object> p = textParams(c, 1);
                DiffAllocWizard.finish((String) p.get("param"), p.containsKey("batchSize") ? Integer.valueOf((String) p.get("batchSize")) : null);
                break;
            }
            case "print":
                print(c.get(1), c.size() > 2 ? String.join(" ", c.subList(2, c.size())) : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + verb);
        }
        flushShown();
    }

    /** Opens a form; custom parameters are passed as text, as a calling form passes them. */
    private void openForm(List<String> c) throws Exception {
        Map<String, Object> p = textParams(c, 3);
        FormShowParameter parameter;
        if (p.containsKey("pk")) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(Long.valueOf((String) p.remove("pk")));
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(c.get(2));
        parameter.getCustomParams().putAll(p);
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(c.get(1)).getDeclaredConstructor().newInstance();
        form = FormHost.open(parameter, plugin);
        shownPrinted = 0;
    }

    private void flushShown() {
        if (form == null) {
            return;
        }
        List<String> shown = form.getShown();
        for (; shownPrinted < shown.size(); shownPrinted++) {
            System.out.println("VIEW " + shown.get(shownPrinted));
        }
    }

    private static String[] fieldRow(String s) {
        int hash = s.indexOf('#');
        return hash < 0 ? new String[]{s, "-1"} : new String[]{s.substring(0, hash), s.substring(hash + 1)};
    }

    /** The key=value words of a command from {@code from} on, values as text. */
    private static Map<String, Object> textParams(List<String> c, int from) {
        Map<String, Object> p = new HashMap<>();
        for (String kv : c.subList(from, c.size())) {
            int eq = kv.indexOf('=');
            p.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return p;
    }

    /** The key=value words of a command from {@code from} on, values typed (see {@link #parse}). */
    private static Map<String, Object> params(List<String> c, int from) {
        Map<String, Object> p = textParams(c, from);
        p.replaceAll((k, v) -> parse((String) v));
        return p;
    }

    /** A typed value from its text: null, whole numbers (Long), decimals, true/false, dates, else text. */
    static Object parse(String v) {
        if ("null".equals(v)) {
            return null;
        }
        if (v.matches("-?\\d{1,18}")) {
            return Long.valueOf(v);
        }
        if (v.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(v);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(v, e);
            }
        }
        return v;
    }

    private static void printF7(ListShowParameter list) {
        kd.bos.orm.query.QFilter f = list.getListFilterParameter().getFilter();
        Table t = Orm.query(list.getBillFormId(), "id", f == null ? null : f.toArray(), "id", -1);
        List<Object> ids = new ArrayList<>();
        for (Object[] r : t.rows) {
            ids.add(r[0]);
        }
        System.out.println("F7 LIST " + list.getBillFormId() + " ids " + ids);
    }

    /** Prints an entity's rows (the named fields, else its head fields) or a table's rows. */
    static void print(String name, String fields) {
        System.out.println("== " + name);
        if (Meta.exists(name)) {
            String select = fields;
            if (select == null) {
                StringBuilder sb = new StringBuilder();
                for (IDataEntityProperty p : Meta.type(name).getProperties()) {
                    if (!(p instanceof ICollectionProperty)) {
                        sb.append(sb.length() == 0 ? "" : ",").append(p.getName());
                    }
                }
                select = sb.toString();
            }
            Table t = Orm.query(name, select, null, "id", -1);
            System.out.println(String.join("\t", t.meta.getFieldNames()));
            for (Object[] r : t.rows) {
                System.out.println(line(r));
            }
            return;
        }
        Store.query("SELECT " + (fields == null ? "*" : fields) + " FROM " + name, null, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] head = new String[md.getColumnCount()];
            for (int i = 0; i < head.length; i++) {
                head[i] = md.getColumnLabel(i + 1).toLowerCase();
            }
            System.out.println(String.join("\t", head));
            while (rs.next()) {
                Object[] r = new Object[head.length];
                for (int i = 0; i < r.length; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                System.out.println(line(r));
            }
            return null;
        });
    }

    private static String line(Object[] r) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < r.length; i++) {
            Object v = r[i];
            sb.append(i == 0 ? "" : "\t").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v));
        }
        return sb.toString();
    }
}
