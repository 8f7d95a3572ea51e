/*
 * Reads images, binary entries and strings bundled with the application. Entries live in numbered
 * package files; readPackage loads a whole package into a single-slot cache, which loadImageById
 * and readResource slice using a 4-byte length at the entry's offset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{

    /**
     * cachedId names the package held in cachedBytes, and is -1 when nothing is held.
     */
    private static boolean cacheEnabled = true;
    private static byte[] cachedBytes = null;
    private static int cachedId = -1;
    private static String[] strings = new String[0];

    public static Image loadImage(String path)
    {
        try
        {

            return Image.createImage(path);

        }
        catch(IOException ioexception)
        {
            return null;
        }

    }

    // the top 4 bits of an id select the package file, the low 28 bits give the offset of the entry
    public static Image loadImageById(int id)
    {

        byte data[] = readPackage(id >> 28 & 0xf);
        int offset = id & 0xfffffff;
        // The image decodes straight from the package array, starting after the 4-byte length at
        // offset.
        return Image.createImage(data, offset + 4, readIntAt(data, offset));

    }

    public static Image imageFromBytes(byte data[])
    {

        return Image.createImage(data, 0, data.length);

    }

    public static byte[] readResource(int id)
    {

        byte data[] = readPackage(id >> 28 & 0xf);
        int offset = id & 0xfffffff;
        int length = readIntAt(data, offset);
        // Unlike loadImageById, this returns a separate copy of just the entry's bytes.
        byte copy[] = new byte[length];
        System.arraycopy(data, offset + 4, copy, 0, length);
        return copy;

    }

    private static byte[] readPackage(int packageId)
    {
        try
        {

            // Reading a different package replaces the cached one, so alternating between two
            // packages reloads each time.
            if(packageId != cachedId || !cacheEnabled)
            {

                InputStream inputstream = ResourceLoader.class.getResourceAsStream((new StringBuffer()).append("/").append(packageId).append(".p").toString());
                DataInputStream datainputstream = new DataInputStream(inputstream);
                // A package file begins with an 8-byte length; entry offsets count from the first
                // byte after it.
                long length = datainputstream.readLong();
                byte data[] = new byte[(int)length];
                // readFully, as a single read call can return fewer bytes than asked for.
                datainputstream.readFully(data);
                datainputstream.close();
                inputstream.close();

                if(cacheEnabled)
                {
                    cachedId = packageId;
                    cachedBytes = data;

                }
                return data;

            }
            return cachedBytes;

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return null;
        }

    }

    // reads a big-endian 32-bit value
    private static int readIntAt(byte data[], int offset)
    {
        int value = 0;
        for(int j = 0; j < 4; j++)
        {

            // (3 - j << 3) is (3 - j) * 8 because shift binds looser than minus: bytes 0, 0, 1, 2
            // give 258.
            value += (data[offset + j] & 0xff) << (3 - j << 3);

        }
        return value;

    }

    public static String getString(int index)
    {
        return strings[index];
    }

    public static void loadStrings()
    {

        try
        {
            InputStream inputstream = ResourceLoader.class.getResourceAsStream("/0.l");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            do
            {

                // Strings are read until available() reports nothing left; each call appends to
                // strings already loaded, and getString indexes them in file order.
                if(datainputstream.available() <= 0)
                    break;

                String text = datainputstream.readUTF();
                String grown[] = new String[strings.length + 1];
                System.arraycopy(strings, 0, grown, 0, strings.length);
                grown[strings.length] = text;
                strings = grown;

            }
            while(true);

            datainputstream.close();
            inputstream.close();

        }
        catch(Exception exception) { }

    }

    public static void clearCache()
    {
        if(cachedBytes != null)
        {
            cachedBytes = null;
            // Resetting the id makes the next readPackage load from the file again.
            cachedId = -1;
            GameEngine.collectGarbage();
        }
    }
}
