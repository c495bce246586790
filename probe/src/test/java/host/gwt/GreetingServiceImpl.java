package host.gwt;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;

/** The service's servlet; an empty name is refused. */
public class GreetingServiceImpl extends RemoteServiceServlet implements GreetingService {

    public String greet(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("no name");
        }
        return "Hello " + name;
    }
}
