/*
 * Builds the lists of weavers that NudgeClassVisitor matches against each class it transforms,
 * choosing entries from Configuration flags and from AOP pointcuts parsed once at construction.
 * The visitor picks which build methods to call from the class name prefix. Ordinary classes get
 * the class, superclass and interface chains. JDK, Swing, JDBC, RabbitMQ, Spring web and MongoDB
 * classes get one dedicated chain. Every call returns a new mutable list, which the visitor needs
 * because it removes matched weavers from the superclass and interface chains it holds. Also
 * supplies the JDK-based HTTP connector and reports no disk usage.
 */
package org.brilalio.probe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.brilalio.probe.collector.HttpConnector;
import org.brilalio.probe.collector.JdkHttpConnector;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.spi.NudgeProbe;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.weave.AbstractWeaver;
import org.brilalio.probe.weave.aop.AopPoincut;
import org.brilalio.probe.weave.aop.NudgePointcutWeaver;
import org.brilalio.probe.weave.aop.NudgeTraceAnnotationWeaver;
import org.brilalio.probe.weave.batch.QuartzJobWeaver;
import org.brilalio.probe.weave.corba.CorbaWeaver;
import org.brilalio.probe.weave.ejb.Ejb3Weaver;
import org.brilalio.probe.weave.gwt.GwtRpcWeaver;
import org.brilalio.probe.weave.http.HttpClient3Weaver;
import org.brilalio.probe.weave.jdbc.JdbcConnectWeaver;
import org.brilalio.probe.weave.jdbc.JdbcConnectionWeaver;
import org.brilalio.probe.weave.jdbc.JdbcPreparedStatementWeaver;
import org.brilalio.probe.weave.jdbc.JdbcResultSetWeaver;
import org.brilalio.probe.weave.jdbc.JdbcStatementWeaver;
import org.brilalio.probe.weave.jdk.HttpURLConnectionWeaver;
import org.brilalio.probe.weave.jdk.RunnableWeaver;
import org.brilalio.probe.weave.jdk.TimerTaskWeaver;
import org.brilalio.probe.weave.jetty.JettyJakartaWeaver;
import org.brilalio.probe.weave.jetty.JettyJavaxWeaver;
import org.brilalio.probe.weave.jms.JmsReceiveWeaver;
import org.brilalio.probe.weave.jms.JmsSendWeaver;
import org.brilalio.probe.weave.jmx.MBeanServerWeaver;
import org.brilalio.probe.weave.messaging.RabbitMQChannelWeaver;
import org.brilalio.probe.weave.messaging.RabbitMQConnection;
import org.brilalio.probe.weave.mongodb.MongoClientWeaver;
import org.brilalio.probe.weave.mongodb.MongoClientsWeaver;
import org.brilalio.probe.weave.mongodb.MongoCollectionWeaver;
import org.brilalio.probe.weave.mongodb.MongoDatabaseWeaver;
import org.brilalio.probe.weave.portlet.PortletWeaver;
import org.brilalio.probe.weave.remoting.RmiWeaver;
import org.brilalio.probe.weave.servlet.HttpFilter23Weaver;
import org.brilalio.probe.weave.servlet.HttpJspWriterWeaver;
import org.brilalio.probe.weave.servlet.HttpServlet23Weaver;
import org.brilalio.probe.weave.servlet.HttpServletContextListenerWeaver;
import org.brilalio.probe.weave.servlet.HttpServletWeaver;
import org.brilalio.probe.weave.swing.ActionListenerWeaver;
import org.brilalio.probe.weave.swing.JComponentWeaver;
import org.brilalio.probe.weave.ws.Axis1HttpSenderWeaver;
import org.brilalio.probe.weave.ws.Axis1ServerWeaver;
import org.brilalio.probe.weave.ws.JaxRpcWeaver;
import org.brilalio.probe.weave.ws.WebServiceJakartaWeaver;
import org.brilalio.probe.weave.ws.WebServiceWeaver;

/**
 * A subset of the chains whith java 5 compatible weavers
 */
public class NudgeProbeJava5 implements NudgeProbe {

