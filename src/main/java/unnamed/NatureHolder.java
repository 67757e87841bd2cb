/*
 * Wraps one string, set by the constructor; no method reads it back.
 */
package unnamed;

public class NatureHolder {
    private String value;

    public NatureHolder(String str){
        this.value = str;
    }
}
