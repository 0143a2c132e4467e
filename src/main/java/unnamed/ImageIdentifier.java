/*
 * Names one image by its transform type and its URL. It serves as the cache key and as the basis
 * on which duplicate requests are merged. The hash is computed once in the constructor from both
 * fields, and equals compares both fields.
 */
package unnamed;

import java.net.URL;

public class ImageIdentifier {
    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_HUNDRED = 100;
    public static final int TYPE_THOUSAND = 1000;
    public static final int TYPE_TWO_THOUSAND = 2000;
    public static final int TYPE_TWO_THOUSAND_ONE = 2001;

    public final ImageType type;
    public final URL url;
    private final int cachedHash;

    public ImageIdentifier(ImageType type, URL url) {
        this.type = type;
        this.url = url;
        // type must not be null, because computeHash calls type.hashCode().
        cachedHash = computeHash();
    }

    private int computeHash() {
        final int prime = 31;
        int result = 1;
        result = prime * result + type.hashCode();
        // A null URL is allowed and hashes as 0, and equals treats two null URLs as equal.
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImageIdentifier other = (ImageIdentifier) obj;
        // Different hashes rule equality out quickly; equal hashes still need the same type and
        // URL, since hashes can collide.
        if (this.cachedHash != other.hashCode()) {
            return false;
        }
        return type.equals(other.type) && (url == null ? other.url == null : url.equals(other.url));
    }

    @Override
    public int hashCode() {
        return cachedHash;
    }

    @Override
    public String toString() {
        return "ImageIdentifier_[type=" + type + "_url=" + url + "]";
    }
}
