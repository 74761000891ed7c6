/*
 * Splits reaction SMILES of the form reagents>agents>products at its first two '>' characters and
 * builds one molecule per part with Molecule.createReactionMolecule. toString joins the three
 * parts back together with '>'. The main method reads one reaction per line from standard input
 * and writes each parsed result to standard error.
 */
package com.melbelor.chemistry.molecule;

import com.melbelor.chemistry.molecule.smiles.SmilesParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Reaction {
    Molecule reagents = null;
    Molecule agents = null;
    Molecule products = null;
        
    Reaction() {}
        
	public Reaction(String rktSmiles) throws SmilesParseException {
        int pos;
        
        // read the reaction string and decompose it into components
        if ((pos = rktSmiles.indexOf('>',0)) == -1) {
            throw new SmilesParseException("No > in reaction Smiles");
        }
        String reagentStr = rktSmiles.substring(0, pos);
        if ((pos = rktSmiles.indexOf('>',pos+1)) == -1) {
            throw new SmilesParseException("Not enough > in reaction Smiles");
        }
        // The agents lie between the two separators, and reagentStr.length()+1 is just past the
        // first one. For "CC>O>CO" the agents are "O", and any further '>' stays inside the
        // product string.
        String agentStr = rktSmiles.substring(reagentStr.length() + 1, pos);
        String productStr = rktSmiles.substring(pos + 1);
        
        reagents = Molecule.createReactionMolecule(reagentStr);
        agents = Molecule.createReactionMolecule(agentStr);
        products = Molecule.createReactionMolecule(productStr);
    }
    
	@Override
    public String toString() {
        return reagents.toString()+'>'+agents.toString()+'>'+products.toString();
    }   
    
    Molecule getReagents() {
        return reagents;
    }
    
    Molecule getAgents() {
        return agents;
    }
    
    Molecule getProducts() {
        return products;
    }

	/**
	 * Parses reaction smileses read from stdin and prints them to stderr
	 * 
	 * @param args
	 * @throws IOException
	 * @throws SmilesParseException
	 */
	public static void main(String[] args) throws IOException,
			SmilesParseException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
        	Reaction rkt = new Reaction(line);
            System.err.println(rkt);
        }
        in.close();
	}
}
