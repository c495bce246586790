/*
 * A portlet whose view only prints a line and whose action throws PortletException whenever the
 * request has no item parameter.
 */
package host.web;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/** A portlet: its view shows the catalog, an action without item is refused. */
public class CatalogPortlet extends GenericPortlet {

    /**
     * Reached through GenericPortlet's dispatch when the request's portlet mode is view.
     */
    @Override
    protected void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {
        System.out.println("catalog rendered");
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException {
        // A request without parameters answers null here, so its action always fails.
        if (null == request.getParameter("item")) {
            throw new PortletException("no item to order");
        }
    }
}
