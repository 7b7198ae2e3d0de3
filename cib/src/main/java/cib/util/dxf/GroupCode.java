package cib.util.dxf;

/**
 * A DXF group code: the integer on the first line of each (code, value) pair.
 * Instances are shared, so they may be compared with <code>==</code>.
 */
public final class GroupCode {

    /**
     * Must stay above the constants below: static initializers run in text order, and get() needs
     * the array.
     */
    private static final GroupCode[] s_codes = new GroupCode[1072];

    public static final GroupCode GC0 = get(0), GC1 = get(1), GC2 = get(2), GC3 = get(3),
        GC5 = get(5), GC6 = get(6), GC7 = get(7), GC8 = get(8), GC9 = get(9),
        GC10 = get(10), GC11 = get(11), GC12 = get(12), GC20 = get(20), GC21 = get(21),
        GC22 = get(22), GC30 = get(30), GC31 = get(31), GC32 = get(32),
        GC40 = get(40), GC41 = get(41), GC42 = get(42), GC44 = get(44),
        GC45 = get(45), GC50 = get(50), GC51 = get(51), GC62 = get(62), GC66 = get(66),
        GC67 = get(67), GC70 = get(70), GC71 = get(71), GC72 = get(72), GC73 = get(73),
        GC100 = get(100), GC105 = get(105),
        GC210 = get(210), GC220 = get(220), GC230 = get(230);

    private final int m_code;

    private GroupCode(int code) {
        m_code = code;
    }

    /** Returns the group code for <code>code</code> (0..1071, as DXF defines them). */
    public static synchronized GroupCode get(int code) {
        if( code < 0 || code >= s_codes.length )
            throw new IllegalArgumentException(String.valueOf(code));
        if( s_codes[code] == null )
            s_codes[code] = new GroupCode(code);
        return s_codes[code];
    }

    /** Returns the integer value of this group code. */
    public int getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        return String.valueOf(m_code);
    }
}
