/*
 * Exposes one custom permission name, prefixed with this package's name, as a constant string.
 */
package smileys.face.book.msn;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="smileys.face.book.msn.permission.C2D_MESSAGE";
    }
}
