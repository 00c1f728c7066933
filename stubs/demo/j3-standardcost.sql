-- Stand-in for the host API: demo data (host database) for J3, out-cost calculation at standard cost.
-- Org ORG1, period 2025-01. Cost accounts CA-STD (a legal account) and CA-GRP (a group cost account, account
-- cost type B) both cost at standard (range account type D), by element: sub-element S01 material and S02
-- processing. Standard unit costs: M1 18 (S01) + 6 (S02) = 24, M2 8 + 2 = 10. The cost records carry the
-- standard cost of each sub-element; the receipt IN-001 also carries its purchase cost, the other records
-- are booked at standard.
-- CA-STD: IN-001 receipt M2 10 (actual 83 + 21); two assemblies, each a bill group whose component issue
--   (source) passes its cost to the product receipt (target): OUT-001 (M2 2, 16 + 4) -> IN-002 (M1 1) and
--   OUT-002 (M2 3, 24 + 6) -> IN-003 (M1 1); the component issues are already posted to vouchers, so their
--   costs are settled. OUT-003: sales issue M1 1, in no group. IN-003 already has the audited standard cost
--   difference bill SCD-001 of 6.00 (S01).
-- CA-GRP: the assembly OUT-101 (M2 2, not posted) -> IN-101 (M1 1).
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
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (81, 'im_PurInBill_STD_BT_S', 'Purchase receipt', 'im_purinbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (82, 'im_SalOutBill_STD_BT_S', 'Sales issue', 'im_saloutbill');
INSERT INTO t_bas_billtype (fid, fnumber, fname, fbillformid) VALUES (83, 'im_AssembBill_STD_BT_S', 'Assembly', 'im_assembbill');
-- the host's preset material cost element and sub-element, and a processing element
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (773126985240072192, 'E01', 'Material');
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (43001, 'E02', 'Processing');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (773175233367685120, 'S01', 'Material', '001', '1', '1');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (43101, 'S02', 'Processing', '005', '1', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid, fsyncflag) VALUES (41, 773126985240072192, 773175233367685120, '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid, fsyncflag) VALUES (42, 43001, 43101, '1');
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) VALUES (42, 'P1', 'Policy by element', 1, 1, '1');
INSERT INTO t_cal_bd_calsystem (fid, fnumber, fname) VALUES (41, 'CS1', 'Cost system');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount, faccountcosttype) VALUES (1001, 'CA-STD', 'Standard cost account', 'C', '1', 100, 41, 42, '1', 'A');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount, faccountcosttype) VALUES (1002, 'CA-GRP', 'Group cost account', 'C', '1', 100, 41, 42, '0', 'B');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (500, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (501, 500, 1, 1001, 42, 202501, 202501, '1');
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (502, 500, 2, 1002, 42, 202501, 202501, '1');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype) VALUES (3001, 'R1', 'All materials at standard cost', 'C', '1', 1001, 'D');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype) VALUES (3002, 'R2', 'Group: all materials at standard cost', 'C', '1', 1002, 'D');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1047020178682303488, '01', 'Prepare', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1229515981550833664, '02', 'Check before', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043473988375819264, '03', 'Calculate', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474328139609088, '04', 'Write back', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1043474456359482368, '05', 'Balance', 'A');
INSERT INTO t_cal_step (fid, fnumber, fname, fsource) VALUES (1234070852702711808, '06', 'Check after', 'A');
-- Cost records of CA-STD, 2025-01
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10001, 'IN-001', 100, 1001, 202501, TIMESTAMP '2025-01-03 00:00:00', TIMESTAMP '2025-01-03 00:00:00', TIMESTAMP '2025-01-03 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10001, 11001, 1, 71, 7002, 11, 3001, 'D', 1, 10, 100, 104, 83, 21, '0', 21001);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12001, 11001, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 10, 8, 80, 83);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12002, 11001, 2, 43001, 43101, 7002, 1, 11, 10, 2, 20, 21);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10002, 'OUT-001', 100, 1001, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'OUT', 'im_assembbill', 1, 100, 61, 83, '1');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10002, 11002, 1, 71, 7002, 11, 3001, 'D', 1, 2, 20, 20, 16, 4, '1', 21002);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12003, 11002, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 2, 8, 16, 16);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12004, 11002, 2, 43001, 43101, 7002, 1, 11, 2, 2, 4, 4);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10003, 'IN-002', 100, 1001, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'IN', 'im_assembbill', 1, 100, 61, 83, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10003, 11003, 1, 71, 7001, 11, 3001, 'D', 1, 1, 24, 24, 18, 6, '0', 21003);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12005, 11003, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 1, 18, 18, 18);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12006, 11003, 2, 43001, 43101, 7001, 1, 11, 1, 6, 6, 6);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10004, 'OUT-002', 100, 1001, 202501, TIMESTAMP '2025-01-18 00:00:00', TIMESTAMP '2025-01-18 00:00:00', TIMESTAMP '2025-01-18 00:00:00', 'C', 'OUT', 'im_assembbill', 1, 100, 61, 83, '1');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10004, 11004, 1, 71, 7002, 11, 3001, 'D', 1, 3, 30, 30, 24, 6, '1', 21004);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12007, 11004, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 3, 8, 24, 24);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12008, 11004, 2, 43001, 43101, 7002, 1, 11, 3, 2, 6, 6);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10005, 'IN-003', 100, 1001, 202501, TIMESTAMP '2025-01-18 00:00:00', TIMESTAMP '2025-01-18 00:00:00', TIMESTAMP '2025-01-18 00:00:00', 'C', 'IN', 'im_assembbill', 1, 100, 61, 83, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10005, 11005, 1, 71, 7001, 11, 3001, 'D', 1, 1, 24, 24, 18, 6, '0', 21005);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12009, 11005, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 1, 18, 18, 18);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12010, 11005, 2, 43001, 43101, 7001, 1, 11, 1, 6, 6, 6);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10006, 'OUT-003', 100, 1001, 202501, TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10006, 11006, 1, 71, 7001, 11, 3001, 'D', 1, 1, 24, 24, 18, 6, '1', 21006);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12011, 11006, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 1, 18, 18, 18);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12012, 11006, 2, 43001, 43101, 7001, 1, 11, 1, 6, 6, 6);
-- Cost records of CA-GRP, 2025-01
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10101, 'OUT-101', 100, 1002, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'OUT', 'im_assembbill', 1, 100, 61, 83, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10101, 11101, 1, 71, 7002, 11, 3002, 'D', 1, 2, 20, 20, 16, 4, '1', 21101);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12101, 11101, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 2, 8, 16, 16);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12102, 11101, 2, 43001, 43101, 7002, 1, 11, 2, 2, 4, 4);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid, fisvoucher) VALUES (10102, 'IN-101', 100, 1002, 202501, TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', TIMESTAMP '2025-01-10 00:00:00', 'C', 'IN', 'im_assembbill', 1, 100, 61, 83, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fsignnum, fbaseqty, fstandardcost, factualcost, fmaterialcost, fprocesscost, fqueuetype, fbizbillentryid) VALUES (10102, 11102, 1, 71, 7001, 11, 3002, 'D', 1, 1, 24, 24, 18, 6, '0', 21102);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12103, 11102, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 1, 18, 18, 18);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12104, 11102, 2, 43001, 43101, 7001, 1, 11, 1, 6, 6, 6);
-- Bill groups: an assembly passes the cost of the components issued (source) to the product received (target)
INSERT INTO t_cal_groupsetting (fid, fnumber, fname, fcostfields, fcostcolumn) VALUES (4001, 'GS01', 'Assembly', 'actualcost', 'materialcost,processcost');
INSERT INTO t_cal_account_grouprecord (fid, fgroupsettingid, fcostfields, fcostcolumn, fiscompleted) VALUES (4101, 4001, 'actualcost', 'materialcost,processcost', '1');
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4101, 41011, 1, '0', 11002, 2, 2, 0, 1001, TIMESTAMP '2025-01-10 00:00:00', 202501, 7002, 10002);
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4101, 41012, 2, '1', 11003, 1, 1, 0, 1001, TIMESTAMP '2025-01-10 00:00:00', 202501, 7001, 10003);
INSERT INTO t_cal_account_grouprecord (fid, fgroupsettingid, fcostfields, fcostcolumn, fiscompleted) VALUES (4102, 4001, 'actualcost', 'materialcost,processcost', '1');
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4102, 41021, 1, '0', 11004, 3, 3, 0, 1001, TIMESTAMP '2025-01-18 00:00:00', 202501, 7002, 10004);
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4102, 41022, 2, '1', 11005, 1, 1, 0, 1001, TIMESTAMP '2025-01-18 00:00:00', 202501, 7001, 10005);
INSERT INTO t_cal_account_grouprecord (fid, fgroupsettingid, fcostfields, fcostcolumn, fiscompleted) VALUES (4103, 4001, 'actualcost', 'materialcost,processcost', '1');
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4103, 41031, 1, '0', 11101, 2, 2, 0, 1002, TIMESTAMP '2025-01-10 00:00:00', 202501, 7002, 10101);
INSERT INTO t_cal_account_grouprecordentry (fid, fentryid, fseq, ftype, fcostrecordentryid, fweight, foccupiedqty, fgroupno, fcostaccountid, fbookdate, fperiodid, fmaterialid, fbizbillid) VALUES (4103, 41032, 2, '1', 11102, 1, 1, 0, 1002, TIMESTAMP '2025-01-10 00:00:00', 202501, 7001, 10102);
-- The audited standard cost difference bill SCD-001, already booking 6.00 (S01) on IN-003
INSERT INTO t_cal_stdcostdiff (fid, fbillno, forgid, fcostaccount, fperiodid, fbillstatus, fbiztype, fcreatetype, fcurrencyid) VALUES (5001, 'SCD-001', 100, 1001, 202501, 'C', 'A', 'G', 1);
INSERT INTO t_cal_stdcostdiffentry (fid, fentryid, fseq, fstorageorgunitid, fmaterialid, fbaseunitid, finvtypeid, fcalrangeid, faccounttype, fqueuetype, fsignnum, fadjustamt, finvbillid, finvbillentryid, finvbillnum, fsubentryentity) VALUES (5001, 5101, 1, 100, 7001, 11, 71, 3001, 'D', '0', 1, 6, 10005, 11005, 'IN-003',
  '{"data":[[5201,1,7001,773126985240072192,773175233367685120,1,6]],"index":["id","seq","sub_material","costelement","costsubelement","sub_currency","sub_adjustamt"]}');
