package io.corefactory.api;

/**
 * Static holder CoreFactory publishes its API to.
 *
 * <p>API consumers obtain the API like this:
 *
 * <pre>{@code
 * CoreFactoryApi api = CoreFactoryProvider.get();
 * if (api == null) { // CoreFactory is not installed / not enabled
 *     disable();
 *     return;
 * }
 * }</pre>
 *
 * <p>{@link #get()} returns {@code null} until the API has been published, so always null-check it.
 */
public final class CoreFactoryProvider {

    // Volatile so a reader on another thread sees the freshly published reference.
    private static volatile CoreFactoryApi instance;

    /**
     * Private so the holder is only used through its static methods.
     */
    private CoreFactoryProvider() { }

    /**
     * Returns the published API, or {@code null} if none has been published.
     */
    public static CoreFactoryApi get() {
        return instance;
    }

    /**
     * Publishes {@code api}.
     */
    public static void set(CoreFactoryApi api) {
        // A later call replaces the published reference. Passing null unpublishes it, so get()
        // returns null again.
        instance = api;
    }
}
