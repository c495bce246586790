/*
 * Builds a request label for Spring MVC controller calls made inside a transaction and stores it
 * as the protocol code. onEntering first copies the instrumentation point's type onto the
 * protocol. It then reads the servlet request from context slot 0, which the weaver fills from its
 * injected request field. The label is the HTTP method, the context path, and then the class-level
 * and method-level RequestMapping values.
 */
package org.brilalio.probe.weave.springmvc;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;
import org.springframework.web.bind.annotation.RequestMapping;

public class Spring3MvcControllerHandler extends BaseEventHandler {

        @Override
        public void onEntering(EventContext context) {
            InstrumentationPoint ip = context.getInstrumentationPoint();
            if (ip.isInTx()) {
                ProtocolFacade protocol = context.getProtocol();
                protocol.setType(ip.getType());
                // If no request was injected, this is null and the protocol code is left unset,
                // although the type has already been set.
                HttpServletRequest servletRequest = context.getMethodContext(0, HttpServletRequest.class);
                if (null != servletRequest) {
                    StringBuilder sb = new StringBuilder(servletRequest.getMethod());
                    sb.append(" ").append(servletRequest.getContextPath());
                    // Class level

                    String classMapping = getAnnotationValue(context.getMethodTarget(Object.class).getClass()
                            .getAnnotation(RequestMapping.class));
                    if (null != classMapping) {
                        sb.append(classMapping);
                    }

                    // Method level
                    String methodMapping = getAnnotationValue(
                            context.getMethodAnnotation(RequestMapping.class));
                    if (null != methodMapping) {
                        sb.append(methodMapping);
                    }
                    // For example, GET with context "/app", class mapping "/users" and method
                    // mapping "/{id}" gives "GET /app/users/{id}". Only the first two parts are
                    // separated by a space.
                    protocol.setCode(sb.toString());
                }
            }
        }

        /**
         * Returns null for a missing annotation or an empty value array, so nothing is appended. A
         * single path is returned as is, and several are returned as Arrays.toString, e.g.
         * {"/a","/b"} gives "[/a, /b]".
         */
        private static String getAnnotationValue(RequestMapping annotation) {
            String result = null;
            if (null != annotation) {
                String[] value = annotation.value();
                if (value.length == 1) {
                    result = value[0];
                } else if (value.length > 1) {
                    result = Arrays.toString(value);
                }
            }
            return result;
        }
}
