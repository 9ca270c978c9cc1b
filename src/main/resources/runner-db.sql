-- Tables of the embedded database (H2) behind the stand-in's kd.bos.db.DB: only those that the SQL of a
-- job run here uses. Add a table (with the columns the job's SQL names) when a job needs it.

-- Report export/import: the export and import log.
-- table of eb_exportfilelist: t_eb_exportfilelist
CREATE TABLE IF NOT EXISTS t_eb_exportfilelist (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fprogress VARCHAR(10),
    ferrormsg VARCHAR(2000), furl VARCHAR(500), ffilename VARCHAR(200), forder INT, fmodifier BIGINT, fmodifydate TIMESTAMP);

-- Mobile reports: the reports of an approval bill.
CREATE TABLE IF NOT EXISTS t_eb_approvebillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, ftempid BIGINT);

-- Model transport: the model and dimension tables that a model is exported from and imported into.
-- table of epm_model: t_eb_model
-- table of epm_dimension: t_eb_dimension
CREATE TABLE IF NOT EXISTS t_eb_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fshownumber VARCHAR(100), fname VARCHAR(200),
    freporttype VARCHAR(10), fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_dimension (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200),
    fshortnumber VARCHAR(50), fmembermodel VARCHAR(100), fmembertable VARCHAR(100), fdseq INT);
-- table of epm_accountmembertree: t_eb_structofaccount
CREATE TABLE IF NOT EXISTS t_eb_structofaccount (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fnumber VARCHAR(100), fparentid BIGINT,
    fisleaf VARCHAR(1), fmembersource VARCHAR(10), fcreatedate TIMESTAMP, flongnumber VARCHAR(500), flevel INT);

-- Model transport: a model's period variables (a parent variable with the variables under it) and
-- execution analysis schemes (fmemberjson: the scheme's dimensions and members, serialized).
-- table of eb_periodvariable: t_eb_periodvariable
-- table of eb_execschemeentity: t_eb_execschemeentity
CREATE TABLE IF NOT EXISTS t_eb_periodvariable (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200), fparentid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_execschemeentity (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200), fmemberjson VARCHAR(100000));

