/*
 * Stand-in for the handset's ImageItem, ahead of the emulator's own on the class path. The
 * emulator's ImageItem never takes the focus, so an image with commands, such as a home screen
 * icon, could not be selected. This one takes the focus when it has commands, frames its image
 * while focused, and the Form's select key then runs its default command.
 */
package javax.microedition.lcdui;

public class ImageItem extends Item
{
    public static final int LAYOUT_DEFAULT = 0;
    public static final int LAYOUT_LEFT = 1;
    public static final int LAYOUT_RIGHT = 2;
    public static final int LAYOUT_CENTER = 3;
    public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
    public static final int LAYOUT_NEWLINE_AFTER = 0x200;

    private final Image img;

    public ImageItem(String label, Image img, int layout, String altText)
    {
        super(label);
        this.img = img;
        setLayout(layout);
    }

    public Image getImage()
    {
        return img;
    }

    boolean isFocusable()
    {
        return defaultCommand != null || !commands.isEmpty();
    }

    int getHeight()
    {
        return super.getHeight() + (img == null ? 0 : img.getHeight());
    }

    /**
     * Up and down scroll a line at a time while the image reaches past the view that way, then
     * hand the focus on. top and bottom are the view's edges, measured from the item's top.
     */
    int traverse(int gameKeyCode, int top, int bottom, boolean action)
    {
        int line = Font.getDefaultFont().getHeight();
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -Math.min(line, top) : OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return bottom < getHeight() ? Math.min(line, getHeight() - bottom) : OUTOFITEM;
        }
        return 0;
    }

    int paint(Graphics g)
    {
        paintContent(g);
        if (img != null) {
            int x = 0;
            int y = super.getHeight();
            switch (getLayout() & LAYOUT_CENTER) {
            case LAYOUT_RIGHT:
                x = getOwner().getWidth() - img.getWidth();
                break;

            case LAYOUT_CENTER:
                x = (getOwner().getWidth() - img.getWidth()) / 2;
                break;
            }
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            if (hasFocus()) {
                g.setColor(0);
                g.drawRect(x, y, img.getWidth() - 1, img.getHeight() - 1);
            }
        }
        return getHeight();
    }
}
