package host.web;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.WebApplicationException;

/** A JAX-RS resource. */
@Path("/stock")
public class StockResource {

    /** A sub-resource locator: a warehouse's stock, kept by this same resource. */
    @Path("warehouse")
    public StockResource warehouse() {
        // Returns itself, so warehouse/{item} also reaches level.
        return this;
    }

    @GET
    @Path("{item}")
    public String level(@PathParam("item") String item) {
        if ("ghost".equals(item)) {
            // Becomes a 404 response.
            throw new WebApplicationException(404);
        }
        return item + " 3";
    }

    @POST
    public String restock(String body) {
        // The body is the request entity: "pens" gives "restocked pens".
        return "restocked " + body;
    }
}
