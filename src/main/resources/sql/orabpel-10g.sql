-- The 10g ORABPEL source schema that DataUpgrader and HWSDataUpgrader read; each table's columns
-- stand in the order in which DataUpgrader reads them by index. Run it as the ORABPEL user.
CREATE TABLE version (dbversion VARCHAR2(20) NOT NULL);
INSERT INTO version (dbversion) VALUES ('2.0.51');

CREATE TABLE domain (domain_id VARCHAR2(50) NOT NULL, domain_ref NUMBER(5) PRIMARY KEY);

CREATE TABLE cube_instance (cikey NUMBER(38) PRIMARY KEY, domain_ref NUMBER(5), process_id VARCHAR2(100),
  revision_tag VARCHAR2(50), creation_date TIMESTAMP, creator VARCHAR2(100), modify_date TIMESTAMP,
  modifier VARCHAR2(100), state NUMBER(5), priority NUMBER(5), title VARCHAR2(50), status VARCHAR2(100),
  stage VARCHAR2(100), conversation_id VARCHAR2(256), root_id VARCHAR2(100), parent_id VARCHAR2(100),
  scope_revision NUMBER(38), scope_csize NUMBER(38), scope_usize NUMBER(38), process_guid VARCHAR2(50),
  process_type NUMBER(5), metadata VARCHAR2(1000), ext_string1 VARCHAR2(100), ext_string2 VARCHAR2(100),
  ext_int1 NUMBER(38), test_run_id VARCHAR2(100));

CREATE TABLE cube_scope (cikey NUMBER(38) PRIMARY KEY, domain_ref NUMBER(5), modify_date TIMESTAMP, scope_bin BLOB);

CREATE TABLE ci_indexes (cikey NUMBER(38) PRIMARY KEY, index_1 VARCHAR2(100), index_2 VARCHAR2(100),
  index_3 VARCHAR2(100), index_4 VARCHAR2(100), index_5 VARCHAR2(100), index_6 VARCHAR2(100));

CREATE TABLE work_item (cikey NUMBER(38) NOT NULL, node_id VARCHAR2(100), scope_id VARCHAR2(100),
  count_id NUMBER(38), domain_ref NUMBER(5), creation_date TIMESTAMP, creator VARCHAR2(100),
  modify_date TIMESTAMP, modifier VARCHAR2(100), state NUMBER(5), transition NUMBER(5), exception NUMBER(5),
  exp_date TIMESTAMP, exp_flag NUMBER(5), priority NUMBER(5), label VARCHAR2(50), custom_id VARCHAR2(100),
  comments VARCHAR2(256), reference_id VARCHAR2(128), idempotent_flag NUMBER(5), process_guid VARCHAR2(50),
  execution_type NUMBER(5), first_delay NUMBER(38), delay NUMBER(38), ext_string1 VARCHAR2(100),
  ext_string2 VARCHAR2(100), ext_int1 NUMBER(38), cluster_node_id VARCHAR2(100));

CREATE TABLE wi_exception (cikey NUMBER(38) NOT NULL, node_id VARCHAR2(100), scope_id VARCHAR2(100),
  count_id NUMBER(38), domain_ref NUMBER(5), retry_count NUMBER(5), retry_date TIMESTAMP, message VARCHAR2(2000));

CREATE TABLE audit_trail (cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5), count_id NUMBER(38), block NUMBER(38),
  block_csize NUMBER(38), block_usize NUMBER(38), log RAW(2000));

CREATE TABLE audit_details (cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5), detail_id NUMBER(38),
  bin_csize NUMBER(38), bin_usize NUMBER(38), doc_ref VARCHAR2(300), bin BLOB);

CREATE TABLE sync_trail (cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5), bin_csize NUMBER(38), bin_usize NUMBER(38), bin BLOB);

CREATE TABLE sync_store (cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5), bin_csize NUMBER(38), bin_usize NUMBER(38), bin BLOB);

CREATE TABLE attachment_ref (cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5), key VARCHAR2(50) NOT NULL);

CREATE TABLE attachment (key VARCHAR2(50) PRIMARY KEY, bin BLOB);

CREATE TABLE document_ci_ref (dockey VARCHAR2(200) NOT NULL, cikey NUMBER(38) NOT NULL, domain_ref NUMBER(5));

CREATE TABLE xml_document (dockey VARCHAR2(200) PRIMARY KEY, domain_ref NUMBER(5), bin_csize NUMBER(38),
  bin_usize NUMBER(38), bin BLOB, modify_date TIMESTAMP, bin_format NUMBER(5));

CREATE TABLE wftask (taskid VARCHAR2(64) PRIMARY KEY, version NUMBER(38), title VARCHAR2(500), state VARCHAR2(100),
  creator VARCHAR2(64), createddate TIMESTAMP, updateddate TIMESTAMP);
