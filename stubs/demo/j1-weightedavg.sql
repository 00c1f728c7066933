-- Stand-in for the host API: demo data (host database) for J1, out-cost calculation by weighted
-- average. Cost account CA01 of org ORG1, period 2025-01; materials M1 and M2 each have an
-- opening balance, two receipts with costs and two issues without.
--   M1: opening 10 @ 5.00 = 50, receipts 20 = 120 and 10 = 70 -> (50+120+70)/(10+20+10) = 6.00; issues 15 and 12
--   M2: opening 4 = 20, receipts 6 = 45 and 5 = 32 -> (20+45+32)/(4+6+5) = 6.4667; issues 3 and 7
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org one');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202412, '202412', '2024-12', 1, 2024, 12, TIMESTAMP '2024-12-01 00:00:00', TIMESTAMP '2024-12-31 23:59:59');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202501, '202501', '2025-01', 1, 2025, 1, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-31 23:59:59');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202502, '202502', '2025-02', 1, 2025, 2, TIMESTAMP '2025-02-01 00:00:00', TIMESTAMP '2025-02-28 23:59:59');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (11, 'PCS', 'Piece', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7001, 'M1', 'Mat one');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7002, 'M2', 'Mat two');
INSERT INTO t_im_invscheme (fid, fnumber, fname, fisforwardamount) VALUES (61, 'IS01', 'Ordinary', '1');
INSERT INTO t_bd_invtype (fid, fnumber, fname, fisforwardamount) VALUES (71, 'IT01', 'Ordinary stock', '1');
-- the host's preset material cost element and sub-element
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (81, 'im_PurInBill_STD_BT_S', 'Purchase receipt', 'im_purinbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (82, 'im_SalOutBill_STD_BT_S', 'Sales issue', 'im_saloutbill');
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (773126985240072192, 'E01', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (773175233367685120, 'S01', 'Material', '001', '1', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (41, 773126985240072192, 773175233367685120);
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) VALUES (42, 'P1', 'Policy', 1, 1, '0');
INSERT INTO t_cal_bd_calsystem (fid, fnumber, fname) VALUES (41, 'CS1', 'Cost system');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1001, 'CA01', 'Account one', 'C', '1', 100, 41, 42, '1');
-- CA02 is not initialised: the cost account's system control has no entry for it, so it has no current period.
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1002, 'CA02', 'Account two', 'C', '1', 100, 41, 42, '0');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (500, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (501, 500, 1, 1001, 42, 202501, 202501, '1');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype) VALUES (3001, 'R1', 'All materials', 'C', '1', 1001, 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1047020178682303488, '01', 'Prepare', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1229515981550833664, '02', 'Check before', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043473988375819264, '03', 'Calculate', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474328139609088, '04', 'Write back', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474456359482368, '05', 'Balance', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1234070852702711808, '06', 'Check after', 'A');
-- Opening balances (carried from 2024-12)
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid) VALUES (901, 100, 1001, 7001, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 10, 50, 11, 100, 3001, 'A', 71);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid) VALUES (902, 100, 1001, 7002, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 4, 20, 11, 100, 3001, 'A', 71);
-- Cost records of 2025-01: receipts (IN) with costs, issues (OUT) without
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10001, 'IN-001', 100, 1001, 202501, TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10001, 11001, 1, 71, 7001, 11, 3001, 'A', 1, 20, 120, 120, '0', 21001);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10001, 11002, 2, 71, 7002, 11, 3001, 'A', 1, 6, 45, 45, '0', 21002);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12001, 11001, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 20, 120);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12002, 11002, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 6, 45);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10002, 'IN-002', 100, 1001, 202501, TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10002, 11003, 1, 71, 7001, 11, 3001, 'A', 1, 10, 70, 70, '0', 21003);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10002, 11004, 2, 71, 7002, 11, 3001, 'A', 1, 5, 32, 32, '0', 21004);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12003, 11003, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 10, 70);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12004, 11004, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 5, 32);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10003, 'OUT-001', 100, 1001, 202501, TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10003, 11005, 1, 71, 7001, 11, 3001, 'A', 1, 15, '1', 21005);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10003, 11006, 2, 71, 7002, 11, 3001, 'A', 1, 3, '1', 21006);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10004, 'OUT-002', 100, 1001, 202501, TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10004, 11007, 1, 71, 7001, 11, 3001, 'A', 1, 12, '1', 21007);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10004, 11008, 2, 71, 7002, 11, 3001, 'A', 1, 7, '1', 21008);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12005, 11005, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 15);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12006, 11006, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 3);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12007, 11007, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 12);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12008, 11008, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 7);
-- App parameters of the cost app for ORG1 (the host keeps a value for each)
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (801, '/KIUHEXROK3D', 100, 'diffrange', '0', 'decimal');
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (802, '/KIUHEXROK3D', 100, 'iscyclebillcal', 'false', 'boolean');
