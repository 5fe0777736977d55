package net.brivarix.common.datapack;

/**
 * Outcome of a datapack fetch attempt: the {@link Status} plus, for
 * {@link Status#UPDATED}, the fetched manifest ({@code null} otherwise).
 */
public record DatapackFetch(Status status, DatapackManifest manifest) {
    /**
     * UNCHANGED and UNAVAILABLE carry no manifest; only UPDATED does.
     */
    public enum Status { UNCHANGED, UPDATED, UNAVAILABLE }

    public static DatapackFetch unchanged() { return new DatapackFetch(Status.UNCHANGED, null); }
    public static DatapackFetch updated(DatapackManifest manifest) { return new DatapackFetch(Status.UPDATED, manifest); }
    public static DatapackFetch unavailable() { return new DatapackFetch(Status.UNAVAILABLE, null); }
}
