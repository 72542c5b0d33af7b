package bririria.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up the messages of the gateway. Each package keeps its texts in a
 * properties bundle named "messages" beside its classes.
 */
public class RB
{
    /**
     * Returns the text for a key from the bundle of the source's package.
     *
     * @param source a Class, or any object whose class names the package
     * @param key the key of the text
     * @param args the values filled into the text by MessageFormat
     * @return the text
     */
    public static String getString(Object source, String key, Object... args)
    {
        Class c = (source instanceof Class) ? (Class)source : source.getClass();
        String name = c.getName();
        String bundle = name.substring(0, name.lastIndexOf('.') + 1) + "messages";
        return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
    }
}
