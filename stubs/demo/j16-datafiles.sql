-- Stand-in for the host API: demo data (host database) for J16, J17 and J18, the cost-record data
-- files of cost account CA01 (org ORG1). Period 2025-01: materials M1 and M2 each have an opening
-- balance, a receipt with costs and an issue without; M2 also has a split-created issue. Period
-- 2024-12: one receipt of M1. Data files are switched on (cal_dbparam data_from_file).
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org one');
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'ORG2', 'Org two');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202411, '202411', '2024-11', 1, 2024, 11, TIMESTAMP '2024-11-01 00:00:00', TIMESTAMP '2024-11-30 23:59:59', '0');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202412, '202412', '2024-12', 1, 2024, 12, TIMESTAMP '2024-12-01 00:00:00', TIMESTAMP '2024-12-31 23:59:59', '0');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) VALUES (202501, '202501', '2025-01', 1, 2025, 1, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-31 23:59:59', '0');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (11, 'PCS', 'Piece', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7001, 'M1', 'Mat one');
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7002, 'M2', 'Mat two');
INSERT INTO t_im_invscheme (fid, fnumber, fname, fisforwardamount) VALUES (61, 'IS01', 'Ordinary', '1');
INSERT INTO t_bd_invtype (fid, fnumber, fname, fisforwardamount) VALUES (71, 'IT01', 'Ordinary stock', '1');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (81, 'im_PurInBill_STD_BT_S', 'Purchase receipt', 'im_purinbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (82, 'im_SalOutBill_STD_BT_S', 'Sales issue', 'im_saloutbill');
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (773126985240072192, 'E01', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (773175233367685120, 'S01', 'Material', '001', '1', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (41, 773126985240072192, 773175233367685120);
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) VALUES (42, 'P1', 'Policy', 1, 1, '0');
INSERT INTO t_cal_bd_calsystem (fid, fnumber, fname) VALUES (41, 'CS1', 'Cost system');
-- CA01 is enabled in the system control; CA02 (another org) is not, CA03 has no system control
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1001, 'CA01', 'Account one', 'C', '1', 100, 41, 42, '1');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1002, 'CA02', 'Account two', 'C', '1', 200, 41, 42, '1');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1003, 'CA03', 'Account three', 'C', '1', 100, 41, 42, '0');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (500, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (501, 500, 1, 1001, 42, 202412, 202501, '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (510, 200);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (511, 510, 1, 1002, 42, 202412, 202501, '0');
-- user 1 has permission in ORG1 only
INSERT INTO t_perm_userorg (fid, fuser, forg) VALUES (601, 1, 100);
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype) VALUES (3001, 'R1', 'All materials', 'C', '1', 1001, 'A');
-- the steps of an out-cost calculation (J17's data files come from one)
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1047020178682303488, '01', 'Prepare', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1229515981550833664, '02', 'Check before', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043473988375819264, '03', 'Calculate', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474328139609088, '04', 'Write back', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474456359482368, '05', 'Balance', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1234070852702711808, '06', 'Check after', 'A');
-- Opening balances of 2025-01 (carried from 2024-12)
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid) VALUES (901, 100, 1001, 7001, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 10, 50, 11, 100, 3001, 'A', 71);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid) VALUES (902, 100, 1001, 7002, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 4, 20, 11, 100, 3001, 'A', 71);
-- 2024-12: a receipt of M1
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisinitbill, fissplitcreate) VALUES (10000, 'IN-000', 100, 1001, 202412, TIMESTAMP '2024-12-10 00:00:00', TIMESTAMP '2024-12-10 00:00:00', TIMESTAMP '2024-12-10 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10000, 11000, 1, 71, 7001, 11, 3001, 'A', 1, 10, 50, 50, '0', 21000);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12000, 11000, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 10, 50);
-- 2025-01: a receipt (IN) with costs and an issue (OUT) without, for M1 and M2
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisinitbill, fissplitcreate) VALUES (10001, 'IN-001', 100, 1001, 202501, TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10001, 11001, 1, 71, 7001, 11, 3001, 'A', 1, 20, 120, 120, '0', 21001);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid) VALUES (10001, 11002, 2, 71, 7002, 11, 3001, 'A', 1, 6, 45, 45, '0', 21002);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12001, 11001, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 20, 120);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12002, 11002, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 6, 45);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisinitbill, fissplitcreate) VALUES (10003, 'OUT-001', 100, 1001, 202501, TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82, '0', '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10003, 11005, 1, 71, 7001, 11, 3001, 'A', 1, 15, '1', 21005);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid) VALUES (10003, 11006, 2, 71, 7002, 11, 3001, 'A', 1, 3, '1', 21006);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12005, 11005, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 15);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12006, 11006, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 3);
-- the part of M2's issue split off into a record of its own, not yet written off
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisinitbill, fissplitcreate, fwriteoffstatus) VALUES (10004, 'OUT-001-S', 100, 1001, 202501, TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82, '0', '1', 'A');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fqueuetype, fbizbillentryid, fancestorentryid, ffatherentryid) VALUES (10004, 11007, 1, 71, 7002, 11, 3001, 'A', 1, 1, '1', 21006, 11006, 11006);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty) VALUES (12007, 11007, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 1);
-- App parameters of the cost app for ORG1
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (801, '/KIUHEXROK3D', 100, 'diffrange', '0', 'decimal');
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (802, '/KIUHEXROK3D', 100, 'iscyclebillcal', 'false', 'boolean');
-- Calculation parameters: cost-record data come from data files, which a calculation downloads
-- from the file service; a waiting calculation goes on
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (851, 'data_from_file', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (852, 'isdo_download_serverfile', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (853, 'is_continue', 'true');
