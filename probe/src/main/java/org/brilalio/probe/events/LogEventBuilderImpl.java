/*
 * Collects the details of one instrumented method call through chained setters, then drives an
 * event handler on entry and exit while also serving as the context that handler reads from.
 * entering() pushes an instrumentation point on the shared NudgeStack, loads the handler class by
 * name, stores the handler on that point and calls onEntering. exiting() stamps the end time,
 * reuses the stored handler (or loads a fresh one) for onExiting, and pops the point. The getters
 * expose the target, parameters, context objects, return value, exception and reflected
 * annotations to the handler, and method and type must be set before either event.
 */
package org.brilalio.probe.events;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.brilalio.probe.Configuration;
import org.brilalio.probe.ProxyClassLoader;
import org.brilalio.probe.Util;
import org.brilalio.probe.log.Level;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;

public class LogEventBuilderImpl implements LogEventBuilder, EventContext {
   private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);
   private final NudgeStack stack;
   private final Configuration config;
   private String type;
   private String method;
   private String alias;
   private String handlerClass;
   /**
    * Parameters and context objects keep the order of the methodParam and methodContext calls, so
    * the index passed to getMethodParam or getMethodContext is the position of that call; null
    * elements are allowed.
    */
   private List<Object> methodParams;
   private List<Object> methodContext;
   private Object methodTarget;
   private Class<?> methodTargetType;
   private Throwable thrownException;
   private Object returnValue;

   public LogEventBuilderImpl(NudgeStack stack, Configuration config) {
      Checker.checkArgument(null != stack);
      Checker.checkArgument(null != config);
      this.stack = stack;
      this.config = config;
      this.methodParams = new ArrayList<Object>();
      this.methodContext = new ArrayList<Object>();
   }

   public LogEventBuilder handler(String handlerClass) {
      this.handlerClass = notEmptyValue(handlerClass);
      return this;
   }

   public LogEventBuilder type(String type) {
      this.type = notEmptyValue(type);
      return this;
   }

   public LogEventBuilder methodTargetType(Class<?> type) {
      Checker.checkArgument(null != type);
      this.methodTargetType = type;
      return this;
   }

   public LogEventBuilder methodTarget(Object target) {
      Checker.checkArgument(null != target);
      this.methodTarget = target;
      // The target's runtime class also becomes methodTargetType, which getClassName,
      // getPackageName and the annotation lookups rely on; a later methodTargetType call overrides
      // it.
      return methodTargetType(target.getClass());
   }

   public LogEventBuilder method(String method) {
      this.method = notEmptyValue(method);
      return this;
   }

   public LogEventBuilder methodParam(Object o) {
      methodParams.add(o);
      return this;
   }

   public LogEventBuilder methodContext(Object o) {
      methodContext.add(o);
      return this;
   }

   public LogEventBuilder alias(String alias) {
      // Unlike the other string setters, a null or empty alias is ignored instead of rejected, so
      // an earlier alias is kept.
      if (null != alias && alias.length() > 0) {
         this.alias = alias;
      }
      return this;
   }

   public LogEventBuilder thrownException(Throwable exception) {
      // Null is accepted and clears a previously set exception.
      this.thrownException = exception;
      return this;
   }

   public LogEventBuilder returnValue(Object returnValue) {
      this.returnValue = returnValue;
      return this;
   }

   private static String notEmptyValue(String value) {
      Checker.checkArgument(null != value && value.length() > 0);
      return value;
   }

   private void checkMandatoryFields() {
      Checker.checkState(null != method, "missing mandatory method");
      Checker.checkState(null != type, "missing mandatory type");
   }

   @Override
   public void entering() {
      checkMandatoryFields();
      Checker.checkState(null == returnValue, "entering event should not have a return value");
      Checker.checkArgument(null == thrownException, "entering event should not have a thrown exception");

      // The point is pushed before the handler is looked up, so setCurrentHandler has a top point
      // to attach to and the handler's getInstrumentationPoint returns this call's point.
      InstrumentationPoint ip = stack.pushInstrumentationPoint(method, type, System.currentTimeMillis());
      ip.setAlias(alias);

      try {
         EventHandler handler = getHandler(handlerClass);
         stack.setCurrentHandler(handler);
         handler.onEntering(this);
      } finally {
         debugMessage("%s %s %s", type, ">>", method);
         stack.startCurrentInstrumentationPoint();
      }
   }


   public void exiting() {
      checkMandatoryFields();
      // At most one of exception and return value may be set; neither is also valid.
      Checker.checkState(null == thrownException || null == returnValue, "thrown exception or return value expected, not both");
      Checker.checkState(null != handlerClass, "handler class required");

      InstrumentationPoint ip = stack.getCurrentInstrumentationPoint();
      debugMessage("%s %s %s", type, "<<", method);
      // With no current point there is nothing to finish or pop, so the call only logs and
      // returns.
      if (null == ip) {
         return;
      }

      ip.setEndTime(System.currentTimeMillis());

      try {
         // The handler stored at entering is preferred so the same instance sees both events; a
         // new instance is created only when none was stored.
         EventHandler handler = stack.getCurrentHandler();
         if (null == handler) {
            handler = getHandler(handlerClass);
         }
         handler.onExiting(this);
      } finally {
         stack.popInstrumentationPoint();
      }
   }

   /**
    * Loads the class through this class's own loader without initializing it, creates it through
    * its no-argument constructor, and wraps every reflective failure in IllegalStateException.
    */
   private EventHandler getHandler(String handlerClass) {
      Checker.checkArgument(null != handlerClass, "handler class required");

      ClassLoader cl = getClass().getClassLoader();
      EventHandler result;
      try {
         result = (EventHandler) Class.forName(handlerClass, false, cl).newInstance();
      } catch (InstantiationException e) {
         throw new IllegalStateException(e);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
      
      // Under a ProxyClassLoader the superclass chain is walked up to, but excluding,
      // BaseEventHandler and Object, and any class loaded by a non-bootstrap loader that is not a
      // ProxyClassLoader is rejected.
      if (cl instanceof ProxyClassLoader) {
         for (Class<?> type = result.getClass(); null != type && type != Object.class
               && type != BaseEventHandler.class; type = type.getSuperclass()) {
            if (!type.isInterface() && type.getClassLoader() != null 
                  && !(type.getClassLoader() instanceof ProxyClassLoader)) {
               throw new IllegalStateException("handler class (or parent class) not loaded in proxy classloader : " + type);
            }
         }
      }
      return result;
   }

   private void debugMessage(String template, Object... params) {
      if (!log.isLoggable(Level.FINEST)) {
         return;
      }
      // Indents by one space per depth level of the current point; entering logs after the push
      // and exiting before the pop, so both lines of one call get the same indent.
      StringBuilder padding = new StringBuilder();
      InstrumentationPoint ip = stack.getCurrentInstrumentationPoint();
      if (null != ip) {
         for (int i = 0; i < ip.getDepth(); i++) {
            padding.append(" ");
         }
      }
      log.finest(padding + template, params);
   }

   public String getMethodFullName() {
      return method;
   }

   public String getMethodName() {
      // Takes the text between the last dot before the first parenthesis and that parenthesis, for
      // example "a.B.run()" has the parenthesis at 7, the loop stops at the dot at 3, and
      // substring(4, 7) gives "run".
      int parenThesis = method.indexOf('(');
      int start;
      for (start = parenThesis; 0 < start && method.charAt(start) != '.'; start--);
      return method.substring(start + 1, parenThesis);
   }

   @Override
   public String getClassName() {
      return methodTargetType.getSimpleName();
   }

   public String getPackageName() {
      return methodTargetType.getPackage().getName();
   }

   @Override
   public <T extends Annotation> T getMethodAnnotation(Class<T> annotationType) {
      // The reflected method is resolved again on each call from the stored method string and the
      // target type's loader; failing to resolve it is a state error here, whereas
      // getParamAnnotation returns null instead.
      java.lang.reflect.Method method = Util.getMethod(this.method, methodTargetType.getClassLoader());
      Checker.checkState(null != method);
      return method.getAnnotation(annotationType);
   }

   @Override
   public Annotation[] getMethodAnnotations() {
      java.lang.reflect.Method method = Util.getMethod(this.method, methodTargetType.getClassLoader());
      Checker.checkState(null != method);
      return method.getDeclaredAnnotations();
   }

   @Override
   public <T> T getMethodParam(int i, Class<T> type) {
      // The index must lie within the recorded parameters; a value of another type raises
      // ClassCastException from the cast, while a null element is returned as null.
      Checker.checkArgument(0 <= i && i < methodParams.size());
      return type.cast(methodParams.get(i));
   }

   @Override
   public <T> T getFirstParamOfType(Class<T> type) {
      // Null parameters are skipped and the first match in call order wins, including subclasses
      // of the requested type; null when none matches.
      for (Object param : methodParams) {
         if (null != param && type.isAssignableFrom(param.getClass())) {
            return type.cast(param);
         }
      }
      return null;
   }

   @Override
   public <T> T getMethodContext(int i, Class<T> type) {
      Checker.checkArgument(0 <= i && i < methodContext.size());
      return type.cast(methodContext.get(i));
   }

   @Override
   public <T extends Annotation> T getParamAnnotation(int i, Class<T> annotationType) {
      java.lang.reflect.Method method = Util.getMethod(this.method, methodTargetType.getClassLoader());
      if (null == method) {
         return null;
      }

      Annotation[][] parameterAnnotations = method.getParameterAnnotations();
      Annotation[] paramAnnotations = parameterAnnotations[i];
      
      for (Annotation paramAnnotation : paramAnnotations) {
         // Only an exact annotation type match is returned, not a subtype.
         if (paramAnnotation.annotationType().equals(annotationType)) {
            return annotationType.cast(paramAnnotation);
         }
      }
      return null;
   }

   public List<Object> getMethodParams() {
      // A read-only view over the live list, so parameters added later still show through it.
      return Collections.unmodifiableList(methodParams);
   }

   @Override
   public <T> T getReturnValue(Class<T> type) {
      // A null return value casts to null; a value of another type raises ClassCastException.
      return type.cast(returnValue);
   }

   @Override
   public Throwable getThrownException() {
      return thrownException;
   }

   @Override
   public boolean hasThrownException() {
      return null != thrownException;
   }

   @Override
   public <T> T getMethodTarget(Class<T> type) {
      return type.cast(methodTarget);
   }

   @Override
   public InstrumentationPoint getInstrumentationPoint() {
      // During entering and exiting the top of the stack is this call's point.
      return stack.getCurrentInstrumentationPoint();
   }

   @Override
   public ProtocolFacade getProtocol() {
      ProtocolFacade protocol = stack.getCurrentProtocolFacade();
      // The facade exists only between the start and the sending of a transaction-defining point.
      Checker.checkState(null != protocol, "unable to get protocol, transaction probably not started, or called from EventHandler.entering(...)");
      return protocol;
   }

   @Override
   public Configuration getConfig() {
      return config;
   }
}
