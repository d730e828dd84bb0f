package w;

import runtime.LongRef;

/** Long holder under its short name; a LongRef. */
public class m_2 extends LongRef {
    public m_2() {
    }

    /** The argument is ignored; the value starts at 0. */
    public m_2(int ignored) {
    }
}
