/*
 * Selects classes implementing javax/portlet/Portlet and, within them, only the two standard
 * request-handling methods, to be woven with the handler named in Portlets.
 */
package org.brilalio.probe.weave.portlet;

import java.util.Arrays;
import java.util.List;

import org.brilalio.probe.weave.AbstractAsmWeaver;
import org.brilalio.probe.weave.ClassDef;
import org.brilalio.probe.weave.MethodDef;

public class PortletWeaver extends AbstractAsmWeaver {

    private static final String PROCESS_ACTION = "processAction";
    private static final String RENDER = "render";

    /**
     * Passes the weaver id and the handler as a class name string.
     */
    public PortletWeaver() {
        super(Portlets.ID, Portlets.PORTLET_HANDLER);
    }

    @Override
    public boolean matches(ClassDef def, ClassLoader cl) {
        return def.getAllInterfaces().contains("javax/portlet/Portlet");
    }

    @Override
    public boolean matches(MethodDef method, ClassLoader cl) {
        String methodName = method.getName();
        List<String> methodParameters = method.getSignatureParameters();
        // Parameters are compared as an exact list of descriptors, so any other parameter list for
        // processAction or render is rejected. The return type is not checked.
        if (methodName.equals(PROCESS_ACTION) && methodParameters.equals(Arrays.asList("Ljavax/portlet/ActionRequest;", "Ljavax/portlet/ActionResponse;"))) {
            return true;
        }else {
            if (methodName.equals(RENDER) && methodParameters.equals(Arrays.asList("Ljavax/portlet/RenderRequest;", "Ljavax/portlet/RenderResponse;"))) {
                return true;
            }else {
                return false;
            }
        }
    }

}
