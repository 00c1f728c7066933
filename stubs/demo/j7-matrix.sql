-- Stand-in for the host API: demo data (host database) for J7, out-cost calculation by matrix. Cost
-- account CA01 of org ORG1, period 2025-01; material M1 in two warehouses, each warehouse a cost domain
-- (calculation dimension: warehouse), calculated by matrix (cal_dbparam calculateout_model B; the new
-- sort algorithm orders the domains). Group records tie each transfer-out entry to its transfer-in entry.
--   W1: opening 10 = 50, receipt 20 = 122, transfer in 4 from W2, transfer out 8 to W2
--   W2: opening 5 = 40, receipt 10 = 96, transfer in 8 from W1, transfer out 4 to W1, sales issue 12
--   p1 = (50 + 122 + 4 p2) / (10 + 20 + 4), p2 = (40 + 96 + 8 p1) / (5 + 10 + 8)  ->  p1 = 6, p2 = 8
-- The cost domain key of an entry (entry.costdomainkey, kept by the host) is the Base64 SHA-256 of
-- "<calculation dimension values>_<calculation range>_<cost account>_<divide basis values>_<material>_"
-- with "#" for no value: "301__3001_1001_#_7001_" for W1, "302__3001_1001_#_7001_" for W2.
INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'ORG1', 'Org one');
INSERT INTO t_bd_periodtype (fid, fnumber, fname) VALUES (1, 'PT', 'Natural month');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202412, '202412', '2024-12', 1, 2024, 12, TIMESTAMP '2024-12-01 00:00:00', TIMESTAMP '2024-12-31 23:59:59');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202501, '202501', '2025-01', 1, 2025, 1, TIMESTAMP '2025-01-01 00:00:00', TIMESTAMP '2025-01-31 23:59:59');
INSERT INTO t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate) VALUES (202502, '202502', '2025-02', 1, 2025, 2, TIMESTAMP '2025-02-01 00:00:00', TIMESTAMP '2025-02-28 23:59:59');
INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision, fpriceprecision) VALUES (1, 'CNY', 'Yuan', 2, 4);
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (11, 'PCS', 'Piece', 2);
INSERT INTO t_bd_material (fid, fnumber, fname) VALUES (7001, 'M1', 'Mat one');
INSERT INTO t_bd_warehouse (fid, fnumber, fname) VALUES (301, 'W1', 'Warehouse one');
INSERT INTO t_bd_warehouse (fid, fnumber, fname) VALUES (302, 'W2', 'Warehouse two');
INSERT INTO t_im_invscheme (fid, fnumber, fname, fisforwardamount) VALUES (61, 'IS01', 'Ordinary', '1');
INSERT INTO t_bd_invtype (fid, fnumber, fname, fisforwardamount) VALUES (71, 'IT01', 'Ordinary stock', '1');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (81, 'im_PurInBill_STD_BT_S', 'Purchase receipt', 'im_purinbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (82, 'im_SalOutBill_STD_BT_S', 'Sales issue', 'im_saloutbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (83, 'im_TransOutBill_STD_BT_S', 'Transfer out', 'im_transoutbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (84, 'im_TransInBill_STD_BT_S', 'Transfer in', 'im_transinbill');
-- the host's preset material cost element and sub-element
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (773126985240072192, 'E01', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (773175233367685120, 'S01', 'Material', '001', '1', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (41, 773126985240072192, 773175233367685120);
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) VALUES (42, 'P1', 'Policy', 1, 1, '0');
INSERT INTO t_cal_bd_calsystem (fid, fnumber, fname) VALUES (41, 'CS1', 'Cost system');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount) VALUES (1001, 'CA01', 'Account one', 'C', '1', 100, 41, 42, '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (500, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (501, 500, 1, 1001, 42, 202501, 202501, '1');
INSERT INTO t_cal_bd_caldimension (fid, fnumber, fname, fcaldimension) VALUES (3101, 'D1', 'By warehouse', 'warehouse');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype, fcaldimensionid) VALUES (3001, 'R1', 'All materials', 'C', '1', 1001, 'A', 3101);
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1047020178682303488, '01', 'Prepare', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1229515981550833664, '02', 'Check before', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043473988375819264, '03', 'Calculate', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474328139609088, '04', 'Write back', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474456359482368, '05', 'Balance', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1234070852702711808, '06', 'Check after', 'A');
-- Opening balances (carried from 2024-12), one per warehouse
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fwarehouseid, fcalrangeid, faccounttype, finvtypeid) VALUES (901, 100, 1001, 7001, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 10, 50, 11, 100, 301, 3001, 'A', 71);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fbaseunitid, fstorageorgunitid, fwarehouseid, fcalrangeid, faccounttype, finvtypeid) VALUES (902, 100, 1001, 7001, 202412, 999999, 202412, 1, 773126985240072192, 773175233367685120, 5, 40, 11, 100, 302, 3001, 'A', 71);
-- Cost records of 2025-01: receipts with costs; transfers and the issue without
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10001, 'IN-001', 100, 1001, 202501, TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10001, 11001, 1, 71, 7001, 11, 301, 3001, 'A', 1, 20, 122, 122, '0', 21001, 'JqCnad/6fjfA8tRKiEeXJDWORGbMUe6Gml4iBQNLr+s=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12001, 11001, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 20, 122);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10002, 'IN-002', 100, 1001, 202501, TIMESTAMP '2025-01-06 00:00:00', TIMESTAMP '2025-01-06 00:00:00', TIMESTAMP '2025-01-06 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10002, 11002, 1, 71, 7001, 11, 302, 3001, 'A', 1, 10, 96, 96, '0', 21002, 'pNd9Pi0JdyizgQXloQj58FF0ryiB6QtgmGFpWWt60zo=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12002, 11002, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 10, 96);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10003, 'TO-001', 100, 1001, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'OUT', 'im_transoutbill', 1, 100, 61, 83);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10003, 11003, 1, 71, 7001, 11, 301, 3001, 'A', 1, 8, NULL, NULL, '1', 21003, 'JqCnad/6fjfA8tRKiEeXJDWORGbMUe6Gml4iBQNLr+s=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12003, 11003, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 8, NULL);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10004, 'TI-001', 100, 1001, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'IN', 'im_transinbill', 1, 100, 61, 84);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10004, 11004, 1, 71, 7001, 11, 302, 3001, 'A', 1, 8, NULL, NULL, '0', 21004, 'pNd9Pi0JdyizgQXloQj58FF0ryiB6QtgmGFpWWt60zo=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12004, 11004, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 8, NULL);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10005, 'TO-002', 100, 1001, 202501, TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', 'C', 'OUT', 'im_transoutbill', 1, 100, 61, 83);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10005, 11005, 1, 71, 7001, 11, 302, 3001, 'A', 1, 4, NULL, NULL, '1', 21005, 'pNd9Pi0JdyizgQXloQj58FF0ryiB6QtgmGFpWWt60zo=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12005, 11005, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 4, NULL);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10006, 'TI-002', 100, 1001, 202501, TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', TIMESTAMP '2025-01-12 00:00:00', 'C', 'IN', 'im_transinbill', 1, 100, 61, 84);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10006, 11006, 1, 71, 7001, 11, 301, 3001, 'A', 1, 4, NULL, NULL, '0', 21006, 'JqCnad/6fjfA8tRKiEeXJDWORGbMUe6Gml4iBQNLr+s=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12006, 11006, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 4, NULL);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10007, 'OUT-001', 100, 1001, 202501, TIMESTAMP '2025-01-20 00:00:00', TIMESTAMP '2025-01-20 00:00:00', TIMESTAMP '2025-01-20 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fwarehouseid, fcalrangeid, faccounttype, fsignnum, fbaseqty, factualcost, fmaterialcost, fqueuetype, fbizbillentryid, fcostdomainkey) VALUES (10007, 11007, 1, 71, 7001, 11, 302, 3001, 'A', 1, 12, NULL, NULL, '1', 21007, 'pNd9Pi0JdyizgQXloQj58FF0ryiB6QtgmGFpWWt60zo=');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, factualcost) VALUES (12007, 11007, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 12, NULL);
-- Group records: each transfer-out entry (source, type 0) passes its cost to its transfer-in entry (target, type 1)
INSERT INTO t_cal_account_grouprecord (fid, fiscompleted) VALUES (6001, '1');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid) VALUES (6011, 6001, 1, '0', 11003, 8, 8, 0, 1001, TIMESTAMP '2025-01-10 00:00:00', 202501, 7001);
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid) VALUES (6012, 6001, 2, '1', 11004, 8, 8, 0, 1001, TIMESTAMP '2025-01-10 00:00:00', 202501, 7001);
INSERT INTO t_cal_account_grouprecord (fid, fiscompleted) VALUES (6002, '1');
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid) VALUES (6021, 6002, 1, '0', 11005, 4, 4, 0, 1001, TIMESTAMP '2025-01-12 00:00:00', 202501, 7001);
INSERT INTO t_cal_account_grouprecordentry (fentryid, fid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid) VALUES (6022, 6002, 2, '1', 11006, 4, 4, 0, 1001, TIMESTAMP '2025-01-12 00:00:00', 202501, 7001);
-- Calculation parameters: the matrix model, the new sort algorithm
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1, 'calculateout_model', 'B');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (2, 'cal_sort_algorithm', 'NEW');
-- App parameters of the cost app for ORG1 (the host keeps a value for each)
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (801, '/KIUHEXROK3D', 100, 'diffrange', '0', 'decimal');
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (802, '/KIUHEXROK3D', 100, 'iscyclebillcal', 'false', 'boolean');
