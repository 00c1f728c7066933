/*
 * Tests the task progress form plugin through FormHost on demo data j9-progress. Each test opens a
 * cal_progress record, drives the form's timer with tick, and reads the host's log of shown
 * outputs. The first test checks step colours, bar progress and the detail and report actions. The
 * second checks that a finished task stops the bar.
 */
package kd.fi.calx.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.standin.FormHost;
import kd.fi.calx.DemoStore;

/**
 * Job J9: the task progress view, opened on a cal_progress record as the calculate-out form opens it.
 */
class TaskProgressJobTest {

    /**
     * Passes the custom parameters type "0" and taskId "7001", which the plugin reads alongside
     * the record's primary key.
     */
    private static FormHost open(long progressId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cal_progress");
        p.setPkId(progressId);
        p.setCustomParam("type", "0");
        p.setCustomParam("taskId", "7001");
        return FormHost.open(p, new TaskProgresssPlugin());
    }

    /**
     * Returns the latest entry in the host's output log. An empty log makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String last(FormHost form) {
        List<String> shown = form.getShown();
        return shown.get(shown.size() - 1);
    }

    @Test
    void showsStepColoursProgressAndOpensWhatTheStepsAndReportLinkName() throws Exception {
        DemoStore.load("j9-progress");
        FormHost form = open(6001);
        assertTrue(form.getShown().contains("CELLSTYLE entry [row 0 status color #1BA854, row 0 operationcolumnap fontsize 0,"
                + " row 1 status color #FB2323, row 1 operationcolumnap, row 2 status color #276FF5, row 2 operationcolumnap fontsize 0,"
                + " row 3 status color #FF991C, row 3 operationcolumnap, row 4 status color #666666, row 4 operationcolumnap fontsize 0]"));
        // One timer tick moves record 6001's bar to 60 and sets the label to "calculation in
        // progress".
        form.tick();
        assertEquals("PROGRESS progressbarap 60", last(form));
        assertTrue(form.getShown().contains("LABEL labelap=计算进行"));

        // Detail depends on the focused row. Row 1, coloured red, opens the cal_showresult modal
        // for entry 6102. Row 0 opens data check result 8101. Row 2 shows a tip that steps not in
        // a failed state have no details. Row 4 shows a tip that no legality check ran, so there
        // is no result.
        form.setFocusRow("entry", 1);
        form.userOperate("detail");
        assertEquals("SHOWFORM FormShowParameter{formId=cal_showresult, showType=Modal, customParams={entryid=6102}}", last(form));
        form.setFocusRow("entry", 0);
        form.userOperate("detail");
        assertTrue(last(form).startsWith("SHOWFORM BillShowParameter{formId=cal_datacheck_result, pkId=8101"));
        form.setFocusRow("entry", 2);
        form.userOperate("detail");
        assertEquals("TIP 非失败状态的步骤不支持详情查看。", last(form));
        form.setFocusRow("entry", 4);
        form.userOperate("detail");
        assertEquals("TIP 本次未对出库核算进行合法性检查，没有检查结果。", last(form));

        // The report link opens cal_calculateoutrpt on the cost records 8001 and 8002.
        form.userOperate("queryrpt");
        assertTrue(last(form).contains("billFormId=cal_calculateoutrpt") && last(form).contains("pkIds=[8001, 8002]"));
    }

    @Test
    void aFinishedTaskStopsTheBarAndShowsTheCloseAndReportButtons() throws Exception {
        DemoStore.load("j9-progress");
        FormHost form = open(6002);
        form.tick();
        List<String> shown = form.getShown();
        assertTrue(shown.contains("LABEL labelap=计算完成"));
        assertTrue(shown.contains("VISIBLE btn_queryrpt=true"));
        assertTrue(shown.contains("PROGRESSBAR progressbarap stopped"));
        // Once the task is finished, tick returns false, which means the timer has stopped.
        assertEquals(false, form.tick());
    }
}
