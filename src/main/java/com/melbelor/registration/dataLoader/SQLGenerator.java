package com.melbelor.registration.dataLoader;

import com.melbelor.io.IOUtil;
import com.melbelor.registration.dataLoader.fileParser.Field;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.HashMap;
import java.util.Map;

/**
 * Generates a SQL create statement file for all relevant tables of a database import.
 *
 */
public class SQLGenerator {

	/**
	 * Column type of every generated primary and foreign key column.
	 */
	static String ID_COLTYPE_TXT = "numeric(12,0)";

	private String runInitial = null;
	private String dbScheme = null;
	private String sequenceName = null;

	SQLGenerator( String runInitial, String dbScheme, String sequenceName ) {
		this.runInitial = runInitial;
		this.dbScheme = dbScheme;
		this.sequenceName = sequenceName;
	}

	/**
	 * Recursively compiles the "create table" statements of all field sets into a SQL script.
	 *
	 * @param rootSet root field set.
	 * @return the SQL script as a String.
	 * @throws IncorrectInputException in case of template errors.
	 */
	String generate( FieldSetDescription rootSet ) throws IncorrectInputException {

		Map<String, String> m = new HashMap<>();
		// Insert the db scheme
		m.put( "#SCHEME#", dbScheme );
		// Add a comment to the sequence and finalize its name.
		m.put( "#seqName#", defaultSeqName( runInitial, sequenceName ) );
		m.put( "#seqComment#", "Sequence for tables of the set " + runInitial );

		// Initialize the create table template
		String filename = "createTableTemplate.sql";
		String templateText = IOUtil.getResource( SQLGenerator.class, filename );
		StringTemplate template = new StringTemplate( templateText, m );
		Replacement templatePR = template.createTemplateReplacement();

		// start recursive compilation
		compileCreateTableSQL( templatePR, rootSet );

		// Finalize the text
		templateText = template.generateString( templatePR ).replaceAll( "( *[\r\n]){3,}+", "\n\n" );

		return templateText;
	}

	/**
	 * Compiles a create table statement from the information of a field set and adds it to the
	 * <code>templatePR</code> replacement of a string template. Then
	 * recursively compiles the create table statements of all sub nodes.
	 * 
	 * @param templatePR partial replacement of the CREATE-TABLE string template.
	 * @param fSet field set from which the table is constructed.
	 */
	private void compileCreateTableSQL( Replacement templatePR, FieldSetDescription fSet ) {
		// Pre-order traversal: a parent's create statement is registered before its children's, so
		// a referenced table precedes the tables whose foreign keys point to it.
		int tblIndex = fSet.getIndex();
		// The create table SQL.
		Replacement tblSqlPR = templatePR.registerChildReplacement( "#createTableSQL#" );

		String tableName = compileTableName( runInitial, tblIndex, fSet.getFielSetName() );
		tblSqlPR.addChildReplacement( "#TABLE#", tableName );
		tblSqlPR.addChildReplacement( "#tblComment#", "n/a" );

		// PK column
		compilePKColStatement( tblSqlPR, tblIndex, tableName );

		// If there is a parent: FK column
		FieldSetDescription parent = fSet.getParent();
		if( parent != null ) {
			String parentName = parent.getFielSetName();
			int parentIndex = parent.getIndex();
			String parentTblName = compileTableName( runInitial, parentIndex, parentName );
			// Parent index 1 with run initial "R" gives PK_R1_ID, and the child's FK column
			// FK_R1_ID refers to it.
			String parentPKCol = defaultPKColName( runInitial, parentIndex );
			compileFKColStatement( tblSqlPR, tblIndex, parentIndex, parentTblName, parentPKCol );
		}

		// All data columns
		FieldDescription[] fields = fSet.getFields();
		for( int i = 0; i < fields.length; i++ ) {
			boolean last = false;
			if( i + 1 == fields.length ) {
				last = true;
			}
			compileFieldColStatement( tblSqlPR, fields[i], last );
		}

		// recursive insertion of the children
		FieldSetDescription[] childSets = fSet.getChildren();
		// Null children marks a leaf set.
		if( childSets != null ) {
			for( int i = 0; i < childSets.length; i++ ) {
				compileCreateTableSQL( templatePR, childSets[i] );
			}
		}

		// Collect the drop table statement, too.
		tblSqlPR = templatePR.registerChildReplacement( "#dropTableSQL#" );
		tblSqlPR.addChildReplacement( "#TABLE#", tableName );
	}

	/**
	 * Compile a data column statement from the <code>field</code> description and
	 * adds it to the <code>templatePR</code> replacement of a SQL template. 
	 * 
	 * @param templatePR partial replacement of the CREATE-TABLE string template.
	 * @param field field from which the column is constructed.
	 * @param last <code>true</code> for the last column of the table.
	 */
	private void compileFieldColStatement( Replacement templatePR, FieldDescription field, boolean last ) {
		String colName = field.getDBColName();
		String colType = field.getDBColType();
		String constraint;
		if( last ) {
			constraint = ""; // no terminal comma before close brace
		} else {
			constraint = ",";
		}

		Replacement tblColPR = templatePR.registerChildReplacement( "#column#" );
		tblColPR.addChildReplacement( "#colName#", colName );
		tblColPR.addChildReplacement( "#dataType#", colType );
		tblColPR.addChildReplacement( "#constraint#", constraint ); // tblField gets comma or not

		Replacement colPR = templatePR.registerChildReplacement( "#colSQL#" );
		colPR.addChildReplacement( "#colName#", colName );
		// Data columns get empty key, comment and index fragments so no placeholder is left
		// unfilled.
		colPR.addChildReplacement( "#primKeySQL#", "" );
		colPR.addChildReplacement( "#foreignKeySQL#", "" );
		colPR.addChildReplacement( "#colCommentSQL#", "" );
		colPR.addChildReplacement( "#indexSQL#", "" );
	}