-- The calculation task the group cost run of CA-GRP goes in (its parameters come with the task's job), and its progress
INSERT INTO t_cal_task (fid, fname, fstatus, ftasktype, fcalnumber) VALUES (9001, 'Group cost calculation', 'C', 'A', '9001');
INSERT INTO t_cal_progress (fid, ftaskid, fprogress) VALUES (9101, 9001, 0);
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9111, 9101, 1, 1047020178682303488, 'D');
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9112, 9101, 2, 1229515981550833664, 'D');
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9113, 9101, 3, 1043473988375819264, 'D');
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9114, 9101, 4, 1043474328139609088, 'D');
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9115, 9101, 5, 1043474456359482368, 'D');
INSERT INTO t_cal_progressentry (fentryid, fid, fseq, fstepid, fstatus) VALUES (9116, 9101, 6, 1234070852702711808, 'D');
-- The calculation sorts the cost domains first (new sort algorithm), so an assembly's components are costed
-- before its product in the same pass
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (701, 'cal_sort_algorithm', 'NEW');
-- App parameters of the cost app for ORG1 (the host keeps a value for each)
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (801, '/KIUHEXROK3D', 100, 'diffrange', '0', 'decimal');
INSERT INTO t_bas_appparam (fid, fappid, forg, fkey, fvalue, fvaluetype) VALUES (802, '/KIUHEXROK3D', 100, 'iscyclebillcal', 'false', 'boolean');
