/*
 * Narrows session instrumentation to classes that declare javax.jms.QueueSession and hooks only
 * createReceiver. The inherited instrumentCreation then copies the queue's url and name into the
 * returned receiver.
 */
package org.brilalio.probe.weave.jms;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.ClassDef;

public class JmsQueueSessionWeaver extends JmsSessionWeaver {

    /**
     * If the class implements javax.jms.QueueSession then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef def ) {
        for( String intrfName : def.getInterfaces() ) {
            if( "javax/jms/QueueSession".equals(intrfName) ) return true;
        }

        return false;
    }

    /**
     * Instrument the specific method by name
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        // This replaces the parent's method list, so createProducer and createConsumer are not
        // hooked when this weaver is the one applied.
        if( name.equals("createReceiver") ) {
            instrumentCreation( method );
            return true;
        }

        return false;
    }

}
