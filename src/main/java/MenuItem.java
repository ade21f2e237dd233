/**
 * One row of a menu, read from an item element of a menu resource: id, type, flags, state and
 * text attributes. Numbers may be written in decimal or as 0x hex.
 */
/* package (dev) */ class MenuItem
{
    // Types (0, a plain item, selects with command 2; a command item gives its id):
    static final int COMMAND = 1;
    static final int VALUE = 2;
    static final int SCORE = 3;
    static final int BUTTON = 4;
    static final int LIST = 5;
    static final int TITLE = 9;

    int id;
    int type;
    int flags;
    // 0 normal, 1 greyed, 2 hidden
    int state;
    int value;
    String[] lines;
    int rows;

    String text;
    // The state the item has in its resource; each layout starts from it.
    int ownState;

    /* package (dev) */ MenuItem(XmlNode node)
    {
        id = number(node, "id");
        type = number(node, "type");
        flags = number(node, "flags");
        ownState = number(node, "state");
        text = node.hasAttribute("text") ? node.getAttr("text") : "";
    }

    private static int number(XmlNode node, String name)
    {
        String text = node.getAttr(name);
        if (text == null)
        {
            return 0;
        }
        if (text.startsWith("0x"))
        {
            return Integer.parseInt(text.substring(2), 16);
        }
        return Integer.parseInt(text);
    }

    boolean isSelectable()
    {
        return state != 2 && type != TITLE && type != SCORE && type != BUTTON && type != LIST;
    }
}
