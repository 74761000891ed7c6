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
