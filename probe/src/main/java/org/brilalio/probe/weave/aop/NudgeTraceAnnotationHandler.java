/*
 * Handles methods carrying the Trace annotation. On entry, it marks the instrumentation point as
 * defining a transaction or an output layer, depending on the annotation's scope. On exit, it
 * resolves a type, a code and extended codes, then writes them to the protocol. If the annotation
 * names a handler class, that class is built by reflection with the current call, and its values
 * override the annotation's. Transaction scope sets fields on the protocol directly, while layer
 * scope creates or updates a layer item using the point's start time and adds the call to it.
 */
package org.brilalio.probe.weave.aop;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.brilalio.probe.CustomHandler;
import org.brilalio.probe.MethodCall;
import org.brilalio.probe.Scope;
import org.brilalio.probe.Trace;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.EventHandler;
import org.brilalio.probe.events.ExtendedCode;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;
import org.brilalio.probe.util.Checker;

@SuppressWarnings("deprecation")
public class NudgeTraceAnnotationHandler implements EventHandler {

  @Override
  public void onEntering(EventContext context) {
    
    Trace trace = context.getMethodAnnotation(Trace.class);
    Checker.checkState(null != trace);
    Checker.checkState(null != trace.scope());
    
    InstrumentationPoint ip = context.getInstrumentationPoint();
    
    if (trace.scope() == Scope.TRANSACTION) {
      
      // A transaction is defined only when none is active yet. Inside an existing one, whether
      // started here or elsewhere, nothing changes.
      if (!ip.isInTx()) {// Self or other
        ip.makeDefineTx();
      }
      
    } else if (trace.scope() == Scope.LAYER) {
      
      // A layer never defines a transaction, so any define-tx flag is cleared. An output layer is
      // then set only inside a transaction, when the point is not beyond an existing output and
      // not already defining one.
      if (ip.isDefineTx()) {
        ip.makeNotDefineTx();
      }
      
      if (ip.isInTx() && !ip.isBeyondOutput() && !ip.isDefineOutput()) {
        ip.makeDefineOutput();
      }
      
    } else {
      // Any other scope fails at entry, before the method body runs.
      throw new IllegalStateException("unsupported @Trace annotation scope " + trace.scope());
    }
    
  }

  @Override
  public void onExiting(EventContext context) {
    
    Trace trace = context.getMethodAnnotation(Trace.class);
    Checker.checkState(null != trace);
    Checker.checkState(null != trace.scope());
    
    String type = trace.type();// Backward compatible
    String code = trace.value();
    
    Map<String, String> extendedCodes = null;
    
    if (null != trace.handler()) {
      // Only a top-level class passes this check, because getEnclosingClass() is null for such a
      // class. Nested handler classes are rejected here at call time.
      Checker.checkState( // At this point of code, but should be done at instrumentation time
          null == trace.handler().getEnclosingClass(), 
          "custom handler must be declared in a public class");
      
      CustomHandler handler = getCustomHandler(context, trace.handler());
      // The handler's type replaces the annotation's even when it is null or empty. The fallbacks
      // below then restore the annotation type, or failing that, Aop.TRACE.
      type = handler.getType();
      // A null code, as the default handler gives, keeps the annotation's.
      String handlerCode = handler.getCode();
      code = null != handlerCode ? handlerCode : code;
      extendedCodes = handler.getExtendedCodes();
    }
    
    /**
     * Order of priority:
     * 
     * - Type from handler
     * - Type from annotation
     * - Hard-coded Aop.TRACE
     * 
     */
    
    if (null == type || type.length() == 0) {
      // Example: if the handler returns an empty type and the annotation type is Batch, the type
      // is Batch. If both are empty, it becomes @Trace.
      type = trace.type();
    }
    
    if (null == type || type.length() == 0) {
      type = Aop.TRACE;
    }
    
    InstrumentationPoint ip = context.getInstrumentationPoint();
    
    /**
     * Order of priority:
     * 
     * - Custom handler
     * - Instrumented method
     * 
     */
    
    if (null == code || code.length() == 0) {
      // With no code from the handler or the annotation, the instrumented method's name is used as
      // the code.
      code = ip.getMethod();
    }
    
    List<ExtendedCode> extCodes;
    // Extended codes are copied in the map's iteration order, and a null map yields an empty list.
    if (null == extendedCodes) {
      extCodes = Collections.emptyList();
    } else {
      extCodes = new ArrayList<ExtendedCode>(extendedCodes.size());
      for (Map.Entry<String, String> entry : extendedCodes.entrySet()) {
        extCodes.add(ExtendedCode.extCode(entry.getKey(), entry.getValue()));
      }
    }
    
    ProtocolFacade protocol = context.getProtocol();
    Throwable exception = context.getThrownException();
    
    if (trace.scope() == Scope.TRANSACTION) {
      
      // The method name is always the instrumented method, even when the code was replaced by the
      // handler's or the annotation's.
      protocol.setType(type).setCode(code)
        .setMethodname(ip.getMethod())
        .setException(exception)
        .setUpstreamToken(ip.getUpstreamToken());
      
      for (ExtendedCode ec : extCodes) {
        protocol.addExtendedCode(ec);
      }
      
    } else if (trace.scope() == Scope.LAYER) {
      
      protocol.createOrUpdateLayerItem(
          ip.getStartTime(), type, code, extCodes.toArray(new ExtendedCode[extCodes.size()]))
        .addCall(context);
      
    }
    
  }

  private CustomHandler getCustomHandler(MethodCall methodCall, Class<? extends CustomHandler> handlerClass) {
    try {
      // The handler needs a public constructor taking a MethodCall, because getConstructor finds
      // only public ones. Every reflection failure is rethrown as IllegalArgumentException.
      Constructor<? extends CustomHandler> constructor = handlerClass.getConstructor(MethodCall.class);
      return constructor.newInstance(methodCall);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalArgumentException(e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException(e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
}
