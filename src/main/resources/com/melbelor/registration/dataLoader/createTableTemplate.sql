-- Tables of a data file, written by DataModeler for PostgreSQL (psql -f this file). Drops the tables first.
<#dropTableSQL#>DROP TABLE IF EXISTS #SCHEME#.#TABLE#;
</#dropTableSQL#>DROP SEQUENCE IF EXISTS #SCHEME#.#seqName#;
CREATE SEQUENCE #SCHEME#.#seqName#;
COMMENT ON SEQUENCE #SCHEME#.#seqName# IS '#seqComment#';
<#createTableSQL#>
CREATE TABLE #SCHEME#.#TABLE# (
<#column#>	#colName# #dataType# #constraint#
</#column#>);
COMMENT ON TABLE #SCHEME#.#TABLE# IS '#tblComment#';
DO $$ DECLARE t text := '#SCHEME#.#TABLE#'; c text; BEGIN
<#colSQL#>	c := '#colName#';
<#primKeySQL#>	EXECUTE format('ALTER TABLE %s ADD CONSTRAINT %s PRIMARY KEY (%s)', t, '#primKeyID#_pk', c);
</#primKeySQL#><#foreignKeySQL#>	EXECUTE format('ALTER TABLE %s ADD CONSTRAINT %s FOREIGN KEY (%s) REFERENCES #SCHEME#.#refTable# (#refCol#)', t, 'fk#foreignKeyID#', c);
</#foreignKeySQL#><#colCommentSQL#>	EXECUTE format('COMMENT ON COLUMN %s.%s IS %L', t, c, '#columnComment#');
</#colCommentSQL#><#indexSQL#>	EXECUTE format('CREATE #unique# INDEX %s ON %s (%s)', 'ix#indexID#', t, c);
</#indexSQL#></#colSQL#>END $$;
</#createTableSQL#>
