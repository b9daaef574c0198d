-- A small sample for securityadmin-postgresql.sql: the owner IBS (the administrator the API acts as),
-- two application users registered in the application's user table "Z#USER" (IVANOV and PETROV,
-- which the API may then create as users), and two classes, CLIENT and ACCOUNT, ACCOUNT with the
-- method OPEN, the view (criterion) VW_ACCOUNTS and the transition CLOSE. Load it after the schema.

INSERT INTO app.users (username, name, type, properties, userid, created, user_created)
  VALUES ('IBS', 'Owner', 'U', '|OREPORT|SENIOR|OPEN_SESSION|INIT_SESSION|', 1, current_timestamp, 'IBS');
INSERT INTO app.subj_equal (subj_id, equal_id, owner_id) VALUES ('IBS', 'IBS', 'IBS');

INSERT INTO app."Z#USER" (c_username) VALUES ('IVANOV');
INSERT INTO app."Z#USER" (c_username) VALUES ('PETROV');

INSERT INTO app.classes (id, name, has_instances) VALUES ('CLIENT', 'Client', '1');
INSERT INTO app.classes (id, name, has_instances) VALUES ('ACCOUNT', 'Account', '1');

INSERT INTO app.methods (id, class_id, short_name, name) VALUES ('1001', 'ACCOUNT', 'OPEN', 'Open account');
INSERT INTO app.criteria (id, class_id, short_name, name) VALUES ('1002', 'ACCOUNT', 'VW_ACCOUNTS', 'Accounts');
INSERT INTO app.transitions (id, class_id, short_name, name) VALUES ('1003', 'ACCOUNT', 'CLOSE', 'Close account');
