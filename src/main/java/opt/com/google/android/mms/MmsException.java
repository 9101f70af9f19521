package opt.com.google.android.mms;

/**
 * Raised when a message cannot be built, read or sent.
 */
public class MmsException extends Exception {
    /**
     * A fixed id keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException(String message) {
        super(message);
    }
}
