package runtime;

/** Lambda base class; a BaseTask. */
public abstract class TaskBase extends BaseTask {
    public TaskBase() {
    }
}
