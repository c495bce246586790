package org.brilalio.probe.weave.jakartars;

/** What kind of method matched ? */
public enum MatchType {
    /** Method does not match . */
    NO_MATCH,
    /** Return the content of a resource. */
    RESOURCE_CONTENT,
    /** Return a sub-resource. */
    SUB_RESOURCE
}
