import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * One element of an XML resource: its tag, its attributes and its child elements. Text between
 * the tags, comments and the prolog are skipped; all data is in attributes.
 */
/* package (dev) */ class XmlNode
{
    String tag;
    XmlNode[] children;
    private Vector names = new Vector();
    private Vector values = new Vector();

    /* package (dev) */ XmlNode(Class owner, String path) throws Exception
    {
        String text = read(owner, path);
        parse(text, skip(text, 0));
    }

    private XmlNode()
    {
    }

    /* package (dev) */ static String read(Class owner, String path) throws IOException
    {
        InputStream in = owner.getResourceAsStream(path);
        if (in == null)
        {
            throw new IOException(path);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), "UTF-8");
    }

    // Skips the prolog and comments from at on; returns where the next element or end tag begins.
    private static int skip(String text, int at)
    {
        for (at = text.indexOf('<', at); text.startsWith("<?", at) || text.startsWith("<!", at);
                at = text.indexOf('<', at))
        {
            at = text.startsWith("<!--", at) ? text.indexOf("-->", at) + 3 : text.indexOf('>', at) + 1;
        }
        return at;
    }

    // Reads the element whose '<' is at, with its children; returns the index after it.
    private int parse(String text, int at) throws IOException
    {
        if (at < 0)
        {
            throw new IOException("XML ends early");
        }
        int i = at + 1;
        while (" \t\r\n/>".indexOf(text.charAt(i)) < 0)
        {
            i++;
        }
        tag = text.substring(at + 1, i);
        Vector nodes = new Vector();
        while (true)
        {
            char c = text.charAt(i);
            if (c == '/')
            {
                i = text.indexOf('>', i) + 1;
                break;
            }
            if (c == '>')
            {
                for (i = skip(text, i); !text.startsWith("</", i); i = skip(text, i))
                {
                    XmlNode child = new XmlNode();
                    i = child.parse(text, i);
                    nodes.addElement(child);
                }
                i = text.indexOf('>', i) + 1;
                break;
            }
            if (c <= ' ')
            {
                i++;
                continue;
            }
            int equals = text.indexOf('=', i);
            char quote = text.charAt(equals + 1);
            int end = text.indexOf(quote, equals + 2);
            names.addElement(text.substring(i, equals).trim());
            values.addElement(text.substring(equals + 2, end));
            i = end + 1;
        }
        children = new XmlNode[nodes.size()];
        nodes.copyInto(children);
        return i;
    }

    /* package (dev) */ boolean hasTag(String name)
    {
        return tag.equals(name);
    }

    /* package (dev) */ boolean hasAttribute(String name)
    {
        return names.indexOf(name) >= 0;
    }

    /**
     * The attribute's value, or null when the element has no such attribute.
     */
    /* package (dev) */ String getAttr(String name)
    {
        int index = names.indexOf(name);
        return index < 0 ? null : (String) values.elementAt(index);
    }
}
