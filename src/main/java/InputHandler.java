/**
 * Declares a final, memberless class that nothing can subclass or call into.
 */
public final class InputHandler {
}
