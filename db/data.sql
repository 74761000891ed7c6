-- melbelor sample data for PostgreSQL; loaded by scripts/services.sh after schema.sql.

insert into test_blob values (0, rpad('melbelor ', 6714, 'melbelor '));

-- privileges and sample users (passwords in plain text: passwordEncryption=none)
insert into privileges (name, description) values ('admin', 'administers users and shared queries'), ('user', 'uses the application');
insert into users (login, first_name, last_name, email, password) values
	('admin', 'Ada', 'Admin', 'admin@localhost', 'admin'),
	('demo', 'Dan', 'Demo', 'demo@localhost', 'demo');
insert into user_privileges select u.user_id, p.privilege_id from users u, privileges p
	where u.login = 'admin' or (u.login = 'demo' and p.name = 'user');

-- sample data-relationship model: compound -> batch -> sample -> result
insert into compound (compound_id, reg_no, name, smiles, formula, molweight, reg_date) values
	(1, compound_reg_no(1), 'Aspirin', 'CC(=O)Oc1ccccc1C(=O)O', 'C9H8O4', 180.16, '2024-01-15'),
	(2, compound_reg_no(2), 'Caffeine', 'Cn1cnc2c1c(=O)n(C)c(=O)n2C', 'C8H10N4O2', 194.19, '2024-02-03'),
	(3, compound_reg_no(3), 'Paracetamol', 'CC(=O)Nc1ccc(O)cc1', 'C8H9NO2', 151.16, '2024-03-20');
insert into batch (batch_id, compound_id, batch_no, purity, made) values
	(1, 1, 1, 99.1, '2024-01-20'), (2, 1, 2, 97.5, '2024-04-02'), (3, 2, 1, 98.8, '2024-02-10'), (4, 3, 1, 99.6, '2024-03-25');
insert into sample (sample_id, batch_id, amount_mg, location, sampled) values
	(1, 1, 50, 'fridge A', '2024-01-22'), (2, 1, 25, 'freezer B', '2024-02-01'), (3, 2, 40, 'fridge A', '2024-04-05'),
	(4, 3, 30, 'shelf C', '2024-02-12'), (5, 4, 60, 'freezer B', '2024-03-28');
insert into result (result_id, sample_id, test, conc, value, measured) values
	(1, 1, 'pInh', 10, 85, '2024-01-25'), (2, 1, 'pInh', 1, 40, '2024-01-25'), (3, 2, 'IC50', null, 2.5, '2024-02-05'),
	(4, 3, 'pInh', 10, 62, '2024-04-08'), (5, 4, 'pInh', 10, 12, '2024-02-15'), (6, 5, 'IC50', null, 8.1, '2024-04-01'),
	(7, 5, 'pInh', 10, 55, '2024-04-01');
select setval('compound_seq', 3), setval('batch_batch_id_seq', 4), setval('sample_sample_id_seq', 5), setval('result_result_id_seq', 7);