	static String defaultSeqName( String runInitial, String sequenceName ) {
		return runInitial + '_' + sequenceName;
	}

	static String defaultFKColName( String runInitial, int tableIndex ) {
		return "FK_" + runInitial + tableIndex + "_ID";
	}

	static String defaultPKColName( String runInitial, int tableIndex ) {
		return "PK_" + runInitial + tableIndex + "_ID";
	}

	/**
	 * Returns a table name from the <code>runInitial</code> and <code>fieldSetName</code>.
	 * @param runInitial initial of each table name.
	 * @param tableIndex running number.
	 * @param fieldSetName the set name of the fields.
	 * @return table name.
	 */
	static String compileTableName( String runInitial, int tableIndex, String fieldSetName ) {
		// Only dots are replaced. For example, run "R", index 2 and "a.b" give "R2_a_b".
		String s = fieldSetName.replaceAll( "\\.", "_" );
		return runInitial + tableIndex + '_' + s;
	}

	/**
	 * Compiles a SQL column name from a field name by replacing punctuation with underscores.
	 * @param fieldName field name.
	 * @return column name.
	 */
	static String compileColumnName( String fieldName ) {
		// Every ASCII punctuation character becomes "_", so "mol.wt-1" gives "mol_wt_1".
		return fieldName.replaceAll( "\\p{Punct}", "_" );
	}

	/**
	 * Returns a relational column type from the field type and maximum string length.
	 * Supported database field types are described in the {@link com.melbelor.registration.dataLoader.fileParser.Field field} object.
	 * 
	 * @param fieldtype type of the field for which a relational column type is generated.
	 * @param maxStringLength maximum string length of the field.
	 * @return relational database column type.
	 */
	static String toColumnType( Integer fieldtype, int maxStringLength ) {
		if( Field.INTEGER == fieldtype || Field.NUMBER == fieldtype ) {
			return "numeric";
		} else if( Field.DATE == fieldtype ) {
			return "date";
		} else if( Field.STRING == fieldtype ) {
			// Allocates 20 characters per unit of maximum length: 10 gives varchar(200).
			return "varchar(" + ( 20 * maxStringLength ) + ')';
		} else if( Field.TEXT == fieldtype || Field.MOLFILE == fieldtype ) {
			return "text";
		} else {
			// An unknown type is an Error, not an IncorrectInputException.
			throw new Error( "SQLGenerator.toColumnType() - Unknown Field type." );
		}
	}

	// ********************* private methods ***************************
	private void compileFKColStatement( Replacement templatePR, int tableIndex, int parentTableIndex, String parentTableName,
			String parentPKColName ) {

		String colName = defaultFKColName( runInitial, parentTableIndex );

		Replacement tblColPR = templatePR.registerChildReplacement( "#column#" );
		tblColPR.addChildReplacement( "#colName#", colName );
		tblColPR.addChildReplacement( "#dataType#", ID_COLTYPE_TXT );
		tblColPR.addChildReplacement( "#constraint#", "NOT NULL," ); // tblField gets comma or not

		Replacement colPR = templatePR.registerChildReplacement( "#colSQL#" );
		colPR.addChildReplacement( "#colName#", colName );

		// For example, table index 3 and parent "R1_x" give "3TO_R1_x_PKID".
		String fkID = tableIndex + "TO_" + parentTableName + "_PKID";
		Replacement fkPR = colPR.registerChildReplacement( "#foreignKeySQL#" );
		fkPR.addChildReplacement( "#foreignKeyID#", fkID );
		fkPR.addChildReplacement( "#refTable#", parentTableName );
		fkPR.addChildReplacement( "#refCol#", parentPKColName );

		colPR.addChildReplacement( "#primKeySQL#", "" );

		Replacement colComPR = colPR.registerChildReplacement( "#colCommentSQL#" );
		colComPR.addChildReplacement( "#columnComment#", "Foreign key column referring to table " + parentTableName + '.' );

		Replacement idxPR = colPR.registerChildReplacement( "#indexSQL#" );
		idxPR.addChildReplacement( "#unique#", "" );
		// For example, table index 3 and "FK_R1_ID" give "3FK_R1_ID".
		idxPR.addChildReplacement( "#indexID#", tableIndex + colName );
	}

	private void compilePKColStatement( Replacement templatePR, int tableIndex, String tableName ) {

		String colName = defaultPKColName( runInitial, tableIndex );

		Replacement tblColPR = templatePR.registerChildReplacement( "#column#" );
		tblColPR.addChildReplacement( "#colName#", colName );
		tblColPR.addChildReplacement( "#dataType#", ID_COLTYPE_TXT );
		tblColPR.addChildReplacement( "#constraint#", "NOT NULL," ); // tblField gets comma or not

		Replacement colPR = templatePR.registerChildReplacement( "#colSQL#" );
		colPR.addChildReplacement( "#colName#", colName );

		Replacement pkPR = colPR.registerChildReplacement( "#primKeySQL#" );
		// The primary key constraint takes the table name as its identifier.
		pkPR.addChildReplacement( "#primKeyID#", tableName );

		colPR.addChildReplacement( "#foreignKeySQL#", "" );

		Replacement colComPR = colPR.registerChildReplacement( "#colCommentSQL#" );
		colComPR.addChildReplacement( "#columnComment#", "Primary key column." );

		colPR.addChildReplacement( "#indexSQL#", "" );
	}

}
