package media.codec;

/**
 * A checked exception that keeps both a message and its cause.
 */
public final class CodecException extends Exception {
   public CodecException(String message, Throwable cause) {
      super(message, cause);
   }
}
