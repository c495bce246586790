package org.brilalio.probe.util;

/**
 * Static precondition helpers. A failed check always throws an unchecked exception.
 */
public class Checker {
    private Checker(){}

    /**
     * @throws IllegalArgumentException if condition is false
     */
    public static void checkArgument(boolean condition, String argumentName){
        if(!condition){
            // A null name still gives a message, just a generic one.
            String msg = null != argumentName ?
                    "invalid value for argument : " + argumentName
                    : "unexpected argument value"
                    ;
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * @throws IllegalArgumentException if condition is false
     */
    public static void checkArgument(boolean condition){
        checkArgument(condition, null);
    }

    /**
     * @throws IllegalStateException if condition is false
     */
    public static void checkState(boolean condition, String conditionDesc){
        if(!condition){
            // A null description gives the plain "unexpected state" message.
            String msg = null != conditionDesc ?
                    "unexpected state : " + conditionDesc
                    : "unexpected state"
                    ;
            throw new IllegalStateException(msg);
        }
    }

    /**
     * @throws IllegalStateException if condition is false
     */
    public static void checkState(boolean condition){
        checkState(condition, null);
    }
}
