/*
 * Keeps one string given at construction, with no accessor for it.
 */
package unnamed;

public class SubmissionTypeHolder {
    private String value;

    public SubmissionTypeHolder(String str){
        this.value = str;
    }
}
