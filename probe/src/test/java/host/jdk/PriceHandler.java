package host.jdk;

import java.util.Collections;
import java.util.Map;

import org.brilalio.probe.CustomHandler;
import org.brilalio.probe.MethodCall;

/** Names the pricing layer call after the priced item. */
public class PriceHandler extends CustomHandler {

    public PriceHandler(MethodCall call) {
        super(call);
    }

    @Override
    public String getType() {
        return "Pricing";
    }

    @Override
    public String getCode() {
        return "price " + methodCall.getMethodParam(0, String.class);
    }

    @Override
    public Map<String, String> getExtendedCodes() {
        return Collections.singletonMap("pricing.currency", "EUR");
    }
}
