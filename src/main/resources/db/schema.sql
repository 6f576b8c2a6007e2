-- Tables that the project's raw SQL (DB.execute / executeBatch / query / queryDataSet) names, with the columns it uses.
-- Run once on the embedded H2 database (MySQL mode) by the stand-in's DB class. A table's comment names the entity (or
-- entity.entry) whose records it holds: the stand-in keeps those rows and the records the same, and tables without one are
-- read by SQL only. A column fxid holds the id of reference x unless its comment is 'number'.

-- AI agent recommendation plans
CREATE TABLE t_er_recomplandetail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fagentnumber VARCHAR(100),
    fagentvalue_tag CLOB, fentrystatus VARCHAR(20), fisbook VARCHAR(10));
CREATE TABLE t_er_recomplanorder (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fagententryid BIGINT,
    fordernum VARCHAR(100));
COMMENT ON TABLE t_er_recomplandetail IS 'er_agent_recommendplan.entryentity';
COMMENT ON TABLE t_er_recomplanorder IS 'er_agent_recommendplan.orderentry';

-- invoice cloud asynchronous request log
CREATE TABLE t_er_invoiceasynclog (fid BIGINT PRIMARY KEY, freqstatus VARCHAR(10), freqtime TIMESTAMP,
    fxhtraceid VARCHAR(200), fresponse CLOB);
COMMENT ON TABLE t_er_invoiceasynclog IS 'er_invoiceasynclog';

-- Alipay enterprise-code messages
CREATE TABLE t_er_alipay_bizcontent (fid BIGINT PRIMARY KEY, fmsgid VARCHAR(200), fmsgapi VARCHAR(200), fbizcontent CLOB,
    fstatus VARCHAR(10), fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, ffailcount INT DEFAULT 0, fremark VARCHAR(2000));

-- schedules
CREATE TABLE t_sch_schedule (fid VARCHAR(100) PRIMARY KEY, fnumber VARCHAR(200), fstatus VARCHAR(10));

-- trip cities
CREATE TABLE t_er_tripcity (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fenable VARCHAR(10), fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP, fadmindivisionid BIGINT);
COMMENT ON TABLE t_er_tripcity IS 'er_city';

-- users and their expense extension
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fmodifytime TIMESTAMP);
CREATE TABLE t_sec_user_e (fid BIGINT PRIMARY KEY, fauditstatus VARCHAR(10), fsubaccountname VARCHAR(200),
    ftripbizsubaccountname VARCHAR(200));
COMMENT ON TABLE t_sec_user IS 'bos_user';
COMMENT ON TABLE t_sec_user_e IS 'bos_user';

-- bill headers read by the product-value indicators and the overtime check
CREATE TABLE t_er_dailyreimbursebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fcostcompanyid BIGINT,
    fbillstatus VARCHAR(10), fcreatetime TIMESTAMP, fauditdate TIMESTAMP, fhead_paydate TIMESTAMP, fbookeddate TIMESTAMP);
CREATE TABLE t_er_reimbursebill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fsourcebillid BIGINT, fcostcompanyid BIGINT,
    fbillstatus VARCHAR(10), fcreatetime TIMESTAMP, fauditdate TIMESTAMP, fhead_paydate TIMESTAMP, frenddate TIMESTAMP);
CREATE TABLE t_er_cgrid_tripreimburse (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fcostcompanyid BIGINT,
    fbillstatus VARCHAR(10), fcreatetime TIMESTAMP, fauditdate TIMESTAMP, fhead_paydate TIMESTAMP, frenddate TIMESTAMP);
CREATE TABLE t_er_reqbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fcostcompanyid BIGINT, fbillstatus VARCHAR(10),
    fcreatetime TIMESTAMP, fauditdate TIMESTAMP, frstartdate TIMESTAMP);
CREATE TABLE t_er_nreqbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(100), fcostcompanyid BIGINT, fbillstatus VARCHAR(10),
    fcreatetime TIMESTAMP, fauditdate TIMESTAMP, frstartdate TIMESTAMP);
COMMENT ON TABLE t_er_dailyreimbursebill IS 'er_dailyreimbursebill';
COMMENT ON TABLE t_er_reimbursebill IS 'er_tripreimbursebill';
COMMENT ON TABLE t_er_cgrid_tripreimburse IS 'er_tripreimburse_cardgrid';
COMMENT ON TABLE t_er_reqbill IS 'er_tripreqbill';
COMMENT ON TABLE t_er_nreqbill IS 'er_tripreqbill_inter';

