package host.axis;

import org.apache.axis.MessageContext;

/** The calculator served by Axis; a negative operand is refused. */
public class Calculator {

    public int add(int a, int b) {
        String[] token = MessageContext.getCurrentContext().getRequestMessage().getMimeHeaders().getHeader("NUDGE_TOKEN");
        // no string concatenation: Axis reads this class file for its parameter names, and knows no invokedynamic
        System.out.println("token ".concat(String.valueOf(null == token ? null : token[0])));
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("negative operand");
        }
        return a + b;
    }
}