    /**
     * Logger under the default probe logger name, used here only to trace which optional interface
     * weavers were turned on.
     */
    private final static Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);
    protected final Configuration config;
    /**
     * Pointcuts parsed once from the configuration; buildClassChain wraps each one in a new
     * NudgePointcutWeaver on every call.
     */
    protected final List<AopPoincut> aopList;
    protected final JvmInfo jvmInfo;

    /**
     * config must be non-null and is checked before the pointcuts are parsed from it; jvmInfo is
     * stored as given and handed to each JComponentWeaver.
     */
    public NudgeProbeJava5(Configuration config, JvmInfo jvmInfo) {
        Checker.checkArgument(null != config);
        this.config = config;
        this.aopList = AopPoincut.parseList(config.getAopPointcuts());
        this.jvmInfo = jvmInfo;
    }

    @Override
    public List<DiskUsage> getDiskUsage() {
        // Disk usage is not reported at this level; the shared empty list is immutable, so callers
        // must not add to it.
        return Collections.emptyList();
    }

    @Override
    public HttpConnector newHttpConnector() {
        // Connector built on the JDK's own HTTP support, configured from the connector section of
        // the configuration.
        return new JdkHttpConnector(config.getConnectorConfig());
    }

    @Override
    public List<AbstractWeaver> buildJdkChain() {
        // The visitor uses this as the class chain for classes under java/ and sun/, so only
        // HttpURLConnection instrumentation applies there.
        List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        lst.add(new HttpURLConnectionWeaver());
        return lst;
    }

    @Override
    public List<AbstractWeaver> buildJdbcInterfaceChain() {

        // The visitor applies this as the interface chain for JDBC driver, pool and
        // java.sql/javax.sql classes; buildInterfaceChain also appends a fresh copy so other
        // classes that implement JDBC interfaces are matched too.
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        //logs connection creation
        lst.add(new JdbcConnectionWeaver(config));
        // instruments driver connect methods
        lst.add(new JdbcConnectWeaver(config));
        // instruments PreparedStatement set and execute methods
        lst.add(new JdbcPreparedStatementWeaver(config));
        // instruments Statement execute methods
        lst.add(new JdbcStatementWeaver(config));
        lst.add(new JdbcResultSetWeaver(config));
        return lst;
    }

    @Override
    public List<AbstractWeaver> buildSpringWebSuperClassChain() {
        // Used for org/springframework/web classes. For those the visitor also walks up their
        // superclasses, so servlet and portlet weavers can match through an inherited base class.
        // Unlike buildSuperClassChain it has no GWT or Swing weaver.
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        addServlet(lst);
        addPortlet(lst);
        if (config.isRumActivated()) {
            lst.add(new HttpJspWriterWeaver());
        }

        return lst;
    }

    private void addPortlet(List<AbstractWeaver> lst) {
        // The portlet weaver is listed only when portlet logging is enabled.
        if (config.isLogPortlet()) {
            lst.add(new PortletWeaver());
        }
    }

    @Override
    public List<AbstractWeaver> buildSuperClassChain() {
        // Superclass chain for ordinary classes; the visitor drops each weaver from this list once
        // it matches, so each one instruments a class at most once per transform.
        List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        addServlet(lst);

        addPortlet(lst);

        // instruments gwt rpc service extending RemoteServiceServlet
        lst.add(new GwtRpcWeaver());

        // JComponentWeaver is also the whole of buildSwingChain, which covers javax/swing classes;
        // this entry covers classes outside that package.
        lst.add(new JComponentWeaver(jvmInfo));
        // The JSP writer weaver is listed only when isRumActivated holds, here and in the Spring
        // web chain.
        if (config.isRumActivated()) {
            lst.add(new HttpJspWriterWeaver());
        }
        return lst;
    }

    @Override
    public List<AbstractWeaver> buildClassChain(ClassLoader classLoader) {

        // Class chain for ordinary classes; unlike the superclass and interface chains, the
        // visitor keeps this list intact and tries every weaver in this order.
        List<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();

        // instruments the EJB3 SessionBean which implement business interfaces
        if (config.isEjb3Logged()) {
            lst.add(new Ejb3Weaver());
        }
        if (config.isWebServiceLogged()) {
            // instruments web service classes using the javax.jws.WebService annotation
            lst.add(new WebServiceWeaver());
            // Both the javax and jakarta web service weavers are listed under the same flag.
            lst.add(new WebServiceJakartaWeaver());
        }

        // log message handler
        lst.add(new JaxRpcWeaver());

        // Axis1 Server: before processing a request
        lst.add(new Axis1ServerWeaver());

        // Axis1 Client: before trasnmitting a message
        lst.add(new Axis1HttpSenderWeaver());

        // instruments method using the Nudgetrace annotation
        lst.add(new NudgeTraceAnnotationWeaver());

        // instruments Quartz jobs
        lst.add(new QuartzJobWeaver());

        // adds a weaver for each configured AOP pointcut
        for (AopPoincut pc : aopList) {
            // One weaver per parsed pointcut; an empty pointcut list adds none.
            lst.add(new NudgePointcutWeaver(pc));
        }

        // The javax and jakarta Jetty weavers are always both listed, with no configuration flag.
        lst.add(new JettyJavaxWeaver());
        lst.add(new JettyJakartaWeaver());

        // apache http
        lst.add(new HttpClient3Weaver());

        return lst;
    }

    private void addServlet(List<AbstractWeaver> lst) {
        // Servlet versions after 2.3 get weavers gated by their own flags; older containers always
        // get both the 2.3 filter and servlet weavers, whatever isLogServlet says.
        if (config.isServletVersionPost_2_3()) {
            if (config.isLogServlet()) {
                lst.add(new HttpServletWeaver());
            }
            if (config.isLogServletContextListener()) {
                lst.add(new HttpServletContextListenerWeaver());
            }
        } else {
            lst.add(new HttpFilter23Weaver());
            lst.add(new HttpServlet23Weaver());

        }
    }

    @Override
    public List<AbstractWeaver> buildInterfaceChain() {
        // Interface chain for ordinary classes: JMX, JMS, JDBC, Swing listener and MongoDB
        // weavers, then the optional thread, timer task, RMI and Corba weavers.
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        // instruments javax.management.MBeanServer implementations

        lst.add(new MBeanServerWeaver());

        // Sends a message
        lst.add(new JmsSendWeaver());

        // Receives a message
        lst.add(new JmsReceiveWeaver());

        // trace sql processing
        lst.addAll(buildJdbcInterfaceChain());

        lst.add(new ActionListenerWeaver());

        // Appending the MongoDB chain lets ordinary classes match those weavers here too,
        // alongside the dedicated chain the visitor uses for com/mongodb/client/internal and
        // MongoClients.
        lst.addAll(buildMongoChain());

        // Thread
        if (config.isLogRunnable()) {
            // Each optional weaver logs its state at finest level on every call, so these lines
            // repeat for each ordinary class transformed.
            log.finest("Thread instrumentation activated");
            lst.add(new RunnableWeaver());
        } else {
            log.finest("Thread instrumentation deactivated");
        }

        // Timer task
        if (config.isTimerTaskActivated()) {
            lst.add(new TimerTaskWeaver());
            log.finest("Timer task instrumentation activated");
        } else {
            log.finest("Timer task instrumentation deactivated");
        }

        // Remote method
        if (config.isRmiActivated()) {
            lst.add(new RmiWeaver());
            log.finest("RMI instrumentation activated");
        } else {
            log.finest("RMI instrumentation deactivated");
        }

        // Corba
        if (config.isCorbaActivated()) {
            lst.add(new CorbaWeaver());
            log.finest("Corba instrumentation activated");
        } else {
            log.finest("Corba instrumentation deactivated");
        }

        return lst;
    }

    @Override
    public List<AbstractWeaver> buildSwingChain() {
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        // The visitor applies this as a superclass chain for javax/swing classes.
        lst.add(new JComponentWeaver(jvmInfo));
        return lst;
    }

    @Override
    public List<AbstractWeaver> buildInterfaceRabbitMQDriver() {
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        // The visitor applies this as the interface chain for com/rabbitmq/client classes.
        lst.add(new RabbitMQConnection());

        lst.add(new RabbitMQChannelWeaver());
        return lst;
    }

    @Override
    public List<AbstractWeaver> buildMongoChain() {
        ArrayList<AbstractWeaver> lst = new ArrayList<AbstractWeaver>();
        // Used as the class chain for com/mongodb/client/internal classes and MongoClients, and
        // appended to buildInterfaceChain.
        lst.add(new MongoCollectionWeaver());
        lst.add(new MongoClientWeaver());
        lst.add(new MongoDatabaseWeaver());
        lst.add(new MongoClientsWeaver());

        return lst;
    }

}
