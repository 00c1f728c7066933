-- Stand-in for the host API: demo data (host database) for J6, the timed follow-up of a concurrent
-- out-cost calculation whose sub-task fails; loaded after j5-concurrent.sql. A fourth material M4
-- has an opening balance of 2 = 20 and is issued once (1) on OUT-002, on a base unit (12) that is
-- no measure unit: the calculation of M4 stops, so M4's sub-task fails each time it runs.
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7004, 'M4', 'Mat four');
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid) VALUES (904, 100, 1001, 7004, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 2, 20, 11, 100, 3001, 'A', 71);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10000000004, 11011, 3, 71, 7004, 12, 3001, 'A', 1, 1, '1', 21011);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12011, 11011, 1, 773126985240072192, 773175233367685120, 7004, 1, 12, 1);
