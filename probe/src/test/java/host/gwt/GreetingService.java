package host.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/** A GWT RPC service. */
@RemoteServiceRelativePath("greet")
public interface GreetingService extends RemoteService {

    String greet(String name);
}