-- Main/sub models, model transport: the platform's super users.
CREATE TABLE IF NOT EXISTS t_perm_superuser (fid BIGINT PRIMARY KEY, fuserid BIGINT);
-- Main/sub models: the users' permissions on a model, which a sub-model created for another administrator takes from its creator.
CREATE TABLE IF NOT EXISTS t_perm_userperm (fid BIGINT PRIMARY KEY, fuserid BIGINT, forgid BIGINT, fdimtype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (fid BIGINT PRIMARY KEY, fuserid BIGINT, fdimid BIGINT);

-- Home pages: the report and task processes that the home pages count.
CREATE TABLE IF NOT EXISTS t_eb_reportprocess (fid BIGINT PRIMARY KEY, fmodel BIGINT, fentity BIGINT, ftemplate BIGINT, fperiod BIGINT,
    fversion BIGINT, fdatatype BIGINT, fstatus VARCHAR(10), fsubmitdate TIMESTAMP, fsubmituser BIGINT, fsubmitentity BIGINT, fapprovebill BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskprocess (fid BIGINT PRIMARY KEY, ftaskid BIGINT, forgid BIGINT, forgviewid BIGINT, ftemplateid BIGINT,
    fstate VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_taskproces_executors (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskprosupervisor (fpkid BIGINT PRIMARY KEY, fid BIGINT, fsupervisorid BIGINT);

-- Apply bills: the templates a scheme assigns to orgs, in the order they were allocated.
CREATE TABLE IF NOT EXISTS t_eb_templateorg (fid BIGINT PRIMARY KEY, fschemeid BIGINT, ftemplateid BIGINT, fapplytemplateid BIGINT,
    ftemplatetype VARCHAR(10), forgid BIGINT, forgrange VARCHAR(10), fseq INT, fallocatetime TIMESTAMP);

-- Rolling budget: the data sets of a model whose business model serves the rolling scenario (002); model
-- transport: a model's data sets, their catalogs and its template catalogs (a "base data of <entity>.<field>: <entity>" line:
-- that field of the entity's records, in its column f<field>id, holds the id of a record of the other entity).
-- table of eb_dataset: t_eb_dataset
-- table of eb_datasetcatalog: t_eb_datasetcatalog
-- table of eb_templatecatalog: t_eb_templatecatalog
-- base data of eb_dataset.catalog: eb_datasetcatalog
-- base data of eb_dataset.bizmodel: eb_businessmodel
-- base data of eb_datasetcatalog.parent: eb_datasetcatalog
-- base data of eb_templatecatalog.parent: eb_templatecatalog
CREATE TABLE IF NOT EXISTS t_eb_dataset (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200),
    fcatalogid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_datasetcatalog (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200), fparentid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_templatecatalog (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200), fparentid BIGINT);
-- Main/sub models: a sub-model made from chosen business models copies them.
-- table of eb_businessmodel: t_eb_businessmodel
CREATE TABLE IF NOT EXISTS t_eb_businessmodel (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_eb_scenarioentry (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fappscenarioid BIGINT, fsyncstatus VARCHAR(10));
-- Business model edit: the sync status of a business model's dimension rows.
CREATE TABLE IF NOT EXISTS t_eb_viewentry (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fdimensionid BIGINT, fviewgroupid BIGINT, fsyncstatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_eb_applicationscenario (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_eb_rollconfig (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), finitstatus VARCHAR(10), frollversion BIGINT);
-- Rolling budget: the roll runs of the schemes, the latest of each scheme and roll version offered as reference.
-- table of eb_rollinitrecord: t_eb_rollinit
CREATE TABLE IF NOT EXISTS t_eb_rollinit (fid BIGINT PRIMARY KEY, fmodelid BIGINT, frollconfig BIGINT, fexecutedate TIMESTAMP);

-- Model transport: the model's multi-language names.
CREATE TABLE IF NOT EXISTS t_eb_model_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200));
-- Model transport: the members' multi-language names (entity, account and user-defined structures).
CREATE TABLE IF NOT EXISTS t_eb_structofent_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_eb_structofaccount_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200));
CREATE TABLE IF NOT EXISTS t_eb_structofdefined_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(200));

-- Business rules and rule execution: the rule execution cases whose update status a release resets.
-- table of eb_ruleexeccase: t_eb_ruleexeccase
CREATE TABLE IF NOT EXISTS t_eb_ruleexeccase (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbizmodelid BIGINT, fupdatestatus VARCHAR(10),
    fallowdisable VARCHAR(10));

