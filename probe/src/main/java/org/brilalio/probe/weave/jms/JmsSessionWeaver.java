package org.brilalio.probe.weave.jms;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.util.Logger;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

/**
 * Weaves javax.jms.Session implementations so that each producer or consumer they create carries
 * the URL and destination name of its destination.
 */
public class JmsSessionWeaver extends AbstractWeaver {

    private static final Logger log = Logger.getLogger( "org.brilalio" );

    /**
     * If the class implements javax.jms.Session then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef def ) {
        for( String intrfName : def.getInterfaces() ) {
            if( "javax/jms/Session".equals(intrfName) ) return true;
        }

        return false;
    }

    /**
     * Instrument the specific method by name
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        // Every overload of these names is woven, and each one must take the destination as its
        // first argument.
        if( name.equals("createProducer") ) {
            instrumentCreation( method );
            return true;
        }
        if( name.equals("createConsumer") ) {
            instrumentCreation( method );
            return true;
        }
        if( name.equals("createDurableSubscriber") ) {
            instrumentCreation( method );
            return true;
        }

        return false;
    }

    /**
     * Instrument a create*() method
     */
    protected void instrumentCreation( CtMethod method ) throws CannotCompileException, NotFoundException {
        StringBuffer buf = new StringBuffer();
        buf.append( "{ " );
        // The guard leaves results that are not woven as JmsActorNudge alone, and an anonymous
        // producer's null destination. The cast of $1 to JmsDestinationNudge assumes the
        // destination class was woven with that interface.
        buf.append( "\tif ($_ instanceof org.brilalio.probe.weave.jms.JmsActorNudge && $1 != null) {" );
        buf.append( "\t\t((org.brilalio.probe.weave.jms.JmsActorNudge)$_).nudgeSetUrl(((org.brilalio.probe.weave.jms.JmsDestinationNudge)$1).nudgeGetUrl());" );
        // A destination that is neither a Queue nor a Topic keeps the URL but has no destination
        // name set.
        buf.append( "\t\tif ($1 instanceof javax.jms.Queue) {   ");
        buf.append( "\t\t\t((org.brilalio.probe.weave.jms.JmsActorNudge)$_).nudgeSetDestinationName(((javax.jms.Queue)$1).getQueueName());" );
        buf.append( "\t\t} else if ($1 instanceof javax.jms.Topic) {" );
        buf.append( "\t\t\t((org.brilalio.probe.weave.jms.JmsActorNudge)$_).nudgeSetDestinationName(((javax.jms.Topic)$1).getTopicName());" );
        buf.append( "\t\t}" );
        buf.append( "\t} " );
        buf.append( "} " );
        // Because the block runs as a finally, $_ can be null when the create call throws, and the
        // instanceof check then skips it.
        method.insertAfter( buf.toString(), true );
    }
}
