/*
 * Applies the message producer instrumentation to classes that declare javax.jms.TopicPublisher.
 * It inherits beforeInstrument, so the url and destination fields and JmsActorNudge are added, and
 * it wraps publish instead of send.
 */
package org.brilalio.probe.weave.jms;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.weave.ClassDef;

public class JmsTopicPublisherWeaver extends JmsMessageProducerWeaver {

    /**
     * If the class implements javax.jms.TopicPublisher then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef def ) {
        for( String intrfName : def.getInterfaces() ) {
            if( "javax/jms/TopicPublisher".equals(intrfName) ) return true;
        }

        return false;
    }

    /**
     * Instrument the specific method by name
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        // publish(Message) and publish(Message,int,int,long) take the message as $1 in buildSend;
        // publish(Topic,Message) takes it as $2.
        if( name.equals("publish") ) {
            buildSend( method );
            return true;
        }

        return false;
    }

}
