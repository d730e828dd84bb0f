package text;

/** isBlank is inherited from StringChecks. */
public abstract class StringStringChecks extends StringChecks {
}
