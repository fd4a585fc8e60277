package unnamed;

/**
 * A transform that runs its fixed circuit over the words of a shared {@link BitsliceState} in
 * place when called.
 */
interface BlockTransform {

    /**
     * Runs the transform once. The transforms in this package do not read or write the arrays.
     */
    void transform(byte[] input, byte[] output);
}
