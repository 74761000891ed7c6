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
-- Jetty's JDBCLoginService (config/jetty-realm.properties) reads login_users, privileges and user_privileges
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
