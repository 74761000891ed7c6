/*
 * Builds the XML graph configuration for a tree of field-set descriptions by filling a template
 * resource with nested replacements. The root is visited depth first, and each field set gets one
 * node entry. Each node carries a neighbor and a joined-table entry for its parent and for each
 * child, plus one entry per non-structure field. Table and column names come from SQLGenerator
 * helpers that take runInitial and the set index, so the graph uses the same names as the
 * generated tables.
 */
package com.melbelor.registration.dataLoader;

import com.melbelor.io.IOUtil;
import com.melbelor.registration.dataLoader.fileParser.Field;
import com.melbelor.reporting.drReport.dataRelationship.XMLConstants;
import com.melbelor.utility.DataFormat;
import com.melbelor.utility.exception.IncorrectInputException;
import com.melbelor.utility.stringTemplate.Replacement;
import com.melbelor.utility.stringTemplate.StringTemplate;

import java.util.ArrayList;
import java.util.List;

public class DRGraphConfigGenerator
{
	/**
	 * Prefixed to a set index to form node ids and table aliases, e.g. "r" with index 2 gives
	 * "r2".
	 */
	private String runInitial = null;
	private String dbScheme = null;
	
	DRGraphConfigGenerator(String runInitial, String dbScheme)
	{
		this.runInitial = runInitial;
		this.dbScheme = dbScheme;
	}

	/**
	 * The returned array always holds exactly one XML string.
	 */
	String[] generate(FieldSetDescription rootSet) throws IncorrectInputException
	{
		List<String> configFiles = new ArrayList<String>();
		configFiles.add( generateGraph(rootSet) );
		return configFiles.toArray(new String[configFiles.size()]);
	}
	
	private String generateGraph (FieldSetDescription rootSet)
			throws IncorrectInputException 
	{
		
		// get template
		String filename = "aereaGraphTemplate.xml";
		// The template is loaded as a resource relative to SQLGenerator.
		String xml = IOUtil.getResource(SQLGenerator.class, filename);
		// Compile
		StringTemplate template = new StringTemplate(xml);
		
		Replacement templatePR = template.createTemplateReplacement();
		templatePR.addChildReplacement("#SCHEME#", dbScheme);
		
		generateNode(templatePR,  rootSet);
		
		// Runs of three or more line breaks, each optionally preceded by spaces, are collapsed
		// into one blank line; such runs appear where tags were filled with "".
		xml = template.generateString(templatePR).replaceAll("( *[\r\n]){3,}+","\n\n");
		
		return xml;
	}
	
	/**
	 * Node replacements are registered on the template-level replacement, so every descendant
	 * becomes a sibling node, not a nested one.
	 */
	private void generateNode(Replacement templatePR, FieldSetDescription fSet)
	{
		// To get table of this FieldSetDescription
		int fSetIndex = fSet.getIndex();
		String fSetName = fSet.getFielSetName();
		String pkTblPrefix = runInitial + fSetIndex;
		String pkTbl = SQLGenerator.compileTableName(runInitial, fSetIndex, fSetName);
		String pkCol = SQLGenerator.defaultPKColName(runInitial, fSetIndex);		
		String nodeName = fSet.getDRNodeName();	
		
		Replacement nodePR = templatePR.registerChildReplacement("#nodeTag#");
		nodePR.addChildReplacement("#nodeId#", pkTblPrefix);
		nodePR.addChildReplacement("#nodeName#", nodeName);		
		nodePR.addChildReplacement("#pkTblAlias#", pkTblPrefix);
		nodePR.addChildReplacement("#pkTblName#", pkTbl);
		nodePR.addChildReplacement("#pkCol#", pkCol);
	
		// generate neighbor node for parent
		FieldSetDescription parent = fSet.getParent();
		if(parent != null)
		{
			// The parent is added both as a neighbor and as a table joined to this node.
			generateNeighbor(nodePR, parent, true);
			// generate table for parent
			generateTable(nodePR, parent, true, fSet);			
		}
		
		// generate neighbor nodes for all children
		FieldSetDescription[] childs = fSet.getChildren();
		if ( childs != null )
		{
			for(FieldSetDescription child : childs)
			{
				generateNeighbor(nodePR, child, false);
				// generate table for childs
				generateTable(nodePR, child, false, fSet);
				
				// to generate child node graph, recursively
				generateNode(templatePR, child);
			}			
		}
		// With neither a parent nor a children array, the neighbor and table tags are filled with
		// "".
		if(parent == null && childs == null)
		{
			// a single node has no neighbors and no joined tables
			nodePR.addChildReplacement("#ngbTag#", "");
			nodePR.addChildReplacement("#tblTag#", "");
		}
		
		// generate fields in this node
		FieldDescription[] fields = fSet.getFields();
		for( int i=0; i<fields.length; i++ )
		{
			// fldIdx is the position in getFields(), so skipped structure fields leave gaps;
			// notUse is null here, so #fnu# is always empty.
			generateField(nodePR, pkTblPrefix, fields[i], i, null);
		}
	}
	
	private void generateNeighbor(Replacement nodePR, FieldSetDescription neighborFSet, boolean isParent)
	{
		assert (neighborFSet != null) : "Should not happend.";
		int fSetIndex = neighborFSet.getIndex();
		String tblPrefix = runInitial + fSetIndex;
		String cardinality = "m:1";
		String relationship = "is child of";	
		// The labels describe the neighbor relative to this node: a parent neighbor is "1:n" and
		// "is parent of".
		if( isParent )
		{
			cardinality = "1:n";
			relationship = "is parent of";
		}
		
		Replacement ngbPR = nodePR.registerChildReplacement("#ngbTag#");
		ngbPR.addChildReplacement("#ngbNodeId#", tblPrefix);
		ngbPR.addChildReplacement("#cardinality#", cardinality);
		ngbPR.addChildReplacement("#relationship#", relationship);
		
		Replacement ngbTblPR = ngbPR.registerChildReplacement("#ngbTblTag#");
		// The neighbor's table alias is the same as its node id.
		ngbTblPR.addChildReplacement("#ngbTblAlias#", tblPrefix);
	}
	
