/*
 * Narrows session instrumentation to classes that declare javax.jms.TopicSession. Only
 * createPublisher and createSubscriber are hooked, and both go through the inherited
 * instrumentCreation. That code stores the topic's url and name on the returned object when it
 * implements JmsActorNudge.
 */
package org.brilalio.probe.weave.jms;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.ClassDef;

public class JmsTopicSessionWeaver extends JmsSessionWeaver {

    /**
     * If the class implements javax.jms.TopicSession then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef def ) {
        for( String intrfName : def.getInterfaces() ) {
            if( "javax/jms/TopicSession".equals(intrfName) ) return true;
        }

        return false;
    }

    /**
     * Instrument the specific method by name
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        // These two names replace the parent's list, so createProducer, createConsumer and
        // createDurableSubscriber are not hooked by this weaver.
        if( name.equals("createPublisher") ) {
            instrumentCreation( method );
            return true;
        }
        if( name.equals("createSubscriber") ) {
            instrumentCreation( method );
            return true;
        }

        return false;
    }

}
