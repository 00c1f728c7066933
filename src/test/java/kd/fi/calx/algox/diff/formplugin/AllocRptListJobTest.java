/*
 * Checks how AllocRptListPlugin fills the org and cost-account filters of the allocation report
 * list. The org and cost-account values come from the wizard's parameters, a search on another org
 * resets them, and orgs outside the user's permission are left out. Each test reloads the j15 demo
 * data and opens the list through FormHost with custom parameters given as key/value pairs. It
 * then compares the lines the host records in getShown. costAccountF7 turns the list filter of the
 * cost-account F7 into record ids through Orm.
 */
package kd.fi.calx.algox.diff.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.standin.FormHost;
import kd.bos.standin.Orm;
import kd.bos.standin.Store;
import kd.fi.calx.DemoStore;

/**
 * Job J15: the allocation report list opened from the allocation wizard, as the host opens it.
 */
class AllocRptListJobTest {

    /**
     * Arguments are read two at a time as key then value, so the count must be even; with an odd
     * count, params[i + 1] runs past the end.
     */
    private static FormHost open(String... params) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("calx_diffallocrpt");
        p.setBillFormId("calx_diffallocrpt");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam(params[i], params[i + 1]);
        }
        return FormHost.openList(p, new AllocRptListPlugin());
    }

    /**
     * Builds the JSON the wizard passes. Each entry is keyed like "1001@0" and holds calOrgId and
     * costAccountId, and the entries are wrapped in an entityEntry object.
     */
    private static String wizardParam(String entries) {
        return "{\"entityEntry\":{" + entries + "}}";
    }

    /**
     * Keeps only the last n lines, so a check after a search ignores the lines from the first
     * load; n above the number shown throws.
     */
    private static List<String> last(FormHost list, int n) {
        List<String> shown = list.getShown();
        return shown.subList(shown.size() - n, shown.size());
    }

    /** The ids the F7 of the cost-account filter lists. */
    private static List<Long> costAccountF7(FormHost list) {
        // Opens the F7 a user would open from the cost-account filter field, then asks Orm which
        // records of that F7's bill form its filter selects.
        ListShowParameter f7 = list.userFilterF7("costaccount.id");
        return Orm.ids(f7.getBillFormId(), f7.getListFilterParameter().getFilter().toArray());
    }

    @Test
    void wizardSettingsFillTheFiltersAndASearchWithAnotherOrgResetsThem() throws Exception {
        DemoStore.load("j15-allocrpt");
        // One wizard entry for org 101 and account 1001 sets both filters and narrows the list to
        // them.
        FormHost list = open("isFromRrd", "true", "param", wizardParam("\"1001@0\":{\"calOrgId\":101,\"costAccountId\":1001}"));
        assertEquals(Arrays.asList(
                "FILTER calorg.name defaults [101]",
                "FILTER costaccount.name defaults [1001] items [1001=Account one]",
                "LIST calx_diffallocrpt filter [(calorg.id in ('101')), (costaccount.id in ('1001'))] custom []"), list.getShown());
        // The org choice is kept for the next load; the cost-account filter is dropped and offers org 102's accounts.
        list.userSearch("calorg.name", Arrays.asList("102"));
        assertEquals(Arrays.asList(
                "FILTER calorg.name defaults [102]",
                "FILTER costaccount.name defaults [] items [1002=Account two]",
                "LIST calx_diffallocrpt filter [] custom []"), last(list, 3));
        assertEquals(Arrays.asList(1002L), costAccountF7(list));
    }

    @Test
    void withoutTheWizardEveryOrgOfTheUserIsOfferedAndTheListFilterStays() throws Exception {
        DemoStore.load("j15-allocrpt");
        // Without parameters the plugin takes the user's orgs, 101 and 102, and offers the
        // accounts of both.
        FormHost list = open();
        assertEquals(Arrays.asList(
                "FILTER calorg.name defaults [101, 102]",
                "FILTER costaccount.name defaults [] items [1001=Account one, 1002=Account two]",
                "LIST calx_diffallocrpt filter [(calorg.id in ('101','102'))] custom []"), list.getShown());
    }

    @Test
    void orgsOutsideTheUsersPermissionAreLeftOut() throws Exception {
        DemoStore.load("j15-allocrpt");
        // Org 103 and account 1003 exist in the store, but the user's orgs are still only 101 and
        // 102.
        Store.execute("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (?, ?, ?)", new Object[]{103L, "ORG03", "Org three"});
        Store.execute("INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{1003L, "CA03", "Account three", "C", "1", 103L});
        // Without the wizard, account 1003 is absent from the F7.
        assertEquals(Arrays.asList(1001L, 1002L), costAccountF7(open()));
        FormHost list = open("isFromRrd", "true", "param", wizardParam(
                "\"1001@0\":{\"calOrgId\":101,\"costAccountId\":1001},\"1003@0\":{\"calOrgId\":103,\"costAccountId\":1003}"));
        // Even though the wizard names org 103, only org 101 becomes a default and only account
        // 1001 is offered.
        assertEquals("FILTER calorg.name defaults [101]", list.getShown().get(0));
        assertEquals(Arrays.asList(1001L), costAccountF7(list));
    }
}
