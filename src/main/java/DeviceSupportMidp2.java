/**
 * A Config subclass that adds no members, so it inherits all Config behaviour unchanged.
 */
public final class DeviceSupportMidp2 extends Config {
}
