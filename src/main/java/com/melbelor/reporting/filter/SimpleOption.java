/*
 * Holds one filter option, built either directly (no choices, no processor) or from an option
 * element. When read from an element, missing attributes take defaults and invalid ones raise
 * IncorrectInputException tied to the element. isValid checks a user value against the choices or
 * the numeric type. getCommandLineValue turns the user value, or the default, into the text given
 * to the filter program, running it through the processor when one is set.
 */
package com.melbelor.reporting.filter;

import com.melbelor.utility.DataFormat;
import com.melbelor.utility.Message;
import com.melbelor.utility.NameValuePair;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * A filter option read from an option element of filterEngine.xml:
 * <code>&lt;option name=".." label=".." value="default" type="string|text|integer|float|molecule|file"
 * contentType="smiles|molfile" programParameter="y|n" processor="class"&gt;&lt;choice label=".." value=".."/&gt;...&lt;/option&gt;</code>
 */
public class SimpleOption implements FilterOptionInterface {

	public static enum OptionType {
		STRING, TEXT, INTEGER, FLOAT, MOLECULE, FILE;

		/**
		 * Matches the constant name ignoring case. An unknown name returns null instead of
		 * throwing, and callers turn that null into their own message; a null name would throw
		 * from toUpperCase, so callers test for null first.
		 */
		public static OptionType toOptionType(String typeName) {
			try {
				return valueOf(typeName.toUpperCase());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	};

	public static enum ContentType {
		SMILES, MOLFILE;

		/**
		 * Same lookup as toOptionType: case is ignored and an unknown name gives null.
		 */
		public static ContentType toContentType(String typeName) {
			try {
				return valueOf(typeName.toUpperCase());
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
	};

	/** Converts a value before it is passed to the filter program. */
	public static interface Processor {
		public String processData(String value) throws IncorrectInputException;
	}

	private final String name;
	private final String label;
	private final String value;
	private final OptionType optionType;
	private final ContentType contentType;
	private final List<NameValuePair<String, String>> vocabulary;
	private final boolean programParameter;
	/**
	 * null when the element has no processor attribute; getCommandLineValue then returns values
	 * unchanged.
	 */
	protected final Processor processor;

	/**
	 * With no choices and no processor, every non-null value is valid unless the type is INTEGER
	 * or FLOAT.
	 */
	public SimpleOption(String name, String label, String value, OptionType optionType,
		ContentType contentType, boolean isProgramParameter) {
		this.name = name;
		this.label = label;
		this.value = value;
		this.optionType = optionType;
		this.contentType = contentType;
		this.vocabulary = null;
		this.programParameter = isProgramParameter;
		this.processor = null;
	}

	protected SimpleOption(Element optElement) throws IncorrectInputException {
		name = optElement.getAttributeValue("name");
		if (name == null || name.length() == 0) {
			String msg = "Missing option name.";
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, optElement));
		}
		String lab = optElement.getAttributeValue("label");
		// The label falls back to the name.
		label = lab == null ? name : lab;
		value = optElement.getAttributeValue("value");
		String s = optElement.getAttributeValue("type");
		optionType = s == null ? OptionType.STRING : OptionType.toOptionType(s);
		if (optionType == null) {
			String msg = s + ": Invalid type of the option " + name;
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, optElement));
		}
		s = optElement.getAttributeValue("contentType");
		// contentType is optional: an absent attribute stays null, but a present unknown one is an
		// error.
		contentType = s == null ? null : ContentType.toContentType(s);
		if (s != null && contentType == null) {
			String msg = s + ": Invalid content type of the option " + name;
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, optElement));
		}
		// Any value other than exactly "n", including absent, "N" or "no", makes the option a
		// program parameter.
		programParameter = !"n".equals(optElement.getAttributeValue("programParameter"));
		List<?> choices = optElement.getChildren("choice");
		// Without choice children the vocabulary stays null, which isValid reads as "any value
		// allowed". A choice lacking label or value adds a pair holding null.
		if (choices.size() == 0) {
			vocabulary = null;
		} else {
			vocabulary = new ArrayList<>();
			for (Object o : choices) {
				Element c = (Element) o;
				vocabulary.add(NameValuePair.create(c.getAttributeValue("label"), c.getAttributeValue("value")));
			}
		}
		s = optElement.getAttributeValue("processor");
		if (s == null) {
			processor = null;
		} else {
			try {
				// The processor class needs a no-argument constructor that can be called from
				// here. Each option gets its own instance.
				processor = Class.forName(s).asSubclass(Processor.class).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException | ClassCastException e) {
				String msg = s + ": Invalid processor of the option " + name;
				throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, optElement), e);
			}
		}
	}

	public static FilterOptionInterface createOption(Element optElement) throws IncorrectInputException {
		// The type is compared ignoring case, as in toOptionType, so type="FILE" also yields a
		// FileOption; a missing type compares false.
		if (OptionType.FILE.name().equalsIgnoreCase(optElement.getAttributeValue("type"))) {
			return new FileOption(optElement);
		}
		return new SimpleOption(optElement);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public OptionType getOptionType() {
		return optionType;
	}

	@Override
	public ContentType getContentType() {
		return contentType;
	}

	@Override
	public List<NameValuePair<String, String>> getVocabulary() {
		return vocabulary;
	}

	@Override
	public boolean isValid(String val) {
		// The checks run in order: null fails; then any choices decide on their own; then INTEGER
		// and FLOAT are checked by format; other types accept anything. For example, with choices
		// valued "1" and "2", "3" fails even for type INTEGER.
		if (val == null) {
			return false;
		}
		if (vocabulary != null) {
			for (NameValuePair<String, String> nvp : vocabulary) {
				if (val.equals(nvp.getValue())) {
					return true;
				}
			}
			return false;
		}
		if (optionType == OptionType.INTEGER) {
			return DataFormat.isInteger(val);
		}
		if (optionType == OptionType.FLOAT) {
			return DataFormat.isNumeric(val);
		}
		return true;
	}

	@Override
	public boolean isProgramParameter() {
		return programParameter;
	}

	@Override
	public String getCommandLineValue(String userInputValue) throws IncorrectInputException {
		// A null user value falls back to the default, which may itself be null and is then handed
		// on as it is.
		String val = userInputValue == null ? getValue() : userInputValue;
		if (processor == null) {
			return val;
		}
		return processor.processData(val);
	}
}
