/*
 * Carries a request's status code, 200 by default, and an empty message.
 */
package unnamed;

public class Status {
    private int statusCode;
    private String message;

    public Status() {
        statusCode = 200;
        message = "";
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
