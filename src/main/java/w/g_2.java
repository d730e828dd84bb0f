package w;

/** Lambda base class (Kotlin Lambda) under its short name; a LambdaBase. */
public abstract class g_2 extends runtime.LambdaBase {
    public g_2() {
    }
}
