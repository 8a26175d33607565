/*
 * Immutable outcome of a repository call: an error flag plus either data or a message. error and
 * successMessage leave data null, and success sets the message to an empty string, so callers
 * check isError before reading data.
 */
package app.history;

public class Result<T> {
    private final T data;
    private final boolean error;
    private final String message;

    private Result(T data,boolean error,String message) {
        this.data = data;
        this.error = error;
        this.message = message;
    }

    public static <T> Result<T> error(String message) {
        return new Result<>(null,true,message);
    }

    public static <T> Result<T> success(T data) {
        return new Result<>(data,false ,"");
    }

    public static <T> Result<T> successMessage(String message) {
        return new Result<>(null, false, message);
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }
}
