package media.codec;

/**
 * Maps an arbitrary object to an int index through a single method.
 */
public interface IndexResolver {
   int indexOf(Object value);
}
