package com.melbelor.servlet.element.structure;

import com.melbelor.Settings;

import java.lang.reflect.Constructor;

/**
 * Static factory for creating molecule editor objects.
 * 
 * 
 *
 */
public class MolEditorFactory {
	
	
	/** parameter name denoting we are a molfile */
	public static final String _MOLFILE_ = "_molfile_";	
	/** parameter name denoting we are a SMILES */
	public static final String _SMILES_  = "_smiles_";
	
	/** parameter name denoting we edit a SMILES fragmant */
	public static final String _ANYFragment_ = "_ANYFragment_";
	
	
	/**
	 * 
	 * @param width
	 * @param height
	 * @return
	 */
	public static MolEditorElementInterface create( int width, int height ) {
		// Uses _MOLFILE_ as the parameter name.
		return( create( width, height, _MOLFILE_ ) );
	}
	
	/**
	 * create a molecule editor by calling the constructor:<br />
	 * 
	 * 
	 * ( Integer width, Integer height, String parameterName )
	 * 
	 * 
	 * @param width
	 * @param height
	 * @param parameterName
	 * @return
	 */
	public static MolEditorElementInterface create( int width, int height, String parameterName ) {
		// The editor class name comes from Settings and must be set before any editor can be
		// built.
		if ( Settings.CHEM_MOLECULE_EDITOR == null )
			throw( new Error( "No molecule editor specified in the properties file." ));
		try {
			Class<?> meClass = Class.forName( Settings.CHEM_MOLECULE_EDITOR );
			// gets the constructor (Integer, Integer, String)
			Constructor<?> constructor = meClass.getConstructor( Integer.class, Integer.class, String.class );
			// A class not implementing MolEditorElementInterface fails this cast with
			// ClassCastException, which falls into the last catch. So does an exception thrown by
			// the constructor.
			return (MolEditorElementInterface)constructor.newInstance( width, height, parameterName );
		}
		catch( ClassNotFoundException e ) {
			throw( new Error( Settings.CHEM_MOLECULE_EDITOR + ": Unknown class", e ));
		}
		catch( NoSuchMethodException e ) {
			throw( new Error( Settings.CHEM_MOLECULE_EDITOR + "( int width, int height, String parameterName ): Unknown constructor", e ));
		}
		catch( IllegalAccessException e ) {
			throw( new Error( Settings.CHEM_MOLECULE_EDITOR + ": Problem accessing the constructor", e ));
		}
		catch( Exception e ) {
			throw( new Error( Settings.CHEM_MOLECULE_EDITOR + ": Problem instantiating the object", e ));
		}
	}


	/**
	 * Private, since the factory has only static methods.
	 */
	@SuppressWarnings("unused")
	private MolEditorFactory(){}
	
}
