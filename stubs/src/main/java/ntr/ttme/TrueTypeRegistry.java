/*
 * Stand-in for the ntr.ttme TrueType renderer library: the members the project calls, no font
 * rasteriser. Registered fonts are kept as the bytes given.
 */
package ntr.ttme;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class TrueTypeRegistry {
    public static final TrueTypeRegistry instance = new TrueTypeRegistry();

    private Hashtable fonts_ = new Hashtable();

    public Object get(String name) {
        return fonts_.get(name);
    }

    public void registerTrueType(String name, InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
        }
        fonts_.put(name, bytes.toByteArray());
    }
}
