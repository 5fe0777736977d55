package net.brivarix.common.whitelist;

/** Applies a {@link WhitelistAction} to the platform's whitelist. */
public interface WhitelistApplier {
    /**
     * May receive the same action again when an ack is lost.
     */
    void apply(WhitelistAction action);
}
