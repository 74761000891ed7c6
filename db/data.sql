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
	(3, compound_reg_no(3), 'Paracetamol', 'CC(=O)Nc1ccc(O)cc1', 'C8H9NO2', 151.16, '2024-03-20'),
	(4, compound_reg_no(4), 'L-Alanine', 'C[C@@H](C(=O)O)N', 'C3H7NO2', 89.09, '2024-05-06'),
	(5, compound_reg_no(5), 'D-Alanine', 'C[C@H](C(=O)O)N', 'C3H7NO2', 89.09, '2024-05-06');
insert into batch (batch_id, compound_id, batch_no, purity, made) values
	(1, 1, 1, 99.1, '2024-01-20'), (2, 1, 2, 97.5, '2024-04-02'), (3, 2, 1, 98.8, '2024-02-10'), (4, 3, 1, 99.6, '2024-03-25');
insert into sample (sample_id, batch_id, amount_mg, location, sampled) values
	(1, 1, 50, 'fridge A', '2024-01-22'), (2, 1, 25, 'freezer B', '2024-02-01'), (3, 2, 40, 'fridge A', '2024-04-05'),
	(4, 3, 30, 'shelf C', '2024-02-12'), (5, 4, 60, 'freezer B', '2024-03-28');
insert into result (result_id, sample_id, test, conc, value, measured) values
	(1, 1, 'pInh', 10, 85, '2024-01-25'), (2, 1, 'pInh', 1, 40, '2024-01-25'), (3, 2, 'IC50', null, 2.5, '2024-02-05'),
	(4, 3, 'pInh', 10, 62, '2024-04-08'), (5, 4, 'pInh', 10, 12, '2024-02-15'), (6, 5, 'IC50', null, 8.1, '2024-04-01'),
	(7, 5, 'pInh', 10, 55, '2024-04-01');
select setval('compound_seq', 5), setval('batch_batch_id_seq', 4), setval('sample_sample_id_seq', 5), setval('result_result_id_seq', 7);
-- structures (molfiles) of the sample compounds, drawn by /sImg/compound_<w>_<h>_<compound_id>.png
update compound set molfile = $mol$
  melbelor

 13 13  0  0  0  0  0  0  0  0999 V2000
    4.8714    0.1877    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    3.5723   -0.5621    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    3.5720   -2.0621    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    2.2733    0.1881    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    0.9742   -0.5617    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.9737   -2.0626    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3258   -2.8134    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6248   -2.0634    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6244   -0.5626    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3248    0.1883    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3251    1.6883    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.9738    2.4385    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6242    2.4381    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
  1  2  1  0  0  0  0
  2  3  2  0  0  0  0
  2  4  1  0  0  0  0
  4  5  1  0  0  0  0
  5  6  2  0  0  0  0
  6  7  1  0  0  0  0
  7  8  2  0  0  0  0
  8  9  1  0  0  0  0
  9 10  2  0  0  0  0
  5 10  1  0  0  0  0
 10 11  1  0  0  0  0
 11 12  2  0  0  0  0
 11 13  1  0  0  0  0
M  END$mol$ where compound_id = 1;
update compound set molfile = $mol$
  melbelor

 14 15  0  0  0  0  0  0  0  0999 V2000
    2.6838    2.4465    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    2.2200    1.0200    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
    3.1000   -0.1900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    2.2200   -1.4000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
    0.8000   -0.9400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.8000    0.5600    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000    1.3100    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000    2.8100    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -1.8000    0.5600    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
   -3.0989    1.3102    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.8000   -0.9400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -3.0989   -1.6902    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000   -1.6900    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000   -3.1900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
  1  2  1  0  0  0  0
  2  3  1  0  0  0  0
  3  4  2  0  0  0  0
  4  5  1  0  0  0  0
  5  6  2  0  0  0  0
  2  6  1  0  0  0  0
  6  7  1  0  0  0  0
  7  8  2  0  0  0  0
  7  9  1  0  0  0  0
  9 10  1  0  0  0  0
  9 11  1  0  0  0  0
 11 12  2  0  0  0  0
 11 13  1  0  0  0  0
  5 13  1  0  0  0  0
 13 14  1  0  0  0  0
M  END$mol$ where compound_id = 2;
update compound set molfile = $mol$
  melbelor

 11 11  0  0  0  0  0  0  0  0999 V2000
   -5.1970   -1.5006    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -3.8981   -0.7504    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -3.8983    0.7496    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -2.5989   -1.5002    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
   -1.3000   -0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.0000    1.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    2.5989    1.5002    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    1.3000   -0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.0000   -1.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
  1  2  1  0  0  0  0
  2  3  2  0  0  0  0
  2  4  1  0  0  0  0
  4  5  1  0  0  0  0
  5  6  2  0  0  0  0
  6  7  1  0  0  0  0
  7  8  2  0  0  0  0
  8  9  1  0  0  0  0
  8 10  1  0  0  0  0
 10 11  2  0  0  0  0
  5 11  1  0  0  0  0
M  END$mol$ where compound_id = 3;
-- the alanines' molfiles (with their wedge bonds) written by the RDKit cartridge
update compound set molfile = mol_to_ctab(mol_from_smiles(smiles::cstring))::text where compound_id in (4, 5);
-- chemical catalogue and the barcodes and vendors of the in-house samples
insert into catalogue (catalogue_id, compound_id, vendor, cat_no, unit_size, unit_price, price_unit, description) values
	(1, 1, 'ChemSupply', 'CS-1001', '100 g', 45.20, 'EUR', 'Acetylsalicylic acid 99%'),
	(2, 1, 'LabSource', 'LS-2301', '250 g', 89.00, 'EUR', 'Acetylsalicylic acid, reagent grade'),
	(3, 2, 'ChemSupply', 'CS-1002', '50 g', 32.50, 'EUR', 'Caffeine anhydrous 99%'),
	(4, 3, 'LabSource', 'LS-2302', '100 g', 27.80, 'EUR', 'Paracetamol 98%'),
	(5, 3, 'ChemSupply', 'CS-1003', '25 g', 12.40, 'EUR', 'Paracetamol, analytical standard');
select setval('catalogue_catalogue_id_seq', 5);
update sample set barcode = 'S' || lpad(sample_id::text, 6, '0'),
	vendor = case when sample_id in (1, 2) then 'ChemSupply' when sample_id = 4 then 'LabSource' else 'in-house' end;
