/**
 * An empty final class with no fields or methods.
 */
public final class NetworkStub {
}
