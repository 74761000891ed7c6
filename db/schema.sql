-- melbelor schema for PostgreSQL; loaded by scripts/services.sh as the user melbelor,
-- so unqualified tables are made in the schema melbelor.

-- Oracle compatibility used by the queries
create schema melbelor_compatibility;
create table melbelor_compatibility.dual (dummy varchar(1));
insert into melbelor_compatibility.dual values ('X');
create function melbelor_compatibility.now() returns timestamp language sql as 'select localtimestamp';

-- task log (LogHelper.logTask)
create table task_log (
	log_id serial primary key,
	user_id bigint,
	user_name varchar(100),
	application varchar(100),
	application_param varchar(4000),
	task varchar(100),
	task_param varchar(4000),
	time_ms bigint,
	log_date timestamp default localtimestamp
);

-- functions and table of the data access tests (CallerTest, BlobTest)
create function test_string(s varchar, n bigint) returns varchar language sql as $$ select s || ' ' || n || ' ' || localtimestamp $$;
create function test_number(x numeric, n bigint) returns numeric language sql as 'select x * n';
create function test_date(s varchar, n bigint) returns timestamp language sql as 'select localtimestamp';
create function test_out(a varchar, b varchar, x bigint, y bigint, out a_out varchar, out b_out varchar, out xy bigint)
	language sql as 'select a, b, x * y';
create table test_blob (id int primary key, content text);

-- users, privileges and preferences (User, registration, user administration);
-- Jetty's JDBCLoginService (config/jdbcRealm.properties) reads login_users, privileges and user_privileges
create table users (
	user_id serial primary key,
	login varchar(50) not null unique,
	first_name varchar(100),
	last_name varchar(100),
	email varchar(200),
	password varchar(200) not null,
	leaving_date date,
	is_inactive int not null default 0,
	activation_id varchar(100),
	registration_ip varchar(50),
	registration_date timestamp default localtimestamp
);
create table privileges (
	privilege_id serial primary key,
	name varchar(50) not null unique,
	description varchar(200)
);
create table user_privileges (
	user_id int not null references users on delete cascade,
	privilege_id int not null references privileges on delete cascade,
	primary key (user_id, privilege_id)
);
create table user_preferences (
	user_id int not null references users on delete cascade,
	name varchar(200) not null,
	value varchar(4000),
	primary key (user_id, name)
);
-- the users who may log in: active, activated (activation_id cleared) and not yet left
create view login_users as select user_id, login, password from users
	where is_inactive = 0 and activation_id is null and (leaving_date is null or leaving_date >= current_date);

-- sample compounds, loaded by the data loader sample (config/dataLoader/compound.xml)
create sequence compound_seq;
create table compound (
	compound_id int primary key,
	reg_no varchar(20) not null,
	name varchar(100) not null,
	smiles varchar(1000),
	formula varchar(100),
	molweight float,
	reg_date date,
	registered_by int references users,
	molfile text
);
create function compound_reg_no(p_id bigint) returns varchar language sql as $$ select 'MB' || lpad(p_id::text, 6, '0') $$;

-- sample data-relationship model (config/aerea/sampleGraph.xml, sampleTree.xml):
-- compound -> batch -> sample -> result
create table batch (
	batch_id serial primary key,
	compound_id int not null references compound,
	batch_no int not null,
	purity float,
	made date
);
create table sample (
	sample_id serial primary key,
	batch_id int not null references batch,
	amount_mg float,
	location varchar(50),
	sampled date
);
create table result (
	result_id serial primary key,
	sample_id int not null references sample,
	test varchar(20) not null,
	conc float,
	value float,
	measured date
);

-- hit lists (HitList): each run query fills a new table <db user>.lt_<yyyymmddhh24miss>_<n> of hit order and hit id;
-- the date leads the name since HitList drops the tables older than two days by name
create sequence hitlist_seq;
create function create_hitlist_table() returns varchar language plpgsql as $$
declare
	t varchar := current_user || '.lt_' || to_char(localtimestamp, 'YYYYMMDDHH24MISS') || '_' || nextval('hitlist_seq');
