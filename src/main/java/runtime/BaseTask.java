package runtime;

import java.io.Serializable;

/**
 * Root of the lambda base classes (Kotlin Lambda). The other base names form one chain below it
 * (TaskBase, LambdaBase, FunctionBase, w.LambdaBase), so casts between them succeed.
 */
public abstract class BaseTask implements Serializable {
    public BaseTask() {
    }
}
