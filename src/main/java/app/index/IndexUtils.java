package app.index;

public final class IndexUtils {
    public static int previousIndex(int index) {
        return switch (index) {
            // zero has no previous index
            case 0 -> throw null;
            default -> index - 1;
        };
    }
}