begin
	execute 'create table ' || t || ' (hit_order int, hit_id bigint)';
	return t;
end $$;

-- saved queries of the query builder (QuerySavingHandler): query, its constraint sets, their field constraints and values
create table dr_query (
	query_id serial primary key,
	user_id int not null references users on delete cascade,
	maintainer_id int,
	name varchar(200) not null,
	tree_id varchar(100) not null,
	hit_node_id varchar(100),
	hit_column varchar(200),
	search_sql text,
	query_hash bigint,
	access_level varchar(3) not null default 'pri',
	privilege_id int references privileges on delete set null,
	remark varchar(4000),
	creation_date timestamp default localtimestamp,
	modification_date timestamp,
	open_date timestamp
);
create table dr_query_set (
	set_id serial primary key,
	query_id int not null references dr_query on delete cascade,
	node_id varchar(100) not null,
	pos_index int not null,
	is_node_input varchar(1) not null,
	is_included varchar(1) not null
);
create table dr_query_constraint (
	constraint_id serial primary key,
	set_id int not null references dr_query_set on delete cascade,
	field_id varchar(100) not null,
	is_included varchar(1) not null
);
create table dr_query_value (
	constraint_id int not null references dr_query_constraint on delete cascade,
	name varchar(100) not null,
	value text,
	pos_index int not null
);

-- saved table designs (TableDesignSavingHandler): design, its objects (a column or a column set), their columns
-- with formats, column set formats, column set restrictions and their values
create table table_design (
	design_id serial primary key,
	user_id int not null references users on delete cascade,
	maintainer_id int,
	name varchar(200) not null,
	tree_id varchar(100) not null,
	design_hash bigint,
	access_level varchar(3) not null default 'pri',
	privilege_id int references privileges on delete set null,
	remark varchar(4000),
	creation_date timestamp default localtimestamp,
	modification_date timestamp,
	open_date timestamp
);
create table design_object (
	object_id serial primary key,
	design_id int not null references table_design on delete cascade,
	pos_index int not null,
	node_id varchar(100) not null,
	is_column_set varchar(1) not null,
	label varchar(200),
	is_included varchar(1) not null
);
create table design_column (
	column_id serial primary key,
	object_id int not null references design_object on delete cascade,
	pos_index int not null,
	field_id varchar(100) not null,
	label varchar(200),
	is_included varchar(1) not null
);
create table design_column_format (
	column_id int not null references design_column on delete cascade,
	name varchar(100) not null,
	value varchar(4000)
);
create table design_colset_format (
	object_id int not null references design_object on delete cascade,
	name varchar(100) not null,
	value varchar(4000)
);
create table design_restriction (
	restriction_id serial primary key,
	object_id int not null references design_object on delete cascade,
	field_id varchar(100) not null,
	restriction_type varchar(50)
);
create table design_restriction_value (
	restriction_id int not null references design_restriction on delete cascade,
	name varchar(100) not null,
	value text
);

-- structure search columns of the sample compounds (the structsearch field of config/aerea/sampleGraph.xml),
-- computed from the SMILES by the CHORD stand-in functions (stubs/chord/chord.sql, loaded before this file)
alter table compound
	add column fingerprint bit varying generated always as (fp(smiles, 512)) stored,
	add column can_smiles varchar(1000) generated always as (cansmiles(smiles, false)) stored,
	add column iso_smiles varchar(1000) generated always as (cansmiles(smiles)) stored;

-- report SQL written for Oracle (SortOption, TDModelConstants, ModifierFloatColumn): median(), log(10, x) of doubles,
-- length() of numbers, decode(op, null, v, '=', v, null) and the package melbelor_reporting of modified values
create function median_final(double precision[]) returns double precision language sql immutable
	as 'select percentile_cont(0.5) within group (order by v) from unnest($1) v';
