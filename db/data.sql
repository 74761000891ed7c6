-- melbelor sample data for PostgreSQL; loaded by scripts/services.sh after schema.sql.

insert into test_blob values (0, rpad('melbelor ', 6714, 'melbelor '));
