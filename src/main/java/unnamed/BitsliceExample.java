package unnamed;

import java.lang.reflect.Field;

/**
 * Runs the three transforms once over one state and prints every word of it. Each argument sets
 * one word before the run, as name=value, for example A=0xC or s29=5. A value is an unsigned
 * 64-bit word: hex when it begins with 0x, as the words are printed, else decimal.
 */
final class BitsliceExample {

    public static void main(final String[] args) throws ReflectiveOperationException {
        final BitsliceState state = new BitsliceState();
        for (final String arg : args) {
            final int eq = arg.indexOf('=');
            final String value = arg.substring(eq + 1);
            // A name with no '=' makes substring(0, -1) throw, and a name that is no word of
            // BitsliceState throws NoSuchFieldException. Unsigned parsing takes up to
            // 0xffffffffffffffff, all lanes set.
            BitsliceState.class.getDeclaredField(arg.substring(0, eq))
                    .setLong(state, value.startsWith("0x")
                            ? Long.parseUnsignedLong(value.substring(2), 16)
                            : Long.parseUnsignedLong(value));
        }
        final BlockTransform[] transforms = {
            new BitsliceRound(state, (byte) 0),
            new BitsliceRoundFunction(state, (byte) 0),
            new BitsliceSubstitution(state, (byte) 0),
        };
        for (final BlockTransform transform : transforms) {
            // The transforms work only on the shared state, so no block is passed.
            transform.transform(null, null);
        }
        for (final Field field : BitsliceState.class.getDeclaredFields()) {
            // toHexString prints unsigned with no leading zeros, so each line can be passed back
            // as an argument.
            System.out.println(field.getName() + "=0x" + Long.toHexString(field.getLong(state)));
        }
    }
}
