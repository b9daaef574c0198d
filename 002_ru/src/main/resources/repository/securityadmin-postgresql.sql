-- Schema of the security administration on PostgreSQL: the tables, sequences and functions that
-- securityadmin's UadmDao (IDao.createUadmDao on a PostgreSQL connection) and MetadataDao read and
-- write, with the columns their SQL names. Plainest form, as repository-schema.sql: no keys or
-- constraints. The DAOs name the tables of schema app without a schema, so connect with app first
-- on the search path (JDBC URL parameter currentSchema=app); aud, sys and app.seq_id are named in
-- full. nvl, the two-argument instr and the one-argument to_char and to_date, which a real
-- installation has from an Oracle compatibility extension, are plain SQL functions here, in schema
-- app.

CREATE SCHEMA app;
CREATE SCHEMA aud;
CREATE SCHEMA sys;

CREATE SEQUENCE app.seq_id START WITH 1000;
CREATE SEQUENCE aud.diary_id;

CREATE FUNCTION app.nvl(anycompatible, anycompatible) RETURNS anycompatible
  LANGUAGE sql IMMUTABLE AS 'SELECT coalesce($1, $2)';
-- position of the first occurrence, 0 when absent, null for null arguments (as Oracle's instr)
CREATE FUNCTION app.instr(text, text) RETURNS integer
  LANGUAGE sql IMMUTABLE AS 'SELECT strpos($1, $2)';
-- a number as text (object rights compare ids with obj_id through it)
CREATE FUNCTION app.to_char(numeric) RETURNS text
  LANGUAGE sql IMMUTABLE AS 'SELECT $1::text';
-- a text as a date (object rules on a date column compare with to_date('2024-01-15'))
CREATE FUNCTION app.to_date(text) RETURNS date
  LANGUAGE sql STABLE AS 'SELECT $1::date';

-- users and groups (type U or G)
CREATE TABLE app.users (
  username varchar,
  name varchar,
  type varchar,
  properties varchar,
  userid numeric,
  created timestamp,
  user_created varchar,
  os_user varchar,
  os_domain varchar,
  description varchar,
  date_lock timestamp,
  date_unlock timestamp,
  user_locked varchar,
  lock_status varchar
);

-- subject subj_id has the rights of equal_id (group membership, trust); owner_id made the link
CREATE TABLE app.subj_equal (
  subj_id varchar,
  equal_id varchar,
  owner_id varchar
);

CREATE TABLE app.security_domains (
  id varchar
);

CREATE TABLE app.sec_domain_entries (
  user_id varchar,
  domain_id varchar,
  uadmin_properties varchar
);

CREATE TABLE app.sec_domain_equals (
  parent_id varchar,
  child_id varchar
);

CREATE TABLE app.class_rights (
  subj_id varchar,
  obj_id varchar,
  not_in_menu varchar
);

CREATE TABLE app.method_rights (
  subj_id varchar,
  obj_id varchar,
  class_id varchar
);

CREATE TABLE app.check_method_rights (
  subj_id varchar,
  method_id varchar
);

CREATE TABLE app.criteria_rights (
  subj_id varchar,
  obj_id varchar,
  class_id varchar,
  implicit varchar,
  to_printer varchar,
  to_file varchar
);

CREATE TABLE app.transition_rights (
  subj_id varchar,
  obj_id varchar,
  class_id varchar
);

CREATE TABLE app.object_rights (
  subj_id varchar,
  obj_id varchar,
  class_id varchar,
  access_group varchar
);

CREATE TABLE app.object_rights_ex (
  subj_id varchar,
  obj_id varchar,
  class_id varchar,
  right_class_id varchar
);

CREATE TABLE app.object_rights_list (
  subj_id varchar,
  obj_id varchar,
  class_id varchar,
  allow varchar,
  access_group varchar
);

CREATE TABLE app.object_rules (
  subj_id varchar,
  class_id varchar,
  attr_id varchar,
  attr_value varchar,
  attr_level integer,
  access_group varchar
);

CREATE TABLE app.profiles (
  profile varchar,
  resource_name varchar,
  value varchar,
  description varchar
);

-- the application's own users: a user is created only when registered here (Secadmin's check)
CREATE TABLE app."Z#USER" (
  c_username varchar
);

-- metadata read by MetadataDao
CREATE TABLE app.classes (
  id varchar,
  name varchar,
  parent_id varchar,
  kernel varchar,
  key_attr varchar,
  has_instances varchar
);

CREATE TABLE app.methods (
  id varchar,
  class_id varchar,
  short_name varchar,
  name varchar,
  flags varchar
);

-- views (criteria) of the classes
CREATE TABLE app.criteria (
  id varchar,
  class_id varchar,
  short_name varchar,
  name varchar,
  flags varchar,
  propagate varchar,
  def varchar,
  properties varchar
);

CREATE TABLE app.transitions (
  id varchar,
  class_id varchar,
  short_name varchar,
  name varchar
);

-- for object rights: class tables and columns, the class hierarchy, the columns of views
CREATE TABLE app.class_tables (
  class_id varchar,
  table_name varchar,
  param_group varchar
);

CREATE TABLE app.class_tab_columns (
  class_id varchar,
  column_name varchar,
  qual varchar,
  deleted varchar,
  self_class_id varchar,
  base_class_id varchar,
  target_class_id varchar,
  flags varchar
);

CREATE TABLE app.class_relations (
  child_id varchar,
  parent_id varchar,
  distance integer
);

CREATE TABLE app.vw_criteria_columns (
  criteria_id varchar,
  position integer,
  name varchar,
  unvisible varchar,
  base varchar
);

-- audit diary: topic U (administration, diary3) and I (user import, diary5)
CREATE TABLE aud.diary3 (
  id numeric,
  time timestamp,
  audsid numeric,
  user_id varchar,
  topic varchar,
  code varchar,
  text varchar
);

CREATE TABLE aud.diary5 (
  id numeric,
  time timestamp,
  audsid numeric,
  user_id varchar,
  topic varchar,
  code varchar,
  text varchar
);

-- the database's own accounts (Oracle's dictionary view): here the login roles of the server
CREATE VIEW sys.all_users (username) AS
  SELECT upper(rolname)::varchar FROM pg_roles WHERE rolcanlogin;
