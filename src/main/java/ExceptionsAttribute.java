/**
 * An Exceptions attribute that lists no exception: its body is a zero count.
 */
final class ExceptionsAttribute extends Attribute {

    ExceptionsAttribute(int nameIndex) {
        super(nameIndex, new byte[2]);
    }
}
