/*
 * Builds a readable code for a Spring MVC controller call running inside a transaction. On entry
 * it sets the protocol type from the instrumentation point. When the first method context is a
 * servlet request, it joins the HTTP method, context path, class-level mapping and method-level
 * mapping into one string. Outside a transaction nothing is recorded.
 */
package org.brilalio.probe.weave.springmvc;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;
import org.brilalio.probe.events.InstrumentationPoint;
import org.brilalio.probe.events.ProtocolFacade;
import org.springframework.web.bind.annotation.RequestMapping;

public class SpringMvcControllerHandler extends BaseEventHandler {

    @Override
    public void onEntering(EventContext context) {
        InstrumentationPoint ip = context.getInstrumentationPoint();
        if (ip.isInTx()) {
            ProtocolFacade protocol = context.getProtocol();
            protocol.setType(ip.getType());
            // Without a request at index 0 the type is still set, but no code is written.
            HttpServletRequest servletRequest = context.getMethodContext(0, HttpServletRequest.class);
            if (null != servletRequest) {
                // Example: GET, context path /shop, class mapping "/orders" and method mapping
                // "/list" give "GET /shop/orders/list". Mappings are appended with no separator,
                // so they must carry their own leading slash.
                StringBuilder sb = new StringBuilder(servletRequest.getMethod());
                sb.append(" ").append(servletRequest.getContextPath());
                String classMapping = getAnnotationValue(context.getMethodTarget(Object.class).getClass()
                        .getAnnotation(RequestMapping.class));
                if (null != classMapping) {
                    sb.append(classMapping);
                }
                String methodMapping = getAnnotationValue(
                        context.getMethodAnnotation(RequestMapping.class)
                );
                if (null != methodMapping) {
                    sb.append(methodMapping);
                }
                protocol.setCode(sb.toString());
            }
        }
    }

    /**
     * Returns null for a missing annotation or an empty value array, and the single path for one
     * value. For several values it returns a bracketed list, e.g. {"/a","/b"} becomes "[/a, /b]".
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
