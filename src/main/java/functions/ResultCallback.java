package functions;

/** A task that runs once and hands back its result. */
public interface ResultCallback {
    Object run();
}
