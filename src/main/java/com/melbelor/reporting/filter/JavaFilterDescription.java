/*
 * Describes a filter whose engine runs in the same JVM as the program. The constructor resolves
 * the class named by className once and keeps its (HitIteratorInterface, Filter) constructor, so
 * createEngine only has to call it for each run. This class rejects no input: validateInput
 * returns null and validateFilterDescription checks nothing.
 */
package com.melbelor.reporting.filter;

import com.melbelor.reporting.HitIteratorInterface;
import com.melbelor.reporting.filter.engine.Engine;
import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.jdom.Element;

/**
 * A filter run inside the program: the attribute className names an {@link Engine} subclass
 * with a constructor (HitIteratorInterface, Filter).
 */
public class JavaFilterDescription extends FilterDescription {

	/**
	 * Resolved in the constructor, so a bad className fails while the configuration is read, not
	 * when a filter runs.
	 */
	private final Constructor<? extends Engine> engineConstructor;

	public JavaFilterDescription(Element engineEle) throws IncorrectInputException {
		super(engineEle);
		String className = engineEle.getAttributeValue("className");
		try {
			engineConstructor = Class.forName(className).asSubclass(Engine.class)
				.getConstructor(HitIteratorInterface.class, Filter.class);
		} catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
			String msg = className + ": Not an engine class with a constructor (HitIteratorInterface, Filter).";
			throw new IncorrectInputException(new Message(msg, Message.Level.ERROR, engineEle), e);
		}
	}

	@Override
	public Message[] validateInput(Map<String, String> inputVals) {
		// null means no messages, so every input map passes.
		return null;
	}

	@Override
	public Engine createEngine(HitIteratorInterface parentHits, Filter filter) throws IllegalAccessException,
		InstantiationException, InvocationTargetException {
		// Each call builds a new engine; anything the engine constructor throws arrives wrapped in
		// InvocationTargetException.
		return engineConstructor.newInstance(parentHits, filter);
	}

	@Override
	public void validateFilterDescription(Element descElement) throws IncorrectInputException {
	}
}
