/*
 * Instruments classes that declare javax.jms.MessageProducer so that each send is reported to the
 * probe logger. beforeInstrument runs first on the class: it adds a url field and a
 * destination-name field, their accessors, and the JmsActorNudge interface. instrument then wraps
 * each send method with entering, error and exiting calls. JmsSessionWeaver's instrumentCreation
 * fills the two fields when a session creates the producer. The exit code reads them back through
 * JmsActorNudge and reports a topic-publish or queue-send event.
 */
package org.brilalio.probe.weave.jms;

import java.util.logging.Level;

import org.brilalio.javassist.CannotCompileException;
import org.brilalio.javassist.ClassPool;
import org.brilalio.javassist.CtClass;
import org.brilalio.javassist.CtField;
import org.brilalio.javassist.CtMethod;
import org.brilalio.javassist.CtNewMethod;
import org.brilalio.javassist.NotFoundException;
import org.brilalio.probe.util.Logger;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.ClassDef;

public class JmsMessageProducerWeaver extends AbstractWeaver {

    /**
     * Used only to note, at FINE level, that javax.jms.JMSException could not be found in the
     * class pool.
     */
    private static final Logger log = Logger.getLogger( "org.brilalio" );

    /**
     * If the class implements javax.jms.MessageProducer then we want to instrument it
     */
    @Override
    public boolean matches( ClassDef def ) {
        // Interface names arrive in slash-separated internal form, so the comparison uses
        // "javax/jms/MessageProducer" rather than the dotted name.
        for( String intrfName : def.getInterfaces() ) {
            if( "javax/jms/MessageProducer".equals(intrfName) ) return true;
        }

        return false;
    }

    @Override
    public void beforeInstrument( CtClass clazz ) throws CannotCompileException, NotFoundException {
        // A class that already lists JmsActorNudge has had its fields and accessors added, so
        // returning here keeps them from being added a second time.
        if( clazz.getInterfaces() != null ) {
            for( CtClass ctClass : clazz.getInterfaces() ) {
                if( JmsActorNudge.class.getName().equals(ctClass.getName()) ) return;
            }
        }
        // Both fields start as null and stay null until a session's create method sets them, so
        // the exit code may report null url and name.
        clazz.addField( CtField.make("private java.lang.String nudgeUrl;",clazz) );
        clazz.addField( CtField.make("private java.lang.String nudgeDestinationName;",clazz) );

        String setUrl = "public void nudgeSetUrl(String url) { this.nudgeUrl = url; } ";
        String getUrl = "public java.lang.String nudgeGetUrl() { return this.nudgeUrl; } ";
        String setDestination = "public void nudgeSetDestinationName(String destinationName) { this.nudgeDestinationName = destinationName; } ";
        String getDestination = "public java.lang.String nudgeGetDestinationName() { return this.nudgeDestinationName; } ";

        clazz.addMethod( CtNewMethod.make(setUrl,clazz) );
        clazz.addMethod( CtNewMethod.make(getUrl,clazz) );
        clazz.addMethod( CtNewMethod.make(setDestination,clazz) );
        clazz.addMethod( CtNewMethod.make(getDestination,clazz) );

        // The interface is added after the accessors exist, so the class implements it with the
        // methods just made; the instanceof test in buildSend's exit code depends on this.
        clazz.addInterface( clazz.getClassPool().get(JmsActorNudge.class.getName()) );
    }

    /**
     * Instrument the specific method by name
     */
    @Override
    public boolean instrument( CtMethod method ) throws CannotCompileException, NotFoundException {
        String name = method.getName();

        // Every overload named send is matched, whatever its parameters; buildSend picks the
        // message argument from the signature.
        if( name.equals("send") ) {
            buildSend( method );
            return true;
        }

        return false;
    }

    /**
     * Instrument a send() method
     */
    protected void buildSend( CtMethod method ) throws CannotCompileException, NotFoundException {
        StringBuffer buf = new StringBuffer();
        buf.append( "{ " );
        buf.append( "  org.brilalio.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "  logger.enteringJMS(); " );
        buf.append( "} " );
        method.insertBefore( buf.toString() );

        buf = new StringBuffer(1000);
        buf.append( "{ " );
        buf.append( "   org.brilalio.probe.NudgeLogger nudge = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "   nudge.logJMSError(); " );
        buf.append( "   throw $e; " );
        buf.append( "} " );
        // addCatch wraps the whole body; the handler logs the error and rethrows $e, so callers
        // still get the same JMSException. If the class pool lacks JMSException, the catch is
        // skipped and only a FINE message is logged.
        ClassPool cp = method.getDeclaringClass().getClassPool();
        try {
            method.addCatch( buf.toString(), cp.get("javax.jms.JMSException") );
        } catch( NotFoundException e ) {
            log.log( Level.FINE, "[NUDGE] JmsMessageProducerHandler - javax.jms.JMSException not found", e );
        }

        buf = new StringBuffer();
        buf.append( "{ " );
        buf.append( "\torg.nudge.probe.NudgeLogger logger = org.brilalio.probe.LoggerFactory.getLogger(); " );
        buf.append( "\tif (this instanceof org.brilalio.probe.weave.jms.JmsActorNudge) {" );
        buf.append( "\t\tjava.lang.Object nudgeDestination;" );
        // send(Message) and send(Message,int,int,long) carry the message as $1; the other
        // overloads, such as send(Destination,Message), put the destination first, so the message
        // is $2.
        if( "(Ljavax/jms/Message;)V".equals(method.getSignature()) || "(Ljavax/jms/Message;IIJ)V".equals(method.getSignature()) ) {
            buf.append( "\t\tnudgeDestination = ((javax.jms.Message)$1).getJMSDestination();" );
        } else {
            buf.append( "\t\tnudgeDestination = ((javax.jms.Message)$2).getJMSDestination();" );
        }
        buf.append( "\t\tif (nudgeDestination != null) {" );
        buf.append( "\t\t\tString nudgeDestinationName = ((org.brilalio.probe.weave.jms.JmsActorNudge)this).nudgeGetDestinationName();" );
        buf.append( "\t\t\tString nudgeUrl = ((org.brilalio.probe.weave.jms.JmsActorNudge)this).nudgeGetUrl();" );
        buf.append( "\t\t\tif( nudgeDestination instanceof javax.jms.Topic ) { " );
        buf.append( "\t\t\t\tlogger.exitingJMS(org.brilalio.probe.EventType.JMS_TOPIC_PUB, nudgeUrl, nudgeDestinationName);" );
        buf.append( "\t\t\t} else if( nudgeDestination instanceof javax.jms.Queue ) { " );
        buf.append( "\t\t\t\tlogger.exitingJMS(org.brilalio.probe.EventType.JMS_QUEUE_SEND, nudgeUrl, nudgeDestinationName);" );
        buf.append( "\t\t\t}" );
        buf.append( "\t\t}" );
        buf.append( "\t}" );
        buf.append( "}" );
        // With the second argument true the code also runs when send throws. A null destination
        // logs nothing, and so does one that is neither a Topic nor a Queue.
        method.insertAfter( buf.toString(), true );
    }

}