-- links of reimbursements to their source bills
CREATE TABLE t_er_writeoffapply (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsourceapplybillid BIGINT);
CREATE TABLE t_er_writeoffdetail (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsourcebillid BIGINT);
CREATE TABLE t_er_dailyreimwithholding (fid BIGINT, fentryid BIGINT PRIMARY KEY, fwhsourcebillid BIGINT);
CREATE TABLE t_er_reimbclearapplyentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsourceapplybillid BIGINT);
CREATE TABLE t_er_reimbclearloanentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, floanbillid BIGINT);
CREATE TABLE t_er_tripwithholding (fid BIGINT, fentryid BIGINT PRIMARY KEY, fwhsourcebillid BIGINT);
CREATE TABLE t_er_nreimapplyentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, fsourceapplybillid BIGINT);
CREATE TABLE t_er_tripclearloanentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, floanbillid BIGINT);
COMMENT ON TABLE t_er_writeoffapply IS 'er_dailyreimbursebill.writeoffapply';
COMMENT ON TABLE t_er_writeoffdetail IS 'er_dailyreimbursebill.writeoffmoney';
COMMENT ON TABLE t_er_reimbclearapplyentry IS 'er_tripreimbursebill.writeoffapply';
COMMENT ON TABLE t_er_nreimapplyentry IS 'er_tripreimburse_cardgrid.writeoffapply';
COMMENT ON TABLE t_er_tripclearloanentry IS 'er_tripreimburse_cardgrid.clearloanentry';

-- voucher booking dates written back by table alias (t_ and the entity name) of bills and trip orders
CREATE TABLE t_er_tripreqbill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_repaymentbill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_dailyloanbill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_tripreimbursebill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_publicreimbursebill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_expensesharebill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_prepaybill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_withholdingbill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_applypaybill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_costestimatebill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_tripreimbill_grid (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_tripreimburse_cardgrid (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_checkingpaybill (fid BIGINT PRIMARY KEY, fbookeddate TIMESTAMP);
CREATE TABLE t_er_planebill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
CREATE TABLE t_er_trainbill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
CREATE TABLE t_er_hotelbill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
CREATE TABLE t_er_vehiclebill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
CREATE TABLE t_er_mealbill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
CREATE TABLE t_er_dailyvehiclebill (fid BIGINT PRIMARY KEY, fordernum VARCHAR(100), fbookeddate TIMESTAMP);
COMMENT ON TABLE t_er_tripreqbill IS 'er_tripreqbill';
COMMENT ON TABLE t_er_repaymentbill IS 'er_repaymentbill';
COMMENT ON TABLE t_er_dailyloanbill IS 'er_dailyloanbill';
COMMENT ON TABLE t_er_tripreimbursebill IS 'er_tripreimbursebill';
COMMENT ON TABLE t_er_publicreimbursebill IS 'er_publicreimbursebill';
COMMENT ON TABLE t_er_expensesharebill IS 'er_expensesharebill';
COMMENT ON TABLE t_er_prepaybill IS 'er_prepaybill';
COMMENT ON TABLE t_er_withholdingbill IS 'er_withholdingbill';
COMMENT ON TABLE t_er_applypaybill IS 'er_applypaybill';
COMMENT ON TABLE t_er_costestimatebill IS 'er_costestimatebill';
COMMENT ON TABLE t_er_tripreimbill_grid IS 'er_tripreimbill_grid';
COMMENT ON TABLE t_er_tripreimburse_cardgrid IS 'er_tripreimburse_cardgrid';
COMMENT ON TABLE t_er_checkingpaybill IS 'er_checkingpaybill';
COMMENT ON TABLE t_er_planebill IS 'er_planebill';
COMMENT ON TABLE t_er_trainbill IS 'er_trainbill';
COMMENT ON TABLE t_er_hotelbill IS 'er_hotelbill';
COMMENT ON TABLE t_er_vehiclebill IS 'er_vehiclebill';
COMMENT ON TABLE t_er_mealbill IS 'er_mealbill';
COMMENT ON TABLE t_er_dailyvehiclebill IS 'er_dailyvehiclebill';

-- links of inner records to the supplier's records, with the ids as whole numbers
CREATE TABLE t_er_tripsync_datamapping (fid BIGINT PRIMARY KEY, finnerdataid BIGINT, foutdataid BIGINT);
COMMENT ON TABLE t_er_tripsync_datamapping IS 'er_tripsync_datamapping';
COMMENT ON COLUMN t_er_tripsync_datamapping.finnerdataid IS 'number';
COMMENT ON COLUMN t_er_tripsync_datamapping.foutdataid IS 'number';
