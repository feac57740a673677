package cn.zalnevik.model;

public class HashedName {
    public String name;
    public String path;
    public int hash;

    /**
     * The hash is taken over the decimal number followed by the name, e.g. h=3, n="ab" hashes
     * "3ab"; a null n hashes "3null".
     */
    public HashedName(int h, String n, String p) {
        name = n;
        path = p;
        // hash of the number concatenated with the name
        hash = (h + n).hashCode();
    }

}
