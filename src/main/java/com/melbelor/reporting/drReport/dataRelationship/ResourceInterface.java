/*
 * Declares a data-relationship object that reports its resource type.
 */
package com.melbelor.reporting.drReport.dataRelationship;

public interface ResourceInterface extends DRObjectInterface {
    public XMLConstants.ResourceType getType();
}