-- Entity adjust: the members of a view, the views and the entities that the move checks read.
-- table of eb_viewmember: t_eb_viewmember
-- table of eb_dimensionview: t_eb_dimensionview
-- table of epm_entitymembertree: t_eb_structofent
CREATE TABLE IF NOT EXISTS t_eb_viewmember (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fviewid BIGINT, fmemberid BIGINT,
    fnumber VARCHAR(100), fparentid BIGINT, fisleaf VARCHAR(1), fmembersource VARCHAR(10), fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_dimensionview (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fnumber VARCHAR(100), fparentid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_structofent (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fnumber VARCHAR(100), fparentid BIGINT,
    fisleaf VARCHAR(1), fdisable VARCHAR(1), fmembersource VARCHAR(10), fcurrencyid BIGINT, fcreatedate TIMESTAMP, flongnumber VARCHAR(500), flevel INT);
CREATE TABLE IF NOT EXISTS t_eb_membersaveselect (fid BIGINT PRIMARY KEY, fviewid BIGINT, fentityid BIGINT);
-- Main/sub models: the members of a user-defined dimension, which the views' members point at (a member's fcreatedate:
-- the sync of a sub-model adds what its main model created since the last sync).
-- table of epm_userdefinedmembertree: t_eb_structofdefined
CREATE TABLE IF NOT EXISTS t_eb_structofdefined (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdimensionid BIGINT, fnumber VARCHAR(100),
    fparentid BIGINT, fisleaf VARCHAR(1), fmembersource VARCHAR(10), fcreatedate TIMESTAMP, flongnumber VARCHAR(500), flevel INT);
CREATE TABLE IF NOT EXISTS t_eb_adjustbill (fid BIGINT PRIMARY KEY, fmodel BIGINT, fbizmodelid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_adjdetail (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT, fentity BIGINT);

-- Decomposition: the adjust records' sub rows whose status a submitted decomposition task sets.
CREATE TABLE IF NOT EXISTS t_eb_decomposeadjustsub (fid BIGINT PRIMARY KEY, fdecomposetask BIGINT, fstatus VARCHAR(10));

-- Apply bills: the entry tables of the test apply template AT01 (applybills/applyentry.txt: its entity map names
-- them), with a column f<key> per column of the template.
CREATE TABLE IF NOT EXISTS tk_eb_at01_main (fentryid BIGINT PRIMARY KEY, fid BIGINT, fbillnumber VARCHAR(100), fbilltype VARCHAR(20),
    fh_acc BIGINT, fh_amt DECIMAL(23, 10), fbusplandetail VARCHAR(1), fdatatype VARCHAR(10), fmodifier BIGINT, fmodifydate TIMESTAMP,
    fcreator BIGINT, fcreatedate TIMESTAMP);
CREATE TABLE IF NOT EXISTS tk_eb_at01_biz (fentryid BIGINT PRIMARY KEY, fid BIGINT, fbillnumber VARCHAR(100), fbilltype VARCHAR(20),
    fcombinedimension VARCHAR(300), fdetailid VARCHAR(100), fbizplantabkey VARCHAR(100), fdatatype VARCHAR(10), fmodifier BIGINT,
    fmodifydate TIMESTAMP, fcreator BIGINT, fcreatedate TIMESTAMP);

-- Batch modify: the templates whose run-rule-when-open flag a batch edit sets; model transport: a model's
-- templates (the template form eb_templateentity) with their data, type, status, data set and catalog.
-- table of eb_template: t_eb_template
-- table of eb_templateentity: t_eb_template
-- base data of eb_templateentity.dataset: eb_dataset
-- base data of eb_templateentity.templatecatalog: eb_templatecatalog
CREATE TABLE IF NOT EXISTS t_eb_template (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200),
    fdata VARCHAR(100000), ftemplatetype VARCHAR(10), ftemplatestatus VARCHAR(10), fmodifytime TIMESTAMP, fdatasetid BIGINT,
    ftemplatecatalogid BIGINT, frunrulewhenopen VARCHAR(1));
-- Model transport: the tables the transport reads with a model's templates (their descriptions, custom property settings and export infos).
CREATE TABLE IF NOT EXISTS t_eb_weavedescentity (fid BIGINT PRIMARY KEY, ftemplateid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_dimpropertysetting (fid BIGINT PRIMARY KEY, fmodelid BIGINT, ftemplateid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_exportinfo (fid BIGINT PRIMARY KEY, ftemplate BIGINT, fcreatetime TIMESTAMP);

-- Analysis report generation: the users a report template is shared with (AnalyseRptTemplateService.queryShareUserIdsFromTemp).
CREATE TABLE IF NOT EXISTS t_eb_rpttemplate_user (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);

-- Control parameters: the parameters a bill's organisations use (ParamterControlPlugin.setChildValue updates them).
CREATE TABLE IF NOT EXISTS t_eb_startparamter (fid BIGINT PRIMARY KEY, fbillid BIGINT, forgid BIGINT, forgnumber VARCHAR(100),
    flongnumber VARCHAR(500), fshowebbalance BOOLEAN, fshowcheckmempermission BOOLEAN, fshowbeyondmessage BOOLEAN);

-- Copying a template: the member quotes of the copied templates (TemplateHelper.copyMemberQuote reads them).
CREATE TABLE IF NOT EXISTS t_eb_memberquote (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fdatasetid BIGINT, fdimensionid BIGINT, fmemberid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_memberquoteentry (fentryid BIGINT PRIMARY KEY, fquoteid BIGINT, fsourcetype VARCHAR(10), fsourceid BIGINT);

-- Paste check: the property values of members (PasteCheckUtils.insertAttribute gives a new member its values).
CREATE TABLE IF NOT EXISTS t_eb_memberpropertyvalue (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpropertyvalueid BIGINT, fseq INT, fsyncstatus VARCHAR(10));
-- A cell's note: the notes, whose attachment count the note's page writes as it closes (ReportAttachmentPlugin.beforeClosed).
-- table of eb_reportattachment: t_eb_reportattachment
CREATE TABLE IF NOT EXISTS t_eb_reportattachment (fid BIGINT PRIMARY KEY, fattachmentcount INT);

-- Assigning a scheme (下达): the variable values kept per scheme assignment (ReportSchemeAssignPlugin.saveSchemeVarInfo).
CREATE TABLE IF NOT EXISTS t_eb_schemevariable (fid BIGINT, fentryid BIGINT PRIMARY KEY, fseq INT, fdimension BIGINT, fvariablenumber BIGINT,
    fvariable VARCHAR(500), fvariablejsontext CLOB);

-- Version comparison: the difference rows of a comparison, which its page counts.
-- table of bgm_versioncontrastreport: t_eb_versioncontrastrpt
CREATE TABLE IF NOT EXISTS t_eb_versioncontrastrpt (fid BIGINT PRIMARY KEY, fverconstrast BIGINT);

-- BGMD lock case: the locked entity-period pairs of a case, which the case page writes by SQL.
-- table of bgmd_datalockcasedetail: t_bgmd_datalockcasedetail
CREATE TABLE IF NOT EXISTS t_bgmd_datalockcasedetail (fid BIGINT PRIMARY KEY, fentity VARCHAR(100), fperiod VARCHAR(100), fcaseid BIGINT);

-- Role and direct-permission pages: the platform's clouds, apps and entity designs, whose forms carry the function
-- permissions that the function tree lists under an app.
-- table of bos_devportal_bizcloud: t_meta_bizcloud
-- table of bos_devportal_bizapp: t_meta_bizapp
-- table of bos_entityobject: t_meta_entitydesign
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), findustry VARCHAR(50), fmasterid VARCHAR(50),
    fbizcloudid VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50), fistemplate VARCHAR(1),
    ftype VARCHAR(10));

-- Report import: the closed tasks of an organisation's template, which a sheet's import checks.
CREATE TABLE IF NOT EXISTS t_eb_task (fid BIGINT PRIMARY KEY, fisclosed VARCHAR(1), ftasklistid BIGINT);
-- Report query list: a task's task list, whose model, business model, year, version and data type the list's filter matches.
CREATE TABLE IF NOT EXISTS t_eb_tasklist (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fbizmodelid BIGINT, fyearid BIGINT, fversionid BIGINT, fdatetypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskdistorg (fid BIGINT, ftask BIGINT, forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_taskreftemplate (fid BIGINT, ftemplateid BIGINT, fentryid BIGINT, ftemplatetype VARCHAR(10), fseq INT);
-- Sub-tasks: the variables of a task package, which its sub-task page saves.
CREATE TABLE IF NOT EXISTS t_eb_taskvariableset (fid BIGINT, fentryid BIGINT, fseq INT, fdimension BIGINT, fvariablenumber BIGINT, fvariable VARCHAR(200), fvariablejsontext VARCHAR(2000));

-- Control operation log: the log rows the page writes and lists (shown: fisshow '1'), a row's detail logs (its id), the
-- bills' control records and the index of the tables holding a bill's records.
-- table of eb_bgcontroloperlog: t_eb_bgcontroloperlog
-- table of eb_bgcontrollogdetail: t_eb_bgcontrollogdetail
-- table of eb_bgcontrolrecord: t_eb_bgcontrolrecord
-- table of eb_bgcontrolindex: t_eb_bgcontrolindex
CREATE TABLE IF NOT EXISTS t_eb_bgcontroloperlog (fid BIGINT PRIMARY KEY, fentitynumber VARCHAR(100), fbillid VARCHAR(100), fbillnumber VARCHAR(100),
    fcreatedate TIMESTAMP, foperation VARCHAR(50), fisshow VARCHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_eb_bgcontrollogdetail (fid BIGINT PRIMARY KEY, flogs VARBINARY);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolrecord (fid BIGINT PRIMARY KEY, fbizid VARCHAR(100), fbiznumber VARCHAR(100), fentitynumber VARCHAR(100),
    fmodelid BIGINT, foperation VARCHAR(50), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_bgcontrolindex (fid BIGINT PRIMARY KEY, fbizid VARCHAR(100), fentitynumber VARCHAR(100), ftable VARCHAR(100));

-- The fields that the host fills in a new record (its creator, create time, modifier, modify time) of an entity whose records no table
-- here holds, as the entity's metadata names them: "-- fields of <entity>: <field>, ..." (RunnerModel.createNewData).
-- Analysis canvas: a user's own canvases are those they created; each card shows the modifier and the modify date.
-- fields of eb_analysiscanvas: creater, modifier, modifydate

-- Control message settings: the language rows of a control message (none: its texts are shown as stored).
CREATE TABLE IF NOT EXISTS t_eb_controlmessage_l (fpkid VARCHAR(50) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fmessagetitle VARCHAR(200));

-- Cross-checks: the checks, whose group a move sets, the groups of a check (its multi-group field, by group id) and
-- the dimension groups a check's edit page lists.
-- table of eb_examine: t_eb_examine
CREATE TABLE IF NOT EXISTS t_eb_examine (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fgroup BIGINT);
-- table of eb_examine.mutigroup: t_eb_examine_relation
CREATE TABLE IF NOT EXISTS t_eb_examine_relation (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_eb_examine_dimgrop (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);

-- Central scheme import: the imported schemes' organisation, account and approver rows.
CREATE TABLE IF NOT EXISTS t_eb_centralschemeorg (fentryid BIGINT PRIMARY KEY, fid BIGINT, forgid BIGINT, fcollectorgid BIGINT, forgscope INT, fseq INT);
CREATE TABLE IF NOT EXISTS t_eb_centralschemeaccount (fentryid BIGINT PRIMARY KEY, fid BIGINT, faccountid BIGINT, faccountscope INT, fseq INT);
CREATE TABLE IF NOT EXISTS t_eb_centralschemechecker (fpkid BIGINT PRIMARY KEY, fentryid BIGINT, fbasedataid BIGINT);

-- Apply-template catalogs: a deleted catalog's templates go to its parent catalog (ApplyTemplateListPlugin.confirmCallBack).
-- table of eb_applytemplate: t_eb_applytemplate
CREATE TABLE IF NOT EXISTS t_eb_applytemplate (fid BIGINT PRIMARY KEY, ftemplatetypeid BIGINT);

-- Model edit: an earlier start year moves the effective dates of the organisations' name changes (BgmdModelEdit.updateBeginDateReference).
CREATE TABLE IF NOT EXISTS t_eb_entitynamerecord (fid BIGINT, feffdate TIMESTAMP);

-- Model managers: the creator transfer hands the creator's manage type to the picked user in the rows of the model's record.
-- table of epm_modelperm.modelpermentry: t_eb_modelpermentry
-- field of epm_modelperm.modelpermentry.fusers: eusers
CREATE TABLE IF NOT EXISTS t_eb_modelpermentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fusers BIGINT, fmanagetype VARCHAR(10));
