/*
 * Receives two strings at once through a single callback method.
 */
package unnamed;

public interface StringPairCallback {
    void onPair(String a, String b);
}
