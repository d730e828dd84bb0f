package functions;

/**
 * Zero-argument callback (Kotlin Function0). Implementers override one of the names and callers
 * use any of them: each default delegates to the next name in the cycle invoke, execute, accept,
 * run, startSync, a, so overriding any one answers all. The result is the Unit singleton for
 * side-effect callbacks.
 */
public interface AcceptCallback extends v.a_2 {
    default Object invoke() {
        return execute();
    }

    default Object execute() {
        return accept();
    }

    default Object accept() {
        return run();
    }

    default Object run() {
        return startSync();
    }

    default Object startSync() {
        return a();
    }

    @Override
    default Object a() {
        return invoke();
    }
}
