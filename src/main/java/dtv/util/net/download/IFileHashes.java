/*
 * A serializable lookup that returns a hash string for a given file name.
 */
package dtv.util.net.download;

import java.io.Serializable;

public interface IFileHashes extends Serializable {
    public String getHash(String argFileName);
}
