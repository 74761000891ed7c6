package com.melbelor.reporting.drReport.dataRelationship;

import com.melbelor.utility.Message;
import com.melbelor.utility.exception.IncorrectInputException;

import java.util.List;
import java.util.regex.Pattern;

import org.jdom.Element;

public abstract class Resource implements DRObjectInterface {
    /**
     * Matches a placeholder such as "#col-3#"; group 1 captures the digits, here "3".
     */
    protected static final Pattern COL_PH = Pattern.compile("#col-([0-9]+)#");
    
    /**
     * Create a new Resource.
     * As <code>resourceEle</code> is known to be correct the XML is not validated 
     * for correct input. If non-correct input is assigned the behavior of this class
     * is not defined.
     * 
     * @param resourceEle   RESOURCE XML element
     * @return new Resource instance
     * @throws IncorrectInputException incorrect XML
     */
    @SuppressWarnings("unchecked")
    public static Resource create(Element resourceEle) throws IncorrectInputException {
        List<Element> list = resourceEle.getChildren();
        // The assert runs only when assertions are enabled. Otherwise any extra children are
        // ignored, and get(0) fails if there are none.
        assert list.size() == 1 : "RESOURCE element can only have one child element.";
        
        Element resourceChildEle = list.get(0);
        
        // The subclass is chosen from the child element's name; any other name reaches the final
        // branch.
        XMLConstants.ResourceType resType = XMLConstants.ResourceType.toResourceType(resourceChildEle.getName());
        
        if (resType == XMLConstants.ResourceType.LISTVALUE) {
            return new ListValueResource(resourceChildEle);
        } else if (resType == XMLConstants.ResourceType.LINK) {
            return new LinkResource(resourceChildEle);
        } else if (resType == XMLConstants.ResourceType.CHECKBOX) {
            return new CheckboxResource(resourceChildEle);
        } else if (resType == XMLConstants.ResourceType.TEXTBOX) {
        	return new TextboxResource(resourceChildEle);
        } else if (resType == XMLConstants.ResourceType.GRAPHDATA) {
            return new GraphDataResource(resourceChildEle);
        } else {
            String s = resourceChildEle.getName() + ": Unknown resource type.";
            throw new IncorrectInputException(new Message(s, Message.Level.ERROR, null));
        }
    }
    
    XMLConstants.ResourceType resourceType;
    
    /**
     * Create a new Resource.
     * 
     * @param type  Resource type
     */
    protected Resource(XMLConstants.ResourceType type) {
        this.resourceType = type;
    }
    
    public XMLConstants.ResourceType getType() {
        return this.resourceType;
    }
    
    public boolean isEnabled() {
    	// Every resource is enabled unless a subclass overrides this.
    	return true;
    }
}
