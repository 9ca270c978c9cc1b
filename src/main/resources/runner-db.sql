-- Tables of the embedded database (H2) behind the stand-in's kd.bos.db.DB: only those that the SQL of a
-- job run here uses. Add a table (with the columns the job's SQL names) when a job needs it.

-- Job 30 (report export/import): the export and import log.
CREATE TABLE IF NOT EXISTS t_eb_exportfilelist (fid BIGINT PRIMARY KEY, fstatus VARCHAR(10), fprogress VARCHAR(10),
    ferrormsg VARCHAR(2000), furl VARCHAR(500), ffilename VARCHAR(200), forder INT, fmodifier BIGINT, fmodifydate TIMESTAMP);

-- Job 31 (mobile reports): the reports of an approval bill.
CREATE TABLE IF NOT EXISTS t_eb_approvebillentry (fid BIGINT, fentryid BIGINT PRIMARY KEY, ftempid BIGINT);

-- Job 63 (model transport): the model and dimension tables that a model is exported from and imported into.
-- table of epm_model: t_eb_model
-- table of epm_dimension: t_eb_dimension
CREATE TABLE IF NOT EXISTS t_eb_model (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fshownumber VARCHAR(100), fname VARCHAR(200),
    freporttype VARCHAR(10), fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_eb_dimension (fid BIGINT PRIMARY KEY, fmodelid BIGINT, fnumber VARCHAR(100), fname VARCHAR(200),
    fshortnumber VARCHAR(50), fmembertable VARCHAR(100), fdseq INT);
