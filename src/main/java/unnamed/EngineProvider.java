/*
 * Factory that returns a new Engine on every call.
 */
package unnamed;

public class EngineProvider {
    public static Engine create() {
        return new Engine();
    }
}
