package host.axis;

/** The calculator served by Axis; a negative operand is refused. */
public class Calculator {

    public int add(int a, int b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("negative operand");
        }
        return a + b;
    }
}