	/**
	 * Joins fSet's table to refFSet's table. Child: with runInitial "r" and child 3 of node 2, r3
	 * is left outer joined with r3.FK(2) = r2.PK(2). Parent: for parent 1 of node 2, r1 is inner
	 * joined with r1.PK(1) = r2.FK(1).
	 */
	private void generateTable (Replacement nodePR, FieldSetDescription fSet, boolean isParent,
			FieldSetDescription refFSet)
	{
		int fSetIndex = fSet.getIndex();
		String fSetName = fSet.getFielSetName();
		String tblPrefix = runInitial + fSetIndex;
		String tbl = SQLGenerator.compileTableName(runInitial, fSetIndex, fSetName);
		
		// the field set this table is joined to
		int refFSetIndex = refFSet.getIndex();
		String refTblPrefix = runInitial + refFSetIndex;

		// default join type is left outer join
		String joinType = "left outer";
		
		// by default this table joins on the FK column of the referred field set
		String tblJoinCol = SQLGenerator.defaultFKColName(runInitial, refFSetIndex);
		
		// by default the referred table joins on its PK column
		String refJoinCol = SQLGenerator.defaultPKColName(runInitial, refFSetIndex);
		
		//for parents, join type and tblJoinCol and refJoinCol changed
		if( isParent )
		{
			joinType = "inner";
			tblJoinCol = SQLGenerator.defaultPKColName(runInitial, fSetIndex);
			refJoinCol = SQLGenerator.defaultFKColName(runInitial, fSetIndex);
		}
		
		Replacement tblPR = nodePR.registerChildReplacement("#tblTag#");
		tblPR.addChildReplacement("#tblAlias#", tblPrefix);
		tblPR.addChildReplacement("#tblName#", tbl);
		// Joined tables are never marked required, and no constraint is emitted.
		tblPR.addChildReplacement("#tblRequired#", "n");
		tblPR.addChildReplacement("#joinType#", joinType);
		tblPR.addChildReplacement("#refTblAlias#", refTblPrefix);
		tblPR.addChildReplacement("#refJoinCol#", refJoinCol);
		tblPR.addChildReplacement("#tblJoinCol#", tblJoinCol);
		tblPR.addChildReplacement("#cstTag#", "");
	}
	
	private void generateField(Replacement nodePR, String tblPrefix, 
			FieldDescription field, int fldIdx, String notUse)
	{
		String fldType = field.getDRFieldType();
		XMLConstants.Datatype dtype = XMLConstants.Datatype.toDatatype(fldType);
		// Structure-typed fields get no field entry.
		if(XMLConstants.Datatype.STRUCTDEPICT == dtype || XMLConstants.Datatype.STRUCTSEARCH == dtype)
		{
			// structure fields are not added to the graph
			return;
		}

		
		String fldName = field.getDRFieldName();
		String fldCol = field.getDBColName();
		
		Replacement fldPR = nodePR.registerChildReplacement("#fldTag#");
		fldPR.addChildReplacement("#fldIdx#", String.valueOf(fldIdx));
		fldPR.addChildReplacement("#fldName#", fldName);
		fldPR.addChildReplacement("#fldLabel#", fldName);
		fldPR.addChildReplacement("#fldType#", fldType);
		fldPR.addChildReplacement("#fTblAlias#", tblPrefix);
		fldPR.addChildReplacement("#fldCol#", fldCol);
		if(notUse != null && notUse.length() != 0)
		{
			Replacement fnuPR = fldPR.registerChildReplacement("#fnu#");
			fnuPR.addChildReplacement("#fnuText#", notUse);					
		}
		else
		{
			fldPR.addChildReplacement("#fnu#", "");			
		}
		
		// float fields get a default number format
		if(fldType.equals("float")) {
			String attName = XMLConstants.Attribute.defaultNumberFormat.toString();
			String numberFormat = DataFormat.NumberFormatType.R.toString();
			// The attribute value is the R format type's name with 3 appended.
			String attValue = numberFormat + 3;
			Replacement attPR = fldPR.registerChildReplacement("#attTag#");
			attPR.addChildReplacement("#attName#", attName);
			attPR.addChildReplacement("#attValue#", attValue);
		}
		else 
			fldPR.addChildReplacement("#attTag#", "");
		fldPR.addChildReplacement("#fldTblTag#", "");
	}
	
	/**
	 * Maps a Field type code to the lowercase datatype name. STRING and TEXT both map to string,
	 * and MOLFILE maps to structdepict, which generateField skips. Any other code raises an Error.
	 */
	static String toFieldType (Integer fieldtype) {
		if ( Field.INTEGER == fieldtype )
			return XMLConstants.Datatype.INTEGER.toString().toLowerCase();
		else if ( Field.NUMBER == fieldtype )
			return XMLConstants.Datatype.FLOAT.toString().toLowerCase();
		else if ( Field.DATE == fieldtype )
			return XMLConstants.Datatype.DATE.toString().toLowerCase();
		else if ( ((Field.STRING == fieldtype) || (Field.TEXT == fieldtype)) )
			return XMLConstants.Datatype.STRING.toString().toLowerCase();
		else if ( Field.MOLFILE == fieldtype )
			return XMLConstants.Datatype.STRUCTDEPICT.toString().toLowerCase();

		throw new Error("DRGraphConfigGenerator.toFieldType() - Unknown Field type.");
	}
}
