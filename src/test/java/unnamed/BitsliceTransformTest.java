/*
 * Checks the three transforms against recorded digests of the whole state after one call from a
 * seeded random fill, and checks shared properties: each bit position is computed apart from the
 * others, instances over one state act on the same words, and a call leaves the byte arrays as
 * they were. Every helper reads and writes the words in the name-sorted order of WORDS, so each
 * digest rests on that order, the seed and the field set together.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class BitsliceTransformTest {

    /**
     * The seed fixes every filled state, so the recorded digests hold only for this value.
     */
    private static final long SEED = 20260801L;

    private static final Field[] WORDS = BitsliceState.class.getDeclaredFields();

    static {
        // getDeclaredFields returns fields in no set order, so sorting by name gives every helper
        // and digest one fixed order.
        Arrays.sort(WORDS, Comparator.comparing(Field::getName));
    }

    private static final List<Function<BitsliceState, BlockTransform>> TRANSFORMS = List.of(
            state -> new BitsliceRound(state, (byte) 0),
            state -> new BitsliceRoundFunction(state, (byte) 0),
            state -> new BitsliceSubstitution(state, (byte) 0));

    // Every word, in name order, from new SplittableRandom(SEED).
    private static BitsliceState filled() throws IllegalAccessException {
        final SplittableRandom random = new SplittableRandom(SEED);
        final long[] words = new long[WORDS.length];
        for (int i = 0; i < words.length; i++) {
            // Words are drawn in name order from a fresh generator, so any two calls give equal
            // states, which transformsOnOneStateShareItsWords relies on.
            words[i] = random.nextLong();
        }
        return stateOf(words);
    }

    private static BitsliceState stateOf(final long[] words) throws IllegalAccessException {
        final BitsliceState state = new BitsliceState();
        for (int i = 0; i < WORDS.length; i++) {
            WORDS[i].setLong(state, words[i]);
        }
        return state;
    }

    private static long[] words(final BitsliceState state) throws IllegalAccessException {
        final long[] words = new long[WORDS.length];
        for (int i = 0; i < WORDS.length; i++) {
            words[i] = WORDS[i].getLong(state);
        }
        return words;
    }

    private static void assertOneCallGives(final long digest, final BitsliceState state,
            final BlockTransform transform) throws IllegalAccessException {
        final byte[] input = {1, 2, 3};
        final byte[] output = {4, 5, 6};
        transform.transform(input, output);
        // Folds the words in name order as a 31-multiplier polynomial that wraps on overflow; for
        // words 2 and 3 the hash is 0*31+2 = 2, then 2*31+3 = 65.
        long hash = 0;
        for (final long word : words(state)) {
            hash = 31 * hash + word;
        }
        assertEquals(digest, hash);
        // The arrays are compared to fresh literals, so any write by the transform to either array
        // fails here.
        assertArrayEquals(new byte[] {1, 2, 3}, input);
        assertArrayEquals(new byte[] {4, 5, 6}, output);
    }

    // The digests were recorded from the first commit's circuits.
    @Test
    void roundRunsItsCircuit() throws IllegalAccessException {
        final BitsliceState state = filled();
        final BlockTransform transform = new BitsliceRound(state, (byte) 0);
        assertOneCallGives(3375628816697204515L, state, transform);
    }

    @Test
    void roundFunctionRunsItsCircuit() throws IllegalAccessException {
        final BitsliceState state = filled();
        final BlockTransform transform = new BitsliceRoundFunction(state, (byte) 0);
        assertOneCallGives(-620473909933346469L, state, transform);
    }

    @Test
    void substitutionRunsItsCircuit() throws IllegalAccessException {
        final BitsliceState state = filled();
        final BlockTransform transform = new BitsliceSubstitution(state, (byte) 0);
        assertOneCallGives(-6348660855677349997L, state, transform);
    }

    @Test
    void eachBitPositionIsAnIndependentLane() throws IllegalAccessException {
        for (final Function<BitsliceState, BlockTransform> build : TRANSFORMS) {
            final BitsliceState full = filled();
            final long[] incoming = words(full);
            build.apply(full).transform(null, null);
            final long[] expected = words(full);
            // Lanes 0, 31 and 63 cover the lowest bit, a middle one and the sign bit, where 1L <<
            // 63 is Long.MIN_VALUE.
            for (final int lane : new int[] {0, 31, 63}) {
                final long bit = 1L << lane;
                final long[] alone = incoming.clone();
                for (int i = 0; i < alone.length; i++) {
                    // Clears every other lane in every word, so the run sees only this lane's
                    // inputs.
                    alone[i] &= bit;
                }
                final BitsliceState state = stateOf(alone);
                build.apply(state).transform(null, null);
                final long[] actual = words(state);
                for (int i = 0; i < actual.length; i++) {
                    // Only the tested lane is compared, since the other lanes of the masked run
                    // started from zeros and need not match the full run.
                    assertEquals(expected[i] & bit, actual[i] & bit,
                            WORDS[i].getName() + " in lane " + lane);
                }
            }
        }
    }

    @Test
    void transformsOnOneStateShareItsWords() throws IllegalAccessException {
        final BitsliceState untouched = filled();
        final BitsliceState shared = filled();
        // Two instances over one state called once each must match one instance called twice, so
        // the result depends only on the shared words.
        new BitsliceRound(shared, (byte) 0).transform(null, null);
        new BitsliceRound(shared, (byte) 0).transform(null, null);
        final BitsliceState twice = filled();
        final BlockTransform round = new BitsliceRound(twice, (byte) 0);
        round.transform(null, null);
        round.transform(null, null);
        final BitsliceState once = filled();
        new BitsliceRound(once, (byte) 0).transform(null, null);

        assertArrayEquals(words(twice), words(shared));
        // The second call must change the state, so the equality above is not met by calls that do
        // nothing.
        assertFalse(Arrays.equals(words(once), words(shared)));
        // A state no transform touched must still equal a fresh fill, so the runs wrote nothing
        // outside their own state.
        assertArrayEquals(words(filled()), words(untouched));
    }

    @Test
    void nullStateFailsOnlyWhenCalled() throws IllegalAccessException {
        for (final Function<BitsliceState, BlockTransform> build : TRANSFORMS) {
            // Building over null must not throw; the NullPointerException is expected only from
            // the call.
            final BlockTransform broken = build.apply(null);
            assertThrows(NullPointerException.class,
                    () -> broken.transform(new byte[1], new byte[1]));
            build.apply(filled()).transform(null, null);
        }
    }
}
