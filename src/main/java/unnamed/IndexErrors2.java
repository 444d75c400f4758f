package unnamed;

public final class IndexErrors2 {
   /**
    * Always throws. The parts are joined with no separator, so prefix and typeName carry their own
    * spacing.
    */
   public static void throwIndexError(String prefix, int index, Object typeName, int length) {
      String message = new StringBuilder(prefix).append(index).append(typeName).append(length).toString();
      throw new IndexOutOfBoundsException(message);
   }
}
