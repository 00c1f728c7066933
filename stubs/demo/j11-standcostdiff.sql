-- Stand-in for the host API: demo data (host database) for J11, standard-cost difference for zero balances. Cost
-- account CA01 of org ORG1 keeps materials M1 and M2 at standard cost (account type D), period 2025-01, after the
-- difference allocation of the period (no cost difference is left):
--   M1: opening 10 at the old standard 5.00 (50.00); the standard was lowered to 4.80: receipt 20 (96.00),
--       issues 12 and 18 (57.60 and 86.40). Ending quantity 0, but 50 + 96 - 144 = 2.00 standard cost remains.
--   M2 (standard 8.00): opening 4 (32.00), receipt 6 (48.00), issue 3 (24.00): 7 in stock at 56.00.
-- The allocation wizard (README's diffalloc command) gives the allocation parameter of the last layer; difference
-- allocation by task is off (the period's allocation is done), standard-cost adjustment of zero balances on.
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
-- the host's preset material cost element and sub-element
INSERT INTO t_cad_costelement (fid, fnumber, fname) VALUES (773126985240072192, 'E01', 'Material');
INSERT INTO t_cad_subelement (fid, fnumber, fname, ftype, fenable, fsyncflag) VALUES (773175233367685120, 'S01', 'Material', '001', '1', '1');
INSERT INTO t_cad_elementdetail (fid, felementid, fsubelementid) VALUES (41, 773126985240072192, 773175233367685120);
INSERT INTO t_cal_bd_calpolicy (fid, fnumber, fname, fcurrencyid, fperiodtypeid, fcalbycostelement) VALUES (42, 'P1', 'Policy', 1, 1, '0');
INSERT INTO t_cal_bd_calsystem (fid, fnumber, fname) VALUES (41, 'CS1', 'Cost system');
INSERT INTO t_cal_bd_costaccount (fid, fnumber, fname, fstatus, fenable, fcalorgid, fcalsystemid, fcalpolicyid, fismainaccount, fenablestandardcost) VALUES (1001, 'CA01', 'Account one', 'C', '1', 100, 41, 42, '1', '1');
INSERT INTO t_cal_sysctrlentity (fid, forgid) VALUES (500, 100);
INSERT INTO t_cal_sysctrlentityentry (fentryid, fid, fseq, fcostaccountid, fcalpolicyid, fstartperiodid, fcurrentperiodid, fisenabled) VALUES (501, 500, 1, 1001, 42, 202501, 202501, '1');
INSERT INTO t_cal_bd_calrange (fid, fnumber, fname, fstatus, fenable, fcostaccountid, faccounttype) VALUES (3001, 'R1', 'Standard cost materials', 'C', '1', 1001, 'D');
-- Cost records of 2025-01 at standard cost: receipts (IN) and issues (OUT), one cost sub-element row each; the stock is owned by ORG1
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10001, 'IN-001', 100, 1001, 202501, TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', TIMESTAMP '2025-01-05 00:00:00', 'C', 'IN', 'im_purinbill', 1, 100, 61, 81);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fownertype, fownerid, fsignnum, fbaseqty, fstandardcost, factualcost, fqueuetype) VALUES (10001, 11001, 1, 71, 7001, 11, 3001, 'D', 'bos_org', 100, 1, 20, 96, 96, '0');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fownertype, fownerid, fsignnum, fbaseqty, fstandardcost, factualcost, fqueuetype) VALUES (10001, 11002, 2, 71, 7002, 11, 3001, 'D', 'bos_org', 100, 1, 6, 48, 48, '0');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12001, 11001, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 20, 4.8, 96, 96);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12002, 11002, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 6, 8, 48, 48);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10003, 'OUT-001', 100, 1001, 202501, TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', TIMESTAMP '2025-01-15 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fownertype, fownerid, fsignnum, fbaseqty, fstandardcost, factualcost, fqueuetype) VALUES (10003, 11005, 1, 71, 7001, 11, 3001, 'D', 'bos_org', 100, 1, 12, 57.6, 57.6, '1');
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fownertype, fownerid, fsignnum, fbaseqty, fstandardcost, factualcost, fqueuetype) VALUES (10003, 11006, 2, 71, 7002, 11, 3001, 'D', 'bos_org', 100, 1, 3, 24, 24, '1');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12005, 11005, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 12, 4.8, 57.6, 57.6);
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12006, 11006, 1, 773126985240072192, 773175233367685120, 7002, 1, 11, 3, 8, 24, 24);
INSERT INTO t_cal_calcostrecord (fid, fbillno, fcalorgid, fcostaccountid, fperiodid, fbookdate, fbizdate, fauditdate, fbillstatus, fcalbilltype, fbizentityobject, flocalcurrencyid, fstorageorgunitid, finvschemeid, fbilltypeid) VALUES (10004, 'OUT-002', 100, 1001, 202501, TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', TIMESTAMP '2025-01-25 00:00:00', 'C', 'OUT', 'im_saloutbill', 1, 100, 61, 82);
INSERT INTO t_cal_calcostrecordentry (fid, fentryid, fseq, finvtypeid, fmaterialid, fbaseunitid, fcalrangeid, faccounttype, fownertype, fownerid, fsignnum, fbaseqty, fstandardcost, factualcost, fqueuetype) VALUES (10004, 11007, 1, 71, 7001, 11, 3001, 'D', 'bos_org', 100, 1, 18, 86.4, 86.4, '1');
INSERT INTO t_cal_costrecord_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fcurrencyid, fbaseunitid, fbaseqty, funitstandardcost, fstandardcost, factualcost) VALUES (12007, 11007, 1, 773126985240072192, 773175233367685120, 7001, 1, 11, 18, 4.8, 86.4, 86.4);
-- Inventory balance (cal_bal): at the start of 2025-01 (the 2024-12 rows) and at its end
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fstandardcost_bal, fcostdiff_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid, fownertype, fownerid) VALUES (901, 100, 1001, 7001, 202412, 202501, 202412, 1, 773126985240072192, 773175233367685120, 10, 50, 50, 0, 11, 100, 3001, 'D', 71, 'bos_org', 100);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fstandardcost_bal, fcostdiff_bal, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid, fownertype, fownerid) VALUES (902, 100, 1001, 7002, 202412, 202501, 202412, 1, 773126985240072192, 773175233367685120, 4, 32, 32, 0, 11, 100, 3001, 'D', 71, 'bos_org', 100);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fstandardcost_bal, fcostdiff_bal, fbaseqty_in, factualcost_in, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid, fownertype, fownerid) VALUES (903, 100, 1001, 7001, 202501, 999999, 202501, 1, 773126985240072192, 773175233367685120, 0, 2, 2, 0, 20, 96, 11, 100, 3001, 'D', 71, 'bos_org', 100);
INSERT INTO t_cal_bal (fid, fcalorgid, fcostaccountid, fmaterialid, fperiod, fendperiod, fperiodidid, fcurrencyid, fcostelementid, fcostsubelementid, fbaseqty_bal, factualcost_bal, fstandardcost_bal, fcostdiff_bal, fbaseqty_in, factualcost_in, fbaseunitid, fstorageorgunitid, fcalrangeid, faccounttype, finvtypeid, fownertype, fownerid) VALUES (904, 100, 1001, 7002, 202501, 999999, 202501, 1, 773126985240072192, 773175233367685120, 7, 56, 56, 0, 6, 48, 11, 100, 3001, 'D', 71, 'bos_org', 100);
-- Calculation parameters: the adjustment is on, difference bills are not merged into group bills, allocation by material
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (1, 'isdo_standcostadjust', 'true');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (2, 'isgroupdiffbill', 'false');
INSERT INTO t_cal_dbparam (fid, fkey, fvalue) VALUES (3, 'diff_alloc_dims_ismat', 'true');
