-- The 11g SOA infrastructure target schema that DataUpgrader and HWSDataUpgrader write, with its
-- upgrade_info row. Run it as the SOAINFRA user.
CREATE TABLE version (dbversion VARCHAR2(20) NOT NULL);
INSERT INTO version (dbversion) VALUES ('11.1.3');

CREATE TABLE upgrade_info (last_completed_date TIMESTAMP);
INSERT INTO upgrade_info (last_completed_date) VALUES (NULL);

CREATE TABLE component (component_ref NUMBER(38) PRIMARY KEY, application_name VARCHAR2(500),
  composite_name VARCHAR2(500), component_name VARCHAR2(500), revision VARCHAR2(50));

CREATE TABLE cube_instance (cikey NUMBER(38) PRIMARY KEY, component_ref NUMBER(38), creation_date TIMESTAMP,
  creator VARCHAR2(100), modify_date TIMESTAMP, modifier VARCHAR2(100), state NUMBER(5), priority NUMBER(5),
  title VARCHAR2(50), status VARCHAR2(100), stage VARCHAR2(100), conversation_id VARCHAR2(256),
  root_id VARCHAR2(100), parent_id VARCHAR2(100), scope_revision NUMBER(38), scope_csize NUMBER(38),
  scope_usize NUMBER(38), process_type NUMBER(5), metadata VARCHAR2(1000), ext_string1 VARCHAR2(100),
  ext_string2 VARCHAR2(100), ext_int1 NUMBER(38), test_run_id VARCHAR2(100));

CREATE TABLE cube_scope (cikey NUMBER(38) PRIMARY KEY, component_ref NUMBER(38), modify_date TIMESTAMP, scope_bin BLOB);

CREATE TABLE ci_indexes (cikey NUMBER(38) PRIMARY KEY, index1 VARCHAR2(100), index2 VARCHAR2(100),
  index3 VARCHAR2(100), index4 VARCHAR2(100), index5 VARCHAR2(100), index6 VARCHAR2(100));

CREATE TABLE work_item (cikey NUMBER(38) NOT NULL, node_id VARCHAR2(100), scope_id VARCHAR2(100),
  count_id NUMBER(38), component_ref NUMBER(38), creation_date TIMESTAMP, creator VARCHAR2(100),
  modify_date TIMESTAMP, modifier VARCHAR2(100), state NUMBER(5), transition NUMBER(5), exception NUMBER(5),
  exp_date TIMESTAMP, exp_flag NUMBER(5), priority NUMBER(5), label VARCHAR2(50), custom_id VARCHAR2(100),
  comments VARCHAR2(256), reference_id VARCHAR2(128), idempotent_flag NUMBER(5), execution_type NUMBER(5),
  first_delay NUMBER(38), delay NUMBER(38), ext_string1 VARCHAR2(100), ext_string2 VARCHAR2(100),
  ext_int1 NUMBER(38), cluster_node_id VARCHAR2(100));

CREATE TABLE wi_exception (cikey NUMBER(38) NOT NULL, node_id VARCHAR2(100), scope_id VARCHAR2(100),
  count_id NUMBER(38), component_ref NUMBER(38), retry_count NUMBER(5), retry_date TIMESTAMP, message VARCHAR2(2000));

CREATE TABLE audit_trail (cikey NUMBER(38) NOT NULL, component_ref NUMBER(38), count_id NUMBER(38), block NUMBER(38),
  block_csize NUMBER(38), block_usize NUMBER(38), log RAW(2000));

CREATE TABLE audit_details (cikey NUMBER(38) NOT NULL, component_ref NUMBER(38), detail_id NUMBER(38),
  bin_csize NUMBER(38), bin_usize NUMBER(38), doc_ref VARCHAR2(300), bin BLOB);

CREATE TABLE sync_trail (cikey NUMBER(38) NOT NULL, component_ref NUMBER(38), bin_csize NUMBER(38), bin_usize NUMBER(38), bin BLOB);

CREATE TABLE sync_store (cikey NUMBER(38) NOT NULL, component_ref NUMBER(38), bin_csize NUMBER(38), bin_usize NUMBER(38), bin BLOB);

CREATE TABLE attachment_ref (cikey NUMBER(38) NOT NULL, component_ref NUMBER(38), key VARCHAR2(50) NOT NULL);

CREATE TABLE attachment (key VARCHAR2(50) PRIMARY KEY, bin BLOB);

CREATE TABLE document_ci_ref (document_id VARCHAR2(200) NOT NULL, cikey NUMBER(38) NOT NULL, component_ref NUMBER(38));

CREATE TABLE xml_document (document_id VARCHAR2(200) PRIMARY KEY, document_binary_format NUMBER(5), document BLOB);

CREATE TABLE wftask (taskid VARCHAR2(64) PRIMARY KEY, version NUMBER(38), title VARCHAR2(500), state VARCHAR2(100),
  creator VARCHAR2(64), createddate TIMESTAMP, updateddate TIMESTAMP);
