/*
 * Constructing it only prints free heap in kilobytes, e.g. 2097152 bytes prints 2048k.
 */
package unnamed;

public class Startup {
    public Startup() {
        System.out.println("startup: free memory " + Runtime.getRuntime().freeMemory() / 1024L + "k");
    }
}
