package io.corefactory.paper.artillery;

/** When an idle targeting session ends. */
final class TargetingTimeout {

    private TargetingTimeout() {
    }

    /** True once {@code timeoutSeconds} have passed since the operator last clicked. */
    static boolean expired(long lastActivityMillis, long nowMillis, int timeoutSeconds) {
        return nowMillis - lastActivityMillis >= timeoutSeconds * 1000L;
    }
}