create aggregate median(double precision) (sfunc = array_append, stype = double precision[], finalfunc = median_final, initcond = '{}');
create function log(integer, double precision) returns double precision language sql immutable as 'select log($2) / log($1)';
create function length(double precision) returns integer language sql immutable as 'select length($1::text)';
create function decode(text, text, double precision, text, double precision, double precision) returns double precision
	language sql immutable as 'select case when $1 is not distinct from $2 then $3 when $1 = $4 then $5 else $6 end';
create schema melbelor_reporting;
-- the modifier of a group of values: none when it has plain values, the one modifier all share, else '*'
create function melbelor_reporting.GroupModifierValueMod(min_op text, max_op text, n_plain bigint) returns text
	language sql immutable as $$ select case when n_plain > 0 then null when min_op = max_op then min_op else '*' end $$;
-- the value of a group: that of its plain values, else the bound that the shared modifier '>' or '<' gives, else that of all
create function melbelor_reporting.GroupModifierValue(min_op text, max_op text, min_val double precision,
	max_val double precision, plain_val double precision, all_val double precision) returns double precision language sql immutable
	as $$ select case when plain_val is not null then plain_val when min_op = max_op and min_op like '>%' then max_val
		when min_op = max_op and min_op like '<%' then min_val else all_val end $$;

-- runs of the query builder's filters (ExecutionDataLoader, reporting/filter/engine/sql.xml): a run, its options
-- and the output fields the filter program wrote for each candidate it kept; status r(unning), c(ompleted), t(erminated)
create sequence filter_run_seq;
create table filter_run (
	run_id bigint primary key,
	user_id int,
	name varchar(200) not null,
	filter_id varchar(100) not null,
	filter_version int,
	tree_id varchar(100),
	node_id varchar(100),
	candidate_count int,
	status char(1),
	run_date timestamp default localtimestamp
);
create table filter_run_option (
	run_id bigint not null references filter_run on delete cascade,
	name varchar(100) not null,
	value text
);
create table filter_run_output (
	run_id bigint not null references filter_run on delete cascade,
	candidate_pk bigint not null,
	name varchar(100) not null,
	str_value text,
	num_value float,
	primary key (run_id, candidate_pk, name)
);
-- columns the sample filters read (config/aerea/filterEngine.xml): an SDF record for the atom count filter (a compound
-- without molfile gets an empty one), the 512-bit fingerprint as 8 longs for the sphere exclusion filter
create function fp_long(smiles text, i int) returns bigint language sql immutable strict
	as $$ select substring(fp(smiles, 512) from i * 64 - 63 for 64)::bit(64)::bigint $$;
alter table compound
	add column sdf text generated always as (coalesce(molfile, E'\n  melbelor\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END')
		|| E'\n> <NAME>\n' || name || E'\n\n$$$$') stored,
	add column fp_1 bigint generated always as (fp_long(smiles, 1)) stored,
	add column fp_2 bigint generated always as (fp_long(smiles, 2)) stored,
	add column fp_3 bigint generated always as (fp_long(smiles, 3)) stored,
	add column fp_4 bigint generated always as (fp_long(smiles, 4)) stored,
	add column fp_5 bigint generated always as (fp_long(smiles, 5)) stored,
	add column fp_6 bigint generated always as (fp_long(smiles, 6)) stored,
	add column fp_7 bigint generated always as (fp_long(smiles, 7)) stored,
	add column fp_8 bigint generated always as (fp_long(smiles, 8)) stored;

-- chemical catalogue: products of vendors, ordered through the text boxes of POGenerator
-- (application/chemCat/sql.xml); in-house samples carry a barcode and the vendor they came from (SampleRequest)
create table catalogue (
	catalogue_id serial primary key,
	compound_id int not null references compound,
	vendor varchar(100) not null,
	cat_no varchar(50) not null,
	unit_size varchar(50),
	unit_price numeric(10,2),
	price_unit varchar(10),
	description varchar(400) not null
);
alter table sample add column barcode varchar(20), add column vendor varchar(100);
-- the check and text boxes of a sample recorded by the AJAX box handlers (SampleFlagHandler, SampleNoteHandler)
create table sample_box (
	sample_id int primary key references sample on delete cascade,
	flagged char(1),
	note varchar(4000)
);
