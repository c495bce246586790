package host.jdk;

/** Traced through trace_classpath_regex, not by annotation. */
public class Billing {

    public void charge(int cents) {
        System.out.println("charged " + cents);
    }
}
